/*
 * Tests the profile tab of PrincipalActivity against the stub server. abrirPerfil builds the
 * activity, selects the profile item and returns the UsuarioFragment. It also stores the activity
 * and its controller in fields that siguientePantalla and the lifecycle calls use, so every test
 * calls it before them. The fragment holds a ViewPager whose first tab lists posts and second
 * lists relations. pestana and lista reach those tabs by position, and pestanaRestaurada finds a
 * tab through the child fragment manager after a recreation. Other screens are checked through the
 * shadow's started-intent queue, and failures are set up with StubServer.sinJson or by editing Db.
 */
package app.condi.app.condi;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.Db;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The own profile (PrincipalActivity's profile tab): data, posts, relations, description, photo, menu. */
@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by abrirPerfil, and fetched again after a recreate because the controller then holds a
     * new activity instance.
     */
    private PrincipalActivity principal;
    /**
     * Kept so a test can later recreate or destroy the same activity.
     */
    private ActivityController<PrincipalActivity> controlador;

    /**
     * setup() plus idleMainLooper after selecting the item lets the fragment change commit before
     * findFragmentById. The cast fails if anything other than a UsuarioFragment is shown.
     */
    private UsuarioFragment abrirPerfil() {
        controlador = Robolectric.buildActivity(PrincipalActivity.class).setup();
        principal = controlador.get();
        BottomNavigationView navigation = principal.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_perfil);
        ShadowLooper.idleMainLooper();
        return (UsuarioFragment) principal.getSupportFragmentManager().findFragmentById(R.id.principal_fragment);
    }

    private static View pestana(UsuarioFragment perfil, int posicion) {
        ViewPager pager = perfil.getView().findViewById(R.id.usuario_viewPager);
        // getView() is null unless the fragment getItem returns is the one attached to the pager.
        // After a recreation the tests therefore use pestanaRestaurada instead.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(posicion).getView();
    }

    private static RecyclerView lista(UsuarioFragment perfil, int posicion) {
        return pestana(perfil, posicion).findViewById(R.id.usuario_recyclerView);
    }

    /** The tab of that class as the fragment manager holds it (also after a recreation). */
    private static <T extends Fragment> T pestanaRestaurada(UsuarioFragment perfil, Class<T> clase) {
        // Returns the first attached child fragment of that class. The AssertionError names the
        // class when none is found.
        for (Fragment f : perfil.getChildFragmentManager().getFragments()) {
            if (clase.isInstance(f)) return clase.cast(f);
        }
        throw new AssertionError("no " + clase.getSimpleName());
    }

    /** The next screen started for a result, past the permission prompts. */
    private ShadowActivity.IntentForResult siguientePantalla() {
        ShadowActivity.IntentForResult r;
        do {
            // Permission prompts come through this queue as intents with the REQUEST_PERMISSIONS
            // action. The loop skips them and returns null once the queue is empty.
            r = shadowOf(principal).getNextStartedActivityForResult();
        } while (r != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction()));
        return r;
    }

    @Test
    public void perfilPropioConPublicacionesRelacionesDescripcionYMenu() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        // Eleven posts are one more than a page, which leaves exactly one post for the second
        // page.
        for (int i = 1; i <= 11; i++) Servidor.postComo(ana, "usuPublicar", "texto", "Nota " + i);
        JSONObject beto = Servidor.registrar("Beto");
        Servidor.postComo(beto, "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        // The request is sent by the second user and accepted by the first, giving the single row
        // the relations tab must show.
        Servidor.postComo(ana, "aceptarRelacion", "id_usuario", beto.getString("id_usuario"));

        UsuarioFragment perfil = abrirPerfil();
        View v = perfil.getView();
        assertEquals("Ana Prueba", ((TextView) v.findViewById(R.id.usuario_nombre)).getText().toString());
        // The full name goes in the header view, while the action bar title is the username.
        assertEquals(ana.getString("username"), principal.getSupportActionBar().getTitle());

        // posts: the "PUBLICAR" row and a first page of 10; scrolling to the bottom brings the 11th
        RecyclerView publicaciones = lista(perfil, 0);
        Servidor.esperar(() -> publicaciones.getAdapter().getItemCount() == 11);
        NestedScrollView scroll = pestana(perfil, 0).findViewById(R.id.usuario_nestedScrollView);
        // The scroll view is measured and laid out at a fixed 1000x500, so it has a height to
        // scroll in. NestedScrollView.scrollTo clamps the huge y to the bottom edge, and that must
        // start the second page.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 1000, 500);
        scroll.scrollTo(0, 100000);
        Servidor.esperar(() -> publicaciones.getAdapter().getItemCount() == 12);

        // relations: Beto, whose row opens his profile
        RecyclerView relaciones = lista(perfil, 1);
        Servidor.esperar(() -> relaciones.getAdapter().getItemCount() == 1);
        // A RecyclerView has no child views until it is laid out. measure(0, 0) passes UNSPECIFIED
        // specs, then layout binds the first row so getChildAt(0) is not null.
        relaciones.measure(0, 0);
        relaciones.layout(0, 0, 1000, 2000);
        View fila = relaciones.getChildAt(0);
        assertEquals(beto.getString("username"), ((TextView) fila.findViewById(R.id.relacion_username)).getText().toString());
        fila.performClick();
        Intent abierto = shadowOf(principal).getNextStartedActivity();
        assertEquals(UsuarioActivity.class.getName(), abierto.getComponent().getClassName());
        // The clicked row passes the relation as JSON under EXTRA_RELACION_DATOS. Decoding it with
        // Gson checks that it carries the other user's id.
        Relacion relacion = new Gson().fromJson(abierto.getStringExtra(RelacionAdapter.EXTRA_RELACION_DATOS), Relacion.class);
        assertEquals(beto.getString("id_usuario"), relacion.getId_usuario());

        // description: "add" shows the field, the button sends it, the text replaces the field
        TextView agregar = v.findViewById(R.id.usuario_agregarDescripcion);
        TextView descripcion = v.findViewById(R.id.usuario_descripcion);
        assertEquals(View.VISIBLE, agregar.getVisibility());
        agregar.performClick();
        ((EditText) v.findViewById(R.id.usuario_descripcion_et)).setText("Estudio física");
        v.findViewById(R.id.usuario_descripcion_btn).performClick();
        Servidor.esperar(() -> descripcion.getVisibility() == View.VISIBLE);
        assertEquals("Estudio física", descripcion.getText().toString());
        assertEquals(View.GONE, agregar.getVisibility());
        // The new description must reach three places: the header view, the server's copy and the
        // locally stored session details.
        assertEquals("Estudio física", Servidor.postComo(ana, "verPerfilActualizado").getJSONObject("usuario").getString("descripcion"));
        assertEquals("Estudio física", new SessionManager(app).getUserDetails().get("descripcion"));

        // menu
        perfil.onOptionsItemSelected(new RoboMenuItem(R.id.usuario_menu_settings));
        assertEquals(SettingsActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());
        perfil.onOptionsItemSelected(new RoboMenuItem(R.id.usuario_menu_archivo));
        assertEquals(PublicacionesArchivadasActivity.class.getName(), shadowOf(principal).getNextStartedActivity().getComponent().getClassName());

        // changing the photo without the storage permission: refused, it tells why and opens nothing
        v.findViewById(R.id.usuario_imagePerfil).performClick();
        v.findViewById(R.id.usuario_imagePerfilCambiar).performClick();
        ShadowActivity.PermissionsRequest pedido = shadowOf(principal).getLastRequestedPermission();
        // Denying it with the request's own code must show the profile permission error toast.
        principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.profile_permission_error), ShadowToast.getTextOfLatestToast());
        // Drains every started intent and checks that none is a chooser, so no picker opened after
        // the refusal.
        for (Intent i; (i = shadowOf(principal).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_CHOOSER, i.getAction());
        }
    }

    @Test
    public void deslizarHaciaAbajoTraeLosDatosActualesDelServidor() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        UsuarioFragment perfil = abrirPerfil();
        View v = perfil.getView();
        TextView descripcion = v.findViewById(R.id.usuario_descripcion);
        // No description has been set yet, so the view starts hidden.
        assertEquals(View.GONE, descripcion.getVisibility());
        // changed meanwhile on another device
        Servidor.postComo(ana, "cambiarDescripcion", "descripcion", "Cambiada en otro lado");

        SwipeRefreshLayout swipe = v.findViewById(R.id.usuario_swipeRefresh);
        // Refresh must be enabled on the profile tab. The pull must fetch the server's
        // description, save it in the session and stop the spinner.
        assertTrue(swipe.isEnabled());
        Servidor.refrescar(swipe);
        Servidor.esperar(() -> descripcion.getVisibility() == View.VISIBLE);
        assertEquals("Cambiada en otro lado", descripcion.getText().toString());
        assertEquals("Cambiada en otro lado", new SessionManager(app).getUserDetails().get("descripcion"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void cambiaLaFotoConGaleriaRecorteYSubida() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        UsuarioFragment perfil = abrirPerfil();
        View v = perfil.getView();
        ImageView imagen = v.findViewById(R.id.usuario_imagePerfil);
        // Waits for the current photo so that antes holds a drawable to compare with the one shown
        // after the upload.
        Servidor.esperar(() -> imagen.getDrawable() != null);
        Object antes = imagen.getDrawable();
        imagen.performClick();
        View cambiar = v.findViewById(R.id.usuario_imagePerfilCambiar);
        assertEquals(View.VISIBLE, cambiar.getVisibility());
        cambiar.performClick();

        // the storage prompt; the user allows it and the gallery opens
        ShadowActivity.PermissionsRequest pedido = shadowOf(principal).getLastRequestedPermission();
        // The permission is granted in the shadow application before the result is delivered, so
        // any later permission check by the screen also passes.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, pedido.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        principal.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult galeria = siguientePantalla();
        // The gallery opens through a chooser, and the ACTION_PICK intent it wraps sits in
        // EXTRA_INTENT.
        Intent elegir = galeria.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, elegir.getAction());

        // a picture is picked, the crop screen opens for it and hands back its square output file
        Uri elegida = Uri.parse("content://media/external/images/media/7");
        // receiveResult returns the picked content URI to the activity as the gallery's answer.
        // The crop screen must then open on that same URI.
        shadowOf(principal).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(elegida));
        ShadowActivity.IntentForResult recorte = siguientePantalla();
        assertEquals(CropImageActivity.class.getName(), recorte.intent.getComponent().getClassName());
        assertEquals(elegida, recorte.intent.getData());
        // The test writes a 40x40 red JPEG to the output file the crop intent names, then returns
        // that URI as the crop result, so the upload has a real image file to read.
        Uri salida = recorte.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap cuadrado = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        new Canvas(cuadrado).drawColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(salida.getPath()))) {
            cuadrado.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(principal).receiveResult(recorte.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, salida));

        // uploaded; the screen fetches the stored copy back from the path the server answered
        View progreso = v.findViewById(R.id.usuario_imageProgressBar);
        // The image progress bar shows during the upload and hides when it ends. No toast
        // afterwards means no error message was shown.
        assertEquals(View.VISIBLE, progreso.getVisibility());
        Servidor.esperar(() -> progreso.getVisibility() == View.GONE);
        assertNull(ShadowToast.getTextOfLatestToast());
        String foto = Servidor.postComo(ana, "verPerfilActualizado").getJSONObject("usuario").getString("foto");
        // The server's photo path must differ from the one given at login and match the session's
        // stored copy, and the image view's drawable must be replaced.
        assertNotEquals(ana.getString("foto"), foto);
        assertEquals(foto, new SessionManager(app).getUserDetails().get("foto"));
        assertNotEquals(antes, imagen.getDrawable());
    }

    @Test
    public void unaRespuestaIlegibleNoTrabaElPerfilNiSusPestanas() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        Servidor.postComo(ana, "usuPublicar", "texto", "Nota");
        JSONObject beto = Servidor.registrar("Beto");
        Servidor.postComo(beto, "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        Servidor.postComo(ana, "aceptarRelacion", "id_usuario", beto.getString("id_usuario"));
        // All three endpoints answer unreadably during both the first load and the pull, so the
        // header, posts and relations each meet a bad reply.
        String[] endpoints = {"verPerfilActualizado", "verUsuarioPublicaciones", "verUsuarioRelaciones"};
        UsuarioFragment perfil;
        SwipeRefreshLayout swipe;
        try {
            for (String endpoint : endpoints) StubServer.sinJson(endpoint, true);
            perfil = abrirPerfil();
            swipe = perfil.getView().findViewById(R.id.usuario_swipeRefresh);
            Servidor.refrescar(swipe);
            ProgressBar publicando = pestana(perfil, 0).findViewById(R.id.usuario_progressBar);
            ProgressBar relacionando = pestana(perfil, 1).findViewById(R.id.usuario_progressBar);
            // the header, posts and relations all end their load
            Servidor.esperar(() -> !swipe.isRefreshing() && publicando.getVisibility() == View.GONE
                    && relacionando.getVisibility() == View.GONE);
        } finally {
            // Normal answers are restored even if the wait fails, so the next pull and later tests
            // get JSON again.
            for (String endpoint : endpoints) StubServer.sinJson(endpoint, false);
        }

        // the next pull loads everything
        Servidor.postComo(ana, "cambiarDescripcion", "descripcion", "Nueva");
        Servidor.refrescar(swipe);
        TextView descripcion = perfil.getView().findViewById(R.id.usuario_descripcion);
        // After the bad answers, this pull must show the new description, 2 items in posts (the
        // "PUBLICAR" row plus one post) and 1 relation.
        Servidor.esperar(() -> "Nueva".contentEquals(descripcion.getText()) && lista(perfil, 0).getAdapter().getItemCount() == 2
                && lista(perfil, 1).getAdapter().getItemCount() == 1);
    }

    @Test
    public void unaFilaRecicladaDeRelacionesNoTomaLaFotoTardia() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        for (String nombre : new String[]{"Beto", "Ciro"}) {
            JSONObject otro = Servidor.registrar(nombre);
            Servidor.postComo(otro, "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
            Servidor.postComo(ana, "aceptarRelacion", "id_usuario", otro.getString("id_usuario"));
        }
        UsuarioFragment perfil = abrirPerfil();
        RecyclerView relaciones = lista(perfil, 1);
        Servidor.esperar(() -> relaciones.getAdapter().getItemCount() == 2);

        // fotoTardiaIgnorada is given positions 0 and 1 and the row's photo view id, and must
        // return true for this two-row relations list.
        assertTrue(Servidor.fotoTardiaIgnorada(relaciones, 0, 1, R.id.relacion_foto));
    }

    @Test
    public void trasRecrearLaPantallaDeslizarRefrescaLasPestanasQueSeVen() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        abrirPerfil();
        // recreate destroys and rebuilds the activity from its saved state, so the activity and
        // the fragment are fetched again. The posts tab is found through the child fragment
        // manager, not through the pager adapter.
        controlador.recreate();
        principal = controlador.get();
        UsuarioFragment perfil = (UsuarioFragment) principal.getSupportFragmentManager().findFragmentById(R.id.principal_fragment);
        View publicaciones = pestanaRestaurada(perfil, UsuarioPublicacionesFragment.class).getView();
        ProgressBar progreso = publicaciones.findViewById(R.id.usuario_progressBar);
        // Waits for the restored posts tab to finish its first load before a new post is made, so
        // the refresh result cannot mix with that load.
        Servidor.esperar(() -> progreso.getVisibility() == View.GONE);

        Servidor.postComo(ana, "usuPublicar", "texto", "Nota nueva");
        Servidor.refrescar(perfil.getView().findViewById(R.id.usuario_swipeRefresh));
        RecyclerView lista = publicaciones.findViewById(R.id.usuario_recyclerView);
        // the "PUBLICAR" row and the new post
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 2);
    }

    @Test
    public void salirDelPerfilConLaDescripcionEnCaminoNoFallaSiElServidorLaRechaza() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        UsuarioFragment perfil = abrirPerfil();
        View v = perfil.getView();
        RequestQueue cola = MySingletonVolley.getInstance(app).getRequestQueue();
        // Every queued request is cancelled before the listener is added, so only requests made
        // from here on are recorded.
        cola.cancelAll(r -> true);
        // Volley may call the listener from a thread other than the test's, so the list is
        // synchronized.
        List<Request<?>> terminadas = Collections.synchronizedList(new ArrayList<>());
        RequestQueue.RequestEventListener oyente = (request, evento) -> {
            if (evento == RequestQueue.RequestEvent.REQUEST_FINISHED) terminadas.add(request);
        };
        cola.addRequestEventListener(oyente);
        try {
            // the session ends on the server, so the change is answered with an error
            Db.sessionForToken(ana.getString("session_token")).tokenValue = "otro";
            v.findViewById(R.id.usuario_agregarDescripcion).performClick();
            ((EditText) v.findViewById(R.id.usuario_descripcion_et)).setText("Hola");
            v.findViewById(R.id.usuario_descripcion_btn).performClick();
            // The activity is destroyed right after the send, so the error answer arrives when the
            // fragment is already detached. The wait ends once the cambiarDescripcion request
            // finishes, and the fragment must no longer be added.
            controlador.pause().stop().destroy();
            Servidor.esperar(() -> terminadas.stream().anyMatch(r -> r.getUrl().contains("cambiarDescripcion")));
            assertFalse(perfil.isAdded());
        } finally {
            cola.removeRequestEventListener(oyente);
        }
    }
}
