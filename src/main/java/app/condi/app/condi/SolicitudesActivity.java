/*
 * Shows the user's pending solicitudes as a paged list. mostrarSolicitudes posts the session
 * values and the cursor ultimo, appends each returned user as a Solicitud to the list it shares
 * with SolicitudAdapter, and stores the next cursor and the vermas flag. A scroll listener calls
 * it again when the user scrolls down to the last row, and the loading flag keeps requests from
 * overlapping. The first call, made with ultimo at "false", builds the list, the adapter and the
 * layout manager that the scroll listener later reads.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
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

public class SolicitudesActivity extends AppCompatActivity {
    /**
     * A mixed list of Solicitud items and the "VACIO" marker, owned here and handed to the adapter
     * by reference.
     */
    private ArrayList<Object> itemsSolicitud;
    private RecyclerView recycler;
    private LinearLayoutManager manager;
    private HashMap<String, String> user;
    /**
     * Paging cursor sent to the server. The string "false" means start over; every later value
     * comes from the reply's "ultimo" field.
     */
    private String ultimo;
    /**
     * loading is true while a request is in flight and blocks further loads. verMas copies the
     * reply's "vermas" flag and must be true for scrolling to load more.
     */
    private boolean loading, verMas;
    private ProgressBar progressBar;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitudes);

        Toolbar toolbar = findViewById(R.id.solicitudes_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Installs a process-wide default CookieHandler backed by PersistentCookieStore that
        // accepts cookies only from the server that sent them.
        CookieManager cookieManager = new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        // The application context is used for the session, the layout manager, the request queue
        // and the toasts.
        context = getApplicationContext();

        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        recycler = findViewById(R.id.solicitudes_recyclerView);
        progressBar = findViewById(R.id.solicitudes_progressBar);

        // Reset before the first load so that it builds a fresh list and adapter. The load runs
        // before the listener is added, so manager is already set when onScrolled first reads it.
        ultimo = "false";
        loading = false;
        verMas = false;
        mostrarSolicitudes();

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //Verifica si se llego al final del recycler y si no se esta cargando actualmente y verMas es verdadero
                if(dy > 0 && !loading && verMas){
                    //Verfica si se llego al final
                    int countItem = manager.getChildCount();
                    int totalItem = manager.getItemCount();
                    int pastItemVisible = manager.findFirstVisibleItemPosition();
                    // Example: with 20 rows loaded, first visible position 14 and 6 rows on
                    // screen, 6 + 14 >= 20, so the next page is requested.
                    if(countItem + pastItemVisible >= totalItem){
                        //Mostrar los siguientes items
                        mostrarSolicitudes();
                    }
                }
            }
        });
    }

    private void mostrarSolicitudes(){
        // Set before the request is queued and cleared in the success, server-error, bad-JSON and
        // network-error branches, so no outcome leaves later loads blocked.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        // Whenever ultimo is "false", the old list is dropped and a new adapter replaces the
        // current one. A reply that returns "false" as ultimo therefore restarts the list on the
        // next load.
        if(ultimo.equals("false")){
            itemsSolicitud = new ArrayList<>();
            SolicitudAdapter recyclerAdapter = new SolicitudAdapter(itemsSolicitud);

            manager = new LinearLayoutManager(context);
            recycler.setLayoutManager(manager);
            recycler.setAdapter(recyclerAdapter);
        }

        // Read on each call from the user map taken in onCreate. token_name becomes a parameter
        // key below.
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        String url = "https://api.example/acts/verSolicitudesRelaciones.php";
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");

                            if(!error){
                                //Agregar el total antes de agregar todos los items
                                int total = itemsSolicitud.size();

                                //Ver si hay mas solicitudes y obtener el ultimo id
                                verMas = jsonObject.getBoolean("vermas");
                                ultimo = jsonObject.getString("ultimo");

                                //Agregar las nuevas solicitudes
                                JSONArray usuarios = jsonObject.getJSONArray("usuarios");
                                for(int i = 0; i < usuarios.length(); i++){
                                    JSONObject json = usuarios.getJSONObject(i);
                                    Solicitud solicitud = new Solicitud(
                                            json.getString("id_usuario"),
                                            json.getString("nombre_usuario"),
                                            json.getString("foto_usuario"),
                                            json.getString("username")
                                    );
                                    itemsSolicitud.add(solicitud);
                                }

                                // Example: 10 rows before and 5 added gives
                                // notifyItemRangeInserted(10, 5). An empty page inserts a range of
                                // 0.
                                recycler.getAdapter().notifyItemRangeInserted(total, itemsSolicitud.size() - total);

                                //Cuando no hay solicitudes
                                if(!verMas && itemsSolicitud.size() == 0){
                                    // The marker is added only when the server reports no further
                                    // pages and nothing at all was loaded. verMas is then false,
                                    // so scrolling never loads again.
                                    itemsSolicitud.add("VACIO");
                                    recycler.getAdapter().notifyItemInserted(0);
                                }

                                //Se termino de cargar las solicitudes
                                loading = false;

                                //Ocultar el progressBar
                                progressBar.setVisibility(View.GONE);
                            }else{
                                loading = false;

                                //Ocultar el progressBar
                                progressBar.setVisibility(View.GONE);

                                String msgError = getString(R.string.solicitudes_error_default);
                                Toast.makeText(context, msgError, Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            loading = false;

                            //Ocultar el progressBar
                            progressBar.setVisibility(View.GONE);

                            // When the reply is not valid JSON, the raw reply text itself is
                            // shown.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;

                        //Ocultar el progressBar
                        progressBar.setVisibility(View.GONE);

                        String msgError = getString(R.string.all_error_default);

                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            msgError = getString(R.string.all_error_internet_connection);
                        }

                        Toast.makeText(context, msgError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                // getParams reads the field at the moment Volley builds the body, so the request
                // sends whatever value ultimo holds then.
                params.put("ultimo", ultimo);
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
