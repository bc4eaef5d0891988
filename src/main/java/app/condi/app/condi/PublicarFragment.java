/*
 * A fragment where the user writes a text post, can append @username mentions chosen in
 * PublicarBuscadorActivity from the toolbar menu, and sends the post to the server. onCreateView
 * installs the toolbar, shows the user's photo and name from the session, and wires the send
 * button, which disables itself and calls publicar. publicar POSTs the text with the session and
 * CSRF tokens. On success, the created Publicacion goes as Gson JSON to PublicacionActivity,
 * started by the host activity. On a server error, an unreadable reply or a network error, the
 * button is enabled again. Each network callback first returns if the fragment is no longer added.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;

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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicarFragment extends Fragment {

    /**
     * Passed to the host activity's startActivityForResult, so the result reaches the activity,
     * not this fragment.
     */
    public static final int CREAR_PUBLICACION_REQUEST = 1;
    /**
     * Started from the fragment itself, so its result comes back to onActivityResult below.
     */
    public static final int ETIQUETAR_USUARIO_REQUEST = 5;

    /**
     * Intent extra key carrying the created Publicacion as Gson JSON to PublicacionActivity.
     */
    public static final String EXTRA_PUBLICACION_DATOS = "com.rumind.app.rumind.PUBLICAR_FRAGMENT_DATOS";

    /**
     * Doubles as the re-entry guard: while it is disabled, no second post request can start.
     */
    private Button btnEnviar;
    private EditText editTextContenido;

    private HashMap<String, String> user;

    private Context context;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public PublicarFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_publicar, container, false);

        // Without this call, onCreateOptionsMenu is never invoked and the mention item does not
        // appear.
        setHasOptionsMenu(true);
        // The casts require an AppCompatActivity host; this toolbar then replaces the host's
        // action bar.
        final Toolbar toolbar = view.findViewById(R.id.publicar_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.publicar_title));

        // The view's context is the host activity, and it is reused for toasts, the Volley queue
        // and intents.
        context = view.getContext();

        // Traer informacion del usuario.
        SessionManager session = new SessionManager(context);
        user = session.getUserDetails();

        final ImageView foto = view.findViewById(R.id.publicar_foto);
        ImageRequest imageRequest = new ImageRequest("https://api-server.example" + user.get("foto"),
                new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                // Fragment.getResources() throws IllegalStateException once the fragment is
                // detached, so late responses are dropped.
                if (!isAdded()) { return; }

                RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), response);
                roundedDrawable.setCornerRadius(response.getHeight());

                foto.setImageDrawable(roundedDrawable);
            }
        }, 0, 0, null, null,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isAdded()) { return; }

                        String mensaje;
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                });
        // With a maximum size of 0 × 0 and no scale type, the photo is decoded at full size.
        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

        final TextView userName = view.findViewById(R.id.publicar_nombre);
        // The name comes from the session map, so it shows immediately, while the photo waits for
        // the request.
        userName.setText(user.get("name"));

        editTextContenido = view.findViewById(R.id.publicar_et);

        btnEnviar = view.findViewById(R.id.publicar_button);

        // Asignar el listener al boton para postear informacion.
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means whitespace-only text gets the empty-text toast.
                String texto = editTextContenido.getText().toString().trim();

                // Si el texto introducido no esta vacio, entonces enviar el post.
                if (!texto.isEmpty()) {

                    // Ignores a click already queued before the first one disabled the button.
                    if (btnEnviar.isEnabled()){
                        btnEnviar.setEnabled(false);
                        publicar(texto);
                    }
                } else {
                    Toast.makeText(context, getString(R.string.publicar_error_et_vacio), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Adds the mention item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_publicar, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch(item.getItemId()) {
            case R.id.publicar_menu_etiquetar:
                Intent intent = new Intent(context, PublicarBuscadorActivity.class);
                // Starting for a result from the fragment routes the chosen profile back to this
                // fragment's onActivityResult.
                startActivityForResult(intent, ETIQUETAR_USUARIO_REQUEST);
                return true;
        }
        // Other items, such as home or up, are left to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode){
            case ETIQUETAR_USUARIO_REQUEST:
                // Acts only when the search returned OK and included the encoded Busqueda profile
                // under its extra key.
                if (resultCode == Activity.RESULT_OK && data.hasExtra("com.rumind.app.rumind.BUSQUEDA_CONEXIONES_ADAPTER_DATOS")) {
                    String perfilCodificado = data.getStringExtra("com.rumind.app.rumind.BUSQUEDA_CONEXIONES_ADAPTER_DATOS");
                    Busqueda perfilBusqueda = new Gson().fromJson(perfilCodificado, Busqueda.class);

                    String textoActual = editTextContenido.getText().toString();
                    if (!textoActual.isEmpty()) {
                        // Appends with a separating space. For example, "hola" plus username user1
                        // becomes "hola @user1", while empty text becomes just "@user1".
                        editTextContenido.setText(textoActual + " @" + perfilBusqueda.getUsername());
                    } else {
                        editTextContenido.setText("@" + perfilBusqueda.getUsername());
                    }
                    // setText puts the caret at the start, so it is moved to the end to let the
                    // user keep typing after the mention.
                    editTextContenido.setSelection(editTextContenido.getText().length());
                }
                break;

            default:
                // Any other request code, including CREAR_PUBLICACION_REQUEST if it ever arrived
                // here, goes to the default handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Metodo para publicar un post en el servidor.
    private void publicar(final String texto) {
        final String sessionToken = user.get("session_token");

        // The CSRF field name and value both come from the session; getParams uses the name as the
        // parameter key.
        final String nameTokenCSRF = user.get("token_name");
        final String valueTokenCSRF = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api-server.example/acts/usuPublicar.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // This check sits inside the try so the early return also skips JSON
                            // parsing for a detached fragment.
                            if (!isAdded()) { return; }

                            // Traer respuesta del servidor en formato JSON y decodificarla.
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing "error" key throws JSONException, which is handled like an
                            // unreadable reply.
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                // Si el servidor envia una respuesta correcta, entonces mostrar la publicacion
                                // recien hecha en una nueva activity.

                                // Traer informacion de la publicacion.
                                JSONObject publicacion_json = jsonObject.getJSONObject("publicacion");

                                // The server sends the support and comment counts as strings; they
                                // are parsed to int, so "12" becomes 12.
                                Publicacion publicacion = new Publicacion(
                                        publicacion_json.getString("id_usuario"),
                                        publicacion_json.getString("id_publicacion"),
                                        publicacion_json.getString("tipo_publicacion"),
                                        publicacion_json.getString("nombre_usuario"),
                                        publicacion_json.getString("foto_usuario"),
                                        publicacion_json.getString("fecha_relativa"),
                                        publicacion_json.getString("contenido"),
                                        publicacion_json.getBoolean("apoyado"),
                                        Integer.parseInt(publicacion_json.getString("apoyos")),
                                        Integer.parseInt(publicacion_json.getString("comentarios")));

                                // Abrir activity con la informacion de la publicacion recien realizada.
                                Intent intent = new Intent(context, PublicacionActivity.class);
                                intent.putExtra(EXTRA_PUBLICACION_DATOS, new Gson().toJson(publicacion));
                                // Started through the host activity, so the result reaches its
                                // onActivityResult under CREAR_PUBLICACION_REQUEST. btnEnviar
                                // stays disabled after a successful post.
                                getActivity().startActivityForResult(intent, CREAR_PUBLICACION_REQUEST);
                            } else {
                                // The text is kept in editTextContenido, so the user can press
                                // send again to retry.
                                btnEnviar.setEnabled(true);

                                String mensaje = getString(R.string.publicar_error_default);
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that isn't the expected JSON is shown raw, and btnEnviar
                            // is enabled again as on a network error.
                            e.printStackTrace();
                            btnEnviar.setEnabled(true);
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) { return; }

                // The button is re-enabled only while attached, since a detached fragment's view
                // is no longer shown.
                btnEnviar.setEnabled(true);

                String mensaje;
                // Timeouts and missing connectivity get the internet message; every other error
                // gets the generic one.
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
                // Built by Volley when it encodes the form body. get_json and opcion are fixed
                // values sent with every post.
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("get_json", "true");
                params.put("texto", texto);
                params.put("opcion", "normal");
                // The CSRF token goes under the field name read from the session.
                params.put(nameTokenCSRF, valueTokenCSRF);
                return params;
            }
        };
        // Sets an initial timeout of 0 ms with Volley's default retry count and backoff
        // multiplier; because each retry's timeout is 0 + 0 × multiplier, it stays 0.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Uses the same singleton queue as the image request; one of the two listeners runs later
        // on the main thread.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
