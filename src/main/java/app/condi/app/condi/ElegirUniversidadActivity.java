/*
 * Lets the user pick one of five universities from a radio group and posts the choice to the
 * server. onCreate installs a cookie handler backed by PersistentCookieStore, reads the session
 * tokens from SessionManager and wires the save button. A click turns the checked button into a
 * code through codigoElegido, then disables the button, shows the progress bar and calls
 * elegirUniversidad. On success the returned university id and description go to SessionManager
 * and PrincipalActivity replaces this screen. On a server error, an unparsable reply or a network
 * failure, the button and progress bar are restored and a toast is shown.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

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

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for choosing the university, opened after signup or a login without one. The code sent
 * and stored is "1" to "5", as SettingContenidoActivity.cargarUniversidad reads it.
 */
public class ElegirUniversidadActivity extends AppCompatActivity {

    private RadioGroup radioGroup;
    private Button btn;
    private ProgressBar progressBar;

    private Context context;
    private HashMap<String, String> user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegir_universidad);

        Toolbar toolbar = findViewById(R.id.elegir_universidad_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.elegir_universidad_titulo);

        // Set as the process-wide default before any request, so the HttpURLConnection stack
        // Volley uses sends and keeps the saved session cookies; ACCEPT_ORIGINAL_SERVER refuses
        // cookies whose domain does not match the host that set them.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        context = getApplicationContext();
        // The tokens read here at creation are the ones every request from this screen sends.
        user = new SessionManager(context).getUserDetails();

        radioGroup = findViewById(R.id.elegir_universidad_radioGroup);
        progressBar = findViewById(R.id.elegir_universidad_progressBar);
        btn = findViewById(R.id.elegir_universidad_button);
        btn.setText(R.string.elegir_universidad_guardar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String universidad = codigoElegido();
                if (universidad == null) {
                    Toast.makeText(context, getString(R.string.elegir_universidad_error), Toast.LENGTH_SHORT).show();
                } else if (btn.isEnabled()) {
                    btn.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    elegirUniversidad(universidad);
                }
            }
        });
    }

    /**
     * Returns null when nothing is checked (the group reports -1) or when the checked id is not
     * one of the five buttons; the click handler then shows the error toast and sends nothing.
     */
    private String codigoElegido() {
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.elegir_universidad_1:
                return "1";
            case R.id.elegir_universidad_2:
                return "2";
            case R.id.elegir_universidad_3:
                return "3";
            case R.id.elegir_universidad_4:
                return "4";
            case R.id.elegir_universidad_5:
                return "5";
        }
        return null;
    }

    private void elegirUniversidad(final String universidad) {
        final String sessionToken = user.get("session_token");
        // token_name and token_value form a single form parameter: token_name's value is the key
        // and token_value is the value (see getParams).
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-host.example/acts/elegirUniversidad.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            // A false "error" flag means success; a reply without the flag or
                            // without universidad_id throws JSONException and takes the catch
                            // branch.
                            if (!jsonResponse.getBoolean("error")) {
                                String universidad_id = jsonResponse.getString("universidad_id");
                                // descripcion is the user's profile description as the server now holds it.
                                String descripcion = jsonResponse.isNull("descripcion") ? null : jsonResponse.getString("descripcion");
                                new SessionManager(context).actualizarUniversidad(universidad_id, descripcion);

                                Intent intent = new Intent(context, PrincipalActivity.class);
                                // CLEAR_TASK together with NEW_TASK empties the back stack, so
                                // Back from PrincipalActivity cannot return here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                progressBar.setVisibility(View.GONE);
                                btn.setEnabled(true);
                                Toast.makeText(context, getString(R.string.all_error_default), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            btn.setEnabled(true);
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        btn.setEnabled(true);
                        String mensajeError;
                        // Only a timeout or a missing connection gets the connection message; HTTP
                        // error statuses and every other Volley error get the generic one.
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
                params.put(token_name, token_value);
                params.put("universidad", universidad);
                return params;
            }
        };

        // A timeout of 0 reaches HttpURLConnection as its connect and read timeouts, where 0 means
        // wait without limit.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The application-wide queue delivers both listeners on the main thread, which is why they
        // can touch the views directly.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
