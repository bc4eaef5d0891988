/*
 * Drives MyFirebaseMessagingService under Robolectric with hand-built FCM data messages, then
 * checks the notifications it posts, the counters NotificationNumberManager reads back and the
 * local broadcasts it sends. Before each test, entrar signs Ana in through Servidor, clears the
 * open-chat statics and records every broadcast on either action into one shared list. Helpers
 * build each message kind, read a posted notification back by id and pull out its title, text and
 * the Intent its tap opens. The ids checked are 200 for notifications, 201 for chat messages and
 * 202 for group entries. Counts are cumulative over the messages received within one test.
 */
package app.condi.app.condi;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service turns the messages FCM hands it into notifications, counters and broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver from entrar gets, in arrival order; tests compare its size with
     * the number of messages that should have produced a broadcast.
     */
    private final List<Intent> difusiones = new ArrayList<>();
    /**
     * Ana's user record from sign-in; its id_usuario is the receiver id for messages addressed to
     * this device.
     */
    private JSONObject yo;

    @Before
    public void entrar() throws Exception {
        yo = Servidor.entrar(app, "Ana");
        // no chat open (the statics outlive a test)
        MyFirebaseMessagingService.setChatActualIdUsuario("");
        MyFirebaseMessagingService.setChatActualIdPublicacion("");
        // A single filter and receiver take both actions, so notification and message broadcasts
        // land in the same list in one order.
        IntentFilter filtro = new IntentFilter(MyFirebaseMessagingService.BROADCAST_NOTIFICACIONES);
        filtro.addAction(MyFirebaseMessagingService.BROADCAST_MENSAJES);
        // Intents sent through LocalBroadcastManager.sendBroadcast reach this receiver only when
        // the main looper runs, which is why recibir idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                difusiones.add(intent);
            }
        }, filtro);
    }

    /** Hands the service a data message as FCM would. */
    private void recibir(String... claveValor) {
        // Arguments are read as key, value pairs; an odd count makes claveValor[i + 1] run past
        // the end of the array.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) data.put(claveValor[i], claveValor[i + 1]);
        // A new service instance handles each message, yet counts grow across calls, so the count
        // state the tests see is kept outside the instance.
        Robolectric.setupService(MyFirebaseMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(data).build());
        // Runs work queued on the main looper, such as pending broadcasts, before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    private Notification aviso(int id) {
        // Reads what the service posted under this id from Robolectric's shadow
        // NotificationManager; it is null when nothing was posted, which elChatAbiertoNoAvisa
        // relies on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String titulo(Notification n) {
        // String.valueOf turns a missing title into "null" instead of throwing, so the assertion
        // fails with a readable value.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String texto(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent abre(Notification n) {
        // The Intent saved in the notification's PendingIntent is what a tap would launch.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static String pantalla(Notification n) {
        return abre(n).getComponent().getClassName();
    }

    private Chat chat(Notification n) {
        // The chat screen receives its Chat as JSON in EXTRA_CHAT_DATOS; Gson decodes it so tests
        // can compare fields.
        return new Gson().fromJson(abre(n).getStringExtra(MyFirebaseMessagingService.EXTRA_CHAT_DATOS), Chat.class);
    }

    private void mensajeDe(JSONObject autor, String contenido) throws Exception {
        // One-to-one NORMAL message to Ana; the author name is nombre plus apellido, so Beto's
        // message is titled "Beto Prueba".
        recibir("tipo", "mensaje", "tipo_chat", "NORMAL", "id_usuario_receptor", yo.getString("id_usuario"),
                "id_usuario_autor", autor.getString("id_usuario"),
                "nombre_usuario_autor", autor.getString("nombre") + " " + autor.getString("apellido"),
                "foto_usuario_autor", autor.getString("foto"), "contenido_notificacion", contenido);
    }

    private void mensajeGrupo(String idTema, String contenido) {
        // The chat id is "5" followed by idTema, so idTema "901" gives chat "5901" and publication
        // "901". contenido is placed in JSON unescaped and must not contain quotes.
        recibir("tipo", "mensaje_grupo", "publicacion_chat", "{\"id\":\"" + idTema + "\",\"descripcion\":\"Futbol el sabado\"}",
                "chat", "{\"id\":\"5" + idTema + "\"}", "mensaje", "{\"contenido\":\"" + contenido + "\"}");
    }

    @Test
    public void notificacionesSeCuentanYAbrenLaPestanaDeNotificaciones() throws Exception {
        String id = yo.getString("id_usuario");
        // The first accepted notification is posted under id 200 and opens the notifications tab
        // of PrincipalActivity.
        recibir("tipo", "notificacion", "id_usuario_receptor", id, "tipo_notificacion", "APOYO", "nombre_usuario_autor", "Beto");
        Notification n = aviso(200);
        assertEquals("myChannelNotificaciones3", n.getChannelId());
        assertEquals(app.getString(R.string.notificaciones_service_nuevo), titulo(n));
        assertEquals(app.getString(R.string.notificaciones_service_tipo_apoyo, "Beto"), texto(n));
        assertEquals(PrincipalActivity.class.getName(), pantalla(n));
        assertTrue(abre(n).getBooleanExtra(MyFirebaseMessagingService.EXTRA_NOTIFICACIONES_MOSTRAR, false));
        assertEquals(1, difusiones.size());
        assertTrue(difusiones.get(0).getBooleanExtra(MyFirebaseMessagingService.EXTRA_NOTIFICACIONES_NUEVAS, false));

        // another user's notification, and one with no tipo, are dropped
        recibir("tipo", "notificacion", "id_usuario_receptor", id + "9", "tipo_notificacion", "APOYO");
        // Without a tipo key the message is ignored, as is the one addressed to a different
        // receiver id.
        recibir("id_usuario_receptor", id, "tipo_notificacion", "APOYO");
        // Only the first notification was counted; the two dropped ones left the count at 1.
        assertEquals(1, new NotificationNumberManager(app).getNotificacionesNumero());

        // A second accepted notification switches the title to the count form (2), and an unknown
        // tipo_notificacion falls back to the default text.
        recibir("tipo", "notificacion", "id_usuario_receptor", id, "tipo_notificacion", "OTRO");
        n = aviso(200);
        assertEquals(app.getString(R.string.notificaciones_service_numero, 2), titulo(n));
        assertEquals(app.getString(R.string.notificaciones_service_tipo_default), texto(n));
        assertEquals(2, difusiones.size());
    }

    @Test
    public void mensajesDeUnChatLoAbrenYDeVariosChatsSeAgrupanEnLaBandeja() throws Exception {
        JSONObject beto = Servidor.registrar("Beto"), carla = Servidor.registrar("Carla");
        // Registered users carry the default photo, which the service still has to fetch for the
        // large icon.
        assertEquals(Db.FOTO_DEFAULT, beto.getString("foto"));
        mensajeDe(beto, "hola");
        Notification n = aviso(201);
        assertEquals("myChannelMensajes3", n.getChannelId());
        assertEquals("Beto Prueba", titulo(n));
        assertEquals("hola", texto(n));
        assertNotNull("la foto del autor se trae del servidor", n.getLargeIcon());
        assertEquals(ChatMensajesActivity.class.getName(), pantalla(n));
        assertEquals("NORMAL", chat(n).getTipo_chat());
        assertEquals(beto.getString("id_usuario"), chat(n).getId_usuario());
        assertEquals(1, difusiones.size());
        assertTrue(difusiones.get(0).getBooleanExtra(MyFirebaseMessagingService.EXTRA_MENSAJES_NUEVOS, false));
        NotificationNumberManager numeros = new NotificationNumberManager(app);
        assertTrue(numeros.getMensajesPendientes());

        // A second message from the same chat replaces the text with the count (2) but still opens
        // that chat, so nothing is grouped yet.
        mensajeDe(beto, "otra vez");
        n = aviso(201);
        assertEquals(app.getString(R.string.notificaciones_service_mensaje_numero, 2), texto(n));
        assertEquals(ChatMensajesActivity.class.getName(), pantalla(n));
        assertFalse(numeros.getMensajesAgrupados());

        // A message from a second chat makes the title generic, raises the count to 3 across both
        // chats and opens the inbox instead of a chat.
        mensajeDe(carla, "hola Ana");
        n = aviso(201);
        assertEquals(app.getString(R.string.notificaciones_service_mensaje_nuevo), titulo(n));
        assertEquals(app.getString(R.string.notificaciones_service_mensaje_numero, 3), texto(n));
        assertEquals(BandejaMensajesActivity.class.getName(), pantalla(n));
        assertTrue(numeros.getMensajesAgrupados());

        // once grouped, even the first chat stays grouped
        mensajeDe(beto, "sigo");
        assertEquals(BandejaMensajesActivity.class.getName(), pantalla(aviso(201)));
        // Four messages give a count of 4 and four broadcasts, one for each.
        assertEquals(4, numeros.getMensajesNumero());
        assertEquals(4, difusiones.size());
    }

    @Test
    public void mensajesDeGrupoAbrenElChatDelGrupo() {
        mensajeGrupo("901", "dale");
        Notification n = aviso(201);
        assertEquals("myChannelMensajes3", n.getChannelId());
        assertEquals(app.getString(R.string.notificaciones_service_mensaje_grupo, "Futbol el sabado"), titulo(n));
        assertEquals("dale", texto(n));
        assertEquals(ChatMensajesActivity.class.getName(), pantalla(n));
        Chat chat = chat(n);
        assertEquals("5901", chat.getId_chat());
        assertEquals("GRUPO_NORMAL", chat.getTipo_chat());
        assertEquals("901", chat.getId_publicacion_chat());
        assertEquals(1, difusiones.size());

        // Same group again: the count becomes 2 and the tap still opens that group's chat.
        mensajeGrupo("901", "vamos");
        assertEquals(app.getString(R.string.notificaciones_service_mensaje_numero, 2), texto(aviso(201)));
        assertEquals(ChatMensajesActivity.class.getName(), pantalla(aviso(201)));

        // A different group turns the notification into the grouped inbox form with a count of 3.
        mensajeGrupo("902", "y este");
        assertEquals(BandejaMensajesActivity.class.getName(), pantalla(aviso(201)));
        assertEquals(app.getString(R.string.notificaciones_service_mensaje_numero, 3), texto(aviso(201)));
    }

    @Test
    public void elChatAbiertoNoAvisa() throws Exception {
        JSONObject beto = Servidor.registrar("Beto");
        // Marking Beto's chat as open silences his message, and marking publication 901 as open
        // silences that group.
        MyFirebaseMessagingService.setChatActualIdUsuario(beto.getString("id_usuario"));
        mensajeDe(beto, "hola");
        MyFirebaseMessagingService.setChatActualIdPublicacion("901");
        mensajeGrupo("901", "dale");
        // Silenced messages are neither posted, broadcast nor counted.
        assertNull(aviso(201));
        assertEquals(0, difusiones.size());
        assertEquals(0, new NotificationNumberManager(app).getMensajesNumero());

        // another group does notify while that one is open
        mensajeGrupo("902", "hola");
        assertNotNull(aviso(201));
    }

    @Test
    public void ingresoAUnGrupoAvisaAlAutorYAlIngresante() throws Exception {
        JSONObject autor = Servidor.registrar("Beto");
        // chat_creado false with another user as author gives the newcomer's texts under id 202;
        // it sets the pending flag but leaves the message count at 0.
        recibir("tipo", "grupo_match", "chat_creado", "false", "publicacion_chat_autor_id", autor.getString("id_usuario"));
        Notification n = aviso(202);
        assertEquals("myChannelGrupoCreado", n.getChannelId());
        assertEquals(app.getString(R.string.notificaciones_service_grupo_match), titulo(n));
        assertEquals(app.getString(R.string.notificaciones_service_grupo_ingreso), texto(n));
        assertEquals(BandejaMensajesActivity.class.getName(), pantalla(n));
        assertEquals(1, difusiones.size());
        NotificationNumberManager numeros = new NotificationNumberManager(app);
        assertTrue(numeros.getMensajesPendientes());
        assertEquals(0, numeros.getMensajesNumero());

        // chat_creado true with Ana as publication author gives the author's title and text.
        recibir("tipo", "grupo_match", "chat_creado", "true", "publicacion_chat_autor_id", yo.getString("id_usuario"));
        n = aviso(202);
        assertEquals(app.getString(R.string.notificaciones_service_grupo_match_autor), titulo(n));
        assertEquals(app.getString(R.string.notificaciones_service_grupo_chat_creado_autor), texto(n));
    }

    @Test
    public void elTokenNuevoSeGuardaEnElServidor() throws Exception {
        String id = yo.getString("id_usuario");
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-" + id);
        // The token upload runs asynchronously, so the test waits until the stub server's record
        // holds the new token.
        Servidor.esperar(() -> ("token-" + id).equals(Db.user(id).fcmToken));
    }
}
