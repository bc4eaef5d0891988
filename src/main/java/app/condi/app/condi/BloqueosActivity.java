/*
 * Shows the signed-in user's blocked users as a list that loads from the server one page at a
 * time. onCreate sets up the toolbar, the cookie store and the session, makes the first request,
 * and adds a scroll listener that asks for the next page when the end of the list is reached.
 * mostrarUsuariosBloqueados posts the session token and the cursor ultimo, appends the returned
 * users to itemsBloqueo and tells the adapter which rows were added. The fields loading, verMas
 * and ultimo carry the paging state between these calls.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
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

public class BloqueosActivity extends AppCompatActivity {

    private Context context;
    private HashMap<String, String> user;

    private RecyclerView recycler;
    private ProgressBar progressBar;
    private LinearLayoutManager manager;
    private ArrayList<Bloqueo> itemsBloqueo;
    /**
     * Paging cursor sent as the ultimo parameter. The string "false" means start from the first
     * page; otherwise it holds whatever the last successful response returned under "ultimo".
     */
    private String ultimo;
    /**
     * loading is true while a request is pending and stops the scroll listener from sending a
     * second one. verMas copies the server's vermas flag and stays false until a response says
     * more pages exist.
     */
    private boolean loading, verMas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bloqueos);

        Toolbar toolbar = findViewById(R.id.bloqueos_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //activar el boton home

        // Installs a process-wide default cookie manager backed by PersistentCookieStore that
        // accepts cookies only from the server that set them. Cookies saved in earlier runs are
        // then sent with requests that use the default handler.
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()),CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        context = getApplicationContext();
        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        recycler = findViewById(R.id.bloqueos_recycler);
        progressBar = findViewById(R.id.bloqueos_progressBar);

        // Start from the first page, so the call below sees "false" and builds a fresh list and
        // adapter.
        ultimo = "false";
        loading = false;
        verMas = false;

        mostrarUsuariosBloqueados();

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only downward scrolls can reach the end of the list, so upward or purely
                // horizontal movement never triggers a load.
                if(dy > 0){ //Si se esta movimiento hacia abajo
                    if (!loading && verMas){
                        int visibleItemCount = manager.getChildCount();
                        int totalItemCount = manager.getItemCount();
                        int pastVisibleItems = manager.findFirstVisibleItemPosition();

                        // Loads the next page once the last visible row is the last item. For
                        // example, 5 rows on screen starting at position 15 with 20 items gives 5
                        // + 15 >= 20, so a request goes out; starting at position 10 gives 15, and
                        // nothing happens.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            mostrarUsuariosBloqueados();
                        }
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate acts like the back button, and the event is
            // consumed.
            case android.R.id.home:
                onBackPressed(); //Activa el boton de regreso en el actionbar
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void mostrarUsuariosBloqueados(){

        // Set before the request is queued, so further scroll events are ignored until one of the
        // callbacks below clears it.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        // On the first page the list, adapter and layout manager are created anew; later pages
        // reuse them so rows are appended. The scroll listener reads manager, so it must exist
        // before the user can scroll.
        if (ultimo.equals("false")){

            itemsBloqueo = new ArrayList<>();
            BloqueoAdapter bloqueoAdapter = new BloqueoAdapter(itemsBloqueo);
            manager = new LinearLayoutManager(context);
            recycler.setLayoutManager(manager);
            recycler.setAdapter(bloqueoAdapter);

        }

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verUsuariosBloqueados.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        boolean error = jsonResponse.getBoolean("error");

                        if(!error){

                            // The size before appending lets only the new range be announced. With
                            // 20 rows and 10 new users, the adapter is told about positions 20 to
                            // 29.
                            int oldCount = itemsBloqueo.size();

                            verMas = jsonResponse.getBoolean("vermas");
                            // Cursor for the following request. getString throws JSONException if
                            // the key is missing, which sends control to the catch below.
                            ultimo = jsonResponse.getString("ultimo");

                            JSONArray jsonArray = jsonResponse.getJSONArray("usuarios");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);

                                Bloqueo bloqueo = new Bloqueo(object.getString("id_usuario"),
                                object.getString("nombre_usuario"),
                                object.getString("foto_usuario"),
                                object.getString("username"));

                                itemsBloqueo.add(bloqueo);
                            }

                            recycler.getAdapter().notifyItemRangeInserted(oldCount, itemsBloqueo.size() - oldCount);
                            loading = false;
                            progressBar.setVisibility(View.GONE);

                        }else{
                            // Clearing loading on every failure path lets the next downward scroll
                            // retry the same page, since ultimo and verMas are left as they were.
                            loading = false;
                            progressBar.setVisibility(View.GONE);

                            String msg = getString(R.string.bloqueos_error_default);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        // A body that is not the expected JSON is shown as is in the toast.
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                }
            },new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loading = false;
                    progressBar.setVisibility(View.GONE);

                    String errorMsg;
                    // Timeouts and missing connectivity get the connection message; any other
                    // Volley failure, such as an HTTP error status, gets the generic one.
                    if(error instanceof TimeoutError || error instanceof NoConnectionError){
                        errorMsg = getString(R.string.all_error_internet_connection);
                    }else{
                        errorMsg = getString(R.string.all_error_default);
                    }
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();

                }
            })
            {
              @Override
              protected Map<String, String> getParams() throws AuthFailureError {
                  Map<String, String> params = new HashMap<>();

                  params.put("session_token", session_token);
                  params.put("ultimo", ultimo);
                  params.put(token_name, token_value);

                  return params;
              }
        };

        //Realizar la peticion a la cola de solicitudes.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);

    }



}
