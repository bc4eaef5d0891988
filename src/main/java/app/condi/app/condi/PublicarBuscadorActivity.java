/*
 * Searches the user's connections as the user types and lists the matches so one can be picked for
 * tagging. Each text change stores the text in buscarTexto and reschedules mRunnable 500 ms later
 * on mHandler, so buscar runs only after typing pauses. A search with empty text is also scheduled
 * once at startup. buscar cancels any tagged request still pending, replaces the list and adapter,
 * and posts the current text. onDestroy removes the scheduled run and cancels the pending tagged
 * requests.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicarBuscadorActivity extends AppCompatActivity {
    private Context context;
    private HashMap<String, String> user;
    /**
     * Created on the UI thread in onCreate and runs mRunnable there, so buscar can update views
     * directly.
     */
    private Handler mHandler;
    private ArrayList<Busqueda> itemsBusqueda;
    private RecyclerView recycler;
    private ProgressBar progressBar;
    /**
     * Holds the latest text from the search field. getParams reads it when Volley builds the
     * request body, not when buscar is called.
     */
    private String buscarTexto;

    /**
     * A single shared Runnable lets removeCallbacks drop the previously scheduled search before a
     * new one is posted.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            buscar();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicar_buscador);

        Toolbar toolbar = findViewById(R.id.publicar_buscador_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Habilita el uso de las cookies (sesiones en PHP)
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        context = getApplicationContext();
        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        mHandler = new Handler();
        recycler = findViewById(R.id.publicar_buscador_recycler);
        progressBar = findViewById(R.id.publicar_buscador_progressBar);

        buscarTexto = "";
        mHandler.removeCallbacks(mRunnable);
        // Runs one search with empty text 500 ms after the screen opens.
        mHandler.postDelayed(mRunnable, 500);

        // asigna el valor del input a buscarTexto y programa la búsqueda
        final EditText etBuscador = findViewById(R.id.publicar_buscador_et);
        etBuscador.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "an" quickly and then pausing gives a single search for "an" 500 ms after
                // the last keystroke, because each change removes the pending run first.
                buscarTexto = etBuscador.getText().toString();
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 500);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Al salir se descartan la búsqueda programada y las solicitudes en curso.
        mHandler.removeCallbacks(mRunnable);
        MySingletonVolley.getInstance(context).getRequestQueue().cancelAll(BusquedaConexionesAdapter.TAG_REQUEST);
    }

    private void buscar() {
        // Cancelar solicitudes
        MySingletonVolley.getInstance(context).getRequestQueue().cancelAll(BusquedaConexionesAdapter.TAG_REQUEST);
        progressBar.setVisibility(View.VISIBLE);

        // A new list and adapter for each search make the results replace earlier ones instead of
        // piling up.
        itemsBusqueda = new ArrayList<>();
        BusquedaConexionesAdapter busquedaAdapter = new BusquedaConexionesAdapter(itemsBusqueda, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(busquedaAdapter);

        // Datos del usuario (session manager)
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        String url = "https://social-app.example/acts/verBusquedasConexiones.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    boolean error = jsonResponse.getBoolean("error");
                    if (!error) {
                        int rangeStart = itemsBusqueda.size();
                        JSONArray jsonUsers = jsonResponse.getJSONArray("usuarios");
                        for (int i = 0; i < jsonUsers.length(); i++) {
                            JSONObject jsonUser = jsonUsers.getJSONObject(i);
                            itemsBusqueda.add(new Busqueda(jsonUser.getString("id_usuario"), jsonUser.getString("foto_usuario"), jsonUser.getString("nombre_usuario"),
                                    jsonUser.getString("username")));
                        }
                        // With a freshly created list, rangeStart is 0, so all received users are
                        // reported as inserted from position 0.
                        recycler.getAdapter().notifyItemRangeInserted(rangeStart, itemsBusqueda.size() - rangeStart);

                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);

                        String error_mensaje = getString(R.string.publicar_buscador_error_default);
                        Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    // Shows the raw body because it could not be parsed as JSON.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);

                String error_mensaje = "";
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error_mensaje = getString(R.string.all_error_internet_connection);
                } else {
                    error_mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("buscar", buscarTexto);
                params.put(token_name, token_value);
                return params;
            }
        };
        // The tag is what lets buscar and onDestroy cancel this request through the queue's
        // cancelAll.
        stringRequest.setTag(BusquedaConexionesAdapter.TAG_REQUEST);
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
