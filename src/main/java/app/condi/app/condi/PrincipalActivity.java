/*
 * Runs the app's main screen: a bottom navigation bar swaps one of four fragments into a single
 * container, a floating button opens the compose screen once the session has interests, and badges
 * on two tabs flag pending notifications and messages. onCreate installs a persistent cookie
 * handler, reads the session user, picks the starting tab from intent extras, and may ask the
 * server for pending counts and the user's university. The notificacionBadge and mensajesBadge
 * fields are shared by three updaters: onResume reading NotificationNumberManager, a local
 * broadcast receiver active between onResume and onPause, and the server reply handled in
 * actualizarNotificacionesPendientes.
 */
package app.condi.app.condi;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrincipalActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate; the anonymous callbacks use it for toasts, inflaters,
     * sessions and the Volley queue.
     */
    private Context mContext;
    /**
     * Session details read once in onCreate; its token entries go into every server request, and a
     * missing "universidad" entry triggers obtenerUniversidad.
     */
    private HashMap<String,String> user;
    private BottomNavigationView navigation;
    /**
     * When true, the next onResume switches to the home tab and resets it, so the switch happens
     * once per setting.
     */
    private boolean mostrarInicio = false;

    /**
     * Each badge view is inflated the first time it is needed and afterwards only toggled between
     * VISIBLE and GONE; checking for null before inflating keeps one badge view per tab.
     */
    private View notificacionBadge = null;
    private View mensajesBadge = null;

    /**
     * Lets the first selection through even when the bar already reports that item as selected, so
     * the first fragment is loaded; after that, reselecting the open tab is ignored.
     */
    private boolean primeraSeleccion = true;

    /**
     * Maps each tab to a fresh fragment instance, hiding the notifications or messages badge when
     * its tab opens. Returning true marks the item selected; an unknown id returns false and the
     * bar keeps its previous selection.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            // Without the primeraSeleccion check the first programmatic selection could match the
            // bar's current item and no fragment would ever be shown.
            if(     navigation.getSelectedItemId() == item.getItemId() &&
                    primeraSeleccion == false) {
                return true;
            }
            primeraSeleccion = false;

            switch (item.getItemId()) {
                case R.id.navigation_home:
                    HomeFragment homeFragment = new HomeFragment();
                    switchFragment(homeFragment);
                    return true;
                case R.id.navigation_notifications:
                    if(notificacionBadge != null){
                        notificacionBadge.setVisibility(View.GONE);
                    }
                    NotificacionesFragment notificacionesFragment = new NotificacionesFragment();
                    switchFragment(notificacionesFragment);
                    return true;
                case R.id.navigation_mensajes:
                    if(mensajesBadge != null){
                        mensajesBadge.setVisibility(View.GONE);
                    }
                    MensajesFragment mensajesFragment = new MensajesFragment();
                    switchFragment(mensajesFragment);
                    return true;
                case R.id.navigation_perfil:
                    UsuarioFragment usuarioFragment = new UsuarioFragment();
                    switchFragment(usuarioFragment);
                    return true;
            }
            return false;
        }
    };

    /**
     * Replaces whatever fragment is in the container; nothing is added to the back stack, so back
     * navigation between tabs is handled by onBackPressed instead.
     */
    private void switchFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.principal_fragment,fragment);
        fragmentTransaction.commit();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        // Cookies kept in PersistentCookieStore become the process-wide default, so HTTP
        // connections that consult CookieHandler share them across restarts; only cookies from the
        // server that set them are accepted.
        CookieManager manager = new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(manager);

        mContext = this;

        final SessionManager session = new SessionManager(mContext);
        user = session.getUserDetails();

        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // A single toast is reused so repeated taps replace its text instead of queuing several
        // toasts.
        final Toast toastFabMensaje = Toast.makeText(mContext, "",Toast.LENGTH_SHORT);

        FloatingActionButton fab = findViewById(R.id.principal_floatingActionButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty interests list the compose screen is not opened and an explanatory
                // message is shown instead.
                if(session.getIntereses().size() == 0){
                    toastFabMensaje.setText(R.string.principal_error_no_intereses);
                    toastFabMensaje.show();
                } else {
                    Intent nuevoTemaIntent = new Intent(v.getContext(), PublicarChatFeedActivity.class);
                    startActivity(nuevoTemaIntent);
                }
            }
        });

        // Reset right before the programmatic selections below so the first of them loads its
        // fragment.
        primeraSeleccion = true;

        // Only the presence of each extra matters, not its value; the keys are tested in order and
        // the first match wins. The notifications and new-topics entries also refresh the pending
        // badges from the server.
        Intent intentThis = getIntent();
        if(intentThis.hasExtra("app.condi.app.condi.FIREBASE_NOTIFICACIONES_MOSTRAR")){
            actualizarNotificacionesPendientes();
            navigation.setSelectedItemId(R.id.navigation_notifications);
        } else if(intentThis.hasExtra("com.rumind.app.rumind.PUBLICACION_ACTIVITY_MOSTRAR_INICIO")){
            navigation.setSelectedItemId(R.id.navigation_home);
        } else if(intentThis.hasExtra("app.condi.app.condi.FIREBASE_TEMAS_NUEVOS_MOSTRAR")){
            actualizarNotificacionesPendientes();
            navigation.setSelectedItemId(R.id.navigation_mensajes);
        } else if(intentThis.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_MOSTRAR_TEMAS")){
            navigation.setSelectedItemId(R.id.navigation_mensajes);
        }
        else if(intentThis.hasExtra("app.condi.app.condi.INGRESANTES_GRUPO_ACTIVITY_MOSTRAR_TEMAS")){
            navigation.setSelectedItemId(R.id.navigation_mensajes);
        }
        else {
            // Default launch: refresh badges and fetch the university if the session lacks one.
            // The tab is chosen only on a fresh start, because with a saved state the fragment
            // manager restores the previous fragment and a new selection would replace it. Zero
            // interests lands on home, otherwise on messages.
            actualizarNotificacionesPendientes();
            if(user.get("universidad") == null){
                obtenerUniversidad();
            }
            if(savedInstanceState == null){
                if(session.getIntereses().size() == 0){
                    navigation.setSelectedItemId(R.id.navigation_home);
                } else {
                    navigation.setSelectedItemId(R.id.navigation_mensajes);
                }
            }
        }

        // Runs on every creation, so each start of this screen schedules the alarm again.
        prosponerAlarma();
    }

    /**
     * Schedules AlarmReceiver's new-topics alarm with a six-hour interval:
     * AlarmManager.INTERVAL_HOUR is 3,600,000 ms, so the argument is 21,600,000 ms.
     */
    private void prosponerAlarma(){
        AlarmReceiver.crearAlarmaTemasNuevos(mContext, AlarmManager.INTERVAL_HOUR * 6);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked before the badges so their "is the messages tab open" tests see the tab chosen
        // here.
        if(mostrarInicio){
            navigation.setSelectedItemId(R.id.navigation_home);
            mostrarInicio = false;
        }

        // A stored count above zero shows the notification badge, attached to the fourth item
        // (index 3) of the menu view; a count of 0 leaves the badge as it was, since this block
        // never hides it.
        NotificationNumberManager manager = new NotificationNumberManager(getApplicationContext());
        int notificacionesNumero = manager.getNotificacionesNumero();
        if (notificacionesNumero > 0) {
            if(notificacionBadge == null){
                BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)navigation.getChildAt(0);
                BottomNavigationItemView itemView = (BottomNavigationItemView)bottomNavigationMenuView.getChildAt(3);
                notificacionBadge = LayoutInflater.from(this).inflate(R.layout.view_notificacion_badge, bottomNavigationMenuView, false);
                itemView.addView(notificacionBadge);
            } else {
                notificacionBadge.setVisibility(View.VISIBLE);
            }
        }

        // The messages badge goes on the first item (index 0). Pending with the messages tab
        // closed shows it; not pending hides it; pending while the messages tab is open leaves it
        // unchanged.
        boolean mensajesPendientes = manager.getMensajesPendientes();
        if (mensajesPendientes && navigation.getSelectedItemId() != R.id.navigation_mensajes) {
            if(mensajesBadge == null){
                BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)navigation.getChildAt(0);
                BottomNavigationItemView itemView = (BottomNavigationItemView)bottomNavigationMenuView.getChildAt(0);
                mensajesBadge = LayoutInflater.from(this).inflate(R.layout.view_notificacion_badge, bottomNavigationMenuView, false);
                itemView.addView(mensajesBadge);
            } else {
                mensajesBadge.setVisibility(View.VISIBLE);
            }
        } else if(!mensajesPendientes && mensajesBadge != null){
            mensajesBadge.setVisibility(View.GONE);
        }

        // Registered here and unregistered in onPause, so broadcasts update badges only while the
        // activity is in the foreground; the two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter("app.condi.app.condi.FIREBASE_BROADCAST_NOTICACIONES");
        intentFilter.addAction("app.condi.app.condi.FIREBASE_BROADCAST_MENSAJES");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * The notifications extra is tested first, so an intent carrying both extras only touches the
     * notification badge. A false value leaves a badge as it is; this receiver never hides one.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.hasExtra("app.condi.app.condi.FIREBASE_NOTIFICACIONES_NUEVAS")){
                if(intent.getBooleanExtra("app.condi.app.condi.FIREBASE_NOTIFICACIONES_NUEVAS", false)){
                    if(notificacionBadge == null){
                        BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)navigation.getChildAt(0);
                        BottomNavigationItemView itemView = (BottomNavigationItemView)bottomNavigationMenuView.getChildAt(3);
                        notificacionBadge = LayoutInflater.from(mContext).inflate(R.layout.view_notificacion_badge, bottomNavigationMenuView, false);
                        itemView.addView(notificacionBadge);
                    } else {
                        notificacionBadge.setVisibility(View.VISIBLE);
                    }
                }
            } else if(intent.hasExtra("app.condi.app.condi.FIREBASE_MENSAJES_NUEVOS")){
                if(intent.getBooleanExtra("app.condi.app.condi.FIREBASE_MENSAJES_NUEVOS", false)) {
                    // No messages badge is added while the messages tab is open, matching the
                    // listener hiding it on that tab.
                    if (navigation.getSelectedItemId() != R.id.navigation_mensajes) {
                        if(mensajesBadge == null){
                            BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)navigation.getChildAt(0);
                            BottomNavigationItemView itemView = (BottomNavigationItemView)bottomNavigationMenuView.getChildAt(0);
                            mensajesBadge = LayoutInflater.from(mContext).inflate(R.layout.view_notificacion_badge, bottomNavigationMenuView, false);
                            itemView.addView(mensajesBadge);
                        } else {
                            mensajesBadge.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Action and extra key of the local broadcast sent when the server reports pending messages.
     */
    public static final String BROADCAST_MENSAJES = "com.rumind.app.rumind.PRINCIPAL_ACTIVITY_BROADCAST_MENSAJES";
    public static final String EXTRA_MENSAJES_NUEVOS = "com.rumind.app.rumind.PRINCIPAL_ACTIVITY_MENSAJES_NUEVOS";

    /**
     * From any tab other than messages, back returns to the messages tab; only from the messages
     * tab does it close the activity.
     */
    @Override
    public void onBackPressed() {
        if (navigation.getSelectedItemId() != R.id.navigation_mensajes) {
            navigation.setSelectedItemId(R.id.navigation_mensajes);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posts the session credentials through the shared Volley queue and returns at once; the reply
     * arrives later on the listener. On success it updates both badges, stores the message flag,
     * broadcasts BROADCAST_MENSAJES and may show a notice dialog. A true "error" field shows a
     * generic toast, and an unparseable reply shows the raw response as a toast.
     */
    private void actualizarNotificacionesPendientes(){
        // Captured in final locals so getParams can read them when Volley builds the request body;
        // the value of token_name is itself used as a parameter key.
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-server.example/acts/verNumeroPendientes.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(!jsonObject.getBoolean("error")){
                        boolean notificaciones_pendientes = jsonObject.getBoolean("notificaciones_pendientes");
                        boolean mensajes_pendientes = jsonObject.getBoolean("mensajes_pendientes");

                        // The notification badge is not added while the notifications tab is open.
                        if(notificaciones_pendientes && navigation.getSelectedItemId() != R.id.navigation_notifications){
                            if(notificacionBadge == null){
                                BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)navigation.getChildAt(0);
                                BottomNavigationItemView itemView = (BottomNavigationItemView)bottomNavigationMenuView.getChildAt(3);
                                notificacionBadge = LayoutInflater.from(mContext).inflate(R.layout.view_notificacion_badge, bottomNavigationMenuView, false);
                                itemView.addView(notificacionBadge);
                            } else {
                                notificacionBadge.setVisibility(View.VISIBLE);
                            }
                        }
                        if(mensajes_pendientes){
                            if(mensajesBadge == null){
                                BottomNavigationMenuView bottomNavigationMenuView = (BottomNavigationMenuView)navigation.getChildAt(0);
                                BottomNavigationItemView itemView = (BottomNavigationItemView)bottomNavigationMenuView.getChildAt(0);
                                mensajesBadge = LayoutInflater.from(mContext).inflate(R.layout.view_notificacion_badge, bottomNavigationMenuView, false);
                                itemView.addView(mensajesBadge);
                            } else {
                                mensajesBadge.setVisibility(View.VISIBLE);
                            }
                            // Like the notifications badge, it is not shown while its tab is open.
                            if(navigation.getSelectedItemId() == R.id.navigation_mensajes){
                                mensajesBadge.setVisibility(View.GONE);
                            }

                            // Persisting the flag lets a later onResume show the messages badge
                            // again, for example after the activity is recreated.
                            NotificationNumberManager manager = new NotificationNumberManager(mContext);
                            manager.setMensajesPendientes(true);

                            Intent broadcast_mensajes = new Intent(BROADCAST_MENSAJES);
                            broadcast_mensajes.putExtra(EXTRA_MENSAJES_NUEVOS, true);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast_mensajes);
                        }

                        // The "avisos" object is read with getJSONObject, which throws
                        // JSONException when it is absent; that lands in the catch below and
                        // toasts the raw response.
                        JSONObject jsonObjectAvisos = jsonObject.getJSONObject("avisos");
                        if(jsonObjectAvisos.getBoolean("pendientes")){
                            String contenido_texto = jsonObjectAvisos.getString("contenido");

                            mostrarAviso(contenido_texto);
                        }

                    } else {
                        String errorMessage = getString(R.string.principal_error_default);
                        Toast.makeText(mContext, errorMessage,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = getString(R.string.all_error_default);
                // Timeouts and missing connectivity get the connection message; every other Volley
                // error gets the generic one.
                if(error instanceof TimeoutError || error instanceof NoConnectionError){
                    errorMessage = getString(R.string.all_error_internet_connection);
                }
                Toast.makeText(mContext, errorMessage,Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String,String>();
                params.put("session_token", session_token);
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    /**
     * Shows a server notice in a dialog that back and outside taps can't dismiss; only the accept
     * button, whose handler does nothing, closes it.
     */
    private void mostrarAviso(String contenido_texto){
        // A window can't be added for an activity that is closing or gone.
        if(isFinishing() || isDestroyed()){
            return;
        }
        final SpannableString forwardString = new SpannableString(contenido_texto);
        // Turns e-mail addresses, phone numbers, web URLs and map addresses in the notice into
        // clickable spans.
        Linkify.addLinks(forwardString, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.WEB_URLS | Linkify.MAP_ADDRESSES);

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        builder.setMessage(forwardString)
                .setCancelable(false)
                .setPositiveButton(R.string.principal_dialog_aceptar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // The dialog must be shown before its message view is looked up, because that view exists
        // only after show; the movement method then makes the linked spans respond to taps.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //Clickeable
        TextView message = dialog.findViewById(android.R.id.message);
        message.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Asks the server for the user's university id and stores it with
     * SessionManager.actualizarUniversidad; errors are reported with the same toasts as
     * actualizarNotificacionesPendientes.
     */
    private void obtenerUniversidad(){
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://app-server.example/acts/obtenerUniversidad.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if(!jsonObject.getBoolean("error")) {
                        // The isNull test turns a JSON null into a Java null, since org.json's
                        // getString would return the text "null" for it.
                        String universidad_id = jsonObject.isNull("universidad_id") ? null : jsonObject.getString("universidad_id");

                        SessionManager sessionManager = new SessionManager(mContext);
                        sessionManager.actualizarUniversidad(universidad_id, null);

                    } else {
                        String errorMessage = getString(R.string.principal_error_default);
                        Toast.makeText(mContext, errorMessage,Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mContext, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String errorMessage = getString(R.string.all_error_default);
                if(error instanceof TimeoutError || error instanceof NoConnectionError){
                    errorMessage = getString(R.string.all_error_internet_connection);
                }
                Toast.makeText(mContext, errorMessage,Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String,String>();
                params.put("session_token", session_token);
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(mContext).addToRequestQueue(stringRequest);
    }
}
