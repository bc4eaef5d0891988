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
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for a mixed list: publications, an empty-feed row, a "publish" row and a horizontal row
 * of user suggestions. getItemViewType picks the kind for each item.
 */
public class PublicacionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is held by reference, not copied. Support taps change the Publicacion objects
     * inside it in place, and getItemCount reads its size on each call, so the caller must notify
     * the adapter after changing the list.
     */
    private List<Object> items;

    private static int TYPE_PUBLICACION = 0;
    private static int TYPE_RECYCLER_HORIZONTAL = 1;
    private static int TYPE_HOME_VACIO = 2;
    private static int TYPE_PUBLICAR = 3;

    public static final String EXTRA_PUBLICACION_DATOS = "com.rumind.app.rumind.PUBLICACION_ADAPTER_DATOS";
    public static final String EXTRA_PUBLICACION_ETIQUETADO = "com.rumind.app.rumind.PUBLICACION_ADAPTER_ETIQUETADO";

    public PublicacionAdapter(List<Object> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_PUBLICACION){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publicacion, parent, false);
            return new MyViewHolder(v);
        }
        else if (viewType == TYPE_HOME_VACIO){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_vacio, parent, false);
            return new VacioViewHolder(v);
        }
        else if (viewType == TYPE_PUBLICAR){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publicar, parent, false);
            return new PublicarViewHolder(v);
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_sugerencias_usuarios, parent, false);
            return new SugerenciasViewHolder(v);
        }
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView foto;
        public TextView nombre;
        public TextView fecha;
        public TextView contenido;
        public ImageButton apoyar;
        public TextView apoyos;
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
     * The author photo is requested once in the constructor, not in onBindViewHolder. It is
     * fetched only when RecyclerView creates this holder; rebinding a recycled holder does not
     * fetch it again.
     */
    public static class PublicarViewHolder extends RecyclerView.ViewHolder {
        public PublicarViewHolder(@NonNull View itemView) {
            super(itemView);
            // Obten foto usuario desde sesión.
            final Context context = itemView.getContext();
            final HashMap<String, String> sesion = new SessionManager(context).getUserDetails();
            final Resources resources = itemView.getResources();
            final ImageView foto_publicar = itemView.findViewById(R.id.publicar_autor_foto);

            // The session "foto" value is appended to the host as it is, so it has to be a path
            // that starts with "/".
            String url = "https://condi.example" + sesion.get("foto");
            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(itemView.getResources(), response);
                    // The radius is the bitmap height, which is more than half of a square drawn
                    // at the bitmap's own size. Such an image (e.g. 96×96, radius 96) therefore
                    // draws as a circle.
                    roundedDrawable.setCornerRadius(response.getHeight());
                    foto_publicar.setImageDrawable(roundedDrawable);
                }
            }, 0, 0, null, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String msg;
                    if (error instanceof TimeoutError || error instanceof NoConnectionError){
                        // Mensaje para avisar que no hay conexión a internet.
                        msg = resources.getString(R.string.all_error_internet_connection);
                    } else{
                        msg = resources.getString(R.string.all_error_default);
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
            MySingletonVolley.getInstance(context).addToRequestQueue(request);
        }
    }

    public static class VacioViewHolder extends RecyclerView.ViewHolder {
        public VacioViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class SugerenciasViewHolder extends RecyclerView.ViewHolder {
        public RecyclerView recycler;
        public TextView mas;

        public SugerenciasViewHolder(@NonNull View itemView) {
            super(itemView);
            recycler = itemView.findViewById(R.id.sugerencias_usuarios_recycler);
            mas = itemView.findViewById(R.id.sugerencias_usuarios_mas);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            final MyViewHolder myViewHolder = (MyViewHolder) holder;
            final Resources resources = myViewHolder.itemView.getResources();
            final Context context = myViewHolder.itemView.getContext();

            // Crea objeto publicacion desde items en la posición.
            final Publicacion publicacion = (Publicacion) items.get(position);
            // Add on click listener to entire view.
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Crea nuevo intent para abrir publicaciones.
                    Context context = view.getContext();
                    Intent intent = new Intent(context, PublicacionActivity.class);
                    Gson gson = new Gson();
                    String publicacion_json = gson.toJson(publicacion);
                    intent.putExtra(EXTRA_PUBLICACION_DATOS, publicacion_json);
                    context.startActivity(intent);
                }
            });

            // Obten foto del autor y colócalo en el ImageView.
            final ImageView imageAutor = myViewHolder.foto;
            String url = "https://condi.example" + publicacion.getFoto_autor();
            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                    roundedDrawable.setCornerRadius(bitmap.getHeight());
                    imageAutor.setImageDrawable(roundedDrawable);
                }
            }, 0, 0, null, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String msg;
                    if (error instanceof TimeoutError || error instanceof NoConnectionError){
                        // Mensaje para avisar que no hay conexión a internet.
                        msg = resources.getString(R.string.all_error_internet_connection);
                    } else{
                        msg = resources.getString(R.string.all_error_default);
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
            // Cancela la foto que la vista aún esperaba de su fila anterior.
            GlobalMethods.cambiarPeticionFoto(imageAutor, request);
            MySingletonVolley.getInstance(context).addToRequestQueue(request);

            // Add on click listener for autor foto and nombre.
            imageAutor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Crea nuevo intent para abrir el perfil del autor.
                    Context context = view.getContext();
                    Intent intent = new Intent(context, UsuarioActivity.class);
                    Gson gson = new Gson();
                    String publicacion_json = gson.toJson(publicacion);
                    intent.putExtra(EXTRA_PUBLICACION_DATOS, publicacion_json);
                    context.startActivity(intent);
                }
            });
            myViewHolder.nombre.setText(publicacion.getNombre_autor());
            myViewHolder.nombre.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Crea nuevo intent para abrir el perfil del autor.
                    Context context = view.getContext();
                    Intent intent = new Intent(context, UsuarioActivity.class);
                    Gson gson = new Gson();
                    String publicacion_json = gson.toJson(publicacion);
                    intent.putExtra(EXTRA_PUBLICACION_DATOS, publicacion_json);
                    context.startActivity(intent);
                }
            });

            // Coloca fecha.
            myViewHolder.fecha.setText(publicacion.getFecha());

            // Coloca contenido. El máximo número de líneas es 7.
            myViewHolder.contenido.setMaxLines(7);
            myViewHolder.contenido.setText(publicacion.getContenido());

            int num_apoyos = publicacion.getNum_apoyos();
            final ImageButton btn = myViewHolder.apoyar;
            final String idAutor = publicacion.getId_autor();
            final String idPublicacion = publicacion.getId_publicacion();
            // The icon and the listener both follow isBoton_apoyado. A tap therefore calls
            // noApoyarPublicacion when the post is already supported and apoyarPublicacion
            // otherwise, and any rebind restores this pairing from the model.
            if (publicacion.isBoton_apoyado()){
                // Si ya ha apoyado la publicación iniciamos el botón con la imagen amarilla.
                btn.setImageResource(R.drawable.ic_claps_yellow_24dp);

                // Coloca Listener de onclick.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Revisa que el botón esté disponible.
                        if (btn.isEnabled()){
                            // Desactiva el botón.
                            btn.setEnabled(false);
                            noApoyarPublicacion(myViewHolder, idAutor, idPublicacion);
                        }
                    }
                });
            } else{
                // Si no ha apoyado la publicación iniciamos el botón con la imagen blanca.
                btn.setImageResource(R.drawable.ic_claps_white_24dp);

                // Coloca Listener de onclick.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Revisa que el botón esté disponible.
                        if (btn.isEnabled()){
                            // Desactiva el botón.
                            btn.setEnabled(false);
                            apoyarPublicacion(myViewHolder, idAutor, idPublicacion);
                        }
                    }
                });
            }
            // Coloca el número de apoyos.
            if (num_apoyos == 0){
                myViewHolder.apoyos.setText("");
            } else{
                myViewHolder.apoyos.setText(String.valueOf(num_apoyos));
            }

            // Obten detalles de usuario desde sesión y compara id autor de publicación.
            SessionManager sessionManager = new SessionManager(myViewHolder.itemView.getContext());
            HashMap<String, String> sesion = sessionManager.getUserDetails();
            String miIdUsuario = sesion.get("id_usuario");
            // Own posts hide the reply button. The other branch sets VISIBLE again because a
            // recycled holder may still have it GONE from an earlier own post.
            if (miIdUsuario.equals(publicacion.getId_autor())){
                // Esconde botón responder
                myViewHolder.responder.setVisibility(View.GONE);
            } else{
                // Muestra botón responder
                myViewHolder.responder.setVisibility(View.VISIBLE);
                // Add onclick listener to responder.
                myViewHolder.responder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Crea nuevo intent para abrir el chat.
                        Context context = view.getContext();
                        Intent intent = new Intent(context, ChatMensajesActivity.class);
                        Gson gson = new Gson();
                        String publicacion_json = gson.toJson(publicacion);
                        intent.putExtra(EXTRA_PUBLICACION_DATOS, publicacion_json);
                        context.startActivity(intent);
                    }
                });
            }
        } else if (holder instanceof VacioViewHolder) {
            // No necesita renderizarse.
        } else if (holder instanceof PublicarViewHolder) {
            // Add onclick listener
            PublicarViewHolder publicarViewHolder = (PublicarViewHolder) holder;
            publicarViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, PublicarActivity.class);
                    context.startActivity(intent);
                }
            });
        }
        else {
            SugerenciasViewHolder sugerenciasViewHolder = (SugerenciasViewHolder) holder;
            // obten las sugerencias en la posición del items.
            @SuppressWarnings("unchecked")
            ArrayList<SugerenciaUsuario> sugerencias = (ArrayList<SugerenciaUsuario>) items.get(position);
            // Inicia el recycler, adaptador y layout manager.
            RecyclerView recyclerHorizontal = sugerenciasViewHolder.recycler;
            SugerenciaUsuarioAdapter horizontalAdapter = new SugerenciaUsuarioAdapter(sugerencias);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(sugerenciasViewHolder.itemView.getContext(), RecyclerView.HORIZONTAL, false);
            recyclerHorizontal.setLayoutManager(layoutManager);
            recyclerHorizontal.setAdapter(horizontalAdapter);
            sugerenciasViewHolder.mas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Crea nuevo intent para abrir sugerencias.
                    Context context = view.getContext();
                    Intent intent = new Intent(context, SugerenciasAgregarActivity.class);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Items mix three kinds: a Publicacion, the marker strings "HOME_VACIO" and "PUBLICAR", and
     * anything else, which becomes the horizontal suggestions row. onBindViewHolder casts every
     * item of that last kind to ArrayList<SugerenciaUsuario>, so each item that is neither a
     * Publicacion nor one of the two markers must be such a list.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Publicacion){
            return TYPE_PUBLICACION;
        } else if (items.get(position) instanceof String){
            if (items.get(position).equals("HOME_VACIO")){
                return TYPE_HOME_VACIO;
            } else if (items.get(position).equals("PUBLICAR")){
                return TYPE_PUBLICAR;
            } else{
                return TYPE_RECYCLER_HORIZONTAL;
            }
        }
        else {
            return TYPE_RECYCLER_HORIZONTAL;
        }
    }

    // Si el holder ya muestra otra publicación que la de position, su fila se redibuja desde su modelo.
    private void redibujarFilaDelHolder(RecyclerView.ViewHolder holder, int position) {
        int actual = holder.getAdapterPosition();
        if (actual != position && actual != RecyclerView.NO_POSITION) notifyItemChanged(actual);
    }

    /**
     * Optimistic support: the model and the row change at once, the POST is sent afterwards, and a
     * failure reverts by subtracting one from whatever count the model holds at that moment.
     * Example: a post with 4 supports shows 5 on tap and drops back to 4 if the request fails. The
     * caller has already disabled the button, and every path out of here re-enables it, either at
     * once or when the reply or error arrives.
     */
    private void apoyarPublicacion(final MyViewHolder holder, final String idAutor, final String idPublicacion) {
        final ImageButton btn = holder.apoyar;
        final TextView tv_apoyos = holder.apoyos;

        // Suma uno al contador de apoyos.
        int position = holder.getAdapterPosition();
        int nuevosApoyos = 0;
        // NO_POSITION means the holder is not tied to an item, so nothing is changed or sent; the
        // button is only re-enabled.
        if (position != RecyclerView.NO_POSITION){
            Publicacion publicacion = (Publicacion) items.get(position);
            nuevosApoyos = publicacion.getNum_apoyos() + 1;
            publicacion.setBoton_apoyado(true);
            publicacion.setNum_apoyos(nuevosApoyos);

            // Cambia la imagen del botón.
            btn.setImageResource(R.drawable.ic_claps_yellow_24dp);

            // Coloca el número de apoyos.
            tv_apoyos.setText(String.valueOf(nuevosApoyos));

            // Cambia el onclick listener.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Revisa que el botón esté disponible.
                    if (btn.isEnabled()){
                        // Desactiva el botón.
                        btn.setEnabled(false);
                        noApoyarPublicacion(holder, idAutor, idPublicacion);
                    }
                }
            });

            // Notifica cambio en item. The payload keeps this holder on the row through the
            // change animation, so the answer's undo still finds this holder showing the post.
            notifyItemChanged(position, "apoyo");

            final Context context = holder.itemView.getContext();
            final Resources resources = context.getResources();

            // Obten detalles del token desde sesión.
            SessionManager sessionManager = new SessionManager(context);
            HashMap<String, String> sesion = sessionManager.getUserDetails();
            final String session_token = sesion.get("session_token");
            final String token_name = sesion.get("token_name");
            final String token_value = sesion.get("token_value");

            String url = "https://condi.example/acts/apoyar.php";

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The button is re-enabled before parsing, so a reply that is not JSON, or
                    // that lacks the "error" key, still frees it. The JSONException path then
                    // shows the raw reply text in a toast.
                    try{
                        // Activa el botón.
                        btn.setEnabled(true);

                        // Crea objeto json con respuesta.
                        JSONObject resp = new JSONObject(response);
                        // Prueba si hubo algún error de tipo click.
                        boolean hayError = resp.getBoolean("error");
                        // Only an error whose error_tipo is not "click" counts as a failed
                        // support, and only then is the optimistic change undone. A "click" error
                        // and a reply with error false both keep the count and icon already shown,
                        // so the model keeps the value set before the request.
                        if (hayError){
                            String tipoError = resp.getString("error_tipo");
                            if (!tipoError.equals("click")){
                                // El error no fue causado por click. Hubo problemas al enviar apoyo.
                                // Actualiza la publicación.
                                // La publicación tocada: el holder pudo reciclarse para otra.
                                int position = items.indexOf(publicacion);
                                int nuevosApoyos = 0;
                                if (position != RecyclerView.NO_POSITION){
                                    Publicacion publicacion = (Publicacion) items.get(position);
                                    nuevosApoyos = publicacion.getNum_apoyos() - 1;
                                    publicacion.setBoton_apoyado(false);
                                    publicacion.setNum_apoyos(nuevosApoyos);

                                    // Cambia la imagen del botón.
                                    btn.setImageResource(R.drawable.ic_claps_white_24dp);

                                    // Coloca el número de apoyos.
                                    if (nuevosApoyos == 0){
                                        tv_apoyos.setText("");
                                    } else{
                                        tv_apoyos.setText(String.valueOf(nuevosApoyos));
                                    }

                                    // Cambia el onclick listener.
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Revisa que el botón esté disponible.
                                            if (btn.isEnabled()){
                                                // Desactiva el botón.
                                                btn.setEnabled(false);

                                                apoyarPublicacion(holder, idAutor, idPublicacion);
                                            }
                                        }
                                    });

                                    // Notifica que hubo cambios en el item.
                                    notifyItemChanged(position);
                                    redibujarFilaDelHolder(holder, position);
                                }
                                Toast.makeText(context, resources.getString(R.string.publicacion_error_default), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Actualiza la publicación.
                    // La publicación tocada: el holder pudo reciclarse para otra.
                    int position = items.indexOf(publicacion);
                    int nuevosApoyos = 0;
                    if (position != RecyclerView.NO_POSITION){
                        Publicacion publicacion = (Publicacion) items.get(position);
                        nuevosApoyos = publicacion.getNum_apoyos() - 1;
                        publicacion.setBoton_apoyado(false);
                        publicacion.setNum_apoyos(nuevosApoyos);

                        // Cambia la imagen del botón.
                        btn.setImageResource(R.drawable.ic_claps_white_24dp);

                        // Coloca el número de apoyos.
                        if (nuevosApoyos == 0){
                            tv_apoyos.setText("");
                        } else{
                            tv_apoyos.setText(String.valueOf(nuevosApoyos));
                        }

                        // Cambia el onclick listener.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Revisa que el botón esté disponible.
                                if (btn.isEnabled()){
                                    // Desactiva el botón.
                                    btn.setEnabled(false);

                                    apoyarPublicacion(holder, idAutor, idPublicacion);
                                }
                            }
                        });

                        // Notifica que hubo cambios en el item.
                        notifyItemChanged(position);
                        redibujarFilaDelHolder(holder, position);
                    }
                    // Activa el botón.
                    btn.setEnabled(true);

                    // Revisa si el error fue por conexión a internet.
                    String msg;
                    if (error instanceof TimeoutError || error instanceof NoConnectionError){
                        // Mensaje para avisar que no hay conexión a internet.
                        msg = resources.getString(R.string.all_error_internet_connection);
                    } else{
                        msg = resources.getString(R.string.all_error_default);
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("session_token", session_token);
                    params.put("usuario", idAutor);
                    params.put("publicacion", idPublicacion);
                    // El nombre de los tokens y su valor se obtiene desde sesión.
                    params.put(token_name, token_value);
                    return params;
                }
            };
            // Timeout 0 y un reintento como máximo.
            request.setRetryPolicy(new DefaultRetryPolicy(0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingletonVolley.getInstance(context).addToRequestQueue(request);
        } else{
            // No hay información. Activa boton.
            btn.setEnabled(true);
        }
    }

    /**
     * Mirror of apoyarPublicacion: subtracts one at once and adds it back if the request fails.
     * Example: 5 shows 4 on tap and returns to 5 on failure. The same rules apply for NO_POSITION,
     * the early re-enable, and which server errors trigger the rollback.
     */
    private void noApoyarPublicacion(final MyViewHolder holder, final String idAutor, final String idPublicacion) {
        final ImageButton btn = holder.apoyar;
        final TextView tv_apoyos = holder.apoyos;

        // Resta uno al contador de apoyos.
        int position = holder.getAdapterPosition();
        int nuevosApoyos = 0;
        if (position != RecyclerView.NO_POSITION){
            Publicacion publicacion = (Publicacion) items.get(position);
            nuevosApoyos = publicacion.getNum_apoyos() - 1;
            publicacion.setBoton_apoyado(false);
            publicacion.setNum_apoyos(nuevosApoyos);

            // Cambia la imagen del botón.
            btn.setImageResource(R.drawable.ic_claps_white_24dp);

            // Coloca el número de apoyos.
            if (nuevosApoyos == 0){
                tv_apoyos.setText("");
            } else{
                tv_apoyos.setText(String.valueOf(nuevosApoyos));
            }

            // Cambia el onclick listener.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Revisa que el botón esté disponible.
                    if (btn.isEnabled()){
                        // Desactiva el botón.
                        btn.setEnabled(false);

                        apoyarPublicacion(holder, idAutor, idPublicacion);
                    }
                }
            });

            // Notifica cambio en item. The payload keeps this holder on the row through the
            // change animation, so the answer's undo still finds this holder showing the post.
            notifyItemChanged(position, "apoyo");

            final Context context = holder.itemView.getContext();
            final Resources resources = context.getResources();

            // Obten detalles del token desde sesión.
            SessionManager sessionManager = new SessionManager(context);
            HashMap<String, String> sesion = sessionManager.getUserDetails();
            final String session_token = sesion.get("session_token");
            final String token_name = sesion.get("token_name");
            final String token_value = sesion.get("token_value");

            String url = "https://condi.example/acts/noapoyar.php";

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{
                        // Activa el botón.
                        btn.setEnabled(true);

                        // Crea objeto json con respuesta.
                        JSONObject resp = new JSONObject(response);
                        // Prueba si hubo algún error de tipo click.
                        boolean hayError = resp.getBoolean("error");
                        if (hayError){
                            String tipoError = resp.getString("error_tipo");
                            // As in apoyarPublicacion, only a non-"click" error restores the
                            // support, here by adding the one back.
                            if (!tipoError.equals("click")){
                                // El error no fue causado por click. Hubo problemas al quitar el apoyo.
                                // Actualiza la publicación.
                                // La publicación tocada: el holder pudo reciclarse para otra.
                                int position = items.indexOf(publicacion);
                                int nuevosApoyos = 0;
                                if (position != RecyclerView.NO_POSITION){
                                    Publicacion publicacion = (Publicacion) items.get(position);
                                    nuevosApoyos = publicacion.getNum_apoyos() + 1;
                                    publicacion.setBoton_apoyado(true);
                                    publicacion.setNum_apoyos(nuevosApoyos);

                                    // Cambia la imagen del botón.
                                    btn.setImageResource(R.drawable.ic_claps_yellow_24dp);

                                    // Coloca el número de apoyos.
                                    tv_apoyos.setText(String.valueOf(nuevosApoyos));

                                    // Cambia el onclick listener.
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Revisa que el botón esté disponible.
                                            if (btn.isEnabled()){
                                                // Desactiva el botón.
                                                btn.setEnabled(false);

                                                noApoyarPublicacion(holder, idAutor, idPublicacion);
                                            }
                                        }
                                    });

                                    // Notifica que hubo cambios en el item.
                                    notifyItemChanged(position);
                                    redibujarFilaDelHolder(holder, position);
                                }
                                Toast.makeText(context, resources.getString(R.string.publicacion_error_default), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e){
                        e.printStackTrace();
                        Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Actualiza la publicación.
                    // La publicación tocada: el holder pudo reciclarse para otra.
                    int position = items.indexOf(publicacion);
                    int nuevosApoyos = 0;
                    if (position != RecyclerView.NO_POSITION){
                        Publicacion publicacion = (Publicacion) items.get(position);
                        nuevosApoyos = publicacion.getNum_apoyos() + 1;
                        publicacion.setBoton_apoyado(true);
                        publicacion.setNum_apoyos(nuevosApoyos);

                        // Cambia la imagen del botón.
                        btn.setImageResource(R.drawable.ic_claps_yellow_24dp);

                        // Coloca el número de apoyos.
                        tv_apoyos.setText(String.valueOf(nuevosApoyos));

                        // Cambia el onclick listener.
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Revisa que el botón esté disponible.
                                if (btn.isEnabled()){
                                    // Desactiva el botón.
                                    btn.setEnabled(false);

                                    noApoyarPublicacion(holder, idAutor, idPublicacion);
                                }
                            }
                        });

                        // Notifica que hubo cambios en el item.
                        notifyItemChanged(position);
                        redibujarFilaDelHolder(holder, position);
                    }
                    // Activa el botón.
                    btn.setEnabled(true);

                    // Revisa si el error fue por conexión a internet.
                    String msg;
                    if (error instanceof TimeoutError || error instanceof NoConnectionError){
                        // Mensaje para avisar que no hay conexión a internet.
                        msg = resources.getString(R.string.all_error_internet_connection);
                    } else{
                        msg = resources.getString(R.string.all_error_default);
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("session_token", session_token);
                    params.put("usuario", idAutor);
                    params.put("publicacion", idPublicacion);
                    // El nombre de los tokens y su valor se obtiene desde sesión.
                    params.put(token_name, token_value);
                    return params;
                }
            };
            // Timeout 0 y un reintento como máximo.
            request.setRetryPolicy(new DefaultRetryPolicy(0,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            MySingletonVolley.getInstance(context).addToRequestQueue(request);
        } else{
            // No hay información. Activa boton.
            btn.setEnabled(true);
        }
    }
}
