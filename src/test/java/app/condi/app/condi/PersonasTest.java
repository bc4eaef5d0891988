/*
 * Drives the people screens under Robolectric: received relation requests, user suggestions from
 * home and from their own list, blocked users, and the search. Each test logs Ana in with
 * Servidor.entrar, seeds other users and relations through Servidor.postComo, builds an activity
 * and waits until its RecyclerView's adapter shows the expected rows. It then clicks rows and
 * checks either the started intent or the relation state read back with RelacionesTest.estado. The
 * recycling tests bind a holder to another position to check that per-row state stays with its
 * item. The StubServer.sinJson tests switch one endpoint to non-JSON answers and switch it back in
 * finally.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.Db;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Relation requests, suggestions, blocked users and the search, each ending on a profile. */
@RunWith(RobolectricTestRunner.class)
public class PersonasTest {

    /**
     * Every test hands this application to Servidor.entrar, and some read string resources from it
     * to compare displayed text.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Binds the rows and answers the one at the position. */
    private static View fila(RecyclerView lista, int posicion) {
        // Lays the list out at an exact 1000 px width (0 is an UNSPECIFIED height spec) and 5000
        // px tall, so the layout manager binds every row that fits. Without a layout pass
        // findViewByPosition finds no child and returns null, and so does a row lying beyond the
        // 5000 px.
        lista.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        lista.layout(0, 0, 1000, 5000);
        return lista.getLayoutManager().findViewByPosition(posicion);
    }

    private static String texto(View fila, int id) {
        // A missing id or a view that is not a TextView throws, which fails the calling test.
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** The next screen the activity started, checked to be UsuarioActivity with the extra naming otro. */
    private static Intent perfilAbierto(Activity activity, String extra, JSONObject otro) throws Exception {
        // getNextStartedActivity takes the intent off the shadow's queue, so a later call sees the
        // next one; if nothing was started, getComponent throws on null.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsuarioActivity.class.getName(), intent.getComponent().getClassName());
        // The extra holds JSON text, so the quotes make the match cover the whole id: for id 7 it
        // looks for "7" in quotes, which a field holding 17 does not contain.
        assertTrue(intent.getStringExtra(extra).contains("\"" + otro.getString("id_usuario") + "\""));
        return intent;
    }

    @Test
    public void solicitudesRecibidasSeAceptanDesdeLaLista() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        SolicitudesActivity vacia = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
        RecyclerView listaVacia = vacia.findViewById(R.id.solicitudes_recyclerView);
        // Before any request exists the adapter still reports one row, and that row has no accept
        // button.
        Servidor.esperar(() -> listaVacia.getAdapter().getItemCount() == 1);
        assertTrue(fila(listaVacia, 0).findViewById(R.id.solicitud_btn) == null);

        JSONObject beto = Servidor.registrar("Beto");
        JSONObject ciro = Servidor.registrar("Ciro");
        // Beto asks first and Ciro second; the second activity is built after both requests, so it
        // loads two rows.
        Servidor.postComo(beto, "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        Servidor.postComo(ciro, "enviarRelacion", "id_usuario", ana.getString("id_usuario"));

        SolicitudesActivity solicitudes = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
        RecyclerView lista = solicitudes.findViewById(R.id.solicitudes_recyclerView);
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 2);
        // Beto's request sits at position 1, after Ciro's, which was sent later.
        View deBeto = fila(lista, 1);
        assertEquals("Beto Prueba", texto(deBeto, R.id.solicitud_nombre));
        deBeto.findViewById(R.id.solicitud_btn).performClick();
        // The button is hidden only once the accept reply has arrived, so the relation states
        // below are read after the server changed them.
        Servidor.esperar(() -> deBeto.findViewById(R.id.solicitud_btn).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.solicitudes_aceptado), texto(deBeto, R.id.solicitud_descripcion));
        assertEquals("ACEPTADO", RelacionesTest.estado(beto, ana));
        // Accepting one request leaves the other one pending: Ana still sees Ciro's as received.
        assertEquals("PENDIENTE_RECIBIDO", RelacionesTest.estado(ana, ciro));

        // Row 0 is Ciro's pending request; tapping the row itself opens his profile.
        fila(lista, 0).performClick();
        perfilAbierto(solicitudes, SolicitudAdapter.EXTRA_SOLICITUD_DATOS, ciro);
    }

    @Test
    public void unaSolicitudAceptadaNoPasaSuEstadoALaFilaReciclada() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        Servidor.postComo(Servidor.registrar("Beto"), "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        Servidor.postComo(Servidor.registrar("Ciro"), "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        SolicitudesActivity solicitudes = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
        RecyclerView lista = solicitudes.findViewById(R.id.solicitudes_recyclerView);
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 2);
        // Accepts the request at position 1, then rebinds holders across positions 0 and 1 to show
        // that the accepted state follows the item, not the view.
        View aceptada = fila(lista, 1);
        aceptada.findViewById(R.id.solicitud_btn).performClick();
        Servidor.esperar(() -> aceptada.findViewById(R.id.solicitud_btn).getVisibility() == View.GONE);

        RecyclerView.Adapter adapter = lista.getAdapter();
        // A newly created holder bound to position 1 must show the hidden button and the accepted
        // text, so the adapter has to keep that state per item.
        RecyclerView.ViewHolder otra = adapter.createViewHolder(lista, adapter.getItemViewType(1));
        adapter.bindViewHolder(otra, 1);
        assertEquals(View.GONE, otra.itemView.findViewById(R.id.solicitud_btn).getVisibility());
        assertEquals(app.getString(R.string.solicitudes_aceptado), texto(otra.itemView, R.id.solicitud_descripcion));
        // Rebinding the accepted row's own holder to the still-pending position 0 must bring the
        // button back and reset the description to empty text.
        adapter.bindViewHolder(lista.getChildViewHolder(aceptada), 0);
        assertEquals(View.VISIBLE, aceptada.findViewById(R.id.solicitud_btn).getVisibility());
        assertEquals("", texto(aceptada, R.id.solicitud_descripcion));
    }

    @Test
    public void unaFilaDeSolicitudRecicladaNoTomaLaFotoTardiaDeLaAnterior() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        Servidor.postComo(Servidor.registrar("Beto"), "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        Servidor.postComo(Servidor.registrar("Ciro"), "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        SolicitudesActivity solicitudes = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
        RecyclerView lista = solicitudes.findViewById(R.id.solicitudes_recyclerView);
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 2);

        // Passes the list, positions 0 and 1 and the photo view id; the test asserts only that the
        // call returns true.
        assertTrue(Servidor.fotoTardiaIgnorada(lista, 0, 1, R.id.solicitud_foto));
    }

    @Test
    public void solicitudesQueNoLleganComoJsonTerminanLaCarga() throws Exception {
        Servidor.entrar(app, "Ana");
        // The flag is set before the activity is built, so its first load gets the non-JSON reply;
        // finally turns it off even when the wait fails, so later tests get normal answers.
        StubServer.sinJson("verSolicitudesRelaciones", true);
        try {
            SolicitudesActivity solicitudes = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
            View progreso = solicitudes.findViewById(R.id.solicitudes_progressBar);
            // The progress bar has to hide even when the reply cannot be read as JSON.
            Servidor.esperar(() -> progreso.getVisibility() == View.GONE);
        } finally {
            StubServer.sinJson("verSolicitudesRelaciones", false);
        }
    }

    @Test
    public void sugerenciasDelInicioLlevanAlPerfilDondeSeEnviaLaSolicitud() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");

        // home: the suggestion cards (newest users first) and the "see more" link
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        // The home content is the fragment in principal_fragment; the suggestion cards and the
        // see-more link are inside its view.
        Fragment home = principal.getSupportFragmentManager().findFragmentById(R.id.principal_fragment);
        RecyclerView tarjetas = home.getView().findViewById(R.id.home_sugerencias_recycler);
        Servidor.esperar(() -> tarjetas.getAdapter() != null);
        // Beto, registered after Ana, is expected on the first card, as the newest user.
        fila(tarjetas, 0).findViewById(R.id.sugerencia_usuario_cardView).performClick();
        perfilAbierto(principal, SugerenciaUsuarioAdapter.EXTRA_SUGERENCIA_DATOS, beto);
        home.getView().findViewById(R.id.home_sugerencias_mas).performClick();
        // The intent that the see-more link starts is reused to build the suggestions screen.
        Intent mas = shadowOf(principal).getNextStartedActivity();
        assertEquals(SugerenciasAgregarActivity.class.getName(), mas.getComponent().getClassName());

        SugerenciasAgregarActivity sugerencias = Robolectric.buildActivity(SugerenciasAgregarActivity.class, mas).setup().get();
        RecyclerView lista = sugerencias.findViewById(R.id.sugerencias_agregar_recycler);
        Servidor.esperar(() -> lista.getAdapter().getItemCount() > 1);
        View primera = fila(lista, 0);
        // Row 0 of the full list is Beto again, shown by username rather than by full name.
        assertEquals(beto.getString("username"), texto(primera, R.id.sugerencia_agregar_username));
        primera.performClick();
        Intent intent = perfilAbierto(sugerencias, SugerenciaAgregarAdapter.EXTRA_SUGERENCIA_AGREGAR_DATOS, beto);

        // Builds the profile from the intent the suggestion row started, so the profile gets
        // exactly the data the list passed to it.
        UsuarioActivity perfil = Robolectric.buildActivity(UsuarioActivity.class, intent).setup().get();
        View agregar = perfil.findViewById(R.id.usuario_btn_agregar);
        // The add button appears only after the profile has loaded, so it is awaited before the
        // click.
        Servidor.esperar(() -> agregar.getVisibility() == View.VISIBLE);
        agregar.performClick();
        Servidor.esperar(() -> perfil.findViewById(R.id.usuario_btn_aceptado).getVisibility() == View.VISIBLE);
        // After the add click Beto's side sees the request as received, so the click reached the
        // server.
        assertEquals("PENDIENTE_RECIBIDO", RelacionesTest.estado(beto, ana));
    }

    @Test
    public void unaFilaDeSugerenciaRecicladaNoTomaLaFotoTardiaDeLaAnterior() throws Exception {
        Servidor.entrar(app, "Ana");
        // Two users give the list at least two rows for the cross-position photo check.
        Servidor.registrar("Beto");
        Servidor.registrar("Ciro");
        SugerenciasAgregarActivity sugerencias = Robolectric.buildActivity(SugerenciasAgregarActivity.class).setup().get();
        RecyclerView lista = sugerencias.findViewById(R.id.sugerencias_agregar_recycler);
        Servidor.esperar(() -> lista.getAdapter().getItemCount() >= 2);

        assertTrue(Servidor.fotoTardiaIgnorada(lista, 0, 1, R.id.sugerencia_agregar_foto));
    }

    @Test
    public void sugerenciasQueNoLleganComoJsonQuitanLaFilaDeCarga() throws Exception {
        Servidor.entrar(app, "Ana");
        StubServer.sinJson("verSugerencias", true);
        try {
            SugerenciasAgregarActivity sugerencias = Robolectric.buildActivity(SugerenciasAgregarActivity.class).setup().get();
            RecyclerView lista = sugerencias.findViewById(R.id.sugerencias_agregar_recycler);
            // Here the failed load is seen as the count dropping to 0 once the loading row is
            // removed, not as a progress bar hiding.
            Servidor.esperar(() -> lista.getAdapter().getItemCount() == 0);
        } finally {
            StubServer.sinJson("verSugerencias", false);
        }
    }

    @Test
    public void bloqueadosSeDesbloqueanDesdeLaLista() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        // Ana blocks Beto on the server before the screen is built, so the first load lists him.
        Servidor.postComo(ana, "bloquearRelacion", "id_usuario", beto.getString("id_usuario"));

        BloqueosActivity bloqueos = Robolectric.buildActivity(BloqueosActivity.class).setup().get();
        RecyclerView lista = bloqueos.findViewById(R.id.bloqueos_recycler);
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 1);
        View deBeto = fila(lista, 0);
        assertEquals(beto.getString("username"), texto(deBeto, R.id.bloqueo_username));
        // Tapping the row opens the profile; the unblock button inside the row is a separate
        // target.
        deBeto.performClick();
        perfilAbierto(bloqueos, BloqueoAdapter.EXTRA_BLOQUEO_DATOS, beto);

        View desbloquear = deBeto.findViewById(R.id.bloqueo_desbloquear);
        desbloquear.performClick();
        // Unblocking asks for confirmation first; the latest dialog is that one, and its positive
        // button sends the request.
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Servidor.esperar(() -> desbloquear.getVisibility() == View.GONE);
        assertTrue(!dialogo.isShowing());
        // After unblocking, the relation reads ELIMINADO from Ana's side.
        assertEquals("ELIMINADO", RelacionesTest.estado(ana, beto));
    }

    @Test
    public void unUsuarioDesbloqueadoNoPasaSuBotonOcultoALaFilaReciclada() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        Servidor.postComo(ana, "bloquearRelacion", "id_usuario", Servidor.registrar("Beto").getString("id_usuario"));
        Servidor.postComo(ana, "bloquearRelacion", "id_usuario", Servidor.registrar("Ciro").getString("id_usuario"));
        BloqueosActivity bloqueos = Robolectric.buildActivity(BloqueosActivity.class).setup().get();
        RecyclerView lista = bloqueos.findViewById(R.id.bloqueos_recycler);
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 2);
        // Unblocks position 0, then checks that a fresh holder bound to 0 keeps the button hidden
        // and that the unblocked holder rebound to 1 shows it again.
        View desbloqueado = fila(lista, 0);
        desbloqueado.findViewById(R.id.bloqueo_desbloquear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Servidor.esperar(() -> desbloqueado.findViewById(R.id.bloqueo_desbloquear).getVisibility() == View.GONE);

        RecyclerView.Adapter adapter = lista.getAdapter();
        RecyclerView.ViewHolder otra = adapter.createViewHolder(lista, adapter.getItemViewType(0));
        adapter.bindViewHolder(otra, 0);
        assertEquals(View.GONE, otra.itemView.findViewById(R.id.bloqueo_desbloquear).getVisibility());
        adapter.bindViewHolder(lista.getChildViewHolder(desbloqueado), 1);
        assertEquals(View.VISIBLE, desbloqueado.findViewById(R.id.bloqueo_desbloquear).getVisibility());
        assertTrue(Servidor.fotoTardiaIgnorada(lista, 0, 1, R.id.bloqueo_foto));
    }

    @Test
    public void bloqueadosQueNoLleganComoJsonTerminanLaCarga() throws Exception {
        Servidor.entrar(app, "Ana");
        // Same pattern as for requests: set before the build, reset in finally whatever happens.
        StubServer.sinJson("verUsuariosBloqueados", true);
        try {
            BloqueosActivity bloqueos = Robolectric.buildActivity(BloqueosActivity.class).setup().get();
            View progreso = bloqueos.findViewById(R.id.bloqueos_progressBar);
            Servidor.esperar(() -> progreso.getVisibility() == View.GONE);
        } finally {
            StubServer.sinJson("verUsuariosBloqueados", false);
        }
    }

    @Test
    public void buscadorPorPersonasYPorCarrerasAbreLosPerfiles() throws Exception {
        Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        // The career text includes Beto's username, so searching it by career matches only him.
        String carrera = "Geología " + beto.getString("username");
        Servidor.postComo(beto, "cambiarDescripcion", "descripcion", carrera);

        BuscadorActivity buscador = Robolectric.buildActivity(BuscadorActivity.class).setup().get();
        // The search box is the action view of the toolbar's search menu item.
        SearchView searchView = (SearchView) ((Toolbar) buscador.findViewById(R.id.buscador_toolbar)).getMenu()
                .findItem(R.id.buscador_menu_search).getActionView();
        RecyclerView lista = buscador.findViewById(R.id.buscador_recyclerView);

        searchView.setQuery(beto.getString("username"), false);
        // Advances the main looper's clock 500 ms so that timed work posted by the text change
        // runs; every setQuery in these tests is followed by such an idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Before the first results the list may have no adapter yet, hence the null check.
        Servidor.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1);
        View fila = fila(lista, 0);
        assertEquals("Beto Prueba", texto(fila, R.id.busqueda_nombre));
        fila.performClick();
        perfilAbierto(buscador, BusquedaAdapter.EXTRA_BUSQUEDA_DATOS, beto);

        // blank text clears the results without asking the server
        searchView.setQuery("   ", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // No wait is used: right after the idle the list is already empty.
        assertEquals(0, lista.getAdapter().getItemCount());

        // careers tab: the text is cleared and the search is by career
        TabLayout tabs = buscador.findViewById(R.id.buscador_tabLayout);
        // Selecting tab 1 must empty the query before the career search starts.
        tabs.getTabAt(1).select();
        assertEquals("", searchView.getQuery().toString());
        searchView.setQuery(carrera, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The career search for Beto's text yields exactly one row, and that row again opens his
        // profile.
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 1);
        fila(lista, 0).performClick();
        perfilAbierto(buscador, BusquedaAdapter.EXTRA_BUSQUEDA_DATOS, beto);
    }

    @Test
    public void borrarElTextoOCambiarDePestanaDescartaLaBusquedaEnCurso() throws Exception {
        Servidor.entrar(app, "Ana");
        Servidor.registrar("Yago");
        BuscadorActivity buscador = Robolectric.buildActivity(BuscadorActivity.class).setup().get();
        SearchView searchView = (SearchView) ((Toolbar) buscador.findViewById(R.id.buscador_toolbar)).getMenu()
                .findItem(R.id.buscador_menu_search).getActionView();
        RecyclerView lista = buscador.findViewById(R.id.buscador_recyclerView);
        TabLayout tabs = buscador.findViewById(R.id.buscador_tabLayout);
        // Records every StringRequest queued on the app's Volley queue, so the test can keep hold
        // of the search it just started.
        RequestQueue cola = MySingletonVolley.getInstance(app).getRequestQueue();
        // A synchronized list, since Volley reports request events from its own threads as well as
        // from the caller.
        List<Request<?>> pedidas = Collections.synchronizedList(new ArrayList<>());
        RequestQueue.RequestEventListener oyente = (request, evento) -> {
            if (evento == RequestQueue.RequestEvent.REQUEST_QUEUED && request instanceof StringRequest) pedidas.add(request);
        };
        cola.addRequestEventListener(oyente);
        try {
            // The same check is made twice: paso 0 drops the search by clearing the text, paso 1
            // by switching tab.
            for (int paso = 0; paso < 2; paso++) {
                Request<?> busqueda;
                // the server holds its answer until the text is cleared (paso 0) or the tab changes (paso 1)
                synchronized (Db.class) {
                    searchView.setQuery("Yago", false);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    // The last StringRequest queued is taken to be the search the query just sent.
                    busqueda = pedidas.get(pedidas.size() - 1);
                    if (paso == 0) {
                        searchView.setQuery("", false);
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                    } else {
                        tabs.getTabAt(1).select();
                    }
                }
                // Once the lock is released the request ends up either canceled or answered; the
                // checks below must hold in both cases, since a late answer must not fill the
                // list.
                Servidor.esperar(() -> busqueda.isCanceled() || busqueda.hasHadResponseDelivered());
                // The short sleep and the idle let a delivery posted from a Volley thread reach
                // the main thread before the list is checked.
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                assertEquals(0, lista.getAdapter().getItemCount());
                assertEquals(View.GONE, buscador.findViewById(R.id.buscador_progressBar).getVisibility());
            }
        } finally {
            // Removed in finally so the listener stops collecting requests after this test, even
            // when an assert fails.
            cola.removeRequestEventListener(oyente);
        }
    }

    @Test
    public void unaFilaRecicladaNoTomaLaFotoTardiaDeSuBusquedaAnterior() throws Exception {
        Servidor.entrar(app, "Ana");
        Servidor.registrar("Xenia");
        // Registers the same name twice so one search returns at least two rows.
        Servidor.registrar("Xenia");
        BuscadorActivity buscador = Robolectric.buildActivity(BuscadorActivity.class).setup().get();
        SearchView searchView = (SearchView) ((Toolbar) buscador.findViewById(R.id.buscador_toolbar)).getMenu()
                .findItem(R.id.buscador_menu_search).getActionView();
        RecyclerView lista = buscador.findViewById(R.id.buscador_recyclerView);
        searchView.setQuery("Xenia", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Servidor.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() >= 2);

        assertTrue(Servidor.fotoTardiaIgnorada(lista, 0, 1, R.id.busqueda_foto));
    }
}
