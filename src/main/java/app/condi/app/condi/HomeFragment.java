/*
 * Builds the home screen: a publish bar with the user's circular photo, a horizontal feed of posts
 * that snaps page by page, and a two-column grid of suggested users. mostrarPublicaciones POSTs
 * the session token and the cursor ultimo to the feed endpoint. It then appends posts, replaces
 * suggestions and stores the next cursor and the verMas flag. The fields loading, verMas and
 * ultimo are shared by the scroll listener, swipe-to-refresh and the response handlers. loading
 * blocks overlapping requests, and ultimo set to "false" makes the next call clear everything and
 * start from the first page. While a later page is pending, a "CARGANDO" placeholder row sits at
 * the end of the feed.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private Context context;
    /**
     * Session details read once in onCreateView; this code uses the keys "foto", "session_token",
     * "token_name" and "token_value".
     */
    private HashMap<String, String> user;
    private RecyclerView recycler, recyclerSugerencias;
    /**
     * loading is true from the start of a feed request until any of its outcomes; verMas is the
     * server's signal that more pages exist.
     */
    private boolean loading, verMas;
    /**
     * Cursor sent as the "ultimo" parameter: the string "false" means reset and fetch the first
     * page, otherwise it holds what the last response returned.
     */
    private String ultimo;
    /**
     * Typed as Object because it mixes Publicacion rows with the marker strings "CARGANDO" and
     * "HOME_VACIO".
     */
    private ArrayList<Object> itemsPublicacion;
    /**
     * Stays null until a successful response includes suggestions; the suggestions adapter is
     * created from it at the same moment.
     */
    private ArrayList<SugerenciaUsuario> itemsSugerenciaUsuario;
    private ProgressBar progressBar;
    private TextView tituloPosts, tituloSugerencias, verMasSugerencias;
    private View divider;
    private SwipeRefreshLayout swipeRefreshLayout;
    private PagerSnapHelper snapHelper;
    private LinearLayoutManager manager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);

        // The casts require the host activity to be an AppCompatActivity.
        Toolbar toolbar = view.findViewById(R.id.home_toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.home_title));

        context = getContext();

        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        tituloPosts = view.findViewById(R.id.home_posts_titulo);
        tituloSugerencias = view.findViewById(R.id.home_sugerencias_titulo);
        divider = view.findViewById(R.id.home_divider);
        verMasSugerencias = view.findViewById(R.id.home_sugerencias_mas);
        progressBar = view.findViewById(R.id.home_progressBar);


        LinearLayout linearLayoutPublicar = view.findViewById(R.id.home_linearLayout_publicar);
        linearLayoutPublicar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intentPublicar = new Intent(context, PublicarActivity.class);
                context.startActivity(intentPublicar);
            }
        });

        final ImageView postFoto = view.findViewById(R.id.home_publicar_foto);
        // The photo path comes from the stored session, not from a request, so the avatar loads at
        // once alongside the feed.
        String pathFoto = user.get("foto");
        String url = "https://redsocial.example" + pathFoto;
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                Bitmap circularBitmap = GlobalMethods.getCircularBitmap(response);
                postFoto.setImageBitmap(circularBitmap);
            }
        }, 0, 0, null, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The fragment may be detached by the time the error arrives; getString needs it.
                if (!isAdded()) {
                    return;
                }
                String mensajeErrorImagen;
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeErrorImagen = getString(R.string.all_error_internet_connection);
                } else {
                    mensajeErrorImagen = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensajeErrorImagen, Toast.LENGTH_SHORT).show();
            }
        });
        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

        //Configurando recyclerview para las publicaciones
        recycler = view.findViewById(R.id.home_recyclerHorizontal);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Side padding is 13% of the screen width; on a 1080 px wide screen that is (int) 140.4 =
        // 140 px each side, leaving 800 px for content.
        int padding = (int) (screenWidth * 0.13);
        recycler.setPadding(padding, 0, padding, 0);
        manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recycler.setLayoutManager(manager);

        // PagerSnapHelper makes flings settle on a single item, aligning it in the padded area.
        snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(recycler);

        //Configurando recyclerview para las sugerencias
        recyclerSugerencias = view.findViewById(R.id.home_sugerencias_recycler);
        StaggeredGridLayoutManager dosColumnasStagerred = new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerSugerencias.setLayoutManager(dosColumnasStagerred);

        verMasSugerencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intentSugerencias = new Intent(context, SugerenciasAgregarActivity.class);
                context.startActivity(intentSugerencias);
            }
        });

        // Initial state: "false" makes the first mostrarPublicaciones call build fresh lists and
        // adapters, and the progress bar stays until a response arrives.
        ultimo = "false";
        loading = false;
        verMas = false;
        progressBar.setVisibility(View.VISIBLE);

        // -1 means no placeholder row was added, so there is nothing to remove when the call
        // completes.
        mostrarPublicaciones(-1);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The check runs only when scrolling toward the end (dx > 0), with no request
                // pending and the server reporting more pages.
                if (dx > 0 && !loading && verMas) {
                    int visibleItemCount = manager.getChildCount();
                    int totalItemCount = manager.getItemCount();
                    int firstVisibleItemPos = manager.findFirstVisibleItemPosition();

                    // Near-end check: with 2 visible rows starting at position 8 out of 10, 2 + 8
                    // >= 10 triggers a load. The placeholder's index is passed along so the
                    // response can remove exactly that row.
                    if ((visibleItemCount + firstVisibleItemPos) >= totalItemCount) {
                        int pos = agregarCargando(itemsPublicacion);
                        mostrarPublicaciones(pos);
                    }
                }
            }
        });

        swipeRefreshLayout = view.findViewById(R.id.home_swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a pending load is refused and its spinner stopped at once.
                // Otherwise the cursor and verMas are reset so the call rebuilds from the first
                // page.
                if (!loading) {
                    ultimo = "false";
                    verMas = false;
                    mostrarPublicaciones(-1);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the search item is handled here; other items fall through to the default handling.
        switch (item.getItemId()) {
            case R.id.home_menu_search: {
                Intent intent = new Intent(context, BuscadorActivity.class);
                startActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * positionLoading is the index of the "CARGANDO" row to remove when this request ends, or -1
     * when there is none.
     */
    private void mostrarPublicaciones(final int positionLoading) {

        // Cleared again in the success, server-error, parse-error and network-error branches.
        loading = true;

        // Reset path, taken on the first load and after refresh: the feed list and adapter are
        // replaced, suggestions are emptied and the headers are hidden until a successful
        // response.
        if (ultimo.equals("false")) {

            // The count check keeps refreshes from stacking dividers; the decoration is removed in
            // the empty case, so the next reset adds it back.
            if (recycler.getItemDecorationCount() == 0) {
                DividerItemDecoration dividerItemDecoration = new DividerHorizontalWithLeft(context, DividerItemDecoration.HORIZONTAL);
                dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.divider_publicacion));
                recycler.addItemDecoration(dividerItemDecoration);
            }

            // A new list and adapter rather than clearing the old one, so positions restart at 0
            // and primeraCarga below sees an empty list.
            itemsPublicacion = new ArrayList<>();
            PublicacionHorizontalAdapter publicacionAdapter = new PublicacionHorizontalAdapter(itemsPublicacion);
            recycler.setAdapter(publicacionAdapter);

            // A non-null suggestions adapter implies itemsSugerenciaUsuario was set, since both
            // are assigned together in the response handler.
            if (recyclerSugerencias.getAdapter() != null) {
                itemsSugerenciaUsuario.clear();
                recyclerSugerencias.getAdapter().notifyDataSetChanged();
            }

            tituloPosts.setVisibility(View.GONE);
            tituloSugerencias.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            verMasSugerencias.setVisibility(View.GONE);
        }

        final String urlHome = "https://redsocial.example/acts/verPublicacionesFeed.php";

        // Session values are captured here, but ultimo is read in getParams when Volley builds the
        // request body, so it carries the field's value at that moment.
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        StringRequest homeRequest = new StringRequest(Request.Method.POST, urlHome, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The response can arrive after the fragment is detached; returning early
                    // avoids touching views or calling getString then.
                    if (!isAdded()) {
                        return;
                    }

                    JSONObject jsonResponse = new JSONObject(response);
                    // A missing or non-boolean "error" key throws JSONException and goes to the
                    // catch below.
                    boolean error = jsonResponse.getBoolean("error");
                    if (!error) {
                        tituloPosts.setVisibility(View.VISIBLE);
                        tituloSugerencias.setVisibility(View.VISIBLE);
                        divider.setVisibility(View.VISIBLE);
                        verMasSugerencias.setVisibility(View.VISIBLE);

                        boolean ver_sugerencias = jsonResponse.getBoolean("ver_sugerencias");
                        // Suggestions are rebuilt whole from each response that carries them; when
                        // ver_sugerencias is false, whatever the list already holds is left alone.
                        if (ver_sugerencias) {
                            JSONObject sugerenciasObject = jsonResponse.getJSONObject("sugerencias");
                            boolean errorSugerencias = sugerenciasObject.getBoolean("error");
                            if (!errorSugerencias) {
                                JSONArray usuarios = sugerenciasObject.getJSONArray("usuarios");
                                itemsSugerenciaUsuario = new ArrayList<>();
                                for (int i = 0; i < usuarios.length(); i++) {
                                    JSONObject usuario = usuarios.getJSONObject(i);
                                    String id_usuario = usuario.getString("id_usuario");
                                    String nombre_usuario = usuario.getString("nombre_usuario");
                                    String foto_usuario = usuario.getString("foto_usuario");
                                    String username = usuario.getString("username");
                                    String descripcion_usuario = usuario.getString("descripcion_usuario");
                                    String estado_relacion = usuario.getString("estado_relacion");
                                    SugerenciaUsuario sugerenciaUsuario = new SugerenciaUsuario(id_usuario, nombre_usuario, foto_usuario, username, descripcion_usuario, estado_relacion);
                                    itemsSugerenciaUsuario.add(sugerenciaUsuario);
                                }

                                SugerenciaUsuarioAdapter sugerenciaUsuarioAdapter = new SugerenciaUsuarioAdapter(itemsSugerenciaUsuario);
                                recyclerSugerencias.setAdapter(sugerenciaUsuarioAdapter);
                            }
                        }

                        // Measured before appending, and it includes a pending placeholder.
                        // Example: 10 posts plus a placeholder gives 11, so 5 new posts go to
                        // positions 11–15, and then the placeholder at 10 is removed.
                        int cantidadActual = itemsPublicacion.size();
                        // True only after a reset, because a reset hands in a new empty list and
                        // passes -1, so no placeholder is present.
                        boolean primeraCarga = cantidadActual == 0;

                        verMas = jsonResponse.getBoolean("vermas");

                        // Stored as the cursor for the next page request.
                        ultimo = jsonResponse.getString("ultimo");

                        JSONArray publicaciones = jsonResponse.getJSONArray("publicaciones");
                        for (int i = 0; i < publicaciones.length(); i++) {
                            JSONObject publicacion = publicaciones.getJSONObject(i);
                            itemsPublicacion.add(new Publicacion(
                                    publicacion.getString("id_usuario"),
                                    publicacion.getString("id_publicacion"),
                                    "normal",
                                    publicacion.getString("nombre_usuario"),
                                    publicacion.getString("foto_usuario"),
                                    publicacion.getString("fecha_relativa"),
                                    publicacion.getString("contenido"),
                                    publicacion.getBoolean("apoyado"),
                                    Integer.parseInt(publicacion.getString("apoyos")),
                                    Integer.parseInt(publicacion.getString("comentarios"))
                            ));
                        }

                        //Se agrega item vacio a la lista si de verdad es vacio.
                        if (!verMas && itemsPublicacion.size() == 0) {
                            // The marker row is added only when the server reports no more pages
                            // and nothing was loaded; the divider decoration is dropped while it
                            // is shown.
                            itemsPublicacion.add("HOME_VACIO");
                            if (recycler.getItemDecorationCount() > 0) {
                                recycler.removeItemDecorationAt(0);
                            }
                        }

                        // Only the appended range is announced; in the empty case that is the
                        // single marker row.
                        recycler.getAdapter().notifyItemRangeInserted(cantidadActual, itemsPublicacion.size() - cantidadActual);
                        // On a first load, the post defers alignment until after layout so item
                        // 0's view exists. The snap helper's distance is then applied, as it would
                        // be after a fling.
                        if (primeraCarga) {
                            recycler.scrollToPosition(0);
                            recycler.post(new Runnable() {
                                @Override
                                public void run() {
                                    View snapView = manager.findViewByPosition(0);
                                    // The view can still be missing if layout has not placed
                                    // position 0, so the adjustment is skipped.
                                    if (snapView == null) {
                                        return;
                                    }
                                    int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(manager, snapView);
                                    if (snapDistance[0] != 0 || snapDistance[1] != 0) {
                                        recycler.scrollBy(snapDistance[0], snapDistance[1]);
                                    }
                                }
                            });
                        }
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        if (positionLoading != -1) {
                            // New rows were appended after the placeholder, so its recorded index
                            // still points at it.
                            removerCargando(itemsPublicacion, positionLoading);
                        }
                        // Pages are chained until at least 10 items are listed. Example: pages of
                        // 4 give 4, then 8, then 12 before chaining stops, each step adding a new
                        // placeholder. loading was cleared above, so the nested call can set it
                        // again.
                        if (verMas && itemsPublicacion.size() < 10) {
                            int pos = agregarCargando(itemsPublicacion);
                            mostrarPublicaciones(pos);
                        }
                    } else {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        swipeRefreshLayout.setRefreshing(false);
                        if (positionLoading != -1) {
                            removerCargando(itemsPublicacion, positionLoading);
                        }
                        final String mensajeHome;
                        if (jsonResponse.has("error_tipo")) {
                            String tipoError = jsonResponse.getString("error_tipo");
                            // These session errors log the user out without a toast; any other or
                            // missing error type shows the generic home message.
                            if (tipoError.equals("sesion_cerrada") ||
                                    tipoError.equals("datos_vacios") ||
                                    tipoError.equals("token_sesion")) {
                                SessionManager sessionManager = new SessionManager(context);
                                sessionManager.logoutUser();
                            } else {
                                mensajeHome = getString(R.string.home_error_default);
                                Toast.makeText(context, mensajeHome, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            mensajeHome = getString(R.string.home_error_default);
                            Toast.makeText(context, mensajeHome, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // As on a network error the load ends and the placeholder row goes; rows a
                    // half-read page already appended are shown too.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    swipeRefreshLayout.setRefreshing(false);
                    if (positionLoading != -1) {
                        removerCargando(itemsPublicacion, positionLoading);
                    }
                    recycler.getAdapter().notifyDataSetChanged();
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
                if (positionLoading != -1) {
                    removerCargando(itemsPublicacion, positionLoading);
                }
                String mensajeHome;
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeHome = getString(R.string.all_error_internet_connection);
                } else {
                    mensajeHome = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensajeHome, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("ultimo", ultimo);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        MySingletonVolley.getInstance(context).addToRequestQueue(homeRequest);
    }

    /**
     * Appends the placeholder at the end and returns its index; the caller passes that index back
     * into mostrarPublicaciones so removerCargando can take it out.
     */
    private int agregarCargando(ArrayList<Object> items) {
        items.add("CARGANDO");
        int position = items.size() - 1;
        recycler.getAdapter().notifyItemInserted(position);
        return position;
    }

    private void removerCargando(ArrayList<Object> items, int position) {
        // Removal is by index, using the int overload of ArrayList.remove, so no row may have been
        // inserted before that position in between.
        items.remove(position);
        recycler.getAdapter().notifyItemRemoved(position);
    }

    /**
     * Draws a vertical divider on both the left and the right edge of every visible child. Only
     * the first item gets an extra left offset, so the feed starts with a leading divider.
     */
    private class DividerHorizontalWithLeft extends DividerItemDecoration {

        /**
         * Reused for every child on each draw pass instead of allocating a new Rect.
         */
        private final Rect mBounds = new Rect();

        public DividerHorizontalWithLeft(Context context, int orientation) {
            super(context, orientation);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildAdapterPosition(view) == 0) {
                Drawable divider = getDrawable();
                if (divider != null) {
                    // For a divider 8 px wide, the first item is offset 8 px on both sides, while
                    // later items get the parent's horizontal offset on the right only.
                    outRect.set(divider.getIntrinsicWidth(), 0, divider.getIntrinsicWidth(), 0);
                }
            } else {
                super.getItemOffsets(outRect, view, parent, state);
            }
        }

        @Override
        public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {

            Drawable divider = getDrawable();

            if (parent.getLayoutManager() == null || divider == null) {
                return;
            }

            canvas.save();

            final int top;
            final int bottom;

            // With clipToPadding, dividers are limited to the padded area, matching where children
            // are visible; otherwise they span the full height.
            if (parent.getClipToPadding()) {
                top = parent.getPaddingTop();
                bottom = parent.getHeight() - parent.getPaddingBottom();
                canvas.clipRect(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), bottom);
            } else {
                top = 0;
                bottom = parent.getHeight();
            }

            final int childCount = parent.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                parent.getLayoutManager().getDecoratedBoundsWithMargins(child, mBounds);

                // Translation is added so that dividers follow children while they are animating
                // or being moved.
                final int right = mBounds.right + Math.round(child.getTranslationX());
                final int left;

                divider.setBounds(right - divider.getIntrinsicWidth(), top, right, bottom);
                divider.draw(canvas);

                left = mBounds.left;
                divider.setBounds(left, top, left + divider.getIntrinsicWidth(), bottom);
                divider.draw(canvas);

            }
            // Restores the canvas saved above, so the clip set here does not affect later drawing.
            canvas.restore();
        }

    }

}
