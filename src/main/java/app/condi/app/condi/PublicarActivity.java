/*
 * Lets the signed-in user write a new post, optionally tagging other users, and send it to the
 * server. onCreate loads the user's photo and name and wires the send button, which trims the text
 * and calls publicar only when the text is non-empty and the button is still enabled. The menu's
 * tag item opens PublicarBuscadorActivity for a result, and onActivityResult appends the chosen
 * username to the text. The click handler disables the button before calling publicar, and every
 * failure path in publicar re-enables it. On success, publicar opens the new post in
 * PublicacionActivity and closes this screen.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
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

public class PublicarActivity extends AppCompatActivity {
    // Request Codes
    public final static int CREAR_PUBLICACION_REQUEST = 1;
    /**
     * Request code passed to PublicarBuscadorActivity and matched in onActivityResult to recognise
     * the tagging result.
     */
    public final static int ETIQUETAR_USUARIO_REQUEST = 5;

    // Intent Extras
    public final static String EXTRA_PUBLICACION_DATOS = "com.rumind.app.rumind.PUBLICAR_ACTIVITY_DATOS";
    public final static String EXTRA_DESDE_PUBLICACION = "com.rumind.app.rumind.PUBLICAR_ACTIVITY_DESDE_PUBLICACION";

    private Context context;
    private HashMap<String, String> user;
    private EditText editTextContenido;
    /**
     * Also serves as the send lock: it is disabled while a post request is pending and re-enabled
     * by each failure path.
     */
    private Button btnEnviar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicar);

        Toolbar toolbar = findViewById(R.id.publicar_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Habilita el uso de las cookies (sesiones en PHP)
        CookieHandler.setDefault(new CookieManager(new PersistentCookieStore(getApplicationContext()), CookiePolicy.ACCEPT_ORIGINAL_SERVER));

        // Obtiene los datos del usuario registrado (session manager)
        context = getApplicationContext();
        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        // Asigna la foto del usuario a su ImageView
        final ImageView foto = findViewById(R.id.publicar_foto);
        // The session's "foto" value is a path appended to the server base address.
        String urlPerfil = "https://social-app.example" + user.get("foto");
        ImageRequest imageRequest = new ImageRequest(urlPerfil, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), response);
                // The corner radius is the full bitmap height, which is at least half of either
                // side for a square photo, so such a photo is drawn as a circle.
                roundedBitmapDrawable.setCornerRadius(response.getHeight());
                foto.setImageDrawable(roundedBitmapDrawable);

            }
        }, 0, 0, null, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed photo load only shows a toast, and the screen stays usable without the
                // picture.
                String error_mensaje = "";
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error_mensaje = getString(R.string.all_error_internet_connection);
                } else {
                    error_mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
            }
        });
        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

        // Asigna el nombre del usuario
        TextView textName = findViewById(R.id.publicar_nombre);
        textName.setText(user.get("name"));

        // Permite la publicación del contenido
        editTextContenido = findViewById(R.id.publicar_et);
        btnEnviar = findViewById(R.id.publicar_button);
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is used both for the emptiness check and as the value sent, so
                // leading and trailing spaces never reach the server.
                String contenido = editTextContenido.getText().toString().trim();
                if (!contenido.isEmpty()) {
                    // Checking the enabled state stops a second tap from queuing a duplicate post
                    // before the first request finishes.
                    if (btnEnviar.isEnabled()) {
                        btnEnviar.setEnabled(false);
                        publicar(contenido);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.publicar_error_et_vacio), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_publicar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                return true;
            case R.id.publicar_menu_etiquetar:
                Intent buscadorActivity = new Intent(context, PublicarBuscadorActivity.class);
                startActivityForResult(buscadorActivity, ETIQUETAR_USUARIO_REQUEST);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the tagging result is handled here; any other request code goes to the superclass.
        if (requestCode == ETIQUETAR_USUARIO_REQUEST) {
            if (resultCode == RESULT_OK) {
                // The selected user arrives in this extra as a Gson-serialised Busqueda. A result
                // without the extra leaves the text unchanged.
                if (data.hasExtra("com.rumind.app.rumind.BUSQUEDA_CONEXIONES_ADAPTER_DATOS")) {
                    String serializedData = data.getStringExtra("com.rumind.app.rumind.BUSQUEDA_CONEXIONES_ADAPTER_DATOS");
                    Gson gson = new Gson();
                    Busqueda usuarioSeleccionado = gson.fromJson(serializedData, Busqueda.class);

                    String textoActual = editTextContenido.getText().toString();
                    // A space separates the mention from existing text: "hola" with username "ana"
                    // becomes "hola @ana", and an empty field becomes "@ana". The check uses the
                    // untrimmed text, so a field holding only spaces also gets the separating
                    // space.
                    if (!textoActual.isEmpty()) {
                        editTextContenido.setText(textoActual + " @" + usuarioSeleccionado.getUsername());
                    } else {
                        editTextContenido.setText("@" + usuarioSeleccionado.getUsername());
                    }
                    // Coloca el cursor en la última posición del mensaje
                    editTextContenido.setSelection(editTextContenido.getText().length());
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts the text and, on success, opens the created post. The caller must disable btnEnviar
     * first, because only the failure paths here turn it back on.
     */
    private void publicar(final String contenido) {
        // Datos del usuario (session manager)
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        String url = "https://social-app.example/acts/usuPublicar.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);

                    boolean error = jsonResponse.getBoolean("error");
                    if (!error) {
                        // El PHP devuelve los datos de la publicación creada para poder mostrarla a continuación
                        JSONObject jsonPublicacion = jsonResponse.getJSONObject("publicacion");
                        // Unlike the archived list, the type comes from the server's
                        // tipo_publicacion field. The counters arrive as strings and are parsed to
                        // int.
                        Publicacion publicacion = new Publicacion(jsonPublicacion.getString("id_usuario"), jsonPublicacion.getString("id_publicacion"),
                                jsonPublicacion.getString("tipo_publicacion"), jsonPublicacion.getString("nombre_usuario"), jsonPublicacion.getString("foto_usuario"),
                                jsonPublicacion.getString("fecha_relativa"), jsonPublicacion.getString("contenido"),
                                jsonPublicacion.getBoolean("apoyado"), Integer.parseInt(jsonPublicacion.getString("apoyos")),
                                Integer.parseInt(jsonPublicacion.getString("comentarios")));

                        // Abre la publicación creada en PublicacionActivity
                        Intent publicacionActivity = new Intent(context, PublicacionActivity.class);

                        // Serializa la publicación con Gson para enviarla a la Activity
                        Gson gson = new Gson();
                        String publicacionSerializada = gson.toJson(publicacion);
                        publicacionActivity.putExtra(EXTRA_PUBLICACION_DATOS, publicacionSerializada);
                        // Tells PublicacionActivity that it was opened right after publishing.
                        publicacionActivity.putExtra(EXTRA_DESDE_PUBLICACION, true);
                        startActivity(publicacionActivity);
                        // This screen is finished after the new one starts, so going back does not
                        // return to the composer.
                        finish();

                    } else {
                        // El botón de publicar se habilita
                        btnEnviar.setEnabled(true);

                        String error_mensaje = getString(R.string.publicar_error_default);
                        Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // El botón de publicar se habilita
                    btnEnviar.setEnabled(true);
                    // Shows the raw body because it could not be parsed as JSON.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // El botón de publicar se habilita
                btnEnviar.setEnabled(true);

                String error_mensaje = "";
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    error_mensaje = getString(R.string.all_error_internet_connection);
                } else {
                    error_mensaje = getString(R.string.all_error_default);
                }
                Toast.makeText(context, error_mensaje, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                // Each post is sent with get_json set to "true" and opcion fixed to "normal" from
                // this screen.
                params.put("get_json", "true");
                params.put("texto", contenido);
                params.put("opcion", "normal");
                params.put(token_name, token_value);
                return params;
            }
        };
        // Sets an initial timeout of zero milliseconds with Volley's default retry count and
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
