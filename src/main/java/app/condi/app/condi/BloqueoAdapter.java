/*
 * Fills the blocked-users list. Each row shows a name, a username and a circular photo fetched
 * with Volley; tapping the row opens UsuarioActivity, and an unblock button is offered. The button
 * opens a confirmation dialog whose positive button calls desbloquearUsuario, which posts to the
 * server and, on success, records the user in desbloqueados and hides that row's button. Because
 * Bloqueo defines no equality, rows are matched to users by instance, and every bind reapplies the
 * button's visibility from desbloqueados.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BloqueoAdapter extends RecyclerView.Adapter<BloqueoAdapter.MyViewHolder> {

    /**
     * Rows to show, in order; the adapter reads this list but never adds or removes entries.
     */
    private List<Bloqueo> items;
    /**
     * Usuarios ya desbloqueados en esta lista. El bind oculta su boton, asi una fila reciclada no
     * hereda la visibilidad del boton de otra.
     */
    private Set<Bloqueo> desbloqueados = new HashSet<>();
    /**
     * Intent key under which the tapped row's Bloqueo travels to UsuarioActivity as Gson JSON.
     */
    public static final String EXTRA_BLOQUEO_DATOS = "app.condi.app.condi.BLOQUEO_ADAPTER_DATOS";

    public BloqueoAdapter(List<Bloqueo> items) {
        this.items = items;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public ImageView foto;
        public TextView nombre;
        public TextView username;
        public Button btnDesbloquear;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            this.foto = itemView.findViewById(R.id.bloqueo_foto);
            this.nombre = itemView.findViewById(R.id.bloqueo_nombre);
            this.username = itemView.findViewById(R.id.bloqueo_username);
            this.btnDesbloquear = itemView.findViewById(R.id.bloqueo_desbloquear);
        }
    }

    @NonNull
    @Override
    public BloqueoAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Definir lista items
        View view = inflater.inflate(R.layout.item_bloqueo, parent, false);
        // Regresamos la vista al adaptador
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {

        // Recuperar datos para este item
        final Bloqueo bloqueo = this.items.get(position);

        // Definir objeto contexto y resources
        final Context context = holder.itemView.getContext();
        final Resources resources = holder.itemView.getResources();

        // Asignar el Listener al holder item
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent intent = new Intent(context, UsuarioActivity.class);
                intent.putExtra(EXTRA_BLOQUEO_DATOS, new Gson().toJson(bloqueo));
                context.startActivity(intent);
            }
        });

        // Descargar y redondear la imagen
        final ImageView foto = holder.foto;
        // Photo paths are relative, so the site root is prepended.
        String fotoLink = "https://condi.app" + bloqueo.getFoto_usuario();
        ImageRequest imageRequest = new ImageRequest(fotoLink, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
                // Hacemos la imagen circular
                roundedBitmapDrawable.setCornerRadius(bitmap.getHeight());
                foto.setImageDrawable(roundedBitmapDrawable);
            }
        }, 0, 0, null, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Definir el string que se va a mostrar de error
                String mensajeError;
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeError = resources.getString(R.string.all_error_internet_connection);
                } else {
                    mensajeError = resources.getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        });
        GlobalMethods.cambiarPeticionFoto(foto, imageRequest);
        MySingletonVolley.getInstance(context).addToRequestQueue(imageRequest);

        // Agregar datos
        holder.nombre.setText(bloqueo.getNombre_usuario());
        holder.username.setText(bloqueo.getUsername());
        final Button btnDesbloquear = holder.btnDesbloquear;
        // Set on every bind, in both directions, because holders are reused across rows.
        btnDesbloquear.setVisibility(desbloqueados.contains(bloqueo) ? View.GONE : View.VISIBLE);
        btnDesbloquear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Definir dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.bloqueos_dialog_desbloquear)
                        .setPositiveButton(R.string.bloqueos_dialog_desbloquear_si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setNegativeButton(R.string.bloqueos_dialog_desbloquear_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cerrar dialog
                        dialog.cancel();
                    }
                });
                // Definir el dialog
                final AlertDialog dialog = builder.create();
                dialog.show();

                // Botón positivo del pop up
                final Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vOk) {
                        // Evitar cambios
                        okButton.setEnabled(false);
                        // Desbloquear usuario
                        desbloquearUsuario(context, bloqueo.getId_usuario(), dialog, bloqueo, holder);
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /* Desbloquear al usuario */
    private void desbloquearUsuario(final Context context, final String id_usuario, final AlertDialog dialog, final Bloqueo bloqueo, final MyViewHolder holder) {
        // Resources
        final Resources resources = context.getResources();

        // Definir sesión
        SessionManager sessionManager = new SessionManager(context);
        HashMap<String, String> user = sessionManager.getUserDetails();

        // Obtener sesión
        final String session_token = user.get("session_token");
        final String token_name = user.get("token_name");
        final String token_value = user.get("token_value");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://condi.app/acts/desbloquearRelacion.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Permitir cambios
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    dialog.dismiss();
                    // Transformar la respuesta
                    JSONObject jsonObject = new JSONObject(response);
                    // Si la repsuesta no contiene errores
                    if (!jsonObject.getBoolean("error")) {
                        // Hiding the button stops the same user from being unblocked twice. If the
                        // holder already shows another user, this user's row is rebound instead.
                        desbloqueados.add(bloqueo);
                        int posicion = items.indexOf(bloqueo);
                        // getAdapterPosition equals posicion only while the holder still shows
                        // this user. Otherwise the row is refreshed through notifyItemChanged, and
                        // a posicion of -1, meaning the user is no longer in items, changes
                        // nothing.
                        if (holder.getAdapterPosition() == posicion) {
                            holder.btnDesbloquear.setVisibility(View.GONE);
                        } else if (posicion >= 0) {
                            notifyItemChanged(posicion);
                        }
                    } else {
                        // Definir el string que se va a mostrar de error
                        String mensajeError = resources.getString(R.string.bloqueos_error_default);
                        Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, response, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Permitir reintentar desde el dialog
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                // Definir el string que se va a mostrar de error
                String mensajeError;
                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    mensajeError = resources.getString(R.string.all_error_internet_connection);
                } else {
                    mensajeError = resources.getString(R.string.all_error_default);
                }
                Toast.makeText(context, mensajeError, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("session_token", session_token);
                params.put("id_usuario", id_usuario);
                params.put(token_name, token_value);
                return params;
            }
        };
        // Initial timeout of 0, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        MySingletonVolley.getInstance(context).addToRequestQueue(stringRequest);
    }
}
