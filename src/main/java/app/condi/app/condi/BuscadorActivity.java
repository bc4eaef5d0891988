/*
 * Searches the server for people or for careers as the user types, and shows the matches in a
 * list. onCreateOptionsMenu builds an always-expanded SearchView whose text changes are debounced
 * through mHandler and mRunnable. After 500 ms without typing, mRunnable either calls buscar or
 * clears the list. buscar cancels any earlier tagged request, installs an empty adapter, and posts
 * the text together with tipoBusqueda, filling the list from the response. The tabs switch
 * tipoBusqueda between NORMAL and CARRERA and reset the query, and collapsing the search view ends
 * the activity.
 */
package app.condi.app.condi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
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
import com.google.android.material.tabs.TabLayout;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscadorActivity extends AppCompatActivity {

    private Context context;
    private HashMap<String, String> user;

    private RecyclerView recycler;
    private ProgressBar progressBar;
    private ArrayList<Busqueda> itemsBusqueda;

    private Handler mHandler;
    /**
     * buscarTexto is the latest text from the search view and is read by mRunnable after the
     * delay. tipoBusqueda is sent as tipo_busqueda and starts as NORMAL to match the first tab.
     */
    private String buscarTexto, tipoBusqueda;
    /**
     * Assigned in onCreateOptionsMenu, so the tab listener depends on the menu existing before any
     * tab is selected.
     */
    private SearchView searchView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscador);

        //anadir toolbar
        Toolbar toolbar = findViewById(R.id.buscador_toolbar);
        setSupportActionBar(toolbar);
        // Hides the title, so the toolbar shows the search view in its place.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Same process-wide persistent cookie manager as the other activities, so the session
        // cookies go out with the search requests.
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()),CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        context = getApplicationContext();
        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        // Created on the main thread, so the debounced runnable also runs there and can touch the
        // views directly.
        mHandler = new Handler();
        recycler = findViewById(R.id.buscador_recyclerView);
        progressBar = findViewById(R.id.buscador_progressBar);

        tipoBusqueda = "NORMAL";

        //Agregue pestanas
        TabLayout tabLayout = findViewById(R.id.buscador_tabLayout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Changing tabs drops the current results by installing an empty adapter, and
                // cancels the search still in flight so its answer can't fill the new list.
                MySingletonVolley.getInstance(context).getRequestQueue().cancelAll(BusquedaAdapter.TAG_REQUEST);
                progressBar.setVisibility(View.GONE);
                itemsBusqueda = new ArrayList<>();
                BusquedaAdapter busquedaAdapter = new BusquedaAdapter(itemsBusqueda);
                LinearLayoutManager manager = new LinearLayoutManager(context);
                recycler.setLayoutManager(manager);
                recycler.setAdapter(busquedaAdapter);

                // Clears the typed text without submitting it before the hint and input type
                // change.
                searchView.setQuery("", false);

                switch (tab.getPosition()){

                    // The people tab turns keyboard suggestions off; the careers tab keeps them.
                    case 0: //Personas
                        searchView.setQueryHint(getString(R.string.buscador_hint_personas));
                        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

                        tipoBusqueda = "NORMAL";
                        break;

                    case 1: //Carreras
                        searchView.setQueryHint(getString(R.string.buscador_hint_carreras));
                        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                        tipoBusqueda = "CARRERA";
                        break;
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_buscador, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.buscador_menu_search);
        // Expands the search field as soon as the menu is built, so the user can type right away.
        myActionMenuItem.expandActionView();
        myActionMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning false refuses a later expand; the item is already expanded by the call
                // above, which happens before this listener is set.
                return false;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                // Collapsing the search field finishes the activity. The false return refuses the
                // collapse itself, which no longer matters once the activity is ending.
                finish();
                return false;
            }
        });
        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setQueryHint(getString(R.string.buscador_hint_personas));

        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, because searches are driven only by text changes.
                // Returning false lets the SearchView apply its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                //hacer la busqueda con un tiempo antes de intentar la busqueda

                buscarTexto = newText;

                // Removing the pending runnable before reposting debounces typing. Keys pressed at
                // 0, 200 and 400 ms lead to one search, 500 ms after the last key, at 900 ms.
                mHandler.removeCallbacks(mRunnable);
                mHandler.postDelayed(mRunnable, 500);

                return true;
            }
        });

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.buscador_menu_search) {
            // Consumes clicks on the search item, so the default handling does not run.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * buscarTexto is set before this runnable is ever posted, so it is not null here. Empty or
     * whitespace-only text clears the results and cancels the search in flight without calling the
     * server.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            if(!buscarTexto.trim().isEmpty()){
                buscar();
            }else{
                MySingletonVolley.getInstance(context).getRequestQueue().cancelAll(BusquedaAdapter.TAG_REQUEST);
                progressBar.setVisibility(View.GONE);
                itemsBusqueda = new ArrayList<>();
                BusquedaAdapter busquedaAdapter = new BusquedaAdapter(itemsBusqueda);
                LinearLayoutManager manager = new LinearLayoutManager(context);
                recycler.setLayoutManager(manager);
                recycler.setAdapter(busquedaAdapter);
            }

        }
    };


    /**
     * Starts a fresh search for the current text. Each call replaces the list with an empty one
     * before the request, so results from one query never mix with another's.
     */
    private void buscar() {

        //cancelar las peticiones al servidor que este realizando
        MySingletonVolley.getInstance(context).getRequestQueue().cancelAll(BusquedaAdapter.TAG_REQUEST);

        // The cancel above uses the same tag the adapter puts on its photo requests, so pending
        // photos of the old rows are dropped too. Volley delivers no callback for a cancelled
        // request.
        progressBar.setVisibility(View.VISIBLE);

        itemsBusqueda = new ArrayList<>();
        BusquedaAdapter busquedaAdapter = new BusquedaAdapter(itemsBusqueda);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(busquedaAdapter);

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");
        final String buscar = buscarTexto;
        final String tipo = tipoBusqueda;

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verMasBusquedas.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        JSONObject jsonResponse = new JSONObject(response);
                        boolean error = jsonResponse.getBoolean("error");

                        if(!error){

                            // buscar emptied the list, so oldCount is normally 0 and the whole
                            // result is inserted as one range; 7 users give positions 0 to 6.
                            int oldCount = itemsBusqueda.size();

                            // All matches arrive in one response, with no cursor or second page,
                            // unlike the blocked-users list.
                            JSONArray jsonArray = jsonResponse.getJSONArray("usuarios");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);

                                Busqueda busqueda = new Busqueda(object.getString("id_usuario"),
                                        object.getString("foto_usuario"),
                                        object.getString("nombre_usuario"),
                                        object.getString("username"));

                                itemsBusqueda.add(busqueda);

                            }

                            recycler.getAdapter().notifyItemRangeInserted(oldCount, itemsBusqueda.size() - oldCount);
                            progressBar.setVisibility(View.GONE);

                        }else{
                            progressBar.setVisibility(View.GONE);

                            String msg = getString(R.string.buscador_error_default);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }

                    }catch (JSONException e){
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        // Text that does not parse as the expected JSON is shown raw in a toast.
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);

                    String errorMsg;
                    // Timeouts and lost connectivity get the connection message; every other
                    // Volley error gets the generic one.
                    if(error instanceof TimeoutError || error instanceof NoConnectionError){
                        errorMsg = getString(R.string.all_error_internet_connection);
                    }else{
                        errorMsg = getString(R.string.all_error_default);
                    }
                    Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();

                    params.put("session_token", session_token);
                    // The text and type copied when the request was created, not the fields, which
                    // may have changed by the time Volley builds the body on its own thread.
                    params.put("buscar", buscar);
                    params.put("tipo_busqueda", tipo);
                    params.put(token_name, token_value);

                    return params;
                }
        };


        // The tag lets buscar, mRunnable and the tab listener cancel this request with cancelAll.
        stringRequest.setTag(BusquedaAdapter.TAG_REQUEST);

        //Realizar la peticion a la cola de solicitudes.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);


    }


}
