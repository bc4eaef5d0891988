/*
 * Binds search results to rows of item_busqueda. Each bind shows the name and username, queues a
 * Volley request for the user's photo and rounds the photo when it arrives, and sets a click that
 * opens UsuarioActivity. The list is the same object the activity fills, so the activity must
 * notify the adapter after changing it. Photo requests carry TAG_REQUEST, which BuscadorActivity
 * also uses to cancel its search requests, so one cancelAll call drops both.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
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

public class BusquedaAdapter extends RecyclerView.Adapter<BusquedaAdapter.MyViewHolder> {

    private List<Busqueda> items;

    public BusquedaAdapter(List<Busqueda> busquedaItems) {
        this.items = busquedaItems;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_busqueda, parent, false);
        return new MyViewHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Busqueda item = items.get(position);
        final Context context = holder.itemView.getContext();
        final Resources resources = holder.itemView.getResources();

        //foto del usuario
        final ImageView foto = holder.foto;
        // The stored photo value is appended directly to the server base, so it must supply its
        // own leading slash.
        String urlArchivo = "https://app-server.example" + item.getFoto_usuario();
        ImageRequest imageRequest = new ImageRequest(urlArchivo, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                RoundedBitmapDrawable fotoUsuario = RoundedBitmapDrawableFactory.create(resources, response);
                // A corner radius equal to the bitmap height rounds the image as far as it goes; a
                // square photo becomes a circle.
                fotoUsuario.setCornerRadius(response.getHeight());

                foto.setImageDrawable(fotoUsuario);
            }
        }, 0, 0, null, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String errorFoto;
                if(error instanceof TimeoutError || error instanceof NoConnectionError){
                    errorFoto = resources.getString(R.string.all_error_internet_connection);
                }else{
                    errorFoto = resources.getString(R.string.all_error_default);
                }
                // Each row whose photo fails shows its own toast, so a bad connection can produce
                // several in a row.
                Toast.makeText(context, errorFoto, Toast.LENGTH_SHORT).show();

            }
        });

        imageRequest.setTag(TAG_REQUEST);
        GlobalMethods.cambiarPeticionFoto(foto, imageRequest);
        //Realizar la peticion a la cola de solicitudes.
        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

        holder.nombre.setText(item.getNombre_usuario());
        holder.username.setText(item.getUsername());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Context context = view.getContext();
                Intent intent = new Intent(context, UsuarioActivity.class);
                // The whole item goes to UsuarioActivity as Gson JSON under EXTRA_BUSQUEDA_DATOS,
                // so the receiver needs this key and the Busqueda field names.
                intent.putExtra(EXTRA_BUSQUEDA_DATOS, new Gson().toJson(item));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }




    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView foto;
        public TextView nombre, username;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.busqueda_foto);
            nombre = itemView.findViewById(R.id.busqueda_nombre);
            username = itemView.findViewById(R.id.busqueda_username);

        }

    }

    /**
     * The class name gives a tag string that is shared with the cancelAll calls in
     * BuscadorActivity.
     */
    public static final String TAG_REQUEST = BusquedaAdapter.class.getName();
    public static final String EXTRA_BUSQUEDA_DATOS = "com.rumind.app.rumind.BUSQUEDA_ADAPTER_DATOS";

}
