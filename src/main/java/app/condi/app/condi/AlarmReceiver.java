/*
 * Schedules wake-up alarms and, when one fires, sends a Volley POST to the server to ask whether
 * something needs a notification, then schedules the follow-up alarm. onReceive picks one of three
 * checks from the intent extras: a chat id selects the group income check, the created-topic extra
 * selects the topic-age check, and an intent with neither selects the new-topics check. The
 * new-topics check re-arms itself after every outcome, so it runs as an ongoing chain. The
 * topic-age check turns the topic's reported age into up to three income alarms, and an income
 * alarm re-arms only after a network error. Every check runs only while SessionManager reports a
 * logged-in user, and each posts that user's session token plus a token name/value pair.
 */
package app.condi.app.condi;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    // Se tienen tres campos extra, porque se requiere poner tres alarmas para enviar mensaje con
    // ingresos donde se requieren datos para crear una notificacion, por eso son necesarios estos.
    public static final String EXTRA_REQUEST_CODE = "app.condi.app.condi.ALARM_RECEIVER_REQUEST_CODE";
    /**
     * The presence of this extra, not its value, sends a broadcast to the income check. Every
     * income alarm created below sets it.
     */
    public static final String EXTRA_PUBLICACION_CHAT_ID =
            "app.condi.app.condi.ALARM_RECEIVER_PUBLICACION_CHAT_ID";
    /**
     * True only on the third reminder. It makes the income check notify without looking at
     * ingresos_suficientes and adds aviso_ultimo to the request.
     */
    public static final String EXTRA_INGRESOS_ULTIMO_AVISO =
            "app.condi.app.condi.ALARM_RECEIVER_INGRESOS_ULTIMO_AVISO";

    /**
     * Only the presence of this extra is tested in onReceive, and the stored value is ignored.
     */
    public static final String EXTRA_CONSULTAR_TEMA_CREADO =
            "app.condi.app.condi.ALARM_RECEIVER_CONSULTAR_TEMA_CREADO";

    // Direccion del servidor
    private static final String URL = "https://servidor.example/acts/";

    @Override
    public void onReceive(Context context, Intent intent) {
        final SessionManager sessionManager = new SessionManager(context);

        // With no logged-in user nothing is sent and no alarm is re-armed, so a firing alarm ends
        // its own chain here.
        if(sessionManager.isLoggedIn()){
            final HashMap<String, String> user = sessionManager.getUserDetails();

            if(intent.hasExtra(EXTRA_PUBLICACION_CHAT_ID)){
                String publicacionChatId = intent.getStringExtra(EXTRA_PUBLICACION_CHAT_ID);

                boolean ingresosUltimoAviso = intent.getBooleanExtra(EXTRA_INGRESOS_ULTIMO_AVISO, false);

                // The fallback of 1 applies only to an intent without the extra; every income
                // intent built in this class sets the extra.
                int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 1);

                consultarIngresosGrupo(context, user, publicacionChatId, ingresosUltimoAviso,
                        requestCode);
            } else if(intent.hasExtra(EXTRA_CONSULTAR_TEMA_CREADO)){
                consultarTemaCreadoDisponible(context, user);
            }  else {
                consultarTemasNuevos(context, user);
            }
        }
    }

    /**
     * Uses wall-clock time (RTC_WAKEUP), request code 0 and an intent without extras. Each call
     * therefore yields the same PendingIntent, and AlarmManager replaces any pending new-topics
     * alarm instead of adding a second one.
     */
    public static void crearAlarmaTemasNuevos(Context context, long delayMilis){
        Intent i = new Intent(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMilis, pi);
    }

    /**
     * Schedules up to three income reminders for one chat, each at its own delay from now. A
     * negative delay skips that reminder, and three zeros select the default 4, 16 and 22 hour
     * offsets.
     */
    public static void crearAlarmaEnviarIngresosGrupo(Context context, String publicacionChatId,
                                                      long seg1msDespuesTemaCreado,
                                                      long seg2msDespuesTemaCreado,
                                                      long seg3msDespuesTemaCreado){

        // El request code se toma de la hora actual truncada a entero; las alarmas 2 y 3 usan
        // los dos valores siguientes
        int requestCode = (int) System.currentTimeMillis();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long delay1 = seg1msDespuesTemaCreado, delay2 = seg2msDespuesTemaCreado,
                delay3 = seg3msDespuesTemaCreado;

        // Boot-relative time matches ELAPSED_REALTIME_WAKEUP below, so changes to the wall clock
        // do not move these alarms.
        long currentTime = SystemClock.elapsedRealtime();

        // The guards below test the original arguments, not these locals. With all three arguments
        // at zero, every reminder is scheduled at its default delay.
        if(delay1 == 0 && delay2 == 0 && delay3 == 0){
            delay1 = 14400000; // 4 horas en milisegundos
            delay2 = 57600000; // 16 horas en milisegundos
            delay3 = 79200000; // 22 horas en milisegundos
        }

        if(seg1msDespuesTemaCreado >= 0){
            Intent notificacion1 = new Intent(context, AlarmReceiver.class);
            notificacion1.putExtra(EXTRA_REQUEST_CODE, requestCode);
            notificacion1.putExtra(EXTRA_PUBLICACION_CHAT_ID, publicacionChatId);
            notificacion1.putExtra(EXTRA_INGRESOS_ULTIMO_AVISO, false);

            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context,
                    requestCode, notificacion1, 0);
            // Fires delay1 milliseconds after now; for example, the 4 hour default fires
            // 14,400,000 ms later.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay1 +currentTime, pendingIntent1);
        }

        if(seg2msDespuesTemaCreado >= 0) {
            Intent notificacion2 = new Intent(context, AlarmReceiver.class);
            int requestCode2 = requestCode + 1;
            notificacion2.putExtra(EXTRA_REQUEST_CODE, requestCode2);
            notificacion2.putExtra(EXTRA_PUBLICACION_CHAT_ID, publicacionChatId);
            notificacion2.putExtra(EXTRA_INGRESOS_ULTIMO_AVISO, false);

            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context,
                    requestCode2, notificacion2, 0);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime + delay2,
                    pendingIntent2);
        }

        if(seg3msDespuesTemaCreado >= 0){
            // El request code debe ser diferente al de las otras dos alarmas (1 y 2)
            Intent notificacion3 = new Intent(context, AlarmReceiver.class);
            int requestCode3 = requestCode + 2;
            notificacion3.putExtra(EXTRA_REQUEST_CODE, requestCode3);
            notificacion3.putExtra(EXTRA_PUBLICACION_CHAT_ID, publicacionChatId);
            notificacion3.putExtra(EXTRA_INGRESOS_ULTIMO_AVISO, true);

            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context,
                    requestCode3, notificacion3, 0);
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime + delay3,
                    pendingIntent3);
        }
    }

    /**
     * Re-arms one reminder with its original request code and last-notice flag. The new
     * PendingIntent matches the old one, so a retry replaces that alarm instead of adding another.
     */
    public static void recrearAlarmaEnviarIngresosGrupo(Context context, String publicacionChatId,
                                                        boolean ingresosUltimoAviso, int requestCode,
                                                        long delay){
        Intent i = new Intent(context, AlarmReceiver.class);
        i.putExtra(EXTRA_REQUEST_CODE, requestCode);
        i.putExtra(EXTRA_PUBLICACION_CHAT_ID, publicacionChatId);
        i.putExtra(EXTRA_INGRESOS_ULTIMO_AVISO, ingresosUltimoAviso);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        long currentTime = SystemClock.elapsedRealtime();

        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, 0);

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay + currentTime, pi);

    }

    // Para consultar si ya se creo un tema, de ser asi, poner las alarmas
    // para enviar ingresos al grupo teniendo en cuenta cuanto tiempo ha pasado desde la creación
    // del tema
    public static void crearAlarmaTemasCreados(Context context, long delay){

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // A fresh code on each call makes alarms from separate calls distinct PendingIntents, so
        // they do not replace each other.
        int requestCode = (int) System.currentTimeMillis();
        long currentTime = SystemClock.elapsedRealtime();

        Intent i = new Intent(context, AlarmReceiver.class);
        // onReceive tests only whether this extra exists, so the value true is not read.
        i.putExtra(EXTRA_CONSULTAR_TEMA_CREADO, true);

        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, 0);

        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime + delay, pi);

    }

    /**
     * Posts the session credentials and re-arms the new-topics alarm on every outcome. The gap is
     * 8 h after a notification, 6 h when there is nothing new, when the server reports an error or
     * when the response cannot be parsed, and 1 h after a network failure.
     */
    private void consultarTemasNuevos(final Context context, HashMap<String, String> user){
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        String url = URL + "consultarTemasNuevos.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject respuestaJSON = new JSONObject(response);
                            boolean error = respuestaJSON.getBoolean("error");

                            // 6 horas en milisegundos = 21600000
                            // 8 horas en milisegundos = 28800000

                            if(!error){
                                boolean temasNuevos = respuestaJSON.getBoolean("temas_nuevos");

                                if(temasNuevos){
                                    // Primero notificar y luego crear la alarma de nuevo
                                    MyFirebaseMessagingService.notificarTemasNuevos(context);

                                    crearAlarmaTemasNuevos(context, 28800000);
                                } else {
                                    crearAlarmaTemasNuevos(context, 21600000);
                                }
                            } else {
                                crearAlarmaTemasNuevos(context, 21600000);
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON, or that lacks error or
                            // temas_nuevos, still re-arms at the 6 h gap, so the chain continues.
                            e.printStackTrace();
                            crearAlarmaTemasNuevos(context, 21600000);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 1 hora en milisegundos = 3600000
                crearAlarmaTemasNuevos(context, AlarmManager.INTERVAL_HOUR);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                // The key of this pair comes from the stored user data, so its name changes with
                // the user's token.
                params.put(tokenName, tokenValue);

                return params;
            }
        };

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Asks whether the group has received enough entries for this chat. On success nothing is
     * re-armed, because each reminder already has its own alarm.
     */
    private void consultarIngresosGrupo(final Context context, HashMap<String, String> user,
                                        final String publicacionChatId,
                                        final boolean ultimoAviso,
                                        final int requestCode){
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        String url = URL + "consultarEnviosMatchGrupo.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject respuestaJSON = new JSONObject(response);
                            boolean error = respuestaJSON.getBoolean("error");

                            if(!error){
                                // The last notice always notifies when the server reports no
                                // error. Earlier notices notify only when ingresos_suficientes is
                                // false.
                                if(ultimoAviso){
                                    MyFirebaseMessagingService
                                            .notificarEnviarIngresos(context,
                                                    publicacionChatId, true);
                                } else {
                                    boolean ingresosSuficientes =
                                            respuestaJSON.getBoolean("ingresos_suficientes");

                                    if (!ingresosSuficientes) {
                                        MyFirebaseMessagingService
                                                .notificarEnviarIngresos(context, publicacionChatId,
                                                        false);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // An unparseable response ends this reminder without a retry alarm.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure retries after half an hour for the last notice and after an
                // hour for earlier ones. The retry keeps the same request code, so it replaces the
                // alarm slot it came from.
                if(ultimoAviso){
                    recrearAlarmaEnviarIngresosGrupo(context, publicacionChatId, ultimoAviso,
                            requestCode, AlarmManager.INTERVAL_HALF_HOUR);
                } else {
                    recrearAlarmaEnviarIngresosGrupo(context, publicacionChatId, ultimoAviso,
                            requestCode, AlarmManager.INTERVAL_HOUR);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("publicacion_chat_id", publicacionChatId);

                // El parametro solo se envia en el ultimo aviso
                if(ultimoAviso){
                    params.put("aviso_ultimo", "true");
                }

                params.put(tokenName, tokenValue);

                return params;
            }
        };

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Reads how long ago the user's topic was created and schedules only the income reminders
     * still ahead of that age. A network failure retries the whole check an hour later. A server
     * error, a topic that is not available or an unparseable response ends the chain without an
     * alarm.
     */
    private void consultarTemaCreadoDisponible(final Context context, HashMap<String, String> user){
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        String url = URL + "consultarTemaTiempoDisponible.php";

        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject respuestaJSON = new JSONObject(response);
                            boolean error = respuestaJSON.getBoolean("error");

                            if(!error){
                                boolean temaDisponible =
                                        respuestaJSON.getBoolean("tema_disponible");

                                if(temaDisponible){
                                    String publicacionChatId =
                                            respuestaJSON.getString("publicacion_chat_id");

                                    // tiempo disponible en segundos desde que se creo la publicacion
                                    int tiempoDisponible =
                                            respuestaJSON.getInt("tiempo_disponible_segundos");

                                    // A value of -1 marks a reminder that has already passed.
                                    // crearAlarmaEnviarIngresosGrupo skips any negative delay.
                                    long seg1ms = -1, seg2ms = -1, seg3ms = -1;

                                    // For example, an age of 3600 s gives 10,800,000, 54,000,000
                                    // and 75,600,000 ms. These are 3, 15 and 21 hours from now,
                                    // landing on the 4, 16 and 22 hour marks.
                                    if(tiempoDisponible < 14400){
                                        // Si todavia no pasaron las cuatro horas, enviar en lo
                                        // que falte
                                        seg1ms = 14400 - tiempoDisponible;
                                        // Convertir a milisegundos
                                        seg1ms *= 1000;

                                        seg2ms = 57600 - tiempoDisponible;
                                        seg2ms *= 1000;
                                        seg3ms = 79200 - tiempoDisponible;
                                        seg3ms *= 1000;
                                    }else if(tiempoDisponible >= 14400 && tiempoDisponible < 57600){
                                        // Ya pasaron las cuatro horas, solo programar los
                                        // avisos restantes
                                        seg2ms = 57600 - tiempoDisponible;
                                        // Convertir a milisegundos
                                        seg2ms *= 1000;

                                        seg3ms = 79200 - tiempoDisponible;
                                        seg3ms *= 1000;
                                    } else if(tiempoDisponible >= 57600 && tiempoDisponible < 79200){
                                        // Solo enviar el mensaje de 22horas desdes que se creo el
                                        // tema en este caso
                                        seg3ms = 79200 - tiempoDisponible;

                                        // convertir a milisegundos
                                        seg3ms *= 1000;
                                    }

                                    // At an age of 79,200 s or more all three values stay -1, so
                                    // this call schedules nothing.
                                    crearAlarmaEnviarIngresosGrupo(context, publicacionChatId, seg1ms,
                                            seg2ms, seg3ms);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Uses a fresh alarm with the created-topic extra, so the next firing repeats this
            // same check.
            @Override
            public void onErrorResponse(VolleyError error) {
                // 1 hora en milisegundos
                crearAlarmaTemasCreados(context, AlarmManager.INTERVAL_HOUR);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put(tokenName, tokenValue);

                return params;
            }
        };

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

}
