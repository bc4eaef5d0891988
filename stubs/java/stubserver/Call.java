// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import java.util.Map;

/** One request: its form params and, for endpoints that need it, the session's user. */
public final class Call {
    public final Map<String, String> params;
    public final Db.User user;
    public final Db.Session session;

    public Call(Map<String, String> params, Db.User user, Db.Session session) {
        this.params = params;
        this.user = user;
        this.session = session;
    }

    /** The param, or "" when missing. */
    public String p(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }
}
