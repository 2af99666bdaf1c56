/*
 * Shows the customer's billing addresses and tracks the chosen one through
 * posicionItemSeleccionado, restoring it on the first binds from the id saved under
 * idDireccionFacturacionElegida in the SymPrestapp preferences. A row click saves the new id,
 * stores the address as the customer's billing address in Common.clienteSeleccionado and rebinds
 * every row. When the middleware hides the delivery address list, a click or the single-address
 * case also makes the address the delivery address. The view/edit icon is hidden when the store
 * has a single billing address configured. activity and sp are only filled in onCreateViewHolder,
 * which runs before the binds that use them.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.AnadirEditarDireccionActivity;
import com.app.sdi.prestashopapp.activities.ElegirDireccionActivity;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.models.Direccion;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayList;
import java.util.List;

public class DireccionesFacturacionAdapter extends RecyclerView.Adapter<DireccionesFacturacionAdapter.ViewHolder> {
    private Activity activity;
    private SharedPreferences sp;
    private List<Direccion> direcciones;
    /**
     * Adapter index of the highlighted row; -1 until a row is chosen by the restore, a click or
     * seleccionarDireccionFacturacion.
     */
    private int posicionItemSeleccionado = -1;

    /**
     * Binds counted by the restore check, which runs while this is at most the list size: with 2
     * addresses, on at most three binds.
     */
    private int contadorNumDireccionesRenderizadas = 0;
    /**
     * True once the saved id matched a row or the list holds a single address; it stops the
     * restore search.
     */
    private boolean direccionSeleccionadaEncontrada = false;

    public DireccionesFacturacionAdapter() {
        direcciones = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_direccion, parent, false);
        activity = (Activity)view.getContext();
        sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Reads the row by getAdapterPosition, the same index the highlight and click handlers
        // compare against.
        final Direccion direccion = direcciones.get(holder.getAdapterPosition());

        holder.nombreCliente.setText(String.format("%s %s", direccion.getFirstname(), direccion.getLastname()));
        holder.postcode.setText(direccion.getPostcode());
        holder.address.setText(direccion.getCalle());
        holder.city.setText(direccion.getCity());

        // Visibility is set on every bind because recycled rows keep their last state.
        setVisibilidadIconoVerEditarDireccion(holder); // No se puede editar la dirección de facturación si está configurado en prestashop solo enviar la factura a 1 dirección
        setIconoVerEditarDireccion(holder.ivVerEditarDireccion);

        // Si solo hay 1 dirección la seleccionamos
        if(direcciones.size() == 1) {
            // A single address is selected on each bind and written as the billing address, and
            // may also become the delivery address; unlike the delivery list, no coloured border
            // is added.
            posicionItemSeleccionado = 0;
            contadorNumDireccionesRenderizadas++;
            direccionSeleccionadaEncontrada = true;
            holder.layoutAddress.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_seleccionado_recyclerview));

            Common.clienteSeleccionado.setDireccionFacturacionElegida(direccion);
            comprobarElegirMismaDireccionEntrega(direccion);
        }
        // Si hay más de una dirección
        else
        {
            int idGuardado = sp.getInt("idDireccionFacturacionElegida", -1);
            // Restore step: the first bound row matching the saved id becomes selected and the
            // customer's billing address; unlike a click, it does not copy it to delivery.
            if(!direccionSeleccionadaEncontrada && contadorNumDireccionesRenderizadas <= direcciones.size()) {
                if(direccion.getId() == idGuardado) {
                    posicionItemSeleccionado = holder.getAdapterPosition();
                    Common.clienteSeleccionado.setDireccionFacturacionElegida(direccion);
                    direccionSeleccionadaEncontrada = true;
                }
                contadorNumDireccionesRenderizadas++;
            }

            // Desmarcamos y marcamos en función de cual se ha seleccionado
            if(posicionItemSeleccionado == holder.getAdapterPosition())
                holder.layoutAddress.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_seleccionado_recyclerview));
            else
                holder.layoutAddress.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_no_seleccionado_recyclerview));
        }

        // Click en el icono del ojo o el lápiz
        holder.ivVerEditarDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AnadirEditarDireccionActivity.class);
                Gson gson = new Gson();
                // Passed as JSON with the billing mode so the edit screen knows which kind of
                // address it gets; request code 2 returns to the activity's onActivityResult.
                String jsonAddress = gson.toJson(direcciones.get(holder.getAdapterPosition()));
                intent.putExtra("address", jsonAddress);
                intent.putExtra("modoEdicionDireccion", ElegirDireccionActivity.ModoEdicionDireccion.EDICION_DIRECCION_FACTURACION);
                activity.startActivityForResult(intent, 2);
            }
        });

        // Click en la dirección
        holder.layoutAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int positionAux = holder.getAdapterPosition();
                if(posicionItemSeleccionado != positionAux) // Si la posición donde se hizo click no coincide con la posición del último item seleccionado
                {
                    // Guardamos el id en el SP
                    SharedPreferences.Editor editor = sp.edit();
                    // Saving the id lets a later restore on bind pick this address again.
                    editor.putInt("idDireccionFacturacionElegida", direcciones.get(positionAux).getId());
                    editor.apply();

                    Common.clienteSeleccionado.setDireccionFacturacionElegida(direccion);

                    // Runs before the highlight moves, so when delivery addresses are hidden the
                    // delivery address follows this billing choice.
                    comprobarElegirMismaDireccionEntrega(direccion);

                    posicionItemSeleccionado = positionAux;
                    notifyDataSetChanged(); // Notificamos los cambios para que se ejecute de nuevo onBindViewHolder
                }
            }
        });
    }

    /**
     * Called from the single-address bind and from clicks, not from the restore step.
     */
    private void comprobarElegirMismaDireccionEntrega(Direccion direccion) {
        // Si la dirección de entrega está desactivada en el middleware => La dirección de entrega y facturación coinciden
        if(!ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp))
            Common.clienteSeleccionado.setDireccionEntregaElegida(direccion);
    }

    private void setVisibilidadIconoVerEditarDireccion(@NonNull ViewHolder holder) {
        if(ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE))) // Con la dirección de facturación única activada no se puede editar
            holder.ivVerEditarDireccion.setVisibility(View.GONE);
        else // Comportamiento por defecto: se puede ver o editar
            holder.ivVerEditarDireccion.setVisibility(View.VISIBLE);
    }

    /**
     * Pencil when address editing is allowed, eye otherwise, 28 dp and tinted with color3;
     * Color.parseColor needs a valid colour string stored under color3.
     */
    private void setIconoVerEditarDireccion(ImageView ivVerEditarDireccion)
    {
        int colorIcono = Color.parseColor(sp.getString("color3", ""));

        // Mostrar el icono que toca en función de los permisos
        ivVerEditarDireccion.setImageDrawable(ParametrosTiendaEnMiddleware.esPermitidoEditarDirecciones(sp) ?
                new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_edit1).size(IconicsSize.dp(28)).color(IconicsColor.colorInt(colorIcono)) :
                new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_eye1).size(IconicsSize.dp(28)).color(IconicsColor.colorInt(colorIcono)));
    }

    @Override
    public int getItemCount() {
        return direcciones.size();
    }

    /**
     * Returns the rendered list itself, not a copy.
     */
    public List<Direccion> getDirecciones() {
        return direcciones;
    }

    /**
     * Refills the existing list in place and does not notify; the caller must call a notify method
     * afterwards.
     */
    public void setDirecciones(List<Direccion> listaDirecciones) {
        if (this.direcciones != null)
        {
            this.direcciones.clear();
            this.direcciones.addAll(listaDirecciones);
        }
        else
        {
            this.direcciones = new ArrayList<>();
        }
    }

    /**
     * Holds the views of one item_direccion row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView nombreCliente;
        TextView postcode;
        TextView address;
        TextView city;
        ImageView ivVerEditarDireccion;
        LinearLayout layoutAddress;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;

            nombreCliente = mView.findViewById(R.id.nombreCliente);
            postcode = mView.findViewById(R.id.postcode);
            address = mView.findViewById(R.id.address);
            city = mView.findViewById(R.id.city);
            ivVerEditarDireccion = mView.findViewById(R.id.ivVerEditarDireccion);
            layoutAddress = mView.findViewById(R.id.layoutAddress);
        }
    }

    /**
     * Linear search for the id; with no match the first row is highlighted. Only the highlight
     * moves, and the preferences and Common.clienteSeleccionado stay as they were.
     */
    public void seleccionarDireccionFacturacion(int id) {
        int posicion = 0;

        for(int i = 0; i < direcciones.size(); i++) {
            if(direcciones.get(i).getId() == id) {
                posicion = i;
                break;
            }
        }

        posicionItemSeleccionado = posicion;
        notifyDataSetChanged();
    }
}
