/*
 * Implements CookieStore over one in-memory store taken from a java.net.CookieManager, held in a
 * static field so that every instance shares the same cookies. The first constructor call fills it
 * from a JSON array in SharedPreferences. Reads go straight to memory. Each add or remove rewrites
 * the whole array, so the saved copy follows every change.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/*
 * CookieStore guardado en SharedPreferences. Todas las instancias comparten las mismas cookies,
 * asi cada actividad puede crear la suya al instalar el CookieHandler.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREF_NAME = "CookiePrefsFile";
    private static final String KEY_COOKIES = "cookies";

    /**
     * Static and created only once; later instances reuse it and never reread preferences.
     */
    private static CookieStore cookies;
    private final SharedPreferences pref;

    public PersistentCookieStore(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Locking on the class keeps two screens created at the same moment from loading the saved
        // cookies twice.
        synchronized (PersistentCookieStore.class) {
            if (cookies == null) {
                cookies = new CookieManager().getCookieStore();
                try {
                    // A missing key reads as an empty array, so the first run starts with no
                    // cookies.
                    JSONArray guardadas = new JSONArray(pref.getString(KEY_COOKIES, "[]"));
                    for (int i = 0; i < guardadas.length(); i++) {
                        JSONObject c = guardadas.getJSONObject(i);
                        HttpCookie cookie = new HttpCookie(c.getString("name"), c.getString("value"));
                        cookie.setDomain(c.optString("domain", null));
                        cookie.setPath(c.optString("path", null));
                        // The saved maxAge is the value originally set, and the recreated cookie
                        // counts it from the moment of loading.
                        cookie.setMaxAge(c.getLong("maxAge"));
                        cookie.setSecure(c.getBoolean("secure"));
                        cookies.add(c.isNull("uri") ? null : URI.create(c.getString("uri")), cookie);
                    }
                } catch (JSONException e) {
                    // On malformed saved data the key is dropped; cookies already added before the
                    // bad entry stay in memory until the next save writes them back.
                    pref.edit().remove(KEY_COOKIES).apply();
                }
            }
        }
    }

    /**
     * Rebuilds the array from every URI the store knows and replaces the saved string; an entry
     * that fails to serialize stops the loop, and whatever was collected before it is still
     * written.
     */
    private void guardar() {
        JSONArray guardadas = new JSONArray();
        try {
            for (URI uri : cookies.getURIs()) {
                for (HttpCookie cookie : cookies.get(uri)) {
                    guardadas.put(new JSONObject()
                            .put("uri", uri.toString())
                            .put("name", cookie.getName())
                            .put("value", cookie.getValue())
                            .put("domain", cookie.getDomain())
                            .put("path", cookie.getPath())
                            .put("maxAge", cookie.getMaxAge())
                            .put("secure", cookie.getSecure()));
                }
            }
        } catch (JSONException ignored) {
        }
        // apply() writes asynchronously, so the in-memory store is the one kept up to date for
        // reads.
        pref.edit().putString(KEY_COOKIES, guardadas.toString()).apply();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        cookies.add(uri, cookie);
        guardar();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return cookies.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return cookies.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return cookies.getURIs();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean quitada = cookies.remove(uri, cookie);
        guardar();
        return quitada;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean quitadas = cookies.removeAll();
        guardar();
        return quitadas;
    }
}
