/*
 * Shows the members of a group as RecyclerView rows. Each bind clears and reloads the member's
 * photo through the shared Volley queue, draws it as a circle, and fills in name and username. It
 * also shows the admin badge only for the role "ADMINISTRADOR". Tapping a row serializes the bound
 * member to JSON with Gson and opens UsuarioActivity with that JSON as an extra.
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

public class GrupoIntegranteAdapter extends RecyclerView.Adapter<GrupoIntegranteAdapter.MyViewHolder> {

    /**
     * Intent extra key for the member JSON; UsuarioActivity must read the same key to get the data
     * back.
     */
    public static final String EXTRA_GRUPO_INTEGRANTE_DATOS = "app.condi.app.condi.GRUPO_INTEGRANTE_ADAPTER_DATOS";

    /**
     * The caller's list reference is kept as is, so changes the owner makes appear only after it
     * notifies this adapter.
     */
    private List<GrupoIntegrante> items;

    public GrupoIntegranteAdapter(List<GrupoIntegrante> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        Context context = viewGroup.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_grupo_integrante, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        final GrupoIntegrante grupoIntegrante = items.get(i);

        final Context itemContext = myViewHolder.itemView.getContext();
        final Resources res = myViewHolder.itemView.getResources();

        final ImageView foto = myViewHolder.foto;
        // Recycled rows still hold the previous member's bitmap, so it is cleared before the new
        // request can finish.
        foto.setImageBitmap(null);
        String pathFoto = grupoIntegrante.getUsuario_foto();
        String url = "https://redsocial.example" + pathFoto;
        // Passing 0, 0 as the maximum width and height leaves the decoded image unscaled before it
        // is made circular.
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                Bitmap circularBitmap = GlobalMethods.getCircularBitmap(response);
                foto.setImageBitmap(circularBitmap);
            }
        }, 0, 0, null, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String mensajeErrorImagen;
                // Timeouts and missing connectivity get the connection message; every other Volley
                // failure gets the generic one.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeErrorImagen = res.getString(R.string.all_error_internet_connection);
                } else {
                    mensajeErrorImagen = res.getString(R.string.all_error_default);
                }
                Toast.makeText(itemContext, mensajeErrorImagen, Toast.LENGTH_SHORT).show();
            }
        });
        // The view and its new request go to cambiarPeticionFoto before the request is queued.
        GlobalMethods.cambiarPeticionFoto(foto, imageRequest);
        MySingletonVolley.getInstance(itemContext).addToRequestQueue(imageRequest);

        myViewHolder.nombre.setText(grupoIntegrante.getUsuario_nombre());

        myViewHolder.username.setText(grupoIntegrante.getUsuario_username());

        // The role must be non-null, and the match is exact and case-sensitive.
        if (grupoIntegrante.getUsuario_rol_grupo().equals("ADMINISTRADOR")) {
            myViewHolder.admin.setVisibility(View.VISIBLE);
        } else {
            // The badge must be hidden explicitly because a recycled row may have shown it for an
            // earlier admin.
            myViewHolder.admin.setVisibility(View.GONE);
        }

        // The listener captures this bind's member, so rebinding the row replaces it with the new
        // one.
        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, UsuarioActivity.class);
                Gson gson = new Gson();
                String usuarioAsString = gson.toJson(grupoIntegrante);
                intent.putExtra(EXTRA_GRUPO_INTEGRANTE_DATOS, usuarioAsString);
                context.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each inflated row looks up its four views once, and binds reuse them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView nombre;
        public TextView username;
        public ImageView foto;
        public TextView admin;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.grupo_integrante_foto);
            nombre = itemView.findViewById(R.id.grupo_integrante_nombre);
            username = itemView.findViewById(R.id.grupo_integrante_username);
            admin = itemView.findViewById(R.id.grupo_integrante_admin);
        }
    }

}
