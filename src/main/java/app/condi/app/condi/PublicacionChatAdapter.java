/*
 * Feeds a RecyclerView from a mixed list in which PublicacionChat objects become post rows and the
 * strings "CARGANDO", "VACIO" and "FIN" become loading, empty and end rows. getItemViewType maps
 * each list entry to a row type, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills post rows from the chat type, from whether the viewer is the author and,
 * for groups, from the group state. Photos, the row and its button open other screens, passing the
 * post serialized with Gson under EXTRA_PUBLICACION_CHAT_DATOS. Joining a group sends a Volley
 * POST whose answer updates both the shared PublicacionChat object and the row's button, so later
 * rebinds agree with what was shown. Deleting and hiding a post each pair a confirmation dialog
 * with a POST that restarts PrincipalActivity on success.
 */
package app.condi.app.condi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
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
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter keeps the caller's list reference rather than a copy, so getItemCount and
 * getItemViewType always read the list as it is now; whoever adds or removes entries, such as
 * swapping a "CARGANDO" marker for loaded posts, must still call the matching notify method.
 */
public class PublicacionChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row type codes returned by getItemViewType; they must stay distinct. onCreateViewHolder
     * tests only the loading, empty and end codes and sends every other code to the post layout.
     */
    private static int TYPE_PUBLICACION_CHAT = 1;
    private static int TYPE_CARGANDO = 2;
    private static int TYPE_VACIO = 3;
    private static int TYPE_FIN = 4;
    private Activity activity;
    /**
     * Extra key for the group chat id; it is added only when a group post has reached
     * MATCH_CREADO, either at bind time or from the join response.
     */
    public static final String EXTRA_PUBLICACION_CHAT_CHATID = "app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_CHATID";
    /**
     * Extra key under which every screen opened from this adapter receives the whole
     * PublicacionChat as a Gson JSON string.
     */
    public static final String EXTRA_PUBLICACION_CHAT_DATOS = "app.condi.app.condi.PUBLICACION_CHAT_ADAPTER_DATOS";
    /**
     * Holds PublicacionChat objects mixed with the marker strings; getItemViewType decides per
     * position which one it is.
     */
    private List<Object> items;

    public PublicacionChatAdapter(List<Object> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself; the holder
     * type chosen here is what onBindViewHolder later branches on with instanceof.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_CARGANDO) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cargando, parent, false);
            return new CargandoViewHolder(view);
        } else if (viewType == TYPE_VACIO) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publicacion_chat_vacio, parent, false);
            return new VacioViewHolder(view);
        } else if (viewType == TYPE_FIN) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publicacion_chat_fin, parent, false);
            return new FinViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_publicacion_chat, parent, false);
            return new MyViewHolder(view);
        }
    }

    /**
     * Post rows are bound in two passes: the chat type first sets name, photo and photo click,
     * then authorship, chat type and group state decide the button and help text, overriding the
     * visibility set in the first pass.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Rows are recycled, so every property a branch below may change is reset here first. That
        // covers name colour, button text, background, text colour and enabled state, visibility
        // and listeners.
        // Otherwise a row would keep the grey name or secondary button style of the item it showed
        // before.
        if (holder instanceof MyViewHolder) {

            final MyViewHolder myViewHolder = (MyViewHolder) holder;
            // The cast holds because getItemViewType returned the post type for this position,
            // which is what produced a MyViewHolder.
            final PublicacionChat publicacionChat = (PublicacionChat) items.get(position);
            final Resources resources = myViewHolder.itemView.getResources();
            final Context context = myViewHolder.itemView.getContext();

            final ImageView image = myViewHolder.foto;
            final TextView nombre = myViewHolder.nombre;
            final TextView descripcion = myViewHolder.descripcion;
            final TextView fecha = myViewHolder.fecha;
            final Button btn_abrir = myViewHolder.btn_abrir;
            final TextView tv_ayuda = myViewHolder.tv_ayuda;

            // The JSON is built at tap time, not at bind time, so it carries any grupo_estado or
            // chat id that integranteEnviarIngreso wrote into the same object after the row was
            // bound.
            myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = v.getContext();
                    Intent intent = new Intent(context, PublicacionChatActivity.class);
                    intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                    context.startActivity(intent);
                }
            });

            // The interest id of the post selects the small logo drawable; a new InteresesManager
            // is built on every bind.
            InteresesManager interesesManager = new InteresesManager(context);
            int logo = interesesManager.getLogo(publicacionChat.getId_interes());
            myViewHolder.interes.setImageResource(logo);

            descripcion.setText(publicacionChat.getDescripcion_chat());
            fecha.setText(publicacionChat.getFecha_chat());

            nombre.setTextColor(resources.getColor(R.color.negro));

            btn_abrir.setText(R.string.publicacion_chat_btn_abrir);
            btn_abrir.setBackgroundResource(R.drawable.all_btn_post_background);
            btn_abrir.setTextColor(resources.getColor(R.color.blanco));
            // A join tap disables the button; a recycled row must not keep it disabled.
            btn_abrir.setEnabled(true);
            // Only the NORMAL and GRUPO_NORMAL branches open a profile from the photo.
            image.setOnClickListener(null);

            // First pass: tipo_chat picks how the name and photo are shown. Values other than
            // NORMAL, PERFIL_OCULTO and GRUPO_NORMAL fall to the last branch.
            if (publicacionChat.getTipo_chat().equals("NORMAL")) {
                nombre.setText(publicacionChat.getNombre_usuario());

                // The post carries only a path; the host is prefixed here, and the GRUPO_NORMAL
                // branch builds its photo URL the same way.
                String url = "https://servidor.example" + publicacionChat.getFoto_usuario();
                // Maximum width and height of 0 ask Volley to decode the image without scaling it
                // down; the response and error listeners run on the main thread, so they may touch
                // the ImageView directly.
                ImageRequest request = new ImageRequest(
                        url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                                // A corner radius as large as the height rounds the drawable
                                // fully: for a 120×120 photo any radius from 60 upward gives a
                                // circle, and 120 is above that, so square photos appear round and
                                // wider ones get semicircular ends.
                                roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                                image.setImageDrawable(roundedBitmapDrawable);
                            }
                        }, 0, 0, null, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String mensaje = "";
                                // Timeouts and missing connectivity get the connection message;
                                // any other Volley error, such as an HTTP error status, gets the
                                // generic one. The same split is used by every error listener in
                                // this class.
                                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                    mensaje = resources.getString(R.string.all_error_internet_connection);
                                } else {
                                    mensaje = resources.getString(R.string.all_error_default);
                                }
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                // The request is passed to GlobalMethods.cambiarPeticionFoto together with this
                // ImageView before it is queued; the branches without a download pass null
                // instead, so every post-row bind makes this call for the photo view.
                GlobalMethods.cambiarPeticionFoto(image, request);
                MySingletonVolley.getInstance(context).addToRequestQueue(request);

                // Only this branch and GRUPO_NORMAL set a photo listener; the reset above leaves
                // hidden-profile and unknown-type photos without one.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, UsuarioActivity.class);
                        intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                        context.startActivity(intent);
                    }
                });
            } else if (publicacionChat.getTipo_chat().equals("PERFIL_OCULTO")) {
                // Hidden profiles show a fixed label in grey and a bundled placeholder instead of
                // the author's name and photo, so nothing is downloaded.
                nombre.setText(resources.getString(R.string.publicacion_chat_oculto));
                nombre.setTextColor(resources.getColor(R.color.gris));

                // The cast requires ic_perfil_oculto to resolve to a bitmap drawable; a vector or
                // shape drawable there would throw ClassCastException during bind.
                Bitmap originalBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.ic_perfil_oculto)).getBitmap();
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, originalBitmap);
                roundedBitmapDrawable.setCornerRadius(originalBitmap.getHeight());

                // Passing null for the photo view when no download is started here, before the
                // placeholder is set.
                GlobalMethods.cambiarPeticionFoto(image, null);
                image.setImageDrawable(roundedBitmapDrawable);
            } else if (publicacionChat.getTipo_chat().equals("GRUPO_NORMAL")) {

                // Group posts show a fixed group label in grey instead of a user name, yet still
                // download the author photo and open UsuarioActivity from it like NORMAL posts.
                nombre.setText(R.string.publicacion_chat_grupo);
                nombre.setTextColor(resources.getColor(R.color.gris));

                String url = "https://servidor.example" + publicacionChat.getFoto_usuario();
                ImageRequest request = new ImageRequest(
                        url,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                // Unlike NORMAL posts, the photo is cropped by
                                // GlobalMethods.getCircularBitmap and set as a plain bitmap rather
                                // than through RoundedBitmapDrawable.
                                Bitmap circularBitmap = GlobalMethods.getCircularBitmap(response);
                                image.setImageBitmap(circularBitmap);
                            }
                        }, 0, 0, null, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                String mensaje = "";
                                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                                    mensaje = resources.getString(R.string.all_error_internet_connection);
                                } else {
                                    mensaje = resources.getString(R.string.all_error_default);
                                }
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                GlobalMethods.cambiarPeticionFoto(image, request);
                MySingletonVolley.getInstance(context).addToRequestQueue(request);


                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, UsuarioActivity.class);
                        intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                        context.startActivity(intent);
                    }
                });
            } else {

                // Unknown chat types show the publicacion_chat_actualizar text, parsed as HTML, in
                // the description and blank out name, date and photo; the second pass then hides
                // the button and help text for them.
                String texto = resources.getString(R.string.publicacion_chat_actualizar);
                descripcion.setText(Html.fromHtml(texto));
                fecha.setText("");
                nombre.setText("");
                GlobalMethods.cambiarPeticionFoto(image, null);
                image.setImageDrawable(null);
            }

            // sobreescribir valores si es su publicacion
            if (publicacionChat.isAutor()) {
                // Second pass, author case: the author never gets a button or help text on their
                // own NORMAL or hidden-profile post; only a group post brings the button back,
                // pointing at the admin screen.
                btn_abrir.setVisibility(View.GONE);
                tv_ayuda.setVisibility(View.GONE);

                if (publicacionChat.getTipo_chat().equals("GRUPO_NORMAL")) {
                    btn_abrir.setText(R.string.publicacion_chat_btn_grupo_admin);
                    btn_abrir.setVisibility(View.VISIBLE);
                    btn_abrir.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            Intent intent = new Intent(context, IngresantesGrupoActivity.class);
                            intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                            context.startActivity(intent);
                        }
                    });

                    // The help line contains the link word; agregarLink makes that word open a
                    // dialog with the longer explanation for group authors.
                    String anuncio = context.getString(R.string.publicacion_chat_ayuda_grupo_autor);
                    String link = context.getString(R.string.publicacion_chat_ayuda_link);
                    String textoDialog = context.getString(R.string.dialog_publicar_tema_ayuda_grupo);
                    agregarLink(tv_ayuda, anuncio, link, textoDialog);

                    tv_ayuda.setVisibility(View.VISIBLE);
                }
            } else if (publicacionChat.getTipo_chat().equals("NORMAL") || publicacionChat.getTipo_chat().equals("PERFIL_OCULTO")) {
                btn_abrir.setVisibility(View.VISIBLE);
                btn_abrir.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = v.getContext();
                        Intent intent = new Intent(context, ChatMensajesActivity.class);
                        intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                        context.startActivity(intent);
                    }
                });

                // Only hidden-profile posts get a help line; for NORMAL posts the view is hidden
                // again because a recycled row may have shown help text.
                if (publicacionChat.getTipo_chat().equals("PERFIL_OCULTO")) {
                    tv_ayuda.setText(R.string.publicacion_chat_ayuda_oculto);
                    tv_ayuda.setVisibility(View.VISIBLE);
                } else {
                    tv_ayuda.setVisibility(View.GONE);
                }
            } else if (publicacionChat.getTipo_chat().equals("GRUPO_NORMAL")) {
                String grupo_estado = publicacionChat.getGrupo_estado();
                // Each case sets text, visibility and click action together; a state not listed
                // falls to default and hides the button and help.
                switch (grupo_estado) {
                    case "MATCH_CREADO":
                        // Captured here so the click handler opens the chat id that belonged to
                        // this post when it was bound.
                        final String chatId = publicacionChat.getGrupo_chat_id();
                        btn_abrir.setText(R.string.publicacion_chat_btn_grupo_mensaje);
                        btn_abrir.setVisibility(View.VISIBLE);
                        btn_abrir.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Context context = v.getContext();
                                Intent intent = new Intent(context, ChatMensajesActivity.class);
                                intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                                intent.putExtra(EXTRA_PUBLICACION_CHAT_CHATID, chatId);
                                context.startActivity(intent);
                            }
                        });

                        tv_ayuda.setVisibility(View.GONE);
                        break;
                    // A join request is already pending: the button switches to the secondary
                    // style and only explains that the request is waiting, so the same request
                    // cannot be sent twice from here.
                    case "ENVIADO":
                        btn_abrir.setText(R.string.publicacion_chat_btn_grupo_enviado);
                        btn_abrir.setVisibility(View.VISIBLE);
                        btn_abrir.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses the item view's context captured at bind time to show the
                                // dialog.
                                mostrarDialogPendiente(context);
                            }
                        });
                        btn_abrir.setBackgroundResource(R.drawable.all_btn_secondary_background);
                        btn_abrir.setTextColor(resources.getColor(R.color.azulClaro));

                        String anuncio2 = context.getString(R.string.publicacion_chat_ayuda_grupo_enviado);
                        String link2 = context.getString(R.string.publicacion_chat_ayuda_link);
                        String textoDialog2 = context.getString(R.string.dialog_publicar_tema_ayuda_grupo_ingresante);
                        agregarLink(tv_ayuda, anuncio2, link2, textoDialog2);

                        tv_ayuda.setVisibility(View.VISIBLE);
                        break;
                    // No request yet: tapping sends one. The button keeps the primary style reset
                    // at the start of the bind.
                    case "NO_ENVIADO":
                        btn_abrir.setText(R.string.publicacion_chat_btn_grupo_no_enviado);
                        btn_abrir.setVisibility(View.VISIBLE);
                        btn_abrir.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The button is disabled before the request so quick repeated taps
                                // send a single request; every outcome of integranteEnviarIngreso
                                // enables it again.
                                if (btn_abrir.isEnabled()) {
                                    btn_abrir.setEnabled(false);
                                    integranteEnviarIngreso(myViewHolder, publicacionChat);
                                }
                            }
                        });

                        String anuncio3 = context.getString(R.string.publicacion_chat_ayuda_grupo);
                        String link3 = context.getString(R.string.publicacion_chat_ayuda_link);
                        String textoDialog3 = context.getString(R.string.dialog_publicar_tema_ayuda_grupo_ingresante);
                        agregarLink(tv_ayuda, anuncio3, link3, textoDialog3);

                        tv_ayuda.setVisibility(View.VISIBLE);
                        break;
                    // Covers any grupo_estado not handled above, with nothing shown for it.
                    default:
                        btn_abrir.setVisibility(View.GONE);
                        tv_ayuda.setVisibility(View.GONE);
                        break;
                }

            } else {
                // Reached for unknown chat types, which already had their texts cleared in the
                // first pass.
                btn_abrir.setVisibility(View.GONE);
                tv_ayuda.setVisibility(View.GONE);
            }

        } else if (holder instanceof CargandoViewHolder) {
            // Loading, empty and end rows have fixed layouts, so there is nothing to fill in on
            // bind.
            CargandoViewHolder cargandoViewHolder = (CargandoViewHolder) holder;
        } else if (holder instanceof VacioViewHolder) {
            VacioViewHolder vacioViewHolder = (VacioViewHolder) holder;
        } else if (holder instanceof FinViewHolder) {
            FinViewHolder finViewHolder = (FinViewHolder) holder;
        }
    }

    @Override
    public int getItemCount() {
        // Counts the marker rows as well, so a list holding only "VACIO" gives one row.
        return items.size();
    }

    /**
     * Example: ["post", "post", "CARGANDO"] with two PublicacionChat objects gives 1, 1, 2. A
     * string other than the three markers, or an object of any other class, yields
     * RecyclerView.INVALID_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        if (this.items.get(position) instanceof PublicacionChat) {
            return TYPE_PUBLICACION_CHAT;
        } else if (this.items.get(position) instanceof String) {
            if (this.items.get(position).equals("CARGANDO")) {
                return TYPE_CARGANDO;
            } else if (this.items.get(position).equals("VACIO")) {
                return TYPE_VACIO;
            } else if (this.items.get(position).equals("FIN")) {
                return TYPE_FIN;
            }
        }
        return RecyclerView.INVALID_TYPE;
    }

    /**
     * Holder for the loading row; it exposes the progress bar but the adapter does not change it.
     */
    public static class CargandoViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public CargandoViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.cargando_progressBar);
        }
    }

    /**
     * Holders for the empty and end rows, which carry no views of their own to update.
     */
    public static class VacioViewHolder extends RecyclerView.ViewHolder {
        public VacioViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public static class FinViewHolder extends RecyclerView.ViewHolder {
        public FinViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Looks up each view once when the row is inflated so binding does not repeat findViewById;
     * nombre, btn_abrir and tv_ayuda are restyled on every bind.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView foto;
        public TextView nombre;
        public TextView descripcion;
        public TextView fecha;
        public Button btn_abrir;
        public TextView tv_ayuda;
        public ImageView interes;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            foto = itemView.findViewById(R.id.publicacion_chat_image);
            nombre = itemView.findViewById(R.id.publicacion_chat_nombre);
            descripcion = itemView.findViewById(R.id.publicacion_chat_descripcion);
            fecha = itemView.findViewById(R.id.publicacion_chat_fecha);
            btn_abrir = itemView.findViewById(R.id.publicacion_chat_btn_abrir);
            tv_ayuda = itemView.findViewById(R.id.publicacion_chat_ayuda);
            interes = itemView.findViewById(R.id.publicacion_chat_interes);
        }
    }

    /**
     * Makes the first occurrence of palabraLink inside texto tappable and opens textoDialog in a
     * dialog. Example: if the link word starts at index 30 and has 8 characters, the span covers
     * indexes 30 to 38, end excluded. If the word is absent, indexOf gives -1 and the plain text
     * is shown without a link.
     */
    private void agregarLink(TextView textView, String texto, String palabraLink, final String textoDialog) {
        int startIndex = texto.indexOf(palabraLink);
        if (startIndex != -1) {
            // The colour is read before the text is replaced, so the link keeps the view's current
            // colour; super.updateDrawState still applies the underline, and setColor then
            // overrides the default link colour.
            final int textoColor = textView.getCurrentTextColor();
            SpannableString spannableString = new SpannableString(texto);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    final Context context = widget.getContext();
                    mostrarDialogLeerMas(context, textoDialog);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(textoColor);
                }
            };
            int endIndex = startIndex + palabraLink.length();
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text were inserted at either
            // end of the word.
            spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannableString);
            // Without LinkMovementMethod the TextView does not forward taps to the ClickableSpan
            // and the link would do nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            textView.setText(texto);
        }
    }

    /**
     * Inflated with a null root because the dialog, not a parent view, hosts the layout. The text
     * is parsed as HTML and set after show, which is still valid since dialogView is the same view
     * the dialog displays.
     */
    private void mostrarDialogLeerMas(Context context, String texto) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.dialog_publicar_tema_ayuda, null);

        // MyAlertDialog styles only this help dialog; the other dialogs here use the default theme
        // of the context.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialog);
        builder.setView(dialogView)
                .setPositiveButton(R.string.publicar_chat_feed_dialog_ayuda_aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        TextView tvGrupo = dialogView.findViewById(R.id.dialog_publicar_tema_ayuda_grupo);
        tvGrupo.setText(Html.fromHtml(texto));
    }

    /**
     * Asks for confirmation before deleting; only the positive button sends the request, while the
     * negative one cancels the dialog.
     */
    private void confirmarEliminarPublicacionChat(final Context context, final String idPublicacionChat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.publicacion_chat_dialog_eliminar)
                .setPositiveButton(R.string.publicacion_chat_dialog_eliminar_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        eliminarPublicacionChat(context, idPublicacionChat);
                    }
                })
                .setNegativeButton(R.string.publicacion_chat_dialog_eliminar_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sends the deletion with the session details from SessionManager. A reply with error false
     * restarts the main screen; error true shows the generic message, and a reply that is not
     * JSON, or lacks "error", is shown raw in a toast.
     */
    private void eliminarPublicacionChat(final Context context, final String idPublicacionChat) {
        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://servidor.example/acts/eliminarPublicacionChat.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (!jsonResponse.getBoolean("error")) {

                                Intent intent = new Intent(context, PrincipalActivity.class);
                                // CLEAR_TASK with NEW_TASK drops every activity of the task, so no
                                // screen still showing the deleted post stays in the back stack;
                                // CLEAR_TASK only takes effect together with NEW_TASK.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                String mensaje = context.getString(R.string.publicacion_chat_error_default);
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensaje = "";
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = context.getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = context.getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("session_token", sessionToken);
                parametros.put("id_publicacion_chat", idPublicacionChat);

                // Token Volley
                parametros.put(tokenName, tokenValue);
                return parametros;
            }
        };

        // All three POSTs in this class use the same policy: initial timeout 0 with Volley's
        // default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Same confirm-then-send shape as deletion, for hiding the post from the feed.
     */
    private void confirmarOcultarPublicacionChat(final Context context, final String idPublicacionChat) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.publicacion_chat_dialog_ocultar)
                .setPositiveButton(R.string.publicacion_chat_dialog_ocultar_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ocultarPublicacionChat(context, idPublicacionChat);
                    }
                })
                .setNegativeButton(R.string.publicacion_chat_dialog_ocultar_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Identical flow to eliminarPublicacionChat except for the endpoint, including the restart of
     * PrincipalActivity on success and the raw-text toast when the reply is not JSON.
     */
    private void ocultarPublicacionChat(final Context context, final String idPublicacionChat) {
        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://servidor.example/acts/ocultarChatFeed.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (!jsonResponse.getBoolean("error")) {
                                Intent intent = new Intent(context, PrincipalActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } else {
                                String mensaje = context.getString(R.string.publicacion_chat_error_default);
                                Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String mensaje = "";
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = context.getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = context.getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("session_token", sessionToken);
                parametros.put("id_publicacion_chat", idPublicacionChat);

                // Token Volley
                parametros.put(tokenName, tokenValue);
                return parametros;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Sends the join request for a group post. The caller has disabled the button; each path
     * re-enables it: success, a server error flag, an unreadable reply and a network failure. On
     * success the shared PublicacionChat is updated so any later bind, or the notify calls below,
     * show the new state.
     */
    private void integranteEnviarIngreso(final MyViewHolder myViewHolder, final PublicacionChat publicacionChat) {
        final Context context = myViewHolder.itemView.getContext();
        final String publicacionChatId = publicacionChat.getId_publicacion_chat();

        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();
        final String sessionToken = user.get("session_token");
        final String tokenName = user.get("token_name");
        final String tokenValue = user.get("token_value");
        // Captured now, so the callbacks change whichever post this holder shows when the answer
        // arrives; the position check after the update repairs that.
        final Button btnAbrir = myViewHolder.btn_abrir;

        StringRequest request = new StringRequest(
                Request.Method.POST,
                "https://servidor.example/acts/enviarMatchGrupo.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject jsonResponse = new JSONObject(response);
                            boolean error = jsonResponse.getBoolean("error");
                            if (!error) {
                                // The answer belongs to the post tapped, not to whatever the
                                // holder shows now: it may have been recycled for another post
                                // while the request was in flight.
                                // "match_creado" and, when true, "chat_id" are required fields. If
                                // either is missing, JSONException sends the answer to the
                                // raw-text toast.
                                boolean matchCreado = jsonResponse.getBoolean("match_creado");

                                // Si se crea el chat
                                if (matchCreado) {
                                    final String chatId = jsonResponse.getString("chat_id");
                                    // The model is updated before any view change, so a rebind
                                    // triggered below or by scrolling already draws MATCH_CREADO
                                    // with the new chat id.
                                    publicacionChat.setGrupo_estado("MATCH_CREADO");
                                    publicacionChat.setGrupo_chat_id(chatId);

                                    // Offers to open the new chat right away; the button change
                                    // below lets the user open it later instead.
                                    mostrarDialogMatch(context, publicacionChat, chatId);

                                    btnAbrir.setText(R.string.publicacion_chat_btn_grupo_mensaje);
                                    btnAbrir.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Context context = v.getContext();
                                            Intent intent = new Intent(context, ChatMensajesActivity.class);
                                            intent.putExtra(EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                                            intent.putExtra(EXTRA_PUBLICACION_CHAT_CHATID, chatId);
                                            context.startActivity(intent);
                                        }
                                    });
                                } else {
                                    // The request was accepted without creating a chat yet, so
                                    // only the state changes and no chat id is stored.
                                    publicacionChat.setGrupo_estado("ENVIADO");

                                    btnAbrir.setText(R.string.publicacion_chat_btn_grupo_enviado);
                                    btnAbrir.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mostrarDialogPendiente(context);
                                        }
                                    });
                                    btnAbrir.setBackgroundResource(R.drawable.all_btn_secondary_background);
                                    btnAbrir.setTextColor(context.getResources().getColor(R.color.azulClaro));
                                }

                                // Re-enabled on both success paths, since the button now leads to
                                // the chat or to the pending notice rather than to another
                                // request.
                                btnAbrir.setEnabled(true);

                                // If the holder now shows another post, the button above was that
                                // post's: both rows are rebound from their models.
                                int position = items.indexOf(publicacionChat);
                                if (myViewHolder.getAdapterPosition() != position) {
                                    if (myViewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) notifyItemChanged(myViewHolder.getAdapterPosition());
                                    if (position != -1) notifyItemChanged(position);
                                }
                            } else {
                                btnAbrir.setEnabled(true);

                                // error_tipo is optional; a reply without it keeps the empty
                                // string and gets the generic message, and only "grupo_lleno" gets
                                // the full-group message.
                                String errorTipo = "";
                                if (jsonResponse.has("error_tipo")) {
                                    errorTipo = jsonResponse.getString("error_tipo");
                                }

                                if (errorTipo.equals("grupo_lleno")) {
                                    String mensaje = context.getString(R.string.publicacion_chat_error_grupo_lleno);
                                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                                } else {
                                    String mensaje = context.getString(R.string.publicacion_chat_error_default);
                                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Like a network failure, a reply that can't be read re-enables the
                            // button so the user can try again.
                            btnAbrir.setEnabled(true);
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btnAbrir.setEnabled(true);

                        String mensaje = "";
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            mensaje = context.getString(R.string.all_error_internet_connection);
                        } else {
                            mensaje = context.getString(R.string.all_error_default);
                        }
                        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("session_token", sessionToken);
                // autor_tipo is always USUARIO from this adapter, and the post id was read when
                // the request was built, not when the answer arrives.
                parametros.put("autor_tipo", "USUARIO");
                parametros.put("publicacion_chat_id", publicacionChatId);

                // Token Volley
                parametros.put(tokenName, tokenValue);
                return parametros;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        MySingletonVolley.getInstance(context).addToRequestQueue(request);
    }

    /**
     * Informational only: the single button has an empty handler because AlertDialog dismisses
     * itself on any button tap.
     */
    private void mostrarDialogPendiente(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.publicacion_chat_dialog_enviado)
                .setPositiveButton(R.string.publicacion_chat_dialog_enviado_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {}
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shown after a group join creates the chat; its button opens ChatMensajesActivity with the
     * same two extras the MATCH_CREADO button uses, and closing it otherwise leaves the user on
     * the list.
     */
    private void mostrarDialogMatch(final Context context, final PublicacionChat publicacionChat, final String chatId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.publicacion_chat_dialog_match)
                .setPositiveButton(R.string.publicacion_chat_dialog_match_si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, ChatMensajesActivity.class);
                        intent.putExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_DATOS, new Gson().toJson(publicacionChat));
                        intent.putExtra(PublicacionChatAdapter.EXTRA_PUBLICACION_CHAT_CHATID, chatId);
                        context.startActivity(intent);
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
