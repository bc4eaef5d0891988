package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;

import java.util.List;

/**
 * Adapter for the chat list. Types NORMAL, PERFIL_OCULTO and GRUPO_NORMAL get a clickable row with
 * last message, date and unread badge. Any other type becomes a non-clickable notice built from
 * R.string.chat_actualizar. getTipo_chat() must be non-null, because equals is called on it.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {

    /**
     * Request code used with fragmentActual.startActivityForResult, so results come back to that
     * fragment under this value.
     */
    public static final int CHAT_ABIERTO_REQUEST = 1;
    /**
     * Key under which the clicked Chat travels to ChatMensajesActivity as Gson JSON.
     */
    public static final String EXTRA_CHAT_DATOS = "com.rumind.app.rumind.CHAT_ADAPTER_DATOS";
    public static final String EXTRA_CHAT_ABIERTO_DATOS = "com.rumind.app.rumind.CHAT_ADAPTER_ABIERTO_DATOS";
    public static final String EXTRA_CHAT_ABIERTO_VISTO = "com.rumind.app.rumind.CHAT_ADAPTER_VISTO";
    public static final String EXTRA_CHAT_ABIERTO_CAMBIADO = "com.rumind.app.rumind.CHAT_ADAPTER_CAMBIADO";

    private List<Chat> items;
    private Fragment fragmentActual;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView foto;
        public ImageView foto_oculto;
        public TextView nombre;
        public TextView mensaje;
        public TextView fecha;
        public TextView pendientes;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.chat_foto);
            foto_oculto = itemView.findViewById(R.id.chat_foto_oculto);
            nombre = itemView.findViewById(R.id.chat_nombre);
            mensaje = itemView.findViewById(R.id.chat_mensaje);
            fecha = itemView.findViewById(R.id.chat_fecha);
            pendientes = itemView.findViewById(R.id.chat_pendientes);
        }
    }

    public ChatAdapter(List<Chat> items, Fragment fragment) {
        this.items = items;
        this.fragmentActual = fragment;
    }

    @NonNull
    @Override
    public ChatAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chat, parent, false);
        return new MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(@NonNull final ChatAdapter.MyViewHolder holder, int position) {
        final Chat chat = items.get(position);
        final Context context = holder.itemView.getContext();
        final Resources resources = holder.itemView.getResources();

        ImageView imageUsuario = holder.foto;
        /*
         * Ponemos la imagen en null para que no se muestre la foto anterior del holder reciclado,
         * y cancelamos su petición de foto pendiente para que no llegue tarde a esta fila
         */
        imageUsuario.setImageBitmap(null);
        GlobalMethods.cambiarPeticionFoto(imageUsuario, null);
        /*
         * Obtenemos la foto del autor del chat y lo ponemos en la imagen de perfil y nombre de usuario
         * Si es de tipo NORMAL o el autor tiene perfil oculto, descargamos la foto del autor.
         * Si no ponemos la imagen según el tipo de chat para que no se repita información
         * entre los holders cuando se scrolea el RecyclerView
         */
        if(chat.getTipo_chat().equals("NORMAL") || chat.isAutor_perfil_oculto()) {
            String url;
            // The photo value is appended straight to the host with no separator added, so it has
            // to be a server path starting with "/".
            url = "https://app-host.example" + chat.getFoto_usuario();

            // Passing 0, 0 as maximum size tells Volley to keep the bitmap at its decoded size,
            // with no downscaling.
            ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    Bitmap imagenRedondeada = GlobalMethods.getCircularBitmap(response);
                    imageUsuario.setImageBitmap(imagenRedondeada);
                }
            }, 0, 0, null, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String mensaje;
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        mensaje = resources.getString(R.string.all_error_internet_connection);
                    } else {
                        mensaje = resources.getString(R.string.all_error_default);
                    }

                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                }
            });

            GlobalMethods.cambiarPeticionFoto(imageUsuario, imageRequest);
            MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

            if (chat.isAutor_perfil_oculto()) {
                /*
                 * Si el autor tiene perfil oculto mostramos la foto de perfil oculto encima
                 * de la foto de perfil del autor, y ponemos la descripción del chat en el
                 * nombre de usuario
                 */
                ImageView foto_oculto = holder.foto_oculto;
                // The cast requires ic_perfil_oculto to be a bitmap resource. A vector drawable
                // would make it throw ClassCastException.
                Bitmap imagen_oculto = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
                foto_oculto.setImageBitmap(GlobalMethods.getCircularBitmap(imagen_oculto));
                // The overlay sits on top of the author's photo. Every other branch sets it to
                // GONE, so a recycled holder does not keep it.
                foto_oculto.setVisibility(View.VISIBLE);

                holder.nombre.setText(chat.getDescripcion_chat());
            } else {
                /*
                 * Si es un chat normal lo mostramos solo con el nombre
                 */
                holder.foto_oculto.setVisibility(View.GONE);

                holder.nombre.setText(chat.getNombre_usuario());
            }
        } else if(chat.getTipo_chat().equals("PERFIL_OCULTO")) {
            /*
             * Si es un chat de PERFIL_OCULTO ponemos la foto genérica y añadiendo la descripción
             * que haya puesto el usuario
             */
            Bitmap imagen_oculto = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
            imageUsuario.setImageBitmap(GlobalMethods.getCircularBitmap(imagen_oculto));

            /*
             * Quitamos la otra imagen de perfil oculto que es la que va encima de las fotos de
             * perfil de los usuarios en el caso de autor perfil oculto en true
             */
            holder.foto_oculto.setVisibility(View.GONE);

            holder.nombre.setText(chat.getDescripcion_chat());
        } else if(chat.getTipo_chat().equals("GRUPO_NORMAL")) {
            imageUsuario.setImageDrawable(resources.getDrawable(R.drawable.ic_group));

            holder.foto_oculto.setVisibility(View.GONE);

            holder.nombre.setText(chat.getDescripcion_chat());
        } else {
            // Unknown type: no image, so nothing from the holder's previous chat is left showing.
            imageUsuario.setImageBitmap(null);

            holder.foto_oculto.setVisibility(View.GONE);

            String mensaje = resources.getString(R.string.chat_actualizar);

            // chat_actualizar contains HTML markup, which Html.fromHtml turns into styled text.
            holder.nombre.setText(Html.fromHtml(mensaje));
        }

        /*
         * Solo creamos el onClickListener con la información del chat si no es el chat
         * con instrucciones para actualizar de versión de la app
         */
        if(!chat.getTipo_chat().equals("NORMAL") &&
                !chat.getTipo_chat().equals("PERFIL_OCULTO") &&
                !chat.getTipo_chat().equals("GRUPO_NORMAL")) {
            holder.mensaje.setText("");
            holder.itemView.setOnClickListener(null);
            holder.fecha.setText("");
            holder.pendientes.setVisibility(View.GONE);
        } else {
            holder.mensaje.setText(chat.getUltimo_mensaje_contenido());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), ChatMensajesActivity.class);
                    // The whole Chat is serialised, including the values set through its setters.
                    intent.putExtra(EXTRA_CHAT_DATOS, new Gson().toJson(chat));
                    fragmentActual.startActivityForResult(intent, CHAT_ABIERTO_REQUEST);
                }
            });

            holder.fecha.setText(chat.getUltimo_mensaje_fecha());

            int num_mensajes = chat.getNum_mensajes_pendientes();
            // A count of 0 hides the badge and restores normal weight and grey text. The same
            // styling is repeated in the payload bind below, and the two must stay in sync.
            if (num_mensajes != 0) {
                holder.pendientes.setVisibility(View.VISIBLE);
                holder.pendientes.setText(String.valueOf(num_mensajes));
                holder.nombre.setTypeface(null, Typeface.BOLD);
                holder.mensaje.setTypeface(null, Typeface.BOLD);
                holder.mensaje.setTextColor(resources.getColor(R.color.negro));
            } else {
                holder.pendientes.setVisibility(View.GONE);
                holder.pendientes.setText(String.valueOf(num_mensajes));
                holder.nombre.setTypeface(null, Typeface.NORMAL);
                holder.mensaje.setTypeface(null, Typeface.NORMAL);
                holder.mensaje.setTextColor(resources.getColor(R.color.gris));
            }
        }
    }

    /**
     * Partial bind. When the first payload is an Integer, only the badge and text styling are
     * refreshed, and the image request is skipped. Empty payloads fall back to the full bind
     * through super. A payload of any other type rebinds nothing, and payloads after the first are
     * not read.
     */
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        }  else if (payloads.get(0) instanceof Integer){
            Resources resources = holder.itemView.getResources();
            // The Integer payload is the new unread count, unboxed here.
            int num_mensajes = (int) payloads.get(0);
            if (num_mensajes != 0) {
                holder.pendientes.setVisibility(View.VISIBLE);
                holder.pendientes.setText(String.valueOf(num_mensajes));
                holder.nombre.setTypeface(null, Typeface.BOLD);
                holder.mensaje.setTypeface(null, Typeface.BOLD);
                holder.mensaje.setTextColor(resources.getColor(R.color.negro));
            } else {
                holder.pendientes.setVisibility(View.GONE);
                holder.pendientes.setText(String.valueOf(num_mensajes));
                holder.nombre.setTypeface(null, Typeface.NORMAL);
                holder.mensaje.setTypeface(null, Typeface.NORMAL);
                holder.mensaje.setTextColor(resources.getColor(R.color.gris));
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
