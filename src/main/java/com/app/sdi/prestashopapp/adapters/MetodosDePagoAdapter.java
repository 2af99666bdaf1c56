/*
 * Shows the payment methods in a RecyclerView and keeps one row highlighted as the chosen method.
 * Each bind sets the name and icon, may restore the highlight from the id saved under
 * "idMetodoDePagoElegido" in the "SymPrestapp" preferences, and paints the row background. A
 * highlighted row also pushes its method to the hosting activity. A click on another row saves its
 * id, reports it to the activity, moves posicionItemSeleccionado and rebinds every row. The
 * Activity passed in must be an ElegirMetodoDePagoActivity, because both the confirmation path and
 * the click path cast it to that type.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.ElegirMetodoDePagoActivity;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.models.metodospago.MetodoDePago;

import java.util.ArrayList;
import java.util.List;

public class MetodosDePagoAdapter extends RecyclerView.Adapter<MetodosDePagoAdapter.MyViewHolder> {

    /**
     * Filled only through setMetodosDePago, which refills this same list instance.
     */
    private List<MetodoDePago> metodosDePago;
    private final Activity activity;
    /**
     * Adapter position of the highlighted row. It starts at -1, so no row is highlighted until the
     * saved id matches a row or the user taps one.
     */
    private int posicionItemSeleccionado = -1;
    /**
     * Counts binds since construction. Only the first metodosDePago.size() binds pick up the saved
     * selection.
     */
    private int contadorNumMetodosDePagoRenderizados;

    /**
     * Read in onBind and written in the click handler, so a choice made with one adapter instance
     * is seen by the next.
     */
    private SharedPreferences sp;

    public MetodosDePagoAdapter(Activity activity) {
        this.activity = activity;

        sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

        metodosDePago = new ArrayList<>();
        contadorNumMetodosDePagoRenderizados = 0;
    }

    @Override
    public MetodosDePagoAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate item layout from xml
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_metodo_pago, parent, false);
        return new MetodosDePagoAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MetodosDePagoAdapter.MyViewHolder holder, int position) {
        // bind data to ViewHolder
        onBind(holder);
        // Runs on every bind, so a recycled holder's old listener is replaced by one bound to its
        // current row.
        gestionarOnClickItemMetodoPago(holder);
    }

    private void onBind(final MetodosDePagoAdapter.MyViewHolder holder) {
        // bind data to item views
        MetodoDePago metodoDePago = metodosDePago.get(holder.getAdapterPosition());
        // -1 is the default when no method has been saved yet.
        int idMetodoDePagoElegido = sp.getInt("idMetodoDePagoElegido", -1);

        contadorNumMetodosDePagoRenderizados++;

        holder.tvNombreMetodoDePago.setText(metodoDePago.getNombreAMostrar());

        // For the Deor store, a method whose getIdEstadoPedidoPagoOK is 2 shows the
        // pago_con_tarjeta string in place of its own name.
        if (ConfiguracionTiendaPrestashop.esTiendaDeor() && metodoDePago.getIdEstadoPedidoPagoOK() == 2) { // Tarjeta
            holder.tvNombreMetodoDePago.setText(activity.getString(R.string.pago_con_tarjeta));
        }

        holder.ivIconoMetodoDePago.setImageDrawable(obtenerIconoMetodoDePago(metodoDePago));

        // Restores the highlight from the saved id, so an earlier choice survives a new
        // adapter. With 3 methods, only binds 1 to 3 do this; from the fourth bind on (for
        // example after notifyDataSetChanged) the user's own choice is kept.
        if (contadorNumMetodosDePagoRenderizados <= metodosDePago.size() && metodoDePago.getId() == idMetodoDePagoElegido) {
            posicionItemSeleccionado = holder.getAdapterPosition();
        }

        marcarMetodoDePago(holder.lyRootItemMetodoPago, holder.getAdapterPosition());
    }

    /**
     * Maps the method's TipoPago to a drawable. A type not handled here gives null, and
     * setImageDrawable(null) leaves the icon empty.
     */
    private Drawable obtenerIconoMetodoDePago(MetodoDePago metodoDePago) {
        MetodoDePago.TipoPago tipoPago = metodoDePago.getTipoPagoSegunModuloPago();

        if (tipoPago == MetodoDePago.TipoPago.CONDICIONES_PAGO_NEGOCIADAS) {
            return ContextCompat.getDrawable(activity, R.drawable.condiciones);
        } else if (tipoPago == MetodoDePago.TipoPago.TRANSFERENCIA_BANCARIA) {
            return ContextCompat.getDrawable(activity, R.drawable.ic_account_balance_gray_24dp);
        } else if (tipoPago == MetodoDePago.TipoPago.PAYPAL) {
            return ContextCompat.getDrawable(activity, R.drawable.paypal);
        } else if (tipoPago == MetodoDePago.TipoPago.LORLAVAN) {
            return ContextCompat.getDrawable(activity, R.drawable.credito);
        } else if (tipoPago == MetodoDePago.TipoPago.CONTRAREEMBOLSO) {
            return ContextCompat.getDrawable(activity, R.drawable.ic_euro_symbol_black_24dp);
        } else if (tipoPago == MetodoDePago.TipoPago.RECIBO_BANCARIO) {
            return ContextCompat.getDrawable(activity, R.drawable.ic_cheque);
        } else if (tipoPago == MetodoDePago.TipoPago.CONTRAREEMBOLSO_CON_COMISION) {
            return ContextCompat.getDrawable(activity, R.drawable.ic_coins);
        }

        return null;
    }

    private void marcarMetodoDePago(View lyRootItemMetodoPago, int adapterPosition) {
        // With a single method, that row is selected and confirmed to the activity on every bind,
        // whatever posicionItemSeleccionado held before.
        if (metodosDePago.size() == 1) { // Si hay 1 elemento solo seleccionar por defecto el que haya.
            posicionItemSeleccionado = 0;
            lyRootItemMetodoPago.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_seleccionado_recyclerview));

            confirmarSeleccionMetodoDePago(metodosDePago.get(0));
        } else {
            // Pintar el fondo si esta seleccionado
            if (posicionItemSeleccionado == adapterPosition) {
                lyRootItemMetodoPago.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_seleccionado_recyclerview));

                // Because confirmation happens during bind, the activity also learns of a
                // selection restored from preferences, without any click.
                confirmarSeleccionMetodoDePago(metodosDePago.get(posicionItemSeleccionado));
            } else {
                // Pintar el fondo si no esta seleccionado
                lyRootItemMetodoPago.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_redondeado_blanco));
            }
        }
    }

    /**
     * Makes the same two activity calls, in the same order, as the click handler: set the chosen
     * method, then check the cash-on-delivery fee.
     */
    private void confirmarSeleccionMetodoDePago(MetodoDePago metodoDePago) {
        ((ElegirMetodoDePagoActivity) activity).setMetodoDePagoElegido(metodoDePago);

        ((ElegirMetodoDePagoActivity) activity).comprobarAplicarComisionContrareembolso(metodoDePago);
    }

    private void gestionarOnClickItemMetodoPago(MetodosDePagoAdapter.MyViewHolder holder) {
        holder.lyRootItemMetodoPago.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int adapterPosition = holder.getAdapterPosition();

                // Tapping the row that is already highlighted does nothing: no save, no callback
                // and no rebind.
                if (posicionItemSeleccionado != adapterPosition) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("idMetodoDePagoElegido", metodosDePago.get(adapterPosition).getId());
                    editor.apply();

                    // Establecer metodo de pago elegido
                    ((ElegirMetodoDePagoActivity) activity).setMetodoDePagoElegido(metodosDePago.get(adapterPosition));
                    ((ElegirMetodoDePagoActivity) activity).comprobarAplicarComisionContrareembolso(metodosDePago.get(adapterPosition));

                    posicionItemSeleccionado = adapterPosition;

                    // Rebinds every row so the old row loses its highlight. The restore step in
                    // onBind runs only while the bind counter is within the list size, so past
                    // that point it does not override this choice.
                    notifyDataSetChanged();
                }
            }
        });
    }

    public void setMetodosDePago(List<MetodoDePago> metodosDePago) {
        if (this.metodosDePago == null) {
            this.metodosDePago = new ArrayList<>();
        } else {
            // The elements are copied into the adapter's own list, so later changes to the
            // caller's list are not reflected here.
            this.metodosDePago.clear();
            this.metodosDePago.addAll(metodosDePago);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return (metodosDePago == null) ? 0 : metodosDePago.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Caches the row's root layout, icon and name views, so binds and clicks can reach them
     * without further lookups.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout lyRootItemMetodoPago;
        private ImageView ivIconoMetodoDePago;
        private TextView tvNombreMetodoDePago;

        MyViewHolder(View itemView) {
            super(itemView);

            lyRootItemMetodoPago = itemView.findViewById(R.id.lyRootItemMetodoPago);
            ivIconoMetodoDePago = itemView.findViewById(R.id.ivIconoMetodoDePago);
            tvNombreMetodoDePago = itemView.findViewById(R.id.tvNombreMetodoDePago);
        }
    }
}
