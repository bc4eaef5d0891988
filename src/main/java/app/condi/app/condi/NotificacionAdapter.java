/*
 * Feeds a RecyclerView from a mixed list in which each Notificacion element becomes a row and the
 * string "VACIO" becomes an empty-state row. getItemViewType looks at the runtime class of the
 * element to pick the type, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills only notification rows. Binding resets every view state that varies, because RecyclerView
 * reuses holders across positions. It then queues a Volley request for the author photo and wires
 * tap handlers that pass the whole notification, serialized by Gson, to another activity. The list
 * is held by reference, so its owner appends to it and then calls the notify methods itself.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;

import java.util.List;

public class NotificacionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Intent extra key under which every tap handler in this adapter stores the notification as a
     * Gson JSON string, so receiving activities read it back with this same key.
     */
    public static final String EXTRA_NOTIFICACION_DATOS = "com.rumind.app.rumind.NOTIFICACION_ADAPTER_DATOS";

    /**
     * View-type codes returned by getItemViewType and tested in onCreateViewHolder; an element
     * that matches neither code yields -1.
     */
    private static int TYPE_NOTIFICACION = 1;
    private static int TYPE_VACIO = 2;

    /**
     * Shared with the caller rather than copied: elements are Notificacion objects or the "VACIO"
     * marker string, and the caller changes this list and reports those changes through notify
     * calls.
     */
    private List<Object> items;

    public NotificacionAdapter(List<Object> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the empty-state code gets the empty layout; every other code, -1 included, falls
        // through to the notification layout.
        if (viewType == TYPE_VACIO) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_notificacion_vacio, parent, false);
            return new VacioViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notificacion, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Empty-state holders have nothing to bind, so only notification holders get past this
        // check.
        if (holder instanceof MyViewHolder) {
            final MyViewHolder myHolder = (MyViewHolder) holder;
            final Notificacion notificacion = (Notificacion) items.get(position);

            final Resources resources = myHolder.itemView.getResources();
            final Context context = myHolder.itemView.getContext();

            // Aplicar valores de la clase al diseño

            if (notificacion.isNuevo()) {
                // Both branches set visibility explicitly, so a recycled holder that showed the
                // border for a new item does not keep it for an item that is not new.
                myHolder.borde_nuevo.setVisibility(View.VISIBLE);
            } else {
                myHolder.borde_nuevo.setVisibility(View.GONE);
            }

            // Foto
            final ImageView foto = myHolder.foto;
            // Clears the previous bitmap at once so a reused row shows no other author's photo
            // while the new one downloads.
            foto.setImageBitmap(null);

            String ruta_foto = "https://social.example" + notificacion.getFoto_usuario_autor();
            // Width and height limits of 0 ask Volley to decode the image without downscaling it.
            ImageRequest request_foto = new ImageRequest(ruta_foto,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            // The downloaded image is cut into a circle before it is displayed.
                            Bitmap bitmap = GlobalMethods.getCircularBitmap(response);
                            foto.setImageBitmap(bitmap);
                        }
                    }, 0, 0, null, null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            String mensajeError;

                            // Timeouts and missing connectivity get the connection message; every
                            // other Volley error gets the generic one.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                mensajeError = resources.getString(R.string.all_error_internet_connection);
                            } else {
                                mensajeError = resources.getString(R.string.all_error_default);
                            }

                            Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                        }
                    });

            // Called with the image view and the new request before that request is queued.
            GlobalMethods.cambiarPeticionFoto(foto, request_foto);
            MySingletonVolley.getInstance(context).addToRequestQueue(request_foto);

            foto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    Intent intent = new Intent(context, UsuarioActivity.class);
                    // A fresh Gson serializes the whole notification on each click, so the target
                    // activity receives all of its fields, not only an id.
                    intent.putExtra(EXTRA_NOTIFICACION_DATOS, new Gson().toJson(notificacion));
                    context.startActivity(intent);
                }
            });

            // Texto Descriptivo
            if (notificacion.getTipo().equals("APOYO")) {
                // The tipo string picks both the wording and where a tap on the text leads: APOYO
                // and ETIQUETADO open PublicacionActivity, while RELACION_SOLICITUD and
                // RELACION_NUEVA open UsuarioActivity. The match is exact and case-sensitive. The
                // string resource takes the author name as its format argument, and Html.fromHtml
                // renders any markup the resource holds.
                String texto = resources.getString(R.string.notificaciones_tipo_apoyo, notificacion.getNombre_usuario_autor());
                myHolder.texto.setText(Html.fromHtml(texto));

                myHolder.texto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, PublicacionActivity.class);
                        intent.putExtra(EXTRA_NOTIFICACION_DATOS, new Gson().toJson(notificacion));
                        context.startActivity(intent);
                    }
                });

            } else if (notificacion.getTipo().equals("RELACION_SOLICITUD")) {
                String texto = resources.getString(R.string.notificaciones_tipo_relacion_solicitud, notificacion.getNombre_usuario_autor());
                myHolder.texto.setText(Html.fromHtml(texto));

                myHolder.texto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, UsuarioActivity.class);
                        intent.putExtra(EXTRA_NOTIFICACION_DATOS, new Gson().toJson(notificacion));
                        context.startActivity(intent);
                    }
                });

            } else if (notificacion.getTipo().equals("RELACION_NUEVA")) {
                String texto = resources.getString(R.string.notificaciones_tipo_relacion_nueva, notificacion.getNombre_usuario_autor());
                myHolder.texto.setText(Html.fromHtml(texto));

                myHolder.texto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, UsuarioActivity.class);
                        intent.putExtra(EXTRA_NOTIFICACION_DATOS, new Gson().toJson(notificacion));
                        context.startActivity(intent);
                    }
                });

            } else if (notificacion.getTipo().equals("ETIQUETADO")) {
                String texto = resources.getString(R.string.notificaciones_tipo_etiquetado, notificacion.getNombre_usuario_autor());
                myHolder.texto.setText(Html.fromHtml(texto));

                myHolder.texto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, PublicacionActivity.class);
                        intent.putExtra(EXTRA_NOTIFICACION_DATOS, new Gson().toJson(notificacion));
                        context.startActivity(intent);
                    }
                });

            } else {
                // Any other tipo shows fixed text that takes no format argument.
                String texto = resources.getString(R.string.notificaciones_tipo_default);
                myHolder.texto.setText(Html.fromHtml(texto));
                // Removes any listener left from an earlier binding of this holder, so the
                // fallback text does not open anything.
                myHolder.texto.setOnClickListener(null);
            }

            // Fecha
            myHolder.fecha.setText(notificacion.getFecha());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Picks the type from the class of the element at this position; strings other than
        // "VACIO", and elements of any other class, yield -1.
        if (items.get(position) instanceof Notificacion) {
            return TYPE_NOTIFICACION;
        } else if (items.get(position) instanceof String) {
            if (items.get(position).equals("VACIO")) {
                return TYPE_VACIO;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Holds the four views of a notification row, looked up once at creation so that binding does
     * not search the view tree again.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView foto;
        public TextView texto, fecha;

        /**
         * Border shown only for notifications flagged as new.
         */
        public View borde_nuevo;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.notificacion_foto);
            texto = itemView.findViewById(R.id.notificacion_texto);
            fecha = itemView.findViewById(R.id.notificacion_fecha);
            borde_nuevo = itemView.findViewById(R.id.notificacion_borde);
        }
    }

    /**
     * Holder for the empty-state row; its layout is static, so it keeps no view references.
     */
    public static class VacioViewHolder extends RecyclerView.ViewHolder {
        public VacioViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
