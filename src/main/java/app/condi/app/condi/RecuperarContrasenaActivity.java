/*
 * Lets a user request a password reset by email. onCreate empties the stored cookies, installs a
 * new cookie handler and wires the button. A click validates the field and calls enviarPeticion,
 * which posts the trimmed email with Volley. The JSON reply either replaces the form with a
 * confirmation text or maps error_tipo to a field error or a toast. The button's enabled state
 * guards against repeat requests: it is disabled before each request and enabled again on every
 * failure path, while on success it is hidden instead.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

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

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecuperarContrasenaActivity extends AppCompatActivity {

    private TextInputLayout layout_email;
    private TextInputEditText et_email;
    private Button btn;
    private TextView tv_enviado;

    /**
     * Application context set in onCreate and used for the toasts and the Volley queue lookup.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recuperar_contrasena);

        // cookies: se borran las guardadas y se instala el gestor
        PersistentCookieStore cookieStore = new PersistentCookieStore(getApplicationContext());
        cookieStore.removeAll();
        // Cookies are accepted only from the server that sent them, and setDefault makes this
        // manager the process-wide handler, so HTTP code that consults CookieHandler uses the
        // just-emptied store.
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        context = getApplicationContext();

        layout_email = findViewById(R.id.recuperar_contrasena_email_layout);
        et_email = findViewById(R.id.recuperar_contrasena_email);
        btn = findViewById(R.id.recuperar_contrasena_btn);
        tv_enviado = findViewById(R.id.recuperar_contrasena_enviado);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears an error left by a previous server reply before validating again.
                layout_email.setError(null);
                // Trimming makes whitespace-only input count as empty: for example "  " becomes ""
                // and shows the empty-field toast instead of sending.
                final String email = et_email.getText().toString().trim();
                if(!email.isEmpty())
                {
                    // Guard against double taps: the button stays disabled until the request
                    // finishes, so a second click while one is in flight sends nothing.
                    if(btn.isEnabled()) {
                        btn.setEnabled(false);
                        enviarPeticion(email);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.recuperar_contrasena_error_et_vacio), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Posts the email and updates the UI from the reply; Volley delivers both callbacks on the
     * main thread, and the success path leaves the button disabled and hidden, ending the flow on
     * this screen.
     */
    private void enviarPeticion(final String email) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://app-host.example/acts/restablecerContrasenaPeticion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // A body that is not JSON, or that lacks the boolean error field,
                            // throws JSONException and lands in the catch.
                            JSONObject json = new JSONObject(s);
                            boolean error = json.getBoolean("error");
                            if(!error) {
                                layout_email.setVisibility(View.GONE);
                                btn.setVisibility(View.GONE);
                                // The confirmation string is formatted with the email as its
                                // argument.
                                String mensaje = getString(R.string.recuperar_contrasena_enviado, email);
                                tv_enviado.setText(mensaje);
                                tv_enviado.setVisibility(View.VISIBLE);
                            } else {
                                // A missing error_tipo throws JSONException; the catch
                                // enables the button again.
                                String error_tipo = json.getString("error_tipo");
                                // Only two error_tipo values map to a message on the email field;
                                // any other value gets a generic toast.
                                switch (error_tipo) {
                                    case "email_repetido":
                                        String mensaje_repetido = getString(R.string.recuperar_contrasena_error_repetido);
                                        layout_email.setError(mensaje_repetido);
                                        break;
                                    case "email_inexistente":
                                        String mensaje_email = getString(R.string.recuperar_contrasena_error_email);
                                        layout_email.setError(mensaje_email);
                                        break;
                                    default:
                                        String mensaje = getString(R.string.recuperar_contrasena_error_default);
                                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                                        break;
                                }
                                btn.setEnabled(true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            btn.setEnabled(true);
                            // The raw response body is used as the toast text, so a non-JSON
                            // server reply is shown to the user as is.
                            Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                btn.setEnabled(true);
                String mensaje;
                // Timeouts and missing connectivity get the connection message; every other Volley
                // error, including HTTP error statuses, gets the generic one.
                if(volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                    mensaje = getString(R.string.all_error_internet_connection);
                } else {
                    mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley encodes this map as the form-encoded POST body, so the server receives a
                // single email field.
                HashMap<String, String> params = new HashMap<>();
                params.put("email", email);
                return params;
            }
        };

        // Initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }
}
