/*
 * Shows a grid of interest cards from a list of CambioInteres items and lets the user pick the
 * ones that can be changed. onBindViewHolder splits items by getId_interes(): items with an id are
 * grey and take no clicks, and items without one are white and clickable. A click disables its
 * card, then passes that card to the OnClickInteres callback given to the constructor.
 */
package app.condi.app.condi;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class CambioInteresAdapter extends RecyclerView.Adapter<CambioInteresAdapter.MyViewHolder> {

    /**
     * Receives the clicked CardView itself rather than a position. The card arrives already
     * disabled, so the receiver can enable it again once the change is done.
     */
    public interface OnClickInteres {
        void cambiarIntereses(CardView clickedCardView);
    }

    private List<CambioInteres> items;
    private CambioInteresAdapter.OnClickInteres onClickInteres;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public CardView cardView;
        public ImageView imagen;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cambio_interes_cardView);
            imagen = itemView.findViewById(R.id.cambio_interes_img);
        }
    }

    public CambioInteresAdapter(List<CambioInteres> items, CambioInteresAdapter.OnClickInteres onClickInteres) {
        this.items = items;
        this.onClickInteres = onClickInteres;
    }

    @NonNull
    @Override
    public CambioInteresAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemLista = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cambio_interes, parent, false);
        return new CambioInteresAdapter.MyViewHolder(itemLista);
    }

    @Override
    public void onBindViewHolder(@NonNull CambioInteresAdapter.MyViewHolder holder, int position) {
        // position indexes items directly, so the list must not change size without notifying the
        // adapter.
        final CambioInteres cambioInteres = items.get(position);
        final Resources resources = holder.itemView.getResources();

        /*
         * Si es un interes por defecto lo deshabilitamos para que no se pueda
         * desactivar ni clickar, y además ponemos el icono más claro
         */
        if(cambioInteres.getId_interes() != null) {
            holder.cardView.setCardBackgroundColor(resources.getColor(R.color.grisClaro));
            holder.imagen.setImageResource(cambioInteres.getLogo_interes());
            // Clearing the listener matters because holders are recycled: a holder that last
            // showed a clickable item would otherwise keep its old listener.
            holder.cardView.setOnClickListener(null);
        } else {
            /*
             * Creamos la variable para poder utilizarla también en el onClickListener
             */
            final CardView cardView = holder.cardView;

            holder.cardView.setCardBackgroundColor(resources.getColor(R.color.blanco));
            holder.imagen.setImageResource(cambioInteres.getLogo_interes());
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling the card before the callback turns a quick double tap into a
                    // single cambiarIntereses call. Further taps are ignored until something calls
                    // setEnabled(true) on the card.
                    if (cardView.isEnabled()) {
                        cardView.setEnabled(false);
                        onClickInteres.cambiarIntereses(cardView);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
