/*
 * Shows suggested users as cards, each with a circular photo, a name, a description and an icon
 * for the relation state. Each bind works straight from the SugerenciaUsuario at that position. It
 * clears the old photo, sets the card's margins and height by position, queues a Volley photo
 * request, and sets a click that opens UsuarioActivity with the user as JSON. Only the queued
 * photo request and the click listener outlive the bind.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;

import java.util.List;

public class SugerenciaUsuarioAdapter extends RecyclerView.Adapter<SugerenciaUsuarioAdapter.MyViewHolder> {

    /**
     * Key under which the tapped user's Gson JSON reaches UsuarioActivity.
     * SugerenciaIngresoGrupoAdapter opens the same activity with a different key and a different
     * JSON shape.
     */
    public static final String EXTRA_SUGERENCIA_DATOS = "app.condi.app.condi.SUGERENCIA_USUARIO_ADAPTER_DATOS";
    /**
     * Kept by reference, so the owner must notify the adapter after changing the list.
     */
    private List<SugerenciaUsuario> items;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView foto;
        public TextView nombre;
        public TextView descripcion;
        public ImageView estado;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.sugerencia_usuario_cardView);
            this.foto = itemView.findViewById(R.id.sugerencia_usuario_foto);
            this.nombre = itemView.findViewById(R.id.sugerencia_usuario_nombre);
            this.descripcion = itemView.findViewById(R.id.sugerencia_usuario_descripcion);
            this.estado = itemView.findViewById(R.id.sugerencia_usuario_estado);

        }
    }

    public SugerenciaUsuarioAdapter(List<SugerenciaUsuario> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Every row uses this one layout, so the view type argument is ignored.
        View sugerencia = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sugerencia_usuario, viewGroup, false);
        return new MyViewHolder(sugerencia);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int i) {
        final SugerenciaUsuario sugerenciaUsuario = items.get(i);
        final Context context = myViewHolder.itemView.getContext();
        final Resources resources = myViewHolder.itemView.getResources();

        final ImageView foto = myViewHolder.foto;
        // Cleared first, so a recycled card never shows the previous user's photo while the new
        // request is pending or after it fails.
        foto.setImageBitmap(null);

        //MARGENES Y TAMANIO
        if (i == 0) {
            //primera sugerencia
            ViewGroup.MarginLayoutParams cardViewParams = (ViewGroup.MarginLayoutParams) myViewHolder.cardView.getLayoutParams();
            // Only position 0 gets its own top margin and height. The else branch sets the regular
            // values on every bind, because a holder that once showed the first card can be
            // rebound to a later position.
            cardViewParams.setMargins(resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_left),
                                      resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_top_first),
                                      resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_right),
                                      resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_bottom));
            myViewHolder.cardView.setLayoutParams(cardViewParams);
            ViewGroup.LayoutParams cardViewParams2 = myViewHolder.cardView.getLayoutParams();
            cardViewParams2.height = resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_height_first);
            myViewHolder.cardView.setLayoutParams(cardViewParams2);
        } else {
            //las otras sugerencias
            ViewGroup.MarginLayoutParams cardViewParams = (ViewGroup.MarginLayoutParams) myViewHolder.cardView.getLayoutParams();
            cardViewParams.setMargins(resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_left),
                                      resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_top),
                                      resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_right),
                                      resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_margin_bottom));
            myViewHolder.cardView.setLayoutParams(cardViewParams);
            ViewGroup.LayoutParams cardViewParams2 = myViewHolder.cardView.getLayoutParams();
            cardViewParams2.height = resources.getDimensionPixelSize(R.dimen.sugerencia_cardview_height);
            myViewHolder.cardView.setLayoutParams(cardViewParams2);
        }

        //FOTO
        String url = "https://api.example" + sugerenciaUsuario.getFoto_usuario();
        // The 0, 0 limits decode the bitmap at full size. It is then cropped to a circle and shown
        // in the ImageView captured at bind.
        ImageRequest imgRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                response = GlobalMethods.getCircularBitmap(response);
                foto.setImageBitmap(response);
            }
        }, 0, 0, null, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String mensaje_error = "";
                // Timeouts and missing connections share one message; all other errors get the
                // generic one. Each failed photo shows its own toast.
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje_error = resources.getString(R.string.all_error_internet_connection);
                } else {
                    mensaje_error = resources.getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Cancela la foto que la vista aún esperaba de su sugerencia anterior.
        GlobalMethods.cambiarPeticionFoto(foto, imgRequest);
        MySingletonVolley.getInstance(context).addToRequestQueue(imgRequest);

        //CAMBIAR DE PANTALLA AL HACER CLICK
        myViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The context comes from the clicked view, not from the one captured at bind.
                Context context = view.getContext();
                Intent intent = new Intent(context, UsuarioActivity.class);
                // The whole SugerenciaUsuario is serialized, so UsuarioActivity gets every field
                // the card was built from.
                intent.putExtra(EXTRA_SUGERENCIA_DATOS, new Gson().toJson(sugerenciaUsuario));
                context.startActivity(intent);

            }
        });

        //CAMBIAR NOMBRE
        myViewHolder.nombre.setText(sugerenciaUsuario.getNombre_usuario());

        //CAMBIAR DESCRIPCION
        myViewHolder.descripcion.setText(sugerenciaUsuario.getDescripcion());

        //CAMBIAR ESTADO
        String estado_relacion = sugerenciaUsuario.getEstado_relacion();
        // The constant comes first, so a null state gets the add icon instead of throwing.
        if ("ACEPTADO".equals(estado_relacion)) {
            myViewHolder.estado.setBackgroundResource(R.drawable.sugerencia_agregado_background);
            myViewHolder.estado.setImageResource(R.drawable.ic_check_blue_18dp);
        } else {
            myViewHolder.estado.setBackgroundResource(R.drawable.sugerencia_agregar_background);
            myViewHolder.estado.setImageResource(R.drawable.ic_add_white_18dp);
        }


    }

    @Override
    public int getItemCount() {
        // One card per entry; an empty list shows no cards.
        return items.size();
    }


}
