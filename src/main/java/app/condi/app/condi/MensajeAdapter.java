/*
 * Turns an ordered list of Mensaje objects into chat rows and deletes messages on request.
 * getItemViewType picks one of five row kinds from each message's tipo_mensaje and isEntrante, and
 * onCreateViewHolder inflates the matching layout. The full bind fills text, tap and long-press
 * actions, the avatar and margins, and the reply preview cards; avatars and margins depend on the
 * neighbouring rows. The payload bind only recomputes avatar and margin against the row above.
 * Deleting goes from the long-press menu, through a confirmation dialog, to borrarMensaje, which
 * posts to the server and removes the row from the same list the caller passed in.
 */
package app.condi.app.condi;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter para el RecyclerView de mensajes. La mayoría del mapeo de los valores a los widgets se
 * hace acá.
 *
 * Los tipos de vista van a ser:
 *
 * Entrante
 * Saliente
 * Integrante_nuevo
 * Integrante_salir
 * Desconocido
 */
public class MensajeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Intent extra key for the author id of a replied publication; only the RESPUESTA_PUBLICACION
     * card sets it, when it opens PublicacionActivity.
     */
    public static final String EXTRA_RESPUESTA_ID_AUTOR = "app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_AUTOR";
    /**
     * Intent extra key for the content id of a replied publication; both reply cards set it, for
     * PublicacionActivity and for PublicacionChatActivity.
     */
    public static final String EXTRA_RESPUESTA_ID_CONTENIDO = "app.condi.app.condi.MENSAJE_ADAPTER_RESPUESTA_CONTENIDO";

    /**
     * Kept by reference, so the caller's changes and the removals made in borrarMensaje act on one
     * list. Binding reads the rows at position - 1 and position + 1, so the list order is the
     * on-screen order.
     */
    private List<Mensaje> items;
    /**
     * Path appended to the server base for the incoming avatar in NORMAL and PERFIL_OCULTO chats;
     * when null the ic_perfil_oculto drawable is shown instead.
     */
    private String fotoChat;
    /**
     * Only sent unchanged as a POST parameter by borrarMensaje.
     */
    private String mis_chats;
    /**
     * Picks the avatar and author-name logic and the popup menu resource, and is also sent by
     * borrarMensaje. Reply cards ignore it and use each message's own getTipo_chat().
     */
    private String tipo_chat;
    /**
     * Only sent unchanged as a POST parameter by borrarMensaje.
     */
    private String id_usuario;
    /**
     * Only sent unchanged as a POST parameter by borrarMensaje.
     */
    private String id_publicacion_chat;

    // Diferentes tipos de viewType.
    private static int TYPE_ENTRANTE = 0;
    private static int TYPE_SALIENTE = 1;
    private static int TYPE_INTEGRANTE_NUEVO = 2;
    private static int TYPE_INTEGRANTE_SALIR = 3;
    /**
     * onCreateViewHolder sends any view type other than 0 to 3 to the desconocido layout, so this
     * value and any unknown value behave the same way.
     */
    private static int TYPE_DESCONOCIDO = 4;

    /**
     * When this is the first payload of a partial bind, only the avatar and bottom margin are
     * recomputed. Text, listeners and reply cards keep what the last full bind set.
     */
    public static final String PAYLOAD_NUEVO_MENSAJE = "PAYLOAD_NUEVO_MENSAJE";

    /**
     * Views of item_mensaje_entrante. It holds three reply panels, and onBindViewHolder shows at
     * most one of them and sets the other two to GONE. foto and autor_nombre exist only in this
     * holder.
     */
    public static class EntranteViewHolder extends RecyclerView.ViewHolder {
        public ImageView foto;
        public LinearLayout linearLayout;
        public TextView contenido;
        public TextView fecha;
        public TextView autor_nombre;

        public ConstraintLayout respuesta_publicacion;
        public ImageView respuesta_publicacion_foto;
        public TextView respuesta_publicacion_nombre;
        public TextView respuesta_publicacion_fecha;
        public TextView respuesta_publicacion_contenido;

        public ConstraintLayout respuesta_publicacion_chat;
        public ImageView respuesta_publicacion_chat_foto;
        public TextView respuesta_publicacion_chat_contenido;

        public ConstraintLayout respuesta_publicacion_archivada;

        /**
         * Every id must exist in the layout: findViewById gives null for a missing one, and
         * onBindViewHolder calls methods on all of these fields without checking.
         */
        public EntranteViewHolder(@NonNull View itemView) {
            super(itemView);
            foto = itemView.findViewById(R.id.mensaje_foto);
            linearLayout = itemView.findViewById(R.id.mensaje_linearLayout);
            contenido = itemView.findViewById(R.id.mensaje_contenido);
            fecha = itemView.findViewById(R.id.mensaje_fecha);
            autor_nombre = itemView.findViewById(R.id.mensaje_autor_nombre);

            respuesta_publicacion = itemView.findViewById(R.id.mensaje_respuesta_publicacion);
            respuesta_publicacion_foto = itemView.findViewById(R.id.mensaje_respuesta_publicacion_foto);
            respuesta_publicacion_nombre = itemView.findViewById(R.id.mensaje_respuesta_publicacion_nombre);
            respuesta_publicacion_fecha = itemView.findViewById(R.id.mensaje_respuesta_publicacion_fecha);
            respuesta_publicacion_contenido = itemView.findViewById(R.id.mensaje_respuesta_publicacion_contenido);

            respuesta_publicacion_chat = itemView.findViewById(R.id.mensaje_respuesta_publicacion_chat);
            respuesta_publicacion_chat_foto = itemView.findViewById(R.id.mensaje_respuesta_publicacion_chat_foto);
            respuesta_publicacion_chat_contenido = itemView.findViewById(R.id.mensaje_respuesta_publicacion_chat_contenido);

            respuesta_publicacion_archivada = itemView.findViewById(R.id.mensaje_respuesta_publicacion_archivada);
        }
    }

    /**
     * Views of item_mensaje_saliente. It uses the same ids as the incoming layout for text, date
     * and the three reply panels, but has no avatar or author name, because outgoing rows never
     * show them.
     */
    public static class SalienteViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linearLayout;
        public TextView contenido;
        public TextView fecha;

        public ConstraintLayout respuesta_publicacion;
        public ImageView respuesta_publicacion_foto;
        public TextView respuesta_publicacion_nombre;
        public TextView respuesta_publicacion_fecha;
        public TextView respuesta_publicacion_contenido;

        public ConstraintLayout respuesta_publicacion_chat;
        public ImageView respuesta_publicacion_chat_foto;
        public TextView respuesta_publicacion_chat_contenido;

        public ConstraintLayout respuesta_publicacion_archivada;

        public SalienteViewHolder(@NonNull View itemView) {
            super(itemView);
            linearLayout = itemView.findViewById(R.id.mensaje_linearLayout);
            contenido = itemView.findViewById(R.id.mensaje_contenido);
            fecha = itemView.findViewById(R.id.mensaje_fecha);

            respuesta_publicacion = itemView.findViewById(R.id.mensaje_respuesta_publicacion);
            respuesta_publicacion_foto = itemView.findViewById(R.id.mensaje_respuesta_publicacion_foto);
            respuesta_publicacion_nombre = itemView.findViewById(R.id.mensaje_respuesta_publicacion_nombre);
            respuesta_publicacion_fecha = itemView.findViewById(R.id.mensaje_respuesta_publicacion_fecha);
            respuesta_publicacion_contenido = itemView.findViewById(R.id.mensaje_respuesta_publicacion_contenido);

            respuesta_publicacion_chat = itemView.findViewById(R.id.mensaje_respuesta_publicacion_chat);
            respuesta_publicacion_chat_foto = itemView.findViewById(R.id.mensaje_respuesta_publicacion_chat_foto);
            respuesta_publicacion_chat_contenido = itemView.findViewById(R.id.mensaje_respuesta_publicacion_chat_contenido);

            respuesta_publicacion_archivada = itemView.findViewById(R.id.mensaje_respuesta_publicacion_archivada);
        }
    }

    /**
     * Row for a member who joined; its one text view gets a formatted string in onBindViewHolder.
     */
    public static class IntegranteNuevoViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;

        public IntegranteNuevoViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.mensaje_integrante_nuevo_tv);
        }
    }

    /**
     * Row for a member who left; its one text view gets a formatted string in onBindViewHolder.
     */
    public static class IntegranteSalirViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;

        public IntegranteSalirViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.mensaje_integrante_salir_tv);
        }
    }

    /**
     * Fallback row for unrecognised message types. onBindViewHolder never writes tv, so it shows
     * whatever the layout defines.
     */
    public static class DesconocidoViewHolder extends RecyclerView.ViewHolder {
        public TextView tv;

        public DesconocidoViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.mensaje_desconocido_tv);
        }
    }

    /**
     * Stores the list reference and the chat fields. None is checked for null, and tipo_chat is
     * compared with equals on every incoming bind and long press.
     */
    public MensajeAdapter(List<Mensaje> items, String fotoChat, String mis_chats, String tipo_chat, String id_usuario, String id_publicacion_chat) {
        this.items = items;
        this.fotoChat = fotoChat;
        this.mis_chats = mis_chats;
        this.tipo_chat = tipo_chat;
        this.id_usuario = id_usuario;
        this.id_publicacion_chat = id_publicacion_chat;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ENTRANTE) {
            View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje_entrante, parent, false);
            return new EntranteViewHolder(vista);
        } else if (viewType == TYPE_SALIENTE) {
            View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje_saliente, parent, false);
            return new SalienteViewHolder(vista);
        } else if (viewType == TYPE_INTEGRANTE_NUEVO) {
            View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje_integrante_nuevo, parent, false);
            return new IntegranteNuevoViewHolder(vista);
        } else if (viewType == TYPE_INTEGRANTE_SALIR) {
            View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje_integrante_salir, parent, false);
            return new IntegranteSalirViewHolder(vista);
        } else {
            View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje_desconocido, parent, false);
            return new DesconocidoViewHolder(vista);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Captured by every listener below. Listeners are set again on each bind, so a recycled
        // row always acts on the message it now shows.
        final Mensaje mensaje = this.items.get(position);

        // Taken from the row view, so toasts and dialogs use the context of the screen that hosts
        // the list.
        final Context context = holder.itemView.getContext();
        final Resources resources = holder.itemView.getResources();

        if (holder instanceof EntranteViewHolder) {
            final EntranteViewHolder myViewHolder = (EntranteViewHolder) holder;
            final TextView contenido = myViewHolder.contenido;
            // Same steps as the outgoing branch for text, date and menu; only the avatar logic
            // differs.
            contenido.setText(mensaje.getContenido());
            final TextView fecha = myViewHolder.fecha;
            fecha.setText(mensaje.getFecha());
            // A tap toggles the date between GONE and VISIBLE. Binding never resets this, so a
            // recycled row keeps whatever date visibility it had before.
            contenido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fecha.getVisibility() == View.GONE) {
                        fecha.setVisibility(View.VISIBLE);
                    } else {
                        fecha.setVisibility(View.GONE);
                    }
                }
            });
            // A new PopupMenu is built on each long press, anchored to the message text, so the
            // menu always reflects the current tipo_chat.
            contenido.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final Context viewContext = view.getContext();
                    PopupMenu popup = new PopupMenu(view.getContext(), contenido);
                    // Group chats use menu_mensajes_grupo and every other chat uses
                    // menu_mensajes_opciones; both are handled by the same item ids below.
                    if (tipo_chat.equals("GRUPO_NORMAL")) {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_mensajes_grupo, popup.getMenu());
                    } else {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_mensajes_opciones, popup.getMenu());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Copy puts only the message text on the clipboard; the "EditText"
                            // argument is the clip label, not content.
                            if (item.getItemId() == R.id.mensajes_menu_copiar) {
                                ClipboardManager clipboard = (ClipboardManager) viewContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("EditText", mensaje.getContenido());
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(viewContext, R.string.mensaje_toast_copiado, Toast.LENGTH_SHORT).show();
                            } else if (item.getItemId() == R.id.mensajes_menu_borrar) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.mensaje_alertdialog_titulo);
                                builder.setMessage(R.string.mensaje_alertdialog_mensaje);

                                // The empty listener only makes the builder create the positive
                                // button. Its real handler is attached after show().
                                builder.setPositiveButton(R.string.mensaje_alertdialog_aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {}
                                });

                                builder.setNegativeButton(R.string.mensaje_alertdialog_cancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                // Created before the show listener is set, because that listener
                                // and the button handler both refer to this dialog instance.
                                final AlertDialog deleteMensajeDialog = builder.create();

                                deleteMensajeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        // The colours are applied in onShow because getButton
                                        // returns null until the dialog has been shown.
                                        deleteMensajeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.azulClaro));
                                        deleteMensajeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.rojoAdvertencia));
                                    }
                                });

                                // show() must run before getButton, which gives null on a dialog
                                // that was never shown.
                                deleteMensajeDialog.show();

                                final Button buttonPositive = deleteMensajeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                // Setting the button view's listener directly replaces
                                // AlertDialog's default handler, which would close the dialog. The
                                // dialog therefore stays open while the request runs, and
                                // borrarMensaje closes it.
                                buttonPositive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Disabled first so repeated taps cannot send several
                                        // delete requests. borrarMensaje enables it again when a
                                        // response or error arrives.
                                        buttonPositive.setEnabled(false);
                                        borrarMensaje(myViewHolder, mensaje, deleteMensajeDialog); // Funcion para borrar el mensaje de la vista
                                    }
                                });
                            }
                            // Returns true for every item, including ids neither branch handles,
                            // so the menu click is always consumed.
                            return true;
                        }
                    });
                    popup.show();

                    // Consuming the long press keeps the click listener from also toggling the
                    // date.
                    return true;
                }
            });
            final ImageView foto = myViewHolder.foto;
            final TextView autor_nombre = myViewHolder.autor_nombre;
            // Hidden on every bind because only the GRUPO_NORMAL branch below shows it, and a
            // recycled row may still show a name from its previous message.
            autor_nombre.setVisibility(View.GONE); // Valor seteado por defecto

            final LinearLayout linearLayout = myViewHolder.linearLayout;
            // One-to-one chats show the avatar only at the start of a run of incoming rows: at
            // position 0, or when the row above is not incoming. Later rows in the run hide it and
            // use a zero bottom margin. Example: in, in, out, in gives avatars on rows 0 and 3
            // only.
            if (tipo_chat.equals("NORMAL") || tipo_chat.equals("PERFIL_OCULTO")) {
                if (position == 0) {
                    // A null fotoChat means there is no picture to fetch, so the local placeholder
                    // is drawn with the same circular shape.
                    if (fotoChat != null) {
                        String url = "https://app-server.example" + fotoChat;
                        // The 0, 0 size limits make Volley decode at full size, and the null scale
                        // type and config fall back to its defaults. The listener runs later on
                        // the main thread and writes to foto, even if the row has been recycled by
                        // then.
                        ImageRequest imageRequest = new ImageRequest(url,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                        // A corner radius equal to the height is at least half of
                                        // each side of a square bitmap. For example, a 96 px
                                        // bitmap gets radius 96, above 48, so it is drawn as a
                                        // circle.
                                        roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                                        foto.setImageDrawable(roundedBitmapDrawable);
                                    }
                                }, 0, 0, null, null,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        String mensajeError;
                                        // Timeouts and lost connections get the connection
                                        // message; every other Volley error gets the generic one.
                                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                            mensajeError = resources.getString(R.string.all_error_internet_connection);
                                        } else {
                                            mensajeError = resources.getString(R.string.all_error_default);
                                        }

                                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                    }
                                });

                        // Access the RequestQueue through your singleton class.
                        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
                    } else {
                        // Lo hace circular
                        Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
                        // The cast requires ic_perfil_oculto to be a bitmap resource; a vector or
                        // other drawable type would throw ClassCastException here.
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                        roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                        foto.setImageDrawable(roundedBitmapDrawable);
                    }
                    // Shown again explicitly, since a recycled holder may have hidden it for a
                    // continuation row.
                    foto.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                    // Start-of-run rows use the full incoming margins, including a bottom margin,
                    // so they stand apart from the row above.
                    layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_right), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_bottom));
                    linearLayout.setLayoutParams(layoutParams);
                } else if (!items.get(position - 1).isEntrante()) {
                    if (fotoChat != null) {
                        String url = "https://app-server.example" + fotoChat;
                        ImageRequest imageRequest = new ImageRequest(url,
                                new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap bitmap) {
                                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                        roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                                        foto.setImageDrawable(roundedBitmapDrawable);
                                    }
                                }, 0, 0, null, null,
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        String mensajeError;
                                        if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                            mensajeError = resources.getString(R.string.all_error_internet_connection);
                                        } else {
                                            mensajeError = resources.getString(R.string.all_error_default);
                                        }

                                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                    }
                                });

                        // Access the RequestQueue through your singleton class.
                        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
                    } else {
                        // Lo hace circular
                        Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
                        RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                        roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                        foto.setImageDrawable(roundedBitmapDrawable);
                    }
                    foto.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                    layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_right), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_bottom));
                    linearLayout.setLayoutParams(layoutParams);
                } else {
                    foto.setVisibility(View.GONE);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                    layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), 0);
                    linearLayout.setLayoutParams(layoutParams);
                }
            } else if (tipo_chat.equals("GRUPO_NORMAL")) {
                // When this is the last row, the size check short-circuits before
                // items.get(position + 1), so that read never goes past the end.
                if (items.size() >= position + 1 && (items.size() == position + 1 || !mensaje.getAutor_id().equals(items.get(position + 1).getAutor_id()))) {
                    autor_nombre.setText(mensaje.getAutor_nombre());
                    autor_nombre.setVisibility(View.VISIBLE);
                }
                // position != 0 is tested first so that items.get(position - 1) is never called
                // with index -1.
                if (position != 0 && mensaje.getAutor_id().equals(items.get(position - 1).getAutor_id())) {
                    foto.setVisibility(View.GONE);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                    layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), 0);
                    linearLayout.setLayoutParams(layoutParams);
                } else {
                    // Each author has their own picture here, so the URL comes from the message,
                    // not from fotoChat, and no null check is made.
                    String url = "https://app-server.example" + mensaje.getAutor_foto();
                    ImageRequest imageRequest = new ImageRequest(url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    Bitmap roundedBitmap = GlobalMethods.getCircularBitmap(bitmap); // Lo hace circular
                                    foto.setImageBitmap(roundedBitmap);
                                }
                            }, 0, 0, null, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String mensajeError;
                                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                        mensajeError = resources.getString(R.string.all_error_internet_connection);
                                    } else {
                                        mensajeError = resources.getString(R.string.all_error_default);
                                    }

                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Access the RequestQueue through your singleton class.
                    GlobalMethods.cambiarPeticionFoto(foto, imageRequest);
                    // cambiarPeticionFoto receives the view and this request before the request is
                    // queued.
                    MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

                    // First row of an author's run: the avatar is shown with the full incoming
                    // margins.
                    foto.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                    layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_right), resources.getDimensionPixelSize(R.dimen.mensaje_entrante_margin_bottom));
                    linearLayout.setLayoutParams(layoutParams);
                }
            } else {
                // Any other tipo_chat shows no avatar at all, and every incoming row uses the
                // compact margins.
                foto.setVisibility(View.GONE);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), 0);
                linearLayout.setLayoutParams(layoutParams);
            }

            // Reply cards depend on the message's own tipo_chat. Only NORMAL messages can show
            // one, and each branch sets the two unused panels to GONE so a recycled row shows at
            // most one card.
            if (mensaje.getTipo_chat().equals("NORMAL")) {
                // A reply to a chat publication shows the quoted author's picture and text.
                // Tapping it opens PublicacionChatActivity with only the content id.
                if (mensaje.getTipo_mensaje().equals("RESPUESTA_PUBLICACION_CHAT")) {
                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.VISIBLE);
                    final ImageView fotoRespuesta = myViewHolder.respuesta_publicacion_chat_foto;
                    String url = "https://app-server.example" + mensaje.getRespuesta_foto_autor();
                    ImageRequest imageRequest = new ImageRequest(url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                    roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                                    fotoRespuesta.setImageDrawable(roundedBitmapDrawable);
                                }
                            }, 0, 0, null, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String mensajeError;
                                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                        mensajeError = resources.getString(R.string.all_error_internet_connection);
                                    } else {
                                        mensajeError = resources.getString(R.string.all_error_default);
                                    }

                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Access the RequestQueue through your singleton class.
                    GlobalMethods.cambiarPeticionFoto(fotoRespuesta, imageRequest);
                    MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
                    // Text and listener are set after the request is queued. The image arrives
                    // later, while the text appears at once.
                    myViewHolder.respuesta_publicacion_chat_contenido.setText(mensaje.getRespuesta_contenido());
                    myViewHolder.respuesta_publicacion_chat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Context viewContext = view.getContext();
                            Intent intent = new Intent(viewContext, PublicacionChatActivity.class);
                            intent.putExtra(MensajeAdapter.EXTRA_RESPUESTA_ID_CONTENIDO, mensaje.getRespuesta_id_contenido());
                            viewContext.startActivity(intent);
                        }
                    });

                    myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);

                } else if (mensaje.getTipo_mensaje().equals("RESPUESTA_PUBLICACION")) {
                    // A reply to a regular publication shows picture, author name, date and text.
                    // Tapping it opens PublicacionActivity with both the author id and the content
                    // id.
                    myViewHolder.respuesta_publicacion.setVisibility(View.VISIBLE);
                    final ImageView fotoRespuesta = myViewHolder.respuesta_publicacion_foto;
                    String url = "https://app-server.example" + mensaje.getRespuesta_foto_autor();
                    ImageRequest imageRequest = new ImageRequest(url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                    roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                                    fotoRespuesta.setImageDrawable(roundedBitmapDrawable);
                                }
                            }, 0, 0, null, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String mensajeError;
                                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                        mensajeError = resources.getString(R.string.all_error_internet_connection);
                                    } else {
                                        mensajeError = resources.getString(R.string.all_error_default);
                                    }

                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Access the RequestQueue through your singleton class.
                    GlobalMethods.cambiarPeticionFoto(fotoRespuesta, imageRequest);
                    MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
                    myViewHolder.respuesta_publicacion_nombre.setText(mensaje.getRespuesta_nombre_autor());
                    myViewHolder.respuesta_publicacion_fecha.setText(mensaje.getRespuesta_fecha_contenido());
                    myViewHolder.respuesta_publicacion_contenido.setText(mensaje.getRespuesta_contenido());
                    myViewHolder.respuesta_publicacion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Context viewContext = view.getContext();
                            Intent intent = new Intent(viewContext, PublicacionActivity.class);
                            intent.putExtra(MensajeAdapter.EXTRA_RESPUESTA_ID_AUTOR, mensaje.getRespuesta_id_autor());
                            intent.putExtra(MensajeAdapter.EXTRA_RESPUESTA_ID_CONTENIDO, mensaje.getRespuesta_id_contenido());
                            viewContext.startActivity(intent);
                        }
                    });

                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);

                } else if (mensaje.getTipo_mensaje().equals("RESPUESTA_PUBLICACION_ARCHIVADA")) {
                    // An archived publication gets a fixed panel, with no data loaded and no click
                    // listener.
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.VISIBLE);

                    myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);

                } else {
                    // Plain NORMAL messages and any other tipo_mensaje show no reply card.
                    myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);
                }

            } else {
                // Messages whose own chat type is not NORMAL never show reply cards.
                myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);
                myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);
            }
        } else if (holder instanceof SalienteViewHolder) {
            final SalienteViewHolder myViewHolder = (SalienteViewHolder) holder;
            final TextView contenido = myViewHolder.contenido;
            // The outgoing branch repeats the incoming text, date-toggle and menu steps. Only its
            // margins depend on neighbours, and it has no avatar.
            contenido.setText(mensaje.getContenido());
            final TextView fecha = myViewHolder.fecha;
            fecha.setText(mensaje.getFecha());
            contenido.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fecha.getVisibility() == View.GONE) {
                        fecha.setVisibility(View.VISIBLE);
                    } else {
                        fecha.setVisibility(View.GONE);
                    }
                }
            });
            contenido.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final Context viewContext = view.getContext();
                    PopupMenu popup = new PopupMenu(view.getContext(), contenido);
                    // Same menu choice as for incoming rows: the group menu for GRUPO_NORMAL and
                    // the options menu otherwise.
                    if (tipo_chat.equals("GRUPO_NORMAL")) {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_mensajes_grupo, popup.getMenu());
                    } else {
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.menu_mensajes_opciones, popup.getMenu());
                    }
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.mensajes_menu_copiar) {
                                ClipboardManager clipboard = (ClipboardManager) viewContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("EditText", mensaje.getContenido());
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(viewContext, R.string.mensaje_toast_copiado, Toast.LENGTH_SHORT).show();
                            } else if (item.getItemId() == R.id.mensajes_menu_borrar) {
                                // Same confirmation flow as for incoming rows: create, colour the
                                // buttons in onShow, show, then replace the positive handler.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.mensaje_alertdialog_titulo);
                                builder.setMessage(R.string.mensaje_alertdialog_mensaje);

                                builder.setPositiveButton(R.string.mensaje_alertdialog_aceptar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {}
                                });

                                builder.setNegativeButton(R.string.mensaje_alertdialog_cancelar, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.cancel();
                                    }
                                });

                                final AlertDialog deleteMensajeDialog = builder.create();

                                deleteMensajeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        deleteMensajeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(resources.getColor(R.color.azulClaro));
                                        deleteMensajeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.rojoAdvertencia));
                                    }
                                });

                                deleteMensajeDialog.show();

                                final Button buttonPositive = deleteMensajeDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                // As for incoming rows, replacing the handler after show keeps the
                                // dialog open; the button is disabled until borrarMensaje gets an
                                // answer.
                                buttonPositive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        buttonPositive.setEnabled(false);
                                        borrarMensaje(myViewHolder, mensaje, deleteMensajeDialog); // Funcion para borrar el mensaje de la vista
                                    }
                                });
                            }
                            return true;
                        }
                    });
                    popup.show();

                    return true;
                }
            });
            final LinearLayout linearLayout = myViewHolder.linearLayout;
            // An outgoing row gets a full bottom margin when it is first or follows an incoming
            // row, and zero when it continues an outgoing run. Example: in, out, out gives row 1
            // the margin and row 2 none.
            if (position == 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_bottom));
                linearLayout.setLayoutParams(layoutParams);
            } else if (items.get(position - 1).isEntrante()) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_bottom));
                linearLayout.setLayoutParams(layoutParams);
            } else {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), 0);
                linearLayout.setLayoutParams(layoutParams);
            }

            // Reply cards follow the same rules as for incoming rows, again keyed on the message's
            // own tipo_chat.
            if (mensaje.getTipo_chat().equals("NORMAL")) {
                if (mensaje.getTipo_mensaje().equals("RESPUESTA_PUBLICACION_CHAT")) {
                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.VISIBLE);
                    final ImageView fotoRespuesta = myViewHolder.respuesta_publicacion_chat_foto;
                    String url = "https://app-server.example" + mensaje.getRespuesta_foto_autor();
                    ImageRequest imageRequest = new ImageRequest(url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                    roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                                    fotoRespuesta.setImageDrawable(roundedBitmapDrawable);
                                }
                            }, 0, 0, null, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String mensajeError;
                                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                        mensajeError = resources.getString(R.string.all_error_internet_connection);
                                    } else {
                                        mensajeError = resources.getString(R.string.all_error_default);
                                    }

                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Access the RequestQueue through your singleton class.
                    GlobalMethods.cambiarPeticionFoto(fotoRespuesta, imageRequest);
                    MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
                    myViewHolder.respuesta_publicacion_chat_contenido.setText(mensaje.getRespuesta_contenido());
                    myViewHolder.respuesta_publicacion_chat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Context viewContext = view.getContext();
                            Intent intent = new Intent(viewContext, PublicacionChatActivity.class);
                            intent.putExtra(MensajeAdapter.EXTRA_RESPUESTA_ID_CONTENIDO, mensaje.getRespuesta_id_contenido());
                            viewContext.startActivity(intent);
                        }
                    });

                    myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);

                } else if (mensaje.getTipo_mensaje().equals("RESPUESTA_PUBLICACION")) {
                    myViewHolder.respuesta_publicacion.setVisibility(View.VISIBLE);
                    final ImageView fotoRespuesta = myViewHolder.respuesta_publicacion_foto;
                    String url = "https://app-server.example" + mensaje.getRespuesta_foto_autor();
                    ImageRequest imageRequest = new ImageRequest(url,
                            new Response.Listener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                    roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                                    fotoRespuesta.setImageDrawable(roundedBitmapDrawable);
                                }
                            }, 0, 0, null, null,
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    String mensajeError;
                                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                                        mensajeError = resources.getString(R.string.all_error_internet_connection);
                                    } else {
                                        mensajeError = resources.getString(R.string.all_error_default);
                                    }

                                    Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                                }
                            });

                    // Access the RequestQueue through your singleton class.
                    GlobalMethods.cambiarPeticionFoto(fotoRespuesta, imageRequest);
                    MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);
                    myViewHolder.respuesta_publicacion_nombre.setText(mensaje.getRespuesta_nombre_autor());
                    myViewHolder.respuesta_publicacion_fecha.setText(mensaje.getRespuesta_fecha_contenido());
                    myViewHolder.respuesta_publicacion_contenido.setText(mensaje.getRespuesta_contenido());
                    myViewHolder.respuesta_publicacion.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Context viewContext = view.getContext();
                            Intent intent = new Intent(viewContext, PublicacionActivity.class);
                            intent.putExtra(MensajeAdapter.EXTRA_RESPUESTA_ID_AUTOR, mensaje.getRespuesta_id_autor());
                            intent.putExtra(MensajeAdapter.EXTRA_RESPUESTA_ID_CONTENIDO, mensaje.getRespuesta_id_contenido());
                            viewContext.startActivity(intent);
                        }
                    });

                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);

                } else if (mensaje.getTipo_mensaje().equals("RESPUESTA_PUBLICACION_ARCHIVADA")) {
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.VISIBLE);

                    myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);

                } else {
                    myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);
                    myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);
                }

            } else {
                myViewHolder.respuesta_publicacion.setVisibility(View.GONE);
                myViewHolder.respuesta_publicacion_chat.setVisibility(View.GONE);
                myViewHolder.respuesta_publicacion_archivada.setVisibility(View.GONE);
            }
        } else if (holder instanceof IntegranteNuevoViewHolder) {
            // The author's name is passed as the format argument of mensaje_integrante_nuevo.
            final IntegranteNuevoViewHolder myViewHolder = (IntegranteNuevoViewHolder) holder;
            // En el archivo strings.xml está el value de mensaje_integrante_nuevo
            myViewHolder.tv.setText(resources.getString(R.string.mensaje_integrante_nuevo, mensaje.getAutor_nombre()));
        } else if (holder instanceof IntegranteSalirViewHolder) {
            // The author's name is passed as the format argument of mensaje_integrante_salir.
            final IntegranteSalirViewHolder myViewHolder = (IntegranteSalirViewHolder) holder;
            // En el archivo strings.xml está el value de mensaje_integrante_salir
            myViewHolder.tv.setText(resources.getString(R.string.mensaje_integrante_salir, mensaje.getAutor_nombre()));
        } else {
            // The cast only confirms the holder type; nothing is bound for unknown messages.
            DesconocidoViewHolder myViewHolder = (DesconocidoViewHolder) holder;
            // Nada...
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        if (!payloads.isEmpty()) {
            if (payloads.get(0).equals(PAYLOAD_NUEVO_MENSAJE)) {
                // This path only hides an avatar and tightens the margin. It never shows them, so
                // it fits a row that has just gained a same-sender row above it.
                if (holder instanceof EntranteViewHolder) {
                    final EntranteViewHolder myViewHolder = (EntranteViewHolder) holder;
                    if (tipo_chat.equals("NORMAL") || tipo_chat.equals("PERFIL_OCULTO")) {
                        // Reads the row above without checking position 0, so this path expects a
                        // position of at least 1.
                        if (items.get(position - 1).isEntrante()) {
                            myViewHolder.foto.setVisibility(View.GONE);

                            Resources resources = myViewHolder.itemView.getResources();
                            LinearLayout linearLayout = myViewHolder.linearLayout;
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                            layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), 0);
                            linearLayout.setLayoutParams(layoutParams);
                        }
                    } else if (tipo_chat.equals("GRUPO_NORMAL")) { // Además tiene que cumplirse la condición de que el mensaje a editar sea del mismo autor...
                        // Only the avatar and margin change here; the author name set by the last
                        // full bind stays as it was.
                        if (items.get(position).getAutor_id().equals(items.get(position - 1).getAutor_id())) {
                            myViewHolder.foto.setVisibility(View.GONE);

                            Resources resources = myViewHolder.itemView.getResources();
                            LinearLayout linearLayout = myViewHolder.linearLayout;
                            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                            layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), 0);
                            linearLayout.setLayoutParams(layoutParams);
                        }
                    }
                } else if (holder instanceof SalienteViewHolder) {
                    // Outgoing rows only lose their bottom margin, and only when the row above is
                    // also outgoing, matching the last case of the full bind.
                    SalienteViewHolder myViewHolder = (SalienteViewHolder) holder;
                    if (!items.get(position - 1).isEntrante()) {
                        Resources resources = myViewHolder.itemView.getResources();
                        LinearLayout linearLayout = myViewHolder.linearLayout;
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) linearLayout.getLayoutParams();
                        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_left), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_top), resources.getDimensionPixelSize(R.dimen.mensaje_saliente_margin_right), 0);
                        linearLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        } else {
            super.onBindViewHolder(holder, position, payloads);
        }
    }

    @Override
    public int getItemCount() {
        // Read from the shared list, so any insert or removal must be followed by a matching
        // notify call for RecyclerView to stay consistent.
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (this.items.get(position).getTipo_mensaje().equals("NORMAL") || this.items.get(position).getTipo_mensaje().equals("RESPUESTA_PUBLICACION_CHAT") || this.items.get(position).getTipo_mensaje().equals("RESPUESTA_PUBLICACION") || this.items.get(position).getTipo_mensaje().equals("RESPUESTA_PUBLICACION_ARCHIVADA")) {
            if (this.items.get(position).isEntrante()) {
                return TYPE_ENTRANTE;
            } else {
                return TYPE_SALIENTE;
            }
        } else if (this.items.get(position).getTipo_mensaje().equals("INTEGRANTE_NUEVO")) {
            return TYPE_INTEGRANTE_NUEVO;
        } else if (this.items.get(position).getTipo_mensaje().equals("INTEGRANTE_SALIR")) {
            return TYPE_INTEGRANTE_SALIR;
        } else {
            return TYPE_DESCONOCIDO;
        }
    }

    /**
     * Posts a delete for mensaje with the session token, the adapter's chat fields and the extra
     * token pair. The row is removed only after the server answers with error false. The dialog
     * passed in is closed on any server response; on a network failure it stays open with its
     * delete button enabled again.
     */
    private void borrarMensaje(final RecyclerView.ViewHolder holder, final Mensaje mensaje, final AlertDialog dialog) {
        // The holder is only used for its context; the message to remove is identified by mensaje,
        // not by the holder's position.
        final Context context = holder.itemView.getContext();
        final Resources resources = context.getResources();

        // Datos locales del usuario, le pide la información a la clase SessionManager
        SessionManager sessionManager = new SessionManager(context);
        // The session values are read once, when borrarMensaje starts, and captured by getParams
        // below.
        HashMap<String, String> user = sessionManager.getUserDetails();
        final String sessionToken = user.get("session_token");

        // The name of an extra form field and its value, both read from the session and added to
        // the request as one pair.
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        String url = "https://app-server.example/acts/borrarMensajePrivado.php";

        // POST form request. Volley calls getParams below to build the body, and both listeners
        // run on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Enabling the button and dismissing the dialog come before parsing, so the
                    // dialog closes even when the body is not valid JSON.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.dismiss();
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing or non-boolean error field throws JSONException, which leads to
                    // the catch below.
                    boolean error = jsonObject.getBoolean("error");
                    if (!error) {
                        // The position is read when the response arrives, not at tap time, because
                        // items may have been inserted or removed while the request was in flight.
                        // It is looked up by the message, since the holder may show another one by now.
                        int pos = items.indexOf(mensaje);
                        items.remove(pos);
                        // Only the removed position is notified; the rows around it keep the
                        // avatar and margins from their last bind.
                        notifyItemRemoved(pos);
                    } else {
                        // The server refused the delete: the row stays and a generic chat error is
                        // shown.
                        String mensajeError = resources.getString(R.string.chat_mensajes_error_default);
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not JSON is shown to the user exactly as received, as the
                    // toast text.
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // El diálogo sigue abierto: se reactiva el botón para poder reintentar
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // Timeouts and lost connections get the connection message; every other Volley
                // error gets the generic one.
                String mensajeError;
                if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    mensajeError = resources.getString(R.string.all_error_internet_connection);
                } else {
                    mensajeError = resources.getString(R.string.all_error_default);
                }

                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // A new map is built on each call from values captured when borrarMensaje ran,
                // together with the adapter's current chat fields.
                Map<String, String> params = new HashMap<>();
                params.put("session_token", sessionToken);
                params.put("id_mensaje", mensaje.getId_mensaje());
                params.put("mis_chats", mis_chats);
                params.put("tipo_chat", tipo_chat);
                params.put("id_usuario", id_usuario);
                params.put("id_publicacion_chat", id_publicacion_chat);

                // The key of this entry is itself a session value, so the field name sent to the
                // server depends on what the session stored.
                params.put(tokenName, tokenValue);

                return params;
            }
        };

        // Para que no repita el httpreques y solo se conecte una vez y para que si se necesita más tiempo no se rompa
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Access the RequestQueue through your singleton class.
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
