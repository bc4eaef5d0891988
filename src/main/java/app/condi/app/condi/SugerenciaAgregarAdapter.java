/*
 * Binds a list of SugerenciaAgregar objects and a "CARGANDO" marker string to a RecyclerView,
 * using getItemViewType to choose between a loading row and a suggestion row. Each suggestion row
 * clears its old photo, downloads the new one and shows it through
 * GlobalMethods.getCircularBitmap. It also fills in name and username, and on tap opens
 * UsuarioActivity with the suggestion as Gson JSON. The list is held by reference, so its owner
 * adds or removes items and the marker and sends the notifications.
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
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;

import java.util.List;

public class SugerenciaAgregarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Intent extra key for the tapped suggestion's JSON. It differs from the key SolicitudAdapter
     * uses.
     */
    public static final String EXTRA_SUGERENCIA_AGREGAR_DATOS = "app.condi.app.condi.SUGERENCIA_AGREGAR_ADAPTER_DATOS";

    /**
     * onCreateViewHolder tests only TYPE_CARGANDO, so every other type, including the -1 fallback,
     * inflates the suggestion layout.
     */
    private static int TYPE_SUGERENCIA_AGREGAR = 1;
    private static int TYPE_CARGANDO = 2;

    private List<Object> items;

    public SugerenciaAgregarAdapter(List<Object> items) {
        this.items = items;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{
        public ImageView foto;
        public TextView nombre;
        public TextView username;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.sugerencia_agregar_foto);
            nombre = itemView.findViewById(R.id.sugerencia_agregar_nombre);
            username = itemView.findViewById(R.id.sugerencia_agregar_username);
        }
    }

    /**
     * Holder for the loading row, with nothing to bind.
     */
    public static class CargandoViewHolder extends RecyclerView.ViewHolder{
        public CargandoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        if(viewType == TYPE_CARGANDO){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cargando_completo, parent, false);
            return new CargandoViewHolder(view);
        }else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sugerencia_agregar, parent, false);
            return new MyViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The CARGANDO row is shown as inflated; only suggestion rows are filled in.
        if(holder instanceof MyViewHolder){
            MyViewHolder myHolder = (MyViewHolder) holder;
            final SugerenciaAgregar sugerenciaAgregar = (SugerenciaAgregar) items.get(position);

            final Context context = myHolder.itemView.getContext();
            final Resources resources = myHolder.itemView.getResources();

            //Foto
            final ImageView foto = myHolder.foto;
            foto.setImageBitmap(null);//Borra la imagen anterior (evita que salga la imagen anterior mientras cargar la nueva)
            // The photo path is appended to the host unchanged, with no separator added.
            String url = "https://api.example" + sugerenciaAgregar.getFoto_usuario();
            ImageRequest imageRequest = new ImageRequest(
                    url,
                    new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            Bitmap bitmap = GlobalMethods.getCircularBitmap(response);
                            foto.setImageBitmap(bitmap);
                        }
                    },
                    0,
                    0,
                    null,
                    null,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Each failed photo raises its own toast, so several failing rows show
                            // several toasts. A timeout or no connection selects the connection
                            // message.
                            String msgError = resources.getString(R.string.all_error_default);

                            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                msgError = resources.getString(R.string.all_error_internet_connection);
                            }

                            Toast.makeText(context, msgError, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            GlobalMethods.cambiarPeticionFoto(foto, imageRequest);
            // Queued on the shared singleton queue; the listener sets the bitmap whenever the
            // download completes.
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

            //Nombre
            myHolder.nombre.setText(sugerenciaAgregar.getNombre_usuario());
            //Username
            myHolder.username.setText(sugerenciaAgregar.getUsername());

            // The listener is replaced on every bind, so a recycled row opens the suggestion it
            // currently shows.
            myHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();

                    Intent intent = new Intent(context, UsuarioActivity.class);
                    intent.putExtra(EXTRA_SUGERENCIA_AGREGAR_DATOS, new Gson().toJson(sugerenciaAgregar));
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the CARGANDO marker while it is in the list.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if(items.get(position) instanceof SugerenciaAgregar){
            return TYPE_SUGERENCIA_AGREGAR;
        }

        if(items.get(position) instanceof String){
            // Only the exact string "CARGANDO" maps to the loading row; any other string falls
            // through to -1.
            if(items.get(position).equals("CARGANDO")){
                return TYPE_CARGANDO;
            }
        }

        return -1;
    }
}
