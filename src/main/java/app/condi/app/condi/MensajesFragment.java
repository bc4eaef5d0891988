/*
 * Shows a paged feed of chat posts for the user's interests, a horizontal strip of those interests
 * and a badge for pending messages. On creation it reads the session: with no stored interests it
 * forces the interest dialog, otherwise it loads the first page. Pages arrive by POST and are
 * appended to one list that mixes post objects with string markers, with more pages loading at the
 * scroll bottom and pull-to-refresh restarting from page one. The loading flag, the ultimo cursor
 * and verMas are shared by the callbacks and gate each new request.
 */
package app.condi.app.condi;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MensajesFragment extends Fragment{

    /**
     * Taken from the inflated view in onCreateView, and used by every later request, manager and
     * toast, so nothing that needs it may run before onCreateView.
     */
    private Context context;
    /**
     * Stays null until onCreateOptionsMenu finds the badge in the menu's action view, which is why
     * every use checks for null first.
     */
    private View mensajesBadge = null;
    /**
     * Session details read once in onCreateView; the requests use its session_token, token_name
     * and token_value entries.
     */
    private HashMap<String, String> user;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recycler;
    private ProgressBar progressBar;
    /**
     * loading is true while a feed request is in flight and blocks scroll paging, refresh and
     * reloads; verMas holds the server's answer on whether another page exists.
     */
    private boolean loading, verMas;
    /**
     * The string "false" marks the first page: mostrarPublicacionChats then builds a fresh list
     * and adapter. Any other value is the cursor the server returned, which is sent back to get
     * the next page.
     */
    private String ultimo;
    /**
     * Holds PublicacionChat objects plus the string markers "CARGANDO" (spinner row), "VACIO" (no
     * posts) and "FIN" (end of feed), and the adapter renders it directly.
     */
    private ArrayList<Object> itemsPublicacionChat;

    private RecyclerView recyclerIntereses;

    //<editor-fold desc="BroadcastReceiver">
    //--------------------------------------------------------
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either extra, when true, only shows the badge; a false value leaves it as it is, and
            // hiding it again happens only in onResume or when the menu is rebuilt.
            if(intent.hasExtra("app.condi.app.condi.FIREBASE_MENSAJES_NUEVOS")) {
                if (intent.getBooleanExtra("app.condi.app.condi.FIREBASE_MENSAJES_NUEVOS", false)) {
                    //Notificación
                    if(mensajesBadge != null) {
                        mensajesBadge.setVisibility(View.VISIBLE);
                    }
                }
            }else if(intent.hasExtra("com.rumind.app.rumind.PRINCIPAL_ACTIVITY_MENSAJES_NUEVOS")) {
                if (intent.getBooleanExtra("com.rumind.app.rumind.PRINCIPAL_ACTIVITY_MENSAJES_NUEVOS", false)) {
                    //Notificación
                    if(mensajesBadge != null) {
                        mensajesBadge.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    //</editor-fold>

    //<editor-fold desc="Fragment Methods">
    //--------------------------------------------------------
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_mensajes, container, false);

        //<editor-fold desc="Toolbar">
        //--------------------------------------------------------
        //Setear toolbar
        setHasOptionsMenu(true); //Poner o quitar el menú al toolbar
        // The toolbar inside this fragment's layout replaces the host activity's action bar, so
        // the host must be an AppCompatActivity.
        Toolbar toolbar = v.findViewById(R.id.mensajes_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        //Título del toolbar
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.mensajes_title));
        //</editor-fold>
        //--------------------------------------------------------
        context = v.getContext();
        //--------------------------------------------------------
        SessionManager sessionManager = new SessionManager(context);
        user = sessionManager.getUserDetails();
        //--------------------------------------------------------

        //Recycler
        //--------------------------------------------------------
        recycler = v.findViewById(R.id.mensajes_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(layoutManager);
        //--------------------------------------------------------
        ArrayList<String> intereses = sessionManager.getIntereses();
        // With no interests saved the dialog opens straight away and the first page is not
        // requested here; saving interests later reloads the feed through enviarInteresesNuevos.
        if(intereses.size() == 0) {
            crearDialogIntereses(null);
        }

        //<editor-fold desc="Intereses">
        //--------------------------------------------------------

        //Recycler de interes
        //--------------------------------------------------------
        recyclerIntereses = v.findViewById(R.id.mensajes_recyclerView_intereses);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerIntereses.setLayoutManager(layoutManager2);
        // The strip is built even when the list is empty, so it then holds only the trailing edit
        // entry.
        actualizarCambioInteres(intereses);
        //</editor-fold>

        //<editor-fold desc="Mostrar temas">
        //--------------------------------------------------------
        ultimo = "false";
        //--------------------------------------------------------
        loading = false;
        //--------------------------------------------------------
        verMas = false;
        //--------------------------------------------------------
        if(intereses.size() > 0) {
            //Imprimir publicaciones
            mostrarPublicacionChats();
        }
        //</editor-fold>

        //<editor-fold desc="Cargar temas">
        //Listener para detectar el scroll
        //--------------------------------------------------------
        NestedScrollView nestedScrollView = v.findViewById(R.id.mensajes_nestedScrollView);
        // Paging fires only when scrolling down and the bottom is reached: with a content height
        // of 2000 px and a viewport of 800 px, any scrollY of 1200 or more qualifies.
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The last child is the scroll content; the null check skips the rare case where
                // the view has no children yet.
                if(v.getChildAt(v.getChildCount() - 1) != null) {
                    //Llegó al último elemento
                    if (scrollY >= (v.getChildAt(v.getChildCount() - 1).getMeasuredHeight() - v.getMeasuredHeight()) &&
                            scrollY > oldScrollY) {
                        //Se terminó de cargar todos los elementos
                        if (!loading) {
                            //Cargar información adicional
                            if (verMas) {
                                mostrarPublicacionChats();
                            }
                        }
                    }
                }
            }
        });
        //--------------------------------------------------------
        swipeRefreshLayout = v.findViewById(R.id.mensajes_swipeRefresh);
        // A refresh during a load is dropped and its spinner stopped at once; otherwise the
        // spinner keeps turning until removerCargando stops it at the end of the request.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!loading) {
                    //Cargar temas
                    recargarTemas();
                }else {
                    //Proceso de pull to refresh cancelado
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        //</editor-fold>

        //Btn crear
        //--------------------------------------------------------
        Button btnCrear = v.findViewById(R.id.mensajes_btn_crear);
        btnCrear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), PublicarChatFeedActivity.class);
                startActivity(i);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the badge from the stored pending flag each time the fragment comes back,
        // because broadcasts sent while paused were not received.
        if(mensajesBadge != null) {
            NotificationNumberManager notificationNumberManager = new NotificationNumberManager(context);
            if (notificationNumberManager.getMensajesPendientes()) {
                mensajesBadge.setVisibility(View.VISIBLE);
            } else {
                mensajesBadge.setVisibility(View.GONE);
            }
        }
        //Registrar broadcast
        IntentFilter filter = new IntentFilter("app.condi.app.condi.FIREBASE_BROADCAST_MENSAJES");
        // The receiver is registered for these two actions, and onReceive tells the sources apart
        // by extra key, not by action.
        filter.addAction("com.rumind.app.rumind.PRINCIPAL_ACTIVITY_BROADCAST_MENSAJES");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here matches the registration in onResume, so the receiver is never
        // registered twice and never outlives the visible fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    /* Menu methods ---------- ---------- ---------- ---------- ---------- */
    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mensajes, menu);

        //Encontrar menu que se hará visible
        final MenuItem itemBandeja = menu.findItem(R.id.mensajes_menu_bandeja);
        // A custom action view does not pass its clicks to the menu item, so the listener below
        // forwards them to onOptionsItemSelected by hand.
        View actionView = itemBandeja.getActionView();
        if(actionView != null) {
            mensajesBadge = actionView.findViewById(R.id.mensajes_badge);

            NotificationNumberManager notificationNumberManager = new NotificationNumberManager(context);
            if (notificationNumberManager.getMensajesPendientes()) {
                mensajesBadge.setVisibility(View.VISIBLE);
            } else {
                mensajesBadge.setVisibility(View.GONE);
            }

            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOptionsItemSelected(itemBandeja);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            case R.id.mensajes_menu_bandeja:
                //Ir a la bandeja de mensajes
                Intent bandeja = new Intent(context, BandejaMensajesActivity.class);
                startActivity(bandeja);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Intereses">
    //Actualizar intereses
    //--------------------------------------------------------
    private void actualizarCambioInteres(ArrayList<String> idIntereses) {
        //Recuperar logos
        InteresesManager interesesManager = new InteresesManager(context);
        // Builds one strip entry per saved interest id with its logo, then appends one entry with
        // a null id and the edit icon; every entry opens the same dialog.
        ArrayList<CambioInteres> items = new ArrayList<>();
        for(String idInteres : idIntereses) {
            items.add(new CambioInteres(idInteres, interesesManager.getLogo(idInteres)));
        }
        items.add(new CambioInteres(null, R.drawable.ic_edit_purple_24dp));
        //Actualizar lista
        CambioInteresAdapter cambioInteresAdapter = new CambioInteresAdapter(items,
                new CambioInteresAdapter.OnClickInteres() {
                    @Override
                    public void cambiarIntereses(CardView cardView) {
                        crearDialogIntereses(cardView);
                    }
                });
        recyclerIntereses.setAdapter(cambioInteresAdapter);
    }

    /**
     * cardView is the strip card that was tapped, or null when the dialog opens by itself at
     * start; the card is enabled again once the dialog shows.
     */
    private void crearDialogIntereses(CardView cardView) {
        //Crear recycler
        //--------------------------------------------------------
        final ArrayList<Interes> itemsInteres = new ArrayList<>();

        InteresesManager interesesManager = new InteresesManager(context);
        ArrayList<String> idIntereses = interesesManager.getIdIntereses();
        HashMap<String, String> nombreIntereses = interesesManager.getIntereses();
        HashMap<String, String> descripcionIntereses = interesesManager.getDescripciones();
        ArrayList<String> user_intereses = new SessionManager(context).getIntereses();
        // Lists every known interest in the manager's order and pre-checks those already in the
        // session, so the dialog starts from the user's current choice.
        for(String idInteres : idIntereses) {
            if(user_intereses.contains(idInteres)) {
                //Está marcado
                itemsInteres.add(new Interes(idInteres, interesesManager.getLogo(idInteres),
                        nombreIntereses.get(idInteres), descripcionIntereses.get(idInteres), true));
            }else {
                //No está marcado
                itemsInteres.add(new Interes(idInteres, interesesManager.getLogo(idInteres),
                        nombreIntereses.get(idInteres), descripcionIntereses.get(idInteres), false));
            }
        }
        //--------------------------------------------------------
        //Crear dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //Setear vista
        View view = getLayoutInflater().inflate(R.layout.dialog_intereses, null);
        builder.setView(view);
        //--------------------------------------------------------
        TextView tv1 = view.findViewById(R.id.dialog_intereses_tv1);
        // On a first pick, cancelling with back leaves the screen through the host's back
        // handling, and in the matching check below a tap outside does not cancel the dialog.
        if(user_intereses.size() == 0) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The fragment may already be detached when the cancel arrives, and
                    // getActivity would then be null.
                    if(!isAdded()) return;
                    //Cerrar actividad
                    getActivity().onBackPressed();
                }
            });
            //--------------------------------------------------------
            tv1.setText(R.string.mensajes_dialog_intereses_tv);
        }else {
            tv1.setText(R.string.mensajes_dialog_intereses_tv);
        }
        //--------------------------------------------------------
        RecyclerView recycler = view.findViewById(R.id.dialog_intereses_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        InteresAdapter interesAdapter = new InteresAdapter(itemsInteres);
        recycler.setAdapter(interesAdapter);

        //Btn Ok --------------
        builder.setPositiveButton(R.string.mensajes_dialog_intereses_aceptar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog alertDialog = builder.create();
        if(user_intereses.size() == 0) {
            alertDialog.setCanceledOnTouchOutside(false);
        }

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                //Setear cardView como usable de nuevo
                if(cardView != null) {
                    cardView.setEnabled(true);
                }
            }
        });

        // show must come before getButton, because the dialog's buttons exist only once it has
        // been shown.
        alertDialog.show();

        //Color del Btn Ok
        //--------------------------------------------------------
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setTextColor(getResources().getColor(R.color.azulClaro));

        //Detectar Btn Ok
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Cantidad de intereses marcados
                ArrayList<String> interesesMarcados = new ArrayList<>();
                for(int i = 0; i < itemsInteres.size(); i++) {
                    Interes interesMarcado = itemsInteres.get(i);
                    if(interesMarcado.isChecked()) {
                        interesesMarcados.add(interesMarcado.getId_interes());
                    }
                }
                //Mínimo alcanzado
                if(interesesMarcados.size() >= 2) {
                    //Máximo no superado
                    if(interesesMarcados.size() <= 8) {
                        // Disabling the button stops a second tap from sending a duplicate
                        // request; every response path of enviarInteresesNuevos enables it again.
                        if(okButton.isEnabled()) {
                            okButton.setEnabled(false);
                            enviarInteresesNuevos(interesesMarcados, alertDialog);
                        }
                    }else {
                        Toast.makeText(context, R.string.mensajes_dialog_intereses_error_maximo,
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(context, R.string.mensajes_dialog_intereses_error_minimo,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void enviarInteresesNuevos(final ArrayList<String> idIntereses, final AlertDialog alertDialog) {
        final Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

        //Obtener json de los intereses seleccionados
        Gson gson = new Gson();
        // Gson turns the id list into a JSON array string, so ids "3" and "7" are sent as
        // ["3","7"] in one form field.
        String interesesJson = gson.toJson(idIntereses);

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/acts/cambiarIntereses.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if(!isAdded()) return;
                            //--------------------------------------------------------
                            JSONObject jsonObject = new JSONObject(response);

                            // On success the new ids are saved before the strip is rebuilt and the
                            // feed reloaded, so the reload request already runs against the
                            // updated session.
                            if(!jsonObject.getBoolean("error")) {
                                alertDialog.dismiss();
                                okButton.setEnabled(true);
                                //Actualizar sessionManager y recargar temas
                                SessionManager sessionManager = new SessionManager(context);
                                sessionManager.actualizarIntereses(idIntereses);
                                //--------------------------------------------------------
                                actualizarCambioInteres(idIntereses);
                                recargarTemas();
                            }else {
                                // cancel is used here rather than dismiss, so on a first pick the
                                // cancel listener runs too and the screen is left.
                                alertDialog.cancel();
                                okButton.setEnabled(true);
                                String error = getString(R.string.mensajes_error_default);
                                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                            okButton.setEnabled(true);
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()) return;
                //--------------------------------------------------------
                okButton.setEnabled(true);
                //--------------------------------------------------------
                String error_string;
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error_string = getString(R.string.all_error_internet_connection);
                }else {
                    error_string = getString(R.string.all_error_default);
                }
                Toast.makeText(context, error_string, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("intereses", interesesJson);
                // The extra field's key comes from the session's token_name and its value from
                // token_value.
                params.put(token_name, token_value);

                return params;
            }
        };

        // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier; the feed request below keeps the queue's default policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
    //</editor-fold>

    //<editor-fold desc="Mostrar temas">
    //--------------------------------------------------------
    //Recargar mismos temas
    private void recargarTemas() {
        // Ignored while a request is in flight; otherwise it resets the cursor to "false" so the
        // next load rebuilds the list from the first page.
        if(!loading) {
            ultimo = "false";
            verMas = false;
            mostrarPublicacionChats();
        }
    }
    //--------------------------------------------------------
    //Mostrar temas
    private void mostrarPublicacionChats() {
        // Set before anything else and cleared in every response path that reaches the fragment,
        // which keeps scroll paging and refresh from starting a second request.
        loading =  true; //Se está cargando información adicional

        //Recyclerview de publicaciones
        if(ultimo.equals("false")) {
            itemsPublicacionChat = new ArrayList<>();
            PublicacionChatAdapter recyclerAdapter = new PublicacionChatAdapter(itemsPublicacionChat, getActivity());
            recycler.setAdapter(recyclerAdapter);
        }
        // The spinner row is added before the request, and its index is kept so the response
        // removes exactly that row.
        final int position = agregarCargando();

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.example/acts/verTemasExplorar.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        if(!isAdded()) return;
                        //--------------------------------------------------------
                        JSONObject jsonObject = new JSONObject(response);
                        if (!jsonObject.getBoolean("error")) {
                            // New posts are appended after the spinner row, so the inserted range
                            // starts at the current size, which still counts the spinner.
                            int inicio = itemsPublicacionChat.size();
                            //vermas
                            verMas = jsonObject.getBoolean("vermas");
                            //ultimo
                            ultimo = jsonObject.getString("ultimo");
                            //Llenar tabla
                            JSONArray jsonArrayChats = jsonObject.getJSONArray("publicaciones_chats");
                            for (int i = 0; i < jsonArrayChats.length(); i++) {
                                JSONObject publicacion_chat = jsonArrayChats.getJSONObject(i);
                                //Atributos
                                String tipo_chat = publicacion_chat.getString("tipo_chat");
                                //Atributos autor
                                JSONObject autor_Chat = publicacion_chat.getJSONObject("autor_chat");

                                String id_usuario = autor_Chat.getString("id_usuario");
                                String nombre_usuario = autor_Chat.getString("nombre_usuario");
                                String foto_usuario = autor_Chat.getString("foto_usuario");
                                //💜💜💜💜💜 Crear objeto
                                PublicacionChat publicacionChat;
                                publicacionChat = new PublicacionChat(
                                        tipo_chat,
                                        publicacion_chat.getString("id_publicacion_chat"),
                                        id_usuario,
                                        foto_usuario,
                                        nombre_usuario,
                                        publicacion_chat.getString("descripcion_chat"),
                                        publicacion_chat.getString("fecha_chat"),
                                        publicacion_chat.getString("id_interes"),
                                        publicacion_chat.getBoolean("autor")
                                );

                                // Only GRUPO_NORMAL posts carry a grupo object, so its state and
                                // chat id are read for that type alone.
                                if(tipo_chat.equals("GRUPO_NORMAL")) {
                                    JSONObject grupo = publicacion_chat.getJSONObject("grupo");
                                    publicacionChat.setGrupo_estado(grupo.getString("estado"));
                                    publicacionChat.setGrupo_chat_id(grupo.getString("chat_id"));
                                }
                                itemsPublicacionChat.add(publicacionChat);
                            }
                            //Notificar adapter
                            recycler.getAdapter().notifyItemRangeInserted(inicio,
                                    itemsPublicacionChat.size() - inicio);

                            // Cleared before the markers and the fill-up check, so the recursive
                            // call below is not blocked by its own flag.
                            loading = false;
                            //En caso de no tener más información para mostrar
                            if(!verMas) {
                                // A size of 1 means the list holds only the spinner, so the feed
                                // is empty and VACIO is added; otherwise FIN. First page with no
                                // posts: [CARGANDO, VACIO], and after removal just [VACIO].
                                if(itemsPublicacionChat.size() == 1) {
                                    itemsPublicacionChat.add("VACIO");
                                }else {
                                    itemsPublicacionChat.add("FIN");
                                }
                                recycler.getAdapter().notifyItemInserted(itemsPublicacionChat.size() - 1);
                            }
                            // Removing the spinner shifts every later row up by one: [CARGANDO,
                            // p1, p2, p3, FIN] becomes [p1, p2, p3, FIN].
                            removerCargando(position);

                            //Si es que no hay suficientes temas para rellenar el recyclerview, tratar de cargar más
                            if(verMas && (itemsPublicacionChat.size() < 10)) {
                                mostrarPublicacionChats();
                            }

                        }else {
                            loading = false;
                            removerCargando(position);
                            String error = getString(R.string.mensajes_error_default);
                            Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                        // Same ending as the error listener, so refresh and paging work again.
                        loading = false;
                        removerCargando(position);
                        //Mostrar respuesta
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!isAdded()) return;
                //--------------------------------------------------------
                loading = false;
                //--------------------------------------------------------
                removerCargando(position);
                //--------------------------------------------------------

                String error_string;
                if(error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error_string = getString(R.string.all_error_internet_connection);
                }else {
                    error_string = getString(R.string.all_error_default);
                }
                Toast.makeText(context, error_string, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("ultimo", ultimo);
                params.put(token_name, token_value);

                return params;
            }
        };

        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    //Control progress bar
    //--------------------------------------------------------
    private int agregarCargando() {
        // Appends the spinner marker at the end and reports the insert to the adapter, then
        // returns its index for removerCargando.
        itemsPublicacionChat.add("CARGANDO");
        int position = itemsPublicacionChat.size() - 1;
        recycler.getAdapter().notifyItemInserted(position);
        return position;
    }

    private void removerCargando(int position) {
        itemsPublicacionChat.remove(position);
        recycler.getAdapter().notifyItemRemoved(position);

        // Also stops the pull-to-refresh spinner, so every request that ends through here clears
        // it too.
        swipeRefreshLayout.setRefreshing(false);
    }
    //</editor-fold>

}
