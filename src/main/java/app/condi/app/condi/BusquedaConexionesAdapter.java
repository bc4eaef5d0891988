/*
 * Binds search results the same way as BusquedaAdapter, but a tap returns the chosen user to the
 * caller of the holding activity instead of opening a profile. On click the item is serialized
 * with Gson into the result Intent, the result is set to RESULT_OK and the holding activity
 * finishes. The choice is only delivered if that activity was started for a result. Photo requests
 * use this class's own TAG_REQUEST, so cancelAll with BusquedaAdapter.TAG_REQUEST leaves them
 * running.
 */
package app.condi.app.condi;

import android.app.Activity;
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

public class BusquedaConexionesAdapter extends RecyclerView.Adapter<BusquedaConexionesAdapter.MyViewHolder> {

    private List<Busqueda> items;
    /**
     * The activity whose result is set and which is finished on a tap; the adapter keeps this
     * reference for as long as it lives.
     */
    private Activity activity;

    public BusquedaConexionesAdapter(List<Busqueda> busquedaItems, Activity activity) {
        this.items = busquedaItems;
        this.activity = activity;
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
        // The photo path is appended directly to the server base, so it must begin with its own
        // slash.
        String urlArchivo = "https://app-server.example" + item.getFoto_usuario();
        ImageRequest imageRequest = new ImageRequest(urlArchivo, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                RoundedBitmapDrawable fotoUsuario = RoundedBitmapDrawableFactory.create(resources, response);
                // A radius equal to the height rounds the bitmap as far as possible; square photos
                // come out as circles.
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
                // Every row whose photo fails raises its own toast, so several can appear in a row
                // when the connection drops.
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
                // An Intent with no target only carries the extra back through setResult.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_BUSQUEDA_DATOS, new Gson().toJson(item));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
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

    public static final String TAG_REQUEST = BusquedaConexionesAdapter.class.getName();
    /**
     * This key differs from the one in BusquedaAdapter, so whoever reads the result must use this
     * one.
     */
    public static final String EXTRA_BUSQUEDA_DATOS = "com.rumind.app.rumind.BUSQUEDA_CONEXIONES_ADAPTER_DATOS";

}
