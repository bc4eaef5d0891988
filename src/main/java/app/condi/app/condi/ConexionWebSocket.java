/*
 * Keeps one process-wide WebSocket that several screens share. Each screen calls
 * getInstance(context).init(listener) to attach itself. init opens the socket when there is none
 * or it has closed, and otherwise swaps the listener, so only the latest caller receives events.
 * reconnect schedules mReconnectTask on a Handler with a growing delay, and cancelReconnect
 * removes that task and resets the attempt count. Within this class the status is only ever set to
 * CONNECTING. It leaves that state only through an outside setStatus call, and until then init and
 * reconnect start no new connection.
 */
package app.condi.app.condi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.util.HashMap;

/*
 * Esta clase sirve para poder utilizar la misma conexión WebSocket para varias actividades de forma
 * global. ConexionWebSocket.getInstance(context).init(listener) para instanciar la conexión en las
 * actividades con el listener que se desee
 */
public class ConexionWebSocket {

    /**
     * Only CONNECTING is assigned inside this class. CONNECT_SUCCESS and CONNECT_FAIL are set by
     * callers through setStatus.
     */
    public enum WsStatus {
        CONNECT_SUCCESS, CONNECT_FAIL, CONNECTING
    }

    private static ConexionWebSocket mInstance;
    private Context context;
    private String activityActual;

    private WebSocket ws;

    private WsStatus mStatus;
    private WebSocketAdapter mListener=null;
    /**
     * new Handler() binds to the Looper of the thread that first builds the instance, and
     * mReconnectTask runs on that thread. Building the instance on a thread without a Looper
     * throws.
     */
    private Handler mHandler=new Handler();
    private int reconnectCount=0;
    /**
     * Delays in milliseconds: at least 3 seconds and at most one minute between reconnect
     * attempts.
     */
    private long minInterval=3000;
    private long maxInterval=1*60*1000;
    /**
     * Connection timeout in milliseconds passed to createSocket.
     */
    private static final int CONNECT_TIMEOUT=5000;


    private ConexionWebSocket(Context c) {
        this.activityActual = "";
        // Only the application context is kept, because the singleton lives longer than any
        // activity that calls getInstance.
        this.context = c.getApplicationContext();
    }

    /**
     * The null check is repeated inside the lock, so two threads that both see null still create
     * only one instance.
     */
    public static ConexionWebSocket getInstance(Context context) {
        if (mInstance == null) {
            synchronized (ConexionWebSocket.class) {
                if (mInstance == null) {
                    mInstance = new ConexionWebSocket(context);
                }
            }
        }
        return mInstance;
    }

    public WebSocket getWs() {
        return ws;
    }

    /**
     * Handles three cases. With no socket, one is created. With a socket that is closed and not
     * connecting, it is replaced by a new one. With a socket that is open or still connecting, it
     * is kept and only the listener is swapped. The returned socket can be null when creation
     * fails on the first call.
     */
    public WebSocket init(WebSocketAdapter listener) {
        if (this.ws == null) {
            this.mListener = listener;
            String userAgent = System.getProperty("http.agent");

            SessionManager session = new SessionManager(this.context);
            HashMap<String, String> user = session.getUserDetails();
            String session_token = user.get("session_token");
            // The server session is identified by sending the stored session token as the
            // PHPSESSID cookie.
            String cookie = "PHPSESSID=" + session_token;
            try {
                this.ws = new WebSocketFactory()
                        .createSocket("wss://app-host.example:3000", CONNECT_TIMEOUT)
                        .addHeader("Cookie", cookie)
                        .addHeader("User-Agent", userAgent)
                        .addListener(this.mListener)
                        .connectAsynchronously();
                // The status is set only after connectAsynchronously returns without an
                // IOException. If creation fails, the previous status stays.
                setStatus(WsStatus.CONNECTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (!this.ws.isOpen() && getStatus() != WsStatus.CONNECTING) {
            this.mListener = listener;
            String userAgent = System.getProperty("http.agent");

            SessionManager session = new SessionManager(this.context);
            HashMap<String, String> user = session.getUserDetails();
            String session_token = user.get("session_token");
            String cookie = "PHPSESSID=" + session_token;
            try {
                this.ws = new WebSocketFactory()
                        .createSocket("wss://app-host.example:3000", CONNECT_TIMEOUT)
                        .addHeader("Cookie", cookie)
                        .addHeader("User-Agent", userAgent)
                        .addListener(this.mListener)
                        .connectAsynchronously();
                setStatus(WsStatus.CONNECTING);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // clearListeners removes every listener, so a screen that called init earlier stops
            // receiving events as soon as another screen calls it.
            this.ws.clearListeners();
            this.mListener = listener;
            this.ws.addListener(this.mListener);
        }
        return this.ws;
    }

    public void setStatus(WsStatus status) {
        this.mStatus = status;
    }

    public WsStatus getStatus() {
        return this.mStatus;
    }

    public String getActivityActual() {
        return activityActual;
    }

    public void setActivityActual(String activityActual) {
        this.activityActual = activityActual;
    }

    public void disconnect() {
        if(this.ws != null) {
            this.ws.disconnect();
            // Setting ws to null makes the next init build a new socket. It also makes reconnect
            // return without scheduling anything.
            this.ws = null;
        }
    }

    public void reconnect() {
        // Without a network, the attempt count is reset, so the next attempt after the network
        // returns waits only the minimum delay.
        if(!isNetConnect()) {
            reconnectCount=0;
            return;
        }
        if(this.ws == null) return;
        if(!this.ws.isOpen() && getStatus() != WsStatus.CONNECTING) {
            reconnectCount++;
            setStatus(WsStatus.CONNECTING);

            /*
             * A partir del cuarto intento la espera crece con cada intento hasta el máximo
             */
            long intervalo=minInterval;
            // Worked delays: attempts 1 to 3 wait 3000 ms, attempt 4 waits 3000×2 = 6000 ms, and
            // attempt 5 waits 9000 ms. Attempt 22 reaches 3000×20 = 60000 ms, and every later
            // attempt is capped at 60000 ms.
            if(reconnectCount > 3) {
                intervalo=minInterval*(reconnectCount-2);
                if(intervalo>maxInterval)
                    intervalo=maxInterval;
            }
            // CONNECTING is set before posting, so calls to reconnect during the wait schedule no
            // second task.
            mHandler.postDelayed(mReconnectTask, intervalo);
        }
    }
    /**
     * Replaces ws with a new socket that uses the last listener given to init. The count is not
     * reset here; only cancelReconnect or a reconnect without network resets it.
     */
    private Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            try {

                String userAgent = System.getProperty("http.agent");

                SessionManager session = new SessionManager(context);
                HashMap<String, String> user = session.getUserDetails();
                String session_token = user.get("session_token");
                String cookie = "PHPSESSID=" + session_token;

                ws = new WebSocketFactory()
                        .createSocket("wss://app-host.example:3000", CONNECT_TIMEOUT)
                        .addHeader("Cookie", cookie)
                        .addHeader("User-Agent", userAgent)
                        .addListener(mListener)
                        .connectAsynchronously();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Resets the attempt count and drops any reconnect task still waiting on the Handler. The
     * status is left unchanged.
     */
    public void cancelReconnect() {
        reconnectCount=0;
        mHandler.removeCallbacks(mReconnectTask);
    }

    /**
     * Returns false when the connectivity service or the active network is missing. It returns
     * true only for a network that is both connected and in the CONNECTED state.
     */
    public boolean isNetConnect() {
        ConnectivityManager connectivity = (ConnectivityManager)
                this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected() &&
                        info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
}
