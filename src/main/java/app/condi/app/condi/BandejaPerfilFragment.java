/*
 * Shows the signed-in user's chat inbox in a RecyclerView. The inbox is loaded page by page from
 * the server and updated in place by pushed messages. cargarChats, swipRefresh and the scroll
 * listener all lead into mostrarChats, which posts the cursor held in ultimo and appends the chats
 * that come back. The reply's "ultimo" and "vermas" fields decide where the next page starts and
 * whether another page exists, and the loading flag stops a second request while one is in flight.
 * chatMensajeNuevo and onActivityResult edit itemsChat directly and notify the adapter, so both
 * rely on a first page having built the list.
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

public class BandejaPerfilFragment extends Fragment {

    /**
     * Null until onCreateView runs; cargarChats uses this to tell whether the views exist yet.
     */
    private Context context = null;
    /**
     * Session details, read once in onCreateView; mostrarChats takes its tokens from here, and
     * chatMensajeNuevo compares the receiver id with "id_usuario".
     */
    private HashMap<String, String> user;

    private RecyclerView recycler;
    /**
     * Backing list shared with the ChatAdapter; it is replaced by a new list and a new adapter
     * whenever a load starts from the first page.
     */
    private ArrayList<Chat> itemsChat;

    /**
     * Set when cargarChats is called before the view exists, so that onCreateView runs the
     * deferred load.
     */
    private boolean callCargarChats = false;

    /**
     * Shown while a further page loads from scrolling, while progressBarInicial covers the first
     * load started by cargarChats; every reply and every error hides both.
     */
    private ProgressBar progressBar;
    private ProgressBar progressBarInicial;
    /**
     * Paging cursor sent to the server; the string "false" means start from the first page and
     * rebuild the list, and any other value is whatever the last reply returned in "ultimo".
     */
    private String ultimo;
    /**
     * True when the last reply said more chats remain; the scroll listener asks for another page
     * only while this holds.
     */
    private boolean verMas;
    /**
     * True from the start of mostrarChats until its reply or error arrives; it blocks overlapping
     * loads from scrolling and from swipe refresh.
     */
    private boolean loading = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Definir vistas
        View view = inflater.inflate(R.layout.fragment_bandeja_perfil, container, false);

        // Definir contexto
        context = view.getContext();

        // Obtener datos del usuario
        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();

        // Definir vistas
        recycler = view.findViewById(R.id.bandeja_perfil_recycler);
        progressBar = view.findViewById(R.id.bandeja_perfil_progressBar);
        progressBarInicial = view.findViewById(R.id.bandeja_perfil_progressBarInicial);
        // Each new view starts unpaged and idle, so a recreated view does not inherit a cursor or
        // a loading flag from the old one.
        ultimo = "false";
        loading = false;
        verMas = false;

        // Comprobar si se tiene que cargar los datos del fragment
        if (callCargarChats) {
            callCargarChats = false;
            cargarChats();
        }

        // Scroll listener
        NestedScrollView nestedScrollView = view.findViewById(R.id.usuario_nestedScrollView);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child of the scroll view is the content, so reaching the bottom means
                // scrollY is at least the content height minus the viewport height. Example: with
                // 2000 px of content and an 800 px viewport, any downward scroll at 1200 or beyond
                // asks for the next page.
                if (v.getChildAt(v.getChildCount() - 1) != null) {
                    if ((scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight())) && scrollY > oldScrollY) {
                        // Avisar que se está cargando los chats
                        if (!loading && verMas) {
                            progressBar.setVisibility(View.VISIBLE);
                            // ultimo is not reset here, so mostrarChats appends to the current
                            // list instead of rebuilding it.
                            mostrarChats(null);
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries the result of an opened chat: the chat as JSON, plus flags saying
        // whether it was seen or its state changed.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // Convertir de JSON a objeto
                String retorno = data.getStringExtra("com.rumind.app.rumind.CHAT_ADAPTER_ABIERTO_DATOS");
                Chat chatAbierto = new Gson().fromJson(retorno, Chat.class);
                // Comprobar la acción realizada
                boolean visto = data.getBooleanExtra("com.rumind.app.rumind.CHAT_ADAPTER_VISTO", false);
                boolean desbloquea = data.getBooleanExtra("com.rumind.app.rumind.CHAT_ADAPTER_CAMBIADO", false);
                // Only the cursor is reset here; the next mostrarChats call starts again from the
                // first page and replaces the list.
                if (desbloquea) {
                    ultimo = "false";
                } else if (visto) {
                    // Buscar id chat
                    boolean encontrado = false;
                    int index = 0;
                    // Normal chats are keyed by the other user's id and other chat types by their
                    // publication id, matching how mostrarChats builds them. If no row matches,
                    // index ends at the list size and nothing changes.
                    if (chatAbierto.getTipo_chat().equals("NORMAL")) {
                        for (Chat chat : itemsChat) {
                            if (chat.getId_usuario().equals(chatAbierto.getId_usuario())) {
                                encontrado = true;
                                break;
                            }
                            index++;
                        }
                    } else {
                        for (Chat chat : itemsChat) {
                            if (chat.getId_publicacion_chat().equals(chatAbierto.getId_publicacion_chat())) {
                                encontrado = true;
                                break;
                            }
                            index++;
                        }
                    }
                    if (encontrado) {
                        itemsChat.get(index).setNum_mensajes_pendientes(0);
                        // The payload 0 marks this as a partial update of the same row, not a full
                        // rebind.
                        recycler.getAdapter().notifyItemChanged(index, 0);
                    }
                }
            }

        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pull-to-refresh entry point that restarts from the first page. While a load is already in
     * flight, only the spinner is stopped and no second request is sent.
     */
    public void swipRefresh(final SwipeRefreshLayout swipeRefreshLayout) {
        if (!loading) {
            ultimo = "false";
            verMas = false;
            mostrarChats(swipeRefreshLayout);

        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Public entry point for loading the first page. It can be called before the view exists, in
     * which case the load is deferred to onCreateView.
     */
    public void cargarChats() {
        if (context == null)
            callCargarChats = true;
        else {
            ultimo = "false";
            verMas = false;
            progressBarInicial.setVisibility(View.VISIBLE);
            mostrarChats(null);
        }
    }

    /* Mostrar la lista de chats */
    private void mostrarChats(final SwipeRefreshLayout swipeRefreshLayout) {
        // Avisar que se está cargando los chats
        loading = true;

        // A first-page load discards earlier rows by giving the recycler a fresh list and adapter,
        // so a refresh never mixes old and new pages.
        if (ultimo.equals("false")) {
            // Inicializar lista de chats
            itemsChat = new ArrayList<>();
            ChatAdapter adapter = new ChatAdapter(itemsChat, BandejaPerfilFragment.this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recycler.setLayoutManager(layoutManager);
            recycler.setAdapter(adapter);
        }

        // Obtener datos del usuario
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        // Mostrar lista chats
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://condi.app/acts/verMasChats.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (!jsonObject.getBoolean("error")) {
                        // Size before appending, so the insert notice covers only the new rows:
                        // with 20 rows and 10 returned chats, it reports 10 items inserted at
                        // position 20.
                        int position = itemsChat.size();
                        // Ver más chats?
                        verMas = jsonObject.getBoolean("vermas");
                        // Último chat mostrado
                        ultimo = jsonObject.getString("ultimo");
                        // Obtener array de JSONS
                        JSONArray chats = jsonObject.getJSONArray("chats");
                        for (int i = 0; i < chats.length(); i++) {
                            JSONObject chat = chats.getJSONObject(i);
                            String tipo_chat = chat.getString("tipo_chat");
                            Chat chatTemporal;
                            // Normal chats carry the other user's id, photo and name; other types
                            // leave those empty and carry the publication id and description that
                            // onActivityResult and chatMensajeNuevo match on.
                            if (tipo_chat.equals("NORMAL")) {
                                // num_mensajes arrives as a string and becomes the chat's
                                // pending-message count.
                                chatTemporal = new Chat(chat.getString("id_chat"), chat.getString("tipo_chat"), chat.getString("id_usuario"), chat.getString("foto_usuario"), chat.getString("nombre_usuario"), chat.getString("ultimo_mensaje_autor"), chat.getString("ultimo_mensaje_contenido"), chat.getString("ultimo_mensaje_fecha"), Integer.parseInt(chat.getString("num_mensajes")));
                            } else {
                                chatTemporal = new Chat(chat.getString("id_chat"), chat.getString("tipo_chat"), "", "", "", chat.getString("ultimo_mensaje_autor"), chat.getString("ultimo_mensaje_contenido"), chat.getString("ultimo_mensaje_fecha"), Integer.parseInt(chat.getString("num_mensajes")));
                                chatTemporal.setId_publicacion_chat(chat.getString("id_publicacion_chat"));
                                chatTemporal.setDescripcion_chat(chat.getString("descripcion_publicacion_chat"));
                            }
                            itemsChat.add(chatTemporal);
                        }
                        recycler.getAdapter().notifyItemRangeInserted(position, itemsChat.size() - position);

                        // Avisar que se ha terminado de cargar los chats
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        progressBarInicial.setVisibility(View.GONE);
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                    } else {
                        // Avisar que se ha terminado de cargar los chats
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                        progressBarInicial.setVisibility(View.GONE);
                        // Apagar la animación de carga
                        if (swipeRefreshLayout != null)
                            swipeRefreshLayout.setRefreshing(false);
                        // Definir el string que se va a mostrar de error
                        String mensajeError = getString(R.string.bandeja_mensajes_error_default);
                        Toast.makeText(BandejaPerfilFragment.this.context, mensajeError, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Avisar que se ha terminado de cargar los chats, como en el error de Volley
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    progressBarInicial.setVisibility(View.GONE);
                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setRefreshing(false);
                    // A reply that is not valid JSON is shown raw in the toast, after the same
                    // reset, so loading does not stay true.
                    Toast.makeText(BandejaPerfilFragment.this.context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Avisar que se ha terminado de cargar los chats
                loading = false;
                progressBar.setVisibility(View.GONE);
                progressBarInicial.setVisibility(View.GONE);
                // Apagar la animación de carga
                if (swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                // Definir el string que se va a mostrar de error
                String mensajeError;
                // Timeouts and missing connections get a connectivity message; every other Volley
                // failure gets the generic one.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeError = getString(R.string.all_error_internet_connection);
                } else {
                    mensajeError = getString(R.string.all_error_default);
                }
                Toast.makeText(BandejaPerfilFragment.this.context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("mis_chats", "NORMAL");
                params.put("ultimo", ultimo);
                // Both the key and the value of this entry come from the stored session, so the
                // field name is not fixed in this class.
                params.put(token_name, token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /* Sea recibido nuevo mensaje */
    public void chatMensajeNuevo(String jsonObjetoMensaje) {
        // Obtener mensaje
        try {
            // Applies a pushed message to the inbox without reloading: the matching chat moves to
            // the top with one more pending message. Payloads whose type is not "mensaje" are
            // ignored, and a JSON parse failure is only logged.
            JSONObject jsonObject = new JSONObject(jsonObjetoMensaje);
            // Comprobar si es una notificación de mensaje
            if (jsonObject.getString("type").equals("mensaje")) {
                JSONObject data = jsonObject.getJSONObject("data");
                // Definir chat mensaje
                String tipo_chat = data.getString("tipo_chat");
                // Si es chat normal
                if (tipo_chat.equals("NORMAL")) {
                    String id_usuario_autor = data.getString("id_usuario_autor");
                    String id_usuario_receptor = data.getString("id_usuario_receptor");
                    String foto_usuario_autor = data.getString("foto_usuario_autor");
                    String nombre_usuario_autor = data.getString("nombre_usuario_autor");
                    String contenido = data.getString("contenido");
                    String fecha = cambiarFecha(data.getString("fecha"));
                        // Actualizar chat ventana normal
                        if (id_usuario_receptor.equals(user.get("id_usuario"))) {
                            boolean encontrado = false;
                            int position = 0;
                            int num_mensajes = 1;
                            // Looks up the sender's chat; if it is absent, num_mensajes stays 1
                            // and a new row appears.
                            for (Chat chat : itemsChat) {
                                if (chat.getId_usuario().equals(id_usuario_autor)) {
                                    encontrado = true;
                                    break;
                                }
                                position++;
                            }
                            // The old row is removed and a fresh one inserted at the top, carrying
                            // its count forward: a chat at position 3 with 2 pending leaves
                            // position 3 and comes back at position 0 with 3.
                            if (encontrado) {
                                num_mensajes = itemsChat.get(position).getNum_mensajes_pendientes() + 1;
                                // Eliminar chat si estaba en la lista
                                itemsChat.remove(position);
                                recycler.getAdapter().notifyItemRemoved(position);
                            }
                            // Agregar chat en posicion 0
                            Chat chat = new Chat("", tipo_chat, id_usuario_autor, foto_usuario_autor, nombre_usuario_autor, id_usuario_autor, contenido, fecha, num_mensajes);
                            // Agregar chat en la lista
                            itemsChat.add(0, chat);
                            recycler.getAdapter().notifyItemInserted(0);
                            // Scrolls so the updated chat is visible at the top.
                            recycler.scrollToPosition(0);
                        }
                // Si es chat perfil oculto
                } else if (tipo_chat.equals("PERFIL_OCULTO")) {
                    String id_publicacion_chat = data.getString("id_publicacion_chat");
                    String id_usuario_receptor = data.getString("id_usuario_receptor");
                    String descripcion_publicacion_chat = data.getString("descripcion_publicacion_chat");
                    String contenido = data.getString("contenido");
                    String fecha = cambiarFecha(data.getString("fecha"));
                        // Actualizar chat ventana normal. Only a hidden author's message belongs
                        // here: one from a known user is to my own hidden topic, on the second page.
                        if (id_usuario_receptor.equals(user.get("id_usuario")) && data.getString("id_usuario_autor").equals("")) {
                            boolean encontrado = false;
                            int position = 0;
                            int num_mensajes = 1;
                            for (Chat chat : itemsChat) {
                                // Hidden-profile chats have no user to match on, so the
                                // publication id identifies the row.
                                if (chat.getId_publicacion_chat().equals(id_publicacion_chat)) {
                                    encontrado = true;
                                    break;
                                }
                                position++;
                            }
                            if (encontrado) {
                                num_mensajes = itemsChat.get(position).getNum_mensajes_pendientes() + 1;
                                // Eliminar chat si estaba en la lista
                                itemsChat.remove(position);
                                recycler.getAdapter().notifyItemRemoved(position);
                            }
                            // Agregar chat en posicion 0
                            Chat chat = new Chat("", tipo_chat, "", "", "", "", contenido, fecha, num_mensajes);
                            chat.setId_publicacion_chat(id_publicacion_chat);
                            chat.setDescripcion_chat(descripcion_publicacion_chat);
                            // Agregar chat en la lista
                            itemsChat.add(0, chat);
                            recycler.getAdapter().notifyItemInserted(0);
                            recycler.scrollToPosition(0);
                        }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* Transformar la fecha a un formato más entendible */
    static String cambiarFecha(String fecha) {
        // Mensaje
        long timeSentInMilliSeconds = Long.parseLong(fecha);
        // Fecha actual
        long currentTimeInMilliSeconds = new Date().getTime();
        // Segundos de diferencia
        long diff = (currentTimeInMilliSeconds - timeSentInMilliSeconds) / 1000;

        // Segundos de un año
        long yearInSeconds = 31556926;
        // Segundos de una semana
        long weekInSeconds = 604800;

        // Nueva fecha
        String newDate;

        // Si tiene mas de un año, mostrar el año entero
        if (diff > yearInSeconds) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            newDate = simpleDateFormat.format(new Date(timeSentInMilliSeconds));
        }
        // Si tiene más de una semana
        else if (diff > weekInSeconds) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/M HH:mm");
            newDate = simpleDateFormat.format(new Date(timeSentInMilliSeconds));
        }
        // Si es menor a una semana
        else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            newDate = simpleDateFormat.format(new Date(timeSentInMilliSeconds));
        }

        // Devolver nueva fecha transformada
        return newDate;
    }
}
