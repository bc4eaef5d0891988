/*
 * Binds a list of Setting objects to item_setting rows and shows each title. Each bind attaches a
 * click listener that captures that position's Setting. A click on a row whose tipo equals
 * TIPO_CERRAR_SESION only calls SessionManager.logoutUser. Any other row starts
 * SettingContenidoActivity with the Setting serialized by Gson under EXTRA_SETTING_DATOS, for the
 * receiver to parse back.
 */
package app.condi.app.condi;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.List;

/**
 * Binds the settings list to item_setting rows. A row opens SettingContenidoActivity with its
 * Setting, except the CERRAR_SESION row, which logs out.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.MyViewHolder> {

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        // Propiedades del item
        public TextView titulo;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            titulo = itemView.findViewById(R.id.item_setting_titulo);
        }

    }

    /**
     * Intent key shared with SettingContenidoActivity, which reads the Gson text back; the tests
     * use it to build the same intent.
     */
    public static final String EXTRA_SETTING_DATOS = "com.rumind.app.rumind.SETTING_ADAPTER_DATOS";
    public static final String TIPO_CERRAR_SESION = "CERRAR_SESION";

    /**
     * Held as passed; the adapter only reads from it.
     */
    private List<Setting> items;

    public SettingAdapter(List<Setting> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Crear nueva vista
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        final Setting setting = items.get(position);

        // Seteamos el titulo
        holder.titulo.setText(setting.getTitulo());

        // Set again on every bind, so a recycled holder never keeps the Setting of the row it
        // showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = view.getContext();
                // Matched by string equality with the constant; SettingsActivity builds its last
                // row with that same constant so this branch recognizes it.
                if (setting.getTipo().equals(TIPO_CERRAR_SESION)) {
                    // Borra la sesion y vuelve al login
                    new SessionManager(context.getApplicationContext()).logoutUser();
                    return;
                }
                Intent intent = new Intent(context, SettingContenidoActivity.class);
                // Only titulo and tipo travel, as JSON text, so the receiving screen gets a copy
                // rather than this instance.
                intent.putExtra(EXTRA_SETTING_DATOS, new Gson().toJson(setting));
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
