/*
 * Opens UsuarioActivity under Robolectric for other users and for the signed-in user. Users and
 * relations are set up through Servidor against the stub server. The tests check the visible
 * relation buttons, the toolbar menu and the activities started, then ask the server for the
 * resulting relation state. abrir starts the profile with a single extra and waits until its
 * answer has been shown. visibles renders the visible buttons as a string such as
 * "Conectar,Mensaje", and estado reads the relation as one user sees another. Some tests switch
 * the device's session with Servidor.guardarSesion to check the other user's side.
 */
package app.condi.app.condi;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Another user's profile (UsuarioActivity), its relation moves and the rules its buttons and menu follow. */
@RunWith(RobolectricTestRunner.class)
public class RelacionesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the profile with the extra a caller puts, and waits for verRelacion's answer. */
    static UsuarioActivity abrir(String extra, String valor) {
        // Each caller passes the other user under its own extra key, so only one extra is set.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsuarioActivity.class).putExtra(extra, valor);
        UsuarioActivity a = Robolectric.buildActivity(UsuarioActivity.class, intent).setup().get();
        TextView activo = a.findViewById(R.id.usuario_tv_activo);
        TextView nombre = a.findViewById(R.id.usuario_nombre);
        // Either filled view marks that verRelacion's answer arrived; a blocked profile leaves the
        // name empty, so waiting on the name alone would not end there.
        Servidor.esperar(() -> activo.getText().length() > 0 || nombre.getText().length() > 0);
        // Runs UI work still queued after the answer before the caller asserts.
        ShadowLooper.idleMainLooper();
        return a;
    }

    static UsuarioActivity abrirDesdeBusqueda(JSONObject otro) throws Exception {
        return abrir(BusquedaAdapter.EXTRA_BUSQUEDA_DATOS, desdeBusqueda(otro));
    }

    static String desdeBusqueda(JSONObject otro) throws Exception {
        // Builds the Busqueda a search result passes, with nombre and apellido joined by a space.
        Busqueda busqueda = new Busqueda(otro.getString("id_usuario"), otro.getString("foto"),
                otro.getString("nombre") + " " + otro.getString("apellido"), otro.getString("username"));
        return new Gson().toJson(busqueda);
    }

    private static void deslizar(UsuarioActivity a) throws Exception {
        // Starts the same refresh a pull-down on the profile's SwipeRefreshLayout would.
        Servidor.refrescar(a.findViewById(R.id.usuario_swipeRefresh));
    }

    /** The relation state as the server tells it to quien about otro. */
    static String estado(JSONObject quien, JSONObject otro) throws Exception {
        // The state is from quien's side: after Ana sends a request, estado(beto, ana) gives
        // PENDIENTE_RECIBIDO. Other values seen here are ACEPTADO, ELIMINADO and BLOQUEADO.
        return Servidor.postComo(quien, "verRelacion", "id_usuario", otro.getString("id_usuario"), "username", "")
                .getJSONObject("usuario").getString("estado_relacion");
    }

    private static Button boton(UsuarioActivity a, int id) {
        return a.findViewById(id);
    }

    /** The texts of the visible relation buttons, "Mensaje" for a chat button. */
    private static String visibles(UsuarioActivity a) {
        StringBuilder sb = new StringBuilder();
        // The fixed order, the accepted button, its chat button, the add button, then its chat
        // button, makes the result stable; a pending profile reads "Pendiente,Mensaje" and one
        // with no buttons reads "".
        for (int id : new int[]{R.id.usuario_btn_aceptado, R.id.usuario_btn_msg_aceptado, R.id.usuario_btn_agregar, R.id.usuario_btn_msg_agregar}) {
            Button b = boton(a, id);
            if (b.getVisibility() != View.VISIBLE) continue;
            // Chat buttons are written as "Mensaje" whatever their own text, so only the two
            // relation buttons show their labels.
            boolean mensaje = id == R.id.usuario_btn_msg_aceptado || id == R.id.usuario_btn_msg_agregar;
            sb.append(sb.length() > 0 ? "," : "").append(mensaje ? "Mensaje" : b.getText());
        }
        return sb.toString();
    }

    private static Menu menu(UsuarioActivity a) {
        return ((Toolbar) a.findViewById(R.id.usuario_toolbar)).getMenu();
    }

    private static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void conectarCancelarAceptarYEliminarEntreDosUsuarios() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        String idBeto = beto.getString("id_usuario");

        UsuarioActivity perfil = abrirDesdeBusqueda(beto);
        assertEquals(beto.getString("username"), perfil.getSupportActionBar().getTitle());
        assertEquals("Beto Prueba", ((TextView) perfil.findViewById(R.id.usuario_nombre)).getText().toString());
        // With no relation, the profile offers Conectar and a chat button.
        assertEquals("Conectar,Mensaje", visibles(perfil));

        // The chat button works without any relation and passes the user's id, full name and photo
        // to ChatMensajesActivity.
        boton(perfil, R.id.usuario_btn_msg_agregar).performClick();
        Intent chat = shadowOf(perfil).getNextStartedActivity();
        assertEquals(ChatMensajesActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(idBeto, chat.getStringExtra(UsuarioActivity.EXTRA_USUARIO_ID));
        assertEquals("Beto Prueba", chat.getStringExtra(UsuarioActivity.EXTRA_USUARIO_NOMBRE));
        assertEquals(beto.getString("foto"), chat.getStringExtra(UsuarioActivity.EXTRA_USUARIO_FOTO));

        Button agregar = boton(perfil, R.id.usuario_btn_agregar);
        Button aceptado = boton(perfil, R.id.usuario_btn_aceptado);
        agregar.performClick();
        // The request is sent asynchronously, so the test waits for the buttons to swap before
        // reading them.
        Servidor.esperar(() -> aceptado.getVisibility() == View.VISIBLE);
        assertEquals("Pendiente,Mensaje", visibles(perfil));
        assertEquals("PENDIENTE_RECIBIDO", estado(beto, ana));

        // Tapping Pendiente cancels at once with no dialog, leaving the relation ELIMINADO on the
        // server.
        aceptado.performClick();
        Servidor.esperar(() -> agregar.getVisibility() == View.VISIBLE);
        assertEquals("Conectar,Mensaje", visibles(perfil));
        assertEquals("ELIMINADO", estado(beto, ana));

        // A new request leaves Beto with a pending one to accept from his side.
        agregar.performClick();
        Servidor.esperar(() -> aceptado.getVisibility() == View.VISIBLE);

        // Beto, on this device, opens Ana's profile from his requests and accepts, then ends it
        Servidor.guardarSesion(app, beto, "1");
        Solicitud solicitud = new Solicitud(ana.getString("id_usuario"), "Ana Prueba", ana.getString("foto"), ana.getString("username"));
        // Beto opens Ana's profile through the Solicitud extra a request list would use.
        UsuarioActivity deBeto = abrir(SolicitudAdapter.EXTRA_SOLICITUD_DATOS, new Gson().toJson(solicitud));
        assertEquals("Aceptar solicitud,Mensaje", visibles(deBeto));
        // The add button reads "Aceptar solicitud" here, and tapping it accepts the request.
        boton(deBeto, R.id.usuario_btn_agregar).performClick();
        Servidor.esperar(() -> boton(deBeto, R.id.usuario_btn_aceptado).getVisibility() == View.VISIBLE);
        assertEquals("Conectados,Mensaje", visibles(deBeto));
        assertEquals("ACEPTADO", estado(ana, beto));

        boton(deBeto, R.id.usuario_btn_aceptado).performClick();
        // Ending an accepted connection needs confirmation, unlike cancelling a pending one.
        confirmar();
        Servidor.esperar(() -> boton(deBeto, R.id.usuario_btn_agregar).getVisibility() == View.VISIBLE);
        assertEquals("Conectar,Mensaje", visibles(deBeto));
        assertEquals("ELIMINADO", estado(ana, beto));
    }

    @Test
    public void cadaEstadoAbreConSusBotonesYElPropioPerfilSinBotonesNiMenu() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject enviado = Servidor.registrar("Ciro");
        JSONObject conectado = Servidor.registrar("Dora");
        // Sets up two states for Ana: a request she sent to Ciro that is still pending, and a
        // connection with Dora that Dora requested and Ana accepted.
        Servidor.postComo(ana, "enviarRelacion", "id_usuario", enviado.getString("id_usuario"));
        Servidor.postComo(conectado, "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        Servidor.postComo(ana, "aceptarRelacion", "id_usuario", conectado.getString("id_usuario"));

        UsuarioActivity pendiente = abrirDesdeBusqueda(enviado);
        assertEquals("Pendiente,Mensaje", visibles(pendiente));
        assertNotNull(menu(pendiente).findItem(R.id.usuario_menu_bloquear));
        // A pending request is cancelled straight away; the test waits for the add button without
        // confirming anything.
        boton(pendiente, R.id.usuario_btn_aceptado).performClick();
        Servidor.esperar(() -> boton(pendiente, R.id.usuario_btn_agregar).getVisibility() == View.VISIBLE);
        assertEquals("ELIMINADO", estado(ana, enviado));

        // connected: the button asks first, and "no" leaves the connection as it was
        UsuarioActivity aceptada = abrirDesdeBusqueda(conectado);
        assertEquals("Conectados,Mensaje", visibles(aceptada));
        boton(aceptada, R.id.usuario_btn_aceptado).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs any queued work so a change, if one were started, would show before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals("ACEPTADO", estado(ana, conectado));
        assertEquals("Conectados,Mensaje", visibles(aceptada));

        // Ana opening her own profile gets no relation buttons and an empty menu.
        UsuarioActivity propio = abrirDesdeBusqueda(ana);
        assertEquals("", visibles(propio));
        assertEquals(0, menu(propio).size());
    }

    @Test
    public void bloquearOcultaElPerfilAlOtroYSoloQuienBloqueaDesbloquea() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        Servidor.postComo(beto, "enviarRelacion", "id_usuario", ana.getString("id_usuario"));
        Servidor.postComo(ana, "aceptarRelacion", "id_usuario", beto.getString("id_usuario"));

        UsuarioActivity perfil = abrirDesdeBusqueda(beto);
        // While connected, the menu has the block item but not the unblock item.
        assertNull(menu(perfil).findItem(R.id.usuario_menu_desbloquear));
        shadowOf(perfil).clickMenuItem(R.id.usuario_menu_bloquear);
        confirmar();
        Servidor.esperar(() -> shadowOf(perfil).peekNextStartedActivity() != null);
        Intent principal = shadowOf(perfil).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), principal.getComponent().getClassName());
        // After blocking, the profile starts PrincipalActivity with exactly the new-task and
        // clear-task flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, principal.getFlags());
        assertEquals("BLOQUEADO", estado(beto, ana));

        // Beto sees nothing of Ana: no name, no buttons, no menu
        Servidor.guardarSesion(app, beto, "1");
        UsuarioActivity deBeto = abrirDesdeBusqueda(ana);
        assertEquals("", deBeto.getSupportActionBar().getTitle());
        assertEquals("", ((TextView) deBeto.findViewById(R.id.usuario_nombre)).getText().toString());
        // Beto is told the profile is blocked by a toast.
        assertEquals(app.getString(R.string.usuario_error_bloqueado), ShadowToast.getTextOfLatestToast());
        assertEquals("", visibles(deBeto));
        assertEquals(0, menu(deBeto).size());

        // Ana sees Beto, no buttons, and the unblock item; unblocking leaves them unrelated
        Servidor.guardarSesion(app, ana, "1");
        UsuarioActivity deAna = abrirDesdeBusqueda(beto);
        assertEquals("Beto Prueba", ((TextView) deAna.findViewById(R.id.usuario_nombre)).getText().toString());
        assertEquals("", visibles(deAna));
        // Only the blocker's menu swaps block for unblock.
        assertNull(menu(deAna).findItem(R.id.usuario_menu_bloquear));
        shadowOf(deAna).clickMenuItem(R.id.usuario_menu_desbloquear);
        confirmar();
        Servidor.esperar(() -> shadowOf(deAna).peekNextStartedActivity() != null);
        assertEquals(PrincipalActivity.class.getName(), shadowOf(deAna).getNextStartedActivity().getComponent().getClassName());
        // Unblocking goes back to PrincipalActivity and leaves the pair unrelated rather than
        // connected again.
        assertEquals("ELIMINADO", estado(beto, ana));
    }

    @Test
    public void abreElPerfilConElDatoQuePoneCadaLlamador() throws Exception {
        Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        String id = beto.getString("id_usuario");
        String username = beto.getString("username");
        String foto = beto.getString("foto");
        Gson gson = new Gson();
        // Each row pairs a caller's extra key with the value that caller puts: JSON of its own
        // model, or only the username for a tagged user. Every row must open the same profile.
        String[][] llamadores = {
                {PublicacionAdapter.EXTRA_PUBLICACION_DATOS, gson.toJson(new Publicacion(id, "9", "normal", "Beto Prueba", foto, "ahora", "hola", false, 0, 0))},
                {GrupoIntegranteAdapter.EXTRA_GRUPO_INTEGRANTE_DATOS, gson.toJson(new GrupoIntegrante(id, "Beto Prueba", username, foto, "INTEGRANTE"))},
                {SugerenciaUsuarioAdapter.EXTRA_SUGERENCIA_DATOS, gson.toJson(new SugerenciaUsuario(id, "Beto Prueba", foto, username, "", "ELIMINADO"))},
                {NotificacionAdapter.EXTRA_NOTIFICACION_DATOS, gson.toJson(new Notificacion(true, id, "Beto Prueba", foto, "RELACION_SOLICITUD", "ahora"))},
                {PublicacionActivity.EXTRA_PUBLICACION_ETIQUETADO, username},
        };
        for (String[] llamador : llamadores) {
            UsuarioActivity perfil = abrir(llamador[0], llamador[1]);
            // The extra key is the assertion message, so a failure names the caller.
            assertEquals(llamador[0], username, perfil.getSupportActionBar().getTitle());
            assertEquals(llamador[0], "Beto Prueba", ((TextView) perfil.findViewById(R.id.usuario_nombre)).getText().toString());
            assertEquals(llamador[0], "Conectar,Mensaje", visibles(perfil));
            // the posts and relations tabs exist, also when only the username was known
            assertEquals(llamador[0], 2, ((ViewPager) perfil.findViewById(R.id.usuario_viewPager)).getAdapter().getCount());
        }
    }

    @Test
    public void deslizarMuestraSoloLosBotonesDelEstadoActual() throws Exception {
        JSONObject ana = Servidor.entrar(app, "Ana");
        JSONObject ciro = Servidor.registrar("Ciro");
        // Ana's request to Ciro is pending before the profile opens.
        Servidor.postComo(ana, "enviarRelacion", "id_usuario", ciro.getString("id_usuario"));
        UsuarioActivity perfil = abrirDesdeBusqueda(ciro);
        assertEquals("Pendiente,Mensaje", visibles(perfil));

        // cancelled meanwhile on another device
        Servidor.postComo(ana, "cancelarRelacion", "id_usuario", ciro.getString("id_usuario"));
        deslizar(perfil);
        // After the refresh the buttons have to match the cancelled state, not keep Pendiente.
        Servidor.esperar(() -> boton(perfil, R.id.usuario_btn_agregar).getVisibility() == View.VISIBLE);
        assertEquals("Conectar,Mensaje", visibles(perfil));
    }

    @Test
    public void unaRespuestaIlegibleDelPerfilNoImpideRefrescarlo() throws Exception {
        Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        Intent intent = new Intent(app, UsuarioActivity.class).putExtra(BusquedaAdapter.EXTRA_BUSQUEDA_DATOS, desdeBusqueda(beto));
        UsuarioActivity perfil;
        try {
            // sinJson makes the stub answer verRelacion with a non-JSON page; the finally block
            // turns this off again so later requests get real answers even if the wait fails.
            StubServer.sinJson("verRelacion", true);
            perfil = Robolectric.buildActivity(UsuarioActivity.class, intent).setup().get();
            // The profile shows the stub's page text as a toast when it cannot read the answer.
            Servidor.esperar(() -> StubServer.PAGINA_SIN_JSON.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StubServer.sinJson("verRelacion", false);
        }
        deslizar(perfil);
        TextView nombre = perfil.findViewById(R.id.usuario_nombre);
        // Once the stub answers normally again, a refresh has to fill in the name.
        Servidor.esperar(() -> "Beto Prueba".contentEquals(nombre.getText()));
    }

    @Test
    public void trasRecrearElPerfilDeslizarRefrescaLasPestanasQueSeVen() throws Exception {
        Servidor.entrar(app, "Ana");
        JSONObject beto = Servidor.registrar("Beto");
        Intent intent = new Intent(app, UsuarioActivity.class).putExtra(BusquedaAdapter.EXTRA_BUSQUEDA_DATOS, desdeBusqueda(beto));
        ActivityController<UsuarioActivity> controlador = Robolectric.buildActivity(UsuarioActivity.class, intent).setup();
        // recreate replaces the activity, so the views below are looked up on the new instance
        // from get().
        controlador.recreate();
        UsuarioActivity perfil = controlador.get();
        TextView nombre = perfil.findViewById(R.id.usuario_nombre);
        Servidor.esperar(() -> nombre.getText().length() > 0);
        View relaciones = null;
        for (Fragment f : perfil.getSupportFragmentManager().getFragments()) {
            // Finds the relations tab among the fragments restored after recreation; if it were
            // absent, relaciones stays null and the next line throws.
            if (f instanceof UsuarioRelacionesFragment) relaciones = f.getView();
        }
        View progreso = relaciones.findViewById(R.id.usuario_progressBar);
        // Waits for the first load to finish, so the count checked later comes from the refresh.
        Servidor.esperar(() -> progreso.getVisibility() == View.GONE);

        JSONObject ciro = Servidor.registrar("Ciro");
        Servidor.postComo(ciro, "enviarRelacion", "id_usuario", beto.getString("id_usuario"));
        // Ciro and Beto become connected, giving Beto one relation that only a refresh can show.
        Servidor.postComo(beto, "aceptarRelacion", "id_usuario", ciro.getString("id_usuario"));
        deslizar(perfil);
        RecyclerView lista = relaciones.findViewById(R.id.usuario_recyclerView);
        // The recreated relations tab must show the new relation after the swipe, one item in its
        // list.
        Servidor.esperar(() -> lista.getAdapter().getItemCount() == 1);
    }
}
