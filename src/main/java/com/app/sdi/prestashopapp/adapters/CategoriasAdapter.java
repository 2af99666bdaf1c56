/*
 * Lists categories in a RecyclerView for MenuActivity and turns a tap into either a drill-down or
 * a product listing. A category with children gets an arrow; when tapped, it is handed to three
 * MenuActivity methods in turn. A category without children opens
 * ListadoProductosCategoriaActivity with its id and name as extras.
 */
package com.app.sdi.prestashopapp.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.ListadoProductosCategoriaActivity;
import com.app.sdi.prestashopapp.activities.MenuActivity;
import com.app.sdi.prestashopapp.models.Categoria;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayList;

public class CategoriasAdapter extends RecyclerView.Adapter<CategoriasAdapter.ViewHolder> {

    private ArrayList<Categoria> categorias;
    /**
     * Typed as MenuActivity rather than a plain context because the click handler calls its own
     * methods.
     */
    private MenuActivity activity;

    public CategoriasAdapter(ArrayList<Categoria> categorias, MenuActivity activity) {
        this.activity = activity;
        this.categorias = categorias;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categoria, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // An empty list binds nothing, so the row keeps whatever it showed before.
        if (categorias.size() > 0) {
            Categoria categoria = categorias.get(position);

            viewHolder.tvCategoria.setText(categoria.getNombre());
            // Formatting produces a String, which keeps setText away from its int overload, where
            // a number is read as a resource id.
            viewHolder.tvNumProductos.setText(String.format("%s", categoria.getNumProductos()));

            // Leaf rows hide the arrow. Rows with children get black text and a freshly built
            // arrow icon on every bind.
            if(!categoria.isTieneHijas()){
                viewHolder.imgFlecha.setVisibility(View.GONE);
            } else {
                viewHolder.tvCategoria.setTextColor(activity.getResources().getColor(R.color.black));
                IconicsDrawable flecha = new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_angle_right);
                viewHolder.imgFlecha.setImageDrawable(flecha);
                // La vista puede venir reciclada de una categoría sin hijas
                viewHolder.imgFlecha.setVisibility(View.VISIBLE);
            }

            // The lambda captures the Categoria bound here, and each rebind installs a new
            // listener, so a recycled row never fires for its old category.
            viewHolder.lyCategoria.setOnClickListener(view -> {
                if(categoria.isTieneHijas()){
                    // These three MenuActivity calls run in this order on the tapped category
                    // before the list shows its children.
                    activity.setBack(true);
                    activity.anadirCategoriaAMigasDePan(categoria);
                    activity.mostrarCategorias(categoria);
                } else {
                    Intent iListadoProductosCategoria = new Intent(activity, ListadoProductosCategoriaActivity.class);
                    // The listing screen receives the keys idCat and nombreCategoria.
                    iListadoProductosCategoria.putExtra("idCat", categoria.getId());
                    iListadoProductosCategoria.putExtra("nombreCategoria", categoria.getNombre());
                    activity.startActivity(iListadoProductosCategoria);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of failing.
        return categorias == null ? 0 : categorias.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout lyCategoria;
        private TextView tvCategoria, tvNumProductos ;
        private ImageView imgFlecha;

        private ViewHolder(View itemView) {
            super(itemView);

            lyCategoria = itemView.findViewById(R.id.lyCategoria);
            tvCategoria = itemView.findViewById(R.id.tvCategoria);
            tvNumProductos = itemView.findViewById(R.id.tvNumProductos);
            imgFlecha = itemView.findViewById(R.id.imgFlecha);
        }
    }
}
