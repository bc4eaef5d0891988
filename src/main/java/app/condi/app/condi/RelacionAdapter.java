/*
 * Binds a list of Relacion objects to item_relacion rows in a RecyclerView. Each bind fills the
 * name and username, queues a Volley image request for the photo and rounds the result, and sets a
 * click that opens UsuarioActivity with the row's Relacion as JSON. The list passed to the
 * constructor is kept by reference, so changes to it show up only when the adapter is notified.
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

public class RelacionAdapter extends RecyclerView.Adapter<RelacionAdapter.MyViewHolder> {

    /**
     * Caches the three row views, looked up once per inflated layout, so rebinding a recycled row
     * skips findViewById.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        // Propiedades del item
        public ImageView foto;
        public TextView nombre;
        public TextView username;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            foto = itemView.findViewById(R.id.relacion_foto);
            nombre = itemView.findViewById(R.id.relacion_nombre);
            username = itemView.findViewById(R.id.relacion_username);
        }

    }

    /**
     * Intent extra key under which the clicked Relacion travels as a Gson JSON string.
     */
    public static final String EXTRA_RELACION_DATOS = "com.rumind.app.rumind.RELACION_ADAPTER_DATOS";

    private List<Relacion> items;

    public RelacionAdapter(List<Relacion> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Crear nueva vista
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_relacion, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final Relacion relacion = items.get(position);
        final Resources resources = holder.itemView.getResources();
        final Context context = holder.itemView.getContext();

        // Seteamos la foto del usuario
        final ImageView imageAutor = holder.foto;
        // The stored photo value is appended directly to the host as a path, so it is expected to
        // begin with a slash.
        String url = "https://app-host.example" + relacion.getFoto();
        // Passing 0 for both maximum sizes means the bitmap is decoded without being scaled down.
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, response);
                        // A radius equal to the full height is at least half of each side of a
                        // square bitmap, so a 200 by 200 photo, for example, gets radius 200 and
                        // is drawn as a circle.
                        roundedBitmapDrawable.setCornerRadius(response.getHeight());
                        imageAutor.setImageDrawable(roundedBitmapDrawable);
                    }
                }, 0, 0, null, null,
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        String mensaje;
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = resources.getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = resources.getString(R.string.all_error_default);
                        }
                        // Each failed row raises its own toast, so a list with several broken
                        // photos shows one toast per bind.
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                });

        // Called with the row's ImageView and the new request before the request is queued on the
        // next line.
        GlobalMethods.cambiarPeticionFoto(imageAutor, request);
        MySingletonVolley.getInstance(context).addToRequestQueue(request);

        // Seteamos el nombre
        String nombre = relacion.getNombre() + " " + relacion.getApellido();
        holder.nombre.setText(nombre);

        // Seteamos username
        String username = relacion.getUsername();
        holder.username.setText(username);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                Intent intent = new Intent(context, UsuarioActivity.class);
                // The relacion captured for this bind is serialized on each click, so the receiver
                // gets the data shown in this row.
                intent.putExtra(EXTRA_RELACION_DATOS, new Gson().toJson(relacion));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Row count follows the list's current size.
        return items.size();
    }

}
