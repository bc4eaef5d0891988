/*
 * Exercises the notification parts of PrincipalActivity against the stub server: a server notice
 * shown as a dialog, the badges on the bottom bar, the notifications list with its "new" marks and
 * click targets, and a reload after an unreadable answer. Tests set up state in two ways. They
 * post as other users through Servidor.postComo, or they write Db fields directly inside a
 * Db.class lock, which the waiting lambdas also take when they read those fields back.
 * Asynchronous results are awaited with Servidor.esperar. ShadowLooper.idleMainLooper runs posted
 * main-thread work before any assertion about views.
 */
package app.condi.app.condi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.Db;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The notifications tab, its "new" marks and what each notification opens, and the bottom bar badges. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionesTest {

    /**
     * The Robolectric application context, used for sessions and for NotificationNumberManager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Gets the holder at a position through ChatTest.fila and casts it, so it throws
     * ClassCastException if the list's adapter is not a NotificacionAdapter.
     */
    private static NotificacionAdapter.MyViewHolder fila(RecyclerView rv, int pos) {
        return (NotificacionAdapter.MyViewHolder) ChatTest.fila(rv, pos);
    }

    /**
     * A badge is checked as the last child of a bar item. On an empty group this asks for index
     * -1, for which getChildAt returns null.
     */
    private static View ultimoHijo(ViewGroup g) {
        return g.getChildAt(g.getChildCount() - 1);
    }

    @Test
    public void avisoDelServidorAbreUnDialogoConEnlaces() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        String texto = "Mantenimiento el lunes, detalles en https://condi.example/aviso";
        String id = ana.getString("id_usuario");
        // the screen is left before the answer comes: no dialog on a closed window
        synchronized (Db.class) {
            Db.user(id).aviso = texto;
            Robolectric.buildActivity(PrincipalActivity.class).setup().pause().stop().destroy();
        }
        // The wait ends when the stored notice has been cleared to null, which the test treats as
        // the server having answered the closed screen.
        Servidor.esperar(() -> {
            synchronized (Db.class) {
                return Db.user(id).aviso == null;
            }
        });
        // The sleep and idleMainLooper give the late answer time to be handled on the main thread,
        // so any dialog built from it would exist before assertNull checks for one.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        synchronized (Db.class) {
            // The notice is set again because the first delivery cleared it, so the next screen
            // has one to show.
            Db.user(id).aviso = texto;
        }

        // This screen stays alive, so its dialog must appear. The message keeps the notice text
        // and turns the link into a URL span, which getUrls()[0] reads.
        Robolectric.buildActivity(PrincipalActivity.class).setup();
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView mensaje = dialog.findViewById(android.R.id.message);
        assertEquals(texto, mensaje.getText().toString());
        assertEquals("https://condi.example/aviso", mensaje.getUrls()[0].getURL());
    }

    @Test
    public void insigniasYNotificacionesNuevasQueAbrenLoQueSenalan() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        String idAna = ana.getString("id_usuario");
        String post = Servidor.postComo(ana, "usuPublicar", "texto", "Mi post").getJSONObject("publicacion").getString("id_publicacion");
        Servidor.postComo(beto, "apoyar", "usuario", idAna, "publicacion", post);
        Servidor.postComo(beto, "enviarRelacion", "id_usuario", idAna);
        Servidor.postComo(beto, "enviarMensaje", "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "hola");
        // The locally stored count is set to 2 before the screen opens. onResume draws the
        // notifications badge from it, and later the list must also show 2 rows.
        new NotificationNumberManager(app).setNotificacionesNumero(2);

        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        BottomNavigationView navigation = principal.findViewById(R.id.navigation);
        // Child 0 of the BottomNavigationView holds one view per menu item. Indices 0, 1 and 3 are
        // used here as the messages, home and notifications items.
        ViewGroup barra = (ViewGroup) navigation.getChildAt(0);
        ViewGroup mensajes = (ViewGroup) barra.getChildAt(0), notificaciones = (ViewGroup) barra.getChildAt(3);
        // A badge is one more child than the home item has. onResume draws the notifications one from the
        // local count; the server's answer adds the messages one.
        int base = ((ViewGroup) barra.getChildAt(1)).getChildCount();
        assertEquals(base + 1, notificaciones.getChildCount());
        assertEquals(View.VISIBLE, ultimoHijo(notificaciones).getVisibility());
        // The messages badge appears only after the server answers, so it is awaited. The
        // notifications item must still hold a single badge afterwards.
        Servidor.esperar(() -> mensajes.getChildCount() > base);
        assertEquals(View.VISIBLE, ultimoHijo(mensajes).getVisibility());
        assertEquals(base + 1, notificaciones.getChildCount());

        // Opening the tab must hide its badge, reset the local count to 0 and leave the server
        // with no pending notifications.
        navigation.setSelectedItemId(R.id.navigation_notifications);
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, ultimoHijo(notificaciones).getVisibility());
        assertEquals(0, new NotificationNumberManager(app).getNotificacionesNumero());
        RecyclerView rv = principal.findViewById(R.id.notificaciones_recyclerView);
        // The list loads asynchronously; once both rows are in, the header must report 2 new and
        // the first row must show its new border.
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("2 notificaciones nuevas", ((TextView) principal.findViewById(R.id.notificaciones_tv_nuevas)).getText().toString());
        assertEquals(View.VISIBLE, fila(rv, 0).borde_nuevo.getVisibility());
        assertFalse(Servidor.postComo(ana, "verNumeroPendientes").getBoolean("notificaciones_pendientes"));

        // Each started intent is taken off the queue right after its click, so the second check
        // sees only the second row's target.
        fila(rv, 0).texto.performClick();
        assertEquals(UsuarioActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        fila(rv, 1).texto.performClick();
        assertEquals(PublicacionActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());

        navigation.setSelectedItemId(R.id.navigation_mensajes);
        ShadowLooper.idleMainLooper();
        // Switching to messages must hide the messages badge once the main looper has run.
        assertEquals(View.GONE, ultimoHijo(mensajes).getVisibility());

        // Seen once, they are no longer new.
        navigation.setSelectedItemId(R.id.navigation_notifications);
        ShadowLooper.idleMainLooper();
        // The list is looked up again after the tab switch, so the assertions read the views now
        // shown, not those of the first visit.
        RecyclerView otra = principal.findViewById(R.id.notificaciones_recyclerView);
        Servidor.esperar(() -> otra.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, principal.findViewById(R.id.notificaciones_tv_nuevas).getVisibility());
        assertEquals(View.GONE, fila(otra, 0).borde_nuevo.getVisibility());
    }

    @Test
    public void unaRespuestaQueNoEsJsonNoBloqueaLaRecarga() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        Servidor.postComo(Servidor.registrar("Beto"), "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // The non-JSON mode is on only while the tab's first load runs. It is turned off in
        // finally so later requests and later tests get normal answers.
        StubServer.sinJson("verMasNotificaciones", true);
        try {
            ((BottomNavigationView) principal.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_notifications);
            ShadowLooper.idleMainLooper();
            // The progress bar disappearing shows the failed load still came to an end.
            Servidor.esperar(() -> principal.findViewById(R.id.notificaciones_progressBar).getVisibility() == View.GONE);
        } finally {
            StubServer.sinJson("verMasNotificaciones", false);
        }
        SwipeRefreshLayout swipe = principal.findViewById(R.id.notificaciones_swipeRefresh);
        // This pull comes after normal answers are back. It must fetch the one notification left
        // by the relation request and leave the swipe no longer refreshing.
        Servidor.refrescar(swipe);
        RecyclerView rv = principal.findViewById(R.id.notificaciones_recyclerView);
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 1);
        assertFalse(swipe.isRefreshing());
    }
}
