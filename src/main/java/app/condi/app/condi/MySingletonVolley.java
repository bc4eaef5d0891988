package app.condi.app.condi;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/*
 * Una sola cola de Volley para toda la aplicacion. Se crea con el contexto de la aplicacion, asi
 * ninguna actividad queda retenida. Usa la pila HTTP por defecto (HttpURLConnection), a la que se
 * aplica el CookieHandler que instalan las actividades.
 */
public class MySingletonVolley {

    private static MySingletonVolley mInstance;
    private final RequestQueue requestQueue;

    private MySingletonVolley(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static MySingletonVolley getInstance(Context context) {
        if (mInstance == null) {
            synchronized (MySingletonVolley.class) {
                if (mInstance == null) {
                    mInstance = new MySingletonVolley(context);
                }
            }
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
