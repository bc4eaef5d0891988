/*
 * Turns incoming push data messages into system notifications for four kinds of event: general
 * notifications, direct chat messages, group chat messages and group matches. onMessageReceived
 * drops the message unless a user is logged in, then picks a handler from the "tipo" field. The
 * message handlers share one stored counter, a stored last chat and a "grouped" flag through
 * NotificationNumberManager. They use these to choose between a per-chat notification and a
 * generic inbox notification, then post it under a fixed id, send a local broadcast and store the
 * count plus one. Two static fields record the chat currently open so its messages are not
 * notified, two static helpers post topic and group-entry notifications for other callers, and
 * onNewToken sends a refreshed push token to the server.
 */
package app.condi.app.condi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase mensajes
 *
 */

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Each channel id is paired with one fixed notification id below; posting again with the same
     * id replaces the notification already shown instead of adding a second one, so each kind
     * shows at most one entry at a time.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "myChannelNotificaciones3";
    private static final int NOTIFICATION_ID = 200;
    /**
     * Direct messages and group messages both use this channel and MENSAJE_ID, so a group message
     * notification replaces a direct message one and the reverse.
     */
    private static final String MENSAJE_CHANNEL_ID = "myChannelMensajes3";
    private static final int MENSAJE_ID = 201;
    private static final int GRUPO_CREADO_ID = 202;
    private static final String GRUPO_CREADO_CHANNEL_ID = "myChannelGrupoCreado";
    private static final int TEMAS_NUEVOS_ID = 203;
    private static final String TEMAS_NUEVOS_CHANNEL_ID = "myChannelTemasNuevos";
    private static final int GRUPO_INGRESOS_ID = 204;
    private static final String GRUPO_INGRESOS_CHANNEL_ID = "myChannelGrupoIngresos";

    //Chats
    private static String chatActualIdUsuario = ""; //Mensajes nuevos en ese chat no generan push
    /**
     * Both fields are static, so they are shared by the whole process rather than by one service
     * instance; an empty string means no chat of that kind is open. The handlers call equals on
     * them, so they must never be set to null.
     */
    private static String chatActualIdPublicacion = ""; //Mensajes nuevos en ese grupo no generan push

    //Broadcast
    public static final String BROADCAST_NOTIFICACIONES = "app.condi.app.condi.FIREBASE_BROADCAST_NOTICACIONES";
    /**
     * Put as true on the BROADCAST_NOTIFICACIONES local broadcast that follows each general
     * notification.
     */
    public static final String EXTRA_NOTIFICACIONES_NUEVAS = "app.condi.app.condi.FIREBASE_NOTIFICACIONES_NUEVAS";
    /**
     * Put as true on the PrincipalActivity intent that a general notification opens when tapped.
     */
    public static final String EXTRA_NOTIFICACIONES_MOSTRAR = "app.condi.app.condi.FIREBASE_NOTIFICACIONES_MOSTRAR";
    /**
     * Put as true on the PrincipalActivity intent opened from the new-topics notification.
     */
    public static final String EXTRA_TEMAS_MOSTRAR = "app.condi.app.condi.FIREBASE_TEMAS_NUEVOS_MOSTRAR";

    /**
     * Sent after direct message, group message and match notifications, each time with
     * EXTRA_MENSAJES_NUEVOS set to true.
     */
    public static final String BROADCAST_MENSAJES = "app.condi.app.condi.FIREBASE_BROADCAST_MENSAJES";
    public static final String EXTRA_MENSAJES_NUEVOS = "app.condi.app.condi.FIREBASE_MENSAJES_NUEVOS";
    /**
     * Carries a Chat object serialised to JSON with Gson for ChatMensajesActivity; it is set only
     * when a notification opens one specific chat.
     */
    public static final String EXTRA_CHAT_DATOS = "app.condi.app.condi.FIREBASE_CHAT_DATOS";

    /**
     * Both extras are set only by notificarEnviarIngresos, on the intent that opens
     * PublicacionChatActivity.
     */
    public static final String EXTRA_PUBLICACION_CHAT_ID = "app.condi.app.condi.FIREBASE_PUBLICACION_CHAT_ID";
    public static final String EXTRA_ULTIMO_AVISO = "app.condi.app.condi.FIREBASE_ULTIMO_AVISO";

    /**
     * Runs for each incoming data message. The session is read on every message, and the result of
     * the dispatch is a posted notification or nothing at all.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages with an empty data map are ignored entirely; only the data payload is read.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();
            String tipo = data.get("tipo");

            //Verifica si está logueado
            Context context = getApplicationContext();
            // Login state and user details come from stored session data, so a message that
            // arrives after logout produces no notification.
            SessionManager sessionManager = new SessionManager(context);
            HashMap<String, String> user = sessionManager.getUserDetails();

            // A missing "tipo" or a logged-out session drops the message. A "tipo" that matches no
            // case also falls through the switch and does nothing.
            if((tipo!=null) && sessionManager.isLoggedIn()) {
                switch (tipo) {
                    case "notificacion":
                        //Es para el usuario actual?
                        String id_usuario_notificacion_receptor = data.get("id_usuario_receptor");
                        // The notification is shown only when the receiver id is present and
                        // equals the stored user id; a null or different receiver skips it
                        // silently.
                        if((id_usuario_notificacion_receptor!=null) && id_usuario_notificacion_receptor.equals(user.get("id_usuario")))
                            enviarNotificacionPush(data);
                        break;
                    case "mensaje":
                        //Es para el usuario actual?
                        String id_usuario_mensaje_receptor = data.get("id_usuario_receptor");
                        // The same receiver check as for general notifications, applied to direct
                        // chat messages.
                        if((id_usuario_mensaje_receptor!=null) && id_usuario_mensaje_receptor.equals(user.get("id_usuario")))
                            enviarMensajePush(data);
                        break;
                    // Group messages have no receiver check here; the only filter is the open-chat
                    // check inside the handler.
                    case "mensaje_grupo":
                        enviarMensajeGrupo(data);
                        break;
                    case "grupo_match":
                        // The current user id is passed so the handler can tell the group author
                        // from other members. If the session has no id, the comparison there fails
                        // and the member text is used.
                        enviarMatchCreado(user.get("id_usuario"), data);
                        break;
                }
            }
        }

    }

    /**
     * Enviar notificaciones push
     */
    private void enviarNotificacionPush(Map<String, String> notificacion){

        //Data
        String tipo_notificacion = notificacion.get("tipo_notificacion");
        // A missing type becomes "" because a switch on a null String throws NullPointerException;
        // "" then reaches the default text.
        if(tipo_notificacion==null)
            tipo_notificacion = "";

        // Defaulted to "" because it is formatted into the message text; a null would otherwise
        // appear in the text.
        String nombre_usuario_autor = notificacion.get("nombre_usuario_autor");
        if(nombre_usuario_autor==null)
            nombre_usuario_autor = "";

        //Mensaje
        String notificacion_mensaje;

        // Known types put the author name into their text; any other type, including "", gets the
        // default text with no name.
        switch (tipo_notificacion) {
            case "APOYO":
                notificacion_mensaje = getString(R.string.notificaciones_service_tipo_apoyo, nombre_usuario_autor);
                break;
            case "RELACION_SOLICITUD":
                notificacion_mensaje = getString(R.string.notificaciones_service_tipo_relacion_solicitud, nombre_usuario_autor);
                break;
            case "RELACION_NUEVA":
                notificacion_mensaje = getString(R.string.notificaciones_service_tipo_relacion_nueva, nombre_usuario_autor);
                break;
            case "ETIQUETADO":
                notificacion_mensaje = getString(R.string.notificaciones_service_tipo_etiquetado, nombre_usuario_autor);
                break;
            default:
                notificacion_mensaje = getString(R.string.notificaciones_service_tipo_default);
                break;
        }

        //Notificaciones numero
        NotificationNumberManager notificationNumberManager = new NotificationNumberManager(getApplicationContext());
        // The number of general notifications stored before this one. It sets the title and is
        // written back plus one at the end.
        int notificaciones_numero_nuevas = notificationNumberManager.getNotificacionesNumero();

        //Titulo
        String notificacion_titulo;

        // Worked example: a stored count of 0 (or a negative one) gives the plain "new" title; a
        // stored count of 2 gives the numbered title with 3, because this notification is counted
        // too.
        if (notificaciones_numero_nuevas<=0)
            notificacion_titulo = getString(R.string.notificaciones_service_nuevo);
        else
            notificacion_titulo = getString(R.string.notificaciones_service_numero, notificaciones_numero_nuevas+1);

        //Extra con id para reconocer despues
        Intent intent = new Intent(this, PrincipalActivity.class);
        // Marks the launch as coming from a general notification.
        intent.putExtra(EXTRA_NOTIFICACIONES_MOSTRAR, true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Builds the back stack from the parent declared for the target activity, so Back from the
        // opened screen goes to that parent instead of leaving the app.
        stackBuilder.addNextIntentWithParentStack(intent);

        // Request code 0 plus FLAG_UPDATE_CURRENT means a later general notification replaces
        // the extras of any earlier pending intent for it. Intent matching ignores extras, so
        // only the newest EXTRA_NOTIFICACIONES_MOSTRAR value is delivered. The new-topics
        // notification uses its own request code, so it does not replace these.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Below Android O the channel id is ignored and the priority, sound and vibration set on
        // this builder apply. From O on, the channel's settings govern instead.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        // Auto-cancel removes the notification when it is tapped. The vibration pattern means no
        // delay, then 300 ms of vibration.
        mBuilder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis()) // Set the time that the event occurred to now
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setColor(getResources().getColor(R.color.colorAccent))
                .setContentTitle(notificacion_titulo)
                .setContentText(notificacion_mensaje)
                .setVibrate(new long[]{0L, 300L})
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Get an instance of the Notification manager
        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Older channel ids are deleted before the current channel is created, so only the
            // current id remains in the app's notification settings.
            notificationManager.deleteNotificationChannel("myChannelNotificaciones");//Borra canal anterior v1
            notificationManager.deleteNotificationChannel("myChannelNotificaciones2");//Borra canal anterior v2

            // Creating a channel whose id already exists only updates its name and description;
            // importance, lights, vibration and sound set here take effect only the first time
            // this id is created.
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.notificaciones_service_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(getString(R.string.notificaciones_service_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{0L, 300L});
            // Sonification content with notification usage makes the channel sound play on the
            // notification audio stream.
            AudioAttributes audioAttributes =   new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            // The channel is created before notify below because, from Android O on, a
            // notification posted to a channel that does not exist is not shown.
            notificationManager.createNotificationChannel(notificationChannel);
        }
        //Issue the notification
        notificationManager.notify(NOTIFICATION_ID ,mBuilder.build());

        //Broadcast Android
        Intent notificacion_intent = new Intent(BROADCAST_NOTIFICACIONES);
        // The local broadcast reaches only receivers inside this app. The counter is then stored
        // as the old value plus one, which the next notification reads to build its numbered
        // title.
        notificacion_intent.putExtra(EXTRA_NOTIFICACIONES_NUEVAS, true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notificacion_intent);

        //Notificacion sumada
        notificationNumberManager.setNotificacionesNumero(notificaciones_numero_nuevas+1);

    }

    /**
     * Recibir mensajes push
     *
     * NORMAL
     * {
     *      "tipo":"mensaje",
     *      "tipo_chat":"NORMAL",
     *      "id_usuario_receptor":"xxx",
     *      "id_usuario_autor":"xxx",
     *      "nombre_usuario_autor":"xxx",
     *      "foto_usuario_autor":"xxx",
     *      "contenido_notificacion":"xxx"
     *  }
     *
     * PERFIL OCULTO
     * {
     *      "tipo":"mensaje",
     *      "tipo_chat":"PERFIL_OCULTO",
     *      "id_usuario_receptor":"xxx",
     *      "id_usuario_autor":"xxx",
     *      "nombre_usuario_autor":"xxx",
     *      "foto_usuario_autor":"xxx",
     *      "contenido_notificacion":"xxx",
     *      "id_publicacion_chat":"xxx",
     *      "descripcion_publicacion_chat":"xxx"
     *  }
     */
    private void enviarMensajePush(Map<String, String> notificacion){

        //Data
        String tipo_chat = notificacion.get("tipo_chat");
        // A missing chat type becomes "", which matches neither "NORMAL" nor "PERFIL_OCULTO" in
        // the open-chat check.
        if(tipo_chat==null)
            tipo_chat = "";

        // A missing author id becomes "", which the code below treats as a message whose author is
        // hidden.
        String id_usuario_autor = notificacion.get("id_usuario_autor");
        if(id_usuario_autor==null)
            id_usuario_autor = "";

        String nombre_usuario_autor = notificacion.get("nombre_usuario_autor");
        String foto_usuario_autor = notificacion.get("foto_usuario_autor");
        // These three may be null and are passed on as they are. Next, the message is skipped when
        // its chat is open: for NORMAL, the open user id must equal the author id; for
        // PERFIL_OCULTO, the open publication id must equal id_publicacion_chat and the author
        // must be hidden ("") or equal the open user id. Example: open publication 7 and a
        // hidden-author message in publication 7 means the message is skipped. Any other chat type
        // is always notified.
        String contenido_notificacion = notificacion.get("contenido_notificacion");

        //Existe el chat abierto?
        boolean chatAbierto = (tipo_chat.equals("NORMAL") &&
                    chatActualIdUsuario.equals(id_usuario_autor)) ||
                    (tipo_chat.equals("PERFIL_OCULTO") &&
                            chatActualIdPublicacion.equals(notificacion.get("id_publicacion_chat")) &&
                            (
                                    //Chat oculto general abierto y notifica autor oculto
                                    id_usuario_autor.equals("") ||
                                    //Mensaje propio en chat oculto y notifica autor oculto
                                    chatActualIdUsuario.equals(id_usuario_autor)
                            )
                    );

        //Sin el chat abierto?
        if (!chatAbierto) {

            //Mensaje
            String notificacion_mensaje = "";

            //Notificaciones numero
            NotificationNumberManager notificationNumberManager = new NotificationNumberManager(getApplicationContext());
            // Direct and group messages share this counter, the stored last chat and the grouped
            // flag, so both kinds are counted and grouped together.
            int notificaciones_numero_nuevas = notificationNumberManager.getMensajesNumero();
            //Notificación ultimo chat recibido
            Chat notificaciones_ultimo_chat = notificationNumberManager.getMensajesUltimoChat();

            // The large icon stays null when the photo download fails; the notification is then
            // posted without one.
            Bitmap largeIcon = null;
            Chat chat = null;
            // Three paths follow. With a positive count, a stored last chat and no grouping yet,
            // the message is compared with the last chat. With grouping already on, it goes
            // straight to the inbox form. Otherwise it is treated as a first notification.
            // Example: count 2, last chat NORMAL with user 5, and a new message from user 5 keeps
            // a per-chat notification reading 3; the same count with a message from user 8
            // switches to the grouped inbox form.
            Intent intent;

            //Hay más de una notificación? Existe el último chat almacenado?
            if (notificaciones_numero_nuevas>0 && notificaciones_ultimo_chat!=null) {
                //Los mensajes ya estan agrupados?
                if(!notificationNumberManager.getMensajesAgrupados()) {
                    //Chat es el mismo que el último guardado?
                    boolean mismo_chat = false;

                    //Mensajes agrupados
                    String notificaciones_ultimo_chat_tipo_chat = notificaciones_ultimo_chat.getTipo_chat();
                    // These stored values decide whether the new message belongs to the same chat;
                    // the incoming message itself is not stored in these branches.
                    String notificaciones_ultimo_chat_id_usuario = notificaciones_ultimo_chat.getId_usuario();
                    String notificaciones_ultimo_chat_id_publicacion = notificaciones_ultimo_chat.getId_publicacion_chat();

                    //Las notificacion se muestran según el tipo de chat
                    if (notificaciones_ultimo_chat_tipo_chat.equals("NORMAL")) {
                        // A stored NORMAL chat matches when its user id equals the incoming author
                        // id. After the first message, the body text becomes the numbered count
                        // rather than the message content.
                        mismo_chat = notificaciones_ultimo_chat_id_usuario.equals(id_usuario_autor);
                        if (mismo_chat) {
                            //Foto
                            largeIcon = getBitmapfromUrl("https://app-server.example" + foto_usuario_autor);
                            //Chat
                            chat = new Chat("",
                                    "NORMAL",
                                    id_usuario_autor,
                                    foto_usuario_autor,
                                    nombre_usuario_autor,
                                    "",
                                    "",
                                    "",
                                    0);
                            //Mensaje
                            notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                        }
                    } else if (notificaciones_ultimo_chat_tipo_chat.equals("PERFIL_OCULTO")) { //Perfil oculto
                        // For a stored hidden-profile chat, the publication id must match first;
                        // the author is checked after that.
                        String id_publicacion_chat = notificacion.get("id_publicacion_chat");
                        String descripcion_publicacion_chat = notificacion.get("descripcion_publicacion_chat");

                        mismo_chat = notificaciones_ultimo_chat_id_publicacion.equals(id_publicacion_chat);
                        if (mismo_chat) {
                            // The hidden-author case uses the local hidden-profile icon, and its
                            // title is built from the stored last chat's description rather than
                            // the incoming one.
                            if (id_usuario_autor.equals("")) { //Autor notificación oculto
                                //Foto
                                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perfil_oculto);
                                //Nombre
                                nombre_usuario_autor = getString(R.string.notificaciones_service_mensaje_oculto, notificaciones_ultimo_chat.getDescripcion_chat());
                                //Chat
                                chat = new Chat("",
                                        "PERFIL_OCULTO",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        "",
                                        0);
                                // The publication id and description come from the incoming
                                // message, so ChatMensajesActivity receives this message's current
                                // values.
                                chat.setId_publicacion_chat(id_publicacion_chat);
                                chat.setDescripcion_chat(descripcion_publicacion_chat);

                                //Mensaje
                                notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                            } else { //Perfil oculto con autor notifica
                                // mismo_chat is reassigned here: a visible author in a
                                // hidden-profile chat must also equal the stored user id, or the
                                // message falls through to the grouped branch.
                                mismo_chat = notificaciones_ultimo_chat_id_usuario.equals(id_usuario_autor);
                                if (mismo_chat) {
                                    //Foto
                                    largeIcon = getBitmapfromUrl("https://app-server.example" + foto_usuario_autor);

                                    //Chat
                                    chat = new Chat("",
                                            "PERFIL_OCULTO",
                                            id_usuario_autor,
                                            foto_usuario_autor,
                                            nombre_usuario_autor,
                                            "",
                                            "",
                                            "",
                                            0);
                                    chat.setId_publicacion_chat(id_publicacion_chat);
                                    chat.setDescripcion_chat(descripcion_publicacion_chat);
                                    // This flag is set only in the visible-author hidden-profile
                                    // case, in this branch and in the first-notification branch
                                    // below.
                                    chat.setAutor_perfil_oculto(true);

                                    //Nombre
                                    nombre_usuario_autor = getString(R.string.notificaciones_service_mensaje_mis_ocultos, nombre_usuario_autor);

                                    //Mensaje
                                    notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                                }
                            }
                        }
                    }

                    // Whenever mismo_chat is true, chat has been set in the branch that matched,
                    // so the serialised extra is never null. A stored chat type other than the two
                    // handled leaves mismo_chat false and moves to grouping.
                    if (mismo_chat) {
                        //Extra con id para reconocer despues
                        intent = new Intent(this, ChatMensajesActivity.class);
                        // Gson serialises the Chat object to a JSON string so it can travel as a
                        // plain string extra.
                        intent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chat));
                    } else {
                        //Foto
                        largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                        //Nombre
                        nombre_usuario_autor = getString(R.string.notificaciones_service_mensaje_nuevo);
                        //Si no hay el mismo chat, se agrupan todos
                        notificationNumberManager.setMensajesAgrupados(true);
                        //Mensaje
                        notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                        //Extra con id para reconocer despues
                        intent = new Intent(this, BandejaMensajesActivity.class);
                    }
                } else {
                    //Foto
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    //Nombre
                    nombre_usuario_autor = getString(R.string.notificaciones_service_mensaje_nuevo);
                    //Mensaje
                    notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                    //Extra con id para reconocer despues
                    intent = new Intent(this, BandejaMensajesActivity.class);
                }
            } else { //Primera notificación

                //Chat según tipo
                if (tipo_chat.equals("NORMAL")) {
                    //Foto
                    largeIcon = getBitmapfromUrl("https://app-server.example" + foto_usuario_autor);
                    //Chat
                    chat = new Chat("",
                            "NORMAL",
                            id_usuario_autor,
                            foto_usuario_autor,
                            nombre_usuario_autor,
                            "",
                            "",
                            "",
                            0);
                } else { //Perfil oculto
                    // Any chat type other than "NORMAL", including "", is handled here as a
                    // hidden-profile chat.
                    String id_publicacion_chat = notificacion.get("id_publicacion_chat");
                    String descripcion_perfil_oculto = notificacion.get("descripcion_publicacion_chat");

                    // An empty author id means the author is hidden, so no photo is fetched and
                    // the title shows the publication description instead of a name.
                    if (id_usuario_autor.equals("")) { //Autor notificación oculto
                        //Foto
                        largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perfil_oculto);
                        //Nombre
                        nombre_usuario_autor = getString(R.string.notificaciones_service_mensaje_oculto, descripcion_perfil_oculto);
                        //Chat
                        chat = new Chat("",
                                "PERFIL_OCULTO",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                0);
                        // Both values may be null if the message lacks those keys; they are stored
                        // on the chat as they are.
                        chat.setId_publicacion_chat(id_publicacion_chat);
                        chat.setDescripcion_chat(descripcion_perfil_oculto);
                    } else { //Perfil oculto con autor notifica
                        //Foto
                        largeIcon = getBitmapfromUrl("https://app-server.example" + foto_usuario_autor);
                        //Chat
                        chat = new Chat("",
                                "PERFIL_OCULTO",
                                id_usuario_autor,
                                foto_usuario_autor,
                                nombre_usuario_autor,
                                "",
                                "",
                                "",
                                0);
                        chat.setId_publicacion_chat(id_publicacion_chat);
                        chat.setDescripcion_chat(descripcion_perfil_oculto);
                        // Marks the chat as one where the author shows through in a hidden-profile
                        // chat, matching the same flag set in the grouped branch above.
                        chat.setAutor_perfil_oculto(true);
                        //Nombre
                        nombre_usuario_autor = getString(R.string.notificaciones_service_mensaje_mis_ocultos, nombre_usuario_autor);
                    }
                }

                //Extra con id para reconocer despues
                intent = new Intent(this, ChatMensajesActivity.class);
                // The first notification is the only one that stores the last chat; later messages
                // are compared against it. It is also the only path whose body is the actual
                // message content.
                intent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chat));

                //Guarda chat
                notificationNumberManager.setMensajesUltimoChat(chat);

                //Mensaje
                notificacion_mensaje = contenido_notificacion;
            }


            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(intent);

            // With request code 0 and FLAG_UPDATE_CURRENT, a later message notification opening
            // the same activity replaces the chat extra of the earlier pending intent, so a tap
            // opens the newest chat data.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // PRIORITY_MAX applies below Android O; from O on, the IMPORTANCE_HIGH channel created
            // below gives the same urgency.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, MENSAJE_CHANNEL_ID);
            mBuilder.setAutoCancel(true)
                    .setWhen(System.currentTimeMillis()) // Set the time that the event occurred to now
                    .setLargeIcon(largeIcon)
                    .setSmallIcon(R.drawable.ic_logo_notification)
                    .setColor(getResources().getColor(R.color.colorAccent))
                    .setContentTitle(nombre_usuario_autor)
                    .setContentText(notificacion_mensaje)
                    .setVibrate(new long[]{0L, 300L})
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // Get an instance of the Notification manager
            NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Old message channel ids are removed before the shared message channel is
                // created; the group handler repeats the same steps.
                notificationManager.deleteNotificationChannel("myChannelMensajes");//Borra canal anterior v1
                notificationManager.deleteNotificationChannel("myChannelMensajes2");//Borra canal anterior v2

                NotificationChannel notificationChannel =
                        new NotificationChannel(MENSAJE_CHANNEL_ID,
                                getString(R.string.notificaciones_service_mensajes_channel_name),
                                NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(getString(R.string.notificaciones_service_mensajes_channel_description));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{0L, 300L});
                AudioAttributes audioAttributes =   new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                // This channel is created with identical settings here and in enviarMensajeGrupo,
                // so either handler can post first.
                notificationManager.createNotificationChannel(notificationChannel);
            }
            //Issue the notification
            notificationManager.notify(MENSAJE_ID ,mBuilder.build());

            //Badge activation
            notificationNumberManager.setMensajesPendientes(true);

            //Broadcast Android
            Intent mensaje_intent = new Intent(BROADCAST_MENSAJES);
            // After the pending-messages flag is set for the badge, open screens get a local
            // broadcast. The counter is then stored plus one, so the next message takes the
            // grouping path.
            mensaje_intent.putExtra(EXTRA_MENSAJES_NUEVOS, true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mensaje_intent);

            //Notificación sumada
            notificationNumberManager.setMensajesNumero(notificaciones_numero_nuevas+1);
        }
    }

    /**
     * Método auxiliar para url a bitmap
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {
        // Downloads and decodes the image on the calling thread, blocking until it finishes. Any
        // exception, such as a malformed URL or a network error, is printed and null is returned,
        // which callers pass on as a missing large icon.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null when the bytes are not a decodable image; the result is
            // then cropped to a circle by GlobalMethods.getCircularBitmap.
            Bitmap myBitmap = BitmapFactory.decodeStream(input);
            return GlobalMethods.getCircularBitmap(myBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Recibir mensajes en el grupo
     * Datos: "publicacion_chat" (id, descripcion), "chat" (id) y "mensaje" (contenido)
     */
    private void enviarMensajeGrupo(Map<String, String> notificacion){
        // Expects "publicacion_chat", "chat" and "mensaje" entries whose values are JSON objects,
        // with "id" and "descripcion", "id", and "contenido" keys. A missing or malformed entry
        // throws JSONException and ends the handler with no notification and no counter change.
        try {
            // The map's string form is parsed back with org.json, whose lenient tokenizer also
            // accepts the key=value separators and unquoted keys that Map.toString produces.
            JSONObject jsonObject = new JSONObject(notificacion.toString());
            JSONObject publicacionChatJson = jsonObject.getJSONObject("publicacion_chat");
            JSONObject chatJson = jsonObject.getJSONObject("chat");
            JSONObject mensajeJson = jsonObject.getJSONObject("mensaje");
            //Notificación mensaje
            String notificacion_mensaje = mensajeJson.getString("contenido");
            String notificacion_titulo;

            String descripcion_publicacion_chat = publicacionChatJson.getString("descripcion");
            String id_publicacion_chat = publicacionChatJson.getString("id");
            // The message is skipped when its group's publication id equals the one currently
            // open. Unlike direct messages, there is no receiver check or open-user check.
            String id_chat = chatJson.getString("id");

            //Chat abierto?
            if(!chatActualIdPublicacion.equals(id_publicacion_chat)){
                //Notificaciones numero
                NotificationNumberManager notificationNumberManager = new NotificationNumberManager(getApplicationContext());
                // The same counter and last chat used for direct messages, so direct and group
                // messages group together in the inbox form.
                int notificaciones_numero_nuevas = notificationNumberManager.getMensajesNumero();
                //Notificación ultimo chat recibido
                Chat notificaciones_ultimo_chat = notificationNumberManager.getMensajesUltimoChat();

                Bitmap largeIcon;
                // The three-way choice mirrors enviarMensajePush. Example: count 1, last chat in
                // publication 12, and a message in publication 12 gives a group-titled
                // notification reading 2; a message in publication 15 sets the grouped flag and
                // opens the inbox instead.
                Intent intent;

                //Hay más de una notificación? Existe el último chat almacenado?
                if (notificaciones_numero_nuevas>0 && notificaciones_ultimo_chat!=null) {
                    //Los mensajes ya estan agrupados?
                    if(!notificationNumberManager.getMensajesAgrupados()) {

                        //Si chat es el mismo que el último guardado?
                        if (notificaciones_ultimo_chat.getId_publicacion_chat().equals(id_publicacion_chat)) {
                            //Foto
                            largeIcon = GlobalMethods.drawableToBitmap(getResources().getDrawable(R.drawable.ic_group));
                            //Chat
                            Chat chat = new Chat(id_chat,
                                    "GRUPO_NORMAL",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    0);
                            // The chat type is "GRUPO_NORMAL" and the chat id comes from the
                            // message, so ChatMensajesActivity receives the group chat id along
                            // with the publication data.
                            chat.setId_publicacion_chat(id_publicacion_chat);
                            chat.setDescripcion_chat(descripcion_publicacion_chat);
                            //Extra con id para reconocer despues
                            intent = new Intent(this, ChatMensajesActivity.class);
                            intent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chat));
                            //Nombre
                            notificacion_titulo = getString(R.string.notificaciones_service_mensaje_grupo, notificaciones_ultimo_chat.getDescripcion_chat());
                            //Mensaje
                            notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                        } else {
                            //Foto
                            largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                            //Nombre
                            notificacion_titulo = getString(R.string.notificaciones_service_mensaje_nuevo);
                            //Si no hay el mismo chat, se agrupan todos
                            notificationNumberManager.setMensajesAgrupados(true);
                            //Mensaje
                            notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                            //Extra con id para reconocer despues
                            intent = new Intent(this, BandejaMensajesActivity.class);
                        }
                    } else {
                        //Foto
                        largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                        //Extra con id para reconocer despues
                        intent = new Intent(this, BandejaMensajesActivity.class);
                        //Nombre
                        notificacion_titulo = getString(R.string.notificaciones_service_mensaje_nuevo);
                        //Mensaje
                        notificacion_mensaje = getString(R.string.notificaciones_service_mensaje_numero, notificaciones_numero_nuevas + 1);
                    }
                } else { //Primera notificación

                    //Foto
                    largeIcon = GlobalMethods.drawableToBitmap(getResources().getDrawable(R.drawable.ic_group));
                    //Chat
                    Chat chat = new Chat(id_chat,
                            "GRUPO_NORMAL",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            0);
                    // First group notification: the title uses the incoming description, the body
                    // keeps the message content, and this chat is stored as the last chat.
                    chat.setId_publicacion_chat(id_publicacion_chat);
                    chat.setDescripcion_chat(descripcion_publicacion_chat);
                    //Extra con id para reconocer despues
                    intent = new Intent(this, ChatMensajesActivity.class);
                    intent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chat));
                    //Nombre
                    notificacion_titulo = getString(R.string.notificaciones_service_mensaje_grupo, descripcion_publicacion_chat);
                    //Guarda chat
                    notificationNumberManager.setMensajesUltimoChat(chat);
                }

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addNextIntentWithParentStack(intent);

                // Shares request code 0 and FLAG_UPDATE_CURRENT with the other pending intents in
                // this class.
                PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                // Posts on the shared message channel under MENSAJE_ID, so it replaces any direct
                // message notification still shown.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, MENSAJE_CHANNEL_ID);
                mBuilder.setAutoCancel(true)
                        .setWhen(System.currentTimeMillis()) // Set the time that the event occurred to now
                        .setLargeIcon(largeIcon)
                        .setSmallIcon(R.drawable.ic_logo_notification)
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setContentTitle(notificacion_titulo)
                        .setContentText(notificacion_mensaje)
                        .setVibrate(new long[]{0L, 300L})
                        .setContentIntent(pendingIntent)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                // Get an instance of the Notification manager
                NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Repeats the channel cleanup and creation from enviarMensajePush, so this handler
                // also works when it posts first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager.deleteNotificationChannel("myChannelMensajes");//Borra canal anterior v1
                    notificationManager.deleteNotificationChannel("myChannelMensajes2");//Borra canal anterior v2

                    NotificationChannel notificationChannel =
                            new NotificationChannel(MENSAJE_CHANNEL_ID,
                                    getString(R.string.notificaciones_service_mensajes_channel_name),
                                    NotificationManager.IMPORTANCE_HIGH);
                    notificationChannel.setDescription(getString(R.string.notificaciones_service_mensajes_channel_description));
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(Color.BLUE);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setVibrationPattern(new long[]{0L, 300L});
                    AudioAttributes audioAttributes =   new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                //Issue the notification
                notificationManager.notify(MENSAJE_ID ,mBuilder.build());

                //Badge activation
                notificationNumberManager.setMensajesPendientes(true);

                //Broadcast Android
                Intent mensaje_intent = new Intent(BROADCAST_MENSAJES);
                // Broadcast, then the shared counter is stored plus one, exactly as for direct
                // messages.
                mensaje_intent.putExtra(EXTRA_MENSAJES_NUEVOS, true);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mensaje_intent);

                //Notificación sumada
                notificationNumberManager.setMensajesNumero(notificaciones_numero_nuevas+1);
            }
        } catch (JSONException e) {
            // Parse errors are only printed, and nothing is posted or counted.
            e.printStackTrace();
        }
    }

    /**
     * Match creado
     */
    private void enviarMatchCreado(String id_usuario, Map<String, String> notificacion){
        try {
            // Parsed the same lenient way as in enviarMensajeGrupo; a missing "chat_creado" or
            // "publicacion_chat_autor_id" throws and ends the handler with nothing posted.
            JSONObject jsonObject = new JSONObject(notificacion.toString());

            //Match creado
            boolean chat_creado = jsonObject.getBoolean("chat_creado");

            //Datos notificación
            String publicacion_chat_autor_id = jsonObject.getString("publicacion_chat_autor_id");

            //Mensaje
            String notificacion_titulo;
            String notificacion_mensaje;

            //Notificación para autor
            if(publicacion_chat_autor_id.equals(id_usuario)){
                // Example: the author gets the author title, with the chat-created text when
                // chat_creado is true and an empty body when it is false; any other member gets
                // the match title with either the chat-created or the first-entry text.
                notificacion_titulo = getString(R.string.notificaciones_service_grupo_match_autor);
                notificacion_mensaje = (chat_creado)?getString(R.string.notificaciones_service_grupo_chat_creado_autor):"";
            } else {
                notificacion_titulo = getString(R.string.notificaciones_service_grupo_match);
                //Si es el primer ingreso?
                notificacion_mensaje = (chat_creado)?getString(R.string.notificaciones_service_grupo_chat_creado)
                        :getString(R.string.notificaciones_service_grupo_ingreso);
            }

            //Extra con id para reconocer despues
            Intent intentMensajes = new Intent(this, BandejaMensajesActivity.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(intentMensajes);

            // Uses request code 0 with FLAG_UPDATE_CURRENT like the message notifications.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            // Has its own channel and GRUPO_CREADO_ID, so a match notification does not replace
            // message notifications; no old channel ids are deleted for it.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, GRUPO_CREADO_CHANNEL_ID);
            mBuilder.setAutoCancel(true)
                    .setWhen(System.currentTimeMillis()) // Set the time that the event occurred to now
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .setSmallIcon(R.drawable.ic_logo_notification)
                    .setColor(getResources().getColor(R.color.colorAccent))
                    .setContentTitle(notificacion_titulo)
                    .setContentText(notificacion_mensaje)
                    .setVibrate(new long[]{0L, 300L})
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // Get an instance of the Notification manager
            NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channel settings apply only when this id is first created, as with the other
            // channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel =
                        new NotificationChannel(GRUPO_CREADO_CHANNEL_ID,
                                getString(R.string.notificaciones_service_grupo_creado_channel_name),
                                NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(getString(R.string.notificaciones_service_grupo_creado_channel_description));
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{0L, 300L});
                AudioAttributes audioAttributes =   new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            //Issue the notification
            notificationManager.notify(GRUPO_CREADO_ID ,mBuilder.build());

            //Badge activation
            NotificationNumberManager notificationNumberManager = new NotificationNumberManager(getApplicationContext());
            // Sets the pending-messages flag for the badge but leaves the message counter and last
            // chat unchanged, so it does not affect message grouping.
            notificationNumberManager.setMensajesPendientes(true);

            //Broadcast Android
            Intent mensaje_intent = new Intent(BROADCAST_MENSAJES);
            // Uses the message broadcast so screens that list chats can refresh after a match.
            mensaje_intent.putExtra(EXTRA_MENSAJES_NUEVOS, true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(mensaje_intent);
        } catch (JSONException e) {
            // JSON errors are printed and nothing is posted.
            e.printStackTrace();
        }
    }

    /**
     * Notificar que hay temas nuevos
     */
    public static void notificarTemasNuevos(Context context){
        //Extra con id para reconocer despues
        Intent intent = new Intent(context, PrincipalActivity.class);
        // Static, so it can run from any Context without a running service; all resources and
        // system services come from the given context.
        intent.putExtra(EXTRA_TEMAS_MOSTRAR, true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        // Código propio, distinto del 0 de las notificaciones generales que también abren
        // PrincipalActivity, para que ninguna reemplace los extras de la otra.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(TEMAS_NUEVOS_ID, PendingIntent.FLAG_UPDATE_CURRENT);

        // No sound or vibration is set on this builder, and the channel below sets none either, so
        // the channel's default behaviour applies.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, TEMAS_NUEVOS_CHANNEL_ID);
        mBuilder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis()) // Set the time that the event occurred to now
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(context.getString(R.string.notificaciones_service_temas_nuevos_title))
                .setContentText(context.getString(R.string.notificaciones_service_temas_nuevos_text))
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // Get an instance of the Notification manager
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every call; only its name and description change after the
        // first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(TEMAS_NUEVOS_CHANNEL_ID,
                            context.getString(R.string.notificaciones_service_temas_nuevos_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.notificaciones_service_temas_nuevos_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        //Issue the notification
        notificationManager.notify(TEMAS_NUEVOS_ID ,mBuilder.build());
    }

    /**
     * Notificación enviar ingresos grupo
     */
    public static void notificarEnviarIngresos(Context context, String id_publicacion_chat, boolean ultimo_aviso){
        //Extra con id para reconocer despues
        Intent intent = new Intent(context, PublicacionChatActivity.class);
        // The publication id and the last-notice flag travel to PublicacionChatActivity as extras.
        intent.putExtra(EXTRA_PUBLICACION_CHAT_ID, id_publicacion_chat);
        intent.putExtra(EXTRA_ULTIMO_AVISO, ultimo_aviso);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call opening the same activity
        // replaces these extras, so a tap opens the publication from the most recent call.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        //Textos
        String title;
        String text;

        // The last-notice flag only switches the texts; the channel, id and target stay the same.
        if(ultimo_aviso){
            title = context.getString(R.string.notificaciones_service_grupo_terminando_title);
            text = context.getString(R.string.notificaciones_service_grupo_terminando_text);
        } else {
            title = context.getString(R.string.notificaciones_service_grupo_ingresos_title);
            text = context.getString(R.string.notificaciones_service_grupo_ingresos_text);
        }

        // Every call posts under GRUPO_INGRESOS_ID, so only the latest group-entry notification is
        // visible at a time.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, GRUPO_INGRESOS_CHANNEL_ID);
        mBuilder.setAutoCancel(true)
                .setWhen(System.currentTimeMillis()) // Set the time that the event occurred to now
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_logo_notification)
                .setColor(context.getResources().getColor(R.color.colorAccent))
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_DEFAULT);

        // Get an instance of the Notification manager
        NotificationManager notificationManager =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created with default importance and no sound or vibration settings, unlike the message
        // channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(GRUPO_INGRESOS_CHANNEL_ID,
                            context.getString(R.string.notificaciones_service_grupo_ingresos_channel_name),
                            NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription(context.getString(R.string.notificaciones_service_grupo_ingresos_channel_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);

            notificationManager.createNotificationChannel(notificationChannel);
        }
        //Issue the notification
        notificationManager.notify(GRUPO_INGRESOS_ID ,mBuilder.build());
    }

    /**
     * Chat
     */
    public static String getChatActualIdUsuario() {
        // Returns "" unless a caller has stored the id of an open direct chat.
        return chatActualIdUsuario;
    }

    public static void setChatActualIdUsuario(String valor) {
        // Example: storing user id "5" skips NORMAL notifications from author 5 until "" is stored
        // again. The write is a plain static assignment with no synchronisation.
        chatActualIdUsuario = valor;
    }

    public static String getChatActualIdPublicacion() {
        // Returns the publication id of the open group or hidden-profile chat, or "" when none is
        // set.
        return chatActualIdPublicacion;
    }

    public static void setChatActualIdPublicacion(String valor) {
        // Storing a publication id here skips group messages for it and, together with the user id
        // rule in enviarMensajePush, hidden-profile messages for it.
        chatActualIdPublicacion = valor;
    }

    /**
     * Actualiza token en el servidor
     */
    @Override
    public void onNewToken(final String token) {

        //Verifica si está logueado
        Context context = getApplicationContext();
        // The token is sent only for a logged-in session; a logged-out user's token is not sent by
        // this method.
        SessionManager sessionManager = new SessionManager(context);
        if(sessionManager.isLoggedIn()) {

            HashMap<String, String> user = sessionManager.getUserDetails();
            // These three session values are captured as finals because the request's getParams
            // override reads them later.
            final String session_token = user.get("session_token");
            final String token_name = user.get("token_name");
            final String token_value = user.get("token_value");

            //Actualizar token notificacion push en servidor
            String url = "https://app-server.example/acts/actualizarTokenNotificacionPush.php";
            // A POST whose form fields come from getParams below; the listeners run on the main
            // thread through Volley's default delivery, which lets the Toast be shown there.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            //Procesa respuesta
                            try {
                                // The response is expected to be a JSON object with a boolean
                                // "error"; a malformed or non-JSON response is only printed.
                                JSONObject jsonResponse = new JSONObject(response);
                                //Error en respuesta
                                boolean error = jsonResponse.getBoolean("error");
                                //Fallo token
                                if(error) {
                                    // A true "error" shows a short message to the user; the token
                                    // is not resent here.
                                    Toast.makeText(context, getString(R.string.notificaciones_service_error_default),Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // Network and server errors are ignored; nothing is logged and no further
                        // attempt is made by this method.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }
            ){
                // Built when Volley encodes the request body: the session token, the new push
                // token and one extra field whose name and value both come from the session.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String>  params = new HashMap<>();
                    params.put("session_token", session_token);
                    params.put("token_notificacion_push", token);
                    //Parametro y valor seguridad
                    params.put(token_name, token_value);
                    // The retry policy set next passes 0 as the initial timeout in milliseconds
                    // with Volley's default retry count and backoff multiplier, then the request
                    // is queued through MySingletonVolley.
                    return params;
                }
            };

            //Política de reintentos
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            //Envía token al servidor
            MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
        }

    }

}
