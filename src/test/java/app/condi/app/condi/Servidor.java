package app.condi.app.condi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Db;
import stubserver.StubServer;

/**
 * Test helper: starts the replacement server once, makes users through its own endpoints, stores
 * a session as LoginActivity does, and waits for Volley's answers on the main looper.
 */
public final class Servidor {

    private static int contador;

    private Servidor() {
    }

    public static void iniciar() {
        StubServer.start();
    }

    /** POSTs a form to https://api.example/acts/NAME.php and returns the JSON answer. */
    public static JSONObject post(String endpoint, String... claveValor) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < claveValor.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(URLEncoder.encode(claveValor[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(claveValor[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/acts/" + endpoint + ".php").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** POSTs as the given user (a registrar/entrar answer's "user"), with its session pair. */
    public static JSONObject postComo(JSONObject user, String endpoint, String... claveValor) throws Exception {
        String[] todo = new String[claveValor.length + 4];
        todo[0] = "session_token";
        todo[1] = user.getString("session_token");
        todo[2] = user.getString("token_name");
        todo[3] = user.getString("token_value");
        System.arraycopy(claveValor, 0, todo, 4, claveValor.length);
        return post(endpoint, todo);
    }

    /** u asks to join the group topic and its author admits u: the author's answer, with the group's chat_id. */
    public static JSONObject admitir(JSONObject autora, JSONObject u, String tema) throws Exception {
        JSONObject pide = postComo(u, "enviarMatchGrupo", "autor_tipo", "USUARIO", "publicacion_chat_id", tema);
        if (pide.getBoolean("error")) throw new AssertionError(pide.toString());
        JSONObject r = postComo(autora, "enviarMatchGrupo", "autor_tipo", "PUBLICACION_CHAT", "publicacion_chat_id", tema,
                "usuario_id", u.getString("id_usuario"));
        if (r.getBoolean("error")) throw new AssertionError(r.toString());
        return r;
    }

    /** A new user made through the server's signup endpoint; answers registrarse's "user". */
    public static JSONObject registrar(String nombre) throws Exception {
        iniciar();
        String username = nombre.toLowerCase() + (++contador) + System.nanoTime() % 100000;
        JSONObject r = post("registrarse", "nombre", nombre, "apellido", "Prueba", "username", username,
                "email", username + "@mail.com", "contrasena", "clave123", "fecha", "2000-01-01",
                "elegir_universidad", "true", "token_notificacion_push", "");
        if (r.getBoolean("error")) throw new AssertionError(r.toString());
        return r.getJSONObject("user");
    }

    /** A registered user who has chosen a university, logged in on this device as LoginActivity does. */
    public static JSONObject entrar(Context context, String nombre) throws Exception {
        JSONObject user = registrar(nombre);
        postComo(user, "elegirUniversidad", "universidad", "1");
        guardarSesion(context, user, "1");
        return user;
    }

    public static void guardarSesion(Context context, JSONObject user, String universidad) throws Exception {
        SessionManager sessionManager = new SessionManager(context);
        sessionManager.createLoginSession(user.getString("id_usuario"), user.getString("nombre"), user.getString("apellido"),
                user.getString("email"), user.getString("username"), user.getString("descripcion"), user.getString("foto"),
                user.getString("nacimiento"), user.getBoolean("privado"), user.getString("token_name"),
                user.getString("token_value"), user.getString("session_token"), user.optBoolean("admin"), universidad);
        ArrayList<String> intereses = new ArrayList<>();
        JSONArray array = user.optJSONArray("intereses");
        for (int i = 0; array != null && i < array.length(); i++) intereses.add(array.getString(i));
        sessionManager.actualizarIntereses(intereses);
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), 15 s at most. */
    public static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the widget does at the end of a pull (its spinner animation does not run here). */
    public static void refrescar(SwipeRefreshLayout swipe) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * A recycled row shows only its own photo: binds a new holder of the list to row a until a's
     * photo shows, binds it to row a again and waits until that photo answer is queued on the main
     * looper, then, while the server holds every other answer, rebinds the holder to row b and runs
     * the queue. True when row b's bind takes a's photo away and the view then keeps what that bind
     * left in it.
     */
    public static boolean fotoTardiaIgnorada(RecyclerView lista, int a, int b, int idFoto) throws Exception {
        RecyclerView.Adapter adapter = lista.getAdapter();
        RequestQueue cola = MySingletonVolley.getInstance(lista.getContext()).getRequestQueue();
        List<Request<?>> pedidas = Collections.synchronizedList(new ArrayList<>());
        RequestQueue.RequestEventListener oyente = (request, evento) -> {
            if (evento == RequestQueue.RequestEvent.REQUEST_QUEUED && request instanceof ImageRequest) pedidas.add(request);
        };
        cola.addRequestEventListener(oyente);
        try {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(lista, adapter.getItemViewType(a));
            ImageView vista = holder.itemView.findViewById(idFoto);
            adapter.bindViewHolder(holder, a);
            esperarFoto(pedidas, a);
            ShadowLooper.idleMainLooper();
            Drawable deA = vista.getDrawable();
            if (deA == null) throw new AssertionError("row " + a + " shows no photo");
            adapter.bindViewHolder(holder, a);
            esperarFoto(pedidas, a);
            synchronized (Db.class) {
                adapter.bindViewHolder(holder, b);
                Drawable antes = vista.getDrawable();
                if (antes == deA) return false;
                ShadowLooper.idleMainLooper();
                return vista.getDrawable() == antes;
            }
        } finally {
            cola.removeRequestEventListener(oyente);
        }
    }

    /** Waits until the newest photo request's answer is queued on the main looper. */
    private static void esperarFoto(List<Request<?>> pedidas, int fila) throws InterruptedException {
        if (pedidas.isEmpty()) throw new AssertionError("row " + fila + " asked for no photo");
        Request<?> foto = pedidas.get(pedidas.size() - 1);
        long fin = System.currentTimeMillis() + 15000;
        while (!foto.hasHadResponseDelivered()) {
            if (System.currentTimeMillis() > fin) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
        Thread.sleep(50);
    }
}
