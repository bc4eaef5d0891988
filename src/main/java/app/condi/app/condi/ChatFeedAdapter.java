/*
 * Binds each ChatFeed to a row with a round author picture, the description and the date. NORMAL
 * rows start a Volley download of the author's photo. Other rows draw the local hidden-profile
 * icon and cancel any request still linked to the recycled ImageView. Tapping a row opens
 * PublicacionChatActivity with the item as JSON.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;

import java.util.List;

public class ChatFeedAdapter extends RecyclerView.Adapter<ChatFeedAdapter.MyViewHolder> {

    /**
     * The key under which PublicacionChatActivity receives the Gson JSON of the tapped ChatFeed.
     */
    public static final String EXTRA_PUBLICACION_CHAT_DATOS = "com.rumind.app.rumind.CHAT_FEED_ADAPTER_DATOS";

    private List<ChatFeed> items;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView foto;
        public TextView descripcion;
        public TextView fecha;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.item_chat_feed_foto);
            descripcion = itemView.findViewById(R.id.item_chat_feed_descripcion);
            fecha = itemView.findViewById(R.id.item_chat_feed_fecha);
        }
    }

    public ChatFeedAdapter(List<ChatFeed> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ChatFeedAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat_feed, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatFeedAdapter.MyViewHolder holder, int position) {
        final ChatFeed chatFeed = items.get(position);
        final Resources resources = holder.itemView.getResources();
        final Context context = holder.itemView.getContext();
        ImageView imageAutor = holder.foto;

        // A null tipo_chat would throw here, because equals is called on it.
        if(chatFeed.getTipo_chat().equals("NORMAL")) {
            String url = "https://app-host.example" + chatFeed.getFoto_usuario();

            // Under Volley's ImageRequest, width and height limits of 0 mean the bitmap is decoded
            // at full size. Null scale type and decode config leave Volley's defaults in place.
            ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(resources, response);
                    // A radius equal to the full height is larger than half of either side of a
                    // square image, so the corners round fully. A 120×120 photo, for example, is
                    // drawn as a circle.
                    d.setCornerRadius(response.getHeight());
                    imageAutor.setImageDrawable(d);
                }
            }, 0, 0, null, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String mensaje;

                    // Timeouts and lost connections get the connection message, and all other
                    // failures get the generic one. Each failed row shows its own toast, so
                    // several can appear while scrolling.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        mensaje = resources.getString(R.string.all_error_internet_connection);
                    } else {
                        mensaje = resources.getString(R.string.all_error_default);
                    }

                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                }
            });

            // The request is linked to the ImageView before it is queued, so a later rebind of
            // this recycled view can replace or cancel it.
            GlobalMethods.cambiarPeticionFoto(imageAutor, imageRequest);
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
        } else {
            Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(resources, bitmap);
            d.setCornerRadius(bitmap.getHeight());
            // As ChatAdapter's comment notes, passing null drops the view's pending photo request.
            // Without it, a download started while this holder showed a NORMAL row could land
            // after the icon and overwrite it.
            GlobalMethods.cambiarPeticionFoto(imageAutor, null);
            imageAutor.setImageDrawable(d);
        }

        holder.descripcion.setText(chatFeed.getDescripcion_chat());
        holder.fecha.setText(chatFeed.getFecha_chat());

        // Each bind replaces the listener, so the tap always serializes the ChatFeed of the
        // current position. The activity is started without a result, unlike in ChatAdapter.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PublicacionChatActivity.class);
                intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(chatFeed));
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
