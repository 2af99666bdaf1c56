/*
 * Lists a product's tiered specific prices. Each row shows the minimum quantity and the discount,
 * either as a whole percentage or as a money amount that PrecioEspecifico adjusts for the
 * product's VAT. The Producto is fixed at construction. The price list is supplied later through
 * setPreciosEspecificos, and until then the item count is 0.
 */
package com.app.sdi.prestashopapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.producto.PrecioEspecifico;
import com.app.sdi.prestashopapp.models.producto.Producto;

import java.util.List;

public class PreciosEspecificosAdapter extends RecyclerView.Adapter<PreciosEspecificosAdapter.ViewHolderPreciosEspecificos> {

    // Data fields
    private Context mContext;
    private List<PrecioEspecifico> preciosEspecificos;
    private Producto producto;

    // Adapter constructor
    public PreciosEspecificosAdapter(Context context, Producto producto) {
        mContext = context;
        this.producto = producto;
    }

    /**
     * Stores the list by reference and does not call notifyDataSetChanged, so rows already on
     * screen are not rebound by this call.
     */
    public void setPreciosEspecificos(List<PrecioEspecifico> preciosEspecificos) {
        this.preciosEspecificos = preciosEspecificos;
    }

    @NonNull
    @Override
    public ViewHolderPreciosEspecificos onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View preciosEspecificosLineView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_precio_especifico_ficha_producto, parent, false);

        return new ViewHolderPreciosEspecificos(preciosEspecificosLineView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolderPreciosEspecificos holder, int position) {
        PrecioEspecifico precio = preciosEspecificos.get(position);
        holder.desdePrecioEspecifico.setText(String.valueOf(precio.getCantidadUnidadesDesde()));

        if (precio.getTipoDescuento() == PrecioEspecifico.TipoDescuento.PORCENTAJE) {
            // The discount is a fraction. For example, 0.15 becomes Math.round(15.0) = 15 and is
            // shown as "15%", with digits formatted in the app's current locale.
            holder.descuentoPrecioEspecifico.setText(String.format(Common.getCurrentLocale(mContext), "%d", Math.round(precio.getDescuento() * 100)) + "%");
        } else if (precio.getTipoDescuento() == PrecioEspecifico.TipoDescuento.IMPORTE) {
            // The amount shown depends on the product's VAT through
            // obtenerImporteDescuentoAMostrarSegunTipoImpuestos and is formatted with two
            // decimals.
            holder.descuentoPrecioEspecifico.setText(String.format("%s", Common.getFormattedMoneyValue(precio.obtenerImporteDescuentoAMostrarSegunTipoImpuestos(producto.getIva()),2)));
        }
    }

    @Override
    public int getItemCount() {
        return (preciosEspecificos != null) ? preciosEspecificos.size() : 0;
    }

    // Clase ViewHolder
    static class ViewHolderPreciosEspecificos extends RecyclerView.ViewHolder {
        TextView desdePrecioEspecifico;
        TextView descuentoPrecioEspecifico;

        ViewHolderPreciosEspecificos(View itemView) {
            super(itemView);

            desdePrecioEspecifico = itemView.findViewById(R.id.txtViewDesdePrecioEspecifico);
            descuentoPrecioEspecifico = itemView.findViewById(R.id.txtViewDescuentoPrecioEspecifico);
        }
    }
}
