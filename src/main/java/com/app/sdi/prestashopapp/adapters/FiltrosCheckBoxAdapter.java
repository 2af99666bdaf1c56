/*
 * Shows product filter options as rows: colour filters as a tinted swatch with a name, and all
 * others as checkboxes. getItemViewType picks type 1 for colour filters and 0 otherwise.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts using the same class
 * test. Taps flip the selected flag on the filter objects themselves, so the list passed in holds
 * the user's choices.
 */
package com.app.sdi.prestashopapp.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.FiltrosProductosActivity;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProductoColor;

import java.util.ArrayList;
import java.util.Objects;

public class FiltrosCheckBoxAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FiltrosProductosActivity activity;
    /**
     * Held by reference; selection changes are written straight into these filter objects.
     */
    private ArrayList<FiltroProducto> filtros;

    @Override
    public int getItemViewType(int position) {
        // Compares exact classes, not instanceof, so only FiltroProductoColor itself gets the
        // colour layout; any subclass would be shown as a checkbox.
        if (filtros.get(position).getClass() == FiltroProductoColor.class) {
            return 1;
        }
        return 0;
    }

    FiltrosCheckBoxAdapter(ArrayList<FiltroProducto> data, FiltrosProductosActivity activity) {
        this.activity = activity;
        this.filtros = data;
    }

    private static class CheckBoxViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkBox;

        private CheckBoxViewHolder(final View itemLayoutView) {
            super(itemLayoutView);
            checkBox = itemLayoutView.findViewById(R.id.checkBox);
        }
    }

    private static class ColorViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout lyColor;
        private LinearLayout lyBordeColor;
        private View viewCuadradoColor;
        private TextView tvColor;

        private ColorViewHolder(final View itemLayoutView) {
            super(itemLayoutView);
            lyColor = itemLayoutView.findViewById(R.id.lyColor);
            lyBordeColor = itemLayoutView.findViewById(R.id.lyBordeColor);
            viewCuadradoColor = itemLayoutView.findViewById(R.id.viewCuadradoColor);
            tvColor = itemLayoutView.findViewById(R.id.tvColor);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        if (viewType == 1) {
            // Type 1 always comes from a FiltroProductoColor, so the colour holder is created only
            // for colour filters.
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_filtro_color, parent, false);
            return new ColorViewHolder(v);
        } else {
            @SuppressLint("InflateParams")
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_filtro_checkbox, parent, false);
            return new CheckBoxViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // With an empty list there is nothing to bind.
        if (filtros.size() > 0) {
            if (filtros.get(position).getClass() == FiltroProductoColor.class) {
                // The cast holds because this holder was created for view type 1, which
                // getItemViewType gives only for this same class.
                ColorViewHolder cVHolder = (ColorViewHolder) holder;
                FiltroProductoColor color = (FiltroProductoColor) filtros.get(position);
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.background_filtro_color);
                // The filter's colour string must be parseable by Color.parseColor. The drawable
                // resource must exist, or requireNonNull throws. It is mutated first, so the tint
                // stays on this swatch and not on every drawable loaded from the resource.
                Objects.requireNonNull(drawable).mutate().setTint(Color.parseColor(color.getColor()));
                cVHolder.viewCuadradoColor.setBackground(drawable);
                cVHolder.tvColor.setText(color.getNombre());
                // The selected look is reapplied on every bind because holders are reused between
                // rows.
                if (color.isSeleccionado()) {
                    marcarColor(cVHolder);
                } else {
                    desmarcarColor(cVHolder);
                }
                // Toggling flips the model flag and repaints this holder directly, with no adapter
                // notification.
                cVHolder.lyColor.setOnClickListener(v -> {
                    if (!color.isSeleccionado()) {
                        color.setSeleccionado(true);
                        marcarColor(cVHolder);
                    } else {
                        color.setSeleccionado(false);
                        desmarcarColor(cVHolder);
                    }
                });
            } else {
                CheckBoxViewHolder cvHolder = (CheckBoxViewHolder) holder;
                cvHolder.checkBox.setText(filtros.get(position).getNombre());
                // Both the check mark and the bold font follow the model flag, not the CheckBox's
                // previous state.
                if (filtros.get(position).isSeleccionado()) {
                    cvHolder.checkBox.setChecked(true);
                    cvHolder.checkBox.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_bold));
                } else {
                    cvHolder.checkBox.setChecked(false);
                    cvHolder.checkBox.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat));
                }

                // The CheckBox toggles its own check mark on click; this listener flips the model
                // flag to match and switches the font.
                cvHolder.checkBox.setOnClickListener((View v) -> {
                    if (!filtros.get(position).isSeleccionado()) {
                        filtros.get(position).setSeleccionado(true);
                        cvHolder.checkBox.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_bold));
                    } else {
                        filtros.get(position).setSeleccionado(false);
                        cvHolder.checkBox.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat));
                    }
                });
            }
        }
    }

    /**
     * The selected state uses the bordered background and a bold name.
     */
    private void marcarColor(@NonNull ColorViewHolder cVHolder) {
        Drawable drawableBorde = ContextCompat.getDrawable(activity, R.drawable.background_filtro_color_selected);
        cVHolder.lyBordeColor.setBackground(drawableBorde);
        cVHolder.tvColor.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_bold));
    }

    /**
     * The unselected state goes back to the plain swatch background and the regular font.
     */
    private void desmarcarColor(@NonNull ColorViewHolder cVHolder) {
        Drawable drawableBorde = ContextCompat.getDrawable(activity, R.drawable.background_filtro_color);
        cVHolder.lyBordeColor.setBackground(drawableBorde);
        cVHolder.tvColor.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return filtros == null ? 0 : filtros.size();
    }
}
