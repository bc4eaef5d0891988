/*
 * Drives the account screens through Robolectric against a local stub server that is started
 * before each test, and checks how the screens react and what ends up in SessionManager or on the
 * server. The helpers build an activity, fill its fields and click, then return at once. Each test
 * then waits through Servidor.esperar for the asynchronous reply before asserting. Direct calls
 * such as Servidor.registrar and Servidor.postComo set up accounts and read back stored results
 * outside the UI. Usernames and emails get System.nanoTime suffixes so each run asks for accounts
 * that are not already taken.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, signup, password reset, choosing the university, and the university fetch of PrincipalActivity. */
@RunWith(RobolectricTestRunner.class)
public class CuentaTest {

    /**
     * Tests compare this value with assertEquals on getFlags, so an intent with any extra flag, or
     * with only one of these two, fails.
     */
    private static final int NUEVA_TAREA = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private Context context;

    @Before
    public void setUp() {
        // Runs before each test, ahead of any activity that sends requests.
        Servidor.iniciar();
        context = RuntimeEnvironment.getApplication();
        // Android runs the manifest's FirebaseInitProvider when the process starts; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "app.condi.app.condi.firebaseinitprovider");
    }

    private String texto(int id) {
        return context.getString(id);
    }

    private Intent siguiente(Activity activity) {
        // peek leaves the intent queued, so the condition can be checked again and again;
        // getNextStartedActivity then removes it, and a second call sees the next start or null.
        Servidor.esperar(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private LoginActivity iniciarSesion(String usuario, String contrasena) {
        // setup() takes the activity through create, start and resume, so the views exist before
        // the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(usuario);
        ((EditText) login.findViewById(R.id.login_password)).setText(contrasena);
        // Returns right after the click without waiting; each caller waits for the reply itself.
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    private CharSequence error(Activity activity, int layout) {
        // Null while the layout shows no error, which is what the wait conditions below key on.
        return ((TextInputLayout) activity.findViewById(layout)).getError();
    }

    @Test
    public void loginGuardaLaSesionConLosInteresesYAbreLaPantallaPrincipal() throws Exception {
        JSONObject user = Servidor.registrar("Lucia");
        // The university and interests are set only on the server before logging in, so the
        // session can hold them only if the login brings them back.
        Servidor.postComo(user, "elegirUniversidad", "universidad", "2");
        Servidor.postComo(user, "cambiarIntereses", "intereses", "[\"5\",\"13\"]");

        // The Firebase token task fails without Google Play services; the login goes on with an empty token.
        Intent intent = siguiente(iniciarSesion(" " + user.getString("username") + " ", "clave123"));

        assertEquals(PrincipalActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NUEVA_TAREA, intent.getFlags());
        SessionManager session = new SessionManager(context);
        HashMap<String, String> guardado = session.getUserDetails();
        assertTrue(session.isLoggedIn());
        assertEquals(user.getString("id_usuario"), guardado.get(SessionManager.KEY_ID_USUARIO));
        assertEquals("2", guardado.get(SessionManager.KEY_UNIVERSIDAD));
        // The interests are posted as "5","13" but expected as "13","5", which is string order
        // rather than the order sent.
        assertEquals(Arrays.asList("13", "5"), session.getIntereses());
    }

    @Test
    public void loginConCampoVacioContrasenaErroneaOUsuarioDesconocido() throws Exception {
        JSONObject user = Servidor.registrar("Mario");

        LoginActivity vacio = iniciarSesion(user.getString("username"), "");
        // An empty password is caught with no request, so the toast is already there without any
        // wait, and the button stays enabled.
        assertEquals(texto(R.string.login_error_et_vacio), ShadowToast.getTextOfLatestToast());
        assertTrue(vacio.findViewById(R.id.login_button).isEnabled());

        LoginActivity mala = iniciarSesion(user.getString("username"), "otra1234");
        // A known user with the wrong password gets an error on the password field only.
        Servidor.esperar(() -> error(mala, R.id.login_password_layout) != null);
        assertEquals(texto(R.string.login_error_contrasena), error(mala, R.id.login_password_layout).toString());
        assertNull(error(mala, R.id.login_username_layout));
        assertTrue(mala.findViewById(R.id.login_button).isEnabled());

        // The nanoTime suffix gives a username that no account has.
        LoginActivity nadie = iniciarSesion("nadie" + System.nanoTime(), "clave123");
        Servidor.esperar(() -> error(nadie, R.id.login_username_layout) != null);
        assertEquals(texto(R.string.login_error_email), error(nadie, R.id.login_username_layout).toString());
        assertFalse(new SessionManager(context).isLoggedIn());
        // For an unknown user nothing is stored in the session and no screen is started.
        assertNull(shadowOf(nadie).getNextStartedActivity());

        // a reply that is not JSON lets the user try again
        StubServer.sinJson("iniciar", true);
        // The flag is reset in finally, so a failed wait does not leave the login endpoint
        // replying without JSON for later tests.
        try {
            LoginActivity rota = iniciarSesion(user.getString("username"), "clave123");
            // The only check is that the button becomes enabled again after the unreadable reply.
            Servidor.esperar(() -> rota.findViewById(R.id.login_button).isEnabled());
        } finally {
            StubServer.sinJson("iniciar", false);
        }
    }

    /** Fills the first pages of the signup; answers the activity on the email page. */
    private SignupActivity signupHastaEmail() {
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        ((EditText) signup.findViewById(R.id.signup_nombre)).setText("Sofía");
        ((EditText) signup.findViewById(R.id.signup_apellido)).setText("O'Neil");
        signup.findViewById(R.id.signup_btn_name).performClick();
        // Tapping the birth date field opens a DatePickerDialog, which the next line takes as the
        // latest dialog.
        signup.findViewById(R.id.signup_nacimiento).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 1 is February: the field shows 03/02/2001 as
        // day/month/year, and the server later returns 2001-02-03.
        picker.updateDate(2001, 1, 3);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so that anything the dialog posted has run before the field is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals("03/02/2001", ((TextView) signup.findViewById(R.id.signup_nacimiento)).getText().toString());
        signup.findViewById(R.id.signup_btn_nacimiento).performClick();
        // ViewFlipper children count from zero: 0 is the name page and 1 the birth date page, so 2
        // is the email page.
        assertEquals(2, pagina(signup));
        return signup;
    }

    private int pagina(SignupActivity signup) {
        return ((ViewFlipper) signup.findViewById(R.id.signup_viewFlipper)).getDisplayedChild();
    }

    private void siguientePagina(SignupActivity signup, int campo, String valor, int boton, int pagina) {
        ((EditText) signup.findViewById(campo)).setText(valor);
        signup.findViewById(boton).performClick();
        // The email and username pages wait for the server before moving on, so the page change is
        // awaited rather than asserted at once.
        Servidor.esperar(() -> pagina(signup) == pagina);
    }

    @Test
    public void signupRecorreLasCincoPaginasGuardaLaSesionYPideLaUniversidad() throws Exception {
        // The modulo keeps at most six digits of the clock, for example sofi123456, so the
        // username and the email built from it change between runs.
        String username = "sofi" + System.nanoTime() % 1000000;
        SignupActivity signup = signupHastaEmail();
        siguientePagina(signup, R.id.signup_email, username + "@mail.com", R.id.signup_btn_email, 3);
        // Page 4, the password page, is the last of the five.
        siguientePagina(signup, R.id.signup_username, username, R.id.signup_btn_username, 4);
        ((EditText) signup.findViewById(R.id.signup_pass1)).setText("secreta99");
        ((EditText) signup.findViewById(R.id.signup_pass2)).setText("secreta99");
        signup.findViewById(R.id.signup_btn_pass).performClick();

        // The password click ends the signup, and the next screen is the university chooser rather
        // than the main screen.
        Intent intent = siguiente(signup);
        assertEquals(ElegirUniversidadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NUEVA_TAREA, intent.getFlags());
        SessionManager session = new SessionManager(context);
        assertTrue(session.isLoggedIn());
        // A new account has no university yet.
        assertFalse(session.checkUniversidad());
        assertEquals(username, session.getUserDetails().get(SessionManager.KEY_USERNAME));
        // Logs in directly on the server, with the username in the email field, to read back what
        // the signup stored.
        JSONObject login = Servidor.post("iniciar", "email", username, "contra", "secreta99");
        assertEquals("Sofía", login.getJSONObject("user").getString("nombre"));
        // The date picked as day 3, month index 1, year 2001 comes back in year-month-day form.
        assertEquals("2001-02-03", login.getJSONObject("user").getString("nacimiento"));
    }

    @Test
    public void signupRechazaEmailYUsernameOcupados() throws Exception {
        JSONObject otro = Servidor.registrar("Pedro");
        SignupActivity signup = signupHastaEmail();

        ((EditText) signup.findViewById(R.id.signup_email)).setText(otro.getString("email"));
        signup.findViewById(R.id.signup_btn_email).performClick();
        Servidor.esperar(() -> error(signup, R.id.signup_email_layout) != null);
        assertEquals(texto(R.string.signup_error_email_no_disponible), error(signup, R.id.signup_email_layout).toString());
        // The taken email is refused with a field error, and the flipper stays on the email page.
        assertEquals(2, pagina(signup));

        // The button comes back one second after each answer.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A fresh email moves on to page 3, the username page, where an existing username is then
        // refused the same way.
        siguientePagina(signup, R.id.signup_email, "libre" + System.nanoTime() + "@mail.com", R.id.signup_btn_email, 3);
        ((EditText) signup.findViewById(R.id.signup_username)).setText(otro.getString("username"));
        signup.findViewById(R.id.signup_btn_username).performClick();
        Servidor.esperar(() -> error(signup, R.id.signup_username_layout) != null);
        assertEquals(texto(R.string.signup_error_username_no_disponible), error(signup, R.id.signup_username_layout).toString());
        assertEquals(3, pagina(signup));
    }

    private RecuperarContrasenaActivity pedirRestablecer(String email) {
        RecuperarContrasenaActivity activity = Robolectric.buildActivity(RecuperarContrasenaActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.recuperar_contrasena_email)).setText(email);
        // Returns without waiting; the reply changes the screen later.
        activity.findViewById(R.id.recuperar_contrasena_btn).performClick();
        return activity;
    }

    @Test
    public void restablecerContrasenaConfirmaElEnvioOMarcaElEmailDesconocido() throws Exception {
        String email = Servidor.registrar("Rosa").getString("email");
        RecuperarContrasenaActivity enviado = pedirRestablecer(email);
        TextView tv = enviado.findViewById(R.id.recuperar_contrasena_enviado);
        // Success is shown by making the confirmation text visible, so the wait keys on its
        // visibility.
        Servidor.esperar(() -> tv.getVisibility() == View.VISIBLE);
        // The confirmation string is formatted with the email that was entered.
        assertEquals(context.getString(R.string.recuperar_contrasena_enviado, email), tv.getText().toString());
        assertEquals(View.GONE, enviado.findViewById(R.id.recuperar_contrasena_btn).getVisibility());

        RecuperarContrasenaActivity desconocido = pedirRestablecer("nadie" + System.nanoTime() + "@mail.com");
        Servidor.esperar(() -> error(desconocido, R.id.recuperar_contrasena_email_layout) != null);
        assertEquals(texto(R.string.recuperar_contrasena_error_email),
                error(desconocido, R.id.recuperar_contrasena_email_layout).toString());
        // After the unknown-email error, the button is enabled again for another try.
        assertTrue(desconocido.findViewById(R.id.recuperar_contrasena_btn).isEnabled());
    }

    @Test
    public void loginSinUniversidadLaHaceElegirYAbreLaPantallaPrincipal() throws Exception {
        JSONObject user = Servidor.registrar("Tomas");
        Intent intent = siguiente(iniciarSesion(user.getString("username"), "clave123"));
        assertEquals(ElegirUniversidadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NUEVA_TAREA, intent.getFlags());
        // The chooser gets no extras; the next statement builds it from this same intent.
        assertNull(intent.getExtras());

        ElegirUniversidadActivity elegir = Robolectric.buildActivity(ElegirUniversidadActivity.class, intent).setup().get();
        elegir.findViewById(R.id.elegir_universidad_button).performClick();
        // Confirming with nothing selected shows a toast and starts no screen.
        assertEquals(texto(R.string.elegir_universidad_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(elegir).getNextStartedActivity());

        // After option 3 is selected, both the session and the server are expected to hold "3".
        elegir.findViewById(R.id.elegir_universidad_3).performClick();
        elegir.findViewById(R.id.elegir_universidad_button).performClick();
        Intent principal = siguiente(elegir);
        assertEquals(PrincipalActivity.class.getName(), principal.getComponent().getClassName());
        assertEquals(NUEVA_TAREA, principal.getFlags());
        SessionManager session = new SessionManager(context);
        assertTrue(session.checkUniversidad());
        assertEquals("3", session.getUserDetails().get(SessionManager.KEY_UNIVERSIDAD));
        // Reading the value back from the server shows the choice was sent, not only kept locally.
        assertEquals("3", Servidor.postComo(user, "obtenerUniversidad").getString("universidad_id"));
    }

    @Test
    public void pantallaPrincipalTraeLaUniversidadQueLaSesionNoTiene() throws Exception {
        JSONObject user = Servidor.registrar("Ulises");
        Servidor.postComo(user, "elegirUniversidad", "universidad", "4");
        // Servidor.guardarSesion is given the university "4", and the next statement removes that
        // key again from the preferences file named after SessionManager's canonical class name;
        // commit writes it synchronously.
        Servidor.guardarSesion(context, user, "4");
        // A session stored without the university key, as checkUniversidad lets through.
        context.getSharedPreferences(SessionManager.class.getCanonicalName(), Context.MODE_PRIVATE)
                .edit().remove(SessionManager.KEY_UNIVERSIDAD).commit();
        // MainActivity still routes to PrincipalActivity even without the university key.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent principal = shadowOf(main).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), principal.getComponent().getClassName());

        // Only PrincipalActivity's start-up is left to refill the key, so the wait below shows
        // that it fetched "4" from the server.
        Robolectric.buildActivity(PrincipalActivity.class, principal).setup();
        SessionManager session = new SessionManager(context);
        Servidor.esperar(() -> session.getUserDetails().get(SessionManager.KEY_UNIVERSIDAD) != null);
        assertEquals("4", session.getUserDetails().get(SessionManager.KEY_UNIVERSIDAD));
    }
}
