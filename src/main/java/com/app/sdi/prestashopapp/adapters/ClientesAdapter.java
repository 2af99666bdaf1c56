/*
 * Lists customers and, on a tap, loads that customer's data and opens HomeActivity. The selected
 * customer lives in the shared static field Common.clienteSeleccionado: bind uses it to draw the
 * current choice in bold, and the click handler overwrites it. The click runs three repository
 * requests in a chain, each started only from the previous success callback: addresses, then
 * favourite products, then the price display mode for the customer's default group. Each result is
 * stored on the selected customer. Only the last success opens the home screen, and any failure
 * shows the same error toast and stops the chain.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.HomeActivity;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.CallBackModoVisualizacionPrecios;
import com.app.sdi.prestashopapp.interfaces.IObtenerDireccionesCallback;
import com.app.sdi.prestashopapp.interfaces.IProductosFavoritosCallback;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.producto.ProductoFavorito;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.List;

public class ClientesAdapter extends RecyclerView.Adapter<ClientesAdapter.ViewHolder> {
    private final List<Cliente> clientes;
    final Activity activity;

    public ClientesAdapter(List<Cliente> clientes, Activity activity) {
        this.activity = activity;
        this.clientes = clientes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cliente, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Uses the holder's adapter position rather than the position argument; during a normal
        // bind both name the row being bound.
        Cliente cliente = clientes.get(holder.getAdapterPosition());
        holder.tvNombreCliente.setText(String.format("%s %s", cliente.getNombre(), cliente.getApellidos()));

        // Compared with equals against the shared selection. The semibold branch is needed because
        // a recycled row may have been drawn bold before.
        if(cliente.equals(Common.clienteSeleccionado)){
            holder.tvNombreCliente.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_bold));
        } else {
            holder.tvNombreCliente.setTypeface(ResourcesCompat.getFont(activity, R.font.montserrat_semibold));
        }

        mostrarIconoNombreCliente(holder.tvNombreCliente);
        mostrarEmailCliente(holder.tvEmailCliente, cliente.getEmail());

        holder.lyRootCliente.setOnClickListener(view -> {
            // The position is read again at click time, so the customer taken is the one in the
            // row now. The shared selection changes before any request, so after a failure it
            // still points at this customer with only the data loaded so far.
            Common.clienteSeleccionado = clientes.get(holder.getAdapterPosition());
            ClienteRepository.obtenerDireccionesCliente(Common.clienteSeleccionado.getId(),
                    activity, new IObtenerDireccionesCallback() {
                        @Override
                        public void callbackObtenerDireccionesOK(List<Direccion> direcciones) {
                            Common.clienteSeleccionado.setDirecciones(direcciones);
                            ProductoRepository.obtenerProductosFavoritos(activity, new IProductosFavoritosCallback() {
                                @Override
                                public void callbackOK(List<ProductoFavorito> lista) {
                                    Common.clienteSeleccionado.setProductosFavoritos(lista);
                                    // The default group id is passed as text, so 3 becomes "3".
                                    ClienteRepository.obtenerModoVisualizacionPrecios(activity, String.valueOf(Common.clienteSeleccionado.getIdGroupDefault()), new CallBackModoVisualizacionPrecios() {
                                        @Override
                                        public void respuestaOK(GrupoCliente grupoCliente) {
                                            Common.clienteSeleccionado.setGrupoCliente(grupoCliente);
                                            Intent iHome = new Intent(activity, HomeActivity.class);
                                            // NEW_TASK with CLEAR_TASK removes every activity
                                            // already in the task, this one included, so Home
                                            // starts as the only screen and back does not return
                                            // to the list.
                                            iHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            activity.startActivity(iHome);
                                        }

                                        @Override
                                        public void respuestaKO() {
                                            Toast.makeText(activity, R.string.error_datos_cliente, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                @Override
                                public void callbackKO() {
                                    Toast.makeText(activity, R.string.error_datos_cliente, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void callbackObtenerDireccionesKO() {
                            Toast.makeText(activity, R.string.error_datos_cliente, Toast.LENGTH_SHORT).show();
                        }
                    });
        });
    }

    private void mostrarIconoNombreCliente(TextView textView){
        // Builds a 20 dp user icon tinted with the blue colour resource, placed at the start of
        // the name.
        Drawable iconoNombre = new IconicsDrawable(activity)
                .icon(FontAwesome.Icon.faw_user_circle1)
                .size(IconicsSize.Companion.dp(20))
                .color(IconicsColor.Companion.colorInt(ContextCompat.getColor(activity, R.color.blue)));

        textView.setCompoundDrawablesWithIntrinsicBounds(iconoNombre, null, null, null);
        // 8 dp is converted to pixels for the current screen density and used as the gap between
        // icon and name.
        textView.setCompoundDrawablePadding(Common.convertirDpAPx(8f, activity));
    }

    private void mostrarEmailCliente(TextView tvEmail, String email){
        // An empty email hides the line. The explicit VISIBLE is needed because a recycled row may
        // have been hidden.
        if(!email.equalsIgnoreCase("")){
            tvEmail.setText(email);
            tvEmail.setVisibility(View.VISIBLE);
        } else {
            tvEmail.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return clientes == null ? 0 : clientes.size();
    }

    @Override
    public long getItemId(int posicion) {
        return posicion;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout lyRootCliente;
        private final TextView tvNombreCliente, tvEmailCliente;

        private ViewHolder(View itemView) {
            super(itemView);
            lyRootCliente = itemView.findViewById(R.id.lyRootClienteListadoClientes);
            tvNombreCliente = itemView.findViewById(R.id.tvNombreClienteListadoClientes);
            tvEmailCliente = itemView.findViewById(R.id.tvEmailClienteListadoClientes);
        }
    }
}
