/*
 * Shows suggested users for a group chat publication and lets the viewer send each one an entry
 * request. The item list mixes SugerenciaIngresoGrupo rows with a "CARGANDO" string, which
 * getItemViewType maps to a loading row; onCreateViewHolder and onBindViewHolder follow that type.
 * Binding a row loads a circular photo through Volley and styles the button from the item's
 * ingreso_estado. A tap on the "Enviar" button disables it, calls the owner's actualizarCambios,
 * and then adminEnviarIngreso posts the request. Its answer rewrites the item's state, may open a
 * match dialog leading to the chat screen, and restyles or rebinds the row.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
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
 * The only state held here is the item list, the publication and the callback. Each row's state
 * lives in its SugerenciaIngresoGrupo, which adminEnviarIngreso changes in place.
 */
public class SugerenciaIngresoGrupoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Intent extra key under which the tapped row's SugerenciaIngresoGrupo reaches UsuarioActivity
     * as Gson JSON.
     */
    public static final String EXTRA_SUGERENCIA_INGRESO_DATOS = "app.condi.app.condi.SUGERENCIA_INGRESO_GRUPO_ADAPTER_DATOS";
    /**
     * This key and the next two carry publicacion_chat_id, publicacion_chat_descripcion and the
     * server's chat_id to ChatMensajesActivity when the match dialog's button is pressed.
     */
    public static final String EXTRA_PUBLICACION_CHAT_ID = "app.condi.app.condi.SUGERENCIA_INGRESO_GRUPO_ADAPTER_PUBLICACIONCHAT_ID";
    public static final String EXTRA_PUBLICACION_CHAT_DESCRIPCION = "app.condi.app.condi.SUGERENCIA_INGRESO_GRUPO_ADAPTER_PUBLICACIONCHAT_DESCRIP";
    public static final String EXTRA_CHAT_ID = "app.condi.app.condi.SUGERENCIA_INGRESO_GRUPO_ADAPTER_CHAT_ID";
    /**
     * Kept by reference, so the owner's changes show here once it notifies the adapter. Each entry
     * must be a SugerenciaIngresoGrupo or the string "CARGANDO", because onBindViewHolder casts
     * every entry that is not a loading row to SugerenciaIngresoGrupo.
     */
    private List<Object> items;
    /**
     * Fixed for the adapter's life. It is sent as the target of every entry request and passed on
     * to the chat screen after a match.
     */
    private String publicacion_chat_id;
    private String publicacion_chat_descripcion;
    /**
     * Called on each accepted tap of the "Enviar" button, before the request is sent, so the owner
     * hears of it whatever the server answers.
     */
    private OnClickIngreso onClickIngreso;

    /**
     * View type codes returned by getItemViewType. Any entry that matches neither code gets -1,
     * and onCreateViewHolder inflates a suggestion card for it.
     */
    private static int TYPE_SUGERENCIA_INGRESO_GRUPO = 1;
    private static int TYPE_CARGANDO = 2;

    /**
     * Lets the screen that owns the list react when an entry request is started.
     */
    public interface OnClickIngreso {
        void actualizarCambios();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding does no view lookups.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView foto;
        public TextView nombre;
        public TextView username;
        public Button btn;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.sugerencia_ingreso_grupo_card);
            this.foto = itemView.findViewById(R.id.sugerencia_ingreso_grupo_foto);
            this.nombre = itemView.findViewById(R.id.sugerencia_ingreso_grupo_nombre);
            this.username = itemView.findViewById(R.id.sugerencia_ingreso_grupo_username);
            this.btn = itemView.findViewById(R.id.sugerencia_ingreso_grupo_btn);
        }
    }

    /**
     * The loading layout is static, so this holder keeps no view references and onBindViewHolder
     * leaves it untouched.
     */
    public static class CargandoViewHolder extends RecyclerView.ViewHolder {

        public CargandoViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public SugerenciaIngresoGrupoAdapter(List<Object> items, String publicacion_chat_id, String publicacion_chat_descripcion, OnClickIngreso onClickIngreso) {
        this.items = items;
        this.publicacion_chat_id = publicacion_chat_id;
        this.publicacion_chat_descripcion = publicacion_chat_descripcion;
        this.onClickIngreso = onClickIngreso;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Only TYPE_CARGANDO gets the loading layout. TYPE_SUGERENCIA_INGRESO_GRUPO and the -1
        // fallback both get a suggestion card.
        if (viewType == TYPE_CARGANDO) {
            // attachToRoot is false because RecyclerView attaches the row itself. Passing
            // viewGroup still gives the row's root its layout params.
            View progressCompleto = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_cargando_completo, viewGroup, false);
            return new SugerenciaIngresoGrupoAdapter.CargandoViewHolder(progressCompleto);
        } else {
            View sugerencia = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sugerencia_ingreso_grupo, viewGroup, false);
            return new SugerenciaIngresoGrupoAdapter.MyViewHolder(sugerencia);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Loading holders are skipped. Suggestion holders are fully rebound, since a recycled
        // holder still shows the last row it was given.
        if (holder instanceof SugerenciaIngresoGrupoAdapter.MyViewHolder) {
            final SugerenciaIngresoGrupoAdapter.MyViewHolder myViewHolder = (SugerenciaIngresoGrupoAdapter.MyViewHolder) holder;
            // Declared final so the click listeners and Volley callbacks below keep the item of
            // this bind, even after the holder moves on to another row.
            final SugerenciaIngresoGrupo sugerenciaIngresoGrupo = (SugerenciaIngresoGrupo) items.get(position);
            final Resources resources = myViewHolder.itemView.getResources();
            final Context context = myViewHolder.itemView.getContext();

            //Ir a la pantalla de usuario
            myViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    // Gson turns the whole item into JSON, so UsuarioActivity reads it back under
                    // EXTRA_SUGERENCIA_INGRESO_DATOS with the same field names.
                    Intent intent = new Intent(context, UsuarioActivity.class);
                    intent.putExtra(SugerenciaIngresoGrupoAdapter.EXTRA_SUGERENCIA_INGRESO_DATOS, new Gson().toJson(sugerenciaIngresoGrupo));

                    context.startActivity(intent);
                }
            });

            //FOTO
            final ImageView fotoImageView = myViewHolder.foto;
            // The photo value is appended straight after the host, so it must start with a slash
            // to form a path on that host.
            String url = "https://api.example" + sugerenciaIngresoGrupo.getUsuario_foto();
            // The 0, 0 size limits make Volley decode the bitmap at full size. GlobalMethods then
            // crops it to a circle before it is shown.
            ImageRequest imgRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    response = GlobalMethods.getCircularBitmap(response);
                    fotoImageView.setImageBitmap(response);
                }
            }, 0, 0, null, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    String mensaje_error = "";
                    // Timeouts and missing connections get the connection message; every other
                    // Volley error gets the generic one. Each failed photo shows its own toast.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        mensaje_error = resources.getString(R.string.all_error_internet_connection);
                    } else {
                        mensaje_error = resources.getString(R.string.all_error_default);
                    }
                    Toast.makeText(context, mensaje_error, Toast.LENGTH_SHORT).show();
                }
            });
            GlobalMethods.cambiarPeticionFoto(fotoImageView, imgRequest);
            // Volley delivers both callbacks on the main thread, so they may touch the ImageView
            // directly.
            MySingletonVolley.getInstance(context).addToRequestQueue(imgRequest);

            //NOMBRE
            myViewHolder.nombre.setText(sugerenciaIngresoGrupo.getUsuario_nombre());

            //USERNAME
            myViewHolder.username.setText(sugerenciaIngresoGrupo.getUsuario_username());

            //Si NO_ENVIADO ->
            //              btn -> Enviar, enviar_match_grupo
            //  Texto de btn -> Blanco
            //Si ENVIADO ->
            //              btn -> Enviado
            //  Texto de btn -> Azul
            //  onClick -> Aviso de por favor espera
            //Si MATCH_CREADO ->
            //              btn -> Creado
            //  Texto de btn -> Azul
            //  No tiene efecto el click


            final Button btn = myViewHolder.btn;
            // The state must not be null, because a switch on a null String throws. Each case sets
            // the listener as well as the look, since a recycled holder may still carry another
            // state's click action, and the button is enabled again in case it was disabled by a tap
            // on the row this holder showed before.
            btn.setEnabled(true);
            switch (sugerenciaIngresoGrupo.getIngreso_estado()) {
                case "NO_ENVIADO":
                    btn.setBackgroundResource(R.drawable.all_btn_post_background);
                    btn.setTextColor(resources.getColor(R.color.blanco));
                    btn.setText(R.string.sugerencia_ingreso_grupo_enviar);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (btn.isEnabled()) {
                                // Once disabled, the button sends nothing more until a Volley
                                // callback or a later bind enables it again.
                                btn.setEnabled(false);
                                // The owner is told before the request is built, while the item
                                // still reads NO_ENVIADO.
                                onClickIngreso.actualizarCambios();
                                adminEnviarIngreso(myViewHolder, sugerenciaIngresoGrupo);
                            }

                        }
                    });
                    break;
                case "ENVIADO":
                    btn.setBackgroundResource(R.drawable.all_btn_secondary_background);
                    btn.setTextColor(resources.getColor(R.color.azulClaro));
                    btn.setText(R.string.sugerencia_ingreso_grupo_enviado);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mostrarDialogPendiente(context);
                        }
                    });
                    break;
                case "MATCH_CREADO":
                    btn.setBackgroundResource(R.drawable.all_btn_secondary_background);
                    btn.setTextColor(resources.getColor(R.color.azulClaro));
                    btn.setText(R.string.sugerencia_ingreso_grupo_creado);
                    // A created match leaves the button with no click action.
                    btn.setOnClickListener(null);
                    break;
                // Any other state, unknown values included, shows an empty label and no click
                // action. The background and text colour are not set in this case.
                default:
                    btn.setText("");
                    btn.setOnClickListener(null);
                    break;
            }

        }
    }

    @Override
    public int getItemCount() {
        // Loading entries are counted too, so the loading row takes a position like any item.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is worked out per position on each call. Example: for items [suggestion,
        // suggestion, "CARGANDO"] the types are 1, 1, 2.
        if (items.get(position) instanceof SugerenciaIngresoGrupo) {
            return TYPE_SUGERENCIA_INGRESO_GRUPO;
        } else if (items.get(position) instanceof String) {

            // Only the exact string "CARGANDO" maps to the loading row; other strings get -1.
            if (items.get(position).equals("CARGANDO")) {
                return TYPE_CARGANDO;
            } else {
                return -1;
            }

        } else {
            return -1;
        }
    }

    /**
     * Posts an entry request for the tapped item's user into publicacion_chat_id. It then moves
     * that item to ENVIADO or MATCH_CREADO, or shows an error toast.
     */
    private void adminEnviarIngreso(final SugerenciaIngresoGrupoAdapter.MyViewHolder myViewHolder, final SugerenciaIngresoGrupo sugerenciaIngresoGrupo) {

        // The context is taken from the holder at tap time. It also serves the toasts and dialogs
        // in the callbacks.
        final Context context = myViewHolder.itemView.getContext();

        // Session values are read once, when the tap happens. getParams later sends these captured
        // copies.
        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();

        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        // The reply is parsed as a JSON object. error and match_creado are read on every success
        // path; chat_id and chat_creado are read after a match; error_tipo is read on failure.
        final String url = "https://api.example/acts/enviarMatchGrupo.php";
        final Button btn = myViewHolder.btn;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The button is enabled before parsing, so every reply path, a JSON
                            // failure included, leaves it usable again.
                            btn.setEnabled(true);
                            JSONObject jsonObject = new JSONObject(response);
                            // If error is missing, getBoolean throws JSONException, which lands in
                            // the catch and toasts the raw response.
                            boolean error = jsonObject.getBoolean("error");
                            if (!error) {
                                // The answer goes to the item tapped, not to whatever the holder
                                // shows now: the holder may have been recycled for another row
                                // while the request was in flight. Only a holder still showing
                                // that item is restyled here; otherwise its row, if still listed,
                                // is redrawn by notifyItemChanged.
                                int position = items.indexOf(sugerenciaIngresoGrupo);
                                // Example: the tapped item sits at index 3. If the holder still
                                // shows index 3, mostrada is true and the button is restyled in
                                // place. If the holder was rebound to index 10, mostrada is false
                                // and notifyItemChanged(3) lets onBindViewHolder draw the new
                                // state. If indexOf gives -1, the item is gone and nothing is
                                // redrawn.
                                boolean mostrada = position != -1 && myViewHolder.getAdapterPosition() == position;

                                // If match_creado is missing, the catch runs before any state
                                // changes, and the item stays NO_ENVIADO.
                                boolean match_creado = jsonObject.getBoolean("match_creado");
                                if (match_creado) {
                                    //Update ingreso_estado y decirle al usuario

                                    sugerenciaIngresoGrupo.setIngreso_estado("MATCH_CREADO");

                                    // These fields are read after the state change. If either is
                                    // missing, the item already reads MATCH_CREADO, but no dialog
                                    // opens and the raw response is toasted.
                                    String chat_id = jsonObject.getString("chat_id");
                                    boolean chat_creado = jsonObject.getBoolean("chat_creado");
                                    // chat_creado only picks the dialog's message. The button
                                    // always opens the chat with this chat_id.
                                    mostrarDialogMatch(context, chat_id, chat_creado);

                                    // This matches the MATCH_CREADO case in onBindViewHolder, so
                                    // an in-place update looks the same as a rebind.
                                    if (mostrada) {
                                        btn.setBackgroundResource(R.drawable.all_btn_secondary_background);
                                        btn.setTextColor(context.getResources().getColor(R.color.azulClaro));
                                        btn.setText(R.string.sugerencia_ingreso_grupo_creado);
                                        btn.setOnClickListener(null);
                                    }
                                } else {
                                    //Update ingreso_estado y decirle al usuario que se envio con exito

                                    sugerenciaIngresoGrupo.setIngreso_estado("ENVIADO");

                                    // Same look and pending-dialog tap as the ENVIADO case in
                                    // onBindViewHolder.
                                    if (mostrada) {
                                        btn.setBackgroundResource(R.drawable.all_btn_secondary_background);
                                        btn.setTextColor(context.getResources().getColor(R.color.azulClaro));
                                        btn.setText(R.string.sugerencia_ingreso_grupo_enviado);
                                        btn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                mostrarDialogPendiente(context);
                                            }
                                        });
                                    }
                                }
                                // Runs for both outcomes after the item's state is set, so the
                                // rebind reads the new state.
                                if (!mostrada && position != -1) {
                                    notifyItemChanged(position);
                                }
                            } else {
                                // A reply without error_tipo gets the default message, like any
                                // unknown type. The item keeps NO_ENVIADO, so the re-enabled
                                // button can send again.
                                String error_tipo = jsonObject.has("error_tipo") ? jsonObject.getString("error_tipo") : "";
                                if (error_tipo.equals("grupo_lleno")) {
                                    String mensaje = context.getString(R.string.sugerencia_ingreso_grupo_error_grupo_lleno);
                                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                                } else {
                                    String mensaje = context.getString(R.string.sugerencia_ingreso_grupo_error_default);
                                    Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
                                }


                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // When the reply is not the expected JSON, the raw response body
                            // becomes the toast text.
                            Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The state is untouched on a network failure, so the re-enabled button retries on
                // the next tap.
                btn.setEnabled(true);
                String mensaje_error = "";
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensaje_error = context.getString(R.string.all_error_internet_connection);
                } else {
                    mensaje_error = context.getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensaje_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("session_token", session_token);
                params.put("autor_tipo", "PUBLICACION_CHAT");
                params.put("publicacion_chat_id", publicacion_chat_id);
                params.put("usuario_id", sugerenciaIngresoGrupo.getUsuario_id());
                // The token's key name also comes from the session, so this pair is sent under
                // whatever name was stored.
                params.put(token_name, token_value);

                return params;

            }
        };
        // The first argument is the initial timeout in milliseconds, here 0. The retry count and
        // backoff keep Volley's defaults.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(postRequest);

    }

    /**
     * Only tells the user the request is pending. The positive button does nothing beyond the
     * dialog's default dismissal.
     */
    private void mostrarDialogPendiente(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.sugerencia_ingreso_grupo_dialog_enviado)
                .setPositiveButton(R.string.sugerencia_ingreso_grupo_dialog_enviado_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * ChatMensajesActivity opens only when the positive button is pressed. The publication id and
     * description come from the adapter's fields, and chat_id comes from the server reply.
     */
    private void mostrarDialogMatch(final Context context, final String chat_id, boolean chat_creado) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(chat_creado ? R.string.sugerencia_ingreso_grupo_dialog_match_creado : R.string.sugerencia_ingreso_grupo_dialog_match)
                .setPositiveButton(R.string.sugerencia_ingreso_grupo_dialog_match_si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(context, ChatMensajesActivity.class);
                        intent.putExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_ID, publicacion_chat_id);
                        intent.putExtra(SugerenciaIngresoGrupoAdapter.EXTRA_PUBLICACION_CHAT_DESCRIPCION, publicacion_chat_descripcion);
                        intent.putExtra(SugerenciaIngresoGrupoAdapter.EXTRA_CHAT_ID, chat_id);
                        context.startActivity(intent);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
