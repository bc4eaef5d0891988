/*
 * Shows a user profile: a header with photo, name, description and last-activity text, two tabs of
 * posts and relations, and buttons to send, cancel, accept or remove a relation or to block and
 * unblock. onCreate finds the profile's id, or only its username, from whichever of many intent
 * extras is present. Then cargarDatosUsuario asks the server for the profile, and llenarDatos
 * draws it and wires the buttons by relation state. cargarPublicacionesRelaciones builds the tabs
 * once the id is known, either at once or from the first reply. Every server call is a Volley POST
 * through the shared queue that carries the session token plus a session-named token pair, and
 * relation actions swap the visible button pair on success without reloading the profile.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley delivers responses and errors on the main thread. So these callbacks, the refresh
 * listener and the menu all read and write the same fields: id_usuario, bloqueado and
 * cargandoPerfil are the shared state that ties the steps together.
 */
public class UsuarioActivity extends AppCompatActivity {

    /**
     * Keys under which the profile's id, display name and photo path go into the intent that opens
     * ChatMensajesActivity from either message button.
     */
    public static final String EXTRA_USUARIO_ID = "com.rumind.app.rumind.USUARIO_ACTIVITY_ID";
    public static final String EXTRA_USUARIO_NOMBRE = "com.rumind.app.rumind.USUARIO_ACTIVITY_NOMBRE";
    public static final String EXTRA_USUARIO_FOTO = "com.rumind.app.rumind.USUARIO_ACTIVITY_FOTO";

    /**
     * The application context, not the activity. It is used for toasts, the Volley queue and the
     * intents that restart PrincipalActivity, which is why those intents carry
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Session details read once in onCreate. The code uses the keys session_token, token_name,
     * token_value and id_usuario, the last to detect that the profile is the signed-in user's own.
     */
    private HashMap<String,String> user;
    /**
     * btnAceptado and btnMensajeAceptado form the pair shown for ACEPTADO and PENDIENTE_ENVIADO.
     * The text and click action of btnAceptado are replaced every time the state changes.
     */
    private Button btnAceptado;
    /**
     * btnAgregar and btnMensajeAgregar form the pair shown for ELIMINADO and PENDIENTE_RECIBIDO.
     * At most one pair is visible at a time.
     */
    private Button btnAgregar;
    private Button btnMensajeAceptado;
    private Button btnMensajeAgregar;
    /**
     * The empty string means the id is not known yet, as for the username-only extras. It is
     * filled from the first successful reply and is read lazily by every getParams, so requests
     * use its value at send time.
     */
    private String id_usuario;
    /**
     * Set only by the two ETIQUETADO extras. Otherwise it stays empty and is sent as an empty
     * username.
     */
    private String username;
    /**
     * Three states drive the options menu: null until llenarDatos has run for another user, "SI"
     * when the signed-in user is the one who blocked, and "NO" for any non-blocked state.
     */
    private String bloqueado;
    /**
     * True while a profile request is in flight. It stops a second refresh from starting and keeps
     * the swipe control enabled so its spinner stays visible.
     */
    private boolean cargandoPerfil = false;
    /**
     * Text size in pixels, because getTextSize returns pixels. The restore in llenarDatos must
     * therefore use COMPLEX_UNIT_PX.
     */
    private float tamanoDescripcion;
    /**
     * Stays null until cargarPublicacionesRelaciones runs, so any access to it must first check
     * that id_usuario is non-empty.
     */
    private UsuarioPagerAdapter pagerAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usuario);
        //Añadir toolbar
        Toolbar toolbar = findViewById(R.id.usuario_toolbar);
        // This must come before any getSupportActionBar call below, or that call returns null and
        // setDisplayHomeAsUpEnabled throws.
        setSupportActionBar(toolbar);
        //Habilitar flecha de ir atras
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Habilitar cookies servidor
        CookieHandler.setDefault( new CookieManager( new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER ) );

        //Cargar session
        context = getApplicationContext();
        // The cookie handler set just above is process-wide and is installed again each time this
        // activity is created. With ACCEPT_ORIGINAL_SERVER it keeps only cookies whose domain
        // matches the host that sent them, stored in the persistent store.
        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        //Cargar vistas
        btnAceptado = findViewById(R.id.usuario_btn_aceptado);
        // The four buttons are looked up once here because the network callbacks toggle their
        // visibility and enabled state long after onCreate.
        btnAgregar = findViewById(R.id.usuario_btn_agregar);
        btnMensajeAceptado = findViewById(R.id.usuario_btn_msg_aceptado);
        btnMensajeAgregar = findViewById(R.id.usuario_btn_msg_agregar);
        // Tamaño original de la descripcion, para restaurarlo despues de colapsarla con tamaño 0
        tamanoDescripcion = ((TextView)findViewById(R.id.usuario_descripcion)).getTextSize();

        // Reset before the extras are read. A caller that sends none of the expected extras leaves
        // id_usuario empty and username empty, and no load is started.
        id_usuario = "";
        username = "";
        bloqueado = null;
        // Each branch below handles one extra key. The first key present wins, so the order of the
        // checks matters if an intent ever carries more than one. JSON extras are parsed with Gson
        // into the sender's model class, and only the id and sometimes the title are taken from
        // them.
        Intent intent = getIntent();

        if (intent.hasExtra("com.rumind.app.rumind.RELACION_ADAPTER_DATOS")) {
            String relacion_json = intent.getStringExtra("com.rumind.app.rumind.RELACION_ADAPTER_DATOS");
            Relacion relacion = new Gson().fromJson(relacion_json, Relacion.class);
            // When the sender already knows the username, it becomes the title right away.
            // Otherwise the title is blank until llenarDatos sets it from the reply.
            getSupportActionBar().setTitle(relacion.getUsername());
            id_usuario = relacion.getId_usuario();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.BUSQUEDA_ADAPTER_DATOS")) {
            String busqueda_json = intent.getStringExtra("com.rumind.app.rumind.BUSQUEDA_ADAPTER_DATOS");
            Busqueda busqueda = new Gson().fromJson(busqueda_json, Busqueda.class);
            getSupportActionBar().setTitle(busqueda.getUsername());
            id_usuario = busqueda.getId_usuario();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.NOTIFICACION_ADAPTER_DATOS")) {
            String notificacion_json = intent.getStringExtra("com.rumind.app.rumind.NOTIFICACION_ADAPTER_DATOS");
            Notificacion notificacion = new Gson().fromJson(notificacion_json, Notificacion.class);
            // Notifications, posts and chats carry only the author's id, so the title waits for
            // the server's username.
            getSupportActionBar().setTitle("");
            id_usuario = notificacion.getId_usuario_autor();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.PUBLICACION_ADAPTER_DATOS")) {
            String publicacion_json = intent.getStringExtra("com.rumind.app.rumind.PUBLICACION_ADAPTER_DATOS");
            Publicacion publicacion = new Gson().fromJson(publicacion_json, Publicacion.class);
            getSupportActionBar().setTitle("");
            id_usuario = publicacion.getId_autor();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.PUBLICACION_ADAPTER_ETIQUETADO")) {
            // Here only a username is known. id_usuario stays empty, so cargarDatosUsuario sends
            // the username and the id comes back in the reply.
            String etiquetado = intent.getStringExtra("com.rumind.app.rumind.PUBLICACION_ADAPTER_ETIQUETADO");
            getSupportActionBar().setTitle(etiquetado);
            id_usuario = "";
            // username is kept in the field because getParams reads it again on every later
            // refresh.
            username = etiquetado;
            cargarDatosUsuario();

        } else if (intent.hasExtra("app.condi.app.condi.PUBLICACION_HORIZONTAL_ADAPTER_DATOS")) {
            String publicacion_json = intent.getStringExtra("app.condi.app.condi.PUBLICACION_HORIZONTAL_ADAPTER_DATOS");
            Publicacion publicacion = new Gson().fromJson(publicacion_json, Publicacion.class);
            getSupportActionBar().setTitle("");
            id_usuario = publicacion.getId_autor();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.PUBLICACION_ACTIVITY_DATOS")) {
            String publicacion_json = intent.getStringExtra("com.rumind.app.rumind.PUBLICACION_ACTIVITY_DATOS");
            Publicacion publicacion = new Gson().fromJson(publicacion_json, Publicacion.class);
            getSupportActionBar().setTitle("");
            id_usuario = publicacion.getId_autor();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.PUBLICACION_ACTIVITY_ETIQUETADO")) {
            String etiquetado = intent.getStringExtra("com.rumind.app.rumind.PUBLICACION_ACTIVITY_ETIQUETADO");
            getSupportActionBar().setTitle(etiquetado);
            id_usuario = "";
            username = etiquetado;
            cargarDatosUsuario();

        } else if (intent.hasExtra("app.condi.app.condi.SUGERENCIA_USUARIO_ADAPTER_DATOS")) {
            String sugerenciaUsuario_json = intent.getStringExtra("app.condi.app.condi.SUGERENCIA_USUARIO_ADAPTER_DATOS");
            SugerenciaUsuario sugerenciaUsuario = new Gson().fromJson(sugerenciaUsuario_json, SugerenciaUsuario.class);
            getSupportActionBar().setTitle(sugerenciaUsuario.getUsername());
            id_usuario = sugerenciaUsuario.getId_usuario();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.SOLICITUD_ADAPTER_DATOS")) {
            String solicitud_json = intent.getStringExtra("com.rumind.app.rumind.SOLICITUD_ADAPTER_DATOS");
            Solicitud solicitud = new Gson().fromJson(solicitud_json, Solicitud.class);
            getSupportActionBar().setTitle(solicitud.getUsername());
            id_usuario = solicitud.getId_usuario();
            cargarDatosUsuario();

        } else if (intent.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_DATOS")) {
            String chat_feed_json = intent.getStringExtra("app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_DATOS");
            ChatFeed chat_feed = new Gson().fromJson(chat_feed_json, ChatFeed.class);
            getSupportActionBar().setTitle("");
            id_usuario = chat_feed.getId_usuario();
            cargarDatosUsuario();

        } else if (intent.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS")) {
            String chat_json = intent.getStringExtra("app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS");
            PublicacionChat chat = new Gson().fromJson(chat_json, PublicacionChat.class);
            getSupportActionBar().setTitle("");
            id_usuario = chat.getId_usuario();
            cargarDatosUsuario();

        } else if (intent.hasExtra("com.rumind.app.rumind.CHAT_MENSAJES_ACTIVITY_ID_USUARIO")) {
            // The id arrives as a plain string extra, not as JSON.
            getSupportActionBar().setTitle("");
            id_usuario = intent.getStringExtra("com.rumind.app.rumind.CHAT_MENSAJES_ACTIVITY_ID_USUARIO");
            cargarDatosUsuario();
        }
        else if (intent.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_INFO_USER_ID_USUARIO") &&
                 intent.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_INFO_USER_USERNAME")) {
            // The title and id come as two separate string extras, and both must be present for
            // this branch to apply.
            getSupportActionBar().setTitle(intent.getStringExtra("app.condi.app.condi.PUBLICACION_CHAT_INFO_USER_USERNAME"));
            id_usuario = intent.getStringExtra("app.condi.app.condi.PUBLICACION_CHAT_INFO_USER_ID_USUARIO");
            cargarDatosUsuario();
        }
        else if (intent.hasExtra("app.condi.app.condi.BLOQUEO_ADAPTER_DATOS")) {
            String bloqueo_json = intent.getStringExtra("app.condi.app.condi.BLOQUEO_ADAPTER_DATOS");
            Bloqueo bloqueo = new Gson().fromJson(bloqueo_json, Bloqueo.class);
            getSupportActionBar().setTitle(bloqueo.getUsername());
            id_usuario = bloqueo.getId_usuario();
            cargarDatosUsuario();
        }
        else if (intent.hasExtra("app.condi.app.condi.SUGERENCIA_AGREGAR_ADAPTER_DATOS")) {
            String sugerenciaAgregar_json = intent.getStringExtra("app.condi.app.condi.SUGERENCIA_AGREGAR_ADAPTER_DATOS");
            SugerenciaAgregar sugerenciaAgregar = new Gson().fromJson(sugerenciaAgregar_json, SugerenciaAgregar.class);
            getSupportActionBar().setTitle(sugerenciaAgregar.getUsername());
            id_usuario = sugerenciaAgregar.getId_usuario();
            cargarDatosUsuario();
        }
        else if (intent.hasExtra("app.condi.app.condi.GRUPO_INTEGRANTE_ADAPTER_DATOS")) {
            String grupoIntegrante_json = intent.getStringExtra("app.condi.app.condi.GRUPO_INTEGRANTE_ADAPTER_DATOS");
            GrupoIntegrante grupoIntegrante = new Gson().fromJson(grupoIntegrante_json, GrupoIntegrante.class);
            getSupportActionBar().setTitle(grupoIntegrante.getUsuario_username());
            id_usuario = grupoIntegrante.getUsuario_id();
            cargarDatosUsuario();
        }
        else if (intent.hasExtra("app.condi.app.condi.SUGERENCIA_INGRESO_GRUPO_ADAPTER_DATOS")) {
            String sugerenciaIngresoGrupo_json = intent.getStringExtra("app.condi.app.condi.SUGERENCIA_INGRESO_GRUPO_ADAPTER_DATOS");
            SugerenciaIngresoGrupo sugerenciaIngresoGrupo = new Gson().fromJson(sugerenciaIngresoGrupo_json, SugerenciaIngresoGrupo.class);
            getSupportActionBar().setTitle(sugerenciaIngresoGrupo.getUsuario_username());
            id_usuario = sugerenciaIngresoGrupo.getUsuario_id();
            cargarDatosUsuario();
        }

        // Tabs need a concrete id for their fragment arguments. For username-only entries they are
        // built instead from the profile reply, once the id is known.
        if (!id_usuario.equals("")) { cargarPublicacionesRelaciones(); }

        //Añadir swipe refresh
        swipeRefreshLayout = findViewById(R.id.usuario_swipeRefresh);
        // Disabled until the app bar reports that it is fully expanded, so that a pull inside the
        // scrolled content does not trigger a refresh.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull during an ongoing load only hides the spinner; the running request will
                // finish and clear the flag itself.
                if (!cargandoPerfil) {
                    cargarDatosUsuario();
                    // Guarded because pagerAdapter exists only once the id is known. getItem
                    // returns the live fragment instances kept by the adapter, at positions 0
                    // (posts) and 1 (relations) in the order addFragment was called.
                    if (!id_usuario.equals("")) {
                        ((UsuarioPublicacionesFragment) pagerAdapter.getItem(0)).swipRefresh();
                        ((UsuarioRelacionesFragment) pagerAdapter.getItem(1)).swipRefresh();
                    }
                } else {
                    // Without this the spinner would keep turning, because no new request was
                    // started to clear it.
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        //Añadir el listener para habilitar el swipe
        AppBarLayout appBarLayout = findViewById(R.id.usuario_appbar);
        // The swipe control is tied to the app bar's position so that pulling is only possible
        // with the header fully shown.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // An offset of 0 means the app bar is fully expanded. Any other value, such as
                // -120 while partly collapsed, disables the swipe unless a load is running.
                if (i == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    // While a load runs, the control stays enabled because disabling it would also
                    // stop the refreshing spinner from showing.
                    if (!cargandoPerfil) { swipeRefreshLayout.setEnabled(false); }
                }
            }
        });

    }

    /**
     * Called again after each invalidateOptionsMenu in llenarDatos. Until the first load sets
     * bloqueado, the menu stays empty because the block state is unknown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Sin menu propio si el perfil ES el usuario
        if (id_usuario.equals(user.get("id_usuario"))) { return super.onCreateOptionsMenu(menu); }
        // Mostrar el menu correspondiente para bloquear o desbloquear
        if (bloqueado != null) {
            // "SI" offers unblocking. "NO", or any other value, offers blocking.
            if (bloqueado.equals("SI")) {
                getMenuInflater().inflate(R.menu.menu_usuario_desbloquear, menu);
                return true;
            } else {
                getMenuInflater().inflate(R.menu.menu_usuario_bloquear, menu);
                return true;
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate behaves like the system back button.
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.usuario_menu_bloquear: {
                confirmarBloquearUsuario();
                return true;
            }
            case R.id.usuario_menu_desbloquear: {
                confirmarDesbloquearUsuario();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Blocking happens only after the positive button; the negative button just closes the dialog
     * and sends nothing.
     */
    private void confirmarBloquearUsuario() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UsuarioActivity.this);
        builder.setMessage(R.string.usuario_dialog_bloquear)
                .setPositiveButton(R.string.usuario_dialog_bloquear_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        bloquearUsuario();
                    }
                })
                .setNegativeButton(R.string.usuario_dialog_bloquear_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void confirmarDesbloquearUsuario() {
        AlertDialog.Builder builder = new AlertDialog.Builder(UsuarioActivity.this);
        builder.setMessage(R.string.usuario_dialog_desbloquear)
                .setPositiveButton(R.string.usuario_dialog_desbloquear_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        desbloquearUsuario();
                    }
                })
                .setNegativeButton(R.string.usuario_dialog_desbloquear_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts the profile id to the block endpoint. On success the whole task is cleared and
     * PrincipalActivity starts fresh, so this profile screen does not stay in the back stack.
     */
    private void bloquearUsuario() {
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        //Request de bloqueo
        StringRequest bloquearUsuarioRequest = new StringRequest(Request.Method.POST,
                "https://app-server.example/acts/bloquearRelacion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                // NEW_TASK together with CLEAR_TASK removes every activity of the
                                // task, this one included, before PrincipalActivity starts.
                                Intent intentprincipal = new Intent(context, PrincipalActivity.class);
                                intentprincipal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentprincipal);

                            } else {
                                String errorLocal = getString(R.string.usuario_error_default);
                                Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that is not JSON, or that lacks the error field, is shown to
                            // the user as raw text.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorLocal;
                        // Timeouts and missing connectivity get the connection message; every
                        // other Volley failure, such as a server error status, gets the generic
                        // one.
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            errorLocal = getString(R.string.all_error_internet_connection);
                        } else {
                            errorLocal = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Params
                HashMap<String, String> params = new HashMap<String, String>();
                // tokenName comes from the session, so both the name and the value of this
                // parameter are decided by the stored session, not by this class.
                params.put("session_token", sessionToken);
                params.put("id_usuario", id_usuario);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        // This passes 0 as the initial timeout together with Volley's default retry count and
        // backoff multiplier. The profile load in cargarDatosUsuario keeps the request's own
        // default policy instead.
        bloquearUsuarioRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes through the shared queue singleton, bound to the application context,
        // so it is not tied to this activity's lifetime.
        MySingletonVolley.getInstance(context).addToRequestQueue(bloquearUsuarioRequest);
    }

    /**
     * Mirror of bloquearUsuario with the unblock endpoint: the same parameters, the same restart
     * of PrincipalActivity on success and the same error toasts.
     */
    private void desbloquearUsuario() {
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        //Request de desbloqueo
        StringRequest desbloquearUsuarioRequest = new StringRequest(Request.Method.POST,
                "https://app-server.example/acts/desbloquearRelacion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                Intent intentprincipal = new Intent(context, PrincipalActivity.class);
                                intentprincipal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intentprincipal);

                            } else {
                                String errorLocal = getString(R.string.usuario_error_default);
                                Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String errorLocal;
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            errorLocal = getString(R.string.all_error_internet_connection);
                        } else {
                            errorLocal = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Params
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", sessionToken);
                params.put("id_usuario", id_usuario);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        desbloquearUsuarioRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(desbloquearUsuarioRequest);
    }

    /**
     * Builds the two tabs for id_usuario. It runs once per activity instance, from onCreate when
     * the id is known or from the first profile reply when only a username was given.
     */
    private void cargarPublicacionesRelaciones() {


        //obtener vistas
        ViewPager viewPager = findViewById(R.id.usuario_viewPager);
        TabLayout tabLayout =  findViewById(R.id.usuario_tabs);

        //Crear bundle para enviar id usuario
        Bundle bundle = new Bundle();
        // Each fragment gets its own Bundle with the same id, so neither fragment shares an
        // arguments object with the other.
        bundle.putString("id_usuario", id_usuario);
        //Añadir dato a Publicaciones
        UsuarioPublicacionesFragment  usuarioPublicacionesFragment = new UsuarioPublicacionesFragment();
        usuarioPublicacionesFragment.setArguments(bundle);

        //Crear bundle para enviar id usuario
        Bundle bundle2 = new Bundle();
        bundle2.putString("id_usuario", id_usuario);
        //Añadir dato a Relaciones
        UsuarioRelacionesFragment usuarioRelacionesFragment = new UsuarioRelacionesFragment();
        usuarioRelacionesFragment.setArguments(bundle2);

        //inflar fragments
        pagerAdapter = new UsuarioPagerAdapter(getSupportFragmentManager());
        // The order of these two calls fixes positions 0 and 1, which the swipe refresh relies on
        // when casting getItem results.
        pagerAdapter.addFragment(usuarioPublicacionesFragment, getString(R.string.profile_section_posts));
        pagerAdapter.addFragment(usuarioRelacionesFragment, getString(R.string.profile_section_friends));

        // setupWithViewPager must follow setAdapter so the tabs are created from the adapter's
        // page titles.
        viewPager.setAdapter(pagerAdapter); //añadir adapter
        tabLayout.setupWithViewPager(viewPager); //añadir al viewpager
    }

    /**
     * Loads the profile header and relation state. The flag set first blocks overlapping refreshes
     * and is cleared on success, on a server error, on an unreadable reply and on a network error.
     */
    private void cargarDatosUsuario() {

        cargandoPerfil = true;
        // The tokens are copied now, but id_usuario and username are read inside getParams when
        // Volley builds the body.
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        //Request para traer información de usuario
        StringRequest cargarDatosUsuarioRequest = new StringRequest(Request.Method.POST,
                "https://app-server.example/acts/verRelacion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws JSONException when the key is missing, which sends
                            // the reply to the catch block below and clears the loading flag
                            // there.
                            boolean error = jsonObject.getBoolean("error");

                            if (!error) {
                                JSONObject usuario = jsonObject.getJSONObject("usuario");

                                // Example: an intent with a username of "ana" and no id sends
                                // id_usuario "false". If the reply's usuario.id_usuario is "42",
                                // the field becomes "42" and the tabs are built once. Every later
                                // refresh then sends "42".
                                if (id_usuario.equals("")) {
                                    id_usuario = usuario.getString("id_usuario");
                                    cargarPublicacionesRelaciones();
                                }

                                String nombre_usuario = usuario.getString("nombre_usuario");
                                String username_usuario = usuario.getString("username");
                                String foto_usuario = usuario.getString("foto_usuario");
                                String descripcion = usuario.getString("descripcion");
                                String activo_fecha_relativa = usuario.getString("activo_fecha_relativa");
                                // estado_relacion and autor_relacion together decide the header
                                // and buttons in llenarDatos. autor_relacion tells whether the
                                // signed-in user is the side that set a BLOQUEADO state.
                                String estado_relacion = usuario.getString("estado_relacion");
                                boolean autor_relacion = usuario.getBoolean("autor_relacion");

                                // The header is drawn before the flag is cleared. A refresh
                                // started from within llenarDatos would still be refused.
                                llenarDatos(nombre_usuario, username_usuario, foto_usuario, descripcion, activo_fecha_relativa, estado_relacion, autor_relacion);
                                swipeRefreshLayout.setRefreshing(false);
                                cargandoPerfil = false;
                            } else {
                                // With error true the reply must also contain error_tipo. If it is
                                // missing, getString throws and the catch block shows the raw
                                // reply instead.
                                String errorCarga = null;
                                swipeRefreshLayout.setRefreshing(false);
                                cargandoPerfil = false;
                                final String errorTipo = jsonObject.getString("error_tipo");
                                // "inactivo" and "inexistente" each have their own message; any
                                // other error_tipo falls back to the generic profile error.
                                if (errorTipo.equals("inactivo")) {
                                    errorCarga = getString(R.string.usuario_error_inactivo);
                                } else {
                                    if (errorTipo.equals("inexistente")) {
                                        errorCarga = getString(R.string.usuario_error_inexistente);
                                    } else {
                                        errorCarga = getString(R.string.usuario_error_default);
                                    }
                                }
                                Toast.makeText(context, errorCarga, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Any missing field in the usuario object lands here, and the raw
                            // reply text is shown.
                            e.printStackTrace();
                            swipeRefreshLayout.setRefreshing(false);
                            cargandoPerfil = false;
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The spinner and the flag are reset before the message is built, so a new
                        // pull can retry right away.
                        swipeRefreshLayout.setRefreshing(false);
                        cargandoPerfil = false;
                        String errorCarga = null;
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            errorCarga = getString(R.string.all_error_internet_connection);
                        } else {
                            errorCarga = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, errorCarga, Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Params
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", sessionToken);
                // The server gets the literal string "false" when the id is still unknown, and
                // then relies on the username sent next to it.
                if (id_usuario.equals("")) {
                    params.put("id_usuario", "false");
                } else {
                    params.put("id_usuario", id_usuario);
                }
                // Always sent, even when an id is known. For most entry points it is the empty
                // string.
                params.put("username", username);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        // No retry policy is set here, so Volley's default timeout and retries apply to the
        // profile load.
        MySingletonVolley.getInstance(context).addToRequestQueue(cargarDatosUsuarioRequest);
    }

    /**
     * Draws the header and wires the relation buttons from one profile reply. It runs again on
     * every refresh, so each step must overwrite the state left by the previous call.
     */
    private void llenarDatos(final String nombre, final String username,
                             final String foto, String descripcion,
                             final String activo_fecha_relativa, String estado_relacion,
                             boolean autor_relacion) {

        final ImageView image = findViewById(R.id.usuario_image);
        TextView textNombre = findViewById(R.id.usuario_nombre);
        TextView textDescripcion = findViewById(R.id.usuario_descripcion);

        //Verificar si esta bloqueado
        if (estado_relacion.equals("BLOQUEADO") && !autor_relacion) {
            //limpiar el username
            getSupportActionBar().setTitle("");
            // When the other user blocked the signed-in one, the title, photo, name and
            // description are wiped instead of drawn, and only a message explains why.
            image.setImageDrawable(null);
            textNombre.setText("");
            textDescripcion.setText("");
            //Informar que no puede ver el perfil del usuario
            String errorCarga = getString(R.string.usuario_error_bloqueado);
            Toast.makeText(context, errorCarga, Toast.LENGTH_SHORT).show();
        } else {

            //Añadir los valores del usuario
            getSupportActionBar().setTitle(username);

            //Mediante un url recupera la imagen del servidor y se la da un RoundBitmapDrawable y la inserta en un ImageView
            //Parametros del constructor imageRequest (url,Response.Listener<Bitmap>,ancho maximo, alto maximo, escalado de imagen, configuración de imagen (calidad), ERROR
            String url= "https://app-server.example" + foto;
            // foto is a server path appended to the fixed host. The two zeros ask Volley for no
            // maximum width or height, so the bitmap is decoded at full size.
            ImageRequest imgrequest = new ImageRequest(url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {

                            // The drawable wraps the bitmap without copying. The radius is set to
                            // the full height, e.g. 200 for a 200-pixel-tall image, which for a
                            // square image is twice the 100 needed to round the corners into a
                            // circle.
                            RoundedBitmapDrawable img = RoundedBitmapDrawableFactory.create(getResources(),response);
                            img.setCornerRadius(response.getHeight());
                            image.setImageDrawable(img);
                        }
                    },
                    0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed photo download only shows a toast; the rest of the header
                            // is already filled and stays.
                            String errorCarga = null;
                            if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                errorCarga = getString(R.string.all_error_internet_connection);
                            } else {
                                errorCarga = getString(R.string.all_error_default);
                            }
                            Toast.makeText(context, errorCarga, Toast.LENGTH_SHORT).show();
                        }
                    });
            // The image request is not cancelled when the activity ends, so its listener may run
            // after the activity has finished.
            MySingletonVolley.getInstance(context).addToRequestQueue(imgrequest);

            // nombre is the display name. The title uses username instead, and the chat intents
            // below pass nombre.
            textNombre.setText(nombre);
            // An empty description is collapsed by shrinking the text to size 0 rather than by
            // hiding the view. A non-empty one gets the original size back.
            if (descripcion.equals("")) {
                textDescripcion.setTextSize(0);
            } else {
                // Restores the pixel size measured in onCreate, so an earlier collapse to size 0
                // is undone by a later refresh.
                textDescripcion.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamanoDescripcion);
                textDescripcion.setText(descripcion);
            }
        }

        //Añadir activo fecha relativa si no se es el usuario
        if (!id_usuario.equals(user.get("id_usuario"))) {
            // The activity line, the block state and the relation buttons apply only to other
            // users' profiles; on one's own profile they stay as the layout defines them.
            TextView textActivo = findViewById(R.id.usuario_tv_activo);
            textActivo.setText(activo_fecha_relativa);
            // For BLOQUEADO the menu becomes unblock only when this user did the blocking.
            // Otherwise bloqueado is left as it was, null on a first load, and no menu is shown.
            if (estado_relacion.equals("BLOQUEADO")) {
                //Quitar los botones si es BLOQUEADO
                if (autor_relacion) { bloqueado = "SI"; invalidateOptionsMenu(); }
                // Hiding here is repeated by the unconditional hide below. "BLOQUEADO" matches
                // none of the later state checks, so both pairs end up hidden.
                btnAceptado.setVisibility(View.GONE);
                btnMensajeAceptado.setVisibility(View.GONE);
                btnAgregar.setVisibility(View.GONE);
                btnMensajeAgregar.setVisibility(View.GONE);
            } else {
                // Any non-blocked state enables the block menu item.
                bloqueado = "NO"; invalidateOptionsMenu();
            }
            //Añadir las funcionalidades de los botones dependiendo de su estado
            btnMensajeAceptado.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures nombre and foto from this call but reads id_usuario
                    // from the field when clicked.
                    Intent intent = new Intent(v.getContext(), ChatMensajesActivity.class);
                    intent.putExtra(UsuarioActivity.EXTRA_USUARIO_ID, id_usuario);
                    intent.putExtra(UsuarioActivity.EXTRA_USUARIO_NOMBRE, nombre);
                    intent.putExtra(UsuarioActivity.EXTRA_USUARIO_FOTO, foto);
                    startActivity(intent);
                }
            });
            // Same action as the other message button; the two exist only because each belongs to
            // a different visible pair.
            btnMensajeAgregar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), ChatMensajesActivity.class);
                    intent.putExtra(UsuarioActivity.EXTRA_USUARIO_ID, id_usuario);
                    intent.putExtra(UsuarioActivity.EXTRA_USUARIO_NOMBRE, nombre);
                    intent.putExtra(UsuarioActivity.EXTRA_USUARIO_FOTO, foto);
                    startActivity(intent);
                }
            });
            // ACEPTADO and PENDIENTE_ENVIADO use the btnAceptado pair. ELIMINADO and
            // PENDIENTE_RECIBIDO use the btnAgregar pair. Any other state shows neither here.
            // Ocultar ambos pares antes, para que un refresco no deje visible el par del estado anterior
            btnAceptado.setVisibility(View.GONE);
            // After this reset, each branch below shows exactly one pair, and an unknown state
            // shows none.
            btnMensajeAceptado.setVisibility(View.GONE);
            btnAgregar.setVisibility(View.GONE);
            btnMensajeAgregar.setVisibility(View.GONE);
            // ACEPTADO: the click disables the button before the confirmation dialog opens, which
            // guards against double taps. confirmarEliminarRelacion then decides when it is
            // enabled again.
            if (estado_relacion.equals("ACEPTADO")) {
                btnAceptado.setText(R.string.profile_btn_conect);
                btnAceptado.setVisibility(View.VISIBLE);
                btnMensajeAceptado.setVisibility(View.VISIBLE);
                btnAceptado.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The isEnabled check drops taps that arrive while a request from an
                        // earlier tap is still pending.
                        if (btnAceptado.isEnabled()) {
                            btnAceptado.setEnabled(false);
                            confirmarEliminarRelacion();
                        }
                    }
                });
            } else {
                // PENDIENTE_ENVIADO: the button withdraws the outgoing request. cancelarPeticion's
                // listeners re-enable it.
                if (estado_relacion.equals("PENDIENTE_ENVIADO")) {
                    btnAceptado.setText(R.string.profile_btn_pend);
                    btnAceptado.setVisibility(View.VISIBLE);
                    btnMensajeAceptado.setVisibility(View.VISIBLE);
                    btnAceptado.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (btnAceptado.isEnabled()) {
                                btnAceptado.setEnabled(false);
                                cancelarPeticion();
                            }
                        }
                    });
                } else {
                    // ELIMINADO: the button sends a new request. enviarPeticion's listeners
                    // re-enable it.
                    if (estado_relacion.equals("ELIMINADO")) {
                        btnAgregar.setText(R.string.profile_btn_add);
                        btnAgregar.setVisibility(View.VISIBLE);
                        btnMensajeAgregar.setVisibility(View.VISIBLE);
                        btnAgregar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (btnAgregar.isEnabled()) {
                                    btnAgregar.setEnabled(false);
                                    enviarPeticion();
                                }
                            }
                        });
                    } else {
                        // PENDIENTE_RECIBIDO: the same btnAgregar pair, but the click accepts the
                        // incoming request through aceptarRelacion.
                        if (estado_relacion.equals("PENDIENTE_RECIBIDO")) {
                            btnAgregar.setText(R.string.profile_btn_accept);
                            btnAgregar.setVisibility(View.VISIBLE);
                            btnMensajeAgregar.setVisibility(View.VISIBLE);
                            btnAgregar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (btnAgregar.isEnabled()) {
                                        btnAgregar.setEnabled(false);
                                        aceptarRelacion();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a relation request to id_usuario. On success the screen moves from the add pair to the
     * pending pair locally, the same as a reload would show for PENDIENTE_ENVIADO.
     */
    private void enviarPeticion() {
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        //Request de enviar peticion
        StringRequest enviarPeticionRequest = new StringRequest(Request.Method.POST,
                "https://app-server.example/acts/enviarRelacion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Re-enabled before parsing, so a server error or an unreadable reply
                            // still leaves the button usable. The error listener does the same for
                            // network failures.
                            btnAgregar.setEnabled(true);
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {

                                // Swapping the pairs by hand here avoids a new profile load. The
                                // new btnAceptado listener must match the one llenarDatos sets for
                                // PENDIENTE_ENVIADO.
                                btnAgregar.setVisibility(View.GONE);
                                btnMensajeAgregar.setVisibility(View.GONE);
                                btnAceptado.setText(R.string.profile_btn_pend);
                                btnAceptado.setVisibility(View.VISIBLE);
                                btnMensajeAceptado.setVisibility(View.VISIBLE);
                                btnAceptado.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (btnAceptado.isEnabled()) {
                                            btnAceptado.setEnabled(false);
                                            cancelarPeticion();
                                        }
                                    }
                                });

                            } else {
                                String errorLocal = getString(R.string.usuario_error_default);
                                Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The button was disabled by the click handler; without this a network
                        // failure would leave it dead until the next refresh.
                        btnAgregar.setEnabled(true);
                        String errorLocal;
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            errorLocal = getString(R.string.all_error_internet_connection);
                        } else {
                            errorLocal = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Params
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", sessionToken);
                params.put("id_usuario", id_usuario);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        // The same timeout and retry settings as the other relation actions.
        enviarPeticionRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(enviarPeticionRequest);
    }

    /**
     * Withdraws the pending request to id_usuario. On success the pending pair gives way to the
     * add pair, matching the ELIMINADO layout.
     */
    private void cancelarPeticion() {
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        //Request de cancelar peticion
        StringRequest cancelarPeticionRequest = new StringRequest(Request.Method.POST,
                "https://app-server.example/acts/cancelarRelacion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // btnAceptado is the button disabled by the PENDIENTE_ENVIADO click,
                            // so it is the one re-enabled here, before any parsing can fail.
                            btnAceptado.setEnabled(true);
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {

                                // The add button's new listener reuses enviarPeticion, so the
                                // cycle send, cancel, send can repeat with no reload.
                                btnAceptado.setVisibility(View.GONE);
                                btnMensajeAceptado.setVisibility(View.GONE);
                                btnAgregar.setText(R.string.profile_btn_add);
                                btnAgregar.setVisibility(View.VISIBLE);
                                btnMensajeAgregar.setVisibility(View.VISIBLE);
                                btnAgregar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (btnAgregar.isEnabled()) {
                                            btnAgregar.setEnabled(false);
                                            enviarPeticion();
                                        }
                                    }
                                });

                            } else {
                                String errorLocal = getString(R.string.usuario_error_default);
                                Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btnAceptado.setEnabled(true);
                        String errorLocal;
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            errorLocal = getString(R.string.all_error_internet_connection);
                        } else {
                            errorLocal = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Params
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", sessionToken);
                params.put("id_usuario", id_usuario);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        cancelarPeticionRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(cancelarPeticionRequest);
    }

    /**
     * Accepts an incoming request from id_usuario. On success the add pair gives way to the
     * connected pair, matching the ACEPTADO layout.
     */
    private void aceptarRelacion() {
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        //Request de aceptar relacion
        StringRequest aceptarRelacionRequest = new StringRequest(Request.Method.POST,
                "https://app-server.example/acts/aceptarRelacion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The PENDIENTE_RECIBIDO click disabled btnAgregar, so btnAgregar is
                            // re-enabled here even though the success branch then hides it.
                            btnAgregar.setEnabled(true);
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {

                                // The new btnAceptado listener routes through the delete
                                // confirmation, the same as for ACEPTADO in llenarDatos.
                                btnAgregar.setVisibility(View.GONE);
                                btnMensajeAgregar.setVisibility(View.GONE);
                                btnAceptado.setText(R.string.profile_btn_conect);
                                btnAceptado.setVisibility(View.VISIBLE);
                                btnMensajeAceptado.setVisibility(View.VISIBLE);
                                btnAceptado.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (btnAceptado.isEnabled()) {
                                            btnAceptado.setEnabled(false);
                                            confirmarEliminarRelacion();
                                        }
                                    }
                                });

                            } else {
                                String errorLocal = getString(R.string.usuario_error_default);
                                Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btnAgregar.setEnabled(true);
                        String errorLocal;
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            errorLocal = getString(R.string.all_error_internet_connection);
                        } else {
                            errorLocal = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Params
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", sessionToken);
                params.put("id_usuario", id_usuario);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        aceptarRelacionRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(aceptarRelacionRequest);
    }

    /**
     * The dialog does not block. show returns at once, and the button is re-enabled right after,
     * so it is usable again if the user dismisses the dialog.
     */
    private void confirmarEliminarRelacion() {
        //confirmar
        AlertDialog.Builder builder = new AlertDialog.Builder(UsuarioActivity.this);
        builder.setMessage(R.string.profile_dialog_delete)
                .setPositiveButton(R.string.profile_dialog_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Disabled again before the request, because the line after show
                        // re-enabled it. eliminarRelacion's listeners turn it back on.
                        btnAceptado.setEnabled(false);
                        eliminarRelacion();
                    }
                })
                .setNegativeButton(R.string.profile_dialog_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        // Runs as soon as the dialog appears, not when it closes. A cancel therefore needs no
        // handler of its own to restore the button.
        btnAceptado.setEnabled(true);
    }

    /**
     * Removes the relation with id_usuario. On success the connected pair gives way to the add
     * pair, whose listener can send a new request.
     */
    private void eliminarRelacion() {
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        //Request de eliminar relacion
        StringRequest eliminarRelacionRequest = new StringRequest(Request.Method.POST,
                "https://app-server.example/acts/eliminarRelacion.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Re-enabled before parsing so that every outcome, including an
                            // unreadable reply, restores the button disabled by the confirmation
                            // dialog.
                            btnAceptado.setEnabled(true);
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {

                                // The same local swap as after cancelarPeticion, since both leave
                                // the relation in the ELIMINADO layout.
                                btnAceptado.setVisibility(View.GONE);
                                btnMensajeAceptado.setVisibility(View.GONE);
                                btnAgregar.setText(R.string.profile_btn_add);
                                btnAgregar.setVisibility(View.VISIBLE);
                                btnMensajeAgregar.setVisibility(View.VISIBLE);
                                btnAgregar.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (btnAgregar.isEnabled()) {
                                            btnAgregar.setEnabled(false);
                                            enviarPeticion();
                                        }
                                    }
                                });

                            } else {
                                String errorLocal = getString(R.string.usuario_error_default);
                                Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btnAceptado.setEnabled(true);
                        String errorLocal;
                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                            errorLocal = getString(R.string.all_error_internet_connection);
                        } else {
                            errorLocal = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, errorLocal, Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Params
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", sessionToken);
                params.put("id_usuario", id_usuario);
                params.put(tokenName, tokenValue);
                return params;
            }
        };

        eliminarRelacionRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(eliminarRelacionRequest);
    }

    /**
     * Holds the fragment instances it is given and returns those same objects from getItem, which
     * is what lets the swipe refresh call into them. After a recreation the fragment manager
     * restores the tabs, and instantiateItem puts those restored fragments in place of the new
     * ones. Titles are kept in a parallel list, index-aligned by addFragment.
     */
    public class UsuarioPagerAdapter extends FragmentPagerAdapter {

        // objetos de interfaz
        private List<Fragment> mFragmentList = new ArrayList<>();
        /**
         * Titles at the same index as their fragment. getPageTitle reads this list when TabLayout
         * builds its tabs.
         */
        private List<String> mFragmentTitleList = new ArrayList<>();

        public UsuarioPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible tab's fragment is moved to RESUMED; the other
            // one stops at STARTED.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * The instance returned is the one placed in the list, first by addFragment and later by
         * instantiateItem, so calls such as swipRefresh reach the fragment on screen.
         */
        @Override
        public Fragment getItem(int position) { return mFragmentList.get(position); }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The base class reuses a fragment the manager already holds under this position's
            // tag, for example after a rotation, and calls getItem only when none exists.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // set keeps the list's size and only swaps the entry. It relies on addFragment having
            // filled every position first.
            mFragmentList.set(position, fragment);
            return fragment;
        }

        /**
         * This is 2 once cargarPublicacionesRelaciones has run, and 0 for an adapter with nothing
         * added.
         */
        @Override
        public int getCount() { return mFragmentList.size(); }

        public void addFragment(Fragment fragment, String title) {
            // Both lists grow together, which keeps index i of the titles matched to fragment i.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Throws IndexOutOfBoundsException for a position with no title; the pager only asks
            // for positions below getCount.
            return mFragmentTitleList.get(position);
        }

    }
}
