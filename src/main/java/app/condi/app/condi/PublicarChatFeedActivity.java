/*
 * Lets the signed-in user write a group chat description, pick one of their own interests in a
 * dialog, and POST both to the server as a new chat publication. onCreate loads the session user,
 * shows their photo through an asynchronous image request and wires the send button. That button
 * disables itself and opens crearDialogElegirInteres, which records the chosen interest id and, on
 * confirm, calls publicarChat. The fields btnEnviar, user, context and publicarTipoChat are shared
 * across these steps. btnEnviar stays disabled from its first click until the dialog is cancelled
 * or the request fails; on success the created ChatFeed is handed as JSON to the next activity and
 * this screen finishes.
 */
package app.condi.app.condi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicarChatFeedActivity extends AppCompatActivity {

    /**
     * Intent extra key under which the created ChatFeed, serialized with Gson, reaches
     * IngresantesGrupoActivity or PublicacionChatActivity.
     */
    public static final String EXTRA_PUBLICACION_CHAT_DATOS = "app.condi.app.condi.PUBLICAR_CHAT_FEED_DATOS";

    /**
     * Also acts as the re-entry guard: while it is disabled, a second click cannot open a second
     * interest dialog.
     */
    private Button btnEnviar;

    /**
     * Stays null until the profile image request answers.
     */
    private RoundedBitmapDrawable roundedDrawPerfil = null;
    private RoundedBitmapDrawable roundedDrawOculto;
    private HashMap<String, String> user;
    private Context context;

    private TabLayout tabLayout;
    /**
     * Sent as tipo_chat in getParams. It is read when the request body is built, not when
     * publicarChat is called.
     */
    private String publicarTipoChat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicar_chat_feed);

        // Habilitar toolbar.
        Toolbar toolbar = findViewById(R.id.publicar_chat_feed_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Guardar cookies de sesion de forma persistente.
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        // The application context is used for toasts, SessionManager and the Volley queue, so
        // callbacks that arrive after this activity has finished still get a valid context.
        context = getApplicationContext();

        // Traer informacion del usuario.
        SessionManager session = new SessionManager(context);
        // The map supplies "foto" for the image path and "session_token", "token_name" and
        // "token_value" for the POST in publicarChat.
        user = session.getUserDetails();

        final ImageView imagenPerfil = findViewById(R.id.publicar_chat_feed_img);
        final EditText etDescripcion = findViewById(R.id.publicar_chat_feed_descripcion);
        btnEnviar = findViewById(R.id.publicar_chat_feed_enviar);
        final TextView textViewNombre = findViewById(R.id.publicar_chat_feed_nombre);
        TextView textViewAyuda = findViewById(R.id.publicar_chat_feed_ayuda);

        tabLayout = findViewById(R.id.publicar_chat_feed_tabLayout);

        // Construir bitmaps para las imagenes del usuario.
        Drawable d = getResources().getDrawable(R.drawable.ic_perfil_oculto);
        // The cast requires ic_perfil_oculto to resolve to a bitmap resource; any other drawable
        // type would throw ClassCastException here.
        Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
        roundedDrawOculto = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        // A radius as large as the full height is at least half of each side of a square image, so
        // the bitmap draws as a circle. For example, a 100×100 bitmap gets a radius of 100.
        roundedDrawOculto.setCornerRadius(bitmap.getHeight());

        // Traer imagen de perfil.
        ImageRequest imageRequest = new ImageRequest("https://api-server.example" + user.get("foto"),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(final Bitmap fotoPerfil) {
                        // Runs on the main thread once Volley has decoded the photo; the drawable
                        // is kept in roundedDrawPerfil as well as being shown.
                        roundedDrawPerfil = RoundedBitmapDrawableFactory.create(getResources(), fotoPerfil);
                        roundedDrawPerfil.setCornerRadius(fotoPerfil.getHeight());

                        imagenPerfil.setImageDrawable(roundedDrawPerfil);
                    }
                }, 0, 0, null, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensaje;
                        // Timeouts and missing connectivity get the internet message; every other
                        // VolleyError, such as a server or parse error, gets the generic one.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                });

        // The request was built with a maximum width and height of 0 and no scale type or bitmap
        // config, so Volley decodes the photo at its full size.
        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

        // Boton para enviar descripcion y seleccionar intereses.
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a description of only spaces or newlines count as empty, so it
                // gets the toast instead of the dialog.
                String contenidoDescripcion = etDescripcion.getText().toString().trim();

                if (!contenidoDescripcion.isEmpty()) {
                    // Handles a click already queued before the first one disabled the button;
                    // only one interest dialog opens per send.
                    if (btnEnviar.isEnabled()) {
                        btnEnviar.setEnabled(false);
                        crearDialogElegirInteres(contenidoDescripcion);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.publicar_chat_feed_error_vacio), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // This is the only assignment in the class, so every publication from this screen is sent
        // as GRUPO_NORMAL. The branch taken after a successful send still depends on the tipo_chat
        // the server returns.
        publicarTipoChat = "GRUPO_NORMAL";
        textViewNombre.setText(R.string.publicar_chat_feed_grupo);
        textViewNombre.setTextColor(getResources().getColor(R.color.gris));
        imagenPerfil.setImageDrawable(roundedDrawPerfil);

        // Listener para el texto de ayuda.
        textViewAyuda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                crearDialogAyuda();
            }
        });
    }

    // Crear dialog con texto de ayuda.
    private void crearDialogAyuda() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container once
        // setView is applied.
        View view = inflater.inflate(R.layout.dialog_publicar_tema_ayuda, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialog);
        // The positive button's listener is empty; AlertDialog dismisses itself after a standard
        // button click, so the button simply closes the help dialog.
        builder.setView(view)
                .setPositiveButton(R.string.publicar_chat_feed_dialog_ayuda_aceptar,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
        AlertDialog dialog = builder.create();
        dialog.show();

        // Filled after show(), which is fine because the view was inflated above. Html.fromHtml
        // renders the markup kept in the string resource.
        TextView textViewGrupo = view.findViewById(R.id.dialog_publicar_tema_ayuda_grupo);
        textViewGrupo.setText(Html.fromHtml(getString(R.string.dialog_publicar_tema_ayuda_grupo)));
    }

    // Crear dialog con los intereses del usuario para elegir uno.
    private void crearDialogElegirInteres(final String contenidoDescripcion) {
        // Traer intereses actuales.
        SessionManager session = new SessionManager(context);
        // These are ids of the user's own interests; the entries at each index are matched to
        // names below.
        final ArrayList<String> interesesActuales = session.getIntereses();

        final ArrayList<String> nombreIntereses = new ArrayList<>();
        InteresesManager interesesManager = new InteresesManager(context);
        // Catalogue mapping each interest id to its display name.
        HashMap<String, String> interesesLista = interesesManager.getIntereses();

        // Ids missing from the catalogue have no name to show, so they are left out of the
        // choice; the list then still lines up by index with interesesActuales.
        interesesActuales.retainAll(interesesLista.keySet());

        // Traer nombres de intereses para mostrar.
        for (int i = 0; i < interesesActuales.size(); i++) {
            // Index i of nombreIntereses names the id at index i of interesesActuales. The click
            // handler relies on this alignment to turn a row position back into an id.
            nombreIntereses.add(interesesLista.get(interesesActuales.get(i)));
        }

        // Crear dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialog);
        builder.setTitle(R.string.publicar_chat_feed_dialog_intereses);
        // Fires on the back key and on dialog.cancel() in publicarChat's server-error branch,
        // giving the user a new chance to press send.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                btnEnviar.setEnabled(true);
            }
        });

        // Crear lista de intereses para mostrar del ArrayList.
        final String[] intereses = new String[nombreIntereses.size()];

        // setSingleChoiceItems takes an array, so the names are copied into one in the same order.
        for (int i = 0; i < nombreIntereses.size(); i++) {
            intereses[i] = nombreIntereses.get(i);
        }

        // A one-element array lets the anonymous listeners write the choice. Because the list
        // opens with checked item -1, no row is preselected and "" means nothing chosen yet.
        final String[] idInteresElegido = {""};

        // Listener para guardar interes seleccionado.
        builder.setSingleChoiceItems(intereses, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position. For example, with ids [x, y] shown as names
                // [X, Y], tapping the second row gives which = 1, which stores y.
                idInteresElegido[0] = interesesActuales.get(which);
            }
        });

        // Al hacer click en el boton aceptar se hace la comprobacion.
        builder.setPositiveButton(R.string.publicar_chat_feed_dialog_intereses_aceptar,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        // The empty positive listener only makes the button exist. Its click listener is replaced
        // below, so tapping it no longer auto-dismisses and the dialog stays open for validation
        // and the request.
        final AlertDialog dialog = builder.create();
        // A touch outside would cancel the dialog and re-enable btnEnviar, so only the back key or
        // code can cancel it.
        dialog.setCanceledOnTouchOutside(false);
        // Must come before getButton, because AlertDialog creates its buttons only when it is
        // shown; before that getButton returns null.
        dialog.show();

        // Listener para el boton aceptar del dialog.
        final Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idInteres = idInteresElegido[0];

                // Comprobar si la variable esta vacia.
                if (!idInteresElegido[0].equals("")) {
                    // Same double-tap guard as btnEnviar: once disabled, only publicarChat's
                    // failure paths enable it again.
                    if (positiveButton.isEnabled()) {
                        positiveButton.setEnabled(false);
                        // Locks the dialog while the request is in flight. Every failure path in
                        // publicarChat makes it cancelable again.
                        dialog.setCancelable(false);
                        publicarChat(contenidoDescripcion, idInteres, dialog);
                    }
                } else {
                    Toast.makeText(context, R.string.publicar_chat_feed_dialog_intereses_error_vacio, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // Metodo para enviar la publicacion de chat al servidor.
    private void publicarChat(final String contenidoDescripcion, final String idInteres, final AlertDialog dialog) {
        // Looked up again from the dialog so that the response and error callbacks below can
        // re-enable the same button.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        final String sessionToken = user.get("session_token");
        // The CSRF token's field name also comes from the session; getParams uses it as a
        // parameter key, not as a value.
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        // Enviar la descripcion seleccionada al servidor.
        // Si el codigo se hizo correctamente, se redirige a otra activity, sino se habilitan los elementos/botones.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api-server.example/acts/publicarChatFeed.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A body that is not JSON, or that lacks any key read below, throws
                            // JSONException and falls into the catch block.
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");

                            // On success the next activity opens, and the dialog and this
                            // screen close so that pressing back from it does not return here.
                            if (!error) {
                                // Traer informacion de la publicacion.
                                JSONObject publicacion_json = jsonObject.getJSONObject("publicacion_chat");

                                JSONObject autor_json = publicacion_json.getJSONObject("autor_chat");
                                String id_usuario = autor_json.getString("id_usuario");
                                String nombre_usuario = autor_json.getString("nombre_usuario");
                                String foto_usuario = autor_json.getString("foto_usuario");

                                ChatFeed publicacion = new ChatFeed(
                                        publicacion_json.getString("tipo_chat"),
                                        publicacion_json.getString("id_publicacion_chat"),
                                        id_usuario,
                                        foto_usuario,
                                        nombre_usuario,
                                        publicacion_json.getString("descripcion_chat"),
                                        publicacion_json.getString("fecha_chat"),
                                        publicacion_json.getString("id_interes"),
                                        publicacion_json.getBoolean("autor"));

                                // The server's tipo_chat picks the next screen. A group opens
                                // IngresantesGrupoActivity after an alarm is scheduled for this
                                // publication's id; any other type opens PublicacionChatActivity.
                                if (publicacion.getTipo_chat().equals("GRUPO_NORMAL")){
                                    // Crear alarma para ir directamente a revisar ingresantes.
                                    AlarmReceiver.crearAlarmaEnviarIngresosGrupo(context, publicacion.getId_publicacion_chat(), 0, 0, 0);

                                    // Abrir activity ingresantes.
                                    Intent intent = new Intent(context, IngresantesGrupoActivity.class);
                                    // Both branches send the whole ChatFeed as a Gson string under
                                    // the same extra key.
                                    intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacion));
                                    startActivity(intent);

                                } else {
                                    // Abrir activity de chats directamente.
                                    Intent intent = new Intent(context, PublicacionChatActivity.class);
                                    intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacion));
                                    startActivity(intent);
                                }
                                dialog.dismiss();
                                finish();
                            } else {
                                // Habilitar elementos.
                                dialog.setCancelable(true);
                                // cancel() fires the OnCancelListener set in
                                // crearDialogElegirInteres, which also re-enables btnEnviar. The
                                // dialog closes, so the interest must be picked again on the next
                                // try.
                                dialog.cancel();
                                positiveButton.setEnabled(true);
                                btnEnviar.setEnabled(true);

                                String mensaje = getString(R.string.publicar_chat_feed_error_default);
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A body that isn't the expected JSON is shown raw in a toast and
                            // handled as a lost answer, like the error listener below does.
                            e.printStackTrace();
                            AlarmReceiver.crearAlarmaTemasCreados(context, AlarmManager.INTERVAL_HOUR);
                            // Unlike the server-error branch, the dialog stays open here. The user
                            // can confirm the same interest again, or back out now that the dialog
                            // is cancelable.
                            dialog.setCancelable(true);
                            positiveButton.setEnabled(true);
                            btnEnviar.setEnabled(true);
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The topic may have been made though its answer was lost: check in 1 h and set its alarms.
                AlarmReceiver.crearAlarmaTemasCreados(context, AlarmManager.INTERVAL_HOUR);
                // Habilitar elementos.
                dialog.setCancelable(true);
                // The dialog also stays open on network errors, with its confirm button usable
                // again.
                positiveButton.setEnabled(true);
                btnEnviar.setEnabled(true);

                String mensaje;
                // The same error mapping as the profile image request.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje = getString(R.string.all_error_internet_connection);
                } else {
                    mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("tipo_chat", publicarTipoChat);
                params.put("descripcion_chat", contenidoDescripcion);
                params.put("interes", idInteres);
                // The CSRF token is sent as a field named by token_name, with token_value as its
                // value.
                params.put(tokenName, tokenValue);
                return params;
            }
        };
        // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier. Each retry's timeout grows by timeout × multiplier, here 0 + 0 × multiplier
        // = 0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued on the shared singleton queue; exactly one of the two listeners above runs on the
        // main thread when it finishes.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
