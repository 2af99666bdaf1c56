/*
 * Shows one facet's filters as radio buttons in a grid and keeps at most one FiltroProducto
 * selected. Each bind reads the model's selected flag to set the checked state and a bold or
 * regular font. A click on an unselected row marks it as the only selected model and restyles the
 * rows that are laid out. Every other row is marked changed so it picks up the new state when
 * bound again.
 */
package com.app.sdi.prestashopapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.FiltrosProductosActivity;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;

import java.util.ArrayList;

public class FiltrosRadioButtonAdapter extends RecyclerView.Adapter<FiltrosRadioButtonAdapter.ViewHolder> {

    private ArrayList<FiltroProducto> filtros;
    /**
     * Set when the adapter is attached; the click handler uses it to reach rows through the layout
     * manager, so it is null before attachment.
     */
    private RecyclerView recyclerView;
    private FiltrosProductosActivity activity;

    FiltrosRadioButtonAdapter(ArrayList<FiltroProducto> filtros, FiltrosProductosActivity activity) {
        this.activity = activity;
        this.filtros = filtros;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @NonNull
    @Override
    public FiltrosRadioButtonAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filtro_radiobutton, parent, false);
        return new FiltrosRadioButtonAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FiltrosRadioButtonAdapter.ViewHolder holder, final int position) {
        if (this.filtros.size() > 0) {
            holder.radioButton.setText(filtros.get(position).getNombre());

            // Both branches set the checked state and the font so that a recycled holder keeps
            // nothing from the row it showed before.
            if (this.filtros.get(position).isSeleccionado()) {
                holder.radioButton.setChecked(true);
                holder.radioButton.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_bold));
            } else {
                holder.radioButton.setChecked(false);
                holder.radioButton.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat));
            }

            holder.radioButton.setOnClickListener(v -> {
                // A tap on the row that is already selected does nothing, so the single choice
                // cannot be cleared this way.
                if (!(this.filtros.get(position).isSeleccionado())) {
                    // recorremos el layout de cada item de la lista de filtros
                    for (int i = 0; i < this.filtros.size(); i++) {
                        // Rows not laid out return null: they get the model update and are marked
                        // changed, so a row kept in the view cache is bound again before it shows.
                        // The cast requires each row's root view to be the RadioButton.
                        RadioButton rbFiltro = (RadioButton) recyclerView.getLayoutManager().findViewByPosition(i);
                        // With 4 filters and a tap on position 2, model 2 becomes selected and
                        // models 0, 1 and 3 are cleared, and each visible row is restyled right
                        // away.
                        if (position == i) {
                            this.filtros.get(i).setSeleccionado(true);
                            if (rbFiltro != null) {
                                rbFiltro.setChecked(true);
                                rbFiltro.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_bold));
                            } else {
                                notifyItemChanged(i);
                            }
                        } else {
                            this.filtros.get(i).setSeleccionado(false);
                            if (rbFiltro != null) {
                                rbFiltro.setChecked(false);
                                rbFiltro.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat));
                            } else {
                                notifyItemChanged(i);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return this.filtros == null ? 0 : this.filtros.size();
    }

    /**
     * Caches the RadioButton found in item_filtro_radiobutton for binding.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private RadioButton radioButton;

        private ViewHolder(View itemView) {
            super(itemView);
            radioButton = (RadioButton) itemView.findViewById(R.id.radioButton);
        }
    }
}
