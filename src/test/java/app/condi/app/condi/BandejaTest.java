/*
 * Tests the inbox activity, a pager whose first page lists chats and whose second lists chats on
 * the user's hidden topics. Each test seeds messages through Servidor, opens the inbox, and lays
 * it out so the pager builds its pages. It then waits on the lists' adapters, advancing the main
 * looper a second at a time so socket reconnects can run. Some tests open the chat screen from a
 * row's recorded intent and feed its result back. Others post after loading to check live updates
 * over the socket, which is reset through ChatTest before and after each test.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The inbox, its hidden-profile page, the chat screen's result and the socket's live rows. */
@RunWith(RobolectricTestRunner.class)
public class BandejaTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so each one starts with no socket and leaves none
     * behind.
     */
    @Before
    @After
    public void socket() throws Exception {
        ChatTest.reiniciarSocket();
    }

    /** A layout pass, so the pager makes its pages. */
    private static void dibujar(Activity a) {
        View v = a.getWindow().getDecorView();
        // Both specs are EXACTLY, so the decor view takes that size whatever its layout params
        // are; layout then places it at the origin.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    private ActivityController<BandejaMensajesActivity> abrirBandeja() {
        // setup runs the activity through create, start and resume.
        ActivityController<BandejaMensajesActivity> c = Robolectric.buildActivity(BandejaMensajesActivity.class).setup();
        dibujar(c.get());
        return c;
    }

    private static RecyclerView lista(Activity a, int id, int filas) {
        RecyclerView rv = a.findViewById(id);
        // The lists load when the socket connects; should a first attempt fail, the clock moves on to its reconnect.
        Servidor.esperar(() -> {
            // Advancing the paused main looper by a second runs tasks that come due in it,
            // including delayed reconnects.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == filas;
        });
        return rv;
    }

    private static ChatAdapter.MyViewHolder fila(RecyclerView rv, int pos) {
        // ChatTest.fila binds a fresh holder, so this cast holds only for rows the ChatAdapter
        // draws as MyViewHolder.
        return (ChatAdapter.MyViewHolder) ChatTest.fila(rv, pos);
    }

    private static void escribir(JSONObject de, String... params) throws Exception {
        // Fails the test whenever the server's answer has its error flag set.
        assertTrue(!Servidor.postComo(de, "enviarMensaje", params).getBoolean("error"));
    }

    @Test
    public void alVolverDeLeerUnChatSuFilaQuedaSinPendientesYSubeConElSiguiente() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject carla = Servidor.registrar("Carla");
        String idAna = ana.getString("id_usuario");
        escribir(beto, "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "uno");
        escribir(beto, "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "dos");
        // Two messages from the second user and one from the third: the third wrote last, so that
        // chat is row 0 and the second user's row shows 2 unread.
        escribir(carla, "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "hola");

        ActivityController<BandejaMensajesActivity> bandeja = abrirBandeja();
        RecyclerView rv = lista(bandeja.get(), R.id.bandeja_perfil_recycler, 2);
        ChatAdapter.MyViewHolder filaBeto = fila(rv, 1);
        assertEquals("Beto Prueba", filaBeto.nombre.getText().toString());
        assertEquals("2", filaBeto.pendientes.getText().toString());

        filaBeto.itemView.performClick();
        // Robolectric records the started activity without launching it, so the test builds the
        // chat itself from that intent and pauses the inbox as Android would.
        ShadowActivity.IntentForResult abierto = shadowOf(bandeja.get()).getNextStartedActivityForResult();
        bandeja.pause();
        ActivityController<ChatMensajesActivity> chat = Robolectric.buildActivity(ChatMensajesActivity.class, abierto.intent).setup();
        RecyclerView mensajes = ChatTest.lista(chat.get());
        // Waits for both messages to load before the chat screen is left.
        Servidor.esperar(() -> mensajes.getAdapter().getItemCount() == 2);
        chat.get().onBackPressed();
        chat.pause();
        // Hands the chat's result code and intent to the inbox, which must clear the row's unread
        // count before any reload.
        shadowOf(bandeja.get()).receiveResult(abierto.intent, shadowOf(chat.get()).getResultCode(), shadowOf(chat.get()).getResultIntent());
        assertEquals(View.GONE, fila(rv, 1).pendientes.getVisibility());

        // Back in the inbox: it reloads, keeps the socket, and a new message moves the chat up.
        bandeja.resume();
        // The chat is destroyed only after the inbox resumes, as on a device; socketAbierto then
        // checks that this teardown left the socket open.
        chat.stop().destroy();
        assertTrue(ChatTest.socketAbierto(app));
        ProgressBar cargando = bandeja.get().findViewById(R.id.bandeja_perfil_progressBarInicial);
        // The hidden spinner marks the reload that follows resume as finished.
        Servidor.esperar(() -> cargando.getVisibility() == View.GONE);
        assertEquals(View.GONE, fila(rv, 1).pendientes.getVisibility());
        escribir(beto, "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "tres");
        // Waits for the new message to move that chat to row 0; a count still at 2 shows the row
        // moved rather than being duplicated.
        Servidor.esperar(() -> fila(rv, 0).nombre.getText().toString().equals("Beto Prueba"));
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("1", fila(rv, 0).pendientes.getText().toString());
        assertEquals("tres", fila(rv, 0).mensaje.getText().toString());
    }

    @Test
    public void unaRespuestaSinJsonTerminaLaCargaDeAmbasPaginasYSePuedeRecargar() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        escribir(Servidor.registrar("Beto"), "tipo_chat", "NORMAL", "id_usuario", ana.getString("id_usuario"), "contenido", "Hola");
        escribir(Servidor.registrar("Carla"), "tipo_chat", "PERFIL_OCULTO", "id_publicacion_chat", temaOculto(ana, "Mi tema"),
                "contenido", "¿Quién eres?");
        BandejaMensajesActivity bandeja;
        // Makes the stub answer the chat list without JSON; the finally turns it back off even if
        // the wait fails, so the refreshes below and later tests get normal answers.
        StubServer.sinJson("verMasChats", true);
        try {
            bandeja = abrirBandeja().get();
            RecyclerView perfil = bandeja.findViewById(R.id.bandeja_perfil_recycler);
            RecyclerView oculto = bandeja.findViewById(R.id.bandeja_oculto_recycler);
            ProgressBar cargandoPerfil = bandeja.findViewById(R.id.bandeja_perfil_progressBarInicial);
            ProgressBar cargandoOculto = bandeja.findViewById(R.id.bandeja_oculto_progressBarInicial);
            // Both pages' spinners must hide even though their loads failed.
            Servidor.esperar(() -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return perfil.getAdapter() != null && oculto.getAdapter() != null
                        && cargandoPerfil.getVisibility() == View.GONE && cargandoOculto.getVisibility() == View.GONE;
            });
        } finally {
            StubServer.sinJson("verMasChats", false);
        }

        // After the failure, pulling to refresh must reload the first page, now with its one chat.
        Servidor.refrescar(bandeja.findViewById(R.id.bandeja_mensajes_swipeRefresh));
        lista(bandeja, R.id.bandeja_perfil_recycler, 1);
        ((ViewPager) bandeja.findViewById(R.id.bandeja_mensajes_viewPager)).setCurrentItem(1);
        // With the pager on the second page, the same refresh reloads the hidden-topic list.
        Servidor.refrescar(bandeja.findViewById(R.id.bandeja_mensajes_swipeRefresh));
        lista(bandeja, R.id.bandeja_oculto_recycler, 1);
    }

    @Test
    public void trasRecrearseLaBandejaSuPaginaRestauradaCargaYRecibeEnVivo() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        String idAna = ana.getString("id_usuario");
        escribir(Servidor.registrar("Beto"), "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "Hola");
        ActivityController<BandejaMensajesActivity> bandeja = abrirBandeja();
        lista(bandeja.get(), R.id.bandeja_perfil_recycler, 1);

        // recreate destroys the activity and builds a new one from saved state, so it needs
        // another layout pass and the list fetched again.
        bandeja.recreate();
        dibujar(bandeja.get());
        RecyclerView rv = lista(bandeja.get(), R.id.bandeja_perfil_recycler, 1);
        escribir(Servidor.registrar("Carla"), "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "Soy Carla");
        // A message from a new writer must reach the restored page live, as a second row at the
        // top.
        Servidor.esperar(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Soy Carla", fila(rv, 0).mensaje.getText().toString());
    }

    @Test
    public void unaFilaDeChatRecicladaNoTomaLaFotoTardiaDeSuChatAnterior() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        escribir(Servidor.registrar("Beto"), "tipo_chat", "NORMAL", "id_usuario", ana.getString("id_usuario"), "contenido", "Hola");
        escribir(Servidor.registrar("Carla"), "tipo_chat", "NORMAL", "id_usuario", ana.getString("id_usuario"), "contenido", "Hola");
        RecyclerView rv = lista(abrirBandeja().get(), R.id.bandeja_perfil_recycler, 2);

        // Given the list, two row positions and the photo view's id; the test passes only when it
        // answers true.
        assertTrue(Servidor.fotoTardiaIgnorada(rv, 0, 1, R.id.chat_foto));
    }

    private static String temaOculto(JSONObject autor, String descripcion) throws Exception {
        // Posts a hidden-profile topic on interest 1 and answers its id.
        return Servidor.postComo(autor, "publicarChatFeed", "tipo_chat", "PERFIL_OCULTO", "descripcion_chat", descripcion,
                "interes", "1").getJSONObject("publicacion_chat").getString("id_publicacion_chat");
    }

    /** Opens the row's chat as the inbox does and answers the text of its one message. */
    private static String unicoMensaje(Activity bandeja, ChatAdapter.MyViewHolder fila) {
        fila.itemView.performClick();
        ActivityController<ChatMensajesActivity> chat = Robolectric.buildActivity(ChatMensajesActivity.class,
                shadowOf(bandeja).getNextStartedActivityForResult().intent).setup();
        RecyclerView mensajes = ChatTest.lista(chat.get());
        Servidor.esperar(() -> mensajes.getAdapter() != null && mensajes.getAdapter().getItemCount() == 1);
        // The one message is another user's, so its holder is an incoming one.
        String texto = ((MensajeAdapter.EntranteViewHolder) ChatTest.fila(mensajes, 0)).contenido.getText().toString();
        // Torn down before returning, so the next call opens a fresh chat screen.
        chat.pause().stop().destroy();
        return texto;
    }

    @Test
    public void laSegundaPaginaListaLosChatsDeMisTemasOcultos() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject carla = Servidor.registrar("Carla");
        JSONObject dani = Servidor.registrar("Dani");
        JSONObject elena = Servidor.registrar("Elena");
        String idAna = ana.getString("id_usuario");
        String tema = temaOculto(ana, "Tema secreto"), temaDeElena = temaOculto(elena, "Tema de Elena");
        escribir(beto, "tipo_chat", "PERFIL_OCULTO", "id_publicacion_chat", tema, "contenido", "¿Quién eres?");
        // Ana's other chats: with Dani, and on Elena's hidden topic.
        escribir(dani, "tipo_chat", "NORMAL", "id_usuario", idAna, "contenido", "Hola");
        // A hidden topic of the user's own, plus two other chats: one direct, one on another
        // user's hidden topic. The second page should list only the first of these, the first page
        // the other two.
        escribir(ana, "tipo_chat", "PERFIL_OCULTO", "id_publicacion_chat", temaDeElena, "contenido", "Te escribo");

        ActivityController<BandejaMensajesActivity> bandeja = abrirBandeja();
        RecyclerView rv = lista(bandeja.get(), R.id.bandeja_oculto_recycler, 1);
        RecyclerView otros = lista(bandeja.get(), R.id.bandeja_perfil_recycler, 2);
        // A hidden-page row is titled with the topic's description rather than its writer's name.
        assertEquals("Tema secreto", fila(rv, 0).nombre.getText().toString());

        // Live: a new writer on Ana's topic gets a row of its own on the second page only, and the hidden
        // author's answer moves up the first page's one row for that topic.
        escribir(carla, "tipo_chat", "PERFIL_OCULTO", "id_publicacion_chat", tema, "contenido", "Yo también");
        // The hidden author answers the signed-in user by id_usuario on their own topic; that
        // answer belongs on the first page.
        escribir(elena, "tipo_chat", "PERFIL_OCULTO", "id_publicacion_chat", temaDeElena, "id_usuario", idAna, "contenido", "Soy yo");
        Servidor.esperar(() -> fila(otros, 0).mensaje.getText().toString().equals("Soy yo"));
        // The first page still has two rows: the answer moved the existing row up and the direct
        // chat dropped to row 1.
        assertEquals(2, otros.getAdapter().getItemCount());
        assertEquals("Hola", fila(otros, 1).mensaje.getText().toString());
        assertEquals(2, rv.getAdapter().getItemCount());
        ChatAdapter.MyViewHolder nueva = fila(rv, 0);
        assertEquals("Yo también", nueva.mensaje.getText().toString());
        // The new writer's row sits on top of the second page with one unread.
        assertEquals("1", nueva.pendientes.getText().toString());

        // Each row opens its own writer's messages.
        assertEquals("Yo también", unicoMensaje(bandeja.get(), nueva));
        assertEquals("¿Quién eres?", unicoMensaje(bandeja.get(), fila(rv, 1)));
    }

    @Test
    public void sinConexionAlSocketMuestraElAvisoHastaQueReconecta() throws Exception {
        JSONObject ana = Servidor.registrar("Ana");
        Servidor.postComo(ana, "elegirUniversidad", "universidad", "1");
        // A copy of the account whose session token is replaced, so the saved session is expected
        // to fail the socket's connection and show the notice.
        JSONObject caducada = new JSONObject(ana.toString()).put("session_token", "caducada");
        Servidor.guardarSesion(app, caducada, "1");

        BandejaMensajesActivity bandeja = abrirBandeja().get();
        // snackbar is a private field read by reflection; renaming it breaks this test.
        Field f = BandejaMensajesActivity.class.getDeclaredField("snackbar");
        f.setAccessible(true);
        Snackbar aviso = (Snackbar) f.get(bandeja);
        // isShownOrQueued also counts a notice waiting to show.
        Servidor.esperar(aviso::isShownOrQueued);

        // Puts back the real session, which the next reconnect attempt uses.
        Servidor.guardarSesion(app, ana, "1");
        // The socket's own thread schedules the reconnect (3 s later), maybe only after the notice
        // shows, and schedules another if an attempt fails: the clock moves on until one has connected.
        Servidor.esperar(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return !aviso.isShownOrQueued();
        });
        assertTrue(ChatTest.socketAbierto(app));
    }
}
