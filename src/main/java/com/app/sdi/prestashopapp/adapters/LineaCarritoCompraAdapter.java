/*
 * Shows the lines of the shopping cart in a RecyclerView and lets the user change each line's
 * quantity, open the product sheet or remove the line. Each row loads its image with Glide,
 * falling back to a generic drawable, and shows the name, the tax-adjusted price, the quantity and
 * up to two combination values. Quantity changes go through CarritoCompraUtils and the local stock
 * and limit checks, and then update the line's price. After any change, the cart counter and total
 * views handed in by the host activity are refreshed from the shared cart state in Common.
 * Removing the last line clears the order and closes the activity.
 */
package com.app.sdi.prestashopapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.FichaProductoActivity;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class LineaCarritoCompraAdapter extends RecyclerView.Adapter<LineaCarritoCompraAdapter.ViewHolder> {

    /**
     * Host activity, used for resources, toasts, dialogs and starting the product sheet; removing
     * the last line finishes it.
     */
    public Activity activity;
    private List<LineaCarritoCompra> lineasCarrito;
    /**
     * Views owned by the host screen: the cart badge and the cart total, rewritten after every
     * quantity change or removal.
     */
    private TextView contadorCart;
    private TextView tvTotalProductos;
    /**
     * Preferences file "SymPrestapp", read for the price colour, the multiples-of-units switch and
     * the store's stock setting.
     */
    private SharedPreferences sp;

    public LineaCarritoCompraAdapter(List<LineaCarritoCompra> lineasCarrito, final Activity activity, TextView contadorCart, TextView tvTotalProductos) {
        this.activity = activity;
        this.lineasCarrito = lineasCarrito;
        this.contadorCart = contadorCart;
        this.tvTotalProductos = tvTotalProductos;
        this.sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
    }

    @Override
    public LineaCarritoCompraAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_linea_carrito, parent, false);
        return new LineaCarritoCompraAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final LineaCarritoCompraAdapter.ViewHolder holder, final int position) {

        // The holder's current adapter position is read, which the click handlers also rely on to
        // find their line.
        final LineaCarritoCompra lineaCarritoCompra = lineasCarrito.get(holder.getAdapterPosition());

        String urlImagen = lineaCarritoCompra.getProducto().getImagenPorDefecto();

        // A combination image is used only when the chosen combination has a non-empty URL;
        // otherwise the product's default image stays.
        if(lineaCarritoCompra.getCombinacionElegida()!=null && !lineaCarritoCompra.getCombinacionElegida().getUrlImagen().equals("")){
            urlImagen = lineaCarritoCompra.getCombinacionElegida().getUrlImagen();
        }

        // The loading GIF is shown as a thumbnail until the real image cross-fades in. On failure
        // the listener sets the generic product drawable itself and returns true, so Glide does no
        // further failure handling. Returning false on success lets Glide put the image into the
        // view.
        Glide.with(activity.getApplicationContext())
                .load(urlImagen)
                .thumbnail(Glide.with(activity.getApplicationContext()).load(R.drawable.gif_carga))
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.producto_generico);
                        holder.ivImagenProducto.setImageDrawable(drawable);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(holder.ivImagenProducto);

        holder.tvNombreProducto.setText(lineaCarritoCompra.getProducto().getNombre());

        // The line's stored price is passed through the tax display rule of the selected client
        // and formatted with two decimals.
        holder.tvPrecioProducto.setText(Common.getFormattedMoneyValue(lineaCarritoCompra.getProducto().getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado, lineaCarritoCompra.getPrice()), 2));
        holder.tvPrecioProducto.setTextColor(Color.parseColor(sp.getString("color4", "")));

        holder.etCantProducto.setText(String.valueOf(lineaCarritoCompra.getEntregados()));

        if(lineaCarritoCompra.getCombinacionElegida()!=null){

            String combinacion1 = "";
            String combinacion2 = "";

            // With two or more items, the first two selected values fill both fields; a third item
            // or more is never shown. With a single item, its value goes into the second field and
            // the first field is left empty.
            if(lineaCarritoCompra.getCombinacionElegida().getItems().size()>1){

                combinacion1 = lineaCarritoCompra.getCombinacionElegida().getItemsSelected().get(0).getValorAtributo().getValor();
                combinacion2 = lineaCarritoCompra.getCombinacionElegida().getItemsSelected().get(1).getValorAtributo().getValor();
            }else{

                holder.tvCombinacion1LineaCarrito.setVisibility(View.GONE);

                combinacion2 = lineaCarritoCompra.getCombinacionElegida().getItemsSelected().get(0).getValorAtributo().getValor();
            }

            holder.tvCombinacion1LineaCarrito.setText(combinacion1);
            holder.tvCombinacion2LineaCarrito.setText(combinacion2);

            holder.tvCombinacion1LineaCarrito.setVisibility(View.VISIBLE);
            holder.tvCombinacion2LineaCarrito.setVisibility(View.VISIBLE);
        }else{
            holder.tvCombinacion1LineaCarrito.setVisibility(View.GONE);
            holder.tvCombinacion2LineaCarrito.setVisibility(View.GONE);
        }

        // A single secondary colour tints the decrement, increment and remove icons.
        int colorSecundario = Common.getColorSecundario(activity, sp);

        holder.ivDecrementoCant.setColorFilter(colorSecundario);
        holder.ivDecrementoCant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Producto producto = lineaCarritoCompra.getProducto();
                int numUnidadesCantidadMinima = lineaCarritoCompra.getNumUnidadesCantidadMinima();
                boolean usarMultiplosUnidadesDeProductos = sp.getBoolean("multiplosUnidadesDeProductos", false);

                // The current quantity is taken from the text shown in the field; when the field
                // holds no whole number, the line's own quantity is used.
                String textoCantidad = holder.etCantProducto.getText().toString();
                // The pattern allows at most nine digits, so any match fits in an int; ten digits
                // could exceed Integer.MAX_VALUE and make parseInt throw.
                int cantidadActual = textoCantidad.matches("\\d{1,9}") ? Integer.parseInt(textoCantidad) : lineaCarritoCompra.getEntregados();
                // The new quantity and the step both depend on whether quantities must move in
                // multiples of the line's minimum units.
                int cantidadDecrementada = CarritoCompraUtils.getCantidadDecrementada(usarMultiplosUnidadesDeProductos, cantidadActual, numUnidadesCantidadMinima);
                int decremento = CarritoCompraUtils.getDecremento(usarMultiplosUnidadesDeProductos, numUnidadesCantidadMinima);

                // The line changes only when CarritoCompraUtils allows the decrement; otherwise
                // the field and totals stay as they are.
                if(CarritoCompraUtils.sePuedeDecrementarLinea(activity, producto, cantidadDecrementada, numUnidadesCantidadMinima, decremento)){

                    CarritoCompraUtils.alterarCantidad(cantidadDecrementada, lineaCarritoCompra);

                    holder.etCantProducto.setText(String.valueOf(cantidadDecrementada));
                    // After a decrement, the row price uses the product's current price, not the
                    // line's stored price.
                    holder.tvPrecioProducto.setText(Common.getFormattedMoneyValue(lineaCarritoCompra.getProducto().getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado, lineaCarritoCompra.getProducto().getPrecio()), 2));
                    // The total is recomputed from the whole cart, not only from this row.
                    tvTotalProductos.setText(Common.getFormattedMoneyValue(CarritoCompraUtils.getPrecioCarritoAMostrarSegunImpuestos(Common.clienteSeleccionado), 2));

                    Common.actualizarIconCart(contadorCart);
                }
            }
        });

        holder.ivIncrementoCant.setColorFilter(colorSecundario);
        holder.ivIncrementoCant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The line is fetched again at the holder's current position, so the click acts on
                // the line the row is showing when tapped.
                LineaCarritoCompra lineaCarritoCompra = lineasCarrito.get(holder.getAdapterPosition());

                boolean sePuedeSumar = false;

                // Example: 6 units with a minimum of 3 become 9 with a step of 3 when multiples
                // are on, and 7 with a step of 1 when they are off.
                int cantidadActual = lineaCarritoCompra.getEntregados();
                int incremento = lineaCarritoCompra.getNumUnidadesCantidadMinima();

                if(sp.getBoolean("multiplosUnidadesDeProductos", false)){

                    cantidadActual += incremento;
                }else {

                    cantidadActual++;
                    incremento = 1;
                }

                Producto producto = lineaCarritoCompra.getProducto();
                Combinacion combinacionElegida = lineaCarritoCompra.getCombinacionElegida();

                // Stock is checked first; when there is enough, the quantity limits are checked
                // for products that have limit conditions.
                if (!seImpideVentaPorFaltaStock(lineaCarritoCompra, cantidadActual) && lineaCarritoCompra.getProducto().tieneCondicionesLimitesCantidades()){

                    if(producto.tieneCantidadMaximaUnidadesVenta()){

                        // The product maximum is checked against the units of this product across
                        // every cart line. Example: maximum 10, 9 units already in the cart and a
                        // step of 3 give 12, so the toast is shown and nothing changes.
                        int cantidadUnidadesProductoEnCarrito = CarritoCompraUtils.getNumUnidadesProductoEnCarrito(producto.getId(), Common.lineasCarrito);
                        int nuevaCantidadUnidadesProducto = incremento + cantidadUnidadesProductoEnCarrito;

                        if(nuevaCantidadUnidadesProducto>producto.getCondicionesLimitesCantidades().getCantidadMaxima()){

                            Toast.makeText(
                                    activity,
                                    activity.getResources().getQuantityString(R.plurals.cantidadMaximaUnidadesProductoSobrepasada, producto.getCondicionesLimitesCantidades().getCantidadMaxima(), producto.getCondicionesLimitesCantidades().getCantidadMaxima()),
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }else{
                            sePuedeSumar = true;
                        }
                    }else if(lineaCarritoCompra.esLineaCarritoConCombinacion() && combinacionElegida.tieneCantidadMaximaUnidadesVenta() && cantidadActual>combinacionElegida.getCondicionesLimitesCantidades().getCantidadMaxima()){

                        Toast.makeText(
                                activity,
                                activity.getResources().getQuantityString(R.plurals.cantidadMaximaUnidadesProductoSobrepasada, combinacionElegida.getCondicionesLimitesCantidades().getCantidadMaxima(), combinacionElegida.getCondicionesLimitesCantidades().getCantidadMaxima()),
                                Toast.LENGTH_SHORT)
                                .show();
                    }else{
                        sePuedeSumar = true;
                    }

                }else if(seImpideVentaPorFaltaStock(lineaCarritoCompra, cantidadActual)){

                    Toast.makeText(activity, activity.getString(R.string.sinStockSuficiente), Toast.LENGTH_LONG).show();

                }else{
                    sePuedeSumar = true;
                }

                if(sePuedeSumar) {
                    holder.etCantProducto.setText(String.valueOf(cantidadActual));
                    // The line's quantity is stored before its price is recomputed and before the
                    // cart-wide total and badge are refreshed.
                    lineaCarritoCompra.setEntregados(cantidadActual);

                    alterarCantidad(cantidadActual, lineaCarritoCompra);

                    Common.actualizarIconCart(contadorCart);
                    tvTotalProductos.setText(Common.getFormattedMoneyValue(CarritoCompraUtils.getPrecioCarritoAMostrarSegunImpuestos(Common.clienteSeleccionado), 2));

                    holder.tvPrecioProducto.setText(Common.getFormattedMoneyValue(lineaCarritoCompra.getProducto().getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado, lineaCarritoCompra.getProducto().getPrecio()), 2));
                }
            }
        });

        // Tapping the product area opens the product sheet with the product serialized to JSON by
        // Gson. With FLAG_ACTIVITY_NO_HISTORY, the sheet is not kept in the back stack once the
        // user leaves it.
        holder.lySeccionProductoLineaCarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(activity, FichaProductoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                Gson gson = new GsonBuilder().create();
                String producto = gson.toJson(lineaCarritoCompra.getProducto());

                intent.putExtra("producto", producto);

                activity.startActivity(intent);
            }
        });

        holder.ivQuitarLineaCarrito.setColorFilter(colorSecundario);
        holder.ivQuitarLineaCarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation dialog appears only when CarritoCompraUtils allows removing
                // this line. "No" has no listener and just closes the dialog.
                if(CarritoCompraUtils.sePuedeQuitarLineaCarrito(activity, lineasCarrito.get(holder.getAdapterPosition()))) {

                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.eliminarLineaPedido))
                            .setCancelable(true)
                            .setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // The line is deleted by its bind-time position, and every row
                                    // is then redrawn because the positions after it shift.
                                    CarritoCompraUtils.borrarLineaCarrito(position);

                                    notifyDataSetChanged();
                                    Common.actualizarIconCart(contadorCart);
                                    tvTotalProductos.setText(Common.getFormattedMoneyValue(CarritoCompraUtils.getPrecioCarritoAMostrarSegunImpuestos(Common.clienteSeleccionado), 2));

                                    // Once the shared cart is empty, the pending order is cleared
                                    // and the cart screen closes.
                                    if (Common.lineasCarrito.size() == 0) {
                                        Common.limpiarPedido();
                                        activity.finish();
                                    }
                                }
                            })
                            .setNegativeButton(R.string.no, null).show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {

        return lineasCarrito.size();
    }

    /**
     * For a positive quantity, the product price is recomputed for the chosen combination and that
     * quantity, then copied into the line's price. Zero or a negative quantity leaves both prices
     * untouched.
     */
    private void alterarCantidad(int cantidad, LineaCarritoCompra linea){

        if(cantidad>0) {

            linea.getProducto().actualizarPrecio(linea.getCombinacionElegida(), cantidad);
            linea.setPrice(linea.getProducto().getPrecio());
        }
    }

    /**
     * Looks up each row's views once, when the row is inflated, so binding only sets their
     * contents.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvNombreProducto;
        TextView tvCombinacion1LineaCarrito;
        TextView tvCombinacion2LineaCarrito;
        TextView tvPrecioProducto;
        EditText etCantProducto;
        ImageView ivImagenProducto;
        ImageView ivIncrementoCant;
        ImageView ivDecrementoCant;
        ImageView ivQuitarLineaCarrito;
        LinearLayout lySeccionProductoLineaCarrito;

        ViewHolder(View itemView) {
            super(itemView);

            tvNombreProducto = itemView.findViewById(R.id.nombreProducto);
            tvCombinacion2LineaCarrito = itemView.findViewById(R.id.combinacion2LineaCarrito);
            tvCombinacion1LineaCarrito = itemView.findViewById(R.id.combinacion1LineaCarrito);
            tvPrecioProducto = itemView.findViewById(R.id.precioProductoLineaCarrito);
            etCantProducto = itemView.findViewById(R.id.cantidadPro);
            ivImagenProducto = itemView.findViewById(R.id.imageProduct);
            ivIncrementoCant = itemView.findViewById(R.id.incrementoCant);
            ivDecrementoCant = itemView.findViewById(R.id.disminuirCant);
            ivQuitarLineaCarrito = itemView.findViewById(R.id.ivQuitarLineaCarrito);
            lySeccionProductoLineaCarrito = itemView.findViewById(R.id.lySeccionProductoLineaCarrito);
        }
    }

    /**
     * Returns true only when the store manages stock and the product's out-of-stock mode is
     * DENEGAR_VENTA. A product without combinations is checked against its own stock, and a line
     * with a combination against the combination's stock. Example: stock 5 and a new quantity of 6
     * give true, while 5 gives false. In every other case it returns false.
     */
    private boolean seImpideVentaPorFaltaStock(LineaCarritoCompra linea, int nuevaCantidad){

        boolean seImpideVentaPorFaltaStock = false;

        Producto producto = linea.getProducto();
        Combinacion combinacionElegida = linea.getCombinacionElegida();

        if(ConfiguracionTiendaPrestashop.esTiendaConGestionDeStockEnPrestashop(sp)){

            if(producto.getModoFueraDeStock()== Producto.ModoFueraDeStock.DENEGAR_VENTA){

                //Si el producto no tiene combinaciones, comprobamos directamente la cantidad vendida con su stock
                if(!producto.tieneCombinaciones() && nuevaCantidad>producto.getStock()){

                    seImpideVentaPorFaltaStock = true;
                }else if(linea.esLineaCarritoConCombinacion() && nuevaCantidad>combinacionElegida.getStock()){

                    seImpideVentaPorFaltaStock = true;
                }
            }
        }

        return seImpideVentaPorFaltaStock;
    }
}
