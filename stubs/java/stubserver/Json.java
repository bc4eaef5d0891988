// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.function.Function;

/** Small helpers to build the JSON answers. */
public final class Json {
    private Json() {
    }

    public static JsonObject ok() {
        return obj("error", false);
    }

    public static JsonObject err(String tipo) {
        return obj("error", true, "error_tipo", tipo);
    }

    /** obj("k1", v1, "k2", v2, ...): String, Boolean, Number, JsonElement, Iterable (array) or null. */
    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    public static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Iterable) {
            JsonArray a = new JsonArray();
            for (Object x : (Iterable<?>) v) a.add(el(x));
            return a;
        }
        return new JsonPrimitive(v.toString());
    }

    /** Display text of a past moment: "ahora", "hace 5 min", "hace 2 h", "hace 3 d". */
    public static String relativa(long millis) {
        long min = Math.max(0, System.currentTimeMillis() - millis) / 60000;
        if (min < 1) return "ahora";
        if (min < 60) return "hace " + min + " min";
        if (min < 60 * 24) return "hace " + (min / 60) + " h";
        return "hace " + (min / (60 * 24)) + " d";
    }

    /**
     * One page of a list that is sorted newest first by a numeric id (Db.nextId values).
     * ultimo "false" = first page; otherwise the items with an id below the cursor.
     * Answers {"error":false,"vermas":..,"ultimo":..,key:[...]}.
     */
    public static <T> JsonObject pagina(List<T> items, Function<T, String> id, String ultimo, int size,
                                        String key, Function<T, JsonElement> json) {
        long cursor = "false".equals(ultimo) || ultimo.isEmpty() ? Long.MAX_VALUE : Long.parseLong(ultimo);
        JsonArray a = new JsonArray();
        String last = ultimo.isEmpty() ? "false" : ultimo;
        boolean vermas = false;
        for (T t : items) {
            if (Long.parseLong(id.apply(t)) >= cursor) continue;
            if (a.size() == size) {
                vermas = true;
                break;
            }
            a.add(json.apply(t));
            last = id.apply(t);
        }
        JsonObject o = obj("error", false, "vermas", vermas, "ultimo", last);
        o.add(key, a);
        return o;
    }
}
