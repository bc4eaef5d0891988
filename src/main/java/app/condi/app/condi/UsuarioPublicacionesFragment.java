/*
 * Shows one user's posts in pages, loaded by POST requests that send back a cursor string named
 * ultimo. The value "false" marks a first page: mostrarPublicaciones then replaces the list and
 * adapter, and on the viewer's own profile adds a "PUBLICAR" row at the top. Each response sets
 * verMas and the next cursor, and then either hides the list for a private profile or appends
 * posts. The loading flag is set before each request and cleared in every callback path that runs
 * while the fragment is attached. It keeps the scroll listener and swipRefresh from starting a
 * second request while one is pending.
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
import androidx.recyclerview.widget.DividerItemDecoration;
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

public class UsuarioPublicacionesFragment extends Fragment {


    /**
     * Bundle key under which the caller passes the profile's user id.
     */
    public static final String ARG_ID_USUARIO = "id_usuario";
    /**
     * Profile shown; it is the empty string when no arguments were given, and it is compared with
     * the session's own id to decide on the "PUBLICAR" row and the empty-state texts.
     */
    private String id_usuario;

    private Context context;
    private HashMap<String, String> user;
    private ImageView privadoIcono;
    private TextView privadoTexto;
    private TextView vacioTexto, vacioTextoSub;
    private ProgressBar progressBar;
    private RecyclerView recycler;
    /**
     * Mixes the "PUBLICAR" marker string with Publicacion entries, hence the Object element type.
     */
    private ArrayList<Object> itemsPublicacion;

    /**
     * True while a request is in flight; onCreateView resets it to false just before the first
     * load.
     */
    private boolean loading = true;
    /**
     * Cursor returned by the server and sent back with the next request; "false" means start from
     * the first page.
     */
    private String ultimo;
    /**
     * Whether the server reported more pages; the scroll listener loads only when it is true.
     */
    private boolean verMas;



    public UsuarioPublicacionesFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_usuario_publicaciones, container, false);


        id_usuario = "";
        if (getArguments() != null) {
            id_usuario = getArguments().getString(ARG_ID_USUARIO);
        }
        // The view's context is used for the session, toasts and the Volley queue.
        context = view.getContext();

        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        privadoIcono = view.findViewById(R.id.usuario_privado_img);
        privadoTexto = view.findViewById(R.id.usuario_privado_tv);
        vacioTexto = view.findViewById(R.id.usuario_vacio);
        vacioTextoSub = view.findViewById(R.id.usuario_vacio_sub);
        recycler = view.findViewById(R.id.usuario_recyclerView);
        progressBar = view.findViewById(R.id.usuario_progressBar);

        LinearLayoutManager manager = new LinearLayoutManager(context);
        recycler.setLayoutManager(manager);

        DividerItemDecoration divider = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_publicacion));
        recycler.addItemDecoration(divider);

        // Must be set before mostrarPublicaciones, which reads them; "false" makes the first call
        // a first page.
        ultimo = "false";
        loading = false;
        verMas = false;

        mostrarPublicaciones();

        NestedScrollView nestedScrollView = view.findViewById(R.id.usuario_nestedScrollView);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrolly, int oldScrollX, int oldScrollY) {
                if(v.getChildAt(v.getChildCount() - 1) != null) {
                    // The last child's height minus the viewport height is the largest scroll
                    // offset, so this fires at the bottom while scrolling down; for example, 2000
                    // px of content in an 800 px view fires once scrolly reaches 1200.
                    if ((scrolly >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) && scrolly > oldScrollY) {

                        if (!loading && verMas) {
                            mostrarPublicaciones();
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Reloads from the first page; while a request is pending the call is ignored, so it never
     * overlaps one in progress.
     */
    public void swipRefresh(){
        if(!loading){
            ultimo = "false";
            verMas = false;
            mostrarPublicaciones();
        }
    }






    private void mostrarPublicaciones(){

        // Set before anything else so scroll events during the request do not start another load.
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        boolean primeraVez = false;

        if(ultimo.equals("false")){

            //Primer llamada
            primeraVez = true;
            // A new list and adapter drop the posts already shown, which is how a refresh clears
            // them.
            itemsPublicacion = new ArrayList<>();
            PublicacionAdapter publicacionAdapter = new PublicacionAdapter(itemsPublicacion);
            recycler.setAdapter(publicacionAdapter);

            if(id_usuario.equals(user.get("id_usuario"))){
                itemsPublicacion.add("PUBLICAR");
                recycler.getAdapter().notifyItemInserted(0);
            }

        }

        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        // primeraVez is copied to a final so the response callback can tell whether it answers a
        // first page.
        final boolean finalPrimeraVez = primeraVez;
        StringRequest request = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verUsuarioPublicaciones.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    // If the fragment was detached while the request was pending, the callback
                    // returns before touching views or calling getString, which needs an attached
                    // fragment.
                    if(!isAdded()){
                        return;
                    }

                    JSONObject jsonObject = new JSONObject(response);

                    if(!jsonObject.getBoolean("error")){

                        // Taken before appending; on the own profile's first page it is 1 because
                        // of the "PUBLICAR" row, so five posts give notifyItemRangeInserted(1, 5).
                        int prevSize = itemsPublicacion.size();
                        // verMas and ultimo are updated even when the profile turns out to be
                        // private.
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

                            JSONArray jsonArray = jsonObject.getJSONArray("publicaciones");


                            // Only an empty first page shows the empty texts, and only on another
                            // user's profile; the own profile hides them and keeps just the
                            // "PUBLICAR" row. An empty later page goes to the else branch and
                            // inserts nothing.
                            if(finalPrimeraVez && jsonArray.length()==0){

                                if(id_usuario.equals(user.get("id_usuario"))){
                                    vacioTexto.setVisibility(View.GONE);
                                    vacioTextoSub.setVisibility(View.GONE);
                                }
                                else{
                                    vacioTexto.setVisibility(View.VISIBLE);
                                    vacioTextoSub.setVisibility(View.VISIBLE);
                                }

                            }
                            else{
                                vacioTexto.setVisibility(View.GONE);
                                vacioTextoSub.setVisibility(View.GONE);

                                for (int i=0; i < jsonArray.length(); i++){
                                    JSONObject objeto = jsonArray.getJSONObject(i);
                                    // Each post is tagged with the profile's id and the type
                                    // "normal"; support and comment counts arrive as strings and
                                    // are parsed to int.
                                    Publicacion publicacion = new Publicacion(id_usuario, objeto.getString("id_publicacion"), "normal", objeto.getString("nombre_usuario"), objeto.getString("foto_usuario"), objeto.getString("fecha_relativa"), objeto.getString("contenido"), objeto.getBoolean("apoyado"), Integer.parseInt(objeto.getString("apoyos")), Integer.parseInt(objeto.getString("comentarios")));
                                    itemsPublicacion.add(publicacion);
                                }

                                recycler.getAdapter().notifyItemRangeInserted(prevSize, itemsPublicacion.size()-prevSize);

                            }
                        }


                        // Cleared only after the list is updated, so the next page cannot be
                        // requested before this one is in place.
                        loading = false;
                        progressBar.setVisibility(View.GONE);



                    }
                    else {

                        loading = false;
                        progressBar.setVisibility(View.GONE);

                        final String error_tipo = jsonObject.getString("error_tipo");

                        // An "inactivo" error ends quietly with no toast; every other error type
                        // shows the default message.
                        if(!error_tipo.equals("inactivo")){
                            String error = getString(R.string.usuario_error_default);
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    // Clearing loading here lets a later scroll or refresh retry; the unparsed
                    // response body is shown as the toast.
                    e.printStackTrace();
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Same detach guard as the success path, needed before getString below.
                if(!isAdded()){
                    return;
                }

                loading = false;
                progressBar.setVisibility(View.GONE);


                String mensajeError;
                // Timeouts and lack of connection get the connection message; any other failure
                // gets the generic one.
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
                // Reads the field when Volley builds the body; scroll loads and swipRefresh both
                // wait on loading, so no other call changes it before this request is sent.
                hashMap.put("ultimo", ultimo);
                hashMap.put(tokenName, tokenValue);
                return hashMap;
            }
        };


        MySingletonVolley.getInstance(context).addToRequestQueue(request);

    }

}
