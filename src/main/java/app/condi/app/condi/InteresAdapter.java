package app.condi.app.condi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/*
Cada usuario al registrarse puede elegir entre 15 intereses de la aplicación
que usará para definir que tipo de publicaciones verá según sus gustos. La clase adapter
de donde se usan los intereses indicados en el registro inicial es esta.
*/

public class InteresAdapter extends RecyclerView.Adapter<InteresAdapter.MyViewHolder> {

    private List<Interes> items;

    public InteresAdapter(List<Interes> items) {
        this.items = items;
    }

    @Override
    @NonNull
    public InteresAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View itemList = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_interes,parent,false);
        return new InteresAdapter.MyViewHolder(itemList);
    }

    @Override
    public void onBindViewHolder(final @NonNull InteresAdapter.MyViewHolder holder, int i) {
        // The listeners below are set on every bind and replace those left on this holder by the
        // row it showed before.
        final Interes item = items.get(i);
        final ImageView imagen = holder.imagen;
        final TextView titulo = holder.titulo;
        final TextView descripcion = holder.descripcion;
        final CheckBox checkBox=holder.checkBox;
        imagen.setImageResource(item.getLogo_interes());
        titulo.setText(item.getTitulo_interes());
        descripcion.setText(item.getDescripcion_interes());
        //Comprobacion de estado checked para determinar si esta seleccionado
        if(item.isChecked()){
            checkBox.setChecked(true);
        } else{
            checkBox.setChecked(false);
        }
        //Cambios de estado checkbox se realizan al cambiar el estado
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //Obtener elemento ya que la posicion puede cambiar
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos != RecyclerView.NO_POSITION) {
                    Interes interes = items.get(adapterPos);
                    if(isChecked){
                        interes.setChecked(true);
                    }else{
                        interes.setChecked(false);
                    }
                }
            }
        });
        //Toggle del checkbox en click al item
        final View.OnClickListener onClickItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Obtener elemento ya que la posicion puede cambiar
                int adapterPos = holder.getAdapterPosition();
                if (adapterPos != RecyclerView.NO_POSITION) {
                    Interes interes = items.get(adapterPos);
                    // Both the view and the model are toggled. Calling setChecked on the view also
                    // fires the checked-change listener, which writes the same value to the model
                    // again.
                    if(checkBox.isChecked()){
                        checkBox.setChecked(false);
                        interes.setChecked(false);
                    }else {
                        checkBox.setChecked(true);
                        interes.setChecked(true);
                    }
                }
            }
        };

        // A tap anywhere on the row toggles it the same way as tapping the checkbox.
        holder.itemView.setOnClickListener(onClickItemListener);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imagen;
        public TextView titulo;
        public TextView descripcion;
        public CheckBox checkBox;
        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            imagen= itemView.findViewById(R.id.interes_img);
            titulo= itemView.findViewById(R.id.interes_titulo);
            descripcion= itemView.findViewById(R.id.interes_descripcion);
            checkBox= itemView.findViewById(R.id.interes_checkBox);
        }
    }
}
