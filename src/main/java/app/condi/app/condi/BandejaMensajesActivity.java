/*
 * Shows the message inbox as two pager pages: index 0 holds the profile chats and index 1 the
 * hidden-profile chats. It shares the app-wide WebSocket held by the ConexionWebSocket singleton.
 * onResume records this activity as current, attaches a SocketListenerChats to the socket and
 * listens for connectivity changes. The listener loads both pages on connect, forwards every
 * incoming text message to both pages and requests reconnection after errors. Leaving with Back
 * always closes the socket, while onDestroy closes it only when the recorded current activity is
 * neither a chat nor this inbox.
 */
package app.condi.app.condi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message inbox screen. It shares the app-wide WebSocket from ConexionWebSocket and shows the chat
 * list at pager index 0 and the hidden-profile chats at index 1.
 */
public class BandejaMensajesActivity extends AppCompatActivity {

    /**
     * Holds the application context, set in onCreate and passed to every singleton and preference
     * helper call in this class.
     */
    private Context context;

    /**
     * Holds the socket returned by the singleton in onResume. The connectivity receiver reads it
     * and is registered only after it has been assigned.
     */
    private WebSocket ws;
    private Snackbar snackbar;

    private SwipeRefreshLayout swipeRefreshLayout;

    private BandejaPagerAdapter pagerAdapter;

    /**
     * Reacts to connectivity broadcasts. It asks the singleton to reconnect only when the network
     * is up and the socket is not open, and it ignores broadcasts without extras.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
            if (intent == null || intent.getExtras() == null)
                return;

            if (ConexionWebSocket.getInstance(getApplicationContext()).isNetConnect() == true && !(ws.isOpen())) {
                // reconect websocket
                ConexionWebSocket.getInstance(getApplicationContext()).reconnect();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bandeja_mensajes);

        Toolbar toolbar = findViewById(R.id.bandeja_mensajes_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Configuracion de las cookies para mensajería
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()),
                CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        context = getApplicationContext();

        // Poner los numeros de las notificaciones en 0
        NotificationNumberManager notifiManager = new NotificationNumberManager(context);

        // Counters are reset only when notifications were grouped. The pending flag below is
        // cleared on every creation.
        if(notifiManager.getMensajesAgrupados()){
            // Reseteo de numeros de las notificaciones
            notifiManager.setMensajesNumero(0);
            notifiManager.setMensajesUltimoChat(null);
            notifiManager.setMensajesAgrupados(false);
        }

        // En la bandeja de mensajes no puede haber mensajes pendientes
        notifiManager.setMensajesPendientes(false);

        // Indefinite, so it stays visible after a connect error until cargarChats dismisses it.
        snackbar = Snackbar.make(findViewById(R.id.bandeja_mensajes_coordinator),
                getString(R.string.bandeja_mensajes_error_conexion), Snackbar.LENGTH_INDEFINITE);

        ViewPager viewPager = findViewById(R.id.bandeja_mensajes_viewPager);

        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();

        pagerAdapter = new BandejaPagerAdapter(getSupportFragmentManager());

        // Tras recrear la actividad el FragmentManager ya restauró las páginas, con la etiqueta
        // que les pone FragmentPagerAdapter: se usan esas y no instancias nuevas sin adjuntar.
        Fragment perfil = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.bandeja_mensajes_viewPager + ":0");
        Fragment oculto = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.bandeja_mensajes_viewPager + ":1");
        BandejaPerfilFragment bandejaPerfilFragment = perfil != null ? (BandejaPerfilFragment) perfil : new BandejaPerfilFragment();
        // The order of the addFragment calls fixes positions 0 and 1, which the rest of this class
        // casts by index.
        pagerAdapter.addFragment(bandejaPerfilFragment, (user.get("nombre")));
        pagerAdapter.addFragment(oculto != null ? oculto : new BandejaOcultoFragment(), getString(R.string.publicacion_chat_oculto));

        viewPager.setAdapter(pagerAdapter);

        swipeRefreshLayout = findViewById(R.id.bandeja_mensajes_swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Index 0 is the inbox fragment, index 1 the hidden-profile one; the visible page
                // is refreshed.
                if (viewPager.getCurrentItem() == 1) {
                    ((BandejaOcultoFragment) pagerAdapter.getItem(1)).swipRefresh(swipeRefreshLayout);
                    return;
                }
                BandejaPerfilFragment f = (BandejaPerfilFragment) pagerAdapter.getItem(0);

                f.swipRefresh(swipeRefreshLayout);
            }
        });
    }

    /**
     * Called from socket callbacks, which can arrive off the main thread, so the snackbar and
     * fragment updates are posted to the UI thread. Both pages are reloaded.
     */
    private void cargarChats(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // eliminar snackbar
                snackbar.dismiss();

                BandejaPerfilFragment f = (BandejaPerfilFragment) pagerAdapter.getItem(0);

                f.cargarChats();
                ((BandejaOcultoFragment) pagerAdapter.getItem(1)).cargarChats();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // referencia a la actividad actual
        ConexionWebSocket.getInstance(context).setActivityActual(getClass().getSimpleName());

        // Definir que el usuario actual esta en la bandeja de mensajes, entonces se utiliza
        // la aplicacion sin estar en un chat
        MyFirebaseMessagingService.setChatActualIdUsuario("");
        MyFirebaseMessagingService.setChatActualIdPublicacion("");

        ws = ConexionWebSocket.getInstance(context).getWs();

        if (ws != null) {
            // When the socket is already connected, the chats load at once; otherwise onConnected
            // loads them. init runs in both branches with a new listener.
            if (ws.isOpen() && ConexionWebSocket.getInstance(context).getStatus() == ConexionWebSocket.WsStatus.CONNECT_SUCCESS) {
                cargarChats();
            }

            ws = ConexionWebSocket.getInstance(context).init(new SocketListenerChats());
        } else {
            ws = ConexionWebSocket.getInstance(context).init(new SocketListenerChats());
        }

        //network broadcastReceiver
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Registering here is paired with unregistering in onPause. Unregistering a receiver that
        // is not registered throws IllegalArgumentException, so the two must stay paired.
        registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back always closes the shared socket, cancelling any pending reconnect first, whichever
        // activity comes next.
        ConexionWebSocket.getInstance(context).cancelReconnect();
        ConexionWebSocket.getInstance(context).disconnect();

        NotificationNumberManager m = new NotificationNumberManager(context);
        // Al salir de la bandeja de mensajes se cierra el websocket y no quedan mensajes pendientes
        m.setMensajesPendientes(false);

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        String activityActual = ConexionWebSocket.getInstance(context).getActivityActual();

        // Solo se cierra el websocket si la actividad actual no es un chat ni la bandeja de
        // mensajes, ya que estas siguen usando la conexion.
        if (!activityActual.equals(ChatMensajesActivity.class.getSimpleName())
                && !activityActual.equals(BandejaMensajesActivity.class.getSimpleName())) {
            ConexionWebSocket.getInstance(context).cancelReconnect();
            ConexionWebSocket.getInstance(context).disconnect();
        }
    }

    /**
     * The fragment and title lists are parallel: each addFragment appends to both, so index i of
     * one matches index i of the other.
     */
    public class BandejaPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public BandejaPagerAdapter(FragmentManager manager) {
            // Only the visible page reaches the resumed state; the other page stays started.
            super(manager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance instead of creating one, so the activity can cast
            // getItem results and call methods on the live pages.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    public class SocketListenerChats extends WebSocketAdapter {
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            // Loads both pages, then marks the connection successful and cancels any pending
            // reconnect.
            cargarChats();

            ConexionWebSocket.getInstance(context).setStatus(ConexionWebSocket.WsStatus.CONNECT_SUCCESS);
            ConexionWebSocket.getInstance(context).cancelReconnect();
        }

        @Override
        public void onTextMessage(WebSocket websocket, final String mensaje) {
            // Every message goes to both pages, on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BandejaPerfilFragment f = (BandejaPerfilFragment) pagerAdapter.getItem(0);

                    f.chatMensajeNuevo(mensaje);
                    ((BandejaOcultoFragment) pagerAdapter.getItem(1)).chatMensajeNuevo(mensaje);
                }
            });
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The snackbar stays up until a later successful connect reaches cargarChats.
                    snackbar.show();
                }
            });

            ConexionWebSocket.getInstance(context).setStatus(ConexionWebSocket.WsStatus.CONNECT_FAIL);
            ConexionWebSocket.getInstance(context).reconnect();
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                                   WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {

            // Any disconnect marks the connection as failed and requests a reconnect.
            ConexionWebSocket.getInstance(context).setStatus(ConexionWebSocket.WsStatus.CONNECT_FAIL);
            ConexionWebSocket.getInstance(context).reconnect();
        }
    }
}
