/*
 * Shows one account-settings section, picked by the tipo of a Setting that arrives as JSON in the
 * launching intent; onCreate inflates that section's layout into the frame and calls its cargar
 * method, which fills the fields from the session's user map and wires the buttons. Name, birth
 * date, username, email and password changes are checked locally first; username and email are
 * then checked for availability on the server. After that, confirmarContrasena asks for the
 * current password, stores it in contrasena and calls the matching cambiar method. Each cambiar
 * method posts a form through the shared Volley queue with the session token and a stored token
 * pair, and most write the new profile back through SessionManager and reload user on success.
 * Description, privacy and suggestion changes post directly, without the password dialog. The
 * enviando flag, disabled buttons and the revirtiendoPrivacidad flag keep repeated taps or a
 * rolled-back switch from sending another request.
 */
package app.condi.app.condi;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity inflates a single section per launch, so only the view fields that belong to that
 * section are ever assigned. The rest stay null for the life of the instance.
 */
public class SettingContenidoActivity extends AppCompatActivity {

    /**
     * These codes tell confirmarContrasena which cambiar method to run after the password is
     * entered. They are only compared with == in the dialog's click handler, so only their
     * distinctness matters. A new form needs a new distinct value and a matching branch there.
     */
    private static final int FORMULARIO_CONTRASENA_NUEVA = 4;
    private static final int FORMULARIO_EMAIL = 3;
    private static final int FORMULARIO_NACIMIENTO = 1;
    private static final int FORMULARIO_NOMBRE = 0;
    private static final int FORMULARIO_USERNAME = 2;
    /**
     * Matches the whole trimmed text: one or more ASCII letters, ñ and Ñ, acute and diaeresis
     * vowels in both cases, apostrophes and whitespace. A two-word name with an accented vowel
     * passes; a name that contains a digit, a hyphen or a period fails.
     */
    private static final Pattern PATTERN_NOMBRE = Pattern.compile("^[a-zA-ZñÑáéíóúÁÉÍÓÚäëïöüÄËÏÖÜ\'\\s]+$");
    /**
     * Matches the whole trimmed username: four or more characters drawn from ASCII letters, digits
     * and underscore. For example ab_1 passes, abc fails on length and ana.b fails on the dot.
     */
    private static final Pattern PATTERN_USUARIO = Pattern.compile("^[a-zA-Z\\d_]{4,}$");
    /**
     * This pattern and the digit pattern below are used with find(), not matches(). Each only
     * requires at least one ASCII letter or one digit somewhere in the new password; the length
     * rule is checked separately in cargarContrasenaNueva.
     */
    private static final Pattern PATTERN_CONTRASENA_LETRA = Pattern.compile("[a-zA-Z]");
    private static final Pattern PATTERN_CONTRASENA_DIGITO = Pattern.compile("[\\d]");
    private Button btn_descripcion;
    private Button btn_enviarSugerencia;
    /**
     * Holds the birth date being edited. cargarNacimiento sets it from the session, the date
     * picker overwrites its year, month and day, and cambiarNacimiento formats it for the request
     * and the session update.
     */
    private Calendar calendar;
    /**
     * The application context, set in onCreate. It is used for toasts, SessionManager and the
     * Volley singleton, all of which may run after a request completes. Dialogs use the activity
     * itself instead.
     */
    private Context context;
    /**
     * Replaced each time confirmarContrasena runs. Every cambiar response handler reaches the
     * current password dialog through this field to re-enable its accept button and, on success or
     * on a non-password error, dismiss it.
     */
    private AlertDialog dialogContrasena;
    private AlertDialog dialogSugerenciaRecibida;
    /**
     * The password input layout of the most recent confirmation dialog. Response handlers set its
     * error when the server reports error_tipo contrasena, so the message appears under the field
     * while the dialog stays open.
     */
    private TextInputLayout layoutEt_contrasena;
    private EditText et_apellido;
    private EditText et_contrasena_nueva;
    private EditText et_email;
    private EditText et_nombre;
    private EditText et_sugerencia;
    private EditText et_username;
    private Switch sw_privado;
    /**
     * True only during revertirPrivacidad. While it is true, the switch listener returns at once,
     * so programmatically undoing a failed toggle does not start a second privacy request.
     */
    private boolean revirtiendoPrivacidad;
    /**
     * The current password typed in the confirmation dialog. It is written just before a cambiar
     * method is called and read by that request's getParams, so it must be set before the request
     * is queued.
     */
    private String contrasena;
    /**
     * True from the accept click until a response or error arrives. While it is set, the password
     * TextWatcher leaves the accept button disabled even if the user edits the text.
     */
    private boolean enviando;
    /**
     * A snapshot of the session's user details, keyed by strings such as session_token, nombre and
     * privacidad. Each successful profile change writes through SessionManager and then replaces
     * this map, so later requests and equality checks use the new values.
     */
    private HashMap<String, String> user;

    /**
     * Sets up the toolbar with an up button. It installs the cookie handler before any request is
     * made, loads the session snapshot, then inflates and initialises the single section named by
     * the intent's Setting. With no extra, only the toolbar is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_contenido);

        Toolbar toolbar = findViewById(R.id.setting_contenido_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Installs a process-wide default CookieHandler backed by PersistentCookieStore, so
        // HttpURLConnection-based requests such as Volley's keep session cookies across launches.
        // ACCEPT_ORIGINAL_SERVER stores a cookie only when its domain matches the server that sent
        // it.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        context = getApplicationContext();
        // The user map is read once here. Each section's cargar method fills its fields from this
        // snapshot, so it must be loaded before the switch below runs.
        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        Intent intent = getIntent();
        // The Setting is carried as a JSON string under this extra key. Its titulo becomes the
        // toolbar title and its tipo chooses the section; a tipo that matches no case leaves the
        // frame empty.
        if (intent.hasExtra("com.rumind.app.rumind.SETTING_ADAPTER_DATOS")) {
            String setting_json = intent.getStringExtra("com.rumind.app.rumind.SETTING_ADAPTER_DATOS");
            // Gson rebuilds the Setting from the JSON string. getTitulo and getTipo are its only
            // members used here.
            Setting setting = new Gson().fromJson(setting_json, Setting.class);
            getSupportActionBar().setTitle(setting.getTitulo());
            FrameLayout frameLayout = findViewById(R.id.setting_contenido_frameLayout);
            LayoutInflater inflater = getLayoutInflater();
            String tipo = setting.getTipo();
            switch (tipo) {
                case "NOMBRE":
                    //Nombre
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_nombre, frameLayout, false));
                    // Each section is inflated with attachToRoot false and added to the frame
                    // first. The cargar call must come after addView, because every cargar method
                    // looks up its views with the activity's findViewById, which only finds views
                    // already in the hierarchy.
                    cargarNombre();
                    break;

                case "NACIMIENTO":
                    //Fecha de nacimiento
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_nacimiento, frameLayout, false));
                    cargarNacimiento();
                    break;

                case "USUARIO":
                    //Username
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_usuario, frameLayout, false));
                    cargarUsername();
                    break;

                case "EMAIL":
                    //Email
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_email, frameLayout, false));
                    cargarEmail();
                    break;

                case "DESCRIPCION":
                    //Descripcion
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_descripcion, frameLayout, false));
                    cargarDescripcion();
                    break;

                case "CONTRASENA":
                    //Cambiar contrasena
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_contrasena, frameLayout, false));
                    cargarContrasenaNueva();
                    break;

                case "PRIVACIDAD":
                    //Privacidad
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_privacidad, frameLayout, false));
                    cargarPrivacidad();
                    break;

                case "UNIVERSIDAD":
                    //Universidad
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_universidad, frameLayout, false));
                    cargarUniversidad();
                    break;

                case "ENVIAR_SUGERENCIA":
                    //Sugerencias
                    frameLayout.addView(inflater.inflate(R.layout.layout_setting_sugerencia, frameLayout, false));
                    cargarSugerencia();
                    break;
            }
        }
    }

    /**
     * Opens the current-password dialog used by the name, birth date, username, email and
     * new-password forms. When the user accepts, it stores the typed password in contrasena and
     * calls the cambiar method chosen by formulario. The dialog stays open until a response
     * handler dismisses it, so a wrong password can be retyped without starting over.
     */
    private void confirmarContrasena(final int formulario) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingContenidoActivity.this);
        // The dialog view is inflated without a parent because AlertDialog attaches it when
        // setView is applied. Its input layout is kept in a field so the asynchronous response
        // handlers can set an error on it.
        final View view = getLayoutInflater().inflate(R.layout.dialog_contrasena, null);
        layoutEt_contrasena = view.findViewById(R.id.dialog_contrasena_layout_et);
        final TextInputEditText et_contrasena = view.findViewById(R.id.dialog_contrasena_et);
        builder.setView(view)
                .setPositiveButton(R.string.contrasena_dialog_aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // El comportamiento se asigna después de show() para que el dialog no se cierre
                    }
                })
                .setNegativeButton(R.string.contrasena_dialog_cancelar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // show() must come before getButton, because AlertDialog creates its buttons only when it
        // is shown; calling getButton earlier returns no button to configure.
        dialogContrasena = builder.create();
        dialogContrasena.show();
        // Resets the in-flight flag for each new dialog, so the TextWatcher starts out controlling
        // the accept button.
        enviando = false;
        final Button okButton = dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE);
        // The accept button starts disabled and is enabled by the TextWatcher only once the
        // password field is non-empty. An empty password therefore cannot be sent.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the request in flight and disabling the button before dispatch stops
                // double taps. The cambiar response and error handlers clear enviando and
                // re-enable the button.
                enviando = true;
                okButton.setEnabled(false);
                // Clears the error from an earlier wrong-password reply so it does not stay on
                // screen while the new attempt is pending.
                layoutEt_contrasena.setError(null);
                // The password is copied into the field before the cambiar call because each
                // request's getParams reads contrasena when Volley builds the body. A formulario
                // value that matches no branch below sends nothing and leaves the button disabled.
                contrasena = et_contrasena.getText().toString();
                if (formulario == FORMULARIO_NOMBRE) {
                    // Se cambia el nombre completo
                    cambiarNombre();
                } else if (formulario == FORMULARIO_NACIMIENTO) {
                    // Se cambia la fecha de nacimiento
                    cambiarNacimiento();
                } else if (formulario == FORMULARIO_USERNAME) {
                    // Se cambia el username
                    cambiarUsername();
                } else if (formulario == FORMULARIO_EMAIL) {
                    // Se cambia el email
                    cambiarEmail();
                } else if (formulario == FORMULARIO_CONTRASENA_NUEVA) {
                    // Se cambia la contrasena
                    cambiarContrasenaNueva();
                }
            }
        });
        // Only afterTextChanged does any work. It keeps the accept button enabled exactly when the
        // password text is non-empty, unless a request is pending.
        et_contrasena.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // While enviando is true, edits are ignored here so typing cannot re-enable the
                // button mid-request. The response handlers re-enable it directly.
                if (!enviando) {
                    String texto = et_contrasena.getText().toString();
                    if (texto.isEmpty()) {
                        okButton.setEnabled(false);
                    } else {
                        okButton.setEnabled(true);
                    }
                }
            }
        });
    }

    // --------- DESCRIPCION ---------
    private void cargarDescripcion() {
        // Prefills the description from the session. Unlike the other text forms, it sends
        // whatever is in the field, including empty text, without validation or password
        // confirmation.
        final EditText et_descripcion = findViewById(R.id.setting_descripcion_et);
        et_descripcion.setText(user.get("descripcion"));
        btn_descripcion = findViewById(R.id.setting_descripcion_btn);
        btn_descripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isEnabled check and the disable step make a second tap a no-op until
                // cambiarDescripcion's response or error handler enables the button again.
                if (btn_descripcion.isEnabled()) {
                    btn_descripcion.setEnabled(false);
                    cambiarDescripcion(et_descripcion.getText().toString());
                }
            }
        });
    }

    /**
     * Posts the new description with the session token and the stored token pair. On success it
     * rewrites the full profile through SessionManager, with only the description taken from the
     * argument and every other field from user.
     */
    private void cambiarDescripcion(final String descripcion) {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        // Both parts of this pair come from the session. In getParams, token_name is used as the
        // parameter key and token_value as its value, so the field name itself can change per
        // session.
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/cambiarDescripcion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The button is re-enabled before parsing, so it comes back on
                            // success, on a server error and even when the reply is not valid
                            // JSON.
                            btn_descripcion.setEnabled(true);
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                Toast.makeText(context, getString(R.string.settings_exito), Toast.LENGTH_SHORT).show();
                                // actualizarDatosCompleto takes every profile field. The unchanged
                                // ones are copied from the current snapshot so that only the
                                // description differs from what the session already held.
                                String nombre = user.get("nombre");
                                String apellido = user.get("apellido");
                                String email = user.get("email");
                                String username = user.get("username");
                                String foto = user.get("foto");
                                String nacimiento = user.get("nacimiento");
                                // The stored privacy flag is the string SI for a private account.
                                // Any other value becomes false when it is passed back to the
                                // session.
                                boolean privado = user.get("privacidad").equals("SI");
                                SessionManager session = new SessionManager(context);
                                session.actualizarDatosCompleto(nombre, apellido, email, username, descripcion, foto, nacimiento, privado);
                                // Reloading the snapshot after the write keeps user in step with
                                // the stored session for later changes made on this screen.
                                user = session.getUserDetails();
                            } else {
                                String mensajeError = getString(R.string.settings_error_default);
                                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        btn_descripcion.setEnabled(true);
                        // Timeouts and missing connectivity get the connection-specific message.
                        // Every other Volley error, such as a server error status, gets the
                        // generic one.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls this when it builds the POST body, so the values captured in the
                // final locals above are the ones sent.
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("descripcion", descripcion);
                params.put(token_name, token_value);
                return params;
            }
        };

        // DefaultRetryPolicy takes an initial timeout in milliseconds, a retry count and a backoff
        // multiplier. Here the timeout is 0, with Volley's default retry count and multiplier.
        // Every request in this class uses the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // --------- UNIVERSIDAD ---------
    private void cargarUniversidad() {
        // Shows the university as a string resource chosen by the stored code. Only the codes 1 to
        // 5 set the text; any other value leaves the layout's default text unchanged.
        TextView tv1 = findViewById(R.id.setting_universidad_tv1);
        String universidad = user.get("universidad");
        // The code is compared as a string, so a session value with a leading zero or surrounding
        // spaces matches none of the cases.
        switch (universidad) {
            case "1":
                tv1.setText(R.string.setting_universidad_1);
                break;
            case "2":
                tv1.setText(R.string.setting_universidad_2);
                break;
            case "3":
                tv1.setText(R.string.setting_universidad_3);
                break;
            case "4":
                tv1.setText(R.string.setting_universidad_4);
                break;
            case "5":
                tv1.setText(R.string.setting_universidad_5);
                break;
        }
    }

    // --------- NOMBRE COMPLETO ---------
    private void cargarNombre() {
        // Prefills first name and surname and validates both on click. Only when both pass does it
        // open the password dialog with FORMULARIO_NOMBRE; the values themselves are read again by
        // cambiarNombre.
        et_nombre = findViewById(R.id.setting_nombre_et1);
        et_apellido = findViewById(R.id.setting_nombre_et2);
        et_nombre.setText(user.get("nombre"));
        et_apellido.setText(user.get("apellido"));
        Button btn = findViewById(R.id.setting_nombre_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means leading and trailing spaces neither fail the pattern nor
                // reach the server. Inner spaces are allowed by PATTERN_NOMBRE.
                String nombre = et_nombre.getText().toString().trim();
                // El nombre no puede estar vacio y contiene únicamente letras
                if (nombre.isEmpty() || !PATTERN_NOMBRE.matcher(nombre).matches()) {
                    Toast.makeText(context, getString(R.string.settings_error_nombre), Toast.LENGTH_SHORT).show();
                    et_nombre.requestFocus();
                    return;
                }
                // El apellido no puede estar vacio y contiene únicamente letras
                String apellido = et_apellido.getText().toString().trim();
                if (apellido.isEmpty() || !PATTERN_NOMBRE.matcher(apellido).matches()) {
                    Toast.makeText(context, getString(R.string.settings_error_apellido), Toast.LENGTH_SHORT).show();
                    et_apellido.requestFocus();
                    return;
                }
                // Validation stops at the first failing field, with a toast and focus on that
                // field. For example, an invalid first name stops the check before the surname is
                // looked at.
                confirmarContrasena(FORMULARIO_NOMBRE);
            }
        });
    }

    /**
     * Sends the trimmed name and surname read from the fields at call time, together with the
     * confirmed password. On success it rewrites the profile with the new name pair and the rest
     * of the values from user.
     */
    private void cambiarNombre() {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        //Obtengo la información de los editText
        final String nombre = et_nombre.getText().toString().trim();
        final String apellido = et_apellido.getText().toString().trim();

        //Preparo información que va a ser enviada al servidor
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/cambiarNombreCompleto.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Clearing enviando and re-enabling the accept button happen before
                            // parsing, so the dialog can be used again whatever the reply
                            // contains.
                            enviando = false;
                            dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                // The dialog closes only on success or on a non-password server
                                // error. A wrong password leaves it open with an error under the
                                // field.
                                dialogContrasena.dismiss();
                                Toast.makeText(context, getString(R.string.settings_exito), Toast.LENGTH_SHORT).show();
                                String email = user.get("email");
                                String username = user.get("username");
                                String descripcion = user.get("descripcion");
                                String foto = user.get("foto");
                                String nacimiento = user.get("nacimiento");
                                boolean privado = user.get("privacidad").equals("SI");
                                SessionManager session = new SessionManager(context);
                                session.actualizarDatosCompleto(nombre, apellido, email, username, descripcion, foto, nacimiento, privado);
                                user = session.getUserDetails();
                            } else {
                                // When error is true, error_tipo decides the outcome. The value
                                // contrasena means the confirmation password was rejected; any
                                // other value closes the dialog with a generic toast.
                                String error_tipo = jsonResponse.getString("error_tipo");
                                if (error_tipo.equals("contrasena")) {
                                    String mensajeError = getString(R.string.settings_error_contrasena);
                                    // The error is shown on the dialog's input layout, and
                                    // contrasena is overwritten on the next accept click, so the
                                    // user can retry right away.
                                    layoutEt_contrasena.setError(mensajeError);
                                } else {
                                    dialogContrasena.dismiss();
                                    String mensajeError = getString(R.string.settings_error_default);
                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        enviando = false;
                        dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("nombre", nombre);
                params.put("apellido", apellido);
                // The current password comes from the field set in confirmarContrasena's click
                // handler, which runs just before this method builds the request.
                params.put("contrasena", contrasena);
                params.put(token_name, token_value);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // --------- NACIMIENTO ---------
    private void cargarNacimiento() {
        // Shows the stored birth date in day/month/year form and opens a date picker on tap. The
        // picker writes into calendar, and the save button asks for the password before
        // cambiarNacimiento sends it.
        final EditText etFecha = findViewById(R.id.setting_nacimiento_et);
        Date fechaNacimiento = null;
        try {
            String nacimiento = user.get("nacimiento");
            // The session stores the date as year-month-day. If parsing fails, the stack trace is
            // printed and fechaNacimiento keeps its null initial value.
            fechaNacimiento = new SimpleDateFormat("yyyy-MM-dd").parse(nacimiento);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar = Calendar.getInstance();
        calendar.setTime(fechaNacimiento);
        // The display format is day/month/year with zero padding. A stored year-month-day value is
        // shown with the day first and the year last, each part keeping its width.
        SimpleDateFormat formatOut = new SimpleDateFormat("dd/MM/yyyy");
        String formatted = formatOut.format(fechaNacimiento);
        etFecha.setText(formatted);

        // Se obtiene la fecha maxima (15 anios antes de la fecha actual) que se permitira elegir
        final Calendar fechaMaxima = Calendar.getInstance();
        // fechaMaxima is today minus fifteen years, computed once per section load. It caps the
        // picker so a date less than fifteen years before the current date cannot be selected.
        fechaMaxima.setTime(new Date());
        fechaMaxima.add(Calendar.YEAR, -15);

        etFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog recogerFecha;
                // Only API 24 gets the FixedHoloDatePickerDialog with a themed context. Every
                // other version uses the platform DatePickerDialog with the same style. Both
                // listeners do the same work, so a change to one should be mirrored in the other.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    /*En API 24 se usa el dialog corregido con el tema de spinner*/
                    final Context contextThemeWrapper = new ContextThemeWrapper(v.getContext(), R.style.MySpinnerDatePickerStyle);
                    // The initial year, month and day are read from calendar when the dialog is
                    // created, so reopening the picker starts from the last date chosen rather
                    // than from the stored one.
                    recogerFecha = new FixedHoloDatePickerDialog(contextThemeWrapper, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            //Guardo el dia que me da el datepicker
                            calendar.set(Calendar.YEAR, year);
                            // DatePicker months are zero-based, like Calendar.MONTH, so the
                            // picker's month is stored without any offset. For example, March
                            // arrives as 2 and is stored as 2.
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            //Formateo la fecha
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                            //Coloco la fecha
                            etFecha.setText(sdf.format(calendar.getTime()));
                        }
                        // Se coloca el valor por defecto en el datepicker con la fecha del cumpleaños del usuario
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    /*Para los demás dispositivos*/
                    recogerFecha = new DatePickerDialog(v.getContext(), R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            //Guardo el dia que me da el datepicker
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            //Formateo la fecha
                            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

                            //Coloco la fecha
                            etFecha.setText(sdf.format(calendar.getTime()));
                        }
                        // Se coloca el valor por defecto en el datepicker con la fecha del cumpleaños del usuario
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
                // Se limita la fecha máxima seleccionable
                recogerFecha.getDatePicker().setMaxDate(fechaMaxima.getTime().getTime());
                // An empty title removes the date header text that DatePickerDialog would
                // otherwise show above the picker.
                recogerFecha.setTitle("");
                // The button colours are applied in onShow because the dialog's buttons exist only
                // after it is shown. Setting them before show() would find no buttons.
                recogerFecha.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        recogerFecha.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                                getResources().getColor(R.color.colorAccent));
                        recogerFecha.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                                getResources().getColor(R.color.colorAccent));
                    }
                });
                recogerFecha.show();
            }
        });

        Button btn = findViewById(R.id.setting_nacimiento_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save button does not check whether the date changed. It always asks for the
                // password and then sends whatever calendar holds.
                confirmarContrasena(FORMULARIO_NACIMIENTO);
            }
        });
    }

    /**
     * Sends the date held in calendar, which is the stored date unless the picker changed it,
     * along with the confirmed password. On success it stores that same formatted date in the
     * session.
     */
    private void cambiarNacimiento() {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        // Se obtiene la fecha
        SimpleDateFormat formatOut = new SimpleDateFormat("yyyy-MM-dd");
        // The date is formatted back to year-month-day, the form the session parses in
        // cargarNacimiento, so a reload shows the value that was sent.
        final String nacimiento = formatOut.format(calendar.getTime());

        //Preparo información que va a ser enviada al servidor
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/cambiarNacimiento.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            enviando = false;
                            dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                dialogContrasena.dismiss();
                                Toast.makeText(context, getString(R.string.settings_exito), Toast.LENGTH_SHORT).show();
                                String nombre = user.get("nombre");
                                String apellido = user.get("apellido");
                                String email = user.get("email");
                                String username = user.get("username");
                                String descripcion = user.get("descripcion");
                                String foto = user.get("foto");
                                boolean privado = user.get("privacidad").equals("SI");
                                SessionManager session = new SessionManager(context);
                                // The nacimiento passed here is the formatted value sent to the
                                // server, not the old session value. This keeps the session in
                                // step with the server after a successful change.
                                session.actualizarDatosCompleto(nombre, apellido, email, username, descripcion, foto, nacimiento, privado);
                                user = session.getUserDetails();
                            } else {
                                String error_tipo = jsonResponse.getString("error_tipo");
                                if (error_tipo.equals("contrasena")) {
                                    String mensajeError = getString(R.string.settings_error_contrasena);
                                    layoutEt_contrasena.setError(mensajeError);
                                } else {
                                    dialogContrasena.dismiss();
                                    String mensajeError = getString(R.string.settings_error_default);
                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        enviando = false;
                        dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("nacimiento", nacimiento);
                params.put("contrasena", contrasena);
                params.put(token_name, token_value);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // --------- USERNAME ---------
    private void cargarUsername() {
        // Validates the new username, asks the server whether it is free, and only then opens the
        // password dialog. Availability is checked on each click, because the verify request is
        // built inside the click handler.
        et_username = findViewById(R.id.setting_usuario_et);
        et_username.setText(user.get("username"));
        final Button btn_enviar = findViewById(R.id.setting_usuario_btn);
        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String username = et_username.getText().toString().trim();
                // The comparison uses the trimmed input against the session value. Resubmitting
                // the current username therefore does nothing, with no toast and no request.
                String username_user = user.get("username");

                // Si el username es igual al que tenia, la función no va a ser ejecutada
                if (username.equals(username_user)) {
                    // The unchanged case is tested before the format check, so even a stored
                    // username that PATTERN_USUARIO would reject passes through silently here.
                    return;
                // Si el campo del username está vacío o no contiene al menos 4 caracteres alfanumericos o guion bajo
                } else if (username.isEmpty() || !PATTERN_USUARIO.matcher(username).matches()) {
                    Toast.makeText(context, getString(R.string.settings_error_username), Toast.LENGTH_SHORT).show();
                    et_username.requestFocus();
                    return;
                }
                // The send button stays disabled only while the availability check runs. It is
                // enabled again in both the response and the error handler, before the password
                // dialog opens.
                btn_enviar.setEnabled(false);

                //Preparo información que va a ser enviada al servidor
                StringRequest verificarUsernameRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/verificarUsernameDisponible.php",
                        new Response.Listener<String>() {
                            // The verify reply must carry error and, when error is false,
                            // username_disponible. Only a true availability value leads to the
                            // password step.
                            @Override
                            public void onResponse(String response) {
                                try {
                                    btn_enviar.setEnabled(true);
                                    JSONObject jsonResponse = new JSONObject(response);
                                    boolean error = jsonResponse.getBoolean("error");
                                    if (!error) {
                                        boolean username_disponible = jsonResponse.getBoolean("username_disponible");
                                        // Si el username está disponible
                                        if (username_disponible) {
                                            // The username itself is not passed on.
                                            // cambiarUsername reads et_username again when the
                                            // dialog is accepted.
                                            confirmarContrasena(FORMULARIO_USERNAME);
                                        // De lo contrario
                                        } else {
                                            Toast.makeText(context, getString(R.string.settings_error_username_no_disponible), Toast.LENGTH_SHORT).show();
                                            et_username.requestFocus();
                                        }
                                    } else {
                                        String mensajeError = getString(R.string.settings_error_default);
                                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // When the reply is not valid JSON, the raw response text is
                                    // shown in the toast.
                                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                btn_enviar.setEnabled(true);
                                String mensajeError;
                                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                    mensajeError = getString(R.string.all_error_internet_connection);
                                } else {
                                    mensajeError = getString(R.string.all_error_default);
                                }
                                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The availability request sends only the candidate username, with no
                        // session token, token pair or retry policy of its own, so it uses the
                        // queue's default policy.
                        params.put("username", username);
                        return params;
                    }
                };

                // Access the RequestQueue through your singleton class.
                MySingletonVolley.getInstance(context).addToRequestQueue(verificarUsernameRequest);
            }
        });
    }

    /**
     * Sends the trimmed username from the text field together with the confirmed password. On
     * success it rewrites the profile with the new username and the other values from user.
     */
    private void cambiarUsername() {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        //Obtengo la información de la caja de texto
        final String username = et_username.getText().toString().trim();

        //Preparo información que va a ser enviada al servidor
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/cambiarUsername.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Unlike the other cambiar handlers, the in-flight state is cleared
                        // outside the try block. The result is the same, since neither statement
                        // parses the reply.
                        enviando = false;
                        dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                dialogContrasena.dismiss();
                                Toast.makeText(context, getString(R.string.settings_exito), Toast.LENGTH_SHORT).show();
                                String nombre = user.get("nombre");
                                String apellido = user.get("apellido");
                                String email = user.get("email");
                                String descripcion = user.get("descripcion");
                                String foto = user.get("foto");
                                String nacimiento = user.get("nacimiento");
                                boolean privado = user.get("privacidad").equals("SI");
                                SessionManager session = new SessionManager(context);
                                // Storing the new username here is what makes the next click with
                                // the same text hit the unchanged-username early return in
                                // cargarUsername.
                                session.actualizarDatosCompleto(nombre, apellido, email, username, descripcion, foto, nacimiento, privado);
                                user = session.getUserDetails();
                            } else {
                                String error_tipo = jsonResponse.getString("error_tipo");
                                if (error_tipo.equals("contrasena")) {
                                    String mensajeError = getString(R.string.settings_error_contrasena);
                                    layoutEt_contrasena.setError(mensajeError);
                                } else {
                                    dialogContrasena.dismiss();
                                    String mensajeError = getString(R.string.settings_error_default);
                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        enviando = false;
                        dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("username", username);
                params.put("contrasena", contrasena);
                params.put(token_name, token_value);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // --------- PRIVACIDAD ---------
    private void cargarPrivacidad() {
        // Sets the switch from the session and then attaches the listener. Because setChecked runs
        // before the listener exists, loading the section sends no request.
        sw_privado = findViewById(R.id.setting_privacidad_sw);
        // The session stores SI for a private account. Any other value shows the switch off.
        if (user.get("privacidad").equals("SI")) {
            sw_privado.setChecked(true);
        } else {
            sw_privado.setChecked(false);
        }
        // Each user toggle disables clicks on the switch and sends the new state. The switch is
        // made clickable again in both response paths.
        sw_privado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Al revertir el switch tras un error no se envia otra peticion
                if (revirtiendoPrivacidad) {
                    return;
                }
                // setClickable(false) blocks further taps while the request is pending, but the
                // checked state has already changed. The switch shows the new value optimistically
                // until the reply arrives.
                sw_privado.setClickable(false);
                if (checked) {
                    cambiarPrivacidad(true);
                } else {
                    cambiarPrivacidad(false);
                }
            }
        });
        // The blocks entry just opens BloqueosActivity and needs no session data from this screen.
        TextView btn_bloqueos = findViewById(R.id.setting_privacidad_bloqueos);
        btn_bloqueos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BloqueosActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Puts the switch back to the state it had before the failed toggle. For example, after a
     * failed change to private (privado true), the switch is set off again. The flag makes the
     * listener ignore the change that setChecked triggers.
     */
    private void revertirPrivacidad(boolean privado) {
        revirtiendoPrivacidad = true;
        sw_privado.setChecked(!privado);
        revirtiendoPrivacidad = false;
    }

    /**
     * Posts the requested privacy state. It stores that state in the session on success, and
     * reverts the switch on a server error, on an unparsable reply or on a network error.
     */
    private void cambiarPrivacidad(final boolean privado) {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        //Preparo información que va a ser enviada al servidor
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/cambiarPrivacidad.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Clickability is restored before parsing, so every outcome of the
                        // response leaves the switch usable.
                        sw_privado.setClickable(true);
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                String nombre = user.get("nombre");
                                String apellido = user.get("apellido");
                                String email = user.get("email");
                                String username = user.get("username");
                                String descripcion = user.get("descripcion");
                                String foto = user.get("foto");
                                String nacimiento = user.get("nacimiento");
                                SessionManager session = new SessionManager(context);
                                // The boolean sent to the server is stored directly. The session
                                // then holds the new state, which later sections read as the SI
                                // string.
                                session.actualizarDatosCompleto(nombre, apellido, email, username, descripcion, foto, nacimiento, privado);
                                user = session.getUserDetails();
                            } else {
                                String mensajeError = getString(R.string.settings_error_default);
                                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                // Both the server-error path and the bad-JSON path show the
                                // generic message and undo the toggle, so the switch never shows a
                                // state the server did not confirm.
                                revertirPrivacidad(privado);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, getString(R.string.settings_error_default), Toast.LENGTH_SHORT).show();
                            revertirPrivacidad(privado);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        sw_privado.setClickable(true);
                        // On a network failure the switch is reverted before the toast is built.
                        // The session was not touched, so it still matches the restored position.
                        revertirPrivacidad(privado);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                // The server field takes the lowercase strings si and no, while the session
                // comparison elsewhere uses uppercase SI.
                if (privado) {
                    params.put("privado", "si");
                } else {
                    params.put("privado", "no");
                }
                params.put(token_name, token_value);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // --------- EMAIL ---------
    private void cargarEmail() {
        // Validates the new email with the platform email pattern, checks availability on the
        // server, and then opens the password dialog. It follows the same flow as the username
        // section.
        et_email = findViewById(R.id.setting_email_et);
        et_email.setText(user.get("email"));
        final Button btn_enviar = findViewById(R.id.setting_email_btn);
        btn_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = et_email.getText().toString().trim();
                String email_user = user.get("email");

                // Si el email es igual al que tenia, la función no va a ser ejecutada
                if (email.equals(email_user)) {
                    return;
                    // Si el campo del email está vacío o no es un email válido
                } else if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    // An empty or malformed address shows a toast and refocuses the field.
                    // Patterns.EMAIL_ADDRESS has to match the whole trimmed text.
                    Toast.makeText(context, getString(R.string.settings_error_email), Toast.LENGTH_SHORT).show();
                    et_email.requestFocus();
                    return;
                }
                // The button is disabled only for the availability check. Both handlers enable it
                // again before any dialog opens.
                btn_enviar.setEnabled(false);

                //Preparo información que va a ser enviada al servidor
                StringRequest verificarEmailRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/verificarEmailDisponible.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    btn_enviar.setEnabled(true);
                                    JSONObject jsonResponse = new JSONObject(response);
                                    boolean error = jsonResponse.getBoolean("error");
                                    if (!error) {
                                        boolean email_disponible = jsonResponse.getBoolean("email_disponible");
                                        // Si el email está disponible
                                        if (email_disponible) {
                                            // cambiarEmail re-reads et_email when the dialog is
                                            // accepted, so the address sent is the field's text at
                                            // that moment.
                                            confirmarContrasena(FORMULARIO_EMAIL);
                                            // De lo contrario
                                        } else {
                                            Toast.makeText(context, getString(R.string.settings_error_email_no_disponible), Toast.LENGTH_SHORT).show();
                                            et_email.requestFocus();
                                        }
                                    } else {
                                        String mensajeError = getString(R.string.settings_error_default);
                                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // When the reply is not valid JSON, the raw response text is
                                    // shown to the user.
                                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                btn_enviar.setEnabled(true);
                                String mensajeError;
                                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                    mensajeError = getString(R.string.all_error_internet_connection);
                                } else {
                                    mensajeError = getString(R.string.all_error_default);
                                }
                                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        // The availability request carries only the email, with no session token
                        // or token pair.
                        params.put("email", email);
                        return params;
                    }
                };

                // Access the RequestQueue through your singleton class.
                MySingletonVolley.getInstance(context).addToRequestQueue(verificarEmailRequest);
            }
        });
    }

    /**
     * Sends the trimmed email from the text field with the confirmed password. On success it
     * rewrites the profile with the new address and the remaining values from user.
     */
    private void cambiarEmail() {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        //Obtengo la información de la caja de texto
        final String email = et_email.getText().toString().trim();

        //Preparo información que va a ser enviada al servidor
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/cambiarEmail.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            enviando = false;
                            dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                dialogContrasena.dismiss();
                                Toast.makeText(context, getString(R.string.settings_exito), Toast.LENGTH_SHORT).show();
                                String nombre = user.get("nombre");
                                String apellido = user.get("apellido");
                                String username = user.get("username");
                                String descripcion = user.get("descripcion");
                                String foto = user.get("foto");
                                String nacimiento = user.get("nacimiento");
                                boolean privado = user.get("privacidad").equals("SI");
                                SessionManager session = new SessionManager(context);
                                // Storing the new email makes a later submission of the same
                                // address return early in cargarEmail without any request.
                                session.actualizarDatosCompleto(nombre, apellido, email, username, descripcion, foto, nacimiento, privado);
                                user = session.getUserDetails();
                            } else {
                                String error_tipo = jsonResponse.getString("error_tipo");
                                if (error_tipo.equals("contrasena")) {
                                    String mensajeError = getString(R.string.settings_error_contrasena);
                                    layoutEt_contrasena.setError(mensajeError);
                                } else {
                                    dialogContrasena.dismiss();
                                    String mensajeError = getString(R.string.settings_error_default);
                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        enviando = false;
                        dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("email", email);
                params.put("contrasena", contrasena);
                params.put(token_name, token_value);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // --------- CAMBIO DE CONTRASENA ---------
    private void cargarContrasenaNueva() {
        // Validates the new password and its repeat, then asks for the current password. No field
        // is prefilled, and neither value is trimmed.
        et_contrasena_nueva = findViewById(R.id.setting_contrasena_et1);
        final EditText et_repcontrasena_nueva = findViewById(R.id.setting_contrasena_et2);
        Button btn = findViewById(R.id.setting_contrasena_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is taken as typed, so leading or trailing spaces count toward the
                // length and are sent unchanged.
                String contrasena_nueva = et_contrasena_nueva.getText().toString();
                String repcontrasena_nueva = et_repcontrasena_nueva.getText().toString();
                // Se verifica que la contrasena no esté vacia o que tenga menos de 8 caracteres o
                // que no contenga ninguna letra o que no contenga ningún número
                if (contrasena_nueva.isEmpty() || contrasena_nueva.length() < 8 ||
                        !PATTERN_CONTRASENA_LETRA.matcher(contrasena_nueva).find() ||
                        !PATTERN_CONTRASENA_DIGITO.matcher(contrasena_nueva).find()) {
                    // The checks run in order: empty, shorter than 8 characters, no ASCII letter,
                    // no digit. For example abcdefg1 passes, abcdefgh fails for lacking a digit
                    // and abc1 fails on length.
                    Toast.makeText(context, getString(R.string.settings_error_contrasena_nueva), Toast.LENGTH_SHORT).show();
                    et_contrasena_nueva.requestFocus();
                // Se verifica que la contrasena sea igual a la réplica
                } else if (!contrasena_nueva.equals(repcontrasena_nueva)) {
                    // A mismatch with the repeat field only shows a toast. Focus is not moved,
                    // unlike the format failure above.
                    Toast.makeText(context, getString(R.string.settings_error_contrasena_nueva_no_igual), Toast.LENGTH_SHORT).show();
                } else {
                    // Only when the format and the repeat both pass is the current password
                    // requested. cambiarContrasenaNueva then reads et_contrasena_nueva again.
                    confirmarContrasena(FORMULARIO_CONTRASENA_NUEVA);
                }

            }
        });
    }

    /**
     * Sends both the new password and the current one from the dialog. The session snapshot is not
     * updated, because user holds no password.
     */
    private void cambiarContrasenaNueva() {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        //Obtengo la información de la caja de texto
        final String contrasena_nueva = et_contrasena_nueva.getText().toString();

        //Preparo información que va a ser enviada al servidor
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/cambiarContrasena.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            enviando = false;
                            dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                // Success only closes the dialog and shows a toast. The two
                                // password fields keep their text.
                                dialogContrasena.dismiss();
                                Toast.makeText(context, getString(R.string.settings_exito), Toast.LENGTH_SHORT).show();
                            } else {
                                String error_tipo = jsonResponse.getString("error_tipo");
                                if (error_tipo.equals("contrasena")) {
                                    String mensajeError = getString(R.string.settings_error_contrasena);
                                    layoutEt_contrasena.setError(mensajeError);
                                } else {
                                    dialogContrasena.dismiss();
                                    String mensajeError = getString(R.string.settings_error_default);
                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        enviando = false;
                        dialogContrasena.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                // contrasena_nueva is the new value from the form and contrasena is the current
                // password from the confirmation dialog. The server can tell them apart only by
                // these keys.
                params.put("contrasena_nueva", contrasena_nueva);
                params.put("contrasena", contrasena);
                params.put(token_name, token_value);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // --------- SUGERENCIAS ---------
    private void cargarSugerencia() {
        // Sends the trimmed text of the suggestion field as a user report. There is no password
        // step; the button is disabled while the request is pending.
        et_sugerencia = findViewById(R.id.setting_sugerencias_et);
        btn_enviarSugerencia = findViewById(R.id.setting_sugerencias_btn);
        btn_enviarSugerencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isEnabled check makes taps during a pending send do nothing.
                if (btn_enviarSugerencia.isEnabled()) {
                    String sugerencia = et_sugerencia.getText().toString().trim();
                    // Text that is empty after trimming is ignored silently, with no toast, and
                    // the button stays enabled.
                    if (!sugerencia.isEmpty()) {
                        btn_enviarSugerencia.setEnabled(false);
                        enviarSugerencia(sugerencia);
                    }
                }
            }
        });
    }

    /**
     * Posts the suggestion as reporte_contenido with the session token and token pair. On success
     * it clears the field and shows a confirmation dialog; on a server or network error it
     * re-enables the button and shows a toast.
     */
    private void enviarSugerencia(final String textoSugerencia) {

        //Obtengo la informacion de user
        final String sessionToken = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        // The confirmation dialog needs the activity as its context, not the application context
        // held in context, because a dialog window must belong to an activity. This reference is
        // captured for use inside the listener.
        final SettingContenidoActivity contextSugerencia = this;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/enviarReporteUsuario.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                // On success the button is re-enabled and the field cleared, so a
                                // new suggestion can be written at once.
                                btn_enviarSugerencia.setEnabled(true);
                                et_sugerencia.getText().clear();
                                AlertDialog.Builder builder = new AlertDialog.Builder(contextSugerencia);
                                // setCancelable(false) means the dialog closes only through its OK
                                // button, which just dismisses it.
                                builder.setMessage(R.string.setting_sugerencia_enviada).setCancelable(false)
                                        .setPositiveButton(R.string.setting_sugerencia_dialog_ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                                dialogSugerenciaRecibida = builder.create();
                                dialogSugerenciaRecibida.show();
                            } else {
                                btn_enviarSugerencia.setEnabled(true);
                                String mensajeError = getString(R.string.settings_error_default);
                                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensajeError;
                        // The button comes back on every network error, with the same
                        // connection-versus-generic message split as the other requests.
                        btn_enviarSugerencia.setEnabled(true);
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensajeError = getString(R.string.all_error_internet_connection);
                        } else {
                            mensajeError = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                // The suggestion text is sent under reporte_contenido, the only content field of
                // this request.
                params.put("reporte_contenido", textoSugerencia);
                params.put(token_name, token_value);
                return params;
            }
        };

        // Same zero-timeout policy with Volley's default retry count and backoff multiplier as the
        // other requests from this screen.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
