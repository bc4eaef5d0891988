/*
 * Shows the details of a chat tied to a publication: the publication text, date and interest icon,
 * plus the other user, a hidden-profile placeholder or a group's member list. onCreate restores
 * the session user and reads a Chat sent as JSON in the launching intent. cargarInfoChat then
 * posts to the server and hands the parsed reply to mostrarInfoChat, which fills the views and
 * queues image downloads. For group chats the reply also fills three fields with the chat id and
 * author data, and invalidateOptionsMenu rebuilds the menu so members other than the author get a
 * leave option. That option opens confirmarSalirGrupo, whose dialog calls salirGrupo to post the
 * leave request and, on success, rebuilds the task stack with BandejaMensajesActivity on top.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.TaskStackBuilder;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen. Every network reply is handled on Volley's listener callbacks, which update the
 * views and fields of this activity.
 */
public class PublicacionChatInfoActivity extends AppCompatActivity {

    /**
     * Intent extra keys under which mostrarInfoChat sends the chat user's id and username when it
     * opens UsuarioActivity.
     */
    public static final String EXTRA_USER_ID_USUARIO = "app.condi.app.condi.PUBLICACION_CHAT_INFO_USER_ID_USUARIO";
    public static final String EXTRA_USER_USERNAME = "app.condi.app.condi.PUBLICACION_CHAT_INFO_USER_USERNAME";
    /**
     * Application context taken in onCreate; used for toasts, the singleton Volley queue,
     * TaskStackBuilder and InteresesManager.
     */
    private Context context;
    /**
     * Session user from SessionManager; this class reads the keys id_usuario, session_token,
     * token_name and token_value.
     */
    private HashMap<String, String> user;
    /**
     * All three start null and are set together only when cargarInfoChat handles a GRUPO_NORMAL
     * reply. onCreateOptionsMenu checks the author id, salirGrupo sends chatId, and
     * mostrarInfoChat uses the author photo as the group picture.
     */
    private String chatId,
            publicacionChatAutorId,
            publicacionChatAutorFoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicacion_chat_info);

        //  Toolbar
        Toolbar toolbar = findViewById(R.id.publicacion_chat_info_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //  PersistentCookieStore-Context-SessionManager-User
        final PersistentCookieStore cookieStore = new PersistentCookieStore(getApplicationContext());
        // Installs a process-wide default CookieManager backed by the persistent store, accepting
        // cookies only from the server that set them, before any request below is queued.
        CookieHandler.setDefault(new CookieManager(cookieStore, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
        context = getApplicationContext();
        SessionManager session = new SessionManager(context);
        this.user = session.getUserDetails();

        //  Inicializacion
        this.chatId = null;
        this.publicacionChatAutorId = null;
        this.publicacionChatAutorFoto = null;

        //  Inicializar con la los datos del chat
        Intent intent = getIntent();
        // Without this extra no request is made and the layout keeps its default content; with it,
        // Gson maps the JSON string onto Chat's fields.
        if (intent.hasExtra("com.rumind.app.rumind.CHAT_MENSAJES_ACTIVITY_DATOS")) {
            String json = intent.getStringExtra("com.rumind.app.rumind.CHAT_MENSAJES_ACTIVITY_DATOS");
            Gson gson = new Gson();
            Chat objeto = gson.fromJson(json, Chat.class);
            //  Cargar informacion del chat
            cargarInfoChat(objeto);
        }
    }

    /**
     * Runs when the activity is created and again after invalidateOptionsMenu in cargarInfoChat.
     * The leave menu is inflated only when an author id is known and differs from the session
     * user's id, e.g. author "7" with user "12" shows it, while user "7" sees no menu. Returning
     * true still displays the, possibly empty, menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //  Si fue creado el grupo mostrar menu de 'salir de grupo'
        if (this.publicacionChatAutorId != null) {
            //  Si el usuario no es el autor entonces mostrar menu de 'Salir del grupo'
            if (!this.publicacionChatAutorId.equals(user.get("id_usuario"))) {
                //  Inflate
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_chat_info, menu);
            }
        }

        //  Return true to display menu
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //  Respuesta a cada opcion del menu
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate acts like the back button instead of starting a
            // parent activity.
            case android.R.id.home:
                onBackPressed();
                return true;
            // This item exists only in menu_chat_info, which onCreateOptionsMenu inflates for
            // non-author members of a group chat.
            case R.id.chat_info_menu_salir:
                //  Dialog para confirmar salida de grupo
                confirmarSalirGrupo();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the confirm dialog, shows it, then rewires its positive button; the negative button
     * only cancels.
     */
    private void confirmarSalirGrupo() {
        //  AlertDialog para confirmar salida de grupo
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.publicacion_chat_info_dialog_salir)
                .setPositiveButton(R.string.publicacion_chat_info_dialog_salir_si, new DialogInterface.OnClickListener() {
                    // Left empty because the real handler is set on the button view after show();
                    // that handler replaces the dialog's default one, so a tap does not close the
                    // dialog before the server answers.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.publicacion_chat_info_dialog_salir_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        //  Set colors to AlertDialog's buttons
        final AlertDialog alertDialog = builder.create();
        // Colors are applied in onShow because the dialog's button views exist only once it is
        // displayed; cancel and confirm get different color resources.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.azulClaro));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.rojoAdvertencia));
            }
        });
        alertDialog.show();
        //  Ya creado y mostrando el dialog, cambiar la accion del button confirmar
        final Button btnPositive=  alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled on the first tap so repeated taps send a single leave request;
                // salirGrupo's callbacks enable it again when any reply or error arrives.
                if (btnPositive.isEnabled()) {
                    //  Deshabilitar el button
                    btnPositive.setEnabled(false);
                    //  Salir del grupo
                    salirGrupo(alertDialog);
                }
            }
        });
    }

    /**
     * Posts the session token, the chatId field and the session's token pair to the leave
     * endpoint; the alertDialog passed in is closed by whichever callback runs.
     */
    private void salirGrupo(final AlertDialog alertDialog) {
        //  Obtener datos
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        //  URL del acceso
        String url = "https://chat-server.example/acts/chatGrupoSalir.php";

        //  RequestString
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The button is enabled and the dialog dismissed before parsing, so the
                        // dialog closes on every reply, including one that is not valid JSON.
                        try {
                            //  Habilitar el button
                            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            //  Ocultar el alertDialog
                            alertDialog.dismiss();
                            //  Convertir a jsonObject
                            JSONObject jsonResponse = new JSONObject(response);
                            //  Obtener el estado
                            boolean error = jsonResponse.getBoolean("error");
                            // On success TaskStackBuilder starts BandejaMensajesActivity together
                            // with its declared parent activities, so Back from the inbox follows
                            // that hierarchy rather than returning here.
                            if (!error) {
                                //  Crear intent(BandejaMensajesActivity)
                                Intent intent = new Intent(context, BandejaMensajesActivity.class);
                                //  Expeficicar el padre con TaskStackBuilder
                                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                                stackBuilder.addNextIntentWithParentStack(intent);
                                stackBuilder.startActivities();
                            } else {
                                // The server answered with error true: only a generic toast is
                                // shown and the user stays on this screen.
                                String errorMessage = getString(R.string.publicacion_chat_info_error_default);
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or lacks the error key ends here, and its
                            // raw text is shown as the toast.
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //  Habilitar el button
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        //  Ocultar el alertDialog
                        alertDialog.dismiss();
                        //  Mostrar mensaje Toast
                        String errorMessage = getString(R.string.all_error_default);
                        // Timeouts and missing connections get the connectivity message; any other
                        // Volley error keeps the generic one.
                        if ( error instanceof TimeoutError || error instanceof NoConnectionError) {
                            errorMessage = getString(R.string.all_error_internet_connection);
                        }
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // Sent form-encoded; chatId is the field filled by cargarInfoChat. The last pair
                // is added under a key read from the session, so its parameter name comes from the
                // stored session rather than from a constant.
                HashMap<String, String> params = new HashMap<>();
                //  Enviar parametros
                params.put("session_token", sessionToken);
                params.put("chat_id", chatId);
                params.put(tokenName, tokenValue);
                return params;
            }
        };
        //  RetryPolicy
        int socketTimeout = 0;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        postRequest.setRetryPolicy(policy);
        //  Add stringRequest to queque
        MySingletonVolley.getInstance(context).addToRequestQueue(postRequest);
    }

    /**
     * Posts the publication id, plus id_usuario_chat and chat_id when the Chat calls for them,
     * then reads the publication and its author from the reply and passes what the chat type needs
     * to mostrarInfoChat.
     */
    private void cargarInfoChat(final Chat chat) {
        //  Obtener datos
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        //  URL del acceso
        String url = "https://chat-server.example/acts/verInformacionPublicacionChat.php";

        //  RequestString
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            //  Convertir a jsonObject
                            JSONObject jsonResponse = new JSONObject(response);
                            //  Obtener el estado
                            boolean error = jsonResponse.getBoolean("error");
                            // Each getString or getJSONObject below throws JSONException when its
                            // key is missing; that skips the display entirely and toasts the raw
                            // reply from the catch.
                            if (!error) {
                                JSONObject jsonPublicacionChat = jsonResponse.getJSONObject("publicacion_chat");
                                //  Obtener la informacion del autor de la publicacion
                                JSONObject jsonAutorChat = jsonPublicacionChat.getJSONObject("autor_chat");
                                // These locals shadow the fields of the same name; they are copied
                                // into the fields only in the GRUPO_NORMAL branch.
                                final String publicacionChatAutorId = jsonAutorChat.getString("id_usuario");
                                String publicacionChatAutorNombre = jsonAutorChat.getString("nombre_usuario");
                                final String publicacionChatAutorFoto = jsonAutorChat.getString("foto_usuario");
                                String publicacionChatContenido = jsonPublicacionChat.getString("descripcion_chat");
                                String publicacionChatFecha = jsonPublicacionChat.getString("fecha_chat");
                                String publicacionChatIdInteres = jsonPublicacionChat.getString("id_interes");
                                // Chat flagged as being with the publication's author: the reply
                                // carries a usuario_chat object, whose id and username are passed
                                // on with an empty member list. Its name and photo keys must also
                                // be present, or the parse fails.
                                if (chat.isAutor_perfil_oculto()) {
                                    //  El chat es con el usuario autor de la publicacion
                                    JSONObject jsonUsuarioChat = jsonResponse.getJSONObject("usuario_chat");
                                    final String usuarioChatId = jsonUsuarioChat.getString("id_usuario");
                                    String usuarioChatNombre = jsonUsuarioChat.getString("nombre_usuario");
                                    final String usuarioChatUsername = jsonUsuarioChat.getString("username");
                                    String usuarioChatFoto = jsonUsuarioChat.getString("foto_usuario");
                                    //  Mostrar informacion en pantalla
                                    mostrarInfoChat(chat, publicacionChatContenido, publicacionChatFecha, publicacionChatIdInteres, usuarioChatId, usuarioChatUsername, new JSONArray());
                                } else {
                                    //  Si el tipo de chat es NORMAL solo mostrar el nombre del usuario
                                    JSONArray jsonUsuariosIntegrantes;
                                    // The fields are assigned before mostrarInfoChat because its
                                    // group branch reads publicacionChatAutorFoto for the group
                                    // picture. invalidateOptionsMenu then reruns
                                    // onCreateOptionsMenu now that the author id is known.
                                    if (chat.getTipo_chat().equals("GRUPO_NORMAL")) {
                                        //  Obtener el chat id
                                        chatId = chat.getId_chat();
                                        PublicacionChatInfoActivity.this.publicacionChatAutorId = publicacionChatAutorId;
                                        PublicacionChatInfoActivity.this.publicacionChatAutorFoto = publicacionChatAutorFoto;
                                        invalidateOptionsMenu();
                                        //  Obtener el grupo integrantes
                                        jsonUsuariosIntegrantes = jsonResponse.getJSONArray("usuarios_integrantes");
                                    } else {
                                        // Other chat types get an empty member array, which
                                        // mostrarInfoChat only reads for GRUPO_NORMAL. The empty
                                        // id and username below are used only in the
                                        // hidden-profile author case.
                                        jsonUsuariosIntegrantes = new JSONArray();
                                    }
                                    //  Mostrar informacion en pantalla
                                    mostrarInfoChat(chat, publicacionChatContenido, publicacionChatFecha, publicacionChatIdInteres, "", "", jsonUsuariosIntegrantes);
                                }
                            } else {
                                String errorMessage = getString(R.string.publicacion_chat_info_error_default);
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Non-JSON replies and missing keys both end here, showing the reply
                            // text as a toast.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //  Mostrar mensaje Toast
                        String errorMessage = getString(R.string.all_error_default);
                        if ( error instanceof TimeoutError || error instanceof NoConnectionError) {
                            errorMessage = getString(R.string.all_error_internet_connection);
                        }
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                // Example: a GRUPO_NORMAL chat with the author flag set sends both optional keys,
                // while a NORMAL chat without it sends only session_token, id_publicacion and the
                // token pair.
                HashMap<String, String> params = new HashMap<>();
                //  Enviar parametros
                params.put("session_token", sessionToken);
                params.put("id_publicacion", chat.getId_publicacion_chat());
                //  Si el chat es con el autor de la publicacion
                if (chat.isAutor_perfil_oculto()) {
                    params.put("id_usuario_chat", chat.getId_usuario());
                }
                //  Si es tipo GRUPO_NORMAL; (Mandar su id_chat)
                if (chat.getTipo_chat().equals("GRUPO_NORMAL")) {
                    params.put("chat_id", chat.getId_chat());
                }
                params.put(tokenName, tokenValue);
                return params;
            }
        };
        //  Add stringRequest to queque
        MySingletonVolley.getInstance(context).addToRequestQueue(postRequest);
    }

    /**
     * Fills the header according to chat.getTipo_chat(): NORMAL, PERFIL_OCULTO or GRUPO_NORMAL.
     * After that it fills the publication text, date and interest icon for any type; an unknown
     * type leaves the name and photo views as the layout defines them.
     */
    private void mostrarInfoChat(Chat chat, String publicacionChatContenido,
                                 String publicacionChatFecha,
                                 String publicacionChatIdInteres,
                                 final String usuarioChatId,
                                 final String usuarioChatUsername,
                                 JSONArray jsonUsuariosIntegrantes) {
        final ImageView foto = findViewById(R.id.publicacion_chat_info_foto);
        TextView nombre = findViewById(R.id.publicacion_chat_info_nombre);
        TextView contenido = findViewById(R.id.publicacion_chat_info_contenido);
        TextView fecha = findViewById(R.id.publicacion_chat_info_fecha);
        //  Mostrar informacion en pantalla
        if (chat.getTipo_chat().equals("NORMAL")) {
            //  Mostrar el nombre de pila del usuario chat
            nombre.setText(chat.getNombre_usuario());
            //  Mostrar la foto del usuario en un circulo
            String urlFoto = "https://chat-server.example" + chat.getFoto_usuario();
            // Passing 0 and 0 as the maximum width and height tells Volley not to scale the
            // decoded bitmap down; the null scale type and bitmap config leave its defaults in
            // place.
            ImageRequest fotoRequest = new ImageRequest(urlFoto,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap someBitmap) {
                            //  Mostrar la foto en un circulo
                            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), someBitmap);
                            // The corner radius is the full bitmap height, at least the
                            // half-height a square image needs to be drawn as a circle; a 120 px
                            // tall image gets a radius of 120.
                            circularBitmapDrawable.setCornerRadius(someBitmap.getHeight());
                            foto.setImageDrawable(circularBitmapDrawable);
                        }
                    }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //  Mostrar mensaje Toast
                            String errorMessage = getString(R.string.all_error_default);
                            if ( error instanceof TimeoutError || error instanceof NoConnectionError) {
                                errorMessage = getString(R.string.all_error_internet_connection);
                            }
                            // A failed photo download only shows a toast; the name and the rest of
                            // the screen stay filled.
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
            MySingletonVolley.getInstance(context).addToRequestQueue(fotoRequest);
        } else if (chat.getTipo_chat().equals("PERFIL_OCULTO")) {
            //  Mostrar el nombre al usuario del perfil oculto
            nombre.setText(getString(R.string.publicacion_chat_info_oculto));
            nombre.setTextColor(getResources().getColor(R.color.gris));
            //  Mostrar foto perfil_oculto en un circulo
            Bitmap someBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
            RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), someBitmap);
            circularBitmapDrawable.setCornerRadius(someBitmap.getHeight());
            foto.setImageDrawable(circularBitmapDrawable);
            //  Si el chat con el autor de la publicacion mostrar info del usuario
            if (chat.isAutor_perfil_oculto()) {
                //  TextView (tv1)
                TextView tv1 = findViewById(R.id.publicacion_chat_info_tv1);
                tv1.setText(R.string.publicacion_chat_info_tv1);
                tv1.setVisibility(View.VISIBLE);
                //  ImageView and TextView (usuario)
                final ImageView usuarioFoto = findViewById(R.id.publicacion_chat_info_user_foto);
                final TextView usuarioNombre = findViewById(R.id.publicacion_chat_info_user_nombre);
                final TextView usuarioUsername = findViewById(R.id.publicacion_chat_info_user_username);
                usuarioFoto.setVisibility(View.VISIBLE);
                usuarioNombre.setVisibility(View.VISIBLE);
                usuarioUsername.setVisibility(View.VISIBLE);
                //  Mostrar la informacion del usuario
                usuarioNombre.setText(chat.getNombre_usuario());
                usuarioUsername.setText(usuarioChatUsername);
                String urlFoto = "https://chat-server.example" + chat.getFoto_usuario();
                //  ImageRequest-ImageView
                ImageRequest fotoRequest = new ImageRequest(urlFoto,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap someBitmap) {
                                //  Mostrar la foto en un circulo
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), someBitmap);
                                circularBitmapDrawable.setCornerRadius(someBitmap.getHeight());
                                usuarioFoto.setImageDrawable(circularBitmapDrawable);
                            }
                        }, 0, 0, null, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                //  Mostrar mensaje Toast
                                String errorMessage = getString(R.string.all_error_default);
                                if ( error instanceof TimeoutError || error instanceof NoConnectionError) {
                                    errorMessage = getString(R.string.all_error_internet_connection);
                                }
                                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                            }
                        });
                MySingletonVolley.getInstance(context).addToRequestQueue(fotoRequest);
                //  Onclick listeners
                usuarioNombre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //  Context
                        Context context = v.getContext();
                        //  Crear y mandar el intent
                        Intent intent = new Intent(context, UsuarioActivity.class);
                        intent.putExtra(PublicacionChatInfoActivity.EXTRA_USER_ID_USUARIO, usuarioChatId);
                        intent.putExtra(PublicacionChatInfoActivity.EXTRA_USER_USERNAME, usuarioChatUsername);
                        context.startActivity(intent);
                    }
                });
                usuarioFoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //  Context
                        Context context = v.getContext();
                        //  Crear y mandar el intent
                        Intent intent = new Intent(context, UsuarioActivity.class);
                        intent.putExtra(PublicacionChatInfoActivity.EXTRA_USER_ID_USUARIO, usuarioChatId);
                        intent.putExtra(PublicacionChatInfoActivity.EXTRA_USER_USERNAME, usuarioChatUsername);
                        context.startActivity(intent);
                    }
                });
            }
        } else if (chat.getTipo_chat().equals("GRUPO_NORMAL")) {
            //  Mostrar el nombre al grupo
            nombre.setText(getString(R.string.publicacion_chat_info_grupo));
            nombre.setTextColor(getResources().getColor(R.color.gris));
            //  TextView (tv1)
            TextView tv1 = findViewById(R.id.publicacion_chat_info_tv1);
            tv1.setText(R.string.publicacion_chat_info_tv_integrantes);
            tv1.setVisibility(View.VISIBLE);
            //  RecyclerView (recycler)
            RecyclerView recycler = findViewById(R.id.publicacion_chat_info_recycler);
            recycler.setVisibility(View.VISIBLE);
            recycler.setLayoutManager(new LinearLayoutManager(context));
            //  Obtener lista de usuarios_integrantes del grupo
            ArrayList<GrupoIntegrante> grupoIntegranteList = new ArrayList<>();
            // Read from the field set in cargarInfoChat just before this method is called.
            String chatAutorFoto = this.publicacionChatAutorFoto;
            try {
                // Each member needs all five keys. A missing key throws and stops the loop,
                // keeping the members parsed so far; e.g. with three entries and the second
                // lacking rol_grupo, the list holds only the first, the raw array is toasted and
                // the adapter still receives that partial list.
                for (int i = 0; i < jsonUsuariosIntegrantes.length(); i++) {
                    JSONObject userObject = jsonUsuariosIntegrantes.getJSONObject(i);
                    //  Agregar los usuarios_integrantes a la lista
                    GrupoIntegrante grupoIntegrante;
                    grupoIntegrante = new GrupoIntegrante(userObject.getString("id"),
                            userObject.getString("nombre"),
                            userObject.getString("username"),
                            userObject.getString("foto"),
                            userObject.getString("rol_grupo"));
                    grupoIntegranteList.add(grupoIntegrante);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(context, jsonUsuariosIntegrantes.toString(), Toast.LENGTH_SHORT).show();
            }
            //  Foto del grupo (la misma del autor)
            String urlFoto = "https://chat-server.example" + chatAutorFoto;
            ImageRequest fotoRequest = new ImageRequest(urlFoto,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap someBitmap) {
                            //  Mostrar la foto en un circulo
                            foto.setImageBitmap(GlobalMethods.getCircularBitmap(someBitmap));
                        }
                    }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //  Mostrar mensaje Toast
                            String errorMessage = getString(R.string.all_error_default);
                            if ( error instanceof TimeoutError || error instanceof NoConnectionError) {
                                errorMessage = getString(R.string.all_error_internet_connection);
                            }
                            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    });
            MySingletonVolley.getInstance(context).addToRequestQueue(fotoRequest);
            //  Adaptador-recyclerView
            GrupoIntegranteAdapter adapter= new GrupoIntegranteAdapter(grupoIntegranteList);
            recycler.setAdapter(adapter);
        }
        //  Mostrar el contenido de la publicacion
        contenido.setText(publicacionChatContenido);
        //  Mostrar la fecha de la publicacion
        fecha.setText(publicacionChatFecha);
        //  Mostrar el icono del interes de la publicacion
        InteresesManager interesesManager = new InteresesManager(context);
        // The interest id from the reply is handed to InteresesManager.getLogo, and the result is
        // used as the icon's drawable resource.
        int interesLogo = interesesManager.getLogo(publicacionChatIdInteres);
        ImageView interes = findViewById(R.id.publicacion_chat_info_interes);
        interes.setImageResource(interesLogo);
    }
}
