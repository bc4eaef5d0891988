/*
 * Shows the user's notifications in a paged list. Each page is loaded with a POST request, and its
 * items are appended to the list held by NotificacionAdapter. The ultimo field is the paging
 * cursor: the value "false" means start over, which makes mostrarNotificaciones build a new list
 * and adapter, and each successful reply replaces it with the server's next cursor. The scroll and
 * refresh handlers start a request only while loading is false, and verMas, taken from each reply,
 * decides whether reaching the bottom asks for another page. Opening the screen also resets the
 * stored count of unread notifications to zero.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class NotificacionesFragment extends Fragment {

    /**
     * Taken from getContext when the view is created and used afterwards for toasts, the Volley
     * queue and intents.
     */
    private Context context;

    /**
     * Session values from SessionManager; mostrarNotificaciones reads its token entries and sends
     * them as request parameters.
     */
    private HashMap<String, String> user;

    private ConstraintLayout constraintLayout;

    /**
     * Paging cursor sent as the "ultimo" parameter; "false" marks a first-page load and makes
     * mostrarNotificaciones reset the list.
     */
    private String ultimo;

    // Componentes
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Banner with the count of new notifications; the recycler is constrained below it only while
     * it is shown.
     */
    private TextView textoNuevas;

    private RecyclerView recycler;

    private ProgressBar progressBar;

    // Recycler
    private boolean loading;
    /**
     * Copied from the reply's "vermas" field; it is false until the first reply arrives, which
     * keeps the scroll handler from loading more before then.
     */
    private boolean verMas;
    /**
     * The same list instance the current adapter holds; it is replaced only when a first page is
     * loaded.
     */
    private ArrayList<Object> itemsNotificacion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View vista = inflater.inflate(R.layout.fragment_notificaciones, container, false);
        // Without this call the fragment's onCreateOptionsMenu would not be invoked.
        setHasOptionsMenu(true);

        Toolbar toolbar = vista.findViewById(R.id.notificaciones_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.notificaciones_title));

        context = getContext();

        // Resetear número de notificaciones.
        new NotificationNumberManager(context).setNotificacionesNumero(0);

        user = new SessionManager(context).getUserDetails();

        constraintLayout = vista.findViewById(R.id.notificaciones_constraint);

        textoNuevas = vista.findViewById(R.id.notificaciones_tv_nuevas);

        recycler = vista.findViewById(R.id.notificaciones_recyclerView);

        // progressBar
        progressBar = vista.findViewById(R.id.notificaciones_progressBar);

        // Declara el linear manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);

        // Asigna a recycler el linear manager
        recycler.setLayoutManager(linearLayoutManager);

        // These must be set before the first mostrarNotificaciones call, which reads ultimo to
        // decide whether to create the list and the adapter.
        ultimo = "false";
        loading = false;
        verMas = false;

        progressBar.setVisibility(View.VISIBLE);
        mostrarNotificaciones();

        NestedScrollView nestedScrollView = vista.findViewById(R.id.notificaciones_nestedScrollView);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                //  v is your NestedScrollView
                //  scrollY is your current vertical scroll position
                //  oldScrollY is the vertical position in your last recorded layout

                if (v.getChildAt(v.getChildCount() - 1) != null) {

                    // Triggers only while scrolling down once the position reaches the child's
                    // height minus the viewport's height; with a 2000 px child in an 800 px view,
                    // any downward scroll to 1200 or more qualifies.
                    if ((scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) && scrollY > oldScrollY) {
                        //code to fetch more data for endless scrolling
                        if (!loading && verMas) {
                            // The progress bar is shown here rather than in mostrarNotificaciones,
                            // because a pull-to-refresh relies on the swipe indicator instead.
                            progressBar.setVisibility(View.VISIBLE);
                            mostrarNotificaciones();
                        }
                    }
                }
            }
        });

        swipeRefreshLayout = vista.findViewById(R.id.notificaciones_swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running request is refused and its indicator stopped at once;
                // otherwise ultimo is reset to "false", so mostrarNotificaciones drops the old
                // list and starts again from the first page.
                if (!loading) {
                    ultimo = "false";
                    verMas = false;
                    mostrarNotificaciones();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        return vista;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notificaciones, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // This menu entry opens SolicitudesActivity; any other item goes to the default
            // handling.
            case R.id.notificaciones_menu_solicitudes:
                Intent intent = new Intent(context, SolicitudesActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Starts one page request and returns at once. The reply callback appends items, updates the
     * cursor and the flags, and on every path past its isAdded check clears loading and hides the
     * progress bar and the refresh indicator.
     */
    private void mostrarNotificaciones() {
        // Set before anything else so that the scroll and refresh handlers start no second request
        // until a reply or an error is handled.
        loading = true;
        final boolean primerLlamado;

        // On a first page, a new list and adapter replace the old ones, so a refresh starts from
        // an empty recycler; primerLlamado remembers this for the banner layout below.
        if (ultimo.equals("false")) {
            primerLlamado = true;
            itemsNotificacion = new ArrayList<>();
            NotificacionAdapter adaptadorRecycler = new NotificacionAdapter(itemsNotificacion);
            recycler.setAdapter(adaptadorRecycler);
        } else {
            primerLlamado = false;
        }

        // Read once per call and captured by getParams; the value under token_name is itself used
        // as a parameter key.
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        // Solicitud de notificaciones
        StringRequest request = new StringRequest(Request.Method.POST, "https://social.example/acts/verMasNotificaciones.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A reply can arrive after the fragment is detached; returning here
                            // keeps the code from reaching resources and views of a fragment that
                            // is no longer attached.
                            if (!isAdded()) {
                                return;
                            }

                            JSONObject respuesta = new JSONObject(response);
                            if (!respuesta.getBoolean("error")) {
                                // Size before appending, used as the start of the inserted range:
                                // with 10 items already listed and 5 received, positions 10 to 14
                                // are reported as inserted.
                                int posicionAntigua = itemsNotificacion.size();

                                // Determinar si hay que cargar más
                                verMas = respuesta.getBoolean("vermas");

                                // Actualizar valor ultimo.
                                ultimo = respuesta.getString("ultimo");

                                // Every element must carry each key read below; a missing key
                                // throws JSONException, which sends control to the catch block.
                                JSONArray notificaciones = respuesta.getJSONArray("notificaciones");

                                int nuevas = 0;
                                for (int i = 0; i < notificaciones.length(); i++) {
                                    JSONObject notificacionJO = notificaciones.getJSONObject(i);

                                    // Contar notificaciones nuevas
                                    if (notificacionJO.getBoolean("nuevo")) {
                                        nuevas++;
                                    }

                                    // Crear objeto Notificacion
                                    Notificacion notificacion = new Notificacion(
                                            notificacionJO.getBoolean("nuevo"),
                                            notificacionJO.getString("id_usuario_autor"),
                                            notificacionJO.getString("nombre_usuario_autor"),
                                            notificacionJO.getString("foto_usuario_autor"),
                                            notificacionJO.getString("tipo"),
                                            notificacionJO.getString("fecha"));
                                    notificacion.setId_publicacion(notificacionJO.getString("id_publicacion"));

                                    itemsNotificacion.add(notificacion);
                                }

                                // Any new notification on this page sets the plural text and
                                // attaches the recycler's top to the bottom of the banner; with 3
                                // new items, 3 is passed both as the quantity and as the format
                                // argument.
                                if (nuevas != 0) {
                                    textoNuevas.setText(getResources().getQuantityString(R.plurals.notificaciones_nuevas, nuevas, nuevas));
                                    textoNuevas.setVisibility(View.VISIBLE);
                                    // cambios de constraint
                                    ConstraintSet constraintSet = new ConstraintSet();
                                    constraintSet.clone(constraintLayout);
                                    constraintSet.connect(recycler.getId(), ConstraintSet.TOP, textoNuevas.getId(), ConstraintSet.BOTTOM, 0);
                                    constraintSet.applyTo(constraintLayout);
                                } else if (primerLlamado) {
                                    // With no new items, the banner is hidden and the recycler is
                                    // anchored to the parent's top only on a first page, so a
                                    // later page with none new leaves an earlier banner in place.
                                    textoNuevas.setVisibility(View.GONE);
                                    // cambios de constraint
                                    ConstraintSet constraintSet = new ConstraintSet();
                                    constraintSet.clone(constraintLayout);
                                    constraintSet.connect(recycler.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                                    constraintSet.applyTo(constraintLayout);
                                }

                                // Notifica al adaptador de los nuevos items
                                recycler.getAdapter().notifyItemRangeInserted(posicionAntigua, itemsNotificacion.size() - posicionAntigua);

                                loading = false;
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);

                                // Agregar un item vacío a la lista para que se muestre un mensaje si no hay notificaciones.
                                if (!verMas && itemsNotificacion.size() == 0) {
                                    // Added only when the server reports no further pages and the
                                    // list is still empty; NotificacionAdapter maps this marker to
                                    // its empty-state row at position 0.
                                    itemsNotificacion.add("VACIO");
                                    recycler.getAdapter().notifyItemInserted(0);
                                }
                            } else {
                                // A reply that reports an error adds nothing and leaves the cursor
                                // unchanged, so the same page can be requested again.
                                loading = false;
                                progressBar.setVisibility(View.GONE);
                                swipeRefreshLayout.setRefreshing(false);

                                String mensajeError = getString(R.string.notificaciones_error_default);
                                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not the expected JSON clears the loading state like
                            // the other failures do, and the raw response body is shown as the
                            // toast text.
                            loading = false;
                            progressBar.setVisibility(View.GONE);
                            swipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }

                loading = false;
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                String mensajeError;

                // Timeouts and missing connectivity get the connection message; every other Volley
                // error gets the generic one.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeError = getString(R.string.all_error_internet_connection);
                } else {
                    mensajeError = getString(R.string.all_error_default);
                }

                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley calls getParams when it builds the request body, so the field ultimo is read
            // at that point rather than when this request object was created.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", session_token);
                params.put("ultimo", ultimo);
                params.put(token_name, token_value);

                return params;
            }
        };
        // The request runs on the shared queue from MySingletonVolley.
        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }
}
