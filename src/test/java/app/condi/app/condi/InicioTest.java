/*
 * Runs MainActivity under three session states and checks which activity it starts next, reading
 * that intent from the activity's Robolectric shadow. Each routing test saves its session with the
 * Servidor helpers first, because destino() launches MainActivity straight away and the redirect
 * depends on what is stored at that moment. The last test puts a listener on the Volley queue from
 * MySingletonVolley, destroys the main screen, and waits for its profile photo request to finish
 * afterwards. The listener is removed in a finally block so it does not stay on the queue for
 * later tests.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity routes to the login, the university choice or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

    /**
     * setup() runs create, start and resume, so any redirect MainActivity makes in those callbacks
     * is already recorded. getNextStartedActivity returns null if nothing was started, and the
     * callers' getComponent() would then throw.
     */
    private Intent destino() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void sinSesionVaAlLogin() {
        assertEquals(LoginActivity.class.getName(), destino().getComponent().getClassName());
    }

    @Test
    public void sinUniversidadVaAElegirla() throws Exception {
        // The session is saved with a null third argument, and MainActivity must then send the
        // user to the university choice instead of the main screen.
        Servidor.guardarSesion(RuntimeEnvironment.getApplication(), Servidor.registrar("Ana"), null);
        assertEquals(ElegirUniversidadActivity.class.getName(), destino().getComponent().getClassName());
    }

    @Test
    public void conSesionYUniversidadVaALaPantallaPrincipalEnInicio() throws Exception {
        Servidor.entrar(RuntimeEnvironment.getApplication(), "Beto");
        Intent intent = destino();
        assertEquals(PrincipalActivity.class.getName(), intent.getComponent().getClassName());
        // The intent MainActivity produced is reused to build PrincipalActivity, so any extras it
        // carries reach the main screen. The bottom bar must start with home selected and the home
        // fragment loaded.
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        BottomNavigationView navigation = principal.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        Fragment fragment = principal.getSupportFragmentManager().findFragmentById(R.id.principal_fragment);
        assertTrue(fragment instanceof HomeFragment);
    }

    @Test
    public void fotoDeInicioQueFallaTrasCerrarLaPantallaNoLaRompe() throws Exception {
        // A photo path the server does not have, so the home screen's photo request fails.
        JSONObject yo = Servidor.entrar(RuntimeEnvironment.getApplication(), "Cata");
        // The login answer is saved again with its photo path replaced, so the only request whose
        // URL ends in that path is the one the main screen makes for the photo.
        Servidor.guardarSesion(RuntimeEnvironment.getApplication(), yo.put("foto", "/no/existe.jpg"), "1");
        RequestQueue cola = MySingletonVolley.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        AtomicBoolean fallida = new AtomicBoolean();
        // Only the finish event of the photo request sets the flag; the screen's other requests
        // fail the URL suffix check and are ignored.
        RequestQueue.RequestEventListener oyente = (request, evento) -> {
            if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/no/existe.jpg")) fallida.set(true);
        };
        cola.addRequestEventListener(oyente);
        try {
            // The user leaves before the photo's answer comes.
            synchronized (Db.class) {
                // The whole lifecycle from setup to destroy runs in one go, so the photo request
                // is already sent but its answer can only arrive after the screen is gone.
                Robolectric.buildActivity(PrincipalActivity.class).setup().pause().stop().destroy();
            }
            // No assertion follows the wait: the test passes if the late failure reaches the
            // destroyed screen without an exception escaping.
            Servidor.esperar(fallida::get);
        } finally {
            cola.removeRequestEventListener(oyente);
        }
    }
}
