/*
 * Drives a five-step sign-up form held in a ViewFlipper: name and surname, birth date, email,
 * username, then password. Each step's button checks its own fields locally, and the email and
 * username steps also POST to the backend through the Volley singleton and advance only when the
 * server reports the value free. The last step asks Firebase for an instance-id token and hands it
 * to registrar, which posts every field, stores the returned user through SessionManager and
 * starts ElegirUniversidadActivity in a cleared task. Buttons are disabled while work is pending
 * and re-enabled by the shared mHandler or by the error paths. The calendar field carries the
 * chosen birth date from the picker to the final request.
 */
package app.condi.app.condi;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {

    /**
     * Whole-string match of one or more characters from ASCII letters, ñ/Ñ, vowels with acute
     * accent or diaeresis in both cases, the apostrophe and whitespace; the string pieces only
     * build one character class, so digits, hyphens and other accents such as à are rejected.
     */
    private static final Pattern PATTERN_NOMBRE = Pattern.compile("^[a-zA-Zñ" + "Ñ" + "áéíóú" + "ÁÉÍÓÚ" + "äëïöü" + "ÄËÏÖÜ" + "'" + "\\s]+$");
    /**
     * Letters, digits and underscore only, at least 4 characters; isValidUser checks the length
     * first, so this pattern in practice reports bad characters.
     */
    private static final Pattern PATTERN_USUARIO = Pattern.compile("^[a-zA-Z\\d_]{4,}$");
    /**
     * These two are used with find(), not matches(), so they only require at least one ASCII
     * letter and one digit anywhere in the password; without a Unicode flag \d matches only 0-9.
     */
    private static final Pattern PATTERN_CONTRASENA_LETRA = Pattern.compile("[a-zA-Z]");
    private static final Pattern PATTERN_CONTRASENA_DIGITO = Pattern.compile("[\\d]");

    /**
     * Child indices used here are 0 name, 1 birth date, 2 email, 3 username and 4 password; the
     * server replies compare against these indices before advancing.
     */
    private ViewFlipper viewFlipper;

    private TextInputEditText etNombre, etApellido, etNacimiento, etEmail, etUsuario, etPassword1, etPassword2;
    private TextInputLayout layoutNombre, layoutApellido, layoutNacimiento, layoutEmail, layoutUsuario, layoutPassword1;
    private Button btnRegistrar;

    /**
     * Application context set in onCreate; every toast, the Volley singleton and SessionManager
     * receive this rather than the activity.
     */
    private Context context;
    /**
     * Created in onCreate on the UI thread, so the delayed re-enable runnables posted to it run on
     * that thread and may touch views.
     */
    private Handler mHandler;

    //Calendario para escoger la fecha de nacimiento con el DatePickerDialog
    private Calendar calendar;

    /**
     * Wires every step: resets cookies, binds views, seeds the birth-date calendar and attaches
     * one click listener per step button; no request is sent until a button is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        //Eliminamos todas las cookies guardadas
        PersistentCookieStore cookieStore = new PersistentCookieStore(getApplicationContext());
        // The clear runs on a separate store instance before the manager is installed;
        // CookieHandler.setDefault makes the new CookieManager process-wide for HttpURLConnection,
        // and ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the responding
        // host.
        cookieStore.removeAll();
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        context = getApplicationContext();
        mHandler = new Handler();

        //Selector de pasos
        viewFlipper = findViewById(R.id.signup_viewFlipper);

        //Nombre y Apellido
        etNombre = findViewById(R.id.signup_nombre);
        layoutNombre = findViewById(R.id.signup_nombre_layout);

        etApellido = findViewById(R.id.signup_apellido);
        layoutApellido = findViewById(R.id.signup_apellido_layout);

        //Nacimiento
        etNacimiento = findViewById(R.id.signup_nacimiento);
        layoutNacimiento = findViewById(R.id.signup_nacimiento_layout);

        //Email
        etEmail = findViewById(R.id.signup_email);
        layoutEmail = findViewById(R.id.signup_email_layout);

        //Usuario
        etUsuario = findViewById(R.id.signup_username);
        layoutUsuario = findViewById(R.id.signup_username_layout);

        //Contraseñas
        etPassword1 = findViewById(R.id.signup_pass1);
        layoutPassword1 = findViewById(R.id.signup_pass1_layout);

        etPassword2 = findViewById(R.id.signup_pass2);

        //Calendario para la fecha de nacimiento
        final Calendar fechaMaxima = Calendar.getInstance();
        // fechaMaxima sits 15 years before now and becomes the picker's upper limit, while
        // calendar starts 18 years before now as the initial date; for a current year Y the latest
        // pickable day is today's day and month in Y-15, and the dialog first opens on Y-18.
        fechaMaxima.setTime(new Date());
        fechaMaxima.add(Calendar.YEAR, -15);
        // calendar is the value registrar later formats, so it is both the picker's seed and the
        // stored answer; each pick overwrites it and the next dialog opens on the last choice.
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.YEAR, -18);

        //DatePicker: fecha máxima y color de los botones
        etNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A new dialog is built on every tap, seeded from calendar.
                DatePickerDialog recogerFecha;

                //En la v24 se usa FixedHoloDatePickerDialog con el estilo spinner
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                    // Only API 24 takes this path, with the style applied by wrapping the context
                    // and a FixedHoloDatePickerDialog as the dialog; every other level passes the
                    // same style straight to the DatePickerDialog constructor.
                    Context wc = new ContextThemeWrapper(v.getContext(), R.style.MySpinnerDatePickerStyle);
                    recogerFecha = new FixedHoloDatePickerDialog(wc, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // DatePicker and Calendar both count months from 0, so month is stored
                            // unchanged; the field shows dd/MM/yyyy while registrar sends
                            // yyyy-MM-dd from this same calendar.
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd/MM/yyyy");
                            etNacimiento.setText(formatoDelTexto.format(calendar.getTime()));
                        }
                    }, calendar.get(Calendar.YEAR), // año inicial
                            calendar.get(Calendar.MONTH), // mes inicial
                            calendar.get(Calendar.DAY_OF_MONTH) // dia inicial
                    );
                }
                else {
                    recogerFecha = new DatePickerDialog(v.getContext(), R.style.MySpinnerDatePickerStyle, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int day) {
                            // Same handling as the API 24 branch: calendar takes the date and the
                            // field shows it formatted.
                            calendar.set(Calendar.YEAR, year);
                            calendar.set(Calendar.MONTH, month);
                            calendar.set(Calendar.DAY_OF_MONTH, day);

                            SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd/MM/yyyy");
                            etNacimiento.setText(formatoDelTexto.format(calendar.getTime()));
                        }
                    }, calendar.get(Calendar.YEAR), // año inicial
                            calendar.get(Calendar.MONTH), // mes inicial
                            calendar.get(Calendar.DAY_OF_MONTH) // dia inicial
                    );
                }

                // setMaxDate takes epoch milliseconds, hence the chain Calendar to Date to long.
                recogerFecha.getDatePicker().setMaxDate((fechaMaxima.getTime()).getTime());
                recogerFecha.setTitle("");
                // getButton only returns the buttons once the dialog has been created, so the
                // accent colour is applied in onShow rather than before show().
                recogerFecha.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        recogerFecha.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                        recogerFecha.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                recogerFecha.show();
            }
        });

        //Validar nombre y apellido y pasar vista
        final Button btnNombre = findViewById(R.id.signup_btn_name);
        // Disable-then-check guards against a double tap: on success the flipper moves to child 1
        // and the button comes back after 1000 ms through mHandler, and any failure re-enables it
        // at once, leaving the error the validator set.
        btnNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnNombre.isEnabled()) {
                    btnNombre.setEnabled(false);
                    // isValidApellido runs only when the name passes, so at most one of the two
                    // fields gets a fresh error and focus per tap.
                    if (isValidName()) {
                        if (isValidApellido()) {
                            nextView(1);
                            final Runnable reenable = new Runnable() {
                                @Override
                                public void run() {
                                    btnNombre.setEnabled(true);
                                }
                            };
                            mHandler.postDelayed(reenable, 1000);
                        }
                        else
                        {
                            btnNombre.setEnabled(true);
                        }
                    }
                    else
                    {
                        btnNombre.setEnabled(true);
                    }
                }
            }
        });

        //Validar fecha
        final Button btnNacimiento = findViewById(R.id.signup_btn_nacimiento);
        // Only requires non-empty text; the date later sent comes from calendar, not from this
        // text.
        btnNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btnNacimiento.isEnabled()) {
                    btnNacimiento.setEnabled(false);
                    if (!etNacimiento.getText().toString().isEmpty()) {
                        layoutNacimiento.setError(null);
                        nextView(2);
                        final Runnable reenable = new Runnable() {
                            @Override
                            public void run() {
                                btnNacimiento.setEnabled(true);
                            }
                        };
                        mHandler.postDelayed(reenable, 1000);
                    } else {
                        layoutNacimiento.setError(getString(R.string.signup_error_fecha_vacio));
                        btnNacimiento.setEnabled(true);
                    }
                }
            }
        });

        //Validar email
        final Button btnEmail = findViewById(R.id.signup_btn_email);
        // Local validation runs before the enabled check, so its error still shows while a request
        // is pending; the button then stays disabled until the server answers.
        btnEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidEmail()) {
                    if(btnEmail.isEnabled()) {
                        btnEmail.setEnabled(false);
                        // Captured now, so the request carries this trimmed address even if the
                        // field changes before the reply.
                        final String email = etEmail.getText().toString().trim();
                        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://backend.example/acts/verificarEmailDisponible.php",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            //Evitamos el doble-tap
                                            final Runnable reenable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnEmail.setEnabled(true);
                                                }
                                            };
                                            // The re-enable is scheduled before parsing, so it
                                            // also runs when the body is malformed or reports an
                                            // error.
                                            mHandler.postDelayed(reenable, 1000);

                                            JSONObject jObj = new JSONObject(response);
                                            // getBoolean throws JSONException if the key is
                                            // missing or not a boolean, which lands in the catch
                                            // below.
                                            boolean error = jObj.getBoolean("error");

                                            if (!error) {
                                                boolean emailDisponible = jObj.getBoolean("email_disponible");
                                                if (emailDisponible) {
                                                    layoutEmail.setError(null);
                                                    // Advances only if the flipper is still on the email
                                                    // step, so a late reply after the user moved to
                                                    // another step does not jump screens.
                                                    if (viewFlipper.getDisplayedChild() == 2) {
                                                        nextView(3);
                                                    }
                                                } else {
                                                    layoutEmail.setError(getString(R.string.signup_error_email_no_disponible));
                                                    etEmail.requestFocus();
                                                }
                                            } else {
                                                // Error ocurrió
                                                String errorMsg = getString(R.string.signup_error_default);
                                                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // An unparsable body is shown to the user as the toast
                                            // text.
                                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Error en la solicitud de red
                                        btnEmail.setEnabled(true);
                                        String feedback;
                                        // Timeouts and missing connectivity get the connection
                                        // message; every other Volley error, including HTTP error
                                        // statuses, gets the generic one.
                                        if(error instanceof TimeoutError || error instanceof NoConnectionError)
                                        {
                                            feedback = getString(R.string.all_error_internet_connection);
                                        }
                                        else
                                        {
                                            feedback = getString(R.string.all_error_default);
                                        }
                                        Toast.makeText(context, feedback, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                // Parametros post
                                Map<String, String> params = new HashMap<String, String>();

                                params.put("email", email);

                                return params;
                            }
                        };

                        // Nothing is sent until the request is added to the queue held by
                        // MySingletonVolley.
                        MySingletonVolley.getInstance(context).addToRequestQueue(postRequest);
                    }
                }
            }
        });

        //Validar usuario
        final Button btnUsuario = findViewById(R.id.signup_btn_username);
        // Same flow as the email step against the username check: validate locally, disable, POST,
        // and move from child 3 to 4 only when the server says the name is free.
        btnUsuario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidUser()) {
                    if(btnUsuario.isEnabled()) {
                        btnUsuario.setEnabled(false);
                        final String username = etUsuario.getText().toString().trim();
                        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://backend.example/acts/verificarUsernameDisponible.php",
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            //Evitamos el doble-tap
                                            final Runnable reenable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    btnUsuario.setEnabled(true);
                                                }
                                            };
                                            mHandler.postDelayed(reenable, 1000);

                                            JSONObject jObj = new JSONObject(response);
                                            boolean error = jObj.getBoolean("error");

                                            if (!error) {
                                                boolean usernameDisponible = jObj.getBoolean("username_disponible");
                                                if (usernameDisponible) {
                                                    layoutUsuario.setError(null);
                                                    // Same stale-reply guard as the email step, keyed to
                                                    // child 3.
                                                    if (viewFlipper.getDisplayedChild() == 3) {
                                                        nextView(4);
                                                    }
                                                } else {
                                                    layoutUsuario.setError(getString(R.string.signup_error_username_no_disponible));
                                                    etUsuario.requestFocus();
                                                }
                                            } else {
                                                // Error ocurrió
                                                String errorMsg = getString(R.string.signup_error_default);
                                                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // Error en la solicitud de red
                                        btnUsuario.setEnabled(true);
                                        String feedback;
                                        if(error instanceof TimeoutError || error instanceof NoConnectionError)
                                        {
                                            feedback = getString(R.string.all_error_internet_connection);
                                        }
                                        else
                                        {
                                            feedback = getString(R.string.all_error_default);
                                        }
                                        Toast.makeText(context, feedback, Toast.LENGTH_SHORT).show();
                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                // Parametros post
                                Map<String, String> params = new HashMap<String, String>();

                                // Sent trimmed, matching what isValidUser checked.
                                params.put("username", username);

                                return params;
                            }
                        };

                        MySingletonVolley.getInstance(context).addToRequestQueue(postRequest);
                    }
                }
            }
        });

        //Validar contraseña y finalizar registro
        btnRegistrar = findViewById(R.id.signup_btn_pass);
        // isValidPass is evaluated before the enabled check, so its errors update even while a
        // registration is in flight; on success the button is never re-enabled because the next
        // screen clears this task.
        btnRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isValidPass() && btnRegistrar.isEnabled()) {
                    btnRegistrar.setEnabled(false);
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            // If fetching the instance id fails, the empty string is sent as the
                            // push token and registration still proceeds.
                            String tokenFirebase = "";
                            if (task.isSuccessful()) {
                                // Obtener el nuevo token a enviar al server
                                tokenFirebase = task.getResult().getToken();
                            }
                            // registrar is called from the completion callback, after the token
                            // attempt has finished either way.
                            registrar(tokenFirebase);
                        }
                    });
                }
            }
        });
    }

    //Usado para cuando el usuario vuelve atrás en la app con las pantallas de registro
    private void previousView() {
        // Slides in from the left, mirroring nextView, and steps back exactly one child.
        viewFlipper.setInAnimation(this, android.R.anim.slide_in_left);
        viewFlipper.setOutAnimation(this, android.R.anim.slide_out_right);
        viewFlipper.showPrevious();
    }

    //Botón "next" del registro
    private void nextView(int n) {
        // Jumps straight to index n with setDisplayedChild rather than stepping, so callers must
        // pass the next step's index.
        viewFlipper.setInAnimation(this, R.anim.slide_in_right);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_left);
        viewFlipper.setDisplayedChild(n);
    }

    //Ejecuta la previousView() o cierra la actividad en el caso de que estés en el paso uno del registro
    @Override
    public void onBackPressed(){
        // On the first step back leaves the activity as usual; on any later step it only returns
        // to the previous screen, keeping the values already entered.
        if(viewFlipper.getDisplayedChild() == 0)
        {
            super.onBackPressed();
        }
        else
        {
            previousView();
        }
    }

    //Envía los datos del registro al servidor
    private void registrar(final String tokenFirebase) {
        // Fields are read again here rather than taken from the step checks, so edits made after
        // going back are what gets sent; the password alone is not trimmed, matching isValidPass.
        final String nombre = etNombre.getText().toString().trim();
        final String apellido = etApellido.getText().toString().trim();
        final String usuario = etUsuario.getText().toString().trim();
        final String email = etEmail.getText().toString().trim();
        final String contrasena = etPassword1.getText().toString();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The birth date comes from calendar, not from the text field, so the dd/MM/yyyy shown to
        // the user is sent reordered as yyyy-MM-dd.
        final String fecha = dateFormat.format(calendar.getTime());

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://backend.example/acts/registrarse.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            boolean error = jObj.getBoolean("error");

                            if (!error) {
                                //Usuario fue creado exitosamente
                                //Obtener el usuario
                                JSONObject user = jObj.getJSONObject("user");
                                String id = user.getString("id_usuario");
                                String nombre = user.getString("nombre");
                                String apellido = user.getString("apellido");
                                String email = user.getString("email");
                                String username = user.getString("username");
                                String descripcion = user.getString("descripcion");
                                String foto_link = user.getString("foto");
                                String nacimiento = user.getString("nacimiento");
                                boolean cuenta_privada = user.getBoolean("privado");
                                String nombre_token = user.getString("token_name");
                                String valor_token = user.getString("token_value");
                                String session_token = user.getString("session_token");

                                //Añadimos el usuario actual a la sesión
                                new SessionManager(context).createLoginSession(id, nombre, apellido, email, username, descripcion, foto_link, nacimiento, cuenta_privada, nombre_token, valor_token, session_token, false, null);

                                //Abrir siguiente pantalla y matar la actual
                                Intent i = new Intent(context, ElegirUniversidadActivity.class);
                                // NEW_TASK with CLEAR_TASK finishes every activity in the current
                                // task, this one included, so back cannot return to the sign-up
                                // form.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);


                            } else {
                                // Error ocurrió
                                btnRegistrar.setEnabled(true);
                                // Server-reported failures re-enable the button so the user can
                                // retry; the toast is a generic text, not the server's message.
                                String errorMsg = getString(R.string.signup_error_default);
                                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            btnRegistrar.setEnabled(true);
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Error en la solicitud de red
                        btnRegistrar.setEnabled(true);
                        String feedback;
                        if(error instanceof TimeoutError || error instanceof NoConnectionError)
                        {
                            feedback = getString(R.string.all_error_internet_connection);
                        }
                        else
                        {
                            feedback = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, feedback, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Parametros post
                Map<String, String> params = new HashMap<String, String>();

                // These keys are the form fields the registration request carries;
                // elegir_universidad is always the string true and the push token may be empty.
                params.put("nombre", nombre);
                params.put("apellido", apellido);
                params.put("username", usuario);
                params.put("email", email);
                params.put("contrasena", contrasena);
                params.put("fecha", fecha);
                params.put("elegir_universidad", "true");
                params.put("token_notificacion_push", tokenFirebase);

                return params;
            }
        };

        // Sin timeout, para que la petición no se ejecute dos veces
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        // The retry policy above keeps Volley's default retry count and backoff multiplier and
        // only replaces the initial timeout with 0.
        MySingletonVolley.getInstance(context).addToRequestQueue(postRequest);

    }

    //Verificación nombre
    private boolean isValidName() {
        // Checks run in the order empty, then pattern, and the first failure sets the error text
        // and focus; a name of only spaces trims to empty and gets the empty error.
        String nombre = etNombre.getText().toString().trim();

        // VERIFICAR SI ESTA VACIO
        if (nombre.isEmpty()) {
            layoutNombre.setError(getString(R.string.signup_error_nombre_vacio));
            etNombre.requestFocus();
            return false;
        }
        else if (!PATTERN_NOMBRE.matcher(nombre).matches()) {
            layoutNombre.setError(getString(R.string.signup_error_nombre_no_valido));
            etNombre.requestFocus();
            return false;
        }
        // Se le pasó todas las pruebas
        else {
            layoutNombre.setError(null);
            return true;
        }
    }

    //Verificación apellido
    private boolean isValidApellido() {
        // Same rules and pattern as the name, reported on the surname field.
        String apellido = etApellido.getText().toString().trim();
        // VERIFICAR SI ESTA VACIO
        if (apellido.isEmpty()) {
            layoutApellido.setError(getString(R.string.signup_error_apellido_vacio));
            etApellido.requestFocus();
            return false;
        }
        else if (!PATTERN_NOMBRE.matcher(apellido).matches()) {
            layoutApellido.setError(getString(R.string.signup_error_apellido_no_valido));
            etApellido.requestFocus();
            return false;
        }
        // Se le pasó todas las pruebas
        else {
            layoutApellido.setError(null);
            return true;
        }
    }

    //Verificación usuario
    private boolean isValidUser() {
        // The order gives each failure its own message: empty, then shorter than 4, then bad
        // characters; e.g. ab gets the minimum-length error, while ab c is long enough but fails
        // the pattern on the space.
        String usuario = etUsuario.getText().toString().trim();

        // VERIFICAR SI ESTA VACIO
        if (usuario.isEmpty()) {
            layoutUsuario.setError(getString(R.string.signup_error_username_vacio));
            etUsuario.requestFocus();
            return false;
        }
        else if(usuario.length() < 4) {
            layoutUsuario.setError(getString(R.string.signup_error_username_minimo));
            etUsuario.requestFocus();
            return false;
        }
        else if (!PATTERN_USUARIO.matcher(usuario).matches()) {
            layoutUsuario.setError(getString(R.string.signup_error_username_no_valido));
            etUsuario.requestFocus();
            return false;
        }
        // Se le pasó todas las pruebas
        else {
            layoutUsuario.setError(null);
            return true;
        }
    }

    //Verificación email
    public final boolean isValidEmail() {
        // The trimmed value is checked against Android's Patterns.EMAIL_ADDRESS; this is a format
        // check only, and availability is asked of the server in the email step.
        String correo = etEmail.getText().toString().trim();

        // VERIFICAR SI ESTA VACIO
        if (correo.isEmpty()) {
            layoutEmail.setError(getString(R.string.signup_error_email_vacio));
            etEmail.requestFocus();
            return false;
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(correo).matches()) {
            layoutEmail.setError(getString(R.string.signup_error_email_no_valido));
            etEmail.requestFocus();
            return false;
        }
        // Se le pasó todas las pruebas
        else {
            layoutEmail.setError(null);
            return true;
        }
    }

    //Verificación contraseña
    private boolean isValidPass() {
        // Neither value is trimmed, so surrounding spaces count toward the 8-character minimum and
        // toward matching.
        String contrasena1 = etPassword1.getText().toString();
        String contrasena2 = etPassword2.getText().toString();

        // Revisar si no está vacío
        if (contrasena1.isEmpty()) {
            layoutPassword1.setError(getString(R.string.signup_error_contrasena_vacio));
            etPassword1.requestFocus();
            return false;
        }
        else if(contrasena1.length() < 8)
        {
            layoutPassword1.setError(getString(R.string.signup_error_contrasena_minimo));
            etPassword1.requestFocus();
            return false;
        }
        //Revisar sí contiene un número y una letra
        else if ((!PATTERN_CONTRASENA_LETRA.matcher(contrasena1).find()) || (!PATTERN_CONTRASENA_DIGITO.matcher(contrasena1).find())) {
            layoutPassword1.setError(getString(R.string.signup_error_contrasena_no_valido));
            etPassword1.requestFocus();
            return false;
        }
        //Revisar sí coinciden ambas contraseñas
        else if (!contrasena1.equals(contrasena2)) {
            layoutPassword1.setError(getString(R.string.signup_error_contrasena_no_igual));
            etPassword1.requestFocus();
            return false;
        }

        else {
            layoutPassword1.setError(null);
            return true;
        }
    }
}
