/*
 * Feeds a RecyclerView from a list that mixes Solicitud objects with the marker string "VACIO",
 * and uses getItemViewType and onCreateViewHolder to pick a row layout for each item. Each bound
 * Solicitud row downloads its photo, shows the name, opens UsuarioActivity with the Solicitud as
 * Gson JSON when tapped, and offers an accept button. Tapping that button posts the acceptance
 * through aceptarRelacion. On success the Solicitud joins the aceptadas set, which
 * onBindViewHolder reads, so an accepted row keeps its state after recycling. The caller owns the
 * list, adds to it and sends the insert notifications.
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
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Intent extra key under which the tapped Solicitud is passed as a JSON string.
     */
    public static final String EXTRA_SOLICITUD_DATOS = "com.rumind.app.rumind.SOLICITUD_ADAPTER_DATOS";

    /**
     * These are the values getItemViewType returns. onCreateViewHolder tests only TYPE_VACIO, so
     * every other value, including the -1 fallback, gets the solicitud layout.
     */
    private static int TYPE_SOLICITUD = 1;
    private static int TYPE_VACIO = 2;

    /**
     * Kept by reference, not copied. The owner appends to this same list and then calls the notify
     * methods, and the bind and type lookups index straight into it.
     */
    private List<Object> items;
    /**
     * Solicitudes aceptadas en esta lista. El bind muestra su estado, asi una fila reciclada no
     * hereda el boton ni la descripcion de otra.
     */
    private Set<Solicitud> aceptadas = new HashSet<>();

    public SolicitudAdapter(List<Object> items) {
        this.items = items;
    }

    /**
     * Caches the four views of item_solicitud, so a bind does not call findViewById again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public ImageView foto;
        public TextView nombre;
        public TextView descripcion;
        public ImageButton btnAceptar;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.solicitud_foto);
            nombre = itemView.findViewById(R.id.solicitud_nombre);
            descripcion = itemView.findViewById(R.id.solicitud_descripcion);
            btnAceptar = itemView.findViewById(R.id.solicitud_btn);
        }
    }

    /**
     * Holder for the empty-list row. It has nothing to fill, so onBindViewHolder skips it.
     */
    public static class VacioViewHolder extends RecyclerView.ViewHolder{
        public VacioViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if(viewType == TYPE_VACIO){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_solicitud_vacio, parent, false);
            return new VacioViewHolder(view);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_solicitud, parent, false);
            return new MyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only Solicitud rows are bound; the VACIO row stays exactly as its layout was inflated.
        if(holder instanceof MyViewHolder){
            MyViewHolder myHolder = (MyViewHolder)holder;
            Solicitud solicitud = (Solicitud) items.get(position);

            Context context = myHolder.itemView.getContext();
            Resources resources = myHolder.itemView.getResources();

            // The listener is replaced on every bind, so a recycled row always opens the Solicitud
            // it currently shows.
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();

                    Intent intent = new Intent(context, UsuarioActivity.class);
                    intent.putExtra(SolicitudAdapter.EXTRA_SOLICITUD_DATOS, new Gson().toJson(solicitud));
                    context.startActivity(intent);
                }
            });

            //Foto
            final ImageView foto = myHolder.foto;
            // foto_usuario is concatenated onto the host with no separator added, so it has to
            // carry its own leading path.
            String url = "https://api.example" + solicitud.getFoto_usuario();
            // A max width and height of 0 let Volley decode the bitmap with no size limit.
            ImageRequest imageRequest = new ImageRequest(
                    url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, response);
                            // The corner radius is the bitmap's own height, e.g. 200 for a
                            // 200-pixel-high photo, so the radius grows with each image.
                            roundedBitmapDrawable.setCornerRadius(response.getHeight());
                            foto.setImageDrawable(roundedBitmapDrawable);
                        }
                    },
                    0,
                    0,
                    null,
                    null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure only shows a toast and leaves foto untouched. A timeout or
                            // a missing connection gets the connection message instead of the
                            // generic one.
                            String msgError = resources.getString(R.string.all_error_default);

                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                msgError = resources.getString(R.string.all_error_internet_connection);
                            }

                            Toast.makeText(context, msgError, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            // Each bind queues a new download on the shared queue, even when the holder is bound
            // again to the same item. The view's earlier download is cancelled so it can't land here.
            GlobalMethods.cambiarPeticionFoto(foto, imageRequest);
            // The request goes on the app-wide singleton queue. Its listeners run later, once the
            // download ends, and may find the holder already rebound.
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

            //Nombre
            myHolder.nombre.setText(solicitud.getNombre_usuario());

            //Descripcion
            boolean aceptada = aceptadas.contains(solicitud);
            myHolder.descripcion.setText(aceptada ? resources.getString(R.string.solicitudes_aceptado) : "");

            //Boton
            final ImageButton btnAceptar = myHolder.btnAceptar;
            // GONE rather than INVISIBLE, so an accepted row also gives up the button's space.
            btnAceptar.setVisibility(aceptada ? View.GONE : View.VISIBLE);
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the listener first makes repeated taps send only one request. The
                    // listener is set again only on the row's next bind, so after a failed request
                    // the button stays visible but does nothing until then.
                    btnAceptar.setOnClickListener(null);

                    //Confirmir la solicitud
                    aceptarRelacion(view.getContext(), solicitud.getId_usuario(), solicitud, myHolder);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The VACIO marker is counted too, so an empty result still has one row.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is neither a Solicitud nor exactly the string "VACIO" falls through to -1.
        if(items.get(position) instanceof Solicitud){
            return TYPE_SOLICITUD;
        }

        if(items.get(position) instanceof String){
            if(items.get(position).equals("VACIO")){
                return TYPE_VACIO;
            }
        }

        return -1;
    }

    /**
     * Posts the acceptance for id_usuario with the stored session values. On success the solicitud
     * is marked accepted; if the tapped holder still shows it, its button is hidden and the
     * accepted text shown, otherwise its row, wherever it is now, is rebound. On a server error or
     * network failure only a toast is shown.
     */
    private void aceptarRelacion(
            final Context context,
            final String id_usuario,
            final Solicitud solicitud,
            final MyViewHolder holder
    ){
        // Captured once here so both response callbacks can read strings without going back to the
        // holder.
        final Resources resources = context.getResources();

        // Session values are read on each tap. token_name is later used as a parameter key, with
        // token_value as its value.
        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        String url = "https://api.example/acts/aceptarRelacion.php";
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be a JSON object with a boolean "error" field.
                            // Anything else goes to the catch, which toasts the raw reply text.
                            JSONObject jsonObject = new JSONObject(response);
                            boolean error = jsonObject.getBoolean("error");

                            if(!error){
                                //Marcar aceptada; si el holder ya muestra otra solicitud, redibujar la fila de esta
                                aceptadas.add(solicitud);
                                // The list position is found by lookup, not taken from the bind,
                                // because rows may have moved while the request was in flight.
                                int posicion = items.indexOf(solicitud);
                                // Example: the holder was at 3 but now shows position 7, while the
                                // Solicitud is still at 3. The positions differ, so
                                // notifyItemChanged(3) rebinds row 3, and that bind reads
                                // aceptadas and shows the accepted state.
                                if (holder.getAdapterPosition() == posicion) {
                                    //Ocultar el boton de Aceptar
                                    holder.btnAceptar.setVisibility(View.GONE);
                                    //Cambiar descripcion
                                    holder.descripcion.setText(R.string.solicitudes_aceptado);
                                } else if (posicion >= 0) {
                                    notifyItemChanged(posicion);
                                }
                            }else{
                                String msgError = resources.getString(R.string.solicitudes_error_default);
                                Toast.makeText(context, msgError, Toast.LENGTH_SHORT).show();
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String msgError = resources.getString(R.string.all_error_default);

                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            msgError = resources.getString(R.string.all_error_internet_connection);
                        }

                        Toast.makeText(context, msgError, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("id_usuario", id_usuario);
                params.put(token_name, token_value);
                return params;
            }
        };
        // An initial timeout of 0 ms replaces the default. The retry count and backoff multiplier
        // stay at Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
