/*
 * Shows a user's list of related users in pages, loaded by POST requests that carry a cursor
 * string named ultimo. When ultimo is "false", mostrarRelaciones starts over with a new list and
 * adapter; otherwise it appends to the current list. Each response stores verMas and the next
 * cursor, then hides the list for a private profile or appends Relacion entries. The loading flag
 * guards both the bottom-of-scroll listener and swipRefresh, so only one request runs at a time.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioRelacionesFragment extends Fragment {


    /**
     * Bundle key for the user id whose relations are shown.
     */
    public static final String ARG_ID_USUARIO = "id_usuario";
    /**
     * Empty string when no arguments were given; sent to the server as id_usuario with every page
     * request.
     */
    private String id_usuario;

    private Context context;
    private HashMap<String, String> user;
    private ImageView privadoIcono;
    private TextView privadoTexto;
    private TextView vacioTexto;
    private ProgressBar progressBar;
    private RecyclerView recycler;
    /**
     * Unlike the posts list there is no marker row here, so the list holds only Relacion entries.
     */
    private ArrayList<Relacion> itemsRelacion;

    /**
     * True while a request is pending; onCreateView sets it to false right before the first load.
     */
    private boolean loading = true;
    /**
     * Server cursor for the next page; "false" makes mostrarRelaciones rebuild the list.
     */
    private String ultimo;
    /**
     * Set from each response; the scroll listener requests more only while it is true.
     */
    private boolean verMas;



    public UsuarioRelacionesFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usuario_relaciones, container, false);


        id_usuario = "";
        if (getArguments() != null) {
            id_usuario = getArguments().getString(ARG_ID_USUARIO);
        }
        // The view's context serves the session, toasts and the Volley queue.
        context = view.getContext();

        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        privadoIcono = view.findViewById(R.id.usuario_privado_img);
        privadoTexto = view.findViewById(R.id.usuario_privado_tv);
        vacioTexto = view.findViewById(R.id.usuario_vacio);
        recycler = view.findViewById(R.id.usuario_recyclerView);
        progressBar = view.findViewById(R.id.usuario_progressBar);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        recycler.setLayoutManager(manager);



        // Initial paging state, set before mostrarRelaciones reads it so the first call is a first
        // page.
        ultimo = "false";
        loading = false;
        verMas = false;

        mostrarRelaciones();

        NestedScrollView nestedScrollView = view.findViewById(R.id.usuario_nestedScrollView);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrolly, int oldScrollX, int oldScrollY) {
                if(v.getChildAt(v.getChildCount() - 1) != null) {
                    // Fires when the scroll offset reaches the last child's height minus the
                    // viewport height while moving down; for example, 1500 px of content in a 600
                    // px view fires from scrolly 900 on.
                    if ((scrolly >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) && scrolly > oldScrollY) {

                        if (!loading && verMas) {
                            mostrarRelaciones();
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Restarts from the first page; ignored while a request is pending.
     */
    public void swipRefresh(){
        if(!loading){
            ultimo = "false";
            verMas = false;
            mostrarRelaciones();
        }
    }






    private void mostrarRelaciones(){

        // Set first so scroll events during this request cannot queue another.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        boolean primeraVez = false;

        if(ultimo.equals("false")){

            //Primer llamada
            primeraVez = true;
            // Replacing list and adapter discards the relations shown so far, which is how a
            // refresh empties the screen.
            itemsRelacion = new ArrayList<>();
            RelacionAdapter relacionAdapter = new RelacionAdapter(itemsRelacion);
            recycler.setAdapter(relacionAdapter);

        }

        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        // Final copy of primeraVez for use in the response callback.
        final boolean finalPrimeraVez = primeraVez;
        StringRequest request = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verUsuarioRelaciones.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    // A detached fragment returns here without touching views or calling
                    // getString, which needs it attached.
                    if(!isAdded()){
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(response);

                    if(!jsonObject.getBoolean("error")){

                        // Taken before appending; on a second page after 20 users, 15 more give
                        // notifyItemRangeInserted(20, 15).
                        int prevSize = itemsRelacion.size();
                        // Paging state is stored even when the profile is private.
                        verMas = jsonObject.getBoolean("vermas");
                        ultimo = jsonObject.getString("ultimo");

                        boolean privada = jsonObject.getBoolean("privado");
                        if(privada){
                            privadoIcono.setVisibility(View.VISIBLE);
                            privadoTexto.setVisibility(View.VISIBLE);
                            recycler.setVisibility(View.GONE);

                        }
                        else{

                            privadoIcono.setVisibility(View.GONE);
                            privadoTexto.setVisibility(View.GONE);
                            recycler.setVisibility(View.VISIBLE);

                            // Relations come under the key "usuarios".
                            JSONArray jsonArray = jsonObject.getJSONArray("usuarios");


                            // Only an empty first page shows the empty text; an empty later page
                            // goes to the else branch and inserts nothing.
                            if(finalPrimeraVez && jsonArray.length()==0){

                                vacioTexto.setVisibility(View.VISIBLE);

                            }
                            else{
                                vacioTexto.setVisibility(View.GONE);

                                for (int i=0; i < jsonArray.length(); i++){
                                    JSONObject objeto = jsonArray.getJSONObject(i);
                                    // A missing key throws JSONException and sends control to the
                                    // catch, leaving earlier users of this page in the list but
                                    // not yet notified.
                                    Relacion relacion = new Relacion(objeto.getString("id_usuario"), objeto.getString("username"), objeto.getString("nombre"), objeto.getString("apellido"), objeto.getString("foto"));
                                    itemsRelacion.add(relacion);
                                }

                                recycler.getAdapter().notifyItemRangeInserted(prevSize, itemsRelacion.size()-prevSize);

                            }
                        }


                        // Cleared after the list update, so the next page waits for this one.
                        loading = false;
                        progressBar.setVisibility(View.GONE);



                    }
                    else {

                        loading = false;
                        progressBar.setVisibility(View.GONE);

                        final String error_tipo = jsonObject.getString("error_tipo");

                        // An "inactivo" error is silent; any other error type shows the default
                        // toast.
                        if(!error_tipo.equals("inactivo")){
                            String error = getString(R.string.usuario_error_default);
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    // Clearing loading lets a later scroll or refresh retry; the unparsed response
                    // body is shown.
                    e.printStackTrace();
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Same detach guard as in onResponse.
                if(!isAdded()){
                    return;
                }

                loading = false;
                progressBar.setVisibility(View.GONE);


                String mensajeError;
                // Timeouts and no connection get the connection message; other errors get the
                // generic one.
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
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {


                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("session_token", sessionToken);
                hashMap.put("id_usuario", id_usuario);
                // Read when Volley builds the body; the loading guard keeps other calls from
                // changing it before this request is sent.
                hashMap.put("ultimo", ultimo);
                hashMap.put(tokenName, tokenValue);
                return hashMap;
            }
        };


        MySingletonVolley.getInstance(context).addToRequestQueue(request);

    }

}
