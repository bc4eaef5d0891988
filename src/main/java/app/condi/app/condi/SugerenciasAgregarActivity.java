/*
 * Shows a list of user suggestions fetched with one POST request, with a temporary loading row
 * while the request is pending. onCreate installs a cookie-keeping default CookieHandler, reads
 * the session details and sets up the RecyclerView, then calls mostrarSugerencias. That method
 * builds a fresh list and adapter, appends the loading marker through agregarCargando, and queues
 * the request on the shared Volley queue. Each callback removes the marker with removerCargando
 * before filling the list or showing a toast.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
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

public class SugerenciasAgregarActivity extends AppCompatActivity {


    /**
     * Application context, used for the layout manager, toasts and the Volley singleton.
     */
    private Context context;
    /**
     * Session details read once in onCreate; mostrarSugerencias takes the session token and the
     * extra token name/value pair from it.
     */
    private HashMap<String, String> user;
    private LinearLayoutManager manager;
    private RecyclerView recycler;
    /**
     * Holds both the "CARGANDO" marker string and SugerenciaAgregar entries, which is why the
     * element type is Object; each mostrarSugerencias call replaces it.
     */
    private ArrayList<Object> itemsSugerenciaAgregar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sugerencias_agregar);

        Toolbar toolbar = findViewById(R.id.sugerencias_agregar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Sets the process-wide default cookie handler, backed by PersistentCookieStore, so
        // cookies set by the server are kept and sent with later requests. ACCEPT_ORIGINAL_SERVER
        // accepts only cookies whose domain matches the server that sent them. It must run before
        // the request below is queued.
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        context = getApplicationContext();
        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        recycler = findViewById(R.id.sugerencias_agregar_recycler);
        manager = new LinearLayoutManager(context);
        recycler.setLayoutManager(manager);

        mostrarSugerencias();

    }








    private void mostrarSugerencias(){

        itemsSugerenciaAgregar = new ArrayList<>();

        SugerenciaAgregarAdapter sugerenciaAgregarAdapter = new SugerenciaAgregarAdapter(itemsSugerenciaAgregar);
        recycler.setAdapter(sugerenciaAgregarAdapter);

        // The adapter must already be attached, because agregarCargando notifies through
        // recycler.getAdapter(); on the fresh list the marker lands at index 0, so position is 0.
        final int position = agregarCargando();

        // Read into finals so the anonymous request subclass below can use them in getParams.
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        StringRequest request = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verSugerencias.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if(!jsonObject.getBoolean("error")){

                        // The marker is removed before prevSize is taken, so prevSize counts only
                        // users; for example, three users give notifyItemRangeInserted(0, 3).
                        removerCargando(position);

                        int prevSize = itemsSugerenciaAgregar.size();

                        JSONArray jsonArray = jsonObject.getJSONArray("usuarios");
                        for (int i=0; i < jsonArray.length(); i++){
                            JSONObject objeto = jsonArray.getJSONObject(i);
                            // getString throws JSONException for a missing key, which sends
                            // control to the catch below, possibly after some users were already
                            // added.
                            SugerenciaAgregar sugerenciaAgregar = new SugerenciaAgregar(objeto.getString("id_usuario"), objeto.getString("nombre_usuario"), objeto.getString("foto_usuario"), objeto.getString("username"));
                            itemsSugerenciaAgregar.add(sugerenciaAgregar);
                        }

                        recycler.getAdapter().notifyItemRangeInserted(prevSize, itemsSugerenciaAgregar.size()-prevSize);

                    }
                    else{
                         removerCargando(position);
                         String error = getString(R.string.sugerencias_agregar_error_default);
                         Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Example for the branch below: if the third user fails to parse after the
                    // marker was removed, position 0 and two added users give
                    // notifyItemRangeInserted(0, 2).
                    e.printStackTrace();
                    // Quitar la fila de carga si sigue; si ya se quito, avisar las filas ya agregadas
                    if (itemsSugerenciaAgregar.contains("CARGANDO")) removerCargando(position);
                    else recycler.getAdapter().notifyItemRangeInserted(position, itemsSugerenciaAgregar.size() - position);
                    // The raw response body is shown, since it could not be read as the expected
                    // JSON.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                removerCargando(position);
                String mensajeError;
                // Timeouts and missing connectivity get the connection message; any other Volley
                // error gets the generic one.
                if(error instanceof TimeoutError || error instanceof NoConnectionError){
                    mensajeError = getString(R.string.all_error_internet_connection);
                }
                else{
                    mensajeError = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        })
        {
            // Volley sends this map as the form-encoded POST body; the second entry's key is the
            // token name stored in the session, not a fixed name.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("session_token", sessionToken);
                hashMap.put(tokenName, tokenValue);
                return hashMap;
            }
        };


        MySingletonVolley.getInstance(context).addToRequestQueue(request);

    }
    /**
     * Appends the marker at the end and returns its index; that index stays valid because nothing
     * else changes the list until a callback removes the marker.
     */
    private int agregarCargando(){
        itemsSugerenciaAgregar.add("CARGANDO");
        int indice = itemsSugerenciaAgregar.size()-1;
        recycler.getAdapter().notifyItemInserted(indice);
        return indice;
    }

    /**
     * With an int argument ArrayList.remove removes by index, not the "CARGANDO" object, so the
     * index must still point at the marker.
     */
    private void removerCargando(int indice){
        itemsSugerenciaAgregar.remove(indice);
        recycler.getAdapter().notifyItemRemoved(indice);
    }








}
