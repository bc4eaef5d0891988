/*
 * Tests the chat screen opened in each way the app opens it: with a user's extras, with a post to
 * answer, from a push's chat data, and for a group topic. abrir starts the activity and advances
 * the main looper until the first page has loaded and the socket is open. Tests then post through
 * Servidor as other users and wait for rows to appear live, reading rows through fila, which binds
 * a fresh holder without layout. BandejaTest also uses the static helpers here, and the socket
 * singleton is reset by reflection around every test.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.neovisionaries.ws.client.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat screen, from each kind of caller, with history, sending, live messages and deleting. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** The socket singleton outlives a test (and its application): close it and forget it. */
    static void reiniciarSocket() throws Exception {
        // mInstance is a private static field, reachable only through reflection; renaming it
        // breaks every socket test.
        Field f = ConexionWebSocket.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        ConexionWebSocket c = (ConexionWebSocket) f.get(null);
        if (c != null) {
            // The pending reconnect is cancelled before disconnecting, so one already scheduled
            // cannot reopen the socket afterwards.
            c.cancelReconnect();
            c.disconnect();
        }
        // Clearing the field leaves no instance from this test for the next getInstance call.
        f.set(null, null);
    }

    @Before
    @After
    public void socket() throws Exception {
        reiniciarSocket();
    }

    static boolean socketAbierto(Context app) {
        WebSocket ws = ConexionWebSocket.getInstance(app).getWs();
        // A socket that was never made or was already dropped counts as closed, the same as one
        // that is not open.
        return ws != null && ws.isOpen();
    }

    /** Starts the chat and waits for its first page and its socket. */
    private ActivityController<ChatMensajesActivity> abrir(Intent intent) {
        ActivityController<ChatMensajesActivity> c = Robolectric.buildActivity(ChatMensajesActivity.class, intent).setup();
        ProgressBar progressBar = c.get().findViewById(R.id.chat_mensajes_progressBar);
        // Should the socket's first attempt fail, the clock moves on to its reconnect.
        Servidor.esperar(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Both the spinner hiding and an open socket are needed; the first page alone can load
            // while the socket is still reconnecting.
            return progressBar.getVisibility() == View.GONE && socketAbierto(app);
        });
        return c;
    }

    private Intent conUsuario(JSONObject otro) throws Exception {
        Intent i = new Intent(app, ChatMensajesActivity.class);
        i.putExtra(UsuarioActivity.EXTRA_USUARIO_ID, otro.getString("id_usuario"));
        // The stub's full names end in " Prueba", and the toolbar shows this extra as given.
        i.putExtra(UsuarioActivity.EXTRA_USUARIO_NOMBRE, otro.getString("nombre") + " Prueba");
        i.putExtra(UsuarioActivity.EXTRA_USUARIO_FOTO, otro.getString("foto"));
        return i;
    }

    static RecyclerView lista(Activity a) {
        return a.findViewById(R.id.chat_mensajes_recyclerView);
    }

    /** Row pos as the adapter draws it. */
    static RecyclerView.ViewHolder fila(RecyclerView rv, int pos) {
        RecyclerView.Adapter a = rv.getAdapter();
        // Creates and binds a holder straight through the adapter, without the list's layout, so
        // any position can be read; the holder is never attached to the list.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(pos));
        a.bindViewHolder(h, pos);
        return h;
    }

    /** Lays the chat out, long-presses my message at pos and confirms its deletion; answers its holder. */
    private static MensajeAdapter.SalienteViewHolder borrar(RecyclerView rv, int pos) {
        // Unlike fila, deleting needs a holder attached by real layout, since
        // findViewHolderForAdapterPosition answers null for rows not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        MensajeAdapter.SalienteViewHolder fila = (MensajeAdapter.SalienteViewHolder) rv.findViewHolderForAdapterPosition(pos);
        fila.contenido.performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the popup's listener directly with the delete item, standing for a tap on it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.mensajes_menu_borrar));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return fila;
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static JSONObject escribir(JSONObject de, String... params) throws Exception {
        JSONObject r = Servidor.postComo(de, "enviarMensaje", params);
        // Puts the server's whole answer in the failure message.
        assertFalse(r.toString(), r.getBoolean("error"));
        return r;
    }

    private static JSONArray mensajesDe(JSONObject quien, String... chat) throws Exception {
        // Copies the chat's parameters and appends ultimo=false: four chat parameters make six
        // entries.
        String[] p = new String[chat.length + 2];
        System.arraycopy(chat, 0, p, 0, chat.length);
        p[chat.length] = "ultimo";
        p[chat.length + 1] = "false";
        return Servidor.postComo(quien, "verMasMensajes", p).getJSONArray("mensajes");
    }

    static int pendientes(JSONObject quien, String idUsuario) {
        try {
            // Reads the first page of the user's direct chats and answers num_mensajes for the
            // chat with idUsuario, or -1 if there is none. Checked exceptions become
            // AssertionError so this can run inside an esperar lambda.
            JSONArray chats = Servidor.postComo(quien, "verMasChats", "mis_chats", "NORMAL", "ultimo", "false").getJSONArray("chats");
            for (int i = 0; i < chats.length(); i++) {
                if (chats.getJSONObject(i).getString("id_usuario").equals(idUsuario))
                    return chats.getJSONObject(i).getInt("num_mensajes");
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void chatConUnUsuarioEnviaYRecibeEnVivoSoloLoDeEseChat() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject carla = Servidor.registrar("Carla");
        String idAna = ana.getString("id_usuario"), idBeto = beto.getString("id_usuario");
        ActivityController<ChatMensajesActivity> c = abrir(conUsuario(beto));
        ChatMensajesActivity chat = c.get();
        RecyclerView rv = lista(chat);
        assertEquals("Beto Prueba", texto(chat, R.id.chat_mensajes_toolbar_nombre));
        // Holds the open chat's user id; per the leaving check below, it is cleared when this
        // screen exits.
        assertEquals(idBeto, MyFirebaseMessagingService.getChatActualIdUsuario());

        EditText editText = chat.findViewById(R.id.chat_mensajes_editText);
        View enviar = chat.findViewById(R.id.chat_mensajes_enviar);
        editText.setText("   ");
        enviar.performClick();
        // A blank message must not start a send, so the button stays enabled.
        assertTrue("an empty message is not sent", enviar.isEnabled());

        editText.setText("Hola Beto");
        enviar.performClick();
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 1);
        // The text box is emptied once the message has been sent.
        assertEquals("", editText.getText().toString());
        assertEquals("Hola Beto", ((MensajeAdapter.SalienteViewHolder) fila(rv, 0)).contenido.getText().toString());
        // The receiving side's copy, read from the server, shows the message reached the server.
        assertEquals("Hola Beto", mensajesDe(beto, "tipo_chat", "NORMAL", "id_usuario", idAna).getJSONObject(0).getString("contenido"));

        // Live: another chat's message is not shown here, this chat's is, and it counts as read.
        escribir(carla, "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "Soy Carla");
        escribir(beto, "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "Hola Ana");
        Servidor.esperar(() -> rv.getAdapter().getItemCount() >= 2);
        // After the first live row, idling the looper lets the other chat's message arrive as
        // well; the count must still be exactly 2.
        ShadowLooper.idleMainLooper();
        assertEquals(2, rv.getAdapter().getItemCount());
        MensajeAdapter.EntranteViewHolder entrante = (MensajeAdapter.EntranteViewHolder) fila(rv, 1);
        assertEquals("Hola Ana", entrante.contenido.getText().toString());
        // The live message must also be marked read on the server, bringing the unread count to 0.
        Servidor.esperar(() -> pendientes(ana, idBeto) == 0);

        // Leaving from a screen other than the inbox: pushes for this chat show again, the socket closes.
        chat.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        c.pause().stop().destroy();
        assertEquals("", MyFirebaseMessagingService.getChatActualIdUsuario());
        assertNull(ConexionWebSocket.getInstance(app).getWs());
    }

    @Test
    public void respuestaAUnaPublicacionVaSoloEnElPrimerMensaje() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject p = Servidor.postComo(beto, "usuPublicar", "texto", "Mi post").getJSONObject("publicacion");
        Publicacion publicacion = new Publicacion(beto.getString("id_usuario"), p.getString("id_publicacion"), "normal",
                "Beto Prueba", beto.getString("foto"), "ahora", "Mi post", false, 0, 0);
        Intent i = new Intent(app, ChatMensajesActivity.class);
        i.putExtra(PublicacionAdapter.EXTRA_PUBLICACION_DATOS, new Gson().toJson(publicacion));
        ChatMensajesActivity chat = abrir(i).get();
        RecyclerView rv = lista(chat);
        TextView respuesta = chat.findViewById(R.id.chat_mensajes_respuesta);
        assertEquals("Respondiendo a: Mi post", respuesta.getText().toString());

        EditText editText = chat.findViewById(R.id.chat_mensajes_editText);
        editText.setText("Me gustó");
        chat.findViewById(R.id.chat_mensajes_enviar).performClick();
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 1);
        editText.setText("Otra cosa");
        chat.findViewById(R.id.chat_mensajes_enviar).performClick();
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 2);

        // The reply banner hides once the first message has gone.
        assertEquals(View.GONE, respuesta.getVisibility());
        MensajeAdapter.SalienteViewHolder primero = (MensajeAdapter.SalienteViewHolder) fila(rv, 0);
        assertEquals(View.VISIBLE, primero.respuesta_publicacion.getVisibility());
        assertEquals("Mi post", primero.respuesta_publicacion_contenido.getText().toString());
        assertEquals(View.GONE, ((MensajeAdapter.SalienteViewHolder) fila(rv, 1)).respuesta_publicacion.getVisibility());
        JSONArray deBeto = mensajesDe(beto, "tipo_chat", "NORMAL", "id_usuario", ana.getString("id_usuario"));
        assertEquals("NORMAL", deBeto.getJSONObject(0).getString("tipo_mensaje"));
        // The server lists newest first: index 0 is the second message, plain, and index 1 the
        // first, which carries the reply.
        assertEquals("RESPUESTA_PUBLICACION", deBeto.getJSONObject(1).getString("tipo_mensaje"));
    }

    @Test
    public void desdeUnPushCargaLosMensajesAnterioresAlLlegarArriba() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        // Messages m1 to m25, oldest first.
        for (int n = 1; n <= 25; n++) {
            escribir(beto, "tipo_chat", "NORMAL", "id_usuario", ana.getString("id_usuario"), "contenido", "m" + n);
        }
        Chat push = new Chat("", "NORMAL", beto.getString("id_usuario"), beto.getString("foto"), "Beto Prueba", "", "", "", 0);
        NotificationNumberManager numeros = new NotificationNumberManager(app);
        numeros.setMensajesNumero(3);
        // Pretends a push already counted 3 messages for this chat; opening from that push must
        // reset both values.
        numeros.setMensajesUltimoChat(push);
        Intent i = new Intent(app, ChatMensajesActivity.class);
        i.putExtra(MyFirebaseMessagingService.EXTRA_CHAT_DATOS, new Gson().toJson(push));
        ChatMensajesActivity chat = abrir(i).get();
        assertEquals(0, numeros.getMensajesNumero());
        assertNull(numeros.getMensajesUltimoChat());

        RecyclerView rv = lista(chat);
        // The first page holds the newest 20, m6 to m25, so m25 is row 19.
        assertEquals(20, rv.getAdapter().getItemCount());
        assertEquals("m25", ((MensajeAdapter.EntranteViewHolder) fila(rv, 19)).contenido.getText().toString());
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 300);
        // Scrolling to the very top must load the older page: m1 to m5 are prepended, making 25
        // rows with m6 at row 5.
        rv.scrollBy(0, -100000);
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 25);
        assertEquals("m1", ((MensajeAdapter.EntranteViewHolder) fila(rv, 0)).contenido.getText().toString());
        assertEquals("m6", ((MensajeAdapter.EntranteViewHolder) fila(rv, 5)).contenido.getText().toString());
    }

    @Test
    public void borraUnMensajePropioSoloParaQuienLoBorra() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        escribir(ana, "tipo_chat", "NORMAL", "id_usuario", beto.getString("id_usuario"), "contenido", "Bórrame");
        ChatMensajesActivity chat = abrir(conUsuario(beto)).get();
        RecyclerView rv = lista(chat);
        borrar(rv, 0);
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 0);

        assertEquals(0, mensajesDe(ana, "tipo_chat", "NORMAL", "id_usuario", beto.getString("id_usuario")).length());
        // The other user's side still has the message.
        assertEquals(1, mensajesDe(beto, "tipo_chat", "NORMAL", "id_usuario", ana.getString("id_usuario")).length());
    }

    @Test
    public void borrarUnMensajeQuitaEseAunqueSuFilaSeReutiliceAntesDeLaRespuesta() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        escribir(ana, "tipo_chat", "NORMAL", "id_usuario", beto.getString("id_usuario"), "contenido", "Bórrame");
        escribir(ana, "tipo_chat", "NORMAL", "id_usuario", beto.getString("id_usuario"), "contenido", "Quédate");
        ChatMensajesActivity chat = abrir(conUsuario(beto)).get();
        RecyclerView rv = lista(chat);
        RecyclerView.ViewHolder fila = borrar(rv, 0);
        // Before the answer arrives, the row is reused for the other message.
        rv.getAdapter().bindViewHolder(fila, 1);
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 1);

        assertEquals("Quédate", ((MensajeAdapter.SalienteViewHolder) fila(rv, 0)).contenido.getText().toString());
    }

    @Test
    public void grupoMuestraLosMensajesDeCadaIntegrante() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject carla = Servidor.registrar("Carla");
        String tema = Servidor.postComo(ana, "publicarChatFeed", "tipo_chat", "GRUPO_NORMAL", "descripcion_chat", "Fútbol",
                "interes", "1").getJSONObject("publicacion_chat").getString("id_publicacion_chat");
        String idChat = "";
        for (JSONObject u : new JSONObject[]{beto, carla}) {
            // Each admission answers the group's chat id; the last one is kept for the intent.
            idChat = Servidor.admitir(ana, u, tema).getString("chat_id");
        }
        escribir(beto, "tipo_chat", "GRUPO_NORMAL", "id_publicacion_chat", tema, "contenido", "Hola");
        escribir(beto, "tipo_chat", "GRUPO_NORMAL", "id_publicacion_chat", tema, "contenido", "¿Jugamos?");

        Intent i = new Intent(app, ChatMensajesActivity.class);
        i.putExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_ID, tema);
        i.putExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_DESCRIPCION, "Fútbol");
        i.putExtra(SugerenciaIngresoGrupoAdapter.EXTRA_CHAT_ID, idChat);
        ChatMensajesActivity chat = abrir(i).get();
        RecyclerView rv = lista(chat);
        assertEquals("Fútbol", texto(chat, R.id.chat_mensajes_toolbar_nombre));
        assertEquals(tema, MyFirebaseMessagingService.getChatActualIdPublicacion());
        // Four rows: two join notices, then two messages from the same member.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("Beto Prueba se unió al grupo",
                ((MensajeAdapter.IntegranteNuevoViewHolder) fila(rv, 0)).tv.getText().toString());
        // The author's name goes on the last message of a run.
        assertEquals(View.GONE, ((MensajeAdapter.EntranteViewHolder) fila(rv, 2)).autor_nombre.getVisibility());
        MensajeAdapter.EntranteViewHolder ultimoDeBeto = (MensajeAdapter.EntranteViewHolder) fila(rv, 3);
        assertEquals(View.VISIBLE, ultimoDeBeto.autor_nombre.getVisibility());
        assertEquals("Beto Prueba", ultimoDeBeto.autor_nombre.getText().toString());

        escribir(carla, "tipo_chat", "GRUPO_NORMAL", "id_publicacion_chat", tema, "contenido", "Yo sí");
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 5);
        // The new member's message ends a run of its own, so it shows her name.
        assertEquals("Carla Prueba", ((MensajeAdapter.EntranteViewHolder) fila(rv, 4)).autor_nombre.getText().toString());
        // Rows 2 and 4 are messages from different members, so a late photo for one must not land
        // on the other's reused row.
        assertTrue(Servidor.fotoTardiaIgnorada(rv, 2, 4, R.id.mensaje_foto));

        chat.findViewById(R.id.chat_mensajes_toolbar_info).performClick();
        Intent info = shadowOf(chat).getNextStartedActivity();
        assertEquals(PublicacionChatInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info button passes the group chat to the info screen as Gson JSON carrying both the
        // chat id and the topic id.
        Chat enviado = new Gson().fromJson(info.getStringExtra(ChatMensajesActivity.EXTRA_CHAT_DATOS), Chat.class);
        assertEquals(idChat, enviado.getId_chat());
        assertEquals(tema, enviado.getId_publicacion_chat());
    }
}
