/*
 * Robolectric tests that drive SettingsActivity, SettingContenidoActivity and their dialogs
 * against a test server reached through Servidor. Each test signs up or logs in a fresh user,
 * opens a setting the way SettingAdapter does, types into fields and clicks. Servidor.esperar
 * waits for toasts and dialogs that arrive once the network reply comes back. Results are checked
 * on both sides: the server profile read through verPerfilActualizado, and the local session read
 * through SessionManager.
 */
package app.condi.app.condi;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.Db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings list and logout; each setting saved through its endpoint, with the checks the code makes. */
@RunWith(RobolectricTestRunner.class)
public class AjustesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens the setting as SettingAdapter does: the Setting as Gson under EXTRA_SETTING_DATOS. */
    private SettingContenidoActivity abrir(String tipo) {
        Intent intent = new Intent(app, SettingContenidoActivity.class);
        // Title and tipo are both set to tipo, because only the tipo chooses which form the screen
        // shows.
        intent.putExtra(SettingAdapter.EXTRA_SETTING_DATOS, new Gson().toJson(new Setting(tipo, tipo)));
        return Robolectric.buildActivity(SettingContenidoActivity.class, intent).setup().get();
    }

    private void click(SettingContenidoActivity a, int id) {
        // Clears earlier toasts, so an assertion on the latest toast only sees what this click
        // produced.
        ShadowToast.reset();
        a.findViewById(id).performClick();
    }

    private void set(SettingContenidoActivity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    private void esperarToast(int texto) {
        String esperado = app.getString(texto);
        // Polls until the latest toast has the expected text, since it appears only when the
        // server replies.
        Servidor.esperar(() -> esperado.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types the current password in the confirmation dialog and presses OK. */
    private AlertDialog confirmar(String contrasena) {
        // Assumes the last dialog shown is the password confirmation; any other dialog type fails
        // the cast.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_contrasena_et)).setText(contrasena);
        ShadowToast.reset();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private JSONObject perfil(JSONObject user) throws Exception {
        return Servidor.postComo(user, "verPerfilActualizado").getJSONObject("usuario");
    }

    private String sesion(String clave) {
        return new SessionManager(app).getUserDetails().get(clave);
    }

    @Test
    public void perfilAbreLaListaQueAbreCadaAjusteYCierraSesion() throws Exception {
        Servidor.entrar(app, "Lista");
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
        principal.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.navigation)
                .setSelectedItemId(R.id.navigation_perfil);
        ShadowLooper.idleMainLooper();
        while (shadowOf(principal).getNextStartedActivity() != null) ;
        shadowOf(principal).clickMenuItem(R.id.usuario_menu_settings);
        Intent intent = shadowOf(principal).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        RecyclerView rv = settings.findViewById(R.id.settings_recyclerView);
        // A manual measure and layout creates view holders, and 5000 px of height is enough for
        // all ten rows to exist.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 5000);
        // Nine settings plus the logout row.
        assertEquals(10, rv.getAdapter().getItemCount());
        String[] tipos = {"NOMBRE", "NACIMIENTO", "USUARIO", "EMAIL", "DESCRIPCION", "CONTRASENA", "PRIVACIDAD",
                "UNIVERSIDAD", "ENVIAR_SUGERENCIA"};
        for (int i = 0; i < tipos.length; i++) {
            rv.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent abierto = shadowOf(settings).getNextStartedActivity();
            assertEquals(SettingContenidoActivity.class.getName(), abierto.getComponent().getClassName());
            Setting s = new Gson().fromJson(abierto.getStringExtra(SettingAdapter.EXTRA_SETTING_DATOS), Setting.class);
            assertEquals(tipos[i], s.getTipo());
        }
        // The screen the row opens shows that setting under its title.
        rv.findViewHolderForAdapterPosition(3).itemView.performClick();
        SettingContenidoActivity email = Robolectric.buildActivity(SettingContenidoActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.settings_email), email.getSupportActionBar().getTitle());
        assertEquals(sesion("email"), ((EditText) email.findViewById(R.id.setting_email_et)).getText().toString());

        // Casting the row root to TextView relies on item_setting's root being the title view
        // itself.
        TextView ultimo = (TextView) rv.findViewHolderForAdapterPosition(9).itemView;
        assertEquals(app.getString(R.string.settings_cerrar_sesion), ultimo.getText().toString());
        ultimo.performClick();
        // Logout starts the login screen from the application context, so the intent is read from
        // the app's shadow and not from the activity's.
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void nombreSeValidaYSeGuardaConLaContrasena() throws Exception {
        JSONObject user = Servidor.entrar(app, "Nombre");
        SettingContenidoActivity a = abrir("NOMBRE");
        set(a, R.id.setting_nombre_et1, "Ana2");
        click(a, R.id.setting_nombre_btn);
        // "Ana2" is rejected on the client with no dialog; the accepted name later shows that
        // spaces and accented letters pass.
        assertEquals(app.getString(R.string.settings_error_nombre), ShadowToast.getTextOfLatestToast());
        set(a, R.id.setting_nombre_et1, " Ana María ");
        set(a, R.id.setting_nombre_et2, "  ");
        click(a, R.id.setting_nombre_btn);
        assertEquals(app.getString(R.string.settings_error_apellido), ShadowToast.getTextOfLatestToast());
        // Failed validation never reaches the password dialog.
        assertNull(ShadowDialog.getLatestDialog());

        set(a, R.id.setting_nombre_et2, "d'Ana");
        click(a, R.id.setting_nombre_btn);
        AlertDialog dialog = confirmar("clave123");
        esperarToast(R.string.settings_exito);
        assertFalse(dialog.isShowing());
        // The surrounding spaces of " Ana María " are trimmed before saving.
        assertEquals("Ana María", perfil(user).getString("nombre"));
        assertEquals("d'Ana", perfil(user).getString("apellido"));
        assertEquals("Ana María", sesion("nombre"));
        // The session also keeps the full name, built as first name, a space and then the surname.
        assertEquals("Ana María d'Ana", sesion("name"));
    }

    @Test
    public void nacimientoSeEligeEnElCalendarioYSeGuarda() throws Exception {
        JSONObject user = Servidor.entrar(app, "Nacimiento");
        SettingContenidoActivity a = abrir("NACIMIENTO");
        EditText et = a.findViewById(R.id.setting_nacimiento_et);
        // Servidor.entrar's user is born 01/01/2000, shown as day/month/year.
        assertEquals("01/01/2000", et.getText().toString());
        et.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so 4 is May, giving 20/05/1995 on screen and 1995-05-20 on
        // the server and in the session.
        picker.updateDate(1995, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("20/05/1995", et.getText().toString());

        click(a, R.id.setting_nacimiento_btn);
        confirmar("clave123");
        esperarToast(R.string.settings_exito);
        assertEquals("1995-05-20", perfil(user).getString("nacimiento"));
        assertEquals("1995-05-20", sesion("nacimiento"));
    }

    @Test
    public void usernameSeVerificaDisponibleYSeGuarda() throws Exception {
        JSONObject user = Servidor.entrar(app, "Usuario");
        JSONObject otro = Servidor.registrar("Otro");
        SettingContenidoActivity a = abrir("USUARIO");
        set(a, R.id.setting_usuario_et, "ab1");
        click(a, R.id.setting_usuario_btn);
        // "ab1" fails the local username check, so no availability request is sent.
        assertEquals(app.getString(R.string.settings_error_username), ShadowToast.getTextOfLatestToast());

        set(a, R.id.setting_usuario_et, otro.getString("username"));
        click(a, R.id.setting_usuario_btn);
        // Availability is checked before the password dialog opens; a taken name never opens it.
        esperarToast(R.string.settings_error_username_no_disponible);
        assertNull(ShadowDialog.getLatestDialog());

        // Taken by someone else between the check and the confirmation: the server's other error.
        String robado = "robado_" + System.nanoTime();
        set(a, R.id.setting_usuario_et, robado);
        click(a, R.id.setting_usuario_btn);
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() != null);
        // The other user takes the name while the dialog is open, so the server's save fails with
        // the generic error and the session keeps the old username.
        Servidor.postComo(otro, "cambiarUsername", "username", robado, "contrasena", "clave123");
        AlertDialog dialog = confirmar("clave123");
        esperarToast(R.string.settings_error_default);
        assertFalse(dialog.isShowing());
        assertEquals(user.getString("username"), sesion("username"));

        String nuevo = "nuevo_" + System.nanoTime();
        set(a, R.id.setting_usuario_et, " " + nuevo + " ");
        click(a, R.id.setting_usuario_btn);
        // Waits for a new dialog, because the previous one is still the latest until the
        // availability check returns.
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() != dialog);
        confirmar("clave123");
        esperarToast(R.string.settings_exito);
        assertEquals(nuevo, perfil(user).getString("username"));
        assertEquals(nuevo, sesion("username"));
    }

    @Test
    public void emailSeVerificaDisponibleYSeGuarda() throws Exception {
        JSONObject user = Servidor.entrar(app, "Email");
        JSONObject otro = Servidor.registrar("Otra");
        SettingContenidoActivity a = abrir("EMAIL");
        set(a, R.id.setting_email_et, "no-es-email");
        click(a, R.id.setting_email_btn);
        // A string with no address form is rejected locally with the email error.
        assertEquals(app.getString(R.string.settings_error_email), ShadowToast.getTextOfLatestToast());

        set(a, R.id.setting_email_et, otro.getString("email"));
        click(a, R.id.setting_email_btn);
        esperarToast(R.string.settings_error_email_no_disponible);
        assertNull(ShadowDialog.getLatestDialog());

        // nanoTime makes the address unique across runs against the same stub server.
        String nuevo = "nuevo" + System.nanoTime() + "@mail.com";
        set(a, R.id.setting_email_et, nuevo);
        click(a, R.id.setting_email_btn);
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() != null);
        confirmar("clave123");
        esperarToast(R.string.settings_exito);
        assertEquals(nuevo, perfil(user).getString("email"));
        assertEquals(nuevo, sesion("email"));
    }

    @Test
    public void contrasenaNuevaSeValidaYPideLaActualCorrecta() throws Exception {
        JSONObject user = Servidor.entrar(app, "Clave");
        SettingContenidoActivity a = abrir("CONTRASENA");
        set(a, R.id.setting_contrasena_et1, "abcdefgh");
        click(a, R.id.setting_contrasena_btn);
        assertEquals(app.getString(R.string.settings_error_contrasena_nueva), ShadowToast.getTextOfLatestToast());
        set(a, R.id.setting_contrasena_et1, "nueva1234");
        set(a, R.id.setting_contrasena_et2, "nueva12345");
        click(a, R.id.setting_contrasena_btn);
        assertEquals(app.getString(R.string.settings_error_contrasena_nueva_no_igual), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        set(a, R.id.setting_contrasena_et2, "nueva1234");
        click(a, R.id.setting_contrasena_btn);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // OK starts disabled while the current-password field is empty.
        assertFalse(ok.isEnabled());
        confirmar("mala1234");
        TextInputLayout campo = dialog.findViewById(R.id.dialog_contrasena_layout_et);
        // A wrong current password shows an error on the dialog's field instead of a toast, keeps
        // the dialog open and enables OK again for another try.
        Servidor.esperar(() -> campo.getError() != null);
        assertEquals(app.getString(R.string.settings_error_contrasena), campo.getError().toString());
        assertTrue(dialog.isShowing());
        assertTrue(ok.isEnabled());

        confirmar("clave123");
        esperarToast(R.string.settings_exito);
        assertFalse(dialog.isShowing());
        // Logging in with the new password proves the server stored it.
        JSONObject login = Servidor.post("iniciar", "email", user.getString("username"), "contra", "nueva1234",
                "token_notificacion_push", "");
        assertFalse(login.getBoolean("error"));
    }

    @Test
    public void descripcionPrivacidadYUniversidadSinContrasena() throws Exception {
        JSONObject user = Servidor.entrar(app, "Perfil");
        SettingContenidoActivity a = abrir("DESCRIPCION");
        set(a, R.id.setting_descripcion_et, "Estudio letras");
        // Description, privacy and university save without asking for the password.
        click(a, R.id.setting_descripcion_btn);
        esperarToast(R.string.settings_exito);
        assertEquals("Estudio letras", perfil(user).getString("descripcion"));
        assertEquals("Estudio letras", sesion("descripcion"));

        SettingContenidoActivity p = abrir("PRIVACIDAD");
        Switch sw = p.findViewById(R.id.setting_privacidad_sw);
        assertFalse(sw.isChecked());
        sw.performClick();
        Servidor.esperar(() -> "SI".equals(sesion("privacidad")));
        // The switch is unclickable while its request runs and becomes clickable again once the
        // reply arrives.
        assertTrue(sw.isClickable());
        assertTrue(perfil(user).getBoolean("privado"));

        SettingContenidoActivity u = abrir("UNIVERSIDAD");
        // The label is chosen from the university code in the session.
        assertEquals(app.getString(R.string.setting_universidad_1),
                ((TextView) u.findViewById(R.id.setting_universidad_tv1)).getText().toString());
    }

    @Test
    public void privacidadRechazadaVuelveAtrasElSwitch() throws Exception {
        JSONObject user = Servidor.registrar("Rechazo");
        // A wrong token_value makes the server reject the privacy change.
        user.put("token_value", "otro");
        Servidor.guardarSesion(app, user, "1");
        SettingContenidoActivity p = abrir("PRIVACIDAD");
        Switch sw = p.findViewById(R.id.setting_privacidad_sw);
        ShadowToast.reset();
        sw.performClick();
        assertFalse(sw.isClickable());
        esperarToast(R.string.settings_error_default);
        // On rejection the switch flips back and the session keeps "NO".
        assertFalse(sw.isChecked());
        assertTrue(sw.isClickable());
        assertEquals("NO", sesion("privacidad"));
    }

    @Test
    public void sugerenciaVaciaNoSeEnviaYLaOtraSeRecibe() throws Exception {
        JSONObject user = Servidor.entrar(app, "Sugiere");
        SettingContenidoActivity a = abrir("ENVIAR_SUGERENCIA");
        set(a, R.id.setting_sugerencias_et, "   ");
        click(a, R.id.setting_sugerencias_btn);
        // Blank text is not sent, and the button stays enabled.
        assertTrue(a.findViewById(R.id.setting_sugerencias_btn).isEnabled());

        set(a, R.id.setting_sugerencias_et, "  Más temas  ");
        click(a, R.id.setting_sugerencias_btn);
        Servidor.esperar(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.setting_sugerencia_enviada),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After sending, the field is emptied and a dialog confirms; the server stores the text
        // trimmed, prefixed by the user id.
        assertEquals("", ((EditText) a.findViewById(R.id.setting_sugerencias_et)).getText().toString());
        // The stub server fills REPORTES on another thread, so reads lock on the same class it
        // locks on.
        synchronized (Db.class) {
            assertTrue(Db.REPORTES.contains(user.getString("id_usuario") + ": Más temas"));
        }
    }
}
