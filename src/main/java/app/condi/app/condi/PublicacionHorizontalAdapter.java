/*
 * Shows a horizontally scrolling RecyclerView built from a mixed list, in which Publicacion
 * objects become post cards and the marker strings "CARGANDO", "HOME_VACIO" and "FIN" become
 * loading, empty and end rows. getItemViewType sorts each entry into a view type,
 * onCreateViewHolder builds the matching holder, and onBindViewHolder fills a post card with
 * avatar, texts, support button, counter and the taps that open other screens. The support button
 * toggles optimistically: apoyarPublicacion and noApoyarPublicacion change the Publicacion in
 * items and the card at once, send a POST, and undo the change when the server reports an error or
 * the request fails. The button stays disabled from the tap until the answer, and
 * redibujarFilaDelHolder repairs a card that moved to another post meanwhile.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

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
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads entries from items but never adds or removes any; the toggle methods only change fields of
 * the Publicacion objects already in it, then ask RecyclerView to rebind.
 */
public class PublicacionHorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; they are
     * never reassigned in this class.
     */
    private static int TYPE_PUBLICACION = 0;
    private static int TYPE_CARGANDO = 1;
    private static int TYPE_HOME_VACIO = 2;
    private static int TYPE_FIN = 3;

    /**
     * Mixed list of Publicacion objects and marker strings, in display order.
     */
    private List<Object> items;
    /**
     * Intent extra key under which every screen opened from a card receives the tapped post as
     * Gson JSON.
     */
    public static final String EXTRA_PUBLICACION_DATOS = "app.condi.app.condi.PUBLICACION_HORIZONTAL_ADAPTER_DATOS";

    // Provide a suitable constructor (depends on the kind of dataset)
    public PublicacionHorizontalAdapter(List<Object> myDataset) {
        // The caller's list is stored as is, without a copy, so later changes the caller makes to
        // it are what this adapter reads.
        items = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Only the publication, loading and empty types have their own branch. TYPE_FIN, the -1
        // returned for an unrecognised item, and any other value all reach the fallback at the
        // end, which builds an empty end row.
        if (viewType == TYPE_PUBLICACION) {

            // attachToRoot is false: the parent only supplies layout params, and RecyclerView adds
            // the view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_publicacion_horizontal, parent, false);

            // Not null, because inflating against the parent gave the view RecyclerView layout
            // params.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            // Each card takes 80% of the list's current width, for example 800 px in a 1000 px
            // wide list, leaving the rest of the row for the neighbouring card.
            layoutParams.width = (int) (parent.getWidth() * 0.8);
            view.setLayoutParams(layoutParams);
            return new MyViewHolder(view);

        } else if (viewType == TYPE_CARGANDO) {
            // The loading row is inflated from its own layout, and its holder binds nothing.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cargando_completo, parent, false);
            return new CargandoViewHolder(view);
        } else if (viewType == TYPE_HOME_VACIO) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_vacio, parent, false);
            return new VacioViewHolder(view);
        }

        // Fallback for every view type not matched above. Its item is not a Publicacion, so it
        // gets a row that binds nothing instead of a publication row.
        return new FinViewHolder(new View(parent.getContext()));
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder_rv, int position) {

        // Only post cards hold data; the loading, empty and end branches below are empty because
        // their layouts are fixed.
        if (holder_rv instanceof MyViewHolder) {

            final MyViewHolder myViewHolder  = (MyViewHolder) holder_rv;

            // Taken once here and captured as finals so the image error listener can build its
            // message later, after the bind has returned.
            final Resources resources = myViewHolder.itemView.getResources();
            final Context context = myViewHolder.itemView.getContext();

            //Datos de la publicación
            final Publicacion publicacion = (Publicacion) items.get(position);

            //Cuando se seleccione la publicación
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The post is serialized at tap time, not at bind time, so the JSON carries
                    // any support change made after the card was bound.
                    Context aux_context = view.getContext();
                    final Intent intent = new Intent(aux_context, PublicacionActivity.class);
                    intent.putExtra(EXTRA_PUBLICACION_DATOS,new Gson().toJson(publicacion));
                    aux_context.startActivity(intent);
                }
            });

            //PERFIL IMAGEN
            ImageView foto = myViewHolder.foto;
            // A recycled card would otherwise keep showing the previous author's avatar until the
            // new image arrives.
            foto.setImageBitmap(null);

            // The author photo path stored in the post is appended to the fixed server address.
            String url = "https://condi.example" + publicacion.getFoto_autor();

            // Max width and height of 0 keep the image at its decoded size; the bitmap reaches the
            // listener below on the main thread.
            ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // The bitmap is cropped to a circle before it is shown in the holder's avatar
                    // view.
                    response = GlobalMethods.getCircularBitmap(response);
                    myViewHolder.foto.setImageBitmap(response);
                }
            }, 0, 0, null, null, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    String mensaje = "";

                    // Timeouts and missing connectivity get the internet message; every other
                    // Volley error gets the generic one.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        mensaje = resources.getString(R.string.all_error_internet_connection);
                    } else {
                        mensaje = resources.getString(R.string.all_error_default);

                    }

                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();

                }
            });

            // Cancela la foto que la vista aún esperaba de su publicación anterior.
            GlobalMethods.cambiarPeticionFoto(foto, imageRequest);
            // The request goes onto the app-wide Volley queue only after it has been tied to the
            // avatar view.
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);


            // Tapping the avatar opens UsuarioActivity with the whole post; the name below does
            // the same.
            foto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context aux_context = view.getContext();
                    final Intent intent = new Intent(aux_context, UsuarioActivity.class);
                    intent.putExtra(EXTRA_PUBLICACION_DATOS,new Gson().toJson(publicacion));
                    aux_context.startActivity(intent);
                }
            });

            //PERFIL NOMBRE
            myViewHolder.nombre.setText(publicacion.getNombre_autor());

            myViewHolder.nombre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context aux_context = view.getContext();
                    final Intent intent = new Intent(aux_context, UsuarioActivity.class);
                    intent.putExtra(EXTRA_PUBLICACION_DATOS,new Gson().toJson(publicacion));
                    aux_context.startActivity(intent);
                }
            });

            //PERFIL FECHA
            myViewHolder.fecha.setText(publicacion.getFecha());

            //TEXTO CONTENIDO
            myViewHolder.contenido.setText(publicacion.getContenido());

            // Read now and used for the counter text further down.
            int num_apoyos = publicacion.getNum_apoyos();

            //BOTON APOYAR
            //Obtener las variables
            final String idAutor = publicacion.getId_autor();
            // The author and post ids are captured as finals for the click listeners and are later
            // sent as request parameters.
            final String idPublicacion = publicacion.getId_publicacion();

            final ImageButton btn = myViewHolder.apoyar;

            // Icon and listener are both chosen from the model's flag on every bind, so a recycled
            // card never keeps the previous post's toggle direction.
            if (publicacion.isBoton_apoyado()) {
                btn.setImageResource(R.drawable.ic_claps_yellow_24dp);
                //Cuando se seleccione el botón
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button stays disabled until the server answers; the check drops any
                        // tap that still arrives while it is disabled.
                        if (btn.isEnabled()) {
                            btn.setEnabled(false);
                            noApoyarPublicacion(myViewHolder, idAutor, idPublicacion);
                        }
                    }
                });
            } else {
                btn.setImageResource(R.drawable.ic_claps_white_24dp);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (btn.isEnabled()) {
                            btn.setEnabled(false);
                            apoyarPublicacion(myViewHolder, idAutor, idPublicacion);
                        }
                    }
                });
            }

            // NÚMERO APOYOS
            if (num_apoyos == 0) {
                // A count of zero is shown as empty text instead of "0".
                myViewHolder.apoyos.setText("");
            } else {
                myViewHolder.apoyos.setText(String.valueOf(num_apoyos));
            }

            // BOTON RESPONDER MENSAJE

            HashMap<String, String> userData = new SessionManager(myViewHolder.itemView.getContext()).getUserDetails();

            // The logged-in user's id comes from the stored session and is compared with the
            // post's author.
            String id_usuario_session = userData.get("id_usuario");

            //Si quien hizo esta publicación es el propio usuario
            if (id_usuario_session.equals(publicacion.getId_autor())) {
                // The user's own posts hide the reply button; the else branch sets VISIBLE again
                // because a recycled card may have been hidden.
                myViewHolder.responder.setVisibility(View.GONE);
            } else {
                //Si NO es
                myViewHolder.responder.setVisibility(View.VISIBLE);
                //Si se le quiere responder al autor de la publicación
                myViewHolder.responder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context aux_context = view.getContext();
                        // Replying opens the chat screen, which also receives the full post as
                        // JSON.
                        final Intent intent = new Intent(aux_context, ChatMensajesActivity.class);
                        intent.putExtra(EXTRA_PUBLICACION_DATOS,new Gson().toJson(publicacion));
                        aux_context.startActivity(intent);
                    }
                });

            }

        } else if (holder_rv instanceof CargandoViewHolder) {

        }else if (holder_rv instanceof VacioViewHolder){

        } else if (holder_rv instanceof FinViewHolder) {

        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count includes marker rows, since they are entries of items like the posts.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Publicacion entries are tested first; strings are compared exactly, so "cargando" in
        // lower case matches no marker.
        if (items.get(position) instanceof Publicacion) {
            return TYPE_PUBLICACION;
        } else if (items.get(position) instanceof String) {

            if ((items.get(position)).equals("CARGANDO")) {
                return TYPE_CARGANDO;
            }else if ((items.get(position)).equals("HOME_VACIO")) {
                return TYPE_HOME_VACIO;
            }
            else if ((items.get(position)).equals("FIN")) {
                return TYPE_FIN;
            }
        }
        // Any other entry, such as an Integer or an unknown string, gives -1, which
        // onCreateViewHolder turns into an empty end row.
        return -1;
    }

    // Provide a reference to the type of views you're using
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Child views are looked up once when the holder is built and reused on every bind.
         */
        public ImageView foto;
        public TextView nombre, fecha, contenido, apoyos;
        public ImageButton apoyar;
        public ImageButton responder;

        public MyViewHolder(@NonNull View itemView) {

            super(itemView);

            foto = itemView.findViewById(R.id.publicacion_autor_foto);
            nombre = itemView.findViewById(R.id.publicacion_autor_nombre);
            fecha = itemView.findViewById(R.id.publicacion_fecha);
            contenido = itemView.findViewById(R.id.publicacion_contenido);
            apoyar = itemView.findViewById(R.id.publicacion_btn_apoyar);
            apoyos = itemView.findViewById(R.id.publicacion_apoyos);
            responder = itemView.findViewById(R.id.publicacion_responder);

        }
    }

    /**
     * Loading rows need no view references, so the holder only wraps the inflated view.
     */
    public static class CargandoViewHolder extends RecyclerView.ViewHolder {
        public CargandoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the empty-home row; like the loading one it keeps no references.
     */
    public static class VacioViewHolder extends RecyclerView.ViewHolder {
        public VacioViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Wraps the bare View built in onCreateViewHolder rather than an inflated layout.
     */
    public static class FinViewHolder extends RecyclerView.ViewHolder {
        public FinViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    // Si el holder ya muestra otra publicación que la de position, su fila se redibuja desde su modelo.
    private void redibujarFilaDelHolder(RecyclerView.ViewHolder holder, int position) {
        // The undo paths write to the holder's own button and counter. If the holder has meanwhile
        // been rebound to another row, say the request came from row 3 and the holder now shows
        // row 7, those widgets show row 3's state, so row 7 is rebound from its own model.
        // NO_POSITION means the holder shows nothing and needs no repair.
        int actual = holder.getAdapterPosition();
        if (actual != position && actual != RecyclerView.NO_POSITION) notifyItemChanged(actual);
    }

    //Apoyar la publicación
    private void apoyarPublicacion(final MyViewHolder holder, final String idAutor, final String idPublicacion) {

        // These same widgets are changed again by the answer callbacks, even if the holder has
        // been recycled by then.
        final ImageButton btn = holder.apoyar;
        final TextView tv_apoyos = holder.apoyos;

        // The position at tap time; it is NO_POSITION while the holder is not bound to a row, and
        // then only the button is re-enabled.
        final int position = holder.getAdapterPosition();

        if (position != RecyclerView.NO_POSITION) {

            final Publicacion publicacionPost = (Publicacion) items.get(position);

            // Optimistic change: 4 supports become 5 at once, and the model is updated too so any
            // rebind shows the same.
            int num_apoyos = publicacionPost.getNum_apoyos() + 1;

            publicacionPost.setBoton_apoyado(true);
            publicacionPost.setNum_apoyos(num_apoyos);

            btn.setImageResource(R.drawable.ic_claps_yellow_24dp);
            tv_apoyos.setText(String.valueOf(num_apoyos));

            // The next tap on this card withdraws the support.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (btn.isEnabled()) {
                        btn.setEnabled(false);
                        noApoyarPublicacion(holder, idAutor, idPublicacion);
                    }
                }
            });

            // The payload keeps this holder on the row through the change animation, so the
            // answer's undo still finds this holder showing the post.
            notifyItemChanged(position, "apoyo");

            //POST APOYAR
            final Context context = holder.itemView.getContext();
            // Context and resources are captured for the toasts shown by the callbacks.
            final Resources resources = context.getResources();

            final SessionManager sessionManager = new SessionManager(context);
            // Session values are read now, on the main thread, and captured as finals because
            // getParams runs later, when Volley builds the request body.
            HashMap<String, String> userData = sessionManager.getUserDetails();

            // SESSION
            final String token_session_mio = userData.get("session_token");
            final String token_name = userData.get("token_name");
            final String token_value = userData.get("token_value");

            //llamada al servidor

            final String url = "https://condi.example/acts/apoyar.php";

            // POST whose form body comes from getParams below; the answer is JSON with an error
            // flag.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    // A body that is not JSON, or that lacks error, or lacks error_tipo when error
                    // is true, throws JSONException and ends in the catch. When error is false
                    // nothing changes and the optimistic state stands.
                    try {

                        // Re-enabled before parsing, so a malformed answer cannot leave the button
                        // disabled.
                        btn.setEnabled(true);
                        // Formateo de json
                        JSONObject jsonData = new JSONObject(response);

                        // Pedir error
                        boolean error = jsonData.getBoolean("error");

                        //Si hay error
                        if (error) {

                            //Si no es debido a que se hizo click rapido
                            if (!jsonData.getString("error_tipo").equals("click")) {
                                // The tapped post's position is looked up again: the list may
                                // have changed, and the holder may show another post by now.
                                final int position_error = items.indexOf(publicacionPost);

                                //Si no se sale del área del recyclerview
                                if (position_error != RecyclerView.NO_POSITION) {

                                    // A "click" error keeps the optimistic state and shows no
                                    // message; every other error type reverts it here.
                                    Publicacion publicacionError = (Publicacion) items.get(position_error);

                                    // The undo subtracts one from the current model value, for
                                    // example 5 back to 4, and clears the counter if the result is
                                    // 0.
                                    int num_apoyos_error = publicacionError.getNum_apoyos() - 1;

                                    publicacionError.setBoton_apoyado(false);
                                    publicacionError.setNum_apoyos(num_apoyos_error);

                                    // Written to the holder's widgets even if the holder now shows
                                    // another post; redibujarFilaDelHolder below repairs that
                                    // case.
                                    btn.setImageResource(R.drawable.ic_claps_white_24dp);

                                    if (num_apoyos_error == 0) {
                                        tv_apoyos.setText("");
                                    } else {
                                        tv_apoyos.setText(String.valueOf(num_apoyos_error));
                                    }

                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (btn.isEnabled()) {
                                                btn.setEnabled(false);
                                                apoyarPublicacion(holder, idAutor, idPublicacion);
                                            }
                                        }
                                    });

                                    // Rebinds the post's current row from the reverted model,
                                    // wherever that row now is.
                                    notifyItemChanged(position_error);
                                    redibujarFilaDelHolder(holder, position_error);

                                }

                                Toast.makeText(context, resources.getString(R.string.publicacion_error_default), Toast.LENGTH_SHORT).show();

                            }

                        }

                    } catch (JSONException e) {
                        // Reached for any parse failure, including a missing key.
                        e.printStackTrace();
                        // The raw server answer is shown as the message.
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                }
            },


                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A transport-level failure reverts the optimistic change in the same
                            // way as a server error, as long as the tapped post is still listed.
                            final int position = items.indexOf(publicacionPost);

                            //Si no se sale del área del recyclerview
                            if (position != RecyclerView.NO_POSITION) {

                                // Same undo as the server-error path, but with no error type to
                                // check: every transport failure reverts, as long as the post is
                                // still in items.
                                Publicacion publicacionError = (Publicacion) items.get(position);

                                int num_apoyos_error = publicacionError.getNum_apoyos() - 1;

                                publicacionError.setBoton_apoyado(false);
                                publicacionError.setNum_apoyos(num_apoyos_error);

                                btn.setImageResource(R.drawable.ic_claps_white_24dp);

                                if (num_apoyos_error == 0) {
                                    tv_apoyos.setText("");
                                } else {
                                    tv_apoyos.setText(String.valueOf(num_apoyos_error));
                                }

                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (btn.isEnabled()) {
                                            btn.setEnabled(false);
                                            apoyarPublicacion(holder, idAutor, idPublicacion);
                                        }
                                    }
                                });

                                notifyItemChanged(position);
                                redibujarFilaDelHolder(holder, position);

                            }

                            // Re-enabled whether or not the post was found, so the button is never
                            // left disabled.
                            btn.setEnabled(true);

                            String mensaje = "";

                            // Same message choice as for the avatar image.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                mensaje = resources.getString(R.string.all_error_internet_connection);
                            } else {
                                mensaje = resources.getString(R.string.all_error_default);

                            }

                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();

                        }
                    }) {

                // PARAMETROS A MANDAR
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Built on Volley's thread from the values captured above.
                    final Map<String, String> params = new HashMap<String, String>();

                    // Añadir los elementos

                    // SESSION
                    params.put("session_token", token_session_mio);

                    // "usuario" carries the post author's id, not the logged-in user's.
                    params.put("usuario", idAutor);
                    params.put("publicacion", idPublicacion);
                    // TOKEN
                    params.put(token_name, token_value);

                    return params;
                }

            };

            // Timeout of 0 ms with Volley's default retry count and backoff multiplier; since the
            // backoff multiplies the current timeout, each retry also gets 0.
            int MY_SOCKET_TIMEOUT_MS = 0;
            stringRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                            MY_SOCKET_TIMEOUT_MS,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Sent on the shared queue; the callbacks above run on the main thread once it
            // finishes.
            MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);

        } else {
            // The holder was not bound to a row, so nothing was changed or sent and only the
            // disabled button is restored.
            btn.setEnabled(true);
        }

    }

    //Quitar el apoyo a la publicación
    private void noApoyarPublicacion(final MyViewHolder holder, final String idAutor, final String idPublicacion) {

        // These widgets are reused by the answer callbacks, just as in apoyarPublicacion.
        final ImageButton btn = holder.apoyar;
        final TextView tv_apoyos = holder.apoyos;

        // A holder with no position gets only its button back, at the else branch below.
        final int position = holder.getAdapterPosition();

        if (position != RecyclerView.NO_POSITION) {

            // The model object is kept as publicacionPost so the callbacks can find its row again
            // with indexOf.
            final Publicacion publicacionPost = (Publicacion) items.get(position);

            // Optimistic withdrawal: 1 support becomes 0, and the counter is cleared instead of
            // showing "0".
            int num_apoyos = publicacionPost.getNum_apoyos() - 1;

            publicacionPost.setBoton_apoyado(false);
            publicacionPost.setNum_apoyos(num_apoyos);

            btn.setImageResource(R.drawable.ic_claps_white_24dp);

            if (num_apoyos == 0) {
                tv_apoyos.setText("");
            } else {
                tv_apoyos.setText(String.valueOf(num_apoyos));
            }

            // The next tap on this card supports the post again.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (btn.isEnabled()) {
                        btn.setEnabled(false);
                        apoyarPublicacion(holder, idAutor, idPublicacion);
                    }
                }
            });

            // The payload keeps this holder on the row through the change animation, so the
            // answer's undo still finds this holder showing the post.
            notifyItemChanged(position, "apoyo");

            //POST NO APOYAR
            final Context context = holder.itemView.getContext();
            // Captured for the toasts shown by the answer callbacks.
            final Resources resources = context.getResources();

            final SessionManager sessionManager = new SessionManager(context);
            // Session values are read now and used later in getParams.
            HashMap<String, String> userData = sessionManager.getUserDetails();

            // SESSION
            final String token_session_mio = userData.get("session_token");
            final String token_name = userData.get("token_name");
            final String token_value = userData.get("token_value");

            //llamada al servidor

            final String url = "https://condi.example/acts/noapoyar.php";

            // Same request shape as apoyarPublicacion, but sent to the withdraw endpoint.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    try {

                        // Re-enabled before parsing, so a bad body still frees the button.
                        btn.setEnabled(true);
                        // Formateo de json
                        JSONObject jsonData = new JSONObject(response);

                        // Pedir error
                        boolean error = jsonData.getBoolean("error");

                        //Si hay error
                        if (error) {

                            // As in apoyarPublicacion, a "click" error keeps the optimistic state
                            // and shows nothing.
                            if (!jsonData.getString("error_tipo").equals("click")) {
                                // The tapped post, wherever it is now.
                                final int position_error = items.indexOf(publicacionPost);

                                //Si no se sale del área del recyclerview
                                if (position_error != RecyclerView.NO_POSITION) {

                                    // The post's row is looked up again because the list or the
                                    // holder may have changed since the tap.
                                    Publicacion publicacionError = (Publicacion) items.get(position_error);

                                    // The undo adds the support back, for example 0 back to 1.
                                    int num_apoyos_error = publicacionError.getNum_apoyos() + 1;

                                    publicacionError.setBoton_apoyado(true);
                                    publicacionError.setNum_apoyos(num_apoyos_error);

                                    btn.setImageResource(R.drawable.ic_claps_yellow_24dp);
                                    // Unlike the withdraw path, this sets the count as text
                                    // without a check for zero.
                                    tv_apoyos.setText(String.valueOf(num_apoyos_error));

                                    // The next tap on this card withdraws the support again.
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (btn.isEnabled()) {
                                                btn.setEnabled(false);
                                                noApoyarPublicacion(holder, idAutor, idPublicacion);
                                            }
                                        }
                                    });

                                    // Rebinds the post's row from the restored model.
                                    notifyItemChanged(position_error);
                                    // Also repairs the holder's own row if it now shows a
                                    // different post.
                                    redibujarFilaDelHolder(holder, position_error);

                                }

                                // Shown for every non-"click" error, whether or not the post was
                                // still listed.
                                Toast.makeText(context, resources.getString(R.string.publicacion_error_default), Toast.LENGTH_SHORT).show();

                            }

                        }

                    } catch (JSONException e) {
                        // Parse failures, including a missing error_tipo, end here.
                        e.printStackTrace();
                        // The raw answer is shown, as in apoyarPublicacion.
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                }
            },


                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // A network failure restores the support on the tapped post, if it is
                            // still listed.
                            final int position = items.indexOf(publicacionPost);

                            //Si no se sale del área del recyclerview
                            if (position != RecyclerView.NO_POSITION) {

                                // After a network failure the support is restored on the post's
                                // current row.
                                Publicacion publicacionError = (Publicacion) items.get(position);

                                // One is added back to the current model value, undoing the
                                // optimistic subtraction.
                                int num_apoyos_error = publicacionError.getNum_apoyos() + 1;

                                publicacionError.setBoton_apoyado(true);
                                publicacionError.setNum_apoyos(num_apoyos_error);

                                btn.setImageResource(R.drawable.ic_claps_yellow_24dp);
                                tv_apoyos.setText(String.valueOf(num_apoyos_error));

                                // The next tap on this card withdraws the support again.
                                btn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (btn.isEnabled()) {
                                            btn.setEnabled(false);
                                            noApoyarPublicacion(holder, idAutor, idPublicacion);
                                        }
                                    }
                                });

                                // Refreshes the post's row from the restored model.
                                notifyItemChanged(position);
                                // Then repairs the holder if it was recycled onto another post.
                                redibujarFilaDelHolder(holder, position);

                            }

                            // Always re-enabled, even when the post has left the list.
                            btn.setEnabled(true);

                            String mensaje = "";

                            // Same split between connectivity and generic messages as the other
                            // error listeners.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                mensaje = resources.getString(R.string.all_error_internet_connection);
                            } else {
                                mensaje = resources.getString(R.string.all_error_default);

                            }

                            Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();

                        }
                    }) {

                // PARAMETROS A MANDAR
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {

                    // Same parameter set as the support request; only the endpoint differs.
                    final Map<String, String> params = new HashMap<String, String>();

                    // Añadir los elementos

                    // SESSION
                    params.put("session_token", token_session_mio);

                    // The post's author id goes under "usuario" and the post id under
                    // "publicacion".
                    params.put("usuario", idAutor);
                    params.put("publicacion", idPublicacion);
                    // TOKEN
                    params.put(token_name, token_value);

                    return params;
                }

            };

            // Same retry policy as apoyarPublicacion: a 0 ms timeout that stays 0 across retries.
            int MY_SOCKET_TIMEOUT_MS = 0;
            stringRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                            MY_SOCKET_TIMEOUT_MS,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Queued on the shared Volley queue; its callbacks run on the main thread.
            MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);

        } else {
            // The holder had no position, so only the disabled button is restored.
            btn.setEnabled(true);
        }

    }

}
