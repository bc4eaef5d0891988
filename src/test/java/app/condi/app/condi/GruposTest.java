/*
 * Exercises group topics from both sides: the author's candidate list with paging, matches started
 * by the author or by a candidate, the full-group limit, the back-press prompts, and the topic
 * info screen with its members and its leave action. Accounts, interests, topics and admissions
 * are set up through Servidor and the helpers imported from TemasTest. The screens are then built
 * with Robolectric from the very intents the app started. Each click that reaches the server is
 * followed by Servidor.esperar on a visible change, such as a button label or an enabled button.
 * One test lowers the static Chats.maxGrupo and restores it in finally, and another holds the
 * Db.class lock only inside a synchronized block.
 */
package app.condi.app.condi;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.Chats;
import stubserver.Db;

import static app.condi.app.condi.TemasTest.abierta;
import static app.condi.app.condi.TemasTest.dialogo;
import static app.condi.app.condi.TemasTest.enMenu;
import static app.condi.app.condi.TemasTest.entrarCon;
import static app.condi.app.condi.TemasTest.esperarAbierta;
import static app.condi.app.condi.TemasTest.feed;
import static app.condi.app.condi.TemasTest.fila;
import static app.condi.app.condi.TemasTest.filas;
import static app.condi.app.condi.TemasTest.intereses;
import static app.condi.app.condi.TemasTest.mensaje;
import static app.condi.app.condi.TemasTest.principal;
import static app.condi.app.condi.TemasTest.pulsar;
import static app.condi.app.condi.TemasTest.tema;
import static app.condi.app.condi.TemasTest.texto;
import static app.condi.app.condi.TemasTest.usarSesion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A group topic's candidates, its matches from both sides, its members and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class GruposTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends enviarMatchGrupo as user u. The array holds the autor_tipo and publicacion_chat_id
     * pairs first, then the extra key/value pairs from mas, so with "usuario_id", x it has six
     * entries. A reply with error true fails the test and shows the whole reply.
     */
    private static JSONObject match(JSONObject u, String autorTipo, String id, String... mas) throws Exception {
        String[] p = new String[4 + mas.length];
        p[0] = "autor_tipo";
        p[1] = autorTipo;
        p[2] = "publicacion_chat_id";
        p[3] = id;
        System.arraycopy(mas, 0, p, 4, mas.length);
        JSONObject r = Servidor.postComo(u, "enviarMatchGrupo", p);
        assertFalse(r.toString(), r.getBoolean("error"));
        return r;
    }

    /** The author's candidates screen, opened from the "choose members" button of the topic in the feed. */
    private IngresantesGrupoActivity candidatos(String descripcion) {
        // Clicking the row's button in the author's feed starts the candidates screen, and the
        // activity is built from that started intent so it gets the same extras.
        fila(feed(principal()), descripcion).btn_abrir.performClick();
        IngresantesGrupoActivity a = Robolectric.buildActivity(IngresantesGrupoActivity.class,
                abierta(IngresantesGrupoActivity.class)).setup().get();
        RecyclerView rv = a.findViewById(R.id.ingresantes_grupo_recycler);
        // Waits until TemasTest.cargado reports the candidate list before returning the activity.
        Servidor.esperar(() -> TemasTest.cargado(rv));
        return a;
    }

    private static SugerenciaIngresoGrupoAdapter.MyViewHolder candidato(IngresantesGrupoActivity a, JSONObject u) throws Exception {
        // Searches only the holders that filas returns for the row whose username text matches; if
        // none matches, it throws an AssertionError that names the user.
        for (RecyclerView.ViewHolder h : filas(a.findViewById(R.id.ingresantes_grupo_recycler))) {
            if (texto(((SugerenciaIngresoGrupoAdapter.MyViewHolder) h).username).equals(u.getString("username"))) {
                return (SugerenciaIngresoGrupoAdapter.MyViewHolder) h;
            }
        }
        throw new AssertionError("no candidate " + u.getString("username"));
    }

    /** The send button's label as the list binds row i now (a new holder, so no layout is needed). */
    private static String boton(RecyclerView rv, int i) {
        RecyclerView.Adapter ad = rv.getAdapter();
        // A fresh holder bound to position i shows what the adapter now holds for that item,
        // whatever holder the list happens to have on screen.
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(i));
        ad.bindViewHolder(h, i);
        return texto(((SugerenciaIngresoGrupoAdapter.MyViewHolder) h).btn);
    }

    /** The topic info screen, opened with Gson(Chat) of the group chat as the chat screen opens it. */
    private PublicacionChatInfoActivity info(String chatId, JSONObject t) throws Exception {
        // Only the chat id and the type carry values; the other fields are empty strings and zero,
        // and the topic id and description are then copied from t.
        Chat chat = new Chat(chatId, "GRUPO_NORMAL", "", "", "", "", "", "", 0);
        chat.setId_publicacion_chat(t.getString("id_publicacion_chat"));
        chat.setDescripcion_chat(t.getString("descripcion_chat"));
        // The Chat is passed as Gson JSON under the extra key that the info screen is opened with.
        Intent i = new Intent(app, PublicacionChatInfoActivity.class)
                .putExtra("com.rumind.app.rumind.CHAT_MENSAJES_ACTIVITY_DATOS", new Gson().toJson(chat));
        PublicacionChatInfoActivity a = Robolectric.buildActivity(PublicacionChatInfoActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.publicacion_chat_info_recycler);
        Servidor.esperar(() -> rv.getAdapter() != null);
        return a;
    }

    // ---- group candidates

    @Test
    public void elAutorEligeYSeFormaElGrupoDesdeAmbosLados() throws Exception {
        JSONObject beto = intereses(Servidor.registrar("Beto"), "6", "7");
        // 21 more share the interest before Dani, so she is at least the 23rd candidate, on a later page.
        for (int k = 1; k <= 21; k++) intereses(Servidor.registrar("Otro" + (char) ('a' + k)), "6", "7");
        JSONObject dani = intereses(Servidor.registrar("Dani"), "6", "7");
        JSONObject carla = entrarCon("Carla", "6", "7");
        JSONObject t = tema(carla, "GRUPO_NORMAL", "Grupo de recetas", "6");
        String id = t.getString("id_publicacion_chat");
        // This user asks to join first, so the author's later click on him completes a match.
        match(beto, "USUARIO", id);

        IngresantesGrupoActivity a = candidatos("Grupo de recetas");
        RecyclerView rv = a.findViewById(R.id.ingresantes_grupo_recycler);
        // The first load shows 20 candidates, fewer than the 23 or more who share the interest.
        assertEquals(20, rv.getAdapter().getItemCount());
        // Swiping to the end of the list loads the rest.
        int ancho = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // An exact 1000 by 1000 measure and layout give the list real rows, so the horizontal
        // scroll can reach the end and load the next page.
        rv.measure(ancho, ancho);
        rv.layout(0, 0, 1000, 1000);
        rv.scrollBy(100000, 0);
        // Waits both for loading to finish and for the count to pass 20.
        Servidor.esperar(() -> TemasTest.cargado(rv) && rv.getAdapter().getItemCount() > 20);
        SugerenciaIngresoGrupoAdapter.MyViewHolder b = candidato(a, beto), d = candidato(a, dani);
        // Dani has not asked: the invitation waits for her
        d.btn.performClick();
        Servidor.esperar(() -> texto(d.btn).equals(app.getString(R.string.sugerencia_ingreso_grupo_enviado)));
        // A second click on an invitation already sent only opens a dialog saying it was sent.
        d.btn.performClick();
        assertEquals(app.getString(R.string.sugerencia_ingreso_grupo_dialog_enviado), mensaje(dialogo()));
        // Beto had asked: the match makes the group chat
        b.btn.performClick();
        Servidor.esperar(() -> texto(b.btn).equals(app.getString(R.string.sugerencia_ingreso_grupo_creado)));
        assertEquals(app.getString(R.string.sugerencia_ingreso_grupo_dialog_match_creado), mensaje(dialogo()));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        // Confirming the match dialog opens the new group chat; its id is kept to check that the
        // invited user reaches the same chat.
        Intent chat = abierta(ChatMensajesActivity.class);
        String chatId = chat.getStringExtra(SugerenciaIngresoGrupoAdapter.EXTRA_CHAT_ID);
        assertEquals(id, chat.getStringExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_ID));
        assertEquals("Grupo de recetas", chat.getStringExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_DESCRIPCION));

        // Dani, invited, joins from her feed into the same chat
        usarSesion(dani);
        PublicacionChatAdapter.MyViewHolder g = fila(feed(principal()), "Grupo de recetas");
        // In the invited user's feed, the group button first shows the not-sent label.
        assertEquals(app.getString(R.string.publicacion_chat_btn_grupo_no_enviado), texto(g.btn_abrir));
        g.btn_abrir.performClick();
        Servidor.esperar(() -> texto(g.btn_abrir).equals(app.getString(R.string.publicacion_chat_btn_grupo_mensaje)));
        assertEquals(app.getString(R.string.publicacion_chat_dialog_match), mensaje(dialogo()));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(chatId, abierta(ChatMensajesActivity.class).getStringExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_CHATID));
        JSONObject i = Servidor.postComo(carla, "verInformacionPublicacionChat", "id_publicacion", id, "chat_id", chatId);
        // Three members: the author, the one who asked and the one who was invited.
        assertEquals(3, i.getJSONArray("usuarios_integrantes").length());
    }

    @Test
    public void unGrupoLlenoNoAdmiteMas() throws Exception {
        // Chats.maxGrupo is static stub server state; it is set to 2 here and restored in finally,
        // so other tests keep the usual limit.
        int max = Chats.maxGrupo;
        Chats.maxGrupo = 2;
        try {
            JSONObject beto = Servidor.registrar("Beto"), dani = Servidor.registrar("Dani");
            JSONObject eva = intereses(Servidor.registrar("Eva"), "6", "8");
            JSONObject carla = entrarCon("Carla", "6", "8");
            String id = tema(carla, "GRUPO_NORMAL", "Grupo de cocina vegana", "6").getString("id_publicacion_chat");
            // The author plus one admitted member already make two, which is the full size.
            Servidor.admitir(carla, beto, id);
            match(dani, "USUARIO", id);
            // One request from a candidate and one invitation from the author stay pending, so the
            // limit can be hit from each side.
            match(carla, "PUBLICACION_CHAT", id, "usuario_id", eva.getString("id_usuario"));

            // the author accepting one who asked
            SugerenciaIngresoGrupoAdapter.MyViewHolder d = candidato(candidatos("Grupo de cocina vegana"), dani);
            d.btn.performClick();
            // The button is enabled again once the refusal is handled, and its label falls back to
            // the send text.
            Servidor.esperar(() -> d.btn.isEnabled());
            assertEquals(app.getString(R.string.sugerencia_ingreso_grupo_error_grupo_lleno), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getString(R.string.sugerencia_ingreso_grupo_enviar), texto(d.btn));
            // one who was invited, joining
            usarSesion(eva);
            PublicacionChatAdapter.MyViewHolder g = fila(feed(principal()), "Grupo de cocina vegana");
            g.btn_abrir.performClick();
            // On the candidate's side, the feed button likewise returns enabled, with the not-sent
            // label.
            Servidor.esperar(() -> g.btn_abrir.isEnabled());
            assertEquals(app.getString(R.string.publicacion_chat_error_grupo_lleno), ShadowToast.getTextOfLatestToast());
            assertEquals(app.getString(R.string.publicacion_chat_btn_grupo_no_enviado), texto(g.btn_abrir));
        } finally {
            Chats.maxGrupo = max;
        }
    }

    @Test
    public void elAutorRecienPublicadoDebeElegirAntesDeSalir() throws Exception {
        intereses(Servidor.registrar("Beto"), "5", "9");
        intereses(Servidor.registrar("Dani"), "5", "9");
        JSONObject carla = entrarCon("Carla", "5", "9");
        JSONObject t = tema(carla, "GRUPO_NORMAL", "Grupo de rock", "5");
        // The topic is wrapped as the publish screen passes it, so the candidates screen opens as
        // it would for a topic that has just been published.
        ChatFeed creado = new ChatFeed("GRUPO_NORMAL", t.getString("id_publicacion_chat"), carla.getString("id_usuario"),
                "", "", "Grupo de rock", "", "5", true);
        Intent i = new Intent(app, IngresantesGrupoActivity.class)
                .putExtra(PublicarChatFeedActivity.EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(creado));
        IngresantesGrupoActivity a = Robolectric.buildActivity(IngresantesGrupoActivity.class, i).setup().get();
        RecyclerView rv = a.findViewById(R.id.ingresantes_grupo_recycler);
        Servidor.esperar(() -> TemasTest.cargado(rv));

        // With no one chosen, back only shows a dialog and the screen stays open.
        a.onBackPressed();
        assertEquals(app.getString(R.string.ingresantes_grupo_dialog_faltan), mensaje(dialogo()));
        assertFalse(a.isFinishing());
        // Sends to the first two candidates, waiting after each for its button to be enabled
        // again.
        for (int k = 0; k < 2; k++) {
            SugerenciaIngresoGrupoAdapter.MyViewHolder h = (SugerenciaIngresoGrupoAdapter.MyViewHolder) filas(rv).get(k);
            h.btn.performClick();
            Servidor.esperar(() -> h.btn.isEnabled());
        }
        a.onBackPressed();
        // Once candidates have been chosen, back shows the recommendation dialog instead.
        assertEquals(app.getString(R.string.ingresantes_grupo_dialog_recomendacion), mensaje(dialogo()));
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        // The negative button starts the main screen with clear-task set, and that screen opens on
        // the messages tab.
        Intent vuelta = abierta(PrincipalActivity.class);
        assertTrue((vuelta.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        PrincipalActivity p = Robolectric.buildActivity(PrincipalActivity.class, vuelta).setup().get();
        assertEquals(R.id.navigation_mensajes, ((BottomNavigationView) p.findViewById(R.id.navigation)).getSelectedItemId());
    }

    @Test
    public void laRespuestaDelEnvioVaAlCandidatoPulsadoAunqueSuFilaSeRecicle() throws Exception {
        // Twenty candidates are more than the 1000 px list shows at once, so scrolling reuses
        // holders.
        for (int k = 0; k < 20; k++) intereses(Servidor.registrar("Cand" + (char) ('a' + k)), "10", "11");
        JSONObject carla = entrarCon("Carla", "10", "11");
        tema(carla, "GRUPO_NORMAL", "Grupo de salsa", "10");
        RecyclerView rv = candidatos("Grupo de salsa").findViewById(R.id.ingresantes_grupo_recycler);
        int ancho = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        rv.measure(ancho, ancho);
        rv.layout(0, 0, 1000, 1000);
        // After the fixed-size layout, the holder for position 0 exists.
        SugerenciaIngresoGrupoAdapter.MyViewHolder h = (SugerenciaIngresoGrupoAdapter.MyViewHolder) rv.findViewHolderForAdapterPosition(0);
        int otra;
        // the server holds the answer while the list scrolls and the tapped row's holder is reused
        synchronized (Db.class) {
            h.btn.performClick();
            // Scrolling 1500 px while the lock is held rebinds h to another item, whose position
            // is kept in otra.
            rv.scrollBy(1500, 0);
            otra = h.getAdapterPosition();
        }
        // otra above 0 shows that the holder really moved to another item.
        assertTrue(otra > 0);
        String enviado = app.getString(R.string.sugerencia_ingreso_grupo_enviado);
        // Waits until either position reads as sent, then requires that it is position 0, the
        // tapped candidate, and not the item the holder now shows.
        Servidor.esperar(() -> enviado.equals(boton(rv, 0)) || enviado.equals(boton(rv, otra)));
        assertEquals(enviado, boton(rv, 0));
        assertEquals(app.getString(R.string.sugerencia_ingreso_grupo_enviar), boton(rv, otra));
    }

    @Test
    public void unaFilaRecicladaNoTomaLaFotoTardiaDelCandidatoAnterior() throws Exception {
        intereses(Servidor.registrar("Beto"), "12", "14");
        intereses(Servidor.registrar("Dani"), "12", "14");
        JSONObject carla = entrarCon("Carla", "12", "14");
        tema(carla, "GRUPO_NORMAL", "Grupo de mascotas", "12");
        RecyclerView rv = candidatos("Grupo de mascotas").findViewById(R.id.ingresantes_grupo_recycler);
        // Servidor.fotoTardiaIgnorada is given rows 0 and 1 and the photo view id, and the test
        // passes only if it returns true.
        assertTrue(Servidor.fotoTardiaIgnorada(rv, 0, 1, R.id.sugerencia_ingreso_grupo_foto));
    }

    // ---- topic info

    @Test
    public void integrantesDelGrupoYSalirDeEl() throws Exception {
        JSONObject carla = Servidor.registrar("Carla"), beto = Servidor.registrar("Beto");
        JSONObject ana = entrarCon("Ana", "2", "3");
        JSONObject t = tema(carla, "GRUPO_NORMAL", "Grupo de fútbol", "2");
        String id = t.getString("id_publicacion_chat");
        for (JSONObject u : new JSONObject[]{beto, ana}) {
            // The author admits both users into the group.
            Servidor.admitir(carla, u, id);
        }
        // The joining user's own match gives the chat id that the info screen is opened with.
        String chatId = match(ana, "USUARIO", id).getString("chat_id");

        PublicacionChatInfoActivity a = info(chatId, t);
        assertEquals(app.getString(R.string.publicacion_chat_info_grupo), texto(a.findViewById(R.id.publicacion_chat_info_nombre)));
        assertEquals("Grupo de fútbol", texto(a.findViewById(R.id.publicacion_chat_info_contenido)));
        RecyclerView rv = a.findViewById(R.id.publicacion_chat_info_recycler);
        // Three members: the author and the two admitted users.
        assertEquals(3, rv.getAdapter().getItemCount());
        GrupoIntegranteAdapter.MyViewHolder autora = null, integrante = null;
        for (RecyclerView.ViewHolder h : filas(rv)) {
            GrupoIntegranteAdapter.MyViewHolder m = (GrupoIntegranteAdapter.MyViewHolder) h;
            if (texto(m.username).equals(carla.getString("username"))) autora = m;
            if (texto(m.username).equals(beto.getString("username"))) integrante = m;
        }
        // Only the author's row shows the admin badge.
        assertEquals(View.VISIBLE, autora.admin.getVisibility());
        assertEquals(View.GONE, integrante.admin.getVisibility());
        integrante.itemView.performClick();
        // Clicking a member opens the user screen with that member passed as Gson JSON.
        GrupoIntegrante g = new Gson().fromJson(abierta(UsuarioActivity.class)
                .getStringExtra(GrupoIntegranteAdapter.EXTRA_GRUPO_INTEGRANTE_DATOS), GrupoIntegrante.class);
        assertEquals(beto.getString("id_usuario"), g.getUsuario_id());

        // The leave entry is in the menu for a member who is not the author.
        assertTrue(enMenu(a, R.id.publicacion_chat_info_toolbar, R.id.chat_info_menu_salir));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.chat_info_menu_salir));
        pulsar(DialogInterface.BUTTON_POSITIVE);
        esperarAbierta(BandejaMensajesActivity.class);
        JSONObject r = Servidor.postComo(carla, "verInformacionPublicacionChat", "id_publicacion", id, "chat_id", chatId);
        // Confirming the leave opens the message inbox, and the server then lists two members
        // without the one who left.
        assertEquals(2, r.getJSONArray("usuarios_integrantes").length());
        assertFalse(r.toString().contains(ana.getString("username")));
    }

    @Test
    public void laAutoraNoPuedeSalirDeSuGrupo() throws Exception {
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject carla = entrarCon("Carla", "2", "3");
        JSONObject t = tema(carla, "GRUPO_NORMAL", "Grupo de ajedrez", "2");
        String chatId = Servidor.admitir(carla, beto, t.getString("id_publicacion_chat")).getString("chat_id");
        PublicacionChatInfoActivity a = info(chatId, t);
        // The author and one admitted member.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.publicacion_chat_info_recycler)).getAdapter().getItemCount());
        // The author's menu has no leave entry.
        assertFalse(enMenu(a, R.id.publicacion_chat_info_toolbar, R.id.chat_info_menu_salir));
    }

    @Test
    public void unaFilaRecicladaNoTomaLaFotoTardiaDelIntegranteAnterior() throws Exception {
        JSONObject beto = Servidor.registrar("Beto");
        JSONObject carla = entrarCon("Carla", "2", "3");
        JSONObject t = tema(carla, "GRUPO_NORMAL", "Grupo de tenis", "2");
        String chatId = Servidor.admitir(carla, beto, t.getString("id_publicacion_chat")).getString("chat_id");
        RecyclerView rv = info(chatId, t).findViewById(R.id.publicacion_chat_info_recycler);
        // The same late-photo check as for candidates, here on the member photo view.
        assertTrue(Servidor.fotoTardiaIgnorada(rv, 0, 1, R.id.grupo_integrante_foto));
    }
}
