// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonObject;

/** One NAME.php endpoint of the replacement server. */
public interface Endpoint {
    JsonObject handle(Call c) throws Exception;
}
