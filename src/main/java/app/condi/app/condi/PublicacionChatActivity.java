/*
 * Shows one chat publication and, depending on how the screen was opened and whether the user is
 * its author or an administrator, offers to open a chat with the author, manage group entrants,
 * delete it or hide it. onCreate handles five possible intent extras. Three carry the publication
 * as JSON, either a ChatFeed or a PublicacionChat converted into one, and two carry only an id
 * that cargarChatFeed fetches before mostrarChatFeed fills the views. Flags set in onCreate and
 * mostrarChatFeed are read later by the options menu, the back button and the button listeners.
 * Delete and hide each pass through a confirmation dialog, then send a POST through the shared
 * MySingletonVolley queue.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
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
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PublicacionChatActivity es la actividad donde solo se muestra de manera general una publicación de chat.
 * La persona puede seleccionar conversar o puede cambiar datos dependiendo si es autor o no.
 * La actividad debe recibir una de estas:
 * ChatFeed guardado como "com.rumind.app.rumind.CHAT_FEED_ADAPTER_DATOS".
 * String con el id del ChatFeed como "app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_CONTENIDO", solo para ver.
 * ChatFeed guardado como "app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS".
 * PublicacionChat guardado como "app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS", solo para ver.
 * String con el id del ChatFeed como "app.condi.app.condi.FIREBASE_PUBLICACION_CHAT_ID".
 * @see app.condi.app.condi.ChatFeed
 */
public class PublicacionChatActivity extends AppCompatActivity {

    /**
     * Key under which the current ChatFeed is passed as JSON to UsuarioActivity,
     * IngresantesGrupoActivity and ChatMensajesActivity.
     */
    public final static String EXTRA_CHAT_DATOS = "app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_DATOS";
    /**
     * Boolean extra sent as true to PrincipalActivity by onBackPressed when this screen was opened
     * right after publishing a new chat.
     */
    public final static String EXTRA_MOSTRAR_TEMAS = "app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_MOSTRAR_TEMAS";
    /**
     * Boolean extra for IngresantesGrupoActivity. It is true only on the first press of the manage
     * button while mostrarAvisoElegir is still set, and false on every other path.
     */
    public final static String EXTRA_ELEGIR_INGRESOS = "app.condi.app.condi.PUBLICACION_CHAT_ACTIVITY_ELEGIR_INGRESOS";

    /**
     * Set only on the PublicacionChat path. It lets onCreateOptionsMenu offer delete or hide even
     * though that path is view-only.
     */
    private boolean desdeTemas; // Si la actividad abre por un tema específico.
    /**
     * Set only on the notification path. Together with authorship, it brings back the
     * group-management button that soloVer would otherwise hide.
     */
    private boolean desdeNotificarIngresos; // Si la actividad abre por una notificación de Firebase.
    /**
     * True on the PublicacionChat, message-reply and notification paths. It hides the open button
     * and, unless desdeTemas is also true, the options menu.
     */
    private boolean soloVer; // Si la persona solo puede ver la publicación del chat.
    /**
     * Set by mostrarChatFeed for an editable group the user authored. While true, back navigation
     * only shows a dialog, and the first press of the manage button clears it.
     */
    private boolean mostrarAvisoElegir; // Si se muestra el aviso de elegir ingresantes al grupo
    /**
     * Application context from onCreate, used for toasts, intents, SessionManager and the Volley
     * singleton.
     */
    private Context context;
    /**
     * Publication being shown. It stays null until the server reply arrives on the id paths, and
     * stays null for good when no known extra came.
     */
    private ChatFeed chatFeed;
    /**
     * Session details read once at creation. The keys used here are session_token, token_name,
     * token_value and admin.
     */
    private HashMap<String, String> user;

    /**
     * Sets up the toolbar and cookie handling, loads the session, then chooses a display path from
     * the first known intent extra it finds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicacion_chat);
        Toolbar toolbar = findViewById(R.id.publicacion_chat_toolbar);
        setSupportActionBar(toolbar);
        // The up arrow reaches onOptionsItemSelected as android.R.id.home and is sent to
        // onBackPressed, so the same back rules apply to it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Se declara una instancia de CookieHandler personalizada.
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        context = getApplicationContext();
        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        // All flags are reset first because each branch below sets only the ones that apply to it.
        soloVer = false;
        desdeTemas = false;
        desdeNotificarIngresos = false;
        mostrarAvisoElegir = false;
        Intent intent = getIntent();
        // Extras are tested in this order and only the first one present is used. For example, an
        // intent carrying both the adapter ChatFeed and a notification id is handled as a plain
        // adapter open, with soloVer false.
        if (intent.hasExtra("com.rumind.app.rumind.CHAT_FEED_ADAPTER_DATOS")) {
            String datosPublicacionChat = intent.getStringExtra("com.rumind.app.rumind.CHAT_FEED_ADAPTER_DATOS");
            // Gson rebuilds the ChatFeed from JSON and the views are filled at once. soloVer stays
            // false, so the button and menu depend only on authorship and type.
            chatFeed = new Gson().fromJson(datosPublicacionChat, ChatFeed.class);
            mostrarChatFeed();
        } else if (intent.hasExtra("app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_CONTENIDO")) {
            // The button and help text are hidden right away because mostrarChatFeed only runs
            // after the network reply arrives.
            Button btn_abrir = findViewById(R.id.publicacion_chat_btn_abrir);
            TextView ayuda_abrir = findViewById(R.id.publicacion_chat_ayuda);
            btn_abrir.setVisibility(View.GONE);
            ayuda_abrir.setVisibility(View.GONE);

            chatFeed = null;
            soloVer = true;
            // The extra holds only the publication id, so the full data must be requested from the
            // server.
            String idPublicacionChat = intent.getStringExtra("app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_CONTENIDO");
            cargarChatFeed(idPublicacionChat);
        } else if (intent.hasExtra("app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS")) {
            String datosPublicacionChat = intent.getStringExtra("app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS");
            // Same handling as the adapter path, but the presence of this extra later makes
            // onBackPressed jump to PrincipalActivity.
            chatFeed = new Gson().fromJson(datosPublicacionChat, ChatFeed.class);
            mostrarChatFeed();
        } else if (intent.hasExtra("app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS")) {
            String publicacionChatDatos = intent.getStringExtra("app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS");
            // A PublicacionChat is read from JSON and copied field by field into a ChatFeed, in
            // the same argument order that cargarChatFeed uses.
            PublicacionChat publicacionChat = new Gson().fromJson(publicacionChatDatos, PublicacionChat.class);
            soloVer = true;
            // With soloVer and desdeTemas both true, the open button is hidden, but the author or
            // an administrator still gets the delete or hide menu.
            desdeTemas = true;
            chatFeed = new ChatFeed(
                    publicacionChat.getTipo_chat(),
                    publicacionChat.getId_publicacion_chat(),
                    publicacionChat.getId_usuario(),
                    publicacionChat.getFoto_usuario(),
                    publicacionChat.getNombre_usuario(),
                    publicacionChat.getDescripcion_chat(),
                    publicacionChat.getFecha_chat(),
                    publicacionChat.getId_interes(),
                    publicacionChat.isAutor()
            );
            mostrarChatFeed();
        } else if (intent.hasExtra("app.condi.app.condi.FIREBASE_PUBLICACION_CHAT_ID")) {
            String idPublicacionChat = intent.getStringExtra("app.condi.app.condi.FIREBASE_PUBLICACION_CHAT_ID");
            // Defaults to false when the notification did not send this flag.
            boolean ultimo_aviso = intent.getBooleanExtra("app.condi.app.condi.FIREBASE_ULTIMO_AVISO", false);
            soloVer = true;
            desdeNotificarIngresos = true;

            Button btn_abrir = findViewById(R.id.publicacion_chat_btn_abrir);
            TextView ayuda_abrir = findViewById(R.id.publicacion_chat_ayuda);
            btn_abrir.setVisibility(View.GONE);
            ayuda_abrir.setVisibility(View.GONE);

            chatFeed = null;

            // The dialog is shown before the request starts, so it appears without waiting for the
            // server. The flag only selects which message it shows.
            if (ultimo_aviso){
                mostrarDialogEnviarIngresos(true);
            }
            else {
                mostrarDialogEnviarIngresos(false);
            }
            cargarChatFeed(idPublicacionChat);
        } else {
            // With no known extra, nothing is loaded or displayed and the views keep their layout
            // defaults.
            chatFeed = null;
        }
    }

    /**
     * Muestra el dialog avisando a la persona que puede enviar más ingresos al grupo.
     */
    private void mostrarDialogEnviarIngresos(boolean ultimo){
        // The builder needs this activity rather than the application context, because a dialog
        // must be attached to an activity window.
        AlertDialog.Builder builder = new AlertDialog.Builder(PublicacionChatActivity.this);
        // Both branches differ only in the message. The positive button just dismisses the dialog.
        if (ultimo){
            builder.setMessage(R.string.publicacion_chat_dialog_ingresos_ultimo)
                    .setPositiveButton(R.string.publicacion_chat_dialog_ingresos_si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
        }
        else {
            builder.setMessage(R.string.publicacion_chat_dialog_ingresos)
                    .setPositiveButton(R.string.publicacion_chat_dialog_ingresos_si, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
        }

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false); // No se puede cerrar al presionar fuera del Dialog.
        alertDialog.show();
    }

    /**
     * Chooses one of two menus. The author gets delete and an administrator gets hide, both only
     * when desdeTemas is true or soloVer is false. For example, a notification open (soloVer true,
     * desdeTemas false) shows no menu at all.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Authorship is checked before the admin flag, so an author who is also an administrator
        // sees delete, not hide.
        if ((desdeTemas || !soloVer) && chatFeed != null && chatFeed.isAutor()) {
            // Si es autor y desde el tema de temas o no es solo ver, puede eliminarla.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_publicacion_chat, menu);
            return true;
        }
        else if ((desdeTemas || !soloVer) && user.get("admin").equals("SI")){
            // Si es administrador y desde el tema de temas o no es solo ver, puede ocultarla.
            MenuInflater inflater = getMenuInflater();
            // Only reached when the user is not the author, or chatFeed is still null, and the
            // session's admin value is exactly "SI".
            inflater.inflate(R.menu.menu_publicacion_chat_ocultar, menu);
            return true;
        }
        // No menu is inflated on this path, so the toolbar shows only the up arrow.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Maps the delete and hide items to their confirmation dialogs, and sends the up arrow through
     * onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.publicacion_chat_menu_borrar:
                confirmarEliminarPublicacionChat();
                return true;
            case R.id.publicacion_chat_menu_ocultar:
                confirmarOcultarPublicacionChat();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Decides where back leads: a blocking dialog, a fresh PrincipalActivity task, or normal back
     * navigation.
     */
    @Override
    public void onBackPressed() {
        // No puede volver si el grupo no tiene los ingresantes mínimos
        if (mostrarAvisoElegir){
            // The entrants warning is checked first, so after a group is published the user cannot
            // leave until the manage button has been pressed once.
            mostrarDialogFaltanIngresos();
        }
        else if (getIntent().hasExtra("app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS")){
            // Si abre tras publicar un nuevo chat se va hasta PrincipalActivity y se cargan los temas de chat.
            Intent temaIntent = new Intent(context, PrincipalActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the current task, so this screen and
            // everything beneath it are removed and PrincipalActivity becomes the only activity.
            temaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            temaIntent.putExtra(EXTRA_MOSTRAR_TEMAS, true);
            startActivity(temaIntent);
        }
        else {
            // Normal back behaviour, used for every path except the two above.
            super.onBackPressed();
        }
    }

    /**
     * Mostrar una ventana Dialog advirtiendo que no entrará en el grupo si no se eligen más ingresantes.
     */
    private void mostrarDialogFaltanIngresos() {
        // The button only dismisses the dialog. mostrarAvisoElegir is left unchanged, so every
        // back press shows the dialog again until the manage button is used.
        AlertDialog.Builder builder = new AlertDialog.Builder(PublicacionChatActivity.this);
        builder.setMessage(R.string.publicacion_chat_dialog_faltan)
                .setPositiveButton(R.string.publicacion_chat_dialog_faltan_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        builder.create().show();
    }

    /**
     * Confirmar con la persona la eliminación de la PublicacionChat.
     */
    private void confirmarEliminarPublicacionChat() {
        // Se debe confirmar con una ventana Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(PublicacionChatActivity.this);
        // No request is sent without confirmation. The positive button starts the deletion and the
        // negative one only cancels the dialog.
        builder.setMessage(R.string.publicacion_chat_dialog_eliminar)
                .setPositiveButton(R.string.publicacion_chat_dialog_eliminar_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Si la persona confirma se borra la PublicacionChat.
                        eliminarPublicacionChat();
                    }
                })
                .setNegativeButton(R.string.publicacion_chat_dialog_eliminar_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Si no se cierra la ventana.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Hacer una solicitud HTTP para eliminar una PublicacionChat.
     */
    private void eliminarPublicacionChat() {
        // Para hacer la solicitud HTTP se agregan los datos de la persona y las constraseñas.
        final String de_session_token = user.get("session_token");
        // Tokens are copied into final locals so the anonymous getParams below can read them when
        // Volley builds the request body.
        final String de_token_name = user.get("token_name");
        final String de_token_value = user.get("token_value");

        // Form-encoded POST. On success, PrincipalActivity is restarted in a cleared task; on a
        // server-side error flag, a generic toast is shown.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/eliminarPublicacionChat.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cuando responde, se analiza el String con JSON.
                        try {
                            // The reply must be a JSON object with a boolean "error" field.
                            // Non-JSON text or a missing field ends in the catch block below.
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                // Luego de borrar se vuelve a la actividad Principal.
                                Intent temaIntent = new Intent(context, PrincipalActivity.class);
                                temaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // After a successful delete, the publication no longer exists, so
                                // the app restarts at PrincipalActivity instead of returning here.
                                startActivity(temaIntent);
                            } else {
                                String error_mensaje = getString(R.string.publicacion_chat_error_default);
                                Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // On a parse failure, the raw response text itself is shown as the
                            // toast.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cuando hay un error se avisa a la persona.
                        String mensaje;
                        // Timeouts and missing connectivity get the connection message. Any other
                        // Volley error, such as an HTTP error status, gets the generic one.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Called by Volley when the body is built, so it reads whichever chatFeed is current
            // at send time.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Parámetros para enviar.
                HashMap<String, String> params = new HashMap<>();
                params.put("session_token", de_session_token);
                params.put("id_publicacion_chat", chatFeed.getId_publicacion_chat());
                // The parameter name comes from the session, not a fixed key. If token_name held
                // "abc" and token_value held "xyz", the body would carry abc=xyz.
                params.put(de_token_name, de_token_value);
                return params;
            }
        };
        // Timeout inicial de 0 y un reintento como máximo.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes to the app-wide queue. Volley delivers both callbacks on the main
        // thread, so they can touch views and start activities.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Confirmar con la persona la ocultación de la PublicacionChat.
     */
    private void confirmarOcultarPublicacionChat() {
        // Se debe confirmar con una ventana Dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(PublicacionChatActivity.this);
        // Same confirmation pattern as deletion. Only the positive button leads to the hide
        // request.
        builder.setMessage(R.string.publicacion_chat_dialog_ocultar)
                .setPositiveButton(R.string.publicacion_chat_dialog_ocultar_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Si la persona confirma se oculta la PublicacionChat.
                        ocultarPublicacionChat();
                    }
                })
                .setNegativeButton(R.string.publicacion_chat_dialog_ocultar_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Si no se cierra la ventana.
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Hacer una solicitud HTTP para ocultar una PublicacionChat.
     */
    private void ocultarPublicacionChat() {
        // Para hacer la solicitud HTTP se agregan los datos de la persona y las constraseñas.
        final String de_session_token = user.get("session_token");
        // Same token handling as deletion, captured for getParams.
        final String de_token_name = user.get("token_name");
        final String de_token_value = user.get("token_value");

        // Hide request with the same response handling as delete. On success, the user is likewise
        // sent to a cleared PrincipalActivity task.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/ocultarChatFeed.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cuando responde, se analiza el String con JSON.
                        try {
                            // Expects the same JSON shape as the delete reply: an object with a
                            // boolean "error" field.
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                // Luego de ocultar se vuelve a la actividad Principal.
                                Intent temaIntent = new Intent(context, PrincipalActivity.class);
                                temaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                // After hiding, the app returns to PrincipalActivity instead of
                                // staying on this screen.
                                startActivity(temaIntent);
                            } else {
                                String error_mensaje = getString(R.string.publicacion_chat_error_default);
                                Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The raw response is shown when the reply is not valid JSON.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cuando hay un error se avisa a la persona.
                        String mensaje;
                        // Connection problems and all other errors get different messages, as in
                        // the other requests.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Builds the form fields for the hide request from the captured tokens and the current
            // chatFeed id.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Parámetros para enviar.
                HashMap<String, String> params = new HashMap<>();
                params.put("session_token", de_session_token);
                // Uses the id of the publication currently shown.
                params.put("id_publicacion_chat", chatFeed.getId_publicacion_chat());
                params.put(de_token_name, de_token_value);
                return params;
            }
        };
        // Timeout inicial de 0 y un reintento como máximo.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared Volley singleton, with the retry policy set above.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Hacer una request HTTP para cargar una PublicacionChat y mostrarla.
     * @param id_publicacion_chat String con el id de la publicación de chat a cargar.
     */
    private void cargarChatFeed(final String id_publicacion_chat) {
        // Tokens are captured in finals for getParams, as in the delete and hide requests.
        final String de_session_token = user.get("session_token");
        final String de_token_name = user.get("token_name");
        final String de_token_value = user.get("token_value");

        // No retry policy is set here, so the Volley default applies, unlike delete and hide.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://servidor.example/acts/verPublicacionChat.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cuando responde, se analiza el String con JSON.
                        try {
                            // The reply must hold "error", and on success a "publicacion_chat"
                            // object containing a nested "autor_chat" object. Any missing field
                            // throws, lands in the catch block, and leaves chatFeed null.
                            JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                JSONObject publicacionChat = jsonResponse.getJSONObject("publicacion_chat");
                                JSONObject usuario = publicacionChat.getJSONObject("autor_chat");
                                // Author id, name and photo come from the nested object, while the
                                // remaining fields come from the publication object itself.
                                String id_usuario = usuario.getString("id_usuario");
                                String nombre_usuario = usuario.getString("nombre_usuario");
                                String foto_usuario = usuario.getString("foto_usuario");

                                // Arguments follow the same order as the PublicacionChat path in
                                // onCreate, so both paths build an equivalent ChatFeed.
                                chatFeed = new ChatFeed(
                                        publicacionChat.getString("tipo_chat"),
                                        publicacionChat.getString("id_publicacion_chat"),
                                        id_usuario,
                                        foto_usuario,
                                        nombre_usuario,
                                        publicacionChat.getString("descripcion_chat"),
                                        publicacionChat.getString("fecha_chat"),
                                        publicacionChat.getString("id_interes"),
                                        publicacionChat.getBoolean("autor")
                                );
                                // Called only after chatFeed is assigned. The flags set in
                                // onCreate are already in place, so the view-only rules apply.
                                mostrarChatFeed();
                            } else {
                                String error_mensaje = getString(R.string.publicacion_chat_error_default);
                                // The server reported an error, so a generic toast is shown and
                                // the screen keeps its layout defaults.
                                Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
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
                        // Cuando hay un error se avisa a la persona.
                        String mensaje;
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Builds the form fields for loading a publication.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Parámetros para enviar.
                HashMap<String, String> params = new HashMap<>();
                params.put("session_token", de_session_token);
                // Uses the method's parameter, because chatFeed is still null while loading.
                params.put("id_publicacion_chat", id_publicacion_chat);
                params.put(de_token_name, de_token_value);
                return params;
            }
        };
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Muestra el objeto ChatFeed actualmente cargado en los elementos.
     * Si es autor, el botón servirá para cambiar datos del grupo, de lo contrario, será para abrir el chat.
     */
    private void mostrarChatFeed() {
        // Requires chatFeed to be non-null. The text and picture are chosen by tipo_chat, and the
        // button by soloVer, authorship and type.
        final ImageView image = findViewById(R.id.publicacion_chat_image);
        TextView nombre = findViewById(R.id.publicacion_chat_nombre);
        TextView descripcion = findViewById(R.id.publicacion_chat_descripcion);
        TextView fecha = findViewById(R.id.publicacion_chat_fecha);
        Button btn_abrir = findViewById(R.id.publicacion_chat_btn_abrir);
        ImageView interes = findViewById(R.id.publicacion_chat_interes);
        TextView ayuda_abrir = findViewById(R.id.publicacion_chat_ayuda);

        // The interest logo is a drawable resource looked up by interest id through
        // InteresesManager.
        interes.setImageResource(new InteresesManager(context).getLogo(chatFeed.getId_interes()));
        descripcion.setText(chatFeed.getDescripcion_chat());
        fecha.setText(chatFeed.getFecha_chat());

        // Four cases: NORMAL loads the author's photo, PERFIL_OCULTO uses a local placeholder,
        // GRUPO_NORMAL loads the group photo, and any other value shows an update notice.
        if (chatFeed.getTipo_chat().equals("NORMAL")) {
            nombre.setText(chatFeed.getNombre_usuario());
            // The photo field holds a path that is appended to the server base address.
            final String autorFoto = "https://servidor.example" + chatFeed.getFoto_usuario();

            // Width and height of 0 tell Volley not to scale the decoded image. The two nulls
            // leave the scale type and bitmap config unset.
            ImageRequest imageRequest = new ImageRequest(autorFoto,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                            // A corner radius equal to the full height is larger than half of it.
                            // A 100 by 100 image with radius 100 is drawn as a circle, while a
                            // wider image becomes a pill shape.
                            roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                            image.setImageDrawable(roundedBitmapDrawable);
                        }
                    }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String mensaje;
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                mensaje = getString(R.string.all_error_internet_connection);
                            } else {
                                mensaje = getString(R.string.all_error_default);
                            }
                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                        }
                    });
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
            // The listener serializes chatFeed when tapped, so UsuarioActivity always receives the
            // current publication.
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Context context = view.getContext();
                    Intent usuarioIntent = new Intent(context, UsuarioActivity.class);
                    usuarioIntent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chatFeed));
                    context.startActivity(usuarioIntent);
                }
            });
        } else if (chatFeed.getTipo_chat().equals("PERFIL_OCULTO")) {
            // A hidden profile triggers no network request. It shows a fixed label in grey and a
            // local placeholder picture.
            nombre.setText(getString(R.string.publicacion_chat_oculto));
            nombre.setTextColor(getResources().getColor(R.color.gris));

            // The cast requires ic_perfil_oculto to resolve to a BitmapDrawable.
            Bitmap bitmapPerfilOculto = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmapPerfilOculto);
            // The same height-based radius as the NORMAL case rounds the placeholder.
            roundedBitmapDrawable.setCornerRadius(bitmapPerfilOculto.getHeight());
            image.setImageDrawable(roundedBitmapDrawable);
        } else if (chatFeed.getTipo_chat().equals("GRUPO_NORMAL")) {
            nombre.setText(getString(R.string.publicacion_chat_grupo));
            nombre.setTextColor(getResources().getColor(R.color.gris));
            final String autorFoto = "https://servidor.example" + chatFeed.getFoto_usuario();

            ImageRequest imageRequest = new ImageRequest(autorFoto,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap bitmap) {
                            // Groups are rounded with GlobalMethods.getCircularBitmap instead of a
                            // RoundedBitmapDrawable.
                            Bitmap redondeada = GlobalMethods.getCircularBitmap(bitmap);
                            image.setImageBitmap(redondeada);
                        }
                    }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String mensaje;
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                mensaje = getString(R.string.all_error_internet_connection);
                            } else {
                                mensaje = getString(R.string.all_error_default);
                            }
                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                        }
                    });
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
            // Tapping a group picture also opens UsuarioActivity with the ChatFeed JSON.
            image.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Context context = view.getContext();
                    Intent usuarioIntent = new Intent(context, UsuarioActivity.class);
                    usuarioIntent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chatFeed));
                    context.startActivity(usuarioIntent);
                }
            });
        } else {
            // For an unrecognized type, the description is replaced by a help text rendered from
            // HTML, the other fields are cleared, and no picture click is set. The button rules
            // below still run.
            descripcion.setText(Html.fromHtml(getString(R.string.publicacion_chat_actualizar)));
            fecha.setText("");
            nombre.setText("");
            image.setImageDrawable(null);
        }

        // Button rules: view-only hides it except for the author on the notification path; the
        // editable author sees it only for a group; a non-author sees it only for NORMAL and
        // PERFIL_OCULTO.
        if (soloVer) {
            btn_abrir.setVisibility(View.GONE);
            ayuda_abrir.setVisibility(View.GONE);
            // Mostrar el botón si para editar el grupo de haber llegado por una notificación
            if (desdeNotificarIngresos && chatFeed.isAutor()) {
                // Same manage-group button as in the editable case, but it never sets
                // mostrarAvisoElegir, so back navigation stays free.
                btn_abrir.setText(R.string.publicacion_chat_btn_grupo_admin);
                btn_abrir.setVisibility(View.VISIBLE);
                btn_abrir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Intent grupoIntent = new Intent(context, IngresantesGrupoActivity.class);
                        // Como no se mostrará la leyenda de elegir ingresantes, se pasa EXTRA_ELEGIR_INGRESOS en false.
                        grupoIntent.putExtra(EXTRA_ELEGIR_INGRESOS, false);
                        // The ChatFeed is passed as JSON so IngresantesGrupoActivity knows which
                        // group to manage.
                        grupoIntent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chatFeed));
                        context.startActivity(grupoIntent);
                    }
                });
                ayuda_abrir.setText(R.string.publicacion_chat_ayuda_grupo_autor);
                ayuda_abrir.setVisibility(View.VISIBLE);
            }
        } else {
            // An author cannot chat with themselves, so the open button is hidden unless the
            // publication is a group.
            if (chatFeed.isAutor()) {
                btn_abrir.setVisibility(View.GONE);
                ayuda_abrir.setVisibility(View.GONE);
                // For a group, mostrarAvisoElegir is also set, which blocks back navigation until
                // this button is pressed.
                if (chatFeed.getTipo_chat().equals("GRUPO_NORMAL")) {
                    // Si la publicación de chat es un grupo, se obliga al usuario a elegir al menos X ingresantes.
                    mostrarAvisoElegir = true;
                    // The button is relabelled for group management and its help text is shown
                    // below it.
                    btn_abrir.setText(R.string.publicacion_chat_btn_grupo_admin);
                    btn_abrir.setVisibility(View.VISIBLE);
                    btn_abrir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            Intent grupoIntent = new Intent(context, IngresantesGrupoActivity.class);
                            // Si se cargó esta página justo después de publicar el grupo se muestra el aviso de elegir ingresantes.
                            if (mostrarAvisoElegir) {
                                // Only the first press after display asks IngresantesGrupoActivity
                                // to show the choose-entrants notice. The next line clears the
                                // flag, which also unblocks onBackPressed.
                                grupoIntent.putExtra(EXTRA_ELEGIR_INGRESOS, true);
                                mostrarAvisoElegir = false; // El aviso se mostrará una sola vez.
                            } else {
                                grupoIntent.putExtra(EXTRA_ELEGIR_INGRESOS, false);
                            }
                            // The current chatFeed is serialized when pressed and passed along.
                            grupoIntent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chatFeed));
                            context.startActivity(grupoIntent);
                        }
                    });
                    ayuda_abrir.setText(R.string.publicacion_chat_ayuda_grupo_autor);
                    ayuda_abrir.setVisibility(View.VISIBLE);
                }
            } else {
                // Si no es autor, el botón abre el chat con el autor; un grupo no se abre así,
                // pues antes hay que pedir el ingreso.
                boolean abreChat = chatFeed.getTipo_chat().equals("NORMAL") || chatFeed.getTipo_chat().equals("PERFIL_OCULTO");
                // For example, a GRUPO_NORMAL publication viewed by a non-author hides the button,
                // while NORMAL or PERFIL_OCULTO shows it.
                btn_abrir.setVisibility(abreChat ? View.VISIBLE : View.GONE);
                // The listener is attached even when the button is hidden, but it can only fire
                // while the button is visible.
                btn_abrir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Al hacer click sobre el botón se abre la actividad CHAT.
                        Intent chatIntent = new Intent(context, ChatMensajesActivity.class);
                        // The chat screen receives the whole ChatFeed as JSON.
                        chatIntent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chatFeed));
                        startActivity(chatIntent);
                    }
                });
                // The help text is only used for authors, so it is hidden here.
                ayuda_abrir.setVisibility(View.GONE);
            }
        }
    }
}
