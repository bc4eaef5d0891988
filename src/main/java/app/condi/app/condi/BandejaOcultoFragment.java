/*
 * Shows a paged list of hidden-profile chats in a RecyclerView, fetched by POST from a backend,
 * and keeps it current from pushed messages and from the results of an opened chat. cargarChats
 * and swipRefresh reset the cursor field ultimo to "false" and call mostrarChats. When ultimo is
 * "false", mostrarChats rebuilds the list and adapter; otherwise it appends the next page. The
 * scroll listener asks for another page while verMas is true. The loading flag is raised for each
 * request and cleared in every response path, so scroll and swipe triggers are ignored while a
 * request is in flight, and a cargarChats call made before the view exists is deferred to
 * onCreateView through callCargarChats.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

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
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BandejaOcultoFragment extends Fragment {

    /**
     * Stays null until onCreateView runs; cargarChats uses that null to tell whether the views
     * exist yet.
     */
    private Context context = null;

    /**
     * Set when cargarChats runs before the view exists; onCreateView clears it before loading, so
     * the deferred load runs once.
     */
    private boolean callCargarChats = false;

    /**
     * Session values read in onCreateView; mostrarChats takes session_token, token_name and
     * token_value from here for each request.
     */
    private HashMap<String, String> user;
    private RecyclerView recycler;
    /**
     * Backing list shared with the ChatAdapter. Each first-page load replaces both list and
     * adapter, so the indices passed to notify calls refer to the adapter currently attached.
     */
    private ArrayList<Chat> itemsChat;
    /**
     * Pagination cursor sent as the "ultimo" parameter. The string "false" means start over and
     * makes mostrarChats replace the list; otherwise it holds the value the server returned with
     * the last page.
     */
    private String ultimo;
    /**
     * True while a request is in flight; scroll paging and swipe refresh do nothing until a
     * response or error listener clears it.
     */
    private boolean loading = true;
    /**
     * The server's "vermas" flag from the last page; the scroll listener fetches another page only
     * when it is true.
     */
    private boolean verMas = false;
    /**
     * Bottom indicator shown while paging; progressBarInicial is shown for a first load, and every
     * response path hides both.
     */
    private ProgressBar progressBar;
    private ProgressBar progressBarInicial;

    public BandejaOcultoFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bandeja_oculto, container, false);
        context = view.getContext();

        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        recycler = view.findViewById(R.id.bandeja_oculto_recycler);
        progressBar = view.findViewById(R.id.bandeja_oculto_progressBar);
        progressBarInicial = view.findViewById(R.id.bandeja_oculto_progressBarInicial);
        // A new view starts with no paging state and with loading false, so the first scroll or
        // swipe is accepted.
        ultimo = "false";
        loading = false;
        verMas = false;

        // Runs a load that was requested while context was still null; the flag is cleared first
        // so it fires only once.
        if (callCargarChats) {
            callCargarChats = false;
            cargarChats();
        }

        NestedScrollView nestedScrollView = view.findViewById(R.id.bandeja_oculto_nestedScrollView);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int i, int i1, int i2, int i3) {

                if (nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1) != null) {
                    // i1 is the new scrollY and i3 the old one. This fires when the view is
                    // scrolled to the bottom while moving down, e.g. with 2000 px of content in an
                    // 800 px viewport, once scrollY reaches 1200 while increasing.
                    if ((i1 >= (nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1).getMeasuredHeight() - nestedScrollView.getMeasuredHeight())) &&
                            i1 > i3) {

                        // loading prevents duplicate requests for the same page while the bottom
                        // keeps being hit, and verMas stops requests once the server reports no
                        // more pages.
                        if (!loading) {
                            if (verMas) {
                                progressBar.setVisibility(View.VISIBLE);
                                // Null means there is no swipe spinner to stop; because ultimo is
                                // not "false" here, the page is appended.
                                mostrarChats(null);
                            }
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 1 is handled here; other codes go to the superclass.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // The opened chat comes back as JSON in an extra and is rebuilt with Gson so it
                // can be matched against the list.
                String result = data.getStringExtra("com.rumind.app.rumind.CHAT_ADAPTER_ABIERTO_DATOS");

                Gson gson = new Gson();
                Chat chat = gson.fromJson(result, Chat.class);

                boolean visto = data.getBooleanExtra("com.rumind.app.rumind.CHAT_ADAPTER_VISTO", false);
                // When the chat changed, only the cursor is reset, so the next mostrarChats call
                // rebuilds the list from the first page. No reload starts here.
                if (data.getBooleanExtra("com.rumind.app.rumind.CHAT_ADAPTER_CAMBIADO", false)) {
                    ultimo = "false";
                } else if (visto) {
                    // count ends as the matching item's index because the loop breaks before
                    // incrementing it; it is only used when encontrado is true.
                    int count = 0;
                    boolean encontrado = false;

                    // Only hidden-profile chats are searched, and a row matches only when both the
                    // publication id and the user id are equal.
                    if (chat.getTipo_chat().equals("PERFIL_OCULTO")) {
                        for (Chat chatItem : itemsChat) {
                            if (chatItem.getId_publicacion_chat().equals(chat.getId_publicacion_chat())) {
                                if (chatItem.getId_usuario().equals(chat.getId_usuario())) {
                                    encontrado = true;
                                    break;
                                }
                            }
                            count++;
                        }
                    }

                    if (encontrado) {
                        // The unread count is zeroed in place, and the adapter is notified with 0
                        // as the change payload.
                        itemsChat.get(count).setNum_mensajes_pendientes(0);
                        recycler.getAdapter().notifyItemChanged(count, 0);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Entry point for a swipe refresh. While a request is pending, it only stops the spinner;
     * otherwise it restarts from the first page and passes the layout on so the response can stop
     * the spinner.
     */
    public void swipRefresh(SwipeRefreshLayout swipeRefreshLayout) {
        if (!loading) {
            ultimo = "false";
            verMas = false;
            mostrarChats(swipeRefreshLayout);
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Entry point for the initial load, and it may be called before onCreateView. In that case the
     * load is only flagged, because the progress bar and recycler do not exist yet.
     */
    public void cargarChats() {
        if (context == null) {
            callCargarChats = true;
        } else {
            ultimo = "false";
            verMas = false;
            progressBarInicial.setVisibility(View.VISIBLE);
            mostrarChats(null);
        }
    }

    /**
     * Builds and queues a POST for one page. Because a reset installs an empty list and a new
     * adapter first, the response always appends after the existing items.
     */
    private void mostrarChats(final SwipeRefreshLayout swipeRefreshLayout) {
        loading = true;

        // A reset drops old rows by swapping in a new list, adapter and layout manager rather than
        // clearing the current list.
        if (ultimo.equals("false")) {
            itemsChat = new ArrayList<Chat>();
            ChatAdapter adapter = new ChatAdapter(itemsChat, BandejaOcultoFragment.this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recycler.setLayoutManager(layoutManager);
            recycler.setAdapter(adapter);
        }

        // These are read when the request is built, and getParams later sends them as they were at
        // this moment.
        final String session_token = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://backend.example/acts/verMasChats.php",
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject respuesta = new JSONObject(response);
                            boolean error = respuesta.getBoolean("error");

                            if (!error) {

                                // The size before appending marks the start of the inserted range;
                                // with 20 rows present and 10 arriving, this becomes
                                // notifyItemRangeInserted(20, 10).
                                int indiceAnterior = itemsChat.size();
                                verMas = respuesta.getBoolean("vermas");
                                ultimo = respuesta.getString("ultimo");

                                JSONArray chats = respuesta.getJSONArray("chats");
                                for (int i = 0; i < chats.length(); i++) {
                                    JSONObject chat = chats.getJSONObject(i);
                                    // Each row is tagged PERFIL_OCULTO, which onActivityResult
                                    // checks when matching. num_mensajes arrives as a string and
                                    // is parsed with Integer.parseInt.
                                    Chat item = new Chat(
                                            chat.getString("id_chat"),
                                            "PERFIL_OCULTO",
                                            chat.getString("id_usuario"),
                                            chat.getString("foto_usuario"),
                                            chat.getString("nombre_usuario"),
                                            chat.getString("ultimo_mensaje_autor"),
                                            chat.getString("ultimo_mensaje_contenido"),
                                            chat.getString("ultimo_mensaje_fecha"),
                                            Integer.parseInt(chat.getString("num_mensajes"))
                                    );
                                    item.setId_publicacion_chat(chat.getString("id_publicacion_chat"));
                                    item.setDescripcion_chat(chat.getString("descripcion_publicacion_chat"));
                                    item.setAutor_perfil_oculto(true);

                                    itemsChat.add(item);
                                }
                                recycler.getAdapter().notifyItemRangeInserted(indiceAnterior, (itemsChat.size() - indiceAnterior));
                                // loading is cleared only after the rows are in the adapter, and
                                // that lets scroll paging resume.
                                loading = false;
                                progressBar.setVisibility(View.GONE);
                                progressBarInicial.setVisibility(View.GONE);
                                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                            } else {
                                loading = false;
                                progressBar.setVisibility(View.GONE);
                                progressBarInicial.setVisibility(View.GONE);
                                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                                // When the server reports an error, the cleanup matches the
                                // success path and a generic inbox error is shown.
                                String error_text = getString(R.string.bandeja_mensajes_error_default);
                                Toast.makeText(context, error_text, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Termina la carga como en el error de Volley
                            loading = false;
                            progressBar.setVisibility(View.GONE);
                            progressBarInicial.setVisibility(View.GONE);
                            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                            // When the reply is not valid JSON, the raw response text is shown in
                            // the toast.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        progressBarInicial.setVisibility(View.GONE);
                        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                        String error_text;
                        // Timeouts and missing connections get the connectivity message; every
                        // other Volley error gets the default one.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            error_text = getString(R.string.all_error_internet_connection);
                        } else {
                            error_text = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, error_text, Toast.LENGTH_SHORT).show();
                    }
                }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("session_token", session_token);
                params.put("mis_chats", "PERFIL_OCULTO");
                params.put("ultimo", ultimo);
                // The session supplies both the parameter name and its value.
                params.put(tokenName, tokenValue);

                return params;
            }
        };

        // The request goes to the shared queue, and Volley delivers the listeners on the main
        // thread.
        MySingletonVolley.getInstance(context).addToRequestQueue(postRequest);
    }


    /**
     * Handles a pushed JSON message, but only of type "mensaje" with tipo_chat PERFIL_OCULTO.
     * Messages with an empty author or from the current user change nothing. For any other
     * message, a row matching the publication and author moves to the top with one more unread
     * message, and if none matches, a new row with a count of 1 is inserted at the top.
     */
    public void chatMensajeNuevo(String mensaje) {
        int count = 0;

        try {
            JSONObject obj = new JSONObject(mensaje);
            if (obj.getString("type").equals("mensaje")) {
                JSONObject data = obj.getJSONObject("data");

                if (data.getString("tipo_chat").equals("PERFIL_OCULTO")) {

                    String id_conocido = data.getString("id_usuario_autor");
                    String id_publicacion_chat = data.getString("id_publicacion_chat");
                    String id_usuario_receptor = data.getString("id_usuario_receptor");
                    String foto = data.getString("foto_usuario_autor");
                    String nombre = data.getString("nombre_usuario_autor");
                    String contenido = data.getString("contenido");
                    String fecha = data.getString("fecha");

                    String descripcionChat = "";

                    // The millisecond timestamp is turned into display text before the row is
                    // built.
                    fecha = cambiarFecha(fecha);

                    if (id_conocido.equals("") || id_conocido.equals(user.get("id_usuario"))) {
                        // Si hemos enviado un mensaje o ha ocurrido alguna incidencia

                        if (!id_usuario_receptor.equals("")) {
                            if (id_usuario_receptor.equals(user.get("id_usuario"))) {
                                // No hacemos nada
                            }
                        }

                    } else {
                        // Hemos recibido un mensaje

                        for (Chat chatItem : itemsChat) {
                            if (chatItem.getId_publicacion_chat().equals(id_publicacion_chat)) {
                                if (chatItem.getId_usuario().equals(id_conocido)) {
                                    // The unread count and description are taken from the old row
                                    // before it is removed, e.g. 2 pending becomes 3 on the
                                    // replacement.
                                    int mensajes_pendientes = itemsChat.get(count).getNum_mensajes_pendientes() + 1;
                                    descripcionChat = itemsChat.get(count).getDescripcion_chat();

                                    // Removing the row and then inserting at index 0 moves the
                                    // chat to the top. Returning right afterwards stops the
                                    // for-each before it goes on over the changed list.
                                    itemsChat.remove(count);
                                    recycler.getAdapter().notifyItemRemoved(count);

                                    // The new row has an empty chat id and uses the author id both
                                    // as the user and as the last-message author.
                                    Chat item = new Chat("", "PERFIL_OCULTO", id_conocido, foto, nombre, id_conocido, contenido, fecha, mensajes_pendientes);
                                    item.setId_publicacion_chat(id_publicacion_chat);
                                    item.setDescripcion_chat(descripcionChat);
                                    item.setAutor_perfil_oculto(true);
                                    itemsChat.add(0, item);
                                    recycler.getAdapter().notifyItemInserted(0);
                                    recycler.scrollToPosition(0);

                                    return;
                                }
                            }
                            count++;
                        }

                        // The description is read from the message only when the chat is not
                        // already in the list.
                        descripcionChat = data.getString("descripcion_publicacion_chat");

                        Chat item = new Chat("", "PERFIL_OCULTO", id_conocido, foto, nombre, id_conocido, contenido, fecha, 1);
                        item.setId_publicacion_chat(id_publicacion_chat);
                        item.setDescripcion_chat(descripcionChat);
                        item.setAutor_perfil_oculto(true);
                        itemsChat.add(0, item);
                        recycler.getAdapter().notifyItemInserted(0);
                        recycler.scrollToPosition(0);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats a millisecond timestamp by its age: past a year as a full date and time, past a week
     * as day/month and time, otherwise as hours and minutes only. A non-numeric input makes
     * Long.parseLong throw NumberFormatException.
     */
    private String cambiarFecha(String fecha) {
        long timeSentInMilliSeconds = Long.parseLong(fecha);
        long currentTimeInMilliSeconds = new Date().getTime();

        // Times are in milliseconds
        long timePassed = currentTimeInMilliSeconds - timeSentInMilliSeconds;
        // A week is 604800 seconds and a year 31556926 seconds (about 365.24 days), and both are
        // converted to milliseconds as long values.
        long unaSemana = 604800L * 1000L;
        long unAño = 31556926L * 1000L;
        if (timePassed > unAño) {
            // SimpleDateFormat uses the device's default locale and time zone.
            fecha = new SimpleDateFormat("dd/MM/yyyy HH:mm")
                    .format(new Date(timeSentInMilliSeconds));
        } else if (timePassed > unaSemana) {
            fecha = new SimpleDateFormat("dd/M HH:mm")
                    .format(new Date(timeSentInMilliSeconds));
        } else {
            fecha = new SimpleDateFormat("HH:mm")
                    .format(new Date(timeSentInMilliSeconds));
        }

        return fecha;
    }

}
