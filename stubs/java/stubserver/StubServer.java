// Replacement of the app's server, written for running the app here (not part of the app).
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** HTTPS server on 127.0.0.1:443 answering POST /acts/NAME.php and serving photos on GET. */
public final class StubServer {
    private StubServer() {
    }

    private static final class Registro {
        final boolean needsSession;
        final Endpoint endpoint;

        Registro(boolean needsSession, Endpoint endpoint) {
            this.needsSession = needsSession;
            this.endpoint = endpoint;
        }
    }

    private static final Map<String, Registro> ENDPOINTS = new HashMap<>();
    /** Endpoints that answer with a page that is not JSON (as a PHP error page would), for tests. */
    private static final Set<String> SIN_JSON = ConcurrentHashMap.newKeySet();
    /** The page those endpoints answer with. */
    public static final String PAGINA_SIN_JSON = "<b>Error</b> interno";
    private static HttpsServer server;

    static {
        CuentaEndpoints.register();
        PublicacionesEndpoints.register();
        UsuariosEndpoints.register();
        TemasEndpoints.register();
        ChatEndpoints.register();
    }

    public static void register(String name, boolean needsSession, Endpoint e) {
        ENDPOINTS.put(name, new Registro(needsSession, e));
    }

    /** While on, NAME.php answers 200 with an HTML error page instead of its JSON. */
    public static void sinJson(String name, boolean on) {
        if (on) SIN_JSON.add(name);
        else SIN_JSON.remove(name);
    }

    public static synchronized void reset() {
        Db.reset();
        Chats.reset();
    }

    /** The key store stubs/stub.p12 (or -Dstub.dir) as a TLS context; also used by the chat socket. */
    public static SSLContext sslContext() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(System.getProperty("stub.dir", "stubs"), "stub.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static synchronized void start() {
        if (server != null) return;
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", StubServer::atender);
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stub server: " + e, e);
        }
        ChatSocket.startServer();
    }

    private static void atender(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equals(ex.getRequestMethod()) && path.startsWith("/acts/") && path.endsWith(".php")) {
                String name = path.substring(6, path.length() - 4);
                Registro r = ENDPOINTS.get(name);
                if (SIN_JSON.contains(name)) {
                    responder(ex, 200, "text/html", PAGINA_SIN_JSON.getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (r == null) {
                    responder(ex, 404, "text/plain", "no endpoint".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JsonObject answer;
                try {
                    answer = llamar(r, parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    System.err.println("stub " + path + ": " + e);
                    e.printStackTrace();
                    responder(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                responder(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] foto = Db.photo(path);
                if (foto == null) {
                    responder(ex, 404, "text/plain", "no photo".getBytes(StandardCharsets.UTF_8));
                } else {
                    responder(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", foto);
                }
            }
        } catch (Exception e) {
            System.err.println("stub: " + e);
        } finally {
            ex.close();
        }
    }

    private static JsonObject llamar(Registro r, Map<String, String> params) throws Exception {
        Db.Session s = Db.sessionForToken(params.get("session_token"));
        if (r.needsSession) {
            if (s == null || !s.tokenValue.equals(params.get(s.tokenName))) return Json.err("sesion_cerrada");
            s.user.activo = System.currentTimeMillis();
        }
        return r.endpoint.handle(new Call(params, s == null ? null : s.user, s));
    }

    static Map<String, String> parse(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void responder(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
