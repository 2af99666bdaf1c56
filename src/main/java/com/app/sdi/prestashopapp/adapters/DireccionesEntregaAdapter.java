/*
 * Shows the customer's delivery addresses as rows and tracks the chosen one through
 * posicionItemSeleccionado. On the first binds the choice is restored from the id saved under
 * idDireccionEntregaElegida in the SymPrestapp preferences. A row click saves the new id, stores
 * the address in Common.clienteSeleccionado and rebinds every row so the highlight moves. Each
 * choice then goes through comprobarElegirMismaDireccionFacturacion, which may also set it as the
 * billing address. The hosting activity must implement OnAdapterDireccionInteractionListener,
 * because onCreateViewHolder casts the view's context to it and fills activity and sp before any
 * bind uses them.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.interfaces.OnAdapterDireccionInteractionListener;
import com.app.sdi.prestashopapp.models.Direccion;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayList;
import java.util.List;

public class DireccionesEntregaAdapter extends RecyclerView.Adapter<DireccionesEntregaAdapter.ViewHolder> {
    private Activity activity;
    private SharedPreferences sp;
    private List<Direccion> direcciones;
    /**
     * The hosting activity itself, cast from the view context; it reports whether the same-address
     * checkbox is ticked and applies the billing copy.
     */
    private OnAdapterDireccionInteractionListener listener;

    /**
     * Adapter index of the highlighted row; -1 means nothing is chosen yet. It is set by the
     * saved-id restore in onBindViewHolder, by a row click and by seleccionarDireccionEntrega.
     */
    private int posicionItemSeleccionado = -1;

    /**
     * Counts binds that took part in restoring the saved choice. The restore check runs while this
     * is at most the list size, so with 3 addresses it runs on at most four binds (counter 0 to
     * 3).
     */
    private int contadorNumDireccionesRenderizadas = 0;
    /**
     * Becomes true once the saved id has matched a row, or the list has one address, which ends
     * the restore search.
     */
    private boolean direccionSeleccionadaEncontrada = false;

    public DireccionesEntregaAdapter() {
        direcciones = new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_direccion, parent, false);
        activity = (Activity)view.getContext();
        sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        listener = (OnAdapterDireccionInteractionListener) view.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Reads the row by getAdapterPosition, the same index the selection and click handlers
        // compare against.
        final Direccion direccion = direcciones.get(holder.getAdapterPosition());
        holder.nombreCliente.setText(String.format("%s %s", direccion.getFirstname(), direccion.getLastname()));
        holder.postcode.setText(direccion.getPostcode());
        holder.address.setText(direccion.getCalle());
        holder.city.setText(direccion.getCity());

        setIconoVerEditarDireccion(holder.ivVerEditarDireccion); // Si tienen permiso se muestra un lápiz si no un ojo

        // Si solo hay 1 dirección
        if(direcciones.size() == 1) {
            // A single address is chosen on every bind, whatever id is saved, and is written to
            // the customer each time.
            posicionItemSeleccionado = 0;
            contadorNumDireccionesRenderizadas++;
            direccionSeleccionadaEncontrada = true;

            marcarDireccionSeleccionada(holder);

            Common.clienteSeleccionado.setDireccionEntregaElegida(direccion);
            comprobarElegirMismaDireccionFacturacion(direccion);
        }
        // Si hay más de una dirección
        else
        {
            int idGuardado = sp.getInt("idDireccionEntregaElegida", -1);
            // Restore step: the first bound row whose id equals the saved one becomes selected and
            // is written to the customer, and the billing address is checked too.
            if(!direccionSeleccionadaEncontrada && contadorNumDireccionesRenderizadas <= direcciones.size()) {
                if(direccion.getId() == idGuardado) {
                    posicionItemSeleccionado = holder.getAdapterPosition();
                    Common.clienteSeleccionado.setDireccionEntregaElegida(direccion);
                    direccionSeleccionadaEncontrada = true;
                    comprobarElegirMismaDireccionFacturacion(direccion);
                }
                contadorNumDireccionesRenderizadas++;
            }

            // Every bind repaints the background, since recycled views keep the previous row's
            // highlight.
            if(posicionItemSeleccionado == holder.getAdapterPosition())
                marcarDireccionSeleccionada(holder);
            else
                holder.layoutAddress.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_no_seleccionado_recyclerview));
        }

        // Click en el icono del ojo o el lápiz
        holder.ivVerEditarDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AnadirEditarDireccionActivity.class);
                Gson gson = new Gson();
                // The address travels as JSON under address, and the mode extra marks it as a
                // delivery address; request code 2 comes back to the activity's onActivityResult.
                String jsonAddress = gson.toJson(direcciones.get(holder.getAdapterPosition()));
                intent.putExtra("address", jsonAddress);
                intent.putExtra("modoEdicionDireccion", ElegirDireccionActivity.ModoEdicionDireccion.EDICION_DIRECCION_ENTREGA);
                activity.startActivityForResult(intent, 2);
            }
        });

        // Click en la dirección
        holder.layoutAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int positionAux = holder.getAdapterPosition();
                // Clicking the row that is already selected does nothing.
                if(posicionItemSeleccionado != positionAux) // Si la posición donde se hizo click no coincide con la posición del último item seleccionado
                {
                    // Guardamos el id en el SP
                    SharedPreferences.Editor editor = sp.edit();
                    // The id is saved so a later restore on bind selects the same address.
                    editor.putInt("idDireccionEntregaElegida", direcciones.get(positionAux).getId());
                    editor.apply();

                    Common.clienteSeleccionado.setDireccionEntregaElegida(direccion);
                    posicionItemSeleccionado = positionAux;
                    // Rebinding every row clears the old highlight and draws the new one from
                    // posicionItemSeleccionado.
                    notifyDataSetChanged(); // Notificamos los cambios para que se ejecute de nuevo onBindViewHolder

                    comprobarElegirMismaDireccionFacturacion(direccion);
                }
            }
        });
    }

    /**
     * Applies the selected background, then casts it to GradientDrawable to add a 2-pixel border
     * in color3, so that drawable resource must be a shape drawable.
     */
    private void marcarDireccionSeleccionada(ViewHolder holder) {
        holder.layoutAddress.setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_seleccionado_recyclerview));
        GradientDrawable drawable = (GradientDrawable) holder.layoutAddress.getBackground();
        drawable.setStroke(2, Color.parseColor(sp.getString("color3", "")));
    }

    /**
     * When both address lists are shown and the listener reports the same-address checkbox ticked,
     * the listener copies the delivery address to billing; when the billing list is hidden, the
     * delivery address becomes the billing address directly; otherwise billing is left unchanged.
     */
    private void comprobarElegirMismaDireccionFacturacion(Direccion direccion) {
        if(ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp) && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp) && listener.estaMarcadoCheckBoxMismaDireccionEntregaFacturacion())
            listener.seleccionarMismaDireccionFacturacionQueEntrega(direccion);
        else if (!ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) // Si no está configurado en el middleware que el cliente pueda seleccionar la dirección de facturación => Se tomará la misma dirección que la de entrega
            Common.clienteSeleccionado.setDireccionFacturacionElegida(direccion);
    }

    /**
     * Shows an edit pencil when editing addresses is allowed, otherwise an eye for viewing only,
     * both 28 dp and tinted with color3.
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
     * Returns the list the adapter renders, not a copy.
     */
    public List<Direccion> getDirecciones() {
        return direcciones;
    }

    /**
     * Refills the existing list in place, so getDirecciones keeps pointing at the rendered list;
     * it does not notify, so the caller must.
     */
    public void setDirecciones(List<Direccion> direcciones) {
        if (this.direcciones != null)
        {
            this.direcciones.clear();
            this.direcciones.addAll(direcciones);
        }
        else
        {
            this.direcciones = new ArrayList<>();
        }
    }

    /**
     * Caches the views of one item_direccion row so binds avoid repeated lookups.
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
     * Moves the highlight to the address with the given id by a linear search, falling back to the
     * first row when no id matches; only the highlight changes, and neither the preferences nor
     * Common.clienteSeleccionado are written.
     */
    public void seleccionarDireccionEntrega(int idDireccionEntregaElegida) {
        int posicion = 0;

        for(int i = 0; i < direcciones.size(); i++) {
            if(direcciones.get(i).getId() == idDireccionEntregaElegida) {
                posicion = i;
                break;
            }
        }

        posicionItemSeleccionado = posicion;
        notifyDataSetChanged();
    }
}
