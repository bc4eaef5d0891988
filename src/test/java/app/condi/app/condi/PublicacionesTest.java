/*
 * Runs the home feed, the publish screen, the single-post screen and the archived-post list under
 * Robolectric, checking both the screens and what the server stores. A @Before logs in "Yo";
 * helpers create accepted relations, publish posts, read a post back as the server shows it to a
 * given user, and age posts by editing Db.PUBLICACIONES under the Db lock. Screen checks rely on
 * lista, which waits for a settled RecyclerView and rebuilds its rows, and on fila, which scrolls
 * to a position and returns the bound row view. apoyar taps a support button while holding the Db
 * lock, so the server's reply comes only after a second of looper time.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.Db;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed, publishing, one post, archived posts, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PublicacionesTest {

    /**
     * Compared with the adapters' getItemViewType values: these tests treat type 1 as the loading
     * row and type 2 as the empty-feed row.
     */
    private static final int TYPE_CARGANDO = 1, TYPE_HOME_VACIO = 2;

    /**
     * Set again before every test; the tests act as this user both on the server and in the app.
     */
    private JSONObject yo;

    @Before
    public void entrar() throws Exception {
        // The returned JSON is read below for id_usuario, username and session_token.
        yo = Servidor.entrar(RuntimeEnvironment.getApplication(), "Yo");
    }

    // ---- helpers

    private static String id(JSONObject u) throws Exception {
        return u.getString("id_usuario");
    }

    /** b asks a for a relation and a accepts it. */
    private static void conectar(JSONObject a, JSONObject b) throws Exception {
        // b sends the request and a accepts it; an accept that answers error true fails the test
        // right here.
        Servidor.postComo(b, "enviarRelacion", "id_usuario", id(a));
        assertFalse(Servidor.postComo(a, "aceptarRelacion", "id_usuario", id(b)).getBoolean("error"));
    }

    private static String publicar(JSONObject u, String texto) throws Exception {
        // Asks for get_json so the reply carries the new post, and returns its id_publicacion; a
        // reply without a publicacion object throws JSONException.
        return Servidor.postComo(u, "usuPublicar", "get_json", "true", "texto", texto, "opcion", "normal")
                .getJSONObject("publicacion").getString("id_publicacion");
    }

    /** The post as the server shows it to u, or its error. */
    private static JSONObject enServidor(JSONObject u, String autor, String idPublicacion) throws Exception {
        JSONObject r = Servidor.postComo(u, "verPublicacion", "id_usuario", autor, "id_publicacion", idPublicacion);
        // On error the whole reply is returned so a caller can read error_tipo; otherwise only the
        // publicacion object, with fields such as apoyado and apoyos.
        return r.getBoolean("error") ? r : r.getJSONObject("publicacion");
    }

    /** Moves a post's date back past the server's archive age. */
    private static void envejecer(String idPublicacion) {
        // Holding the Db lock keeps the server from reading the posts while a date is being
        // changed.
        synchronized (Db.class) {
            for (Db.Publicacion p : Db.PUBLICACIONES) {
                // Takes 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms, eight days, off the post's date;
                // an unknown id changes nothing.
                if (p.id.equals(idPublicacion)) p.fecha -= 8L * 24 * 60 * 60 * 1000;
            }
        }
    }

    private static PrincipalActivity principal() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class);
        return Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
    }

    /** The next started activity of the given class (others started meanwhile are skipped). */
    private static Intent siguiente(Activity activity, Class<?> clase) {
        Intent i;
        // Each call takes one intent off the queue, so the intents of other classes skipped here
        // are gone for later calls; an empty queue ends in the AssertionError below.
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            // Intents without a component are skipped, since getClassName would throw on them.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) return i;
        }
        throw new AssertionError("no " + clase.getSimpleName() + " started");
    }

    private static void layout(View rv) {
        // Exact 1000 × 3000 specs give the list a fixed viewport, so only the rows that fit inside
        // it get bound.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
    }

    /**
     * Waits until the list holds n rows and none is the loading row, then lays it out with fresh
     * rows: the feed sizes its cards from the list's width when they are made, and here the answer
     * can arrive before the window's first layout (on a device the first frame comes first).
     */
    private static RecyclerView lista(Activity activity, int idRecycler, int n) {
        Servidor.esperar(() -> {
            // When the screen has usuario_viewPager it is laid out on each poll, since the
            // RecyclerView looked up next may sit inside one of its pages.
            View pager = activity.findViewById(R.id.usuario_viewPager);
            if (pager != null) layout(pager);
            RecyclerView rv = activity.findViewById(idRecycler);
            // A count of n is not enough on its own, because the loading row may be one of those
            // rows, so cargando must also be false.
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() == n && !cargando(rv);
        });
        RecyclerView rv = activity.findViewById(idRecycler);
        layout(rv);
        // swapAdapter with true removes and recycles the current rows, and clearing the pool stops
        // those rows from being reused, so the layout that follows creates new holders at the
        // laid-out width.
        rv.swapAdapter(rv.getAdapter(), true);
        rv.getRecycledViewPool().clear();
        layout(rv);
        return rv;
    }

    private static boolean cargando(RecyclerView rv) {
        // Checks every position, so a loading row anywhere in the list counts, not only at its
        // end.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            if (rv.getAdapter().getItemViewType(i) == TYPE_CARGANDO) return true;
        }
        return false;
    }

    private static View fila(RecyclerView rv, int pos) {
        layout(rv);
        // scrollToPosition takes effect only on the next layout, hence the second layout before
        // the holder is looked up.
        rv.scrollToPosition(pos);
        layout(rv);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(pos);
        // A row still not bound after the scroll fails with its position in the message.
        assertNotNull("row " + pos, h);
        return h.itemView;
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /**
     * Taps the row's support button and waits for the server's answer (the button is enabled again).
     * The server is held for a second of the looper's clock, so the row's change animation ends
     * before the answer comes, as on a phone.
     */
    private static void apoyar(RecyclerView rv, int pos) {
        ImageButton btn = fila(rv, pos).findViewById(R.id.publicacion_btn_apoyar);
        // The server cannot answer while this lock is held, so the second of looper time runs
        // first; leaving the block lets the reply through.
        synchronized (Db.class) {
            btn.performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        // The button stays disabled from the tap until the reply, which is what the wait on
        // isEnabled below depends on.
        assertFalse(btn.isEnabled());
        Servidor.esperar(btn::isEnabled);
    }

    private static int icono(View fila) {
        ImageButton btn = fila.findViewById(R.id.publicacion_btn_apoyar);
        // Returns the resource id the button's drawable was created from, so tests can compare it
        // with ic_claps_yellow_24dp or ic_claps_white_24dp.
        return shadowOf(btn.getDrawable()).getCreatedFromResId();
    }

    // ---- home feed

    @Test
    public void j6FeedPaginaSugiereYApoya() throws Exception {
        JSONObject amigo = Servidor.registrar("Amiga");
        conectar(yo, amigo);
        String idPost = null;
        // Twelve posts, so "post 12", published last, leads the feed and idPost ends up holding
        // its id.
        for (int i = 1; i <= 12; i++) idPost = publicar(amigo, "post " + i);
        Servidor.registrar("Sugerida");

        PrincipalActivity p = principal();
        // The first page holds 10 of the 12 posts.
        RecyclerView rv = lista(p, R.id.home_recyclerHorizontal, 10);
        assertEquals("post 12", texto(fila(rv, 0), R.id.publicacion_contenido));

        // Suggestions come with the first page: people without a relation, not the connection.
        RecyclerView sug = p.findViewById(R.id.home_sugerencias_recycler);
        layout(sug);
        List<String> nombres = new ArrayList<>();
        // Reads only the cards laid out at this moment, that is, the list's children after the
        // layout above.
        for (int i = 0; i < sug.getChildCount(); i++) nombres.add(texto(sug.getChildAt(i), R.id.sugerencia_usuario_nombre));
        assertTrue(nombres.toString(), nombres.contains("Sugerida Prueba"));
        assertFalse(nombres.contains("Amiga Prueba"));

        // Scrolling to the end asks for the next page; the last page ends the paging.
        layout(rv);
        // Scrolling 100000 px reaches the end of the horizontal list and loads the next page: 10 +
        // 2 = 12 rows, with post 1 last at position 11.
        rv.scrollBy(100000, 0);
        rv = lista(p, R.id.home_recyclerHorizontal, 12);
        assertEquals("post 1", texto(fila(rv, 11), R.id.publicacion_contenido));
        fila(rv, 0);
        // Back at row 0, a second scroll to the end must not add rows, since the last page has
        // already been read.
        rv.scrollBy(100000, 0);
        assertEquals(12, rv.getAdapter().getItemCount());
        // Later pages leave the suggestions as they were.
        assertEquals(sug.getAdapter().getItemCount(), nombres.size());

        // Support and unsupport from the feed reach the server.
        apoyar(rv, 0);
        // One support shows "1"; after the unsupport the count shows as empty text, while the
        // server reports 0 apoyos.
        assertEquals("1", texto(fila(rv, 0), R.id.publicacion_apoyos));
        assertTrue(enServidor(yo, id(amigo), idPost).getBoolean("apoyado"));
        apoyar(rv, 0);
        assertEquals("", texto(fila(rv, 0), R.id.publicacion_apoyos));
        assertEquals(0, enServidor(yo, id(amigo), idPost).getInt("apoyos"));
    }

    @Test
    public void feedQueNoEsJsonTerminaLaCargaYLaRecargaLoMuestra() throws Exception {
        JSONObject amigo = Servidor.registrar("Vecina");
        conectar(yo, amigo);
        publicar(amigo, "hola");
        PrincipalActivity p;
        StubServer.sinJson("verPublicacionesFeed", true);
        try {
            p = principal();
            // String.valueOf turns a missing toast into "null", so the check stays false instead
            // of throwing until the toast with StubServer.PAGINA_SIN_JSON shows.
            Servidor.esperar(() -> StubServer.PAGINA_SIN_JSON.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        } finally {
            StubServer.sinJson("verPublicacionesFeed", false);
        }
        // The progress bar is hidden after the failed load; the refresh below runs with the flag
        // already off, so it loads the single post and stops the spinner.
        assertEquals(View.GONE, p.findViewById(R.id.home_progressBar).getVisibility());
        SwipeRefreshLayout swipe = p.findViewById(R.id.home_swipeRefresh);
        Servidor.refrescar(swipe);
        assertEquals("hola", texto(fila(lista(p, R.id.home_recyclerHorizontal, 1), 0), R.id.publicacion_contenido));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void sugerenciaRecicladaNoTomaLaFotoTardiaDeOtra() throws Exception {
        Servidor.registrar("Propuesta");
        // Two registered users give the suggestion list the two cards the check needs.
        Servidor.registrar("Sugerido");
        PrincipalActivity p = principal();
        RecyclerView sug = p.findViewById(R.id.home_sugerencias_recycler);
        Servidor.esperar(() -> sug.getAdapter() != null && sug.getAdapter().getItemCount() >= 2);
        assertTrue(Servidor.fotoTardiaIgnorada(sug, 0, 1, R.id.sugerencia_usuario_foto));
    }

    /** Clicks a feed row and answers the post screen it opens. */
    private static PublicacionActivity clic(View fila, Activity desde) {
        // siguiente skips any other activity the click may have started before the post screen.
        fila.performClick();
        Intent i = siguiente(desde, PublicacionActivity.class);
        return Robolectric.buildActivity(PublicacionActivity.class, i).setup().get();
    }

    @Test
    public void feedApoyoRepetidoSeQuedaYPublicacionEliminadaSeRevierte() throws Exception {
        JSONObject amigo = Servidor.registrar("Amigo");
        conectar(yo, amigo);
        String borrada = publicar(amigo, "se borrara");
        String apoyada = publicar(amigo, "ya apoyada");
        PrincipalActivity p = principal();
        // Both posts are in the feed: apoyada, published last, is row 0 and borrada is row 1.
        RecyclerView rv = lista(p, R.id.home_recyclerHorizontal, 2);

        // Meanwhile the support landed from elsewhere and the other post was deleted.
        Servidor.postComo(yo, "apoyar", "usuario", id(amigo), "publicacion", apoyada);
        Servidor.postComo(amigo, "eliminarPublicacion", "id_publicacion", borrada);
        // Cleared so the toast checks below see only the toasts caused by the two taps.
        ShadowToast.reset();

        // Supporting a post that is already supported keeps the count at 1 and the yellow icon,
        // shows no error toast, and the server still counts one support.
        apoyar(rv, 0);
        assertEquals("1", texto(fila(rv, 0), R.id.publicacion_apoyos));
        assertEquals(R.drawable.ic_claps_yellow_24dp, icono(fila(rv, 0)));
        assertFalse(ShadowToast.showedToast(p.getString(R.string.publicacion_error_default)));
        assertEquals(1, enServidor(yo, id(amigo), apoyada).getInt("apoyos"));

        // Supporting the deleted post is refused: the row goes back to an empty count and the
        // white icon, and the default error toast shows.
        apoyar(rv, 1);
        assertEquals("", texto(fila(rv, 1), R.id.publicacion_apoyos));
        assertEquals(R.drawable.ic_claps_white_24dp, icono(fila(rv, 1)));
        assertTrue(ShadowToast.showedToast(p.getString(R.string.publicacion_error_default)));
    }

    @Test
    public void perfilQuitarApoyoAPublicacionEliminadaSeRevierte() throws Exception {
        String mia = publicar(yo, "mia");
        Servidor.postComo(yo, "apoyar", "usuario", id(yo), "publicacion", mia);
        // The post is already supported by its own author before the screen loads.
        PrincipalActivity p = principal();
        ((BottomNavigationView) p.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_perfil);
        // The profile list starts with a publish row, so the single post is at position 1 and the
        // count is 2.
        RecyclerView rv = lista(p, R.id.usuario_recyclerView, 2);

        // Meanwhile the post was deleted elsewhere: the refused unsupport gives the support back.
        Servidor.postComo(yo, "eliminarPublicacion", "id_publicacion", mia);
        ShadowToast.reset();
        // The refused unsupport gives the row back its count of 1 and the yellow icon.
        apoyar(rv, 1);
        assertEquals("1", texto(fila(rv, 1), R.id.publicacion_apoyos));
        assertEquals(R.drawable.ic_claps_yellow_24dp, icono(fila(rv, 1)));
        assertTrue(ShadowToast.showedToast(p.getString(R.string.publicacion_error_default)));
    }

    @Test
    public void perfilFilaRecicladaNoTomaLaFotoTardiaDeOtraPublicacion() throws Exception {
        publicar(yo, "una");
        publicar(yo, "otra");
        PrincipalActivity p = principal();
        ((BottomNavigationView) p.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_perfil);
        // Position 0 is the publish row; positions 1 and 2 are the two posts compared by the photo
        // check.
        RecyclerView rv = lista(p, R.id.usuario_recyclerView, 3);
        assertTrue(Servidor.fotoTardiaIgnorada(rv, 1, 2, R.id.publicacion_autor_foto));
    }

    @Test
    public void sesionCerradaVuelveAlLogin() throws Exception {
        // A copy of yo's JSON with session_token set to "cerrada" is stored as the session, so the
        // app starts with a token the server does not know.
        JSONObject cerrada = new JSONObject(yo.toString()).put("session_token", "cerrada");
        Servidor.guardarSesion(RuntimeEnvironment.getApplication(), cerrada, "1");
        SessionManager sesion = new SessionManager(RuntimeEnvironment.getApplication());

        PrincipalActivity p = principal();
        // Waits until the app has logged the session out, then checks the login screen was started
        // with FLAG_ACTIVITY_CLEAR_TASK, which clears the back stack.
        Servidor.esperar(() -> !sesion.isLoggedIn());
        Intent login = siguiente(p, LoginActivity.class);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---- publish

    @Test
    public void j7PublicaEtiquetandoUnaConexion() throws Exception {
        JSONObject amigo = Servidor.registrar("Etiquetada");
        conectar(yo, amigo);
        // Pendiente has only sent a request, so the tag search must leave them out and list
        // Etiquetada alone.
        JSONObject pendiente = Servidor.registrar("Pendiente");
        Servidor.postComo(pendiente, "enviarRelacion", "id_usuario", id(yo));

        PrincipalActivity p = principal();
        // With no posts yet the feed holds a single row before the publish link is tapped.
        lista(p, R.id.home_recyclerHorizontal, 1);
        p.findViewById(R.id.home_linearLayout_publicar).performClick();
        PublicarActivity publicar = Robolectric.buildActivity(PublicarActivity.class, siguiente(p, PublicarActivity.class)).setup().get();
        EditText et = publicar.findViewById(R.id.publicar_et);
        Button enviar = publicar.findViewById(R.id.publicar_button);

        // Only blanks: refused on the device.
        et.setText("   ");
        // Blank text is refused on the device with a toast, and the send button stays enabled.
        enviar.performClick();
        assertEquals(publicar.getString(R.string.publicar_error_et_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(enviar.isEnabled());

        // Tagging: the search lists accepted relations only and hands the chosen one back.
        et.setText("Hola");
        // The tag menu item starts the search for a result with ETIQUETAR_USUARIO_REQUEST.
        shadowOf(publicar).clickMenuItem(R.id.publicar_menu_etiquetar);
        ShadowActivity.IntentForResult pedido = shadowOf(publicar).getNextStartedActivityForResult();
        assertEquals(PublicarActivity.ETIQUETAR_USUARIO_REQUEST, pedido.requestCode);
        PublicarBuscadorActivity buscador = Robolectric.buildActivity(PublicarBuscadorActivity.class, pedido.intent).setup().get();
        // Advances the looper 500 ms so the search's timed work runs before the wait on its
        // progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View progreso = buscador.findViewById(R.id.publicar_buscador_progressBar);
        Servidor.esperar(() -> progreso.getVisibility() == View.GONE);
        RecyclerView rv = buscador.findViewById(R.id.publicar_buscador_recycler);
        assertEquals(1, rv.getAdapter().getItemCount());
        fila(rv, 0).performClick();
        assertTrue(buscador.isFinishing());
        // The search's result code and intent are handed back to PublicarActivity by hand, after
        // which the text reads "Hola @" plus the username.
        shadowOf(publicar).receiveResult(pedido.intent, shadowOf(buscador).getResultCode(), shadowOf(buscador).getResultIntent());
        String contenido = "Hola @" + amigo.getString("username");
        assertEquals(contenido, et.getText().toString());

        enviar.performClick();
        // Sending finishes the screen and opens the new post, flagged with EXTRA_DESDE_PUBLICACION
        // and carried as Gson JSON.
        Servidor.esperar(publicar::isFinishing);
        Intent abierta = siguiente(publicar, PublicacionActivity.class);
        assertTrue(abierta.getBooleanExtra(PublicarActivity.EXTRA_DESDE_PUBLICACION, false));
        Publicacion nueva = new Gson().fromJson(abierta.getStringExtra(PublicarActivity.EXTRA_PUBLICACION_DATOS), Publicacion.class);
        assertEquals(contenido, nueva.getContenido());
        assertEquals(id(yo), nueva.getId_autor());

        // It shows in the feed and in the author's profile (after its "publish" row).
        PrincipalActivity p2 = principal();
        // A new PrincipalActivity reloads from the server, so the post shows without any refresh.
        assertEquals(contenido, texto(fila(lista(p2, R.id.home_recyclerHorizontal, 1), 0), R.id.publicacion_contenido));
        ((BottomNavigationView) p2.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_perfil);
        assertEquals(contenido, texto(fila(lista(p2, R.id.usuario_recyclerView, 2), 1), R.id.publicacion_contenido));
    }

    @Test
    public void etiquetarFilaRecicladaNoTomaLaFotoTardiaDeOtraConexion() throws Exception {
        conectar(yo, Servidor.registrar("Una"));
        // Two accepted relations give the tag search two rows for the photo check.
        conectar(yo, Servidor.registrar("Otra"));
        PublicarBuscadorActivity buscador = Robolectric.buildActivity(PublicarBuscadorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View progreso = buscador.findViewById(R.id.publicar_buscador_progressBar);
        Servidor.esperar(() -> progreso.getVisibility() == View.GONE);
        RecyclerView rv = buscador.findViewById(R.id.publicar_buscador_recycler);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertTrue(Servidor.fotoTardiaIgnorada(rv, 0, 1, R.id.busqueda_foto));
    }

    // ---- one post

    @Test
    public void j8VerApoyarYResponder() throws Exception {
        JSONObject autor = Servidor.registrar("Autora");
        conectar(yo, autor);
        String idPost = publicar(autor, "mira esto");
        PrincipalActivity p = principal();
        PublicacionActivity a = clic(fila(lista(p, R.id.home_recyclerHorizontal, 1), 0), p);
        TextView contenido = a.findViewById(R.id.publicacion_contenido);
        // The post screen loads its own content; waiting for the text makes sure that load has
        // finished.
        Servidor.esperar(() -> contenido.getText().toString().equals("mira esto"));
        // No delete item is shown on another author's post.
        assertNull(((Toolbar) a.findViewById(R.id.publicacion_toolbar)).getMenu().findItem(R.id.publicacion_menu_borrar));

        ImageButton btn = a.findViewById(R.id.publicacion_btn_apoyar);
        TextView apoyos = a.findViewById(R.id.publicacion_apoyos);
        // Each tap disables the button until the reply, so waiting on isEnabled keeps the two taps
        // apart.
        btn.performClick();
        Servidor.esperar(btn::isEnabled);
        assertEquals("1", apoyos.getText().toString());
        assertTrue(enServidor(yo, id(autor), idPost).getBoolean("apoyado"));
        btn.performClick();
        Servidor.esperar(btn::isEnabled);
        assertEquals("", apoyos.getText().toString());
        assertEquals(0, enServidor(yo, id(autor), idPost).getInt("apoyos"));

        // Reply opens the chat with the post serialized in EXTRA_PUBLICACION_DATOS, carrying its
        // id and its author.
        a.findViewById(R.id.publicacion_responder).performClick();
        Intent chat = siguiente(a, ChatMensajesActivity.class);
        Publicacion enviada = new Gson().fromJson(chat.getStringExtra(PublicacionActivity.EXTRA_PUBLICACION_DATOS), Publicacion.class);
        assertEquals(idPost, enviada.getId_publicacion());
        assertEquals(id(autor), enviada.getId_autor());
    }

    @Test
    public void j8ElAutorEliminaSuPublicacion() throws Exception {
        String idPost = publicar(yo, "me arrepiento");
        PrincipalActivity p = principal();
        PublicacionActivity a = clic(fila(lista(p, R.id.home_recyclerHorizontal, 1), 0), p);
        // On the author's own post the reply action is hidden and the delete item is present.
        assertEquals(View.GONE, a.findViewById(R.id.publicacion_responder).getVisibility());
        assertNotNull(((Toolbar) a.findViewById(R.id.publicacion_toolbar)).getMenu().findItem(R.id.publicacion_menu_borrar));

        // The menu item goes straight to onOptionsItemSelected; the positive button of the confirm
        // dialog sends the deletion.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.publicacion_menu_borrar));
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until some activity is started, since siguiente fails at once on an empty queue.
        Servidor.esperar(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent inicio = siguiente(a, PrincipalActivity.class);
        assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The server now answers the deleted post with error_tipo eliminado.
        assertEquals("eliminado", enServidor(yo, id(yo), idPost).getString("error_tipo"));

        // The feed is empty again: it shows its empty row and asks no further page.
        RecyclerView rv = lista(principal(), R.id.home_recyclerHorizontal, 1);
        assertEquals(TYPE_HOME_VACIO, rv.getAdapter().getItemViewType(0));
    }

    @Test
    public void pantallaApoyoRepetidoYPublicacionEliminada() throws Exception {
        JSONObject autor = Servidor.registrar("Autor");
        conectar(yo, autor);
        String idPost = publicar(autor, "hola");
        PrincipalActivity p = principal();
        View fila = fila(lista(p, R.id.home_recyclerHorizontal, 1), 0);
        PublicacionActivity a = clic(fila, p);
        TextView apoyos = a.findViewById(R.id.publicacion_apoyos);
        Servidor.esperar(() -> ((TextView) a.findViewById(R.id.publicacion_contenido)).getText().length() > 0);

        // The support is made on the server while the screen is open, so the tap repeats a support
        // that already exists.
        Servidor.postComo(yo, "apoyar", "usuario", id(autor), "publicacion", idPost);
        ImageButton btn = a.findViewById(R.id.publicacion_btn_apoyar);
        btn.performClick();
        Servidor.esperar(btn::isEnabled);
        // On this screen the repeated support shows publicacion_error_click and leaves the count
        // empty.
        assertTrue(ShadowToast.showedToast(a.getString(R.string.publicacion_error_click)));
        assertEquals("", apoyos.getText().toString());

        // Opening it again from the stale feed row once the author deleted it.
        Servidor.postComo(autor, "eliminarPublicacion", "id_publicacion", idPost);
        ShadowToast.reset();
        // The stale feed row is tapped again after the deletion; the wait accepts either toast, so
        // a wrong one fails the assert below rather than timing out.
        clic(fila, p);
        String eliminado = a.getString(R.string.publicacion_error_eliminado), otro = a.getString(R.string.publicacion_error_default);
        Servidor.esperar(() -> ShadowToast.showedToast(eliminado) || ShadowToast.showedToast(otro));
        assertTrue(ShadowToast.showedToast(eliminado));
    }

    // ---- archived posts

    @Test
    public void j9ArchivadasSonLasPropiasAntiguas() throws Exception {
        JSONObject amigo = Servidor.registrar("Antigua");
        conectar(yo, amigo);
        String vieja = publicar(yo, "vieja");
        envejecer(vieja);
        // The friend's post is aged too, but only the user's own old post is expected in the
        // archive below.
        envejecer(publicar(amigo, "vieja de otro"));
        publicar(yo, "nueva");

        // Feed and profile leave the archived post out.
        PrincipalActivity p = principal();
        assertEquals("nueva", texto(fila(lista(p, R.id.home_recyclerHorizontal, 1), 0), R.id.publicacion_contenido));
        ((BottomNavigationView) p.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_perfil);
        assertEquals("nueva", texto(fila(lista(p, R.id.usuario_recyclerView, 2), 1), R.id.publicacion_contenido));

        Fragment perfil = p.getSupportFragmentManager().findFragmentById(R.id.principal_fragment);
        // The archive is opened by calling the profile fragment's menu handler directly.
        perfil.onOptionsItemSelected(new RoboMenuItem(R.id.usuario_menu_archivo));
        PublicacionesArchivadasActivity archivo = Robolectric.buildActivity(PublicacionesArchivadasActivity.class,
                siguiente(p, PublicacionesArchivadasActivity.class)).setup().get();
        View progreso = archivo.findViewById(R.id.publicaciones_archivadas_progressBar);
        // Waits for the progress bar to hide before lista waits on the rows.
        Servidor.esperar(() -> progreso.getVisibility() == View.GONE);
        RecyclerView rv = lista(archivo, R.id.publicaciones_archivadas_recyclerView, 1);
        assertEquals("vieja", texto(fila(rv, 0), R.id.publicacion_contenido));

        apoyar(rv, 0);
        assertEquals("1", texto(fila(rv, 0), R.id.publicacion_apoyos));
        assertTrue(enServidor(yo, id(yo), vieja).getBoolean("apoyado"));
        apoyar(rv, 0);
        // After the unsupport the icon is white again and the server counts no supports.
        assertEquals(R.drawable.ic_claps_white_24dp, icono(fila(rv, 0)));
        assertEquals(0, enServidor(yo, id(yo), vieja).getInt("apoyos"));
    }

    @Test
    public void archivadasQueNoSonJsonTerminanLaCarga() throws Exception {
        // Set before the activity is built, so its first load gets the non-JSON page; finally
        // turns it off even when the wait fails.
        StubServer.sinJson("verPublicacionesArchivadas", true);
        try {
            PublicacionesArchivadasActivity archivo = Robolectric.buildActivity(PublicacionesArchivadasActivity.class).setup().get();
            Servidor.esperar(() -> StubServer.PAGINA_SIN_JSON.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertEquals(View.GONE, archivo.findViewById(R.id.publicaciones_archivadas_progressBar).getVisibility());
        } finally {
            StubServer.sinJson("verPublicacionesArchivadas", false);
        }
    }
}
