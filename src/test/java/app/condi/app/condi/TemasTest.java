/*
 * Robolectric tests of the topics tab, of creating a topic and of the screen that shows one, each
 * run against the stub server. A test first builds its server-side world through Servidor: users,
 * topics and interests, posted as whichever user must own them. Only then does it store the device
 * session, since the screens read SessionManager as they start. It then builds the activity, idles
 * the main looper or waits on Servidor.esperar for Volley answers, and checks views, toasts,
 * dialogs, started intents and scheduled alarms. The static helpers locate rows, dialogs and
 * started activities without reaching into the production classes.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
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

/** The topics tab, creating a topic and viewing one (the helpers are shared with GruposTest). */
@RunWith(RobolectricTestRunner.class)
public class TemasTest {

    /**
     * The Robolectric application, used for string resources, the SessionManager, InteresesManager
     * and the shadows that record toasts and started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // ---- helpers

    /** A topic made by autor through the server; answers its "publicacion_chat". */
    static JSONObject tema(JSONObject autor, String tipo, String descripcion, String interes) throws Exception {
        // The author's session fields travel through postComo, so the topic belongs to that user;
        // the tests use the types NORMAL, GRUPO_NORMAL and PERFIL_OCULTO. A server error fails the
        // test at once with the whole answer as its message.
        JSONObject r = Servidor.postComo(autor, "publicarChatFeed", "tipo_chat", tipo, "descripcion_chat", descripcion,
                "interes", interes);
        assertFalse(r.toString(), r.getBoolean("error"));
        return r.getJSONObject("publicacion_chat");
    }

    /** Sets u's interests on the server and in u (for guardarSesion). */
    static JSONObject intereses(JSONObject u, String... ids) throws Exception {
        // The ids go to the server as the array's JSON text, for example ["3","5"]. The same array
        // is then put into u, and JSONObject.put returns u itself, so guardarSesion's
        // optJSONArray("intereses") reads exactly what the server got.
        JSONArray a = new JSONArray(Arrays.asList(ids));
        assertFalse(Servidor.postComo(u, "cambiarIntereses", "intereses", a.toString()).getBoolean("error"));
        return u.put("intereses", a);
    }

    /** A new user logged in on this device with these interests. */
    static JSONObject entrarCon(String nombre, String... ids) throws Exception {
        // Servidor.entrar registers the user and saves a session before any interests exist, so
        // the session is saved a second time here to carry the interests just set; the order
        // cannot be swapped, because intereses needs the registered user.
        Application app = RuntimeEnvironment.getApplication();
        JSONObject u = intereses(Servidor.entrar(app, nombre), ids);
        Servidor.guardarSesion(app, u, "1");
        return u;
    }

    /** u (already registered) logged in on this device. */
    static void usarSesion(JSONObject u) throws Exception {
        // Repeats the university choice and overwrites the stored session, which switches the
        // device to a user made earlier, for example by Servidor.registrar.
        Servidor.postComo(u, "elegirUniversidad", "universidad", "1");
        Servidor.guardarSesion(RuntimeEnvironment.getApplication(), u, "1");
    }

    /** The main screen as MainActivity starts it. */
    static PrincipalActivity principal() {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // work it posted to the main looper, such as fragment transactions.
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return p;
    }

    /** The topics feed of the mensajes tab, once no page is loading. */
    static RecyclerView feed(PrincipalActivity p) {
        // Assumes the fragment in principal_fragment is the one holding mensajes_recycler, the
        // mensajes tab; any other fragment there makes findViewById return null and the wait fail.
        Fragment f = p.getSupportFragmentManager().findFragmentById(R.id.principal_fragment);
        RecyclerView rv = f.getView().findViewById(R.id.mensajes_recycler);
        // The wait ends only once cargado holds, so a feed that stays empty times out after
        // Servidor.esperar's 15 seconds instead of returning.
        Servidor.esperar(() -> cargado(rv));
        return rv;
    }

    /** The list has rows and none is the loading row (view type 2 in both list adapters). */
    static boolean cargado(RecyclerView rv) {
        RecyclerView.Adapter<?> a = rv.getAdapter();
        // A missing adapter or an empty list counts as not loaded, so a caller waiting on cargado
        // never accepts an empty feed.
        if (a == null || a.getItemCount() == 0) return false;
        // Any row of view type 2 means a page is still loading, whether it sits at the bottom
        // during paging or is the only row.
        for (int i = 0; i < a.getItemCount(); i++) if (a.getItemViewType(i) == 2) return false;
        return true;
    }

    /** Lays the list out and answers its bound rows, in order. */
    static List<RecyclerView.ViewHolder> filas(RecyclerView rv) {
        // An exact 20000-pixel measure and layout leaves room for every row, so each position gets
        // a bound holder; a position that stayed off screen would give null from
        // findViewHolderForAdapterPosition.
        int tam = View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY);
        rv.measure(tam, tam);
        rv.layout(0, 0, 20000, 20000);
        List<RecyclerView.ViewHolder> l = new ArrayList<>();
        // Filled by adapter position, so a holder's index in this list equals its position, which
        // posicion relies on; positions without a holder hold null.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) l.add(rv.findViewHolderForAdapterPosition(i));
        return l;
    }

    /**
     * Finds the first bound topic row whose description matches exactly, skipping rows of any
     * other holder type, and fails the test when no row has that text.
     */
    static PublicacionChatAdapter.MyViewHolder fila(RecyclerView rv, String descripcion) {
        for (RecyclerView.ViewHolder h : filas(rv)) {
            if (h instanceof PublicacionChatAdapter.MyViewHolder
                    && ((PublicacionChatAdapter.MyViewHolder) h).descripcion.getText().toString().equals(descripcion)) {
                return (PublicacionChatAdapter.MyViewHolder) h;
            }
        }
        throw new AssertionError("no row " + descripcion);
    }

    /** The adapter position of the topic row with this description. */
    static int posicion(RecyclerView rv, String descripcion) {
        // fila calls filas again, which lays out the same list once more, so the holder it returns
        // is found in this new list at its adapter position.
        return filas(rv).indexOf(fila(rv, descripcion));
    }

    /** A new holder of the feed bound to the row at position p. */
    static PublicacionChatAdapter.MyViewHolder atada(RecyclerView rv, int p) {
        // The holder is made and bound outside the RecyclerView's own layout, so it is never
        // attached or recycled by the list; a test sees only what one bind writes. The cast fails
        // when position p is not a topic row.
        RecyclerView.Adapter a = rv.getAdapter();
        RecyclerView.ViewHolder h = a.createViewHolder(rv, a.getItemViewType(p));
        a.bindViewHolder(h, p);
        return (PublicacionChatAdapter.MyViewHolder) h;
    }

    static List<String> descripciones(RecyclerView rv) {
        // Keeps only topic rows, in position order, so loading rows and other view types do not
        // shift the indexes the paging test checks.
        List<String> l = new ArrayList<>();
        for (RecyclerView.ViewHolder h : filas(rv)) {
            if (h instanceof PublicacionChatAdapter.MyViewHolder) {
                l.add(((PublicacionChatAdapter.MyViewHolder) h).descripcion.getText().toString());
            }
        }
        return l;
    }

    /** Takes the most recent started activity, which must be c. */
    static Intent abierta(Class<?> c) {
        // getNextStartedActivity removes the intent it returns, so checking one start twice fails
        // the second time; the assertions then compare the component's class name.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started", i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    static void esperarAbierta(Class<?> c) {
        // Peeks without removing the intent, so a following abierta can still take and check the
        // same start.
        Servidor.esperar(() -> {
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return i != null && c.getName().equals(i.getComponent().getClassName());
        });
    }

    /** Whether the screen's toolbar menu holds the item (the menu is built on the next frame). */
    static boolean enMenu(Activity a, int toolbar, int item) {
        // Advancing the looper clock by 100 ms runs the frame that builds the toolbar menu; before
        // it, findItem can return null even for an item the screen shows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return ((Toolbar) a.findViewById(toolbar)).getMenu().findItem(item) != null;
    }

    static androidx.appcompat.app.AlertDialog dialogo() {
        // Casts to the androidx dialog; a platform AlertDialog is read through
        // ShadowAlertDialog.getLatestAlertDialog instead, as the tests do.
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest androidx dialog; its listener runs on the main looper. */
    static void pulsar(int boton) {
        // The button constants are DialogInterface.BUTTON_POSITIVE and its siblings; the idle
        // afterwards lets the listener's posted work and any Volley answer already delivered run.
        dialogo().getButton(boton).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String mensaje(Dialog d) {
        // Reads the dialog's message view, android.R.id.message.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String texto(TextView v) {
        return v.getText().toString();
    }

    private void marcar(RecyclerView lista, String... ids) {
        // Each row of the interests list sits at its id's index in InteresesManager's id order, so
        // an id maps to a row; filas lays the list out first so every row is bound.
        List<String> orden = new InteresesManager(app).getIdIntereses();
        List<RecyclerView.ViewHolder> filas = filas(lista);
        // Each click toggles that interest, so marking the same id twice unmarks it; an unknown id
        // gives index -1 and throws.
        for (String id : ids) filas.get(orden.indexOf(id)).itemView.performClick();
    }

    private PublicacionChatActivity ver(Intent i) {
        // The activity reads the intent's extras as it starts; the idle then runs the work it
        // posted.
        PublicacionChatActivity a = Robolectric.buildActivity(PublicacionChatActivity.class, i).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    // ---- topics tab

    @Test
    public void eligeInteresesYVeLosTemasPorPaginas() throws Exception {
        // The topics are made before Ana exists, so she sees them once she picks interest 3.
        JSONObject beto = Servidor.registrar("Beto");
        // Twelve topics, Juegos 1 to Juegos 12; a page holds ten, so two are left for the second
        // page.
        for (int i = 1; i <= 12; i++) tema(beto, "NORMAL", "Juegos " + i, "3");
        Servidor.entrar(app, "Ana");
        // Ana has no interests yet, so opening the mensajes tab below shows the interests dialog
        // instead of the feed.
        PrincipalActivity p = principal();
        BottomNavigationView nav = p.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        nav.setSelectedItemId(R.id.navigation_mensajes);
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView lista = dialog.findViewById(R.id.dialog_intereses_recycler);
        // A single interest is refused with the minimum-choice toast while the dialog stays open;
        // marking a second one below is accepted.
        marcar(lista, "3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.mensajes_dialog_intereses_error_minimo), ShadowToast.getTextOfLatestToast());
        marcar(lista, "5");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes only after the server has taken the choice, so the test waits for it
        // before reading the session.
        Servidor.esperar(() -> !dialog.isShowing());
        assertEquals(Arrays.asList("3", "5"), new SessionManager(app).getIntereses());

        // the first page holds the ten newest topics of those interests
        RecyclerView rv = feed(p);
        List<String> temas = descripciones(rv);
        assertEquals(10, temas.size());
        // Newest first: the page runs from Juegos 12 down to Juegos 3, which is 12 - 10 + 1.
        assertEquals("Juegos 12", temas.get(0));
        assertEquals("Juegos 3", temas.get(9));
        // scrolling to the bottom loads the next one
        NestedScrollView scroll = p.findViewById(R.id.mensajes_nestedScrollView);
        // The scroll view must be measured and laid out before scrollTo can reach the bottom,
        // where the next page is asked for.
        scroll.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 1000, 800);
        scroll.scrollTo(0, 1000000);
        // Waiting for both conditions avoids reading the list while only the loading row has been
        // added.
        Servidor.esperar(() -> rv.getAdapter().getItemCount() > 10 && cargado(rv));
        temas = descripciones(rv);
        // The second page holds the two oldest topics, still newest first.
        assertEquals(Arrays.asList("Juegos 2", "Juegos 1"), temas.subList(10, 12));
    }

    @Test
    public void sinInteresesNoHayTemasNiSePuedeCrearUno() throws Exception {
        // Ana is logged in with no interests at all.
        Servidor.entrar(app, "Ana");
        PrincipalActivity p = principal();
        // Without interests the floating button only shows a toast, and no activity starts.
        p.findViewById(R.id.principal_floatingActionButton).performClick();
        assertEquals(app.getString(R.string.principal_error_no_intereses), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        ((BottomNavigationView) p.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_mensajes);
        ShadowLooper.idleMainLooper();
        // The tab never attaches an adapter while no interests are chosen.
        assertNull(((RecyclerView) p.findViewById(R.id.mensajes_recycler)).getAdapter());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView lista = dialog.findViewById(R.id.dialog_intereses_recycler);
        // Nine interests are refused with the maximum-choice toast.
        marcar(lista, "1", "2", "3", "4", "5", "6", "7", "8", "9");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.mensajes_dialog_intereses_error_maximo), ShadowToast.getTextOfLatestToast());
        // leaving the first choice leaves the screen
        dialog.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(p.isFinishing());
        assertTrue(new SessionManager(app).getIntereses().isEmpty());
    }

    @Test
    public void accionesDeLosTemasDelFeed() throws Exception {
        JSONObject beto = Servidor.registrar("Beto"), carla = Servidor.registrar("Carla");
        // The normal topic and the group topic use two different interests, both of which Ana
        // follows, so both reach her feed.
        JSONObject normal = tema(beto, "NORMAL", "Hablemos de cine", "4");
        JSONObject grupo = tema(carla, "GRUPO_NORMAL", "Grupo para ir a bailar", "10");
        entrarCon("Ana", "4", "10");
        RecyclerView rv = feed(principal());

        PublicacionChatAdapter.MyViewHolder fila = fila(rv, "Hablemos de cine");
        fila.itemView.performClick();
        Intent i = abierta(PublicacionChatActivity.class);
        // The row click passes the topic as Gson JSON under EXTRA_PUBLICACION_CHAT_DATOS;
        // comparing the id shows which topic was opened.
        PublicacionChat datos = new Gson().fromJson(i.getStringExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_DATOS),
                PublicacionChat.class);
        assertEquals(normal.getString("id_publicacion_chat"), datos.getId_publicacion_chat());
        // On a normal topic the row button opens the chat with the topic's author, Beto.
        fila.btn_abrir.performClick();
        i = abierta(ChatMensajesActivity.class);
        datos = new Gson().fromJson(i.getStringExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_DATOS), PublicacionChat.class);
        assertEquals(beto.getString("id_usuario"), datos.getId_usuario());

        // a group topic: ask to join, then the button only tells the request is pending
        PublicacionChatAdapter.MyViewHolder g = fila(rv, "Grupo para ir a bailar");
        // A group row shows the group label in place of an author name.
        assertEquals(app.getString(R.string.publicacion_chat_grupo), texto(g.nombre));
        assertEquals(app.getString(R.string.publicacion_chat_btn_grupo_no_enviado), texto(g.btn_abrir));
        g.btn_abrir.performClick();
        // The label changes only once the server has taken the join request.
        Servidor.esperar(() -> texto(g.btn_abrir).equals(app.getString(R.string.publicacion_chat_btn_grupo_enviado)));
        // Pressing again while the request is pending shows a dialog and starts nothing.
        g.btn_abrir.performClick();
        assertEquals(app.getString(R.string.publicacion_chat_dialog_enviado), mensaje(dialogo()));
        assertNull(shadowOf(app).getNextStartedActivity());
        // the author finds the request among the group's candidates
        JSONObject u = Servidor.postComo(carla, "verSugerenciasGrupoIngresantes", "publicacion_chat_id",
                grupo.getString("id_publicacion_chat"), "ultimo", "false").getJSONArray("usuarios").getJSONObject(0);
        assertEquals(new SessionManager(app).getUserDetails().get("id_usuario"), u.getString("id_usuario"));
    }

    @Test
    public void unaFilaRecicladaParaUnTemaOcultoNoMuestraNiAbreAlAutorAnterior() throws Exception {
        JSONObject beto = Servidor.registrar("Beto");
        // Three topics of the same interest, one of them posted under a hidden profile; Ana also
        // follows interest 15, which adds no rows.
        tema(beto, "NORMAL", "Recetas de pan casero", "6");
        tema(beto, "PERFIL_OCULTO", "No sé cocinar nada", "6");
        tema(beto, "NORMAL", "Pan sin gluten", "6");
        entrarCon("Ana", "6", "15");
        RecyclerView rv = feed(principal());
        int normal = posicion(rv, "Recetas de pan casero"), oculto = posicion(rv, "No sé cocinar nada");
        // Recycling a row from a normal topic to the hidden one must not let the late photo of
        // Beto's normal row appear.
        assertTrue(Servidor.fotoTardiaIgnorada(rv, normal, oculto, R.id.publicacion_chat_image));
        // The same check between two normal topics by the same author.
        assertTrue(Servidor.fotoTardiaIgnorada(rv, normal, posicion(rv, "Pan sin gluten"), R.id.publicacion_chat_image));

        PublicacionChatAdapter.MyViewHolder h = atada(rv, normal);
        // Rebinding a holder from the normal topic to the hidden one; a click on its photo must
        // then start nothing, so the hidden author is not opened.
        rv.getAdapter().bindViewHolder(h, oculto);
        h.foto.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laRespuestaAlUnirseVaAlTemaPedidoAunqueSuFilaSeRecicle() throws Exception {
        JSONObject beto = Servidor.registrar("Beto");
        // Two group topics by the same author and interest, so the two rows differ only in which
        // topic they hold.
        tema(beto, "GRUPO_NORMAL", "Grupo de ajedrez", "13");
        tema(beto, "GRUPO_NORMAL", "Grupo de estudio de física", "13");
        entrarCon("Ana", "13", "6");
        RecyclerView rv = feed(principal());
        int pedido = posicion(rv, "Grupo de ajedrez"), otro = posicion(rv, "Grupo de estudio de física");
        PublicacionChatAdapter.MyViewHolder h = fila(rv, "Grupo de ajedrez");
        h.btn_abrir.performClick();
        // The button is disabled while the join request is under way.
        assertFalse(h.btn_abrir.isEnabled());
        // before the answer the holder is rebound to the other group
        rv.getAdapter().bindViewHolder(h, otro);
        // Rebinding to the other group enables the button again, so the pending state of the first
        // topic does not leak into the reused holder.
        assertTrue(h.btn_abrir.isEnabled());
        String enviado = app.getString(R.string.publicacion_chat_btn_grupo_enviado);
        // Fresh holders from atada are bound from the adapter's data, so this waits until the
        // answer has reached either topic's row, whichever that is.
        Servidor.esperar(() -> texto(atada(rv, pedido).btn_abrir).equals(enviado) || texto(atada(rv, otro).btn_abrir).equals(enviado));
        // The answer must land on the topic that was asked for, not on the one the old holder now
        // shows.
        assertEquals(enviado, texto(atada(rv, pedido).btn_abrir));
        assertEquals(app.getString(R.string.publicacion_chat_btn_grupo_no_enviado), texto(atada(rv, otro).btn_abrir));
    }

    @Test
    public void unaRespuestaQueNoEsJsonAlUnirseDejaReintentar() throws Exception {
        tema(Servidor.registrar("Beto"), "GRUPO_NORMAL", "Grupo para correr", "2");
        entrarCon("Ana", "2", "6");
        PublicacionChatAdapter.MyViewHolder g = fila(feed(principal()), "Grupo para correr");
        // sinJson makes the stub answer this endpoint with something that is not JSON; the finally
        // resets it so later requests and tests get normal answers even if this part fails.
        StubServer.sinJson("enviarMatchGrupo", true);
        try {
            g.btn_abrir.performClick();
            assertFalse(g.btn_abrir.isEnabled());
            // A broken answer must enable the button again, and the second click afterwards must
            // go through.
            Servidor.esperar(() -> g.btn_abrir.isEnabled());
        } finally {
            StubServer.sinJson("enviarMatchGrupo", false);
        }
        g.btn_abrir.performClick();
        Servidor.esperar(() -> texto(g.btn_abrir).equals(app.getString(R.string.publicacion_chat_btn_grupo_enviado)));
    }

    @Test
    public void unFeedQueNoEsJsonNoBloqueaLaRecarga() throws Exception {
        // The stub is switched to broken feed answers before the screen starts, so its first load
        // fails.
        tema(Servidor.registrar("Beto"), "NORMAL", "Torneo de fútbol", "2");
        entrarCon("Ana", "2", "6");
        PrincipalActivity p;
        RecyclerView rv;
        StubServer.sinJson("verTemasExplorar", true);
        try {
            p = principal();
            rv = p.findViewById(R.id.mensajes_recycler);
            // p and rv are each assigned once, so the lambda can read rv; a failed load leaves an
            // adapter with no rows.
            Servidor.esperar(() -> rv.getAdapter().getItemCount() == 0);
        } finally {
            StubServer.sinJson("verTemasExplorar", false);
        }
        SwipeRefreshLayout swipe = p.findViewById(R.id.mensajes_swipeRefresh);
        // refrescar calls the listener directly, since the pull animation does not run under
        // Robolectric.
        Servidor.refrescar(swipe);
        Servidor.esperar(() -> cargado(rv));
        assertTrue(descripciones(rv).contains("Torneo de fútbol"));
        // After the reload the spinner must be off, so the broken answer did not leave the screen
        // stuck refreshing.
        assertFalse(swipe.isRefreshing());
    }

    // ---- create a topic

    @Test
    public void creaUnTemaDeGrupoYProgramaLosAvisos() throws Exception {
        // Beto follows the same interests as the topic being made, so the end of the test can
        // check that it reaches his feed.
        JSONObject beto = intereses(Servidor.registrar("Beto"), "7", "8");
        entrarCon("Ana", "7", "8");
        principal().findViewById(R.id.principal_floatingActionButton).performClick();
        PublicarChatFeedActivity pub = Robolectric.buildActivity(PublicarChatFeedActivity.class,
                abierta(PublicarChatFeedActivity.class)).setup().get();
        Button enviar = pub.findViewById(R.id.publicar_chat_feed_enviar);
        enviar.performClick();
        // An empty description gives a toast and opens no dialog.
        assertEquals(app.getString(R.string.publicar_chat_feed_error_vacio), ShadowToast.getTextOfLatestToast());
        ((EditText) pub.findViewById(R.id.publicar_chat_feed_descripcion)).setText("  Busco grupo para el parcial ");
        enviar.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button publicar = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        publicar.performClick();
        // Publishing with no interest chosen gives a toast and keeps the dialog open.
        assertEquals(app.getString(R.string.publicar_chat_feed_dialog_intereses_error_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Item 1 is the second of Ana's interests, "7" then "8", so "8" is chosen.
        shadowOf(dialog).clickOnItem(1);
        publicar.performClick();
        esperarAbierta(IngresantesGrupoActivity.class);
        // The new group topic opens the candidates screen with the topic as Gson JSON; the checks
        // below read its type, interest, trimmed text and author flag.
        ChatFeed creado = new Gson().fromJson(abierta(IngresantesGrupoActivity.class)
                .getStringExtra(PublicarChatFeedActivity.EXTRA_PUBLICACION_CHAT_DATOS), ChatFeed.class);
        assertEquals("GRUPO_NORMAL", creado.getTipo_chat());
        assertEquals("8", creado.getId_interes());
        assertEquals("Busco grupo para el parcial", creado.getDescripcion_chat());
        assertTrue(creado.isAutor());

        // three reminders to choose members, at 4, 16 and 22 hours; only the last is the final notice
        List<ShadowAlarmManager.ScheduledAlarm> avisos = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            // Only alarms whose saved intent carries this topic's id are kept, so alarms left by
            // other topics do not count.
            if (creado.getId_publicacion_chat().equals(i.getStringExtra(AlarmReceiver.EXTRA_PUBLICACION_CHAT_ID))) avisos.add(a);
        }
        avisos.sort((x, y) -> Long.compare(x.triggerAtTime, y.triggerAtTime));
        assertEquals(3, avisos.size());
        // One hour is 3600000 ms, so the first reminder is expected about 14400000 ms after now;
        // the comparisons allow 60000 ms either way.
        long ahora = SystemClock.elapsedRealtime(), hora = 3600000;
        long[] horas = {4, 16, 22};
        for (int k = 0; k < 3; k++) {
            assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, avisos.get(k).type);
            assertEquals(horas[k] * hora, avisos.get(k).triggerAtTime - ahora, 60000);
            // Only the third alarm, at 22 hours, carries the last-notice flag; getBooleanExtra
            // defaults to false when the extra is absent.
            assertEquals(k == 2, shadowOf(avisos.get(k).operation).getSavedIntent()
                    .getBooleanExtra(AlarmReceiver.EXTRA_INGRESOS_ULTIMO_AVISO, false));
        }
        // the topic reaches the feed of a user with that interest
        JSONArray feed = Servidor.postComo(beto, "verTemasExplorar", "ultimo", "false").getJSONArray("publicaciones_chats");
        assertEquals(creado.getId_publicacion_chat(), feed.getJSONObject(0).getString("id_publicacion_chat"));
    }

    // ---- view a topic

    @Test
    public void elAutorBorraSuTemaDesdeElFeed() throws Exception {
        JSONObject beto = intereses(Servidor.registrar("Beto"), "9", "1");
        JSONObject ana = entrarCon("Ana", "9", "1");
        // Ana authors the topic herself, so the screen offers delete and not hide.
        String id = tema(ana, "NORMAL", "Ideas para manualidades", "9").getString("id_publicacion_chat");
        fila(feed(principal()), "Ideas para manualidades").itemView.performClick();
        PublicacionChatActivity ver = ver(abierta(PublicacionChatActivity.class));
        assertEquals("Ideas para manualidades", texto(ver.findViewById(R.id.publicacion_chat_descripcion)));
        assertTrue(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_borrar));
        assertFalse(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_ocultar));

        // The menu item is passed straight to onOptionsItemSelected; the confirm dialog then takes
        // the positive button.
        ver.onOptionsItemSelected(new RoboMenuItem(R.id.publicacion_chat_menu_borrar));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        esperarAbierta(PrincipalActivity.class);
        // After deletion the main screen starts with FLAG_ACTIVITY_CLEAR_TASK, and the topic is
        // gone for another user as well.
        assertTrue((abierta(PrincipalActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(Servidor.postComo(beto, "verPublicacionChat", "id_publicacion_chat", id).getBoolean("error"));
    }

    @Test
    public void soloUnAdminOcultaUnTemaAjeno() throws Exception {
        JSONObject beto = Servidor.registrar("Beto");
        // A hidden-profile topic by Beto, seen first by Ana as a plain user.
        String id = tema(beto, "PERFIL_OCULTO", "Me cuesta hacer amigos", "11").getString("id_publicacion_chat");
        JSONObject carla = intereses(Servidor.registrar("Carla"), "11", "2");
        JSONObject ana = entrarCon("Ana", "11", "2");
        fila(feed(principal()), "Me cuesta hacer amigos").itemView.performClick();
        Intent i = abierta(PublicacionChatActivity.class);
        PublicacionChatActivity ver = ver(i);
        // The author's name is replaced with the hidden label, and a non-author non-admin gets
        // neither menu item.
        assertEquals(app.getString(R.string.publicacion_chat_oculto), texto(ver.findViewById(R.id.publicacion_chat_nombre)));
        assertFalse(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_ocultar));
        assertFalse(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_borrar));

        // Admin rights are set both on the stub server's user and in the stored session, so the
        // screen and the server agree.
        Db.user(ana.getString("id_usuario")).admin = true;
        Servidor.guardarSesion(app, ana.put("admin", true), "1");
        // The same intent is reused for a new activity, which reads the session as it starts.
        ver = ver(i);
        assertTrue(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_ocultar));
        assertFalse(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_borrar));
        ver.onOptionsItemSelected(new RoboMenuItem(R.id.publicacion_chat_menu_ocultar));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        esperarAbierta(PrincipalActivity.class);
        // Once hidden, the topic can no longer be opened by another user and no longer appears in
        // that user's feed.
        assertTrue(Servidor.postComo(carla, "verPublicacionChat", "id_publicacion_chat", id).getBoolean("error"));
        assertFalse(Servidor.postComo(carla, "verTemasExplorar", "ultimo", "false").toString().contains("Me cuesta hacer amigos"));
    }

    @Test
    public void desdeElUltimoAvisoElAutorVaAElegirIntegrantes() throws Exception {
        JSONObject ana = entrarCon("Ana", "12", "13");
        String id = tema(ana, "GRUPO_NORMAL", "Paseo de perros el sábado", "12").getString("id_publicacion_chat");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications so the count of one below refers only to this topic's
        // notice.
        nm.cancelAll();
        AlarmReceiver.crearAlarmaEnviarIngresosGrupo(app, id, 0, 0, 0);
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas.getScheduledAlarms()) {
            // Only the alarm flagged as the last notice is fired.
            if (shadowOf(a.operation).getSavedIntent().getBooleanExtra(AlarmReceiver.EXTRA_INGRESOS_ULTIMO_AVISO, false)) {
                alarmas.fireAlarm(a);
            }
        }
        Servidor.esperar(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification opens a stack of intents; the last one is the topic screen.
        Intent[] pila = shadowOf(n.contentIntent).getSavedIntents();

        PublicacionChatActivity ver = ver(pila[pila.length - 1]);
        assertEquals(app.getString(R.string.publicacion_chat_dialog_ingresos_ultimo), mensaje(dialogo()));
        Button elegir = ver.findViewById(R.id.publicacion_chat_btn_abrir);
        // The button shows only after the topic has been loaded, so the test waits for it.
        Servidor.esperar(() -> elegir.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.publicacion_chat_btn_grupo_admin), texto(elegir));
        assertFalse(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_borrar));
        elegir.performClick();
        Intent i = abierta(IngresantesGrupoActivity.class);
        // The default of true means this passes only when the extra is present and false.
        assertFalse(i.getBooleanExtra(PublicacionChatActivity.EXTRA_ELEGIR_INGRESOS, true));
        assertEquals(id, new Gson().fromJson(i.getStringExtra(PublicacionChatActivity.EXTRA_CHAT_DATOS), ChatFeed.class)
                .getId_publicacion_chat());
    }

    @Test
    public void desdeUnMensajeQueLoRespondeSoloSeVe() throws Exception {
        JSONObject ana = entrarCon("Ana", "14", "15");
        String id = tema(ana, "NORMAL", "Qué celular comprar", "14").getString("id_publicacion_chat");
        // Only the topic id is passed, as when the link in a reply message opens it, so the screen
        // loads the topic from the server.
        Intent i = new Intent(app, PublicacionChatActivity.class).putExtra(MensajeAdapter.EXTRA_RESPUESTA_ID_CONTENIDO, id);
        PublicacionChatActivity ver = ver(i);
        TextView descripcion = ver.findViewById(R.id.publicacion_chat_descripcion);
        Servidor.esperar(() -> texto(descripcion).equals("Qué celular comprar"));
        // Seen this way, the open button is hidden and even the author gets no delete item.
        assertEquals(View.GONE, ver.findViewById(R.id.publicacion_chat_btn_abrir).getVisibility());
        assertFalse(enMenu(ver, R.id.publicacion_chat_toolbar, R.id.publicacion_chat_menu_borrar));

        // once deleted, the answer's link tells so
        Servidor.postComo(ana, "eliminarPublicacionChat", "id_publicacion_chat", id);
        // The same intent on a new activity now loads a deleted topic and must show the default
        // error toast.
        ver(i);
        Servidor.esperar(() -> app.getString(R.string.publicacion_chat_error_default).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void quienNoEsAutorAbreElChatDesdeUnTemaDelFeedAntiguo() throws Exception {
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject t = tema(beto, "NORMAL", "Series para recomendar", "15");
        entrarCon("Ana", "15", "6");
        JSONObject autor = t.getJSONObject("autor_chat");
        // The topic is rebuilt as the older feed model ChatFeed and passed under ChatFeedAdapter's
        // extra, as a row of that feed opens it.
        ChatFeed feed = new ChatFeed("NORMAL", t.getString("id_publicacion_chat"), autor.getString("id_usuario"),
                autor.getString("foto_usuario"), autor.getString("nombre_usuario"), t.getString("descripcion_chat"),
                t.getString("fecha_chat"), "15", false);
        PublicacionChatActivity ver = ver(new Intent(app, PublicacionChatActivity.class)
                .putExtra(ChatFeedAdapter.EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(feed)));
        Button abrir = ver.findViewById(R.id.publicacion_chat_btn_abrir);
        // Ana is not the author, so the button shows and opens the chat with Beto.
        assertEquals(View.VISIBLE, abrir.getVisibility());
        abrir.performClick();
        ChatFeed datos = new Gson().fromJson(abierta(ChatMensajesActivity.class).getStringExtra(PublicacionChatActivity.EXTRA_CHAT_DATOS),
                ChatFeed.class);
        assertEquals(beto.getString("id_usuario"), datos.getId_usuario());

        // a row of that feed, reused for another topic, shows only the new author's photo
        ChatFeed otro = new ChatFeed("NORMAL", "0", "0", Db.FOTO_DEFAULT, "Otro", "Otro tema", "ahora", "15", false);
        RecyclerView rv = new RecyclerView(ver);
        rv.setLayoutManager(new LinearLayoutManager(ver));
        // The list lives only in the test; fotoTardiaIgnorada makes and binds its own holders, so
        // no layout is needed.
        rv.setAdapter(new ChatFeedAdapter(Arrays.asList(feed, otro)));
        assertTrue(Servidor.fotoTardiaIgnorada(rv, 0, 1, R.id.item_chat_feed_foto));
    }

    /** The topic-creation screen with the text written and the interest dialog open. */
    private AlertDialog elegirInteres(PublicarChatFeedActivity pub, String texto) {
        ((EditText) pub.findViewById(R.id.publicar_chat_feed_descripcion)).setText(texto);
        // The description must be non-empty here, or the click gives a toast and the returned
        // dialog is whatever dialog was shown last.
        pub.findViewById(R.id.publicar_chat_feed_enviar).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void unaRespuestaRotaAlCrearElTemaDejaReintentarYAlCrearloSeCierra() throws Exception {
        entrarCon("Ana", "3", "4");
        // Started without any intent extras.
        PublicarChatFeedActivity pub = Robolectric.buildActivity(PublicarChatFeedActivity.class).setup().get();
        AlertDialog dialog = elegirInteres(pub, "Torneo de videojuegos");
        Button publicar = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Picks Ana's first interest, "3".
        shadowOf(dialog).clickOnItem(0);
        StubServer.sinJson("publicarChatFeed", true);
        try {
            publicar.performClick();
            // A broken answer must enable the publish button again.
            Servidor.esperar(() -> publicar.isEnabled());
        } finally {
            StubServer.sinJson("publicarChatFeed", false);
        }
        assertTrue(pub.findViewById(R.id.publicar_chat_feed_enviar).isEnabled());
        // The dialog can still be cancelled after the failure.
        assertTrue(shadowOf(dialog).isCancelable());
        // once made, back from the candidates does not return to the locked dialog
        publicar.performClick();
        esperarAbierta(IngresantesGrupoActivity.class);
        // The dialog is dismissed and the screen finishes, so nothing is left to return to.
        assertFalse(dialog.isShowing());
        assertTrue(pub.isFinishing());
    }

    @Test
    public void unInteresQueLaAppNoConoceNoSeOfreceAlCrearElTema() throws Exception {
        entrarCon("Ana", "2", "4");
        // e.g. an interest the server added after this version of the app
        new SessionManager(app).actualizarIntereses(new ArrayList<>(Arrays.asList("16", "2", "4")));
        PublicarChatFeedActivity pub = Robolectric.buildActivity(PublicarChatFeedActivity.class).setup().get();
        AlertDialog dialog = elegirInteres(pub, "Partido el domingo");
        int tam = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        dialog.getListView().measure(tam, tam);
        dialog.getListView().layout(0, 0, 2000, 2000);
        // Only two rows are listed, so the interest the app does not know is left out of the
        // choice.
        assertEquals(2, dialog.getListView().getChildCount());
        // Item 1 is therefore "4"; had "16" been listed, it would be "2".
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarAbierta(IngresantesGrupoActivity.class);
        assertEquals("4", new Gson().fromJson(abierta(IngresantesGrupoActivity.class)
                .getStringExtra(PublicarChatFeedActivity.EXTRA_PUBLICACION_CHAT_DATOS), ChatFeed.class).getId_interes());
    }
}
