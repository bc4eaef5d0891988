/*
 * Shows one conversation and keeps it current through three channels: paged POST loads that put
 * older messages at the top, a POST that sends the typed text, and a shared WebSocket whose text
 * frames are filtered to this conversation and added at the bottom. onCreate builds the Chat from
 * the intent in leerChat, draws the toolbar and the list, then asks for the first page; onResume
 * hands the socket singleton a fresh SocketListenerChat and tells the push service which chat is
 * open, and onPause clears that. The fields idChat, ultimo, verMas, loading and enviando are
 * shared by the scroll listener, the Volley callbacks and the socket callbacks, and are changed on
 * the UI thread. The chat id given by the server is taken from whichever response brings it first,
 * and chatActual copies it into the Chat returned to the inbox or passed to the info screen.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pantalla de un chat (NORMAL, PERFIL_OCULTO o GRUPO_NORMAL). Carga los mensajes por páginas con
 * verMasMensajes.php, envía con enviarMensaje.php y recibe los mensajes nuevos por el WebSocket
 * compartido de ConexionWebSocket.
 *
 * Se abre con un Chat (bandeja o notificación push), una publicación a responder, un tema o su
 * chat, un match de grupo o un usuario. Al salir devuelve a la bandeja el chat abierto, si fue
 * visto y si cambió.
 */
public class ChatMensajesActivity extends AppCompatActivity {

    /**
     * Key under which chatActual, as JSON, is passed to PublicacionChatInfoActivity from the
     * toolbar.
     */
    public static final String EXTRA_CHAT_DATOS = "com.rumind.app.rumind.CHAT_MENSAJES_ACTIVITY_DATOS";
    /**
     * Key under which the other user's id is passed to UsuarioActivity when the toolbar of a
     * NORMAL chat is tapped.
     */
    public static final String EXTRA_ID_USUARIO = "com.rumind.app.rumind.CHAT_MENSAJES_ACTIVITY_ID_USUARIO";

    /**
     * Application context, set in onCreate; it is used for toasts and the Volley and socket
     * singletons so that they don't hold this activity.
     */
    private Context context;
    /**
     * Session data read before each request; token_name's value is used as a parameter name, with
     * token_value as its value.
     */
    private HashMap<String, String> user;

    /**
     * El chat abierto. id_chat queda vacío hasta que el servidor lo da (el chat puede no existir
     * hasta el primer mensaje), por eso se guarda aparte en idChat.
     */
    private Chat chat;
    /**
     * Empty until a load, a send or a socket frame supplies it; ponerChat sends it as id_chat, and
     * esDeEsteChat filters differently while it is still empty.
     */
    private String idChat;
    /**
     * Passed to the adapter; it is "PERFIL_OCULTO" only when the user is the hidden author of the
     * topic.
     */
    private String misChats;

    /**
     * Si se abrió para responder una publicación o un tema, el primer mensaje enviado es la
     * respuesta. Después vuelve a null y los mensajes son NORMAL.
     */
    private String respuestaTipo = null;
    /**
     * Id of the publication or topic being answered, sent by enviarMensaje under a key that
     * depends on respuestaTipo.
     */
    private String respuestaId = null;

    /**
     * Oldest message first. The adapter gets this same list, so each change here is followed by a
     * notify call.
     */
    private ArrayList<Mensaje> itemsMensaje;
    private MensajeAdapter adapter;
    private RecyclerView recycler;
    private ProgressBar progressBar;
    private EditText editText;
    private ImageButton btnEnviar;
    private TextView respuestaTv;
    private Snackbar snackbar;

    /**
     * Set in onResume from ConexionWebSocket.init; it stays null until then, which is why the
     * receiver checks it.
     */
    private WebSocket ws;

    /**
     * Cursor de páginas: "false" pide los mensajes más nuevos.
     */
    private String ultimo = "false";
    /**
     * The server's "vermas" flag from the last page. It starts false, so scrolling can't ask for
     * older pages before the first page arrives.
     */
    private boolean verMas = false;
    /**
     * True while a page request is in flight; it blocks a second page request and the full reload
     * in onConnected.
     */
    private boolean loading = false;
    /**
     * True while a send is in flight, so a second tap can't send the text twice.
     */
    private boolean enviando = false;
    /**
     * Set when the socket fails to connect or drops; the next onConnected reloads the list to pick
     * up frames missed meanwhile.
     */
    private boolean conexionPerdida = false;

    // Resultado para la bandeja
    private boolean visto = false;
    /**
     * Set after a successful send; returned to the inbox together with visto.
     */
    private boolean cambiado = false;

    /**
     * Registered for connectivity changes in onResume and unregistered in onPause, so it acts only
     * while this screen is in front.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            // An intent without extras is ignored.
            if (intent == null || intent.getExtras() == null)
                return;

            // It reconnects only when the network is reported up and a socket exists but is
            // closed; an open socket or a missing one is left alone.
            if (ConexionWebSocket.getInstance(getApplicationContext()).isNetConnect() && ws != null && !ws.isOpen()) {
                ConexionWebSocket.getInstance(getApplicationContext()).reconnect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_mensajes);

        Toolbar toolbar = findViewById(R.id.chat_mensajes_toolbar);
        setSupportActionBar(toolbar);
        // The Up arrow goes through onOptionsItemSelected to onBackPressed, so the inbox result is
        // also set this way.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Configuracion de las cookies para mensajería
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()),
                CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        context = getApplicationContext();
        // Provides the session_token and token pair that every request below adds to its
        // parameters.
        user = new SessionManager(context).getUserDetails();

        // Each branch of leerChat assigns chat, and everything after this line reads it, so it
        // must run first.
        leerChat(getIntent());
        // Chats built from a publication, a NORMAL topic or a profile start with an empty id; null
        // is also turned into "" so string comparisons on idChat don't fail.
        idChat = chat.getId_chat() == null ? "" : chat.getId_chat();
        // El autor oculto de un tema ve sus chats como "mis chats" de perfil oculto
        misChats = chat.isAutor_perfil_oculto() ? "PERFIL_OCULTO" : "NORMAL";

        // Made once so that onConnectError's show and onConnected's dismiss act on the same bar;
        // it stays up until dismissed.
        snackbar = Snackbar.make(findViewById(R.id.chat_mensajes_coordinator),
                getString(R.string.bandeja_mensajes_error_conexion), Snackbar.LENGTH_INDEFINITE);

        // Needs chat and context, both set above.
        mostrarBarra();

        progressBar = findViewById(R.id.chat_mensajes_progressBar);
        editText = findViewById(R.id.chat_mensajes_editText);
        btnEnviar = findViewById(R.id.chat_mensajes_enviar);
        respuestaTv = findViewById(R.id.chat_mensajes_respuesta);
        recycler = findViewById(R.id.chat_mensajes_recyclerView);

        // Foto del otro: la del usuario en chats normales y para el autor oculto; null muestra la
        // foto de perfil oculto. En los grupos cada mensaje trae la foto de su autor.
        String fotoChat;
        // Group chats and the non-author side of hidden-profile chats pass null, so the adapter
        // doesn't use the user photo there.
        if (chat.getTipo_chat().equals("NORMAL") || chat.isAutor_perfil_oculto()) {
            fotoChat = chat.getFoto_usuario();
        } else {
            fotoChat = null;
        }

        itemsMensaje = new ArrayList<>();
        // The adapter also gets the chat type, user and topic ids, which it uses to lay out each
        // message.
        adapter = new MensajeAdapter(itemsMensaje, fotoChat, misChats, chat.getTipo_chat(), chat.getId_usuario(), chat.getId_publicacion_chat());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Los mensajes más nuevos quedan abajo
        layoutManager.setStackFromEnd(true);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);

        // Al llegar arriba se cargan los mensajes anteriores
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // dy < 0 means the user is scrolling up, and canScrollVertically(-1) false means
                // the top is reached; the page is asked for only if the server said there are more
                // and no load is running.
                if (dy < 0 && !recyclerView.canScrollVertically(-1) && verMas && !loading) {
                    cargarMensajes();
                }
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarMensaje();
            }
        });

        // First page: ultimo is still "false", so the newest messages come back.
        cargarMensajes();
    }

    /**
     * Arma el chat con lo que traiga el intent, según quién abrió la pantalla.
     */
    private void leerChat(Intent intent) {
        Gson gson = new Gson();
        // The first extra found wins. With none of the listed extras, the intent is read as coming
        // from a user profile, and missing profile extras come back as null.
        if (intent.hasExtra(ChatAdapter.EXTRA_CHAT_DATOS)) {
            // Desde la bandeja de mensajes
            chat = gson.fromJson(intent.getStringExtra(ChatAdapter.EXTRA_CHAT_DATOS), Chat.class);
        } else if (intent.hasExtra(MyFirebaseMessagingService.EXTRA_CHAT_DATOS)) {
            // Desde una notificación push
            chat = gson.fromJson(intent.getStringExtra(MyFirebaseMessagingService.EXTRA_CHAT_DATOS), Chat.class);
        } else if (intent.hasExtra(PublicacionActivity.EXTRA_PUBLICACION_DATOS)) {
            responderPublicacion(gson.fromJson(intent.getStringExtra(PublicacionActivity.EXTRA_PUBLICACION_DATOS), Publicacion.class));
        } else if (intent.hasExtra(PublicacionAdapter.EXTRA_PUBLICACION_DATOS)) {
            responderPublicacion(gson.fromJson(intent.getStringExtra(PublicacionAdapter.EXTRA_PUBLICACION_DATOS), Publicacion.class));
        } else if (intent.hasExtra(PublicacionHorizontalAdapter.EXTRA_PUBLICACION_DATOS)) {
            responderPublicacion(gson.fromJson(intent.getStringExtra(PublicacionHorizontalAdapter.EXTRA_PUBLICACION_DATOS), Publicacion.class));
        } else if (intent.hasExtra(PublicacionChatActivity.EXTRA_CHAT_DATOS)) {
            // A ChatFeed carries no chat id, so "" is passed and the server resolves the chat.
            ChatFeed tema = gson.fromJson(intent.getStringExtra(PublicacionChatActivity.EXTRA_CHAT_DATOS), ChatFeed.class);
            abrirTema(tema.getTipo_chat(), tema.getId_publicacion_chat(), tema.getId_usuario(), tema.getFoto_usuario(),
                    tema.getNombre_usuario(), tema.getDescripcion_chat(), "");
        } else if (intent.hasExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_DATOS)) {
            PublicacionChat tema = gson.fromJson(intent.getStringExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_DATOS), PublicacionChat.class);
            // The chat id is optional here; without it the chat is found by type and topic id.
            String chatId = intent.hasExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_CHATID)
                    ? intent.getStringExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_CHATID) : "";
            abrirTema(tema.getTipo_chat(), tema.getId_publicacion_chat(), tema.getId_usuario(), tema.getFoto_usuario(),
                    tema.getNombre_usuario(), tema.getDescripcion_chat(), chatId);
        } else if (intent.hasExtra(SugerenciaIngresoGrupoAdapter.EXTRA_CHAT_ID)) {
            // A group match always opens a GRUPO_NORMAL chat, with no user data, using the chat id
            // and topic id from the extras.
            abrirTema("GRUPO_NORMAL", intent.getStringExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_ID), "", "", "",
                    intent.getStringExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_DESCRIPCION),
                    intent.getStringExtra(SugerenciaIngresoGrupoAdapter.EXTRA_CHAT_ID));
        } else {
            // Desde el perfil de un usuario
            chat = new Chat("", "NORMAL", intent.getStringExtra(UsuarioActivity.EXTRA_USUARIO_ID),
                    intent.getStringExtra(UsuarioActivity.EXTRA_USUARIO_FOTO),
                    intent.getStringExtra(UsuarioActivity.EXTRA_USUARIO_NOMBRE), "", "", "", 0);
        }
    }

    /* Chat normal con el autor de la publicación; el primer mensaje la responde */
    private void responderPublicacion(Publicacion publicacion) {
        // Empty chat id: the server finds or creates the conversation on the first send and
        // returns its id.
        chat = new Chat("", "NORMAL", publicacion.getId_autor(), publicacion.getFoto_autor(),
                publicacion.getNombre_autor(), "", "", "", 0);
        // The publication's content is shown above the input, and its id is sent with the first
        // message.
        mostrarRespuesta("RESPUESTA_PUBLICACION", publicacion.getId_publicacion(), publicacion.getContenido());
    }

    /**
     * Un tema NORMAL abre el chat con su autor y el primer mensaje responde al tema. Un tema de
     * PERFIL_OCULTO abre el chat con su autor oculto y uno de grupo, el chat del grupo.
     */
    private void abrirTema(String tipo, String idPublicacionChat, String idUsuario, String foto, String nombre,
                           String descripcion, String chatId) {
        // Only NORMAL topics get a pending reply; PERFIL_OCULTO and group topics open the topic's
        // chat without one.
        if (tipo.equals("NORMAL")) {
            chat = new Chat("", "NORMAL", idUsuario, foto, nombre, "", "", "", 0);
            mostrarRespuesta("RESPUESTA_PUBLICACION_CHAT", idPublicacionChat, descripcion);
        } else {
            // User fields stay empty, so mostrarBarra shows the description and ponerChat sends
            // id_usuario as "".
            chat = new Chat(chatId, tipo, "", "", "", "", "", "", 0);
            chat.setId_publicacion_chat(idPublicacionChat);
            chat.setDescripcion_chat(descripcion);
        }
    }

    /**
     * Looks up the view itself because leerChat calls it from onCreate before respuestaTv is
     * assigned.
     */
    private void mostrarRespuesta(String tipo, String id, String contenido) {
        respuestaTipo = tipo;
        respuestaId = id;
        TextView tv = findViewById(R.id.chat_mensajes_respuesta);
        // The content is put into the chat_mensajes_respuesta string as its format argument.
        tv.setText(getString(R.string.chat_mensajes_respuesta, contenido));
        tv.setVisibility(View.VISIBLE);
    }

    /* Foto y nombre del chat en la barra; al tocarlos se abre el perfil o la información del tema */
    private void mostrarBarra() {
        final ImageView foto = findViewById(R.id.chat_mensajes_toolbar_foto);
        TextView nombre = findViewById(R.id.chat_mensajes_toolbar_nombre);

        String tipo = chat.getTipo_chat();
        String nombreUsuario = chat.getNombre_usuario();
        // A NORMAL chat, or any chat with a non-empty user name, shows the name; otherwise the
        // topic description. A group match from abrirTema has an empty name, so it shows the
        // description.
        if (tipo.equals("NORMAL") || (nombreUsuario != null && !nombreUsuario.isEmpty())) {
            nombre.setText(nombreUsuario);
        } else {
            nombre.setText(chat.getDescripcion_chat());
        }

        // The photo field holds a path that is appended to the server host. Load errors are
        // ignored, so the image keeps whatever the layout gives it.
        if (tipo.equals("NORMAL") || chat.isAutor_perfil_oculto()) {
            ImageRequest imageRequest = new ImageRequest("https://app-server.example" + chat.getFoto_usuario(),
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            foto.setImageBitmap(GlobalMethods.getCircularBitmap(bitmap));
                        }
                    }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
        } else if (tipo.equals("PERFIL_OCULTO")) {
            Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
            foto.setImageBitmap(GlobalMethods.getCircularBitmap(bitmap));
        } else {
            foto.setImageDrawable(getResources().getDrawable(R.drawable.ic_group));
        }

        // The chat type is read at tap time: NORMAL opens the user's profile, every other type
        // opens the topic info with the chat as JSON.
        findViewById(R.id.chat_mensajes_toolbar_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (chat.getTipo_chat().equals("NORMAL")) {
                    intent = new Intent(v.getContext(), UsuarioActivity.class);
                    intent.putExtra(EXTRA_ID_USUARIO, chat.getId_usuario());
                } else {
                    intent = new Intent(v.getContext(), PublicacionChatInfoActivity.class);
                    intent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chatActual()));
                }
                startActivity(intent);
            }
        });
    }

    /**
     * El chat con el id que haya dado el servidor.
     */
    private Chat chatActual() {
        // chat keeps the id it was opened with, so the copy takes idChat, which may have been
        // filled in since by the server.
        Chat c = new Chat(idChat, chat.getTipo_chat(), chat.getId_usuario(), chat.getFoto_usuario(),
                chat.getNombre_usuario(), chat.getUltimo_mensaje_autor(), chat.getUltimo_mensaje_contenido(),
                chat.getUltimo_mensaje_fecha(), 0);
        c.setId_publicacion_chat(chat.getId_publicacion_chat());
        c.setDescripcion_chat(chat.getDescripcion_chat());
        c.setAutor_perfil_oculto(chat.isAutor_perfil_oculto());
        return c;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // referencia a la actividad actual
        ConexionWebSocket.getInstance(context).setActivityActual(getClass().getSimpleName());

        // Las notificaciones push de este chat no se muestran mientras está abierto
        if (chat.getTipo_chat().equals("NORMAL")) {
            // In a NORMAL chat, pushes from this user are held back and no topic is set.
            MyFirebaseMessagingService.setChatActualIdUsuario(chat.getId_usuario());
            MyFirebaseMessagingService.setChatActualIdPublicacion("");
        } else {
            // The hidden author filters by both user and topic; group members and the hidden side
            // filter by topic only.
            MyFirebaseMessagingService.setChatActualIdUsuario(chat.isAutor_perfil_oculto() ? chat.getId_usuario() : "");
            MyFirebaseMessagingService.setChatActualIdPublicacion(chat.getId_publicacion_chat());
        }

        // Reseteo de numeros de las notificaciones de mensajes
        NotificationNumberManager notifiManager = new NotificationNumberManager(context);
        // Opening a chat clears the message counter and grouping state used by the push
        // notifications.
        notifiManager.setMensajesNumero(0);
        notifiManager.setMensajesUltimoChat(null);
        notifiManager.setMensajesAgrupados(false);

        // El socket compartido pasa a avisar a este chat
        ws = ConexionWebSocket.getInstance(context).init(new SocketListenerChat());

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Paired with unregisterReceiver in onPause; registering again without that would register
        // the same receiver twice.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing both lets pushes for this chat show while the screen is not in front.
        MyFirebaseMessagingService.setChatActualIdUsuario("");
        MyFirebaseMessagingService.setChatActualIdPublicacion("");
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routed through onBackPressed so the inbox gets the same result as with the back
            // button.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Resultado que lee la bandeja (BandejaPerfilFragment / BandejaOcultoFragment)
        Intent data = new Intent();
        // The inbox gets the chat with the server's id, whether messages were loaded (visto) and
        // whether one was sent (cambiado).
        data.putExtra(ChatAdapter.EXTRA_CHAT_ABIERTO_DATOS, new Gson().toJson(chatActual()));
        data.putExtra(ChatAdapter.EXTRA_CHAT_ABIERTO_VISTO, visto);
        data.putExtra(ChatAdapter.EXTRA_CHAT_ABIERTO_CAMBIADO, cambiado);
        setResult(Activity.RESULT_OK, data);

        // setResult comes before super so the result is already set when the activity finishes.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // isFinishing excludes rotation and similar restarts. If a screen resumed after this one
        // recorded another name, the socket is left as it is.
        super.onDestroy();
        // Si al salir no se vuelve a la bandeja ni a otro chat, nadie más usa el websocket
        if (isFinishing() && ConexionWebSocket.getInstance(context).getActivityActual().equals(getClass().getSimpleName())) {
            // Stops any pending reconnect before closing the socket.
            ConexionWebSocket.getInstance(context).cancelReconnect();
            ConexionWebSocket.getInstance(context).disconnect();
        }
    }

    /* Parámetros que identifican el chat en el servidor */
    private void ponerChat(Map<String, String> params) {
        // Identifies the chat to the server: by id once known, otherwise by type with the user or
        // topic ids.
        params.put("tipo_chat", chat.getTipo_chat());
        params.put("id_chat", idChat);
        // A null user or topic id is sent as an empty string; Volley fails to encode a null
        // parameter value.
        params.put("id_usuario", chat.getId_usuario() == null ? "" : chat.getId_usuario());
        params.put("id_publicacion_chat", chat.getId_publicacion_chat() == null ? "" : chat.getId_publicacion_chat());
    }

    /* Carga la página siguiente de mensajes (la primera son los más nuevos) */
    private void cargarMensajes() {
        // Cleared in both callbacks, so a failed request still lets the next scroll try again.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        // Expected reply: error, vermas, ultimo, id_chat and mensajes, newest first.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verMasMensajes.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean("error")) {
                        verMas = jsonObject.getBoolean("vermas");
                        // The server's cursor replaces the old one, so the next scroll asks for
                        // the page before this one.
                        ultimo = jsonObject.getString("ultimo");
                        // An empty id_chat leaves a known id unchanged, which covers a chat that
                        // the server doesn't have yet.
                        if (!jsonObject.getString("id_chat").isEmpty())
                            idChat = jsonObject.getString("id_chat");
                        // Any successful load means the messages were seen, whether it was the
                        // first page or an older one.
                        visto = true;

                        // Llegan del más nuevo al más viejo; la lista va del más viejo al más nuevo
                        JSONArray mensajes = jsonObject.getJSONArray("mensajes");
                        List<Mensaje> anteriores = new ArrayList<>();
                        // Walking backwards reverses the order: [m5, m4, m3] from the server
                        // becomes [m3, m4, m5]. A message already in the list, for example one
                        // already received through the socket, is skipped.
                        for (int i = mensajes.length() - 1; i >= 0; i--) {
                            Mensaje mensaje = crearMensaje(mensajes.getJSONObject(i));
                            if (buscarMensaje(mensaje.getId_mensaje()) == -1)
                                anteriores.add(mensaje);
                        }
                        // Read before the insert; an empty list means this is the first page or
                        // the reload after reconnecting.
                        boolean primeraPagina = itemsMensaje.isEmpty();
                        itemsMensaje.addAll(0, anteriores);
                        // Only the new range is notified, so the rows already on screen keep their
                        // position.
                        adapter.notifyItemRangeInserted(0, anteriores.size());
                        // The first page scrolls to the newest message. On later pages, with 3
                        // messages inserted, the old first item is now at index 3, which is the
                        // position redrawn with the payload.
                        if (primeraPagina) {
                            if (!itemsMensaje.isEmpty())
                                recycler.scrollToPosition(itemsMensaje.size() - 1);
                        } else if (!anteriores.isEmpty()) {
                            // El que era el primero ya no empieza la tanda: se le quita la foto o el margen
                            adapter.notifyItemChanged(anteriores.size(), MensajeAdapter.PAYLOAD_NUEVO_MENSAJE);
                        }
                    } else {
                        // The server reported an error: no field of this page is used.
                        Toast.makeText(context, getString(R.string.bandeja_mensajes_error_default), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that isn't JSON is shown as raw text.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                // Timeouts and lack of connection get their own message.
                mostrarError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                ponerChat(params);
                params.put("ultimo", ultimo);
                // The token pair is sent as name=value, with a name that comes from the session.
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /* Envía lo escrito; un mensaje vacío no se envía */
    private void enviarMensaje() {
        // The trimmed text is what gets sent; text made only of spaces counts as empty.
        final String contenido = editText.getText().toString().trim();
        if (contenido.isEmpty() || enviando)
            return;
        enviando = true;
        // Enabled again in both callbacks.
        btnEnviar.setEnabled(false);

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");
        // Taken when the send starts; if the send fails, the reply stays pending and goes with the
        // next try.
        final String tipoMensaje = respuestaTipo == null ? "NORMAL" : respuestaTipo;
        final String idRespuesta = respuestaId;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-server.example/acts/enviarMensaje.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                enviando = false;
                btnEnviar.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean("error")) {
                        // getString throws if id_chat is missing, which sends control to the catch
                        // and keeps the text in the box.
                        idChat = jsonObject.getString("id_chat");
                        // The box is cleared only on success, so a failed send keeps the text to
                        // try again.
                        editText.setText("");
                        // La respuesta solo va en el primer mensaje
                        respuestaTipo = null;
                        respuestaId = null;
                        respuestaTv.setVisibility(View.GONE);
                        // Tells the inbox that the conversation has a new last message.
                        cambiado = true;
                        // The same message can also come back through the socket; agregarMensaje
                        // adds whichever copy arrives first.
                        agregarMensaje(crearMensaje(jsonObject.getJSONObject("mensaje")));
                    } else if (jsonObject.optString("error_tipo").equals("bloqueado")) {
                        // The server marks a block with error_tipo "bloqueado"; other errors get
                        // the generic send message.
                        Toast.makeText(context, getString(R.string.chat_mensajes_error_bloqueado), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, getString(R.string.chat_mensajes_error_enviar), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                enviando = false;
                btnEnviar.setEnabled(true);
                // The text stays in the box, so the user can send again.
                mostrarError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                ponerChat(params);
                params.put("contenido", contenido);
                params.put("tipo_mensaje", tipoMensaje);
                // For RESPUESTA_PUBLICACION_CHAT this replaces the id_publicacion_chat that
                // ponerChat put in with the id of the topic being answered.
                if (tipoMensaje.equals("RESPUESTA_PUBLICACION")) {
                    params.put("id_publicacion", idRespuesta);
                } else if (tipoMensaje.equals("RESPUESTA_PUBLICACION_CHAT")) {
                    params.put("id_publicacion_chat", idRespuesta);
                }
                params.put(token_name, token_value);
                return params;
            }
        };
        // Para que no repita el mensaje si el servidor tarda
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The retry policy is set before queueing, so it covers this request only.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Marca el chat como leído en el servidor cuando llega un mensaje con el chat abierto
     * (verMasMensajes lo marca); la respuesta no se usa.
     */
    private void marcarVisto() {
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        // Uses the page request with ultimo "false" only to mark the chat as read; the reply and
        // any error are ignored, and loading, ultimo and the list are not touched.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verMasMensajes.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                ponerChat(params);
                params.put("ultimo", "false");
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /* Se ha recibido un mensaje por el websocket */
    private void mensajeNuevo(String texto) {
        try {
            // Frames are expected as {type, data}; any type other than "mensaje" is ignored.
            JSONObject jsonObject = new JSONObject(texto);
            if (!jsonObject.getString("type").equals("mensaje"))
                return;
            JSONObject data = jsonObject.getJSONObject("data");
            // Frames for other chats arrive on the same socket and are dropped here.
            if (!esDeEsteChat(data))
                return;
            // From now on this chat is matched by id.
            idChat = data.getString("id_chat");
            // The read mark is sent only for a message that was actually added, not for a repeat.
            if (agregarMensaje(crearMensaje(data.getJSONObject("mensaje"))))
                marcarVisto();
        } catch (JSONException e) {
            // A frame with missing keys is skipped and the list stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Before the id is known: the type must match. A NORMAL chat accepts frames whose author is
     * the other user; topics need the same topic id, and the hidden author also needs the author
     * to be the chat's user. Example: a GRUPO_NORMAL frame with the same topic id matches whoever
     * wrote it.
     */
    private boolean esDeEsteChat(JSONObject data) throws JSONException {
        if (!idChat.isEmpty())
            return idChat.equals(data.getString("id_chat"));
        // El chat todavía no existía al abrir la pantalla
        String tipo = chat.getTipo_chat();
        if (!tipo.equals(data.getString("tipo_chat")))
            return false;
        if (tipo.equals("NORMAL"))
            return data.getString("id_usuario_autor").equals(chat.getId_usuario());
        if (!data.getString("id_publicacion_chat").equals(chat.getId_publicacion_chat()))
            return false;
        return !chat.isAutor_perfil_oculto() || data.getString("id_usuario_autor").equals(chat.getId_usuario());
    }

    /**
     * Agrega un mensaje al final si no estaba. El anterior se redibuja, porque en los grupos el
     * nombre del autor va en el último mensaje de su tanda.
     */
    private boolean agregarMensaje(Mensaje mensaje) {
        // Returns false for a message already in the list, so callers can tell whether it was
        // added.
        if (buscarMensaje(mensaje.getId_mensaje()) != -1)
            return false;
        itemsMensaje.add(mensaje);
        int posicion = itemsMensaje.size() - 1;
        adapter.notifyItemInserted(posicion);
        // The previous row is redrawn because adding a message after it can change how it looks
        // within its group.
        if (posicion > 0)
            adapter.notifyItemChanged(posicion - 1);
        // Each added message, sent or received, scrolls the list to the bottom.
        recycler.scrollToPosition(posicion);
        return true;
    }

    /**
     * Linear search by id; a page of k messages against n already loaded costs up to k·n
     * comparisons.
     */
    private int buscarMensaje(String idMensaje) {
        for (int i = 0; i < itemsMensaje.size(); i++) {
            if (itemsMensaje.get(i).getId_mensaje().equals(idMensaje))
                return i;
        }
        return -1;
    }

    private Mensaje crearMensaje(JSONObject json) throws JSONException {
        // fecha is read as milliseconds since the epoch; the short date comes from
        // BandejaPerfilFragment.cambiarFecha.
        String fecha = json.getString("fecha");
        Mensaje mensaje = new Mensaje(json.getString("id_mensaje"), json.getString("tipo_chat"), json.getString("autor_id"),
                json.getBoolean("entrante"), json.getString("tipo_mensaje"), json.getString("contenido"), BandejaPerfilFragment.cambiarFecha(fecha));
        // The full date uses the device's time zone, for example 05/03/2021 14:07.
        mensaje.setFecha_completa(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(Long.parseLong(fecha))));
        // Every field is read with getString, so any missing key throws and ends in the caller's
        // catch.
        mensaje.setAutor_nombre(json.getString("autor_nombre"));
        mensaje.setAutor_foto(json.getString("autor_foto"));
        mensaje.setRespuesta_id_autor(json.getString("respuesta_id_autor"));
        mensaje.setRespuesta_foto_autor(json.getString("respuesta_foto_autor"));
        mensaje.setRespuesta_nombre_autor(json.getString("respuesta_nombre_autor"));
        mensaje.setRespuesta_id_contenido(json.getString("respuesta_id_contenido"));
        mensaje.setRespuesta_fecha_contenido(json.getString("respuesta_fecha_contenido"));
        mensaje.setRespuesta_contenido(json.getString("respuesta_contenido"));
        return mensaje;
    }

    private void mostrarError(VolleyError error) {
        String mensajeError;
        // Timeouts and missing connections get the internet message; everything else gets the
        // default error.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            mensajeError = getString(R.string.all_error_internet_connection);
        } else {
            mensajeError = getString(R.string.all_error_default);
        }
        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
    }

    /**
     * The socket library calls these from its own thread; UI and field changes go through
     * runOnUiThread, while status and reconnect calls go straight to the singleton.
     */
    public class SocketListenerChat extends WebSocketAdapter {
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            // Sets the status and stops any pending reconnect once the connection works.
            ConexionWebSocket.getInstance(context).setStatus(ConexionWebSocket.WsStatus.CONNECT_SUCCESS);
            ConexionWebSocket.getInstance(context).cancelReconnect();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    snackbar.dismiss();
                    // Los mensajes que llegaron sin conexión se traen de nuevo
                    if (conexionPerdida && !loading) {
                        conexionPerdida = false;
                        ultimo = "false";
                        itemsMensaje.clear();
                        // The whole list was emptied, so a full refresh is needed before the first
                        // page is inserted again.
                        adapter.notifyDataSetChanged();
                        cargarMensajes();
                    }
                }
            });
        }

        @Override
        public void onTextMessage(WebSocket websocket, final String mensaje) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parsing and the list changes happen on the UI thread, where the adapter can
                    // be updated.
                    mensajeNuevo(mensaje);
                }
            });
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed connection shows the indefinite bar and marks the list for a
                    // reload.
                    conexionPerdida = true;
                    snackbar.show();
                }
            });
            ConexionWebSocket.getInstance(context).setStatus(ConexionWebSocket.WsStatus.CONNECT_FAIL);
            // The singleton is asked to retry; onConnected or another error will follow.
            ConexionWebSocket.getInstance(context).reconnect();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A plain disconnect only marks the list for a reload and shows no bar.
                    conexionPerdida = true;
                }
            });
            ConexionWebSocket.getInstance(context).setStatus(ConexionWebSocket.WsStatus.CONNECT_FAIL);
            // Same retry as after a connection error.
            ConexionWebSocket.getInstance(context).reconnect();
        }
    }
}
