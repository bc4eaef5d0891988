/*
 * Shows the signed-in user's archived posts in a RecyclerView and loads more pages as the user
 * scrolls to the bottom of the enclosing NestedScrollView. onCreate sets up the session, the list
 * and the scroll listener, then calls mostrarPublicaciones for the first page; the scroll listener
 * calls it again for each later page. The fields ultimo, loading and verMas carry the paging state
 * between calls: ultimo is the server cursor posted with each request, loading blocks a second
 * request while one is pending, and verMas records whether the server reported more posts. Every
 * response or failure clears loading and hides the progress bar.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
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

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublicacionesArchivadasActivity extends AppCompatActivity {
    private Context context;
    /**
     * Session values are read once in onCreate, and each request in mostrarPublicaciones takes
     * session_token, token_name and token_value from this map.
     */
    private HashMap<String, String> user;
    private RecyclerView recycler;
    /**
     * The adapter is given this same list instance on the first load, so later appends only appear
     * through the notify calls in the response handler.
     */
    private ArrayList<Object> itemsPublicacion;
    private ProgressBar progressBar;
    /**
     * Paging cursor. The literal "false" means nothing has been loaded yet and makes
     * mostrarPublicaciones start a new list. After each successful response it holds the server's
     * "ultimo" value, which is posted back to fetch the next page.
     */
    private String ultimo;
    /**
     * Set at the start of each request and cleared on every response path, so scrolling while a
     * page is in flight cannot queue a duplicate request.
     */
    private boolean loading;
    /**
     * Starts false and only becomes true when a response reports "vermas", so the scroll listener
     * cannot trigger a load before the first page has arrived.
     */
    private boolean verMas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicaciones_archivadas);

        Toolbar toolbar = findViewById(R.id.publicaciones_archivadas_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Habilita el uso de las cookies (sesiones en PHP)
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        // Obtiene los datos del usuario registrado (session manager)
        context = getApplicationContext();
        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        // Objetos UI
        recycler = findViewById(R.id.publicaciones_archivadas_recyclerView);
        progressBar = findViewById(R.id.publicaciones_archivadas_progressBar);

        // Define un layout para la RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);
        // Agrega un "divisor" para las publicaciones
        DividerItemDecoration divider = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.divider_publicacion));
        recycler.addItemDecoration(divider);

        // Reset before the first load so mostrarPublicaciones builds a new list and adapter.
        ultimo = "false";
        loading = false;
        verMas = false;

        mostrarPublicaciones();

        final NestedScrollView nestedScrollView = findViewById(R.id.publicaciones_archivadas_nestedScrollView);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Obtiene la última View hija de NestedScrollView
                View view = nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);

                // The load fires when the scroll offset reaches the last child's height minus the
                // scroll view's own height while moving down. For example, a 3000 px child in a
                // 1000 px view triggers at scrollY 2000 or more, and scrolling back up never
                // triggers it.
                if (view != null) {
                    // Verifica si la View ha alcanzado su scroll máximo
                    if (scrollY >= (view.getMeasuredHeight() - nestedScrollView.getMeasuredHeight()) && scrollY > oldScrollY) {
                        // Verifica si el usuario desea ver más publicaciones (y, por ende, si existen más disponibles)
                        // También verifica si está cargando alguna publicación (para evitar solicitudes duplicadas)
                        if (!loading && verMas) {
                            mostrarPublicaciones();
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts one page request. When ultimo is "false" it replaces the list and adapter; otherwise
     * it appends to the existing list, so it should not run again until loading is cleared.
     */
    private void mostrarPublicaciones() {
        loading = true;
        progressBar.setVisibility(View.VISIBLE);

        // Si ultimo equivale a "false", significa que es la primera carga de publicaciones
        if (ultimo.equals("false")) {
            itemsPublicacion = new ArrayList<>();
            PublicacionAdapter adapter = new PublicacionAdapter(itemsPublicacion);
            recycler.setAdapter(adapter);
        }

        // Datos del usuario (session manager)
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        String url = "https://social-app.example/acts/verPublicacionesArchivadas.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    boolean error = jsonResponse.getBoolean("error");
                    if (!error) {
                        // Index where the new page begins. With 10 posts shown and 5 received, the
                        // adapter is told of 5 insertions starting at position 10.
                        int rangeStart = itemsPublicacion.size();
                        verMas = jsonResponse.getBoolean("vermas");
                        // The cursor and the more-pages flag are stored before the posts are
                        // parsed, so they keep the new values even if a later entry fails to
                        // parse.
                        ultimo = jsonResponse.getString("ultimo");
                        JSONArray publicaciones = jsonResponse.getJSONArray("publicaciones");
                        for (int i = 0; i < publicaciones.length(); i++) {
                            JSONObject publicacion = publicaciones.getJSONObject(i);
                            // Each archived post is built with the fixed type "normal". The apoyos
                            // and comentarios counts arrive as strings and are parsed to int.
                            itemsPublicacion.add(new Publicacion(publicacion.getString("id_usuario"), publicacion.getString("id_publicacion"),
                                    "normal", publicacion.getString("nombre_usuario"), publicacion.getString("foto_usuario"),
                                    publicacion.getString("fecha_relativa"), publicacion.getString("contenido"),
                                    publicacion.getBoolean("apoyado"), Integer.parseInt(publicacion.getString("apoyos")),
                                    Integer.parseInt(publicacion.getString("comentarios"))));
                        }
                        recycler.getAdapter().notifyItemRangeInserted(rangeStart, itemsPublicacion.size() - rangeStart);

                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    } else {
                        // No se agregan más publicaciones y se libera el "candado"
                        loading = false;
                        progressBar.setVisibility(View.GONE);

                        String error_mensaje = getString(R.string.publicaciones_archivadas_error_default);
                        Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Como en el error de red se libera el "candado"; se muestran las
                    // publicaciones que alcanzaron a agregarse.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    // A full refresh is used because the number of posts appended before the
                    // failure is not tracked.
                    recycler.getAdapter().notifyDataSetChanged();
                    // The raw server body is shown as the message, since it could not be read as
                    // JSON.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No se agregan más publicaciones y se libera el "candado"
                loading = false;
                progressBar.setVisibility(View.GONE);

                String error_mensaje = "";
                // Timeouts and missing connectivity get the connection message; any other Volley
                // error gets the generic one.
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
                // The ultimo value is read when Volley builds the body, so the first page sends
                // the literal "false".
                params.put("ultimo", ultimo);
                // The session's token_name becomes the parameter name and token_value becomes its
                // value.
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
