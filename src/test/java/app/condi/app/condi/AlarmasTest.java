/*
 * Tests that drive AlarmReceiver through Robolectric's shadow AlarmManager. Each test sets server
 * state through Servidor, finds scheduled alarms by the extras on their saved intents, fires one,
 * and checks the notification posted and the alarms left afterwards. A request-event listener on
 * the shared Volley queue is attached in entrar and removed in salir. disparar uses it to wait
 * until the receiver's network round trip has ended before anything is asserted. The new-topics
 * alarm is timed on the wall clock and the group alarms on elapsed realtime, both checked within
 * one minute.
 */
package app.condi.app.condi;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AlarmReceiver's three checks ask the server, notify from its answer and schedule the next alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmasTest {

    /**
     * One hour in milliseconds; enHoras multiplies by it, so 4 hours expects 14,400,000 ms.
     */
    private static final long HORA = 3600000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's AlarmManager, fetched again before each test; fireAlarm and
     * getScheduledAlarms go through it.
     */
    private ShadowAlarmManager alarmas;
    /**
     * Only ever grows; disparar snapshots it before firing and compares afterwards.
     */
    private int pedidas;
    // The queue is the app's singleton, shared by every test in this JVM: requests an earlier test left
    // in flight finish during this one, so only the requests queued here are counted, by identity.
    private final Set<Request<?>> enCurso = ConcurrentHashMap.newKeySet();
    /**
     * Volley reports every request event here. A queued request raises the count and joins the
     * set, and a finished one leaves it, so a higher count with an empty set means every request
     * started since the snapshot has ended.
     */
    private final RequestQueue.RequestEventListener peticiones = (request, evento) -> {
        if (evento == RequestQueue.RequestEvent.REQUEST_QUEUED) {
            pedidas++;
            enCurso.add(request);
        } else if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED) {
            enCurso.remove(request);
        }
    };
    /**
     * The signed-in user's account JSON, used as the author of the posts each test makes.
     */
    private JSONObject yo;

    @Before
    public void entrar() throws Exception {
        alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        yo = Servidor.entrar(app, "Ana");
        // salir must remove this listener; otherwise listeners of earlier test instances stay on
        // the singleton queue and keep counting.
        MySingletonVolley.getInstance(app).getRequestQueue().addRequestEventListener(peticiones);
    }

    @After
    public void salir() {
        MySingletonVolley.getInstance(app).getRequestQueue().removeRequestEventListener(peticiones);
    }

    private NotificationManager avisos() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The shadow answers null when no notification with that id is posted, which the quiet cases
     * assert.
     */
    private Notification aviso(int id) {
        return shadowOf(avisos()).getNotification(id);
    }

    private static Intent intent(ScheduledAlarm alarma) {
        // The saved intent is what AlarmReceiver receives; its extras tell which of the three
        // checks an alarm runs.
        return shadowOf(alarma.operation).getSavedIntent();
    }

    private static Intent abre(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Fires the alarm as AlarmManager would and waits until AlarmReceiver's request has been answered. */
    private void disparar(ScheduledAlarm alarma) {
        int antes = pedidas;
        alarmas.fireAlarm(alarma);
        // An empty set alone would pass at once, before the receiver has queued anything;
        // requiring the count to rise first forces at least one new request to be queued and then
        // to finish.
        Servidor.esperar(() -> pedidas > antes && enCurso.isEmpty());
    }

    /** The scheduled alarms carrying the extra, soonest first. */
    private List<ScheduledAlarm> con(String extra) {
        List<ScheduledAlarm> l = new ArrayList<>();
        for (ScheduledAlarm a : alarmas.getScheduledAlarms()) if (intent(a).hasExtra(extra)) l.add(a);
        // sort(null) uses ScheduledAlarm's natural ordering, so callers index the list as soonest
        // first.
        l.sort(null);
        return l;
    }

    /** The only new-topics alarm (no extras), which must fire within the given time from now. */
    private ScheduledAlarm temasNuevosEn(long milis) {
        List<ScheduledAlarm> l = new ArrayList<>();
        // The new-topics alarm is recognised by having no extras at all; any alarm with extras is
        // excluded.
        for (ScheduledAlarm a : alarmas.getScheduledAlarms()) if (intent(a).getExtras() == null) l.add(a);
        // Exactly one must exist, so scheduling after a fire has to replace the earlier alarm
        // rather than add a second one.
        assertEquals(1, l.size());
        assertEquals(AlarmManager.RTC_WAKEUP, l.get(0).type);
        // The one-minute delta absorbs time spent since scheduling: 6 hours expects 21,600,000 ms,
        // give or take 60,000.
        assertEquals(milis, l.get(0).triggerAtTime - System.currentTimeMillis(), 60000);
        return l.get(0);
    }

    private static void enHoras(ScheduledAlarm alarma, long horas) {
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarma.type);
        // Group alarms count on elapsed realtime, so they are measured against SystemClock rather
        // than the wall clock.
        assertEquals(horas * HORA, alarma.triggerAtTime - SystemClock.elapsedRealtime(), 60000);
    }

    private String temaDeGrupo(JSONObject autor) throws Exception {
        return Servidor.postComo(autor, "publicarChatFeed", "tipo_chat", "GRUPO_NORMAL",
                "descripcion_chat", "Futbol el sabado", "interes", "5")
                .getJSONObject("publicacion_chat").getString("id_publicacion_chat");
    }

    @Test
    public void temasNuevosDeMisInteresesAvisanYLaAlarmaSigue() throws Exception {
        // PendingIntents without a mutability flag only work below target 31
        assertEquals(30, app.getApplicationInfo().targetSdkVersion);
        // Interests 3 and 4, so the topic posted next on interest 3 matches them.
        Servidor.postComo(yo, "cambiarIntereses", "intereses", "[\"3\",\"4\"]");
        Servidor.postComo(Servidor.registrar("Beto"), "publicarChatFeed", "tipo_chat", "NORMAL",
                "descripcion_chat", "Quien estudia algebra?", "interes", "3");
        // Starting the main activity is what schedules the first new-topics alarm, which must be 6
        // hours ahead.
        Robolectric.buildActivity(PrincipalActivity.class).setup();

        disparar(temasNuevosEn(6 * HORA));
        Notification n = aviso(203);
        assertEquals("myChannelTemasNuevos", n.getChannelId());
        assertEquals(app.getString(R.string.notificaciones_service_temas_nuevos_title),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(PrincipalActivity.class.getName(), abre(n).getComponent().getClassName());
        assertTrue(abre(n).getBooleanExtra(MyFirebaseMessagingService.EXTRA_TEMAS_MOSTRAR, false));

        // nothing new since: no notification, next check in 6 h
        avisos().cancelAll();
        // A fire that found new topics set the next check 8 hours ahead; firing it now finds
        // nothing new.
        disparar(temasNuevosEn(8 * HORA));
        assertNull(aviso(203));
        temasNuevosEn(6 * HORA);
    }

    @Test
    public void ingresosDeUnGrupoRecuerdanElegirIntegrantes() throws Exception {
        String tema = temaDeGrupo(yo);
        // as PublicarChatFeedActivity does once the group topic is made
        AlarmReceiver.crearAlarmaEnviarIngresosGrupo(app, tema, 0, 0, 0);
        List<ScheduledAlarm> l = con(AlarmReceiver.EXTRA_PUBLICACION_CHAT_ID);
        assertEquals(3, l.size());
        enHoras(l.get(0), 4);
        enHoras(l.get(1), 16);
        enHoras(l.get(2), 22);

        // no one sent yet: the 4 h alarm reminds
        disparar(l.get(0));
        Notification n = aviso(204);
        assertEquals("myChannelGrupoIngresos", n.getChannelId());
        assertEquals(app.getString(R.string.notificaciones_service_grupo_ingresos_title),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(PublicacionChatActivity.class.getName(), abre(n).getComponent().getClassName());
        assertEquals(tema, abre(n).getStringExtra(MyFirebaseMessagingService.EXTRA_PUBLICACION_CHAT_ID));
        // The default of true makes this fail if the extra is absent, so an early reminder must
        // say false explicitly.
        assertFalse(abre(n).getBooleanExtra(MyFirebaseMessagingService.EXTRA_ULTIMO_AVISO, true));

        // two sent: the 16 h alarm stays quiet; the last one always warns that the group is ending
        avisos().cancelAll();
        for (String nombre : new String[]{"Beto", "Carla"}) {
            // Sends two users to the group as its author, so the following checks see members
            // already chosen.
            Servidor.postComo(yo, "enviarMatchGrupo", "publicacion_chat_id", tema, "autor_tipo", "PUBLICACION_CHAT",
                    "usuario_id", Servidor.registrar(nombre).getString("id_usuario"));
        }
        disparar(l.get(1));
        assertNull(aviso(204));
        disparar(l.get(2));
        n = aviso(204);
        assertEquals(app.getString(R.string.notificaciones_service_grupo_terminando_title),
                String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(abre(n).getBooleanExtra(MyFirebaseMessagingService.EXTRA_ULTIMO_AVISO, false));
    }

    @Test
    public void temaCreadoProgramaLosAvisosQueLeQuedan() throws Exception {
        // Schedules a single topic-created check one hour ahead.
        AlarmReceiver.crearAlarmaTemasCreados(app, HORA);
        List<ScheduledAlarm> consulta = con(AlarmReceiver.EXTRA_CONSULTAR_TEMA_CREADO);
        assertEquals(1, consulta.size());
        enHoras(consulta.get(0), 1);

        // no group topic: nothing to schedule
        disparar(consulta.get(0));
        // With no group topic the check schedules no group-entry alarms.
        assertTrue(con(AlarmReceiver.EXTRA_PUBLICACION_CHAT_ID).isEmpty());

        // a group topic made 5 h ago: the 4 h notice is past, the 16 h and 22 h ones remain
        String tema = temaDeGrupo(yo);
        // Ages the stub topic by 5 hours: 16 − 5 = 11 and 22 − 5 = 17 hours remain, while the
        // 4-hour notice is already past and is not scheduled.
        Chats.tema(tema).creado -= 5 * HORA;
        AlarmReceiver.crearAlarmaTemasCreados(app, HORA);
        disparar(con(AlarmReceiver.EXTRA_CONSULTAR_TEMA_CREADO).get(0));
        List<ScheduledAlarm> l = con(AlarmReceiver.EXTRA_PUBLICACION_CHAT_ID);
        assertEquals(2, l.size());
        enHoras(l.get(0), 11);
        enHoras(l.get(1), 17);
        assertEquals(tema, intent(l.get(0)).getStringExtra(AlarmReceiver.EXTRA_PUBLICACION_CHAT_ID));
        // Of the two remaining alarms, only the later one carries the last-notice flag.
        assertFalse(intent(l.get(0)).getBooleanExtra(AlarmReceiver.EXTRA_INGRESOS_ULTIMO_AVISO, true));
        assertTrue(intent(l.get(1)).getBooleanExtra(AlarmReceiver.EXTRA_INGRESOS_ULTIMO_AVISO, false));
    }
}
