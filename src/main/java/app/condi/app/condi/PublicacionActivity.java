/*
 * Shows a single post. The post arrives either as JSON in the launching intent or as ids to fetch
 * from the server. The screen renders its author, date, text with clickable @mentions and a
 * support counter, and lets the author delete it. onCreate picks the source from whichever intent
 * extra is present; iniciarPublicacion posts a form request and, on success, rebuilds the
 * publicacion field and calls mostrarPublicacion, which binds the views. Support taps alternate
 * between apoyarPublicacion and noApoyarPublicacion, each rebinding the button to the other after
 * a successful reply. Requests share the session token and CSRF name/value pair from
 * SessionManager, and the loading flag stops pull-to-refresh from starting a second fetch.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written both in onCreate and in Volley callbacks; Volley delivers responses on the
 * main thread, so these writes never run concurrently with each other or with view code.
 */
public class PublicacionActivity extends AppCompatActivity {

    /**
     * Key under which the current post, serialized with Gson, is handed to UsuarioActivity and
     * ChatMensajesActivity.
     */
    public static final String EXTRA_PUBLICACION_DATOS = "com.rumind.app.rumind.PUBLICACION_ACTIVITY_DATOS";
    /**
     * Key carrying a mentioned username to UsuarioActivity; the value is the regex capture group,
     * so it has no leading @.
     */
    public static final String EXTRA_PUBLICACION_ETIQUETADO = "com.rumind.app.rumind.PUBLICACION_ACTIVITY_ETIQUETADO";
    /**
     * Set to true only on the intent that reopens PrincipalActivity when going back from a post
     * reached through the publishing flow.
     */
    public static final String EXTRA_MOSTRAR_INICIO = "com.rumind.app.rumind.PUBLICACION_ACTIVITY_MOSTRAR_INICIO";

    // Expresion regular para identificar a un usuario
    private static final Pattern PATTERN_USUARIO = Pattern.compile("@([a-zA-Z\\d_]{4,37})");

    /**
     * Session details read with the keys id_usuario, session_token, token_name and token_value;
     * every request in this class takes its credentials from here.
     */
    private HashMap<String, String> user;
    /**
     * Application context, used for toasts, string resources and the shared request queue.
     */
    private Context context;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Author id used by onCreateOptionsMenu to decide whether the delete option appears; it is set
     * only in onCreate, so a later reload does not change it.
     */
    private String id_usuario_autor;
    /**
     * Post being shown; in the notification and message branches it stays null until a fetch
     * succeeds, and refresh and delete do nothing while it is null.
     */
    private Publicacion publicacion;
    /**
     * True while a fetch started by iniciarPublicacion is in flight; onRefresh checks it to avoid
     * overlapping requests.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicacion);

        Toolbar toolbar = findViewById(R.id.publicacion_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Installs a process-wide cookie manager backed by a persistent store;
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        context = getApplicationContext();
        user = new SessionManager(context).getUserDetails();

        loading = false;
        final Intent intent = getIntent();

        // Exactly one branch runs; the order matters only if an intent carried several of these
        // extras, in which case the first match wins.
        if (intent.hasExtra("com.rumind.app.rumind.PUBLICAR_FRAGMENT_DATOS")) {
            // Obtener publicacion de Volley via PublicarFragment
            final String jsonPublicacion = intent.getStringExtra("com.rumind.app.rumind.PUBLICAR_FRAGMENT_DATOS");
            // The post comes from the publishing reply itself, so it is shown at once without a
            // network round trip.
            publicacion = new Gson().fromJson(jsonPublicacion, Publicacion.class);
            id_usuario_autor = publicacion.getId_autor();
            mostrarPublicacion();

            // Un "resultado" para que PublicarFragment se de cuenta que la publicacion se realizo correctamente
            Intent resultado = new Intent();
            // Lets a caller that started this screen for a result know the post was created; the
            // result intent carries no data.
            setResult(RESULT_OK, resultado);

        } else if (intent.hasExtra("com.rumind.app.rumind.PUBLICAR_ACTIVITY_DATOS")) {
            // Obtener publicacion de Volley via PublicarActivity
            final String jsonPublicacion = intent.getStringExtra("com.rumind.app.rumind.PUBLICAR_ACTIVITY_DATOS");
            publicacion = new Gson().fromJson(jsonPublicacion, Publicacion.class);
            id_usuario_autor = publicacion.getId_autor();
            mostrarPublicacion();

        } else if (intent.hasExtra("com.rumind.app.rumind.PUBLICACION_ADAPTER_DATOS")) {
            // Obtener publicacion via PublicacionAdapter
            final String jsonPublicacion = intent.getStringExtra("com.rumind.app.rumind.PUBLICACION_ADAPTER_DATOS");
            // The adapter JSON is used only for its ids; the views stay unbound until
            // iniciarPublicacion returns fresh data and calls mostrarPublicacion.
            publicacion = new Gson().fromJson(jsonPublicacion, Publicacion.class);
            id_usuario_autor = publicacion.getId_autor();
            iniciarPublicacion(publicacion.getId_autor(), publicacion.getId_publicacion());

        } else if (intent.hasExtra("app.condi.app.condi.PUBLICACION_HORIZONTAL_ADAPTER_DATOS")) {
            // Obtener publicacion via PublicacionHorizontalAdapter
            final String jsonPublicacion = intent.getStringExtra("app.condi.app.condi.PUBLICACION_HORIZONTAL_ADAPTER_DATOS");
            publicacion = new Gson().fromJson(jsonPublicacion, Publicacion.class);
            id_usuario_autor = publicacion.getId_autor();
            iniciarPublicacion(publicacion.getId_autor(), publicacion.getId_publicacion());

        } else if (intent.hasExtra("com.rumind.app.rumind.NOTIFICACION_ADAPTER_DATOS")) {
            // Obtener publicacion via NotificacionAdapter
            final String jsonNotificacion = intent.getStringExtra("com.rumind.app.rumind.NOTIFICACION_ADAPTER_DATOS");
            final Notificacion notificacion = new Gson().fromJson(jsonNotificacion, Notificacion.class);

            // For a tag notification the post belongs to the user who did the tagging, so that
            // user's id goes to the server; for any other type the post is the current user's own.
            if (notificacion.getTipo().equals("ETIQUETADO")) {
                // Autor del mensaje que lo etiqueto
                publicacion = null;
                id_usuario_autor = notificacion.getId_usuario_autor();
            } else {
                // La publicacion es del usuario actual
                publicacion = null;
                id_usuario_autor = user.get("id_usuario");
            }
            // publicacion is null here, so refresh and delete stay disabled until this fetch
            // succeeds and fills the field.
            iniciarPublicacion(id_usuario_autor, notificacion.getId_publicacion());

        } else if (intent.hasExtra("app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_AUTOR") && intent.hasExtra("app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_CONTENIDO")) {
            // Both extras must be present; an intent with only one of them falls through to the
            // final branch.
            publicacion = null;
            // Recibir id_usuario_autor
            id_usuario_autor = intent.getStringExtra("app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_AUTOR");

            // Recibir id_publicacion
            final String id_publicacion = intent.getStringExtra("app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_CONTENIDO");
            iniciarPublicacion(id_usuario_autor, id_publicacion);

        } else {
            // Nothing is loaded in this case, so the views keep their layout defaults and refresh
            // has no post to reload.
            publicacion = null;
            id_usuario_autor = "";
        }

        // Assigned after the fetches above are queued, yet their callbacks use it; this works
        // because responses are delivered on the main thread and cannot run before onCreate
        // returns.
        swipeRefreshLayout = findViewById(R.id.publicacion_swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Every path that ignores the gesture still turns the spinner off, otherwise it
                // would keep spinning with no request behind it.
                if (!loading) {
                    // Si la publicacion no es nula
                    if (publicacion != null) {
                        // Reloads with the ids of the post currently shown, so after a successful
                        // fetch the data comes from the latest server reply.
                        iniciarPublicacion(publicacion.getId_autor(), publicacion.getId_publicacion());
                    } else swipeRefreshLayout.setRefreshing(false);
                } else swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Si el usuario es el autor de la publicacion, entonces le permitimos eliminar su publicacion
        if (id_usuario_autor.equals(user.get("id_usuario"))) {
            getMenuInflater().inflate(R.menu.menu_publicacion, menu);
            return true;

        } else return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.publicacion_menu_borrar:
                // Returns true even when no post is loaded, so the tap is consumed without any
                // action.
                if (publicacion != null) confirmarEliminarPublicacion();
                return true;

            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Si la publicacion se obtuvo desde la actividad publicar, y el boton atras es presionado,
        // enviar a inicio

        final Intent i = getIntent();
        // The extra must be present and true; otherwise normal back navigation applies.
        if (i.hasExtra("com.rumind.app.rumind.PUBLICAR_ACTIVITY_DESDE_PUBLICACION")) {
            if (i.getBooleanExtra("com.rumind.app.rumind.PUBLICAR_ACTIVITY_DESDE_PUBLICACION", false)) {
                Intent intent = new Intent(context, PrincipalActivity.class);
                // Clearing the task removes this screen and the publishing screens beneath it, so
                // back from the home screen does not return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(EXTRA_MOSTRAR_INICIO, true);
                startActivity(intent);
            } else super.onBackPressed();

        } else super.onBackPressed();
    }

    private void confirmarEliminarPublicacion() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Deletion starts only from the positive button; the negative button just dismisses.
        final AlertDialog alert = builder.setMessage(R.string.publicacion_dialog_eliminar)
                .setPositiveButton(R.string.publicacion_dialog_eliminar_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        eliminarPublicacion();
                    }
                }).setNegativeButton(R.string.publicacion_dialog_eliminar_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create();
        alert.show();
    }

    private void eliminarPublicacion() {
        final String session_token = user.get("session_token");
        final String csrfName = user.get("token_name");
        final String csrfValue = user.get("token_value");

        // Posts the session token, post id and CSRF pair; the server reply is JSON with a boolean
        // error field.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://condi.example/acts/eliminarPublicacion.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Convertir Volley a JSONObject
                    JSONObject jsonObject = new JSONObject(response);
                    // Si error es false, entonces ejecutamos el siguiente codigo
                    if (!jsonObject.getBoolean("error")) {
                        // Enviar a inicio
                        Intent i = new Intent(context, PrincipalActivity.class);
                        // After a successful delete the task is cleared so no screen showing the
                        // removed post stays on the back stack.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                    } else {
                        final String error = getString(R.string.publicacion_error_default);
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    }
                } catch (final JSONException e) {
                    e.printStackTrace();
                    // When the reply is not valid JSON, its raw text is shown to the user.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                String mensajeError;

                // Timeouts and missing connectivity get the connection message; every other Volley
                // error gets the generic one.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeError = getString(R.string.all_error_internet_connection);
                } else mensajeError = getString(R.string.all_error_default);

                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();

                params.put("session_token", session_token);
                // publicacion is read when Volley builds the body, not when the request is
                // created; it is non-null because the menu path only calls eliminarPublicacion
                // after that check.
                params.put("id_publicacion", publicacion.getId_publicacion());
                params.put(csrfName, csrfValue);

                return params;
            }
        };

        // Modificar el limite de tiempo de solicitud
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Agregar la solicitud a la cola
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    // Obtiene detalles de publicacion desde el servidor y los muestra
    private void iniciarPublicacion(final String id_usuario_autor, final String id_publicacion) {
        // loading stays true until the success path, the parse-error catch or the error listener
        // resets it.
        loading = true;

        final String session_token = user.get("session_token");
        final String csrfName = user.get("token_name");
        final String csrfValue = user.get("token_value");

        // The parameters shadow the field of the same name, so the form sends the id passed in and
        // the field keeps its onCreate value.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://condi.example/acts/verPublicacion.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Convertir Volley a JSONObject
                    final JSONObject jsonObject = new JSONObject(response);
                    // Si error es false, entonces ejecutamos el siguiente codigo
                    if (!jsonObject.getBoolean("error")) {
                        // Obtener publicacion del JSONObject llamado publicacion
                        final JSONObject jsonPublicacion = jsonObject.getJSONObject("publicacion");
                        // Replaces the current post with the server copy; apoyos and comentarios
                        // arrive as strings and are converted with Integer.parseInt, while apoyado
                        // is read as a JSON boolean.
                        publicacion = new Publicacion(jsonPublicacion.getString("id_usuario"), jsonPublicacion.getString("id_publicacion"),
                                jsonPublicacion.getString("tipo_publicacion"), jsonPublicacion.getString("nombre_usuario"),
                                jsonPublicacion.getString("foto_usuario"), jsonPublicacion.getString("fecha_relativa"),
                                jsonPublicacion.getString("contenido"), jsonPublicacion.getBoolean("apoyado"),
                                Integer.parseInt(jsonPublicacion.getString("apoyos")), Integer.parseInt(jsonPublicacion.getString("comentarios")));
                        // Views are bound before loading is cleared, so a refresh cannot start
                        // until the new post is on screen.
                        mostrarPublicacion();
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);

                    } else {
                        // Loading and the spinner are reset before error_tipo is read, so they are
                        // cleared even if that field is missing and the catch below runs.
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);
                        final String mensajeError;
                        // Si el tipo de error es "eliminado" (cuando el usuario elimina su publicacion)
                        if (jsonObject.getString("error_tipo").equals("eliminado")) {
                            mensajeError = getString(R.string.publicacion_error_eliminado);
                        } else mensajeError = getString(R.string.publicacion_error_default);

                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }

                } catch (final JSONException e) {
                    e.printStackTrace();
                    // Como en el error de red, termina la carga para permitir otra recarga.
                    loading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                swipeRefreshLayout.setRefreshing(false);
                final String mensajeError;

                // Same mapping as elsewhere: connection problems get a specific message, other
                // failures the default one.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeError = getString(R.string.all_error_internet_connection);
                } else mensajeError = getString(R.string.all_error_default);

                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();

                params.put("session_token", session_token);
                // Sends the author id, which can differ from the session user, for example for a
                // tag notification.
                params.put("id_usuario", id_usuario_autor);
                params.put("id_publicacion", id_publicacion);
                params.put(csrfName, csrfValue);

                return params;
            }
        };

        // Agregar la solicitud a la cola
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Requires publicacion to be non-null; every successful reload calls it again, which replaces
     * the previous click listeners and text on the same views.
     */
    private void mostrarPublicacion() {
        final ImageView publicacionImagen = findViewById(R.id.publicacion_autor_foto);
        final TextView publicacionAutorNombre = findViewById(R.id.publicacion_autor_nombre);
        final TextView publicacionFecha = findViewById(R.id.publicacion_fecha);
        final TextView publicacionContenido = findViewById(R.id.publicacion_contenido);
        final ImageButton publicacionApoyar = findViewById(R.id.publicacion_btn_apoyar);
        final TextView publicacionApoyos = findViewById(R.id.publicacion_apoyos);
        final ImageButton publicacionResponder = findViewById(R.id.publicacion_responder);

        // obtenemos avatar del autor
        final Resources res = getResources();
        // The avatar path from the post is appended to the server host; the zero max width and
        // height passed to ImageRequest leave the bitmap unscaled.
        final String direccionImagen = "https://condi.example" + publicacion.getFoto_autor();
        // Obtenemos detalles de la solicitud
        ImageRequest imageRequest = new ImageRequest(direccionImagen, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap avatarBitmap) {
                // Crear un nuevo drawable redondo
                RoundedBitmapDrawable avatarMostrar = RoundedBitmapDrawableFactory.create(res, avatarBitmap);
                // Pasar la imagen a bordes redondos
                avatarMostrar.setCornerRadius(avatarBitmap.getHeight());
                // Establecer la imagen con la imagen en bordes redondos
                publicacionImagen.setImageDrawable(avatarMostrar);
            }
        }, 0, 0, null, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String mensajeError;
                if (error instanceof TimeoutError || error instanceof NoConnectionError)
                    mensajeError = getString(R.string.all_error_internet_connection);
                else mensajeError = getString(R.string.all_error_default);

                // A failed avatar load only shows a toast; the rest of the post is still bound.
                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        });

        // Agregar la solicitud de la imagen a la cola
        MySingletonVolley.getInstance(getApplicationContext()).addToRequestQueue(imageRequest);

        // publicacion is serialized when the avatar is tapped, so the profile screen gets the post
        // as it is at that moment.
        publicacionImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                Intent i = new Intent(context, UsuarioActivity.class);
                i.putExtra(EXTRA_PUBLICACION_DATOS, new Gson().toJson(publicacion));
                context.startActivity(i);
            }
        });

        publicacionAutorNombre.setText(publicacion.getNombre_autor());
        // Same navigation as the avatar tap, so either target opens the author's profile.
        publicacionAutorNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = v.getContext();
                Intent i = new Intent(context, UsuarioActivity.class);
                i.putExtra(EXTRA_PUBLICACION_DATOS, new Gson().toJson(publicacion));
                context.startActivity(i);
            }
        });

        publicacionFecha.setText(publicacion.getFecha());

        // Mentions are styled on a copy of the content; for "hola @ana_23 y @abc" only "@ana_23"
        // is linked, because "abc" is shorter than the required four characters.
        SpannableString spannableString = new SpannableString(publicacion.getContenido());
        final Matcher matcher = PATTERN_USUARIO.matcher(publicacion.getContenido());

        int contador = 0;

        // At most seven mentions become links; find() is evaluated before the counter check, so an
        // eighth match is found but left unstyled.
        while (matcher.find() && contador != 7) {
            final String usernameMatch = matcher.group(1);
            // The span covers the whole match including the @ (group 0), while the click passes
            // only the username (group 1).
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    final Context context = widget.getContext();
                    Intent i = new Intent(context, UsuarioActivity.class);
                    i.putExtra(EXTRA_PUBLICACION_ETIQUETADO, usernameMatch);
                    context.startActivity(i);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    // Drops the link underline and paints the mention in the app's dark blue
                    // instead of the default link color.
                    ds.setColor(getResources().getColor(R.color.azulOscuro));
                }
            }, matcher.start(0), matcher.end(0), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contador++;
        }
        publicacionContenido.setText(spannableString);
        // LinkMovementMethod is needed for the ClickableSpans to receive taps.
        publicacionContenido.setMovementMethod(LinkMovementMethod.getInstance());

        // These values are captured by the listeners below; after a support toggle the running
        // count lives in those closures, and publicacion keeps its loaded values until the next
        // fetch.
        final int apoyos = publicacion.getNum_apoyos();
        final String idAutor = publicacion.getId_autor();
        final String idPublicacion = publicacion.getId_publicacion();

        // The icon and the first action follow the loaded state: an already supported post toggles
        // off on tap, any other post toggles on.
        if (publicacion.isBoton_apoyado()) {
            publicacionApoyar.setImageResource(R.drawable.ic_claps_yellow_24dp);
            publicacionApoyar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Si el boton esta habilitado, apenas el usuario toca, el boton debe dehabilitarse para no permitir multiples veces el apoyo
                    if (publicacionApoyar.isEnabled()) {
                        // Disabling the button before the request means repeated taps are ignored
                        // until the reply or error re-enables it.
                        publicacionApoyar.setEnabled(false);
                        noApoyarPublicacion(publicacionApoyar, publicacionApoyos, apoyos, idAutor, idPublicacion);
                    }
                }
            });
        } else {
            publicacionApoyar.setImageResource(R.drawable.ic_claps_white_24dp);
            publicacionApoyar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Si el boton esta habilitado, apenas el usuario toca, el boton debe dehabilitarse para no permitir multiples veces el apoyo
                    if (publicacionApoyar.isEnabled()) {
                        publicacionApoyar.setEnabled(false);
                        apoyarPublicacion(publicacionApoyar, publicacionApoyos, apoyos, idAutor, idPublicacion);
                    }
                }
            });
        }

        // A zero count is shown as empty text instead of "0".
        if (apoyos == 0) publicacionApoyos.setText("");
        else publicacionApoyos.setText(String.valueOf(apoyos));

        // Si la publicacion es del usuario actual, no mostramos el boton de Responder
        if (user.get("id_usuario").equals(publicacion.getId_autor())) {
            publicacionResponder.setVisibility(View.GONE);
        } else {
            publicacionResponder.setVisibility(View.VISIBLE);
            publicacionResponder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    Intent i = new Intent(context, ChatMensajesActivity.class);
                    i.putExtra(EXTRA_PUBLICACION_DATOS, new Gson().toJson(publicacion));
                    context.startActivity(i);
                }
            });
        }
    }

    /**
     * Sends a support for the post and, on success, turns the icon yellow, shows numApoyos + 1 and
     * rebinds the button so the next tap calls noApoyarPublicacion with the new count.
     */
    private void apoyarPublicacion(@NonNull final ImageButton btn, final TextView tv_apoyos, final int numApoyos, final String idAutor, final String idPublicacion) {
        final String session_token = user.get("session_token");
        final String csrfName = user.get("token_name");
        final String csrfValue = user.get("token_value");
        final Resources res = context.getResources();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://condi.example/acts/apoyar.php", new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    // Re-enabled as soon as any reply arrives, before parsing, so the button is
                    // usable again even when the reply is an error or not valid JSON.
                    btn.setEnabled(true);

                    // Convertir volley a JSONObject
                    final JSONObject jsonObject = new JSONObject(response);
                    // Verificar que error es false, de lo contrario la solicitud HTTP nunca fue valida
                    if (!jsonObject.getBoolean("error")) {
                        // Cambiar el estilo del boton
                        btn.setImageResource(R.drawable.ic_claps_yellow_24dp);

                        // Example: a post with 3 supports shows 4 after success, and a later tap
                        // removes the support starting from 4.
                        final int apoyosFinal = numApoyos + 1;
                        // Aumentar el numero de apoyos en TextView
                        tv_apoyos.setText(String.valueOf(apoyosFinal));

                        // Rebinding is what makes the button a toggle; without it the next tap
                        // would send another support with the old count.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (btn.isEnabled()) {
                                    btn.setEnabled(false);
                                    noApoyarPublicacion(btn, tv_apoyos, apoyosFinal, idAutor, idPublicacion);
                                }
                            }

                        });

                    } else {
                        // Error de la API
                        String errorTipo = jsonObject.getString("error_tipo");

                        // Si el error es un error de click
                        if (errorTipo.equals("click")) {
                            // The server reports a click error under error_tipo "click", which
                            // gets its own message; the button keeps its previous state and
                            // listener.
                            Toast.makeText(context, res.getString(R.string.publicacion_error_click), Toast.LENGTH_SHORT).show();

                        } else {
                            // Presentar un mensaje genérico de error al usuario
                            Toast.makeText(context, res.getString(R.string.publicacion_error_default), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Invalid JSON is shown verbatim, as in the other requests.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures re-enable the button without changing icon, count or listener,
                // so the same action can be retried.
                btn.setEnabled(true);

                String mensajeError;
                if (error instanceof TimeoutError || error instanceof NoConnectionError)
                    mensajeError = getString(R.string.all_error_internet_connection);
                else mensajeError = getString(R.string.all_error_default);

                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("usuario", idAutor);
                params.put("publicacion", idPublicacion);
                params.put(csrfName, csrfValue);

                return params;
            }

        };

        // Modificar el limite de tiempo de solicitud
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Agregar la solicitud a la cola
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

    /**
     * Mirror of apoyarPublicacion: removes the support, turns the icon white, shows numApoyos - 1
     * and rebinds the button to apoyarPublicacion with the new count.
     */
    private void noApoyarPublicacion(@NonNull final ImageButton btn, final TextView tv_apoyos, final int numApoyos, final String idAutor, final String idPublicacion) {
        final String session_token = user.get("session_token");
        final String csrfName = user.get("token_name");
        final String csrfValue = user.get("token_value");
        final Resources res = context.getResources();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://condi.example/acts/noapoyar.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // As in apoyarPublicacion, the button is re-enabled before the reply is
                    // parsed.
                    btn.setEnabled(true);
                    // Convertir volley a JSONObject
                    JSONObject jsonObject = new JSONObject(response);
                    // Verificar que error es false, de lo contrario la solicitud HTTP nunca fue valida
                    if (!jsonObject.getBoolean("error")) {
                        // Cambiar el estilo del boton
                        btn.setImageResource(R.drawable.ic_claps_white_24dp);

                        // Example: going from 1 support to 0 clears the text, matching the blank
                        // shown by mostrarPublicacion for zero.
                        final int apoyosFinal = numApoyos - 1;
                        // Disminuir el numero de apoyos en TextView
                        if (apoyosFinal == 0) {
                            tv_apoyos.setText("");
                        } else tv_apoyos.setText(String.valueOf(apoyosFinal));

                        // The next tap sends a support again, starting from the decremented count.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (btn.isEnabled()) {
                                    btn.setEnabled(false);
                                    apoyarPublicacion(btn, tv_apoyos, apoyosFinal, idAutor, idPublicacion);
                                }
                            }

                        });

                    } else {
                        // Error de la API
                        String errorTipo = jsonObject.getString("error_tipo");

                        // Si el error es un error de click
                        if (errorTipo.equals("click")) {
                            // A click error leaves the button state as it was before the tap.
                            Toast.makeText(context, res.getString(R.string.publicacion_error_click), Toast.LENGTH_SHORT).show();
                        } else {
                            // Presentar un mensaje genérico de error al usuario
                            Toast.makeText(context, res.getString(R.string.publicacion_error_default), Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btn.setEnabled(true);

                String mensajeError;
                if (error instanceof TimeoutError || error instanceof NoConnectionError)
                    mensajeError = getString(R.string.all_error_internet_connection);
                else mensajeError = getString(R.string.all_error_default);

                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                // Same form fields as the support request; only the endpoint differs.
                params.put("session_token", session_token);
                params.put("usuario", idAutor);
                params.put("publicacion", idPublicacion);
                params.put(csrfName, csrfValue);

                return params;
            }
        };

        // Modificar el limite de tiempo de solicitud
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Agregar la solicitud a la cola
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }

}
