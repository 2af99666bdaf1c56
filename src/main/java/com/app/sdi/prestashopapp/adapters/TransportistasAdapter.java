/*
 * Shows the shop's carriers as a selectable list, one row per carrier with its image, name,
 * delivery delay and shipping price, and keeps exactly one carrier marked as chosen. Rows are
 * filled in onBindViewHolder, which also picks a default carrier the first time nothing is chosen.
 * A tap on a row resets every tracked row and marks the tapped one. The chosen carrier is written
 * to SharedPreferences, to Common.clienteSeleccionado and to the Common carrier price fields, and
 * its price is shown in the shipping-cost TextView passed to the constructor.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.models.Transportista;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class TransportistasAdapter extends RecyclerView.Adapter<TransportistasAdapter.ViewHolder> {

    //region M.E.V.A.
    private SharedPreferences sp;
    /**
     * The adapter's own list; setTransportistas refills it in place, so this reference stays the
     * same.
     */
    private List<Transportista> transportistas;
    public Activity activity;
    private TextView tvImporteGastosDeEnvio;
    /**
     * Row layouts that have been marked as chosen, used to clear the old highlight when another
     * row is tapped and to tell whether a default has already been chosen.
     */
    private List<ConstraintLayout> seleccionados;
    //endregion

    public TransportistasAdapter(Activity activity, TextView tvImporteGastosDeEnvio) {
        this.activity = activity;
        // Same preferences file that stores the chosen carrier id and the theme colour read in
        // onBindViewHolder.
        sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        transportistas = new ArrayList<>();
        seleccionados = new ArrayList<>();
        // Shared label outside the list; mostrarImporteGastosDeEnvio writes the chosen carrier's
        // cost into it.
        this.tvImporteGastosDeEnvio = tvImporteGastosDeEnvio;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_transportista, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        if (getItemCount() > 0) {
            // Reads the carrier at the holder's current adapter position rather than the position
            // parameter.
            final Transportista transportista = transportistas.get(holder.getAdapterPosition());

            //Imagen del transportista
            String imagen = transportista.getImagen();
            // Rows whose carrier has no image path skip the Glide request; the path is appended to
            // Common.urlPS to form the full URL.
            if (imagen != null && !imagen.equals("")) {
                Glide
                        .with(activity.getApplicationContext())
                        .load(Common.urlPS + imagen).fitCenter()
                        .into(holder.imagenTransportista);
            }

            //Nombre transportista
            holder.nombreTransportista.setText(transportista.getNombre());

            // A recycled row keeps the look and tag of the carrier it showed before, so both are
            // set again from the carrier chosen now.
            boolean esElegido = transportista == Common.clienteSeleccionado.getTransportistaElegido();
            // Reference comparison, so only the same Transportista instance held by the customer
            // counts as chosen.
            holder.layoutTransportista.setBackground(ContextCompat.getDrawable(activity, esElegido ? R.drawable.background_item_seleccionado_recyclerview : R.drawable.background_redondeado_blanco));
            holder.layoutTransportista.setTag(esElegido ? "selected" : "noSelected");
            // The contains check stops a rebound row from being added to seleccionados twice.
            if (esElegido && !seleccionados.contains(holder.layoutTransportista)) {
                seleccionados.add(holder.layoutTransportista);
            }

            //Color icono de reloj
            DrawableCompat.setTint(ContextCompat.getDrawable(activity, R.drawable.editreloj), Color.parseColor(sp.getString("color3", "")));

            //Delay
            holder.delay.setText(transportista.getRetrasoEntrega());

            //Importe con 2 dígitos decimales
            if (transportista.esGratuito()) {
                // A free carrier shows the negotiated-conditions text for B2B shops and the
                // free-shipping text for other shops; a paid carrier shows its price before taxes
                // with 2 decimals.
                if (ParametrosTiendaEnMiddleware.esTiendaB2B(sp))
                    holder.tvImporteTransportista.setText(activity.getResources().getString(R.string.gastosEnvioCondicionesNegociadas));
                else
                    holder.tvImporteTransportista.setText(activity.getResources().getString(R.string.gastosEnvioGratuitos));
            } else {
                holder.tvImporteTransportista.setText(Common.getFormattedMoneyValue(transportista.getPrecioSinImpuestos(), 2));
            }

            //Acciones
            holder.layoutTransportista.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Si tenemos alguno seleccionado, los volvemos a dejar com no seleecionados
                    for (ConstraintLayout layoutSeleccionado : seleccionados) {
                        // Only rows still tagged selected are reset, so rows already cleared keep
                        // their state.
                        if (layoutSeleccionado.getTag().equals("selected")) {
                            layoutSeleccionado.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_redondeado_blanco));
                            layoutSeleccionado.setTag("noSelected");
                        }
                    }

                    // A tracked row was just reset to noSelected by the loop above, so tapping it
                    // selects it again.
                    if (holder.layoutTransportista.getTag().equals("noSelected")) {
                        //Almacenamos el id del transportista en Shared Preferences
                        SharedPreferences.Editor editor = sp.edit();
                        // The id is saved so the default-selection check below picks this carrier
                        // again on later binds.
                        editor.putInt("idTransportistaElegido", transportista.getId());
                        editor.apply();

                        holder.layoutTransportista.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.background_item_seleccionado_recyclerview, null));
                        holder.layoutTransportista.setTag("selected");
                        Common.clienteSeleccionado.setTransportistaElegido(transportista);
                        seleccionados.add(holder.layoutTransportista);
                        // Both prices are kept in Common; only the price before taxes is displayed
                        // here.
                        Common.priceCarrierConImpuestos = transportista.getPrecioConImpuestos();
                        Common.priceCarrierSinImpuestos = transportista.getPrecioSinImpuestos();
                        mostrarImporteGastosDeEnvio(transportista);


                    } else {
                        // Reached when the tapped row is tagged selected but is not held in
                        // seleccionados, so the loop left it as it was; it is then cleared and no
                        // carrier stays chosen.
                        holder.layoutTransportista.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_redondeado_blanco));
                        holder.layoutTransportista.setTag("noSelected");
                        Common.clienteSeleccionado.setTransportistaElegido(null);
                    }
                }
            });

            //Si ya tenemos un transportista seleccionado, establecemos dicho transportista como el seleccionado
            int idTransportista = sp.getInt("idTransportistaElegido", -1);
            // Picks a default only while nothing is chosen yet. The saved carrier wins; with no
            // saved id (-1), the row at position 0 is used. Example: no saved id, so position 0 is
            // bound first, gets chosen and fills seleccionados, and later rows skip this block.
            if (((idTransportista == -1 && holder.getAdapterPosition() == 0) || transportista.getId() == idTransportista) && seleccionados.size() == 0) {
                holder.layoutTransportista.setBackground(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.background_item_seleccionado_recyclerview, null));
                holder.layoutTransportista.setTag("selected");
                Common.clienteSeleccionado.setTransportistaElegido(transportista);
                Common.priceCarrierConImpuestos = transportista.getPrecioConImpuestos();
                Common.priceCarrierSinImpuestos = transportista.getPrecioSinImpuestos();
                seleccionados.add(holder.layoutTransportista);
                mostrarImporteGastosDeEnvio(transportista);
            }
        }
    }

    /**
     * Uses the same free, B2B and price rules as the row label, but writes to the shared
     * shipping-cost TextView.
     */
    private void mostrarImporteGastosDeEnvio(Transportista transportistaElegido) {
        if (transportistaElegido.esGratuito()) {
            if (ParametrosTiendaEnMiddleware.esTiendaB2B(sp))
                tvImporteGastosDeEnvio.setText(activity.getResources().getString(R.string.gastosEnvioCondicionesNegociadas));
            else
                tvImporteGastosDeEnvio.setText(activity.getResources().getString(R.string.gastosEnvioGratuitos));
        } else {
            tvImporteGastosDeEnvio.setText(Common.getFormattedMoneyValue(transportistaElegido.getPrecioSinImpuestos(), 2));
        }
    }

    @Override
    public int getItemCount() {
        return transportistas.size();
    }

    public List<Transportista> getTransportistas() {
        return transportistas;
    }

    /**
     * Copies the given carriers into the existing list and does not notify the RecyclerView, so
     * the caller must signal the change for rows to refresh.
     */
    public void setTransportistas(List<Transportista> transportistas) {
        if (this.transportistas == null)
            this.transportistas = new ArrayList<>();
        else {
            this.transportistas.clear();
            this.transportistas.addAll(transportistas);
        }
    }


    /**
     * Looks up the row's child views once so each bind reuses them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        //region M.E.V.A.
        ImageView imagenTransportista;
        TextView nombreTransportista;
        TextView delay;
        TextView tvImporteTransportista;
        ConstraintLayout layoutTransportista;
        //endregion

        ViewHolder(View itemView) {
            super(itemView);

            imagenTransportista = (ImageView) itemView.findViewById(R.id.imagenTransportista);
            nombreTransportista = (TextView) itemView.findViewById(R.id.nombreTransportista);
            delay = (TextView) itemView.findViewById(R.id.delay);
            tvImporteTransportista = (TextView) itemView.findViewById(R.id.tvImporteTransportista);
            layoutTransportista = (ConstraintLayout) itemView.findViewById(R.id.layoutTransportista);

        }

    }
}
