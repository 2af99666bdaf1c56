/*
 * Binds orders to the rows of the order history shown by HistoricoPedidosActivity. Each bind fills
 * the order number, date, time, line count, product count and total, and hides the customer block
 * when the activity reports a customer history. It then styles the row, the state label, the icons
 * and the counts by order state. Styling has two modes, chosen by whether
 * Common.empleadoSeleccionado is null. When it is null, the state's own name and color and black
 * icons are used. Otherwise the state id is compared with the pending, confirmed and cancelled ids
 * saved in the "SymPrestapp" preferences to pick app strings and colors, falling back to the
 * state's own values. Tapping a row stores the order in Common.pedidoSeleccionado and opens
 * DetallePedidoActivity.
 */
package com.app.sdi.prestashopapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.DetallePedidoActivity;
import com.app.sdi.prestashopapp.activities.HistoricoPedidosActivity;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.pedido.EstadoPedido;
import com.app.sdi.prestashopapp.models.pedido.Pedido;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.List;

public class PedidosAdapter extends RecyclerView.Adapter<PedidosAdapter.ViewHolder> {
    private HistoricoPedidosActivity activity;
    private List<Pedido> pedidos;

    /**
     * The order list is kept by reference, not copied.
     */
    public PedidosAdapter(List<Pedido> pedidos, HistoricoPedidosActivity activity) {
        this.activity = activity;
        this.pedidos = pedidos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pedido, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // getItemCount already returns 0 for an empty list, so this only repeats that check.
        if (pedidos.size() > 0) {
            // A customer's own history hides the customer block. Any other history shows the
            // customer's full name.
            if (!activity.isHistCliente()) {
                holder.tvCliente.setText(pedidos.get(position).getCliente().getNombreCompleto());
            } else {
                holder.layoutCliente.setVisibility(View.GONE);
            }

            holder.setColorBackgroundPedido(pedidos.get(position).getEstado(), activity);
            // Shows, for example, "Pedido 57" for an order whose id is 57.
            holder.tvNumPedido.setText(String.format("Pedido %s", pedidos.get(position).getId()));
            holder.tvFecha.setText(pedidos.get(position).getFecha());
            holder.tvHora.setText(pedidos.get(position).getHora());

            // Estado
            holder.mostrarNombreEstadoPedido(holder.obtenerNombreEstadoPedido(pedidos.get(position).getEstado(), activity));
            // The text color set next is derived from this same background color, so the two stay
            // matched.
            holder.setColorBackgroundNombreEstadoPedido(holder.obtenerColorBackgroundNombreEstadoPedido(pedidos.get(position).getEstado(), activity));
            holder.setColorTextoNombreEstadoPedido(holder.obtenerColorTextoNombreEstadoPedido(pedidos.get(position).getEstado(), activity));

            // Líneas
            IconicsDrawable icServer = new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_list_ul).color(IconicsColor.colorInt(holder.obtenerColorIconoPorTipoUsuarioYEstadoPedido(pedidos.get(position).getEstado(), activity)));
            holder.ivLineas.setImageDrawable(icServer);
            // The count of order lines, taken from the list size. It is distinct from the product
            // count shown below.
            holder.tvLineas.setText(String.format("%s", pedidos.get(position).getLineas().size()));
            holder.tvLineas.setTextColor(holder.obtenerColorTextoPorTipoUsuarioYEstadoPedido(pedidos.get(position).getEstado(), activity));

            // Artículos
            IconicsDrawable ic_articulos = new IconicsDrawable(activity).icon(FontAwesome.Icon.faw_shopping_cart).color(IconicsColor.colorInt(holder.obtenerColorIconoPorTipoUsuarioYEstadoPedido(pedidos.get(position).getEstado(), activity)));
            holder.ivArticulos.setImageDrawable(ic_articulos);
            holder.tvArticulos.setText(String.format("%s", pedidos.get(position).getNumProductos()));
            holder.tvArticulos.setTextColor(holder.obtenerColorTextoPorTipoUsuarioYEstadoPedido(pedidos.get(position).getEstado(), activity));

            // Precio
            holder.tvPrecio.setText(Common.getFormattedMoneyValue(pedidos.get(position).getPrecioTotal(),2));

            // The order handed over is the one at the position captured at bind time.
            holder.layoutPedido.setOnClickListener(view -> {
                // DetallePedidoActivity gets the order through this static field, because the
                // intent carries no extras.
                Common.pedidoSeleccionado = pedidos.get(position); // Guardar el pedido elegido

                Intent intent = new Intent(activity, DetallePedidoActivity.class);
                // Started for a result with request code 1, so the history activity is notified
                // when the detail screen closes.
                activity.startActivityForResult(intent, 1);
            });
        }
    }

    @Override
    public int getItemCount() {
        return (pedidos == null) ? 0 : pedidos.size();
    }

    /**
     * Holds the row views and works out the state-dependent styling. Every styling helper reads
     * the saved state ids from the "SymPrestapp" preferences.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layoutPedido;
        private LinearLayout layoutCliente;
        private final TextView tvCliente;
        private final TextView tvNumPedido;
        private final TextView tvFecha;
        private final TextView tvHora;
        private final TextView tvEstado;
        private final ImageView ivLineas;
        private final TextView tvLineas;
        private final ImageView ivArticulos;
        private final TextView tvArticulos;
        private final TextView tvPrecio;

        private ViewHolder(View itemView) {
            super(itemView);
            layoutPedido = itemView.findViewById(R.id.layoutPedido);
            layoutCliente = itemView.findViewById(R.id.layoutCliente);
            tvCliente = itemView.findViewById(R.id.tvCliente);
            tvNumPedido = itemView.findViewById(R.id.tvNumPedido);
            tvFecha = itemView.findViewById(R.id.tvFecha);
            tvHora = itemView.findViewById(R.id.tvHora);
            tvEstado = itemView.findViewById(R.id.tvEstado);
            ivLineas = itemView.findViewById(R.id.ivLineas);
            tvLineas = itemView.findViewById(R.id.tvLineas);
            ivArticulos = itemView.findViewById(R.id.ivArticulos);
            tvArticulos = itemView.findViewById(R.id.tvArticulos);
            tvPrecio = itemView.findViewById(R.id.tvPrecio);
        }

        private void mostrarNombreEstadoPedido(String nombre) {
            tvEstado.setText(nombre);
        }

        /**
         * Example: with an employee selected, a state whose id equals the saved
         * "idEstadoPedidoPendiente" gets the estado_pedido_pendiente string. A state matching none
         * of the saved ids keeps its own name.
         */
        private String obtenerNombreEstadoPedido(EstadoPedido estadoPedido, Context context) {
            SharedPreferences sp = context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

            String nombreEstado = "";
            if (Common.empleadoSeleccionado == null) {
                nombreEstado = estadoPedido.getNombre();
            } else {
                // The three ids are checked in order (pending, confirmed, cancelled), and the
                // first match wins.
                if (estadoPedido.getId() == sp.getInt("idEstadoPedidoPendiente", 0)) {
                    nombreEstado = context.getString(R.string.estado_pedido_pendiente);
                } else {
                    if (estadoPedido.getId() == sp.getInt("idEstadoPedidoConfirmado", 0)) {
                        nombreEstado = context.getString(R.string.estado_pedido_confirmado);
                    } else {
                        if (estadoPedido.getId() == sp.getInt("idEstadoPedidoCancelado", 0)) {
                            nombreEstado = context.getString(R.string.estado_pedido_cancelado);
                        } else {
                            nombreEstado = estadoPedido.getNombre();
                        }
                    }
                }
            }

            return nombreEstado;
        }

        /**
         * The tvEstado background must be a GradientDrawable, or this cast throws
         * ClassCastException.
         */
        private void setColorBackgroundNombreEstadoPedido(int color) {
            GradientDrawable gradientDrawable = (GradientDrawable) tvEstado.getBackground();
            gradientDrawable.setColor(color);
        }

        private int obtenerColorBackgroundNombreEstadoPedido(EstadoPedido estadoPedido, Context context) {
            int color = 0;

            SharedPreferences sp = context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

            if (Common.empleadoSeleccionado == null) {
                // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" strings and throws
                // IllegalArgumentException for anything it cannot parse.
                color = Color.parseColor(estadoPedido.getColor());
            } else {
                if (estadoPedido.getId() == sp.getInt("idEstadoPedidoPendiente", 0)) {
                    color = ContextCompat.getColor(context, R.color.background_nombre_estado_pedido_pendiente);
                } else {
                    if (estadoPedido.getId() == sp.getInt("idEstadoPedidoConfirmado", 0)) {
                        color = ContextCompat.getColor(context, R.color.background_nombre_estado_pedido_confirmado);
                    } else {
                        if (estadoPedido.getId() == sp.getInt("idEstadoPedidoCancelado", 0)) {
                            color = ContextCompat.getColor(context, R.color.background_nombre_estado_pedido_cancelado);
                        } else {
                            color = Color.parseColor(estadoPedido.getColor());
                        }
                    }
                }
            }

            return color;
        }

        private void setColorTextoNombreEstadoPedido(int color) {
            tvEstado.setTextColor(color);
        }

        private int obtenerColorTextoNombreEstadoPedido(EstadoPedido estadoPedido, Context context) {
            // Looks the background color up again and lets Common.getColorContraste pick a text
            // color that stays readable on it.
            int colorTexto = Common.getColorContraste(obtenerColorBackgroundNombreEstadoPedido(estadoPedido, context), context);

            return colorTexto;
        }

        /**
         * Gives black in customer mode, and a per-state icon color in employee mode, with black
         * for states that match no saved id.
         */
        private int obtenerColorIconoPorTipoUsuarioYEstadoPedido(EstadoPedido estadoPedido, Context context) {
            int color = 0;

            SharedPreferences sp = context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

            if (Common.empleadoSeleccionado == null) {
                color = ContextCompat.getColor(context, R.color.black);
            } else {
                if (estadoPedido.getId() == sp.getInt("idEstadoPedidoPendiente", 0)) {
                    color = ContextCompat.getColor(context, R.color.icono_estado_pedido_pendiente);
                } else {
                    if (estadoPedido.getId() == sp.getInt("idEstadoPedidoConfirmado", 0)) {
                        color = ContextCompat.getColor(context, R.color.icono_estado_pedido_confirmado);
                    } else {
                        if (estadoPedido.getId() == sp.getInt("idEstadoPedidoCancelado", 0)) {
                            color = ContextCompat.getColor(context, R.color.icono_estado_pedido_cancelado);
                        } else {
                            color = ContextCompat.getColor(context, R.color.black);
                        }
                    }
                }
            }

            return color;
        }

        /**
         * Uses the same mapping and the same color resources as the icon color, so each count is
         * tinted like its icon.
         */
        private int obtenerColorTextoPorTipoUsuarioYEstadoPedido(EstadoPedido estadoPedido, Context context) {
            int color = 0;

            SharedPreferences sp = context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

            if (Common.empleadoSeleccionado == null) {
                color = ContextCompat.getColor(context, R.color.black);
            } else {
                if (estadoPedido.getId() == sp.getInt("idEstadoPedidoPendiente", 0)) {
                    color = ContextCompat.getColor(context, R.color.icono_estado_pedido_pendiente);
                } else {
                    if (estadoPedido.getId() == sp.getInt("idEstadoPedidoConfirmado", 0)) {
                        color = ContextCompat.getColor(context, R.color.icono_estado_pedido_confirmado);
                    } else {
                        if (estadoPedido.getId() == sp.getInt("idEstadoPedidoCancelado", 0)) {
                            color = ContextCompat.getColor(context, R.color.icono_estado_pedido_cancelado);
                        } else {
                            color = ContextCompat.getColor(context, R.color.black);
                        }
                    }
                }
            }

            return color;
        }

        /**
         * In customer mode the background_pedido drawable is used as is. In employee mode it is
         * tinted by state, with white for states that match no saved id.
         */
        private void setColorBackgroundPedido(EstadoPedido estadoPedido, Context context) {
            SharedPreferences sp = context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

            if (Common.empleadoSeleccionado == null) {
                layoutPedido.setBackground(ResourcesCompat.getDrawable(context.getResources(), R.drawable.background_pedido, null));
            } else {
                int color;
                if (estadoPedido.getId() == sp.getInt("idEstadoPedidoPendiente", 0)) {
                    color = ContextCompat.getColor(context, R.color.background_pedido_estado_pendiente);
                } else {
                    if (estadoPedido.getId() == sp.getInt("idEstadoPedidoConfirmado", 0)) {
                        color = ContextCompat.getColor(context, R.color.background_pedido_estado_confirmado);
                    } else {
                        if (estadoPedido.getId() == sp.getInt("idEstadoPedidoCancelado", 0)) {
                            color = ContextCompat.getColor(context, R.color.background_pedido_estado_cancelado);
                        } else {
                            color = ContextCompat.getColor(context, R.color.white);
                        }
                    }
                }

                Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.background_pedido, null);
                // When the drawable cannot be loaded, the row keeps whatever background it already
                // had.
                if (drawable != null) {
                    drawable.setTint(color);
                    layoutPedido.setBackground(drawable);
                }
            }
        }
    }
}
