/*
 * Renders product filter facets as collapsible sections in a RecyclerView, one row per Faceta.
 * Each bind clears the row's filter container and inflates the widget named by the facet's widget
 * string. For a slider, a two-thumb range slider writes the chosen bounds back into the facet's
 * first filter. Otherwise a two-column grid is driven by a nested checkbox or radio-button
 * adapter. The Faceta models belong to the activity and are changed in place: selections, the open
 * flag read on every bind, and a one-time reordering of attribute and feature filters.
 */
package com.app.sdi.prestashopapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.FiltrosProductosActivity;
import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProductoSlider;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FiltrosProductosAdapter extends RecyclerView.Adapter<FiltrosProductosAdapter.ViewHolder> {

    private ArrayList<Faceta> facetas;
    private FiltrosProductosActivity activity;
    /**
     * Facets whose filters were already reordered; add returns false for a facet already present,
     * so the interleave below does not run again on a list it has already reordered.
     */
    private final Set<Faceta> facetasOrdenadas = new HashSet<>();

    public FiltrosProductosAdapter(ArrayList<Faceta> facetas, FiltrosProductosActivity activity) {
        this.activity = activity;
        this.facetas = facetas;
    }

    @NonNull
    @Override
    public FiltrosProductosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_faceta, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FiltrosProductosAdapter.ViewHolder holder, final int position) {
        if (facetas.size() > 0) {
            holder.tvNombre.setText(this.facetas.get(position).getNombre());
            String widget = this.facetas.get(position).getWidget();
            // A widget value other than "slider", "checkbox" or "dropdown" leaves the container
            // holding whatever the recycled holder showed before.
            switch (widget) {
                case "slider":
                    // Inflating with a null root drops the layout root's own layout parameters, so
                    // addView gives the slider the container's default parameters.
                    View sliderView = activity.getLayoutInflater().inflate(R.layout.item_filtro_slider, null);
                    // Holders are recycled, so without clearing, the previous facet's widget would
                    // stay stacked above the new one.
                    if (holder.lyFiltros.getChildCount() > 0) {
                        holder.lyFiltros.removeAllViews();
                    }
                    holder.lyFiltros.addView(sliderView);

                    // The container was just emptied, so this lookup can only find the slider
                    // added above, not one from an earlier bind.
                    MultiSlider slider = (MultiSlider) holder.itemView.findViewById(R.id.slider);
                    TextView tvMin = (TextView) holder.itemView.findViewById(R.id.tvMin);
                    TextView tvMax = (TextView) holder.itemView.findViewById(R.id.tvMax);
                    // A slider facet takes its whole range from its first filter, which must be a
                    // FiltroProductoSlider; an empty filter list throws IndexOutOfBoundsException.
                    FiltroProductoSlider filtro = (FiltroProductoSlider) this.facetas.get(position).getFiltros().get(0);
                    // Value and unit are joined with no space, so 10 and "kg" show as "10kg".
                    tvMin.setText(String.format("%s%s", filtro.getMinSelec(), filtro.getUnidad()));
                    tvMax.setText(String.format("%s%s", filtro.getMaxSelec(), filtro.getUnidad()));

                    slider.setMin(filtro.getMin());
                    slider.setMax(filtro.getMax());
                    // Thumb 0 carries the lower selected bound and thumb 1 the upper, the same
                    // indices the listener below checks.
                    slider.getThumb(0).setValue(filtro.getMinSelec());
                    slider.getThumb(1).setValue(filtro.getMaxSelec());
                    slider.setStep(filtro.getMinFractionDigits());
                    // Zero steps apart lets both thumbs meet, so the range can narrow to a single
                    // value.
                    slider.setStepsThumbsApart(0);

                    slider.setOnThumbValueChangeListener((multiSlider, thumb, thumbIndex, value) -> {
                        if (thumbIndex == 0) {
                            filtro.setMinSelec(value);
                            tvMin.setText(String.format("%s%s", value, filtro.getUnidad()));
                        } else {
                            filtro.setMaxSelec(value);
                            tvMax.setText(String.format("%s%s", value, filtro.getUnidad()));
                        }

                        // The filter counts as selected only while a bound differs from the full
                        // range: on a 0–100 range, moving thumb 0 to 20 selects it, and moving it
                        // back to 0 with the max still at 100 clears it.
                        boolean seleccionado = (filtro.getMin() != filtro.getMinSelec() || filtro.getMax() != filtro.getMaxSelec());
                        filtro.setSeleccionado(seleccionado);
                    });

                    break;
                case "checkbox":
                case "dropdown":
                    // codigo para vaciar la lista de filtros si ya existe
                    if (holder.lyFiltros.getChildCount() > 0) {
                        holder.lyFiltros.removeAllViews();
                    }
                    // Each facet's filters are reordered once, on its first bind, whichever holder
                    // it lands in.
                    if (!activity.isFacetasAplicadas() && facetasOrdenadas.add(this.facetas.get(position)) && (this.facetas.get(position).getTipo().equals("attribute_group") || this.facetas.get(position).getTipo().equals("feature"))) {
                        ArrayList<FiltroProducto> array = this.facetas.get(position).getFiltros();
                        int indice = 0;
                        // Dividimos la lista de filtros según la cantidad de la lista.
                        if (array.size() % 2 == 0) {
                            indice = array.size() / 2;
                        } else {
                            indice = (array.size() / 2) + 1;
                        }

                        // subList returns views over the current list; they are copied into a new
                        // list before setFiltros replaces it. An empty list gives indice 0 and an
                        // empty result.
                        List<FiltroProducto> sublist1 = this.facetas.get(position).getFiltros().subList(0, indice);
                        List<FiltroProducto> sublist2 = this.facetas.get(position).getFiltros().subList(indice, array.size());
                        ArrayList<FiltroProducto> filtros = new ArrayList<FiltroProducto>();
                        for (int i = 0; i < sublist1.size(); i++) {
                            filtros.add(sublist1.get(i));
                            if (i < sublist2.size()) {
                                filtros.add(sublist2.get(i));
                            }
                        }

                        this.facetas.get(position).setFiltros(filtros);
                    }

                    // The nested adapter receives the facet's current list, after any reordering,
                    // so selections made in the grid land in the facet's own filter models.
                    if (this.facetas.get(position).isSeleccionMultiple()) {
                        View recyclerView = activity.getLayoutInflater().inflate(R.layout.item_filtro_checkbox_grid, null);
                        holder.lyFiltros.addView(recyclerView);
                        RecyclerView rvFiltros = (RecyclerView) holder.itemView.findViewById(R.id.rvListadoFiltros);
                        // A new adapter and layout manager are built on every bind; the span of 2
                        // matches the two-column interleaved order.
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
                        rvFiltros.setAdapter(new FiltrosCheckBoxAdapter(this.facetas.get(position).getFiltros(), activity));
                        rvFiltros.setLayoutManager((gridLayoutManager));
                    } else {
                        View recyclerView = activity.getLayoutInflater().inflate(R.layout.item_filtro_radiogroup, null);
                        holder.lyFiltros.addView(recyclerView);
                        RecyclerView rvFiltros = (RecyclerView) holder.itemView.findViewById(R.id.rvListadoFiltros);
                        GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 2);
                        rvFiltros.setAdapter(new FiltrosRadioButtonAdapter(this.facetas.get(position).getFiltros(), activity));
                        rvFiltros.setLayoutManager((gridLayoutManager));
                    }

                    break;
            }

            // The open state comes from the model, not the holder, so a recycled row shows its own
            // facet's state.
            if (this.facetas.get(position).isAbierta()) {
                mostrarFiltrosFaceta(holder);
            } else {
                ocultarFiltrosFaceta(holder);
            }

            // The click flips the model flag before the view, so the next bind of this facet
            // restores the same state.
            holder.lyFaceta.setOnClickListener(v -> {
                if (!(this.facetas.get(position).isAbierta())) {
                    this.facetas.get(position).setAbierta(true);
                    mostrarFiltrosFaceta(holder);
                } else {
                    this.facetas.get(position).setAbierta(false);
                    ocultarFiltrosFaceta(holder);
                }
            });
        } else {
            holder.lyFaceta.setVisibility(View.GONE);
        }
    }

    /**
     * An open section shows its filters with a down arrow; a closed one hides them and shows a
     * right arrow.
     */
    private void mostrarFiltrosFaceta(ViewHolder holder) {
        holder.lyFiltros.setVisibility(View.VISIBLE);
        IconicsDrawable iconicsDrawable = new IconicsDrawable(this.activity).icon(FontAwesome.Icon.faw_angle_down);
        holder.ivFlecha.setImageDrawable(iconicsDrawable);
    }

    private void ocultarFiltrosFaceta(ViewHolder holder) {
        holder.lyFiltros.setVisibility(View.GONE);
        IconicsDrawable iconicsDrawable = new IconicsDrawable(this.activity).icon(FontAwesome.Icon.faw_angle_right);
        holder.ivFlecha.setImageDrawable(iconicsDrawable);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return facetas == null ? 0 : facetas.size();
    }

    /**
     * Caches the header, title, arrow and filter container views from item_faceta so each bind
     * skips the lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout lyFaceta;
        private TextView tvNombre;
        private ImageView ivFlecha;
        private LinearLayout lyFiltros;

        private ViewHolder(View view) {
            super(view);
            lyFaceta = (LinearLayout) view.findViewById(R.id.lyFaceta);
            tvNombre = (TextView) view.findViewById(R.id.tvNombre);
            ivFlecha = (ImageView) view.findViewById(R.id.ivFlecha);
            lyFiltros = (LinearLayout) view.findViewById(R.id.lyFiltros);
        }
    }

}
