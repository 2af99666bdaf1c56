/*
 * Drop-down adapter for a spinner of product attribute values that marks which values belong to a
 * valid combination. The caller fills the list of valid combinations through
 * anadirCombinacionesValidas. Each drop-down row then searches that list for the first combination
 * containing its value and picks a colour from the result. When the stored settings say stock must
 * be shown, the matched combination's stock count appears beside the value. Only the drop-down
 * rows are customised; the closed spinner uses the layout resource passed to the constructor.
 */
package com.app.sdi.prestashopapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.producto.ProductoUtils;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ItemCombinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ValorAtributo;

import java.util.ArrayList;
import java.util.List;

public class AtributosProductoSpinnerArrayAdapter extends ArrayAdapter<ValorAtributo> {
    private final LayoutInflater mInflater;
    /**
     * Empty until anadirCombinacionesValidas is called, and while empty every value is drawn in
     * the invalid colour.
     */
    private final List<Combinacion> combinacionesValidas;

    public AtributosProductoSpinnerArrayAdapter(@NonNull Context context, int resource, @NonNull List<ValorAtributo> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        combinacionesValidas = new ArrayList<>();
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        View view;

        // Rows are recycled: a new row builds its holder and stores it as the view tag, and a
        // reused row takes the holder back from its tag.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.dropdown_view_spinner_atributo_producto, parent, false);
            DropDownSpinnerViewHolder dropDownViewHolder = new DropDownSpinnerViewHolder();
            dropDownViewHolder.tvValorAtributoProducto = view.findViewById(R.id.tvAtributoProductoSpinner);
            dropDownViewHolder.tvStockCombinacionProducto = view.findViewById(R.id.tvStockCombinacionProductoSpinner);
            view.setTag(dropDownViewHolder);
        } else {
            view = convertView;
        }

        DropDownSpinnerViewHolder dropDownViewHolder = (DropDownSpinnerViewHolder) view.getTag();
        ValorAtributo item = getItem(position);
        if (item != null) {
            dropDownViewHolder.tvValorAtributoProducto.setText(item.getValor());
            // A reused row may still show the stock of the value it showed before.
            dropDownViewHolder.tvStockCombinacionProducto.setVisibility(View.GONE);

            Combinacion combinacion = buscarCombinacionValidaParaAtributo(item);
            // No combination contains this value, so it gets the invalid colour. Otherwise black
            // is set first and may be replaced by a stock colour below.
            if(combinacion == null){
                dropDownViewHolder.tvValorAtributoProducto.setTextColor(ContextCompat.getColor(getContext(), R.color.atributoInvalidoFichaProducto));
            } else {
                dropDownViewHolder.tvValorAtributoProducto.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                // The preferences are read again for every row that is bound.
                if (ProductoUtils.esNecesarioMostrarStockProducto(getContext().getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE))) {
                    mostrarStockEnAtributo(combinacion, dropDownViewHolder);
                }
            }
        }

        return view;
    }

    /**
     * Returns the first combination, in list order, that has an item whose attribute value id
     * equals this value's id. For example, for value id 5 with combination A holding ids 3 and 7,
     * then B holding 5 and 9, the flag is set at B's first item and B is returned; no match
     * returns null. The flag is never reset, but it only turns true right before the return, so it
     * cannot carry into the next combination.
     */
    private Combinacion buscarCombinacionValidaParaAtributo(ValorAtributo valorAtributo){
        boolean combinacionEncontrada = false;
        for(Combinacion combinacion : combinacionesValidas){
            for(ItemCombinacion item : combinacion.getItems()){
                if(valorAtributo.getId() == item.getValorAtributo().getId()){
                    combinacionEncontrada = true;
                    break;
                }
            }

            if(combinacionEncontrada){
                return combinacion;
            }
        }

        return null;
    }

    private void mostrarStockEnAtributo(Combinacion combinacion, DropDownSpinnerViewHolder dropDownViewHolder) {
        // A stock of 4 shows (4) with the in-stock colour on both texts. A stock of zero or below
        // gives the value the out-of-stock colour and clears and hides the count.
        if (combinacion.getStock() > 0) {
            // The count is formatted with the app's current locale from Common.
            dropDownViewHolder.tvStockCombinacionProducto.setText(String.format(Common.getCurrentLocale(getContext()), "(%d)", combinacion.getStock()));
            dropDownViewHolder.tvStockCombinacionProducto.setTextColor(ContextCompat.getColor(getContext(), R.color.conStockDisponibleFichaProducto));
            dropDownViewHolder.tvValorAtributoProducto.setTextColor(ContextCompat.getColor(getContext(), R.color.conStockDisponibleFichaProducto));
            dropDownViewHolder.tvStockCombinacionProducto.setVisibility(View.VISIBLE);
        } else {
            dropDownViewHolder.tvValorAtributoProducto.setTextColor(ContextCompat.getColor(getContext(), R.color.sinStockDisponibleFichaProducto));
            dropDownViewHolder.tvStockCombinacionProducto.setText("");
            dropDownViewHolder.tvStockCombinacionProducto.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the contents rather than the list object, so the final field keeps pointing at the
     * same list. Nothing is redrawn here; rows pick up the change when they are next bound.
     */
    public void anadirCombinacionesValidas(List<Combinacion> listaCombinacionesValidas) {
        combinacionesValidas.clear();
        combinacionesValidas.addAll(listaCombinacionesValidas);
    }

    static class DropDownSpinnerViewHolder {
        TextView tvValorAtributoProducto, tvStockCombinacionProducto;
    }
}
