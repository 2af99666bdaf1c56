/*
 * Binds a list of products into RecyclerView rows that show the name, image, price, discount, a
 * favourite star and cart controls, and gives Glide preload requests for the same images. Each
 * bind reads colours and store mode from the shared preferences opened in the constructor. It also
 * reads and changes the shared cart lines and selected customer held in Common. Tapping a row, or
 * the cart button of a product with combinations, opens the product detail screen with the product
 * serialized to JSON. For other products, the cart and minus buttons add or remove units directly
 * and refresh the cart counter in the hosting activity.
 */
package com.app.sdi.prestashopapp.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.FichaProductoActivity;
import com.app.sdi.prestashopapp.helpers.AnimacionesHelper;
import com.app.sdi.prestashopapp.helpers.CarritoHelper;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.PrecioEspecifico;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.Collections;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.collections4.IterableUtils;

/**
 * Implements PreloadModelProvider so a Glide ListPreloader can ask, per position, for the product
 * and for an image request built with the same options used when binding.
 */
public class FichaProductoAdapter
        extends RecyclerView.Adapter<FichaProductoAdapter.ViewHolder>
        implements ListPreloader.PreloadModelProvider<Producto> {

    /**
     * Held by reference, not copied, so changes the caller makes show here once the adapter is
     * notified; rows are looked up by position in this list.
     */
    private final List<Producto> productos;
    private final RequestManager glide;
    private final Activity activity;
    /**
     * Opened once in the constructor and read on every bind, for the colour strings, the
     * catalogue-mode flag and the multiples-of-units flag.
     */
    private final SharedPreferences sp;


    public FichaProductoAdapter(List<Producto> productos, Activity activity, RequestManager glide) {
        this.activity = activity;
        this.productos = productos;
        this.glide = glide;

        sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent so its layout params apply, but not attached, because
        // RecyclerView attaches the view itself.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_producto_listado, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder itemHolder, int position) {
        final Producto producto = productos.get(itemHolder.getAdapterPosition());

        itemHolder.tvNombreProducto.setText(producto.getNombre());

        // The loading animation is shown as a thumbnail until the product image arrives, and
        // DiskCacheStrategy.ALL keeps both the fetched data and the transformed result on disk.
        glide.load(producto.getImagenPorDefecto())
                .thumbnail(glide.load(R.drawable.gif_carga))
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(
                            @Nullable GlideException e,
                            Object model,
                            Target<Drawable> target,
                            boolean isFirstResource
                    ) {
                        // Returning true marks the failure as handled, so Glide does not set its
                        // own error drawable over the generic product image placed here.
                        Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.producto_generico);
                        itemHolder.ivimagenProducto.setImageDrawable(drawable);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(
                            Drawable resource,
                            Object model,
                            Target<Drawable> target,
                            DataSource dataSource,
                            boolean isFirstResource
                    ) {
                        // Returning false lets Glide put the loaded drawable into the ImageView
                        // itself.
                        return false;
                    }
                })
                .into(itemHolder.ivimagenProducto);
        // Each stored value must be a colour string that Color.parseColor accepts, or it throws
        // IllegalArgumentException.
        itemHolder.tvDescuento.setBackgroundColor(Color.parseColor(sp.getString("color3", "")));
        itemHolder.tvPrecioProducto.setTextColor(Color.parseColor(sp.getString("color4", "")));
        itemHolder.tvPrecioAnterior.setTextColor(Color.parseColor(sp.getString("color5", "")));
        mostrarPrecioProducto(producto, itemHolder.tvPrecioProducto);
        mostrarPrecioBaseYDescuento(producto, itemHolder.tvPrecioAnterior, itemHolder.tvDescuento);

        // The product is resolved from the holder when the row is tapped, not from the position
        // captured at bind time.
        itemHolder.lyRootItemFichaProducto.setOnClickListener(v -> mostrarFichaProducto(itemHolder));

        final int idProducto = productos.get(position).getId();

        // The star starts in the state given by the selected customer's favourites for this
        // product id.
        setIconoBotonProdFavorito(itemHolder.imgStar,
                Common.clienteSeleccionado.contieneProductoFavorito(idProducto));

        // Membership is checked again at click time, and the icon changes before the repository
        // call. Removal needs the favourite record's own id, which is looked up from the product
        // id.
        itemHolder.lyStar.setOnClickListener(v -> {
            if (!Common.clienteSeleccionado.contieneProductoFavorito(idProducto)) {
                setIconoBotonProdFavorito(itemHolder.imgStar, true);
                ProductoRepository.anadirProductoFavorito(idProducto, activity);
            } else {
                setIconoBotonProdFavorito(itemHolder.imgStar, false);
                ProductoRepository.eliminarProductoFavorito(
                        Common.clienteSeleccionado.getProductoFavoritoPorIdProducto(idProducto).getId(), activity);
            }
        });

        // In catalogue mode the whole cart area is hidden and no cart listeners are set.
        if (ConfiguracionTiendaPrestashop.esTiendaEnModoCatalogo(sp)) {
            itemHolder.layoutCarrito.setVisibility(View.GONE);
        } else {
            itemHolder.layoutCarrito.setVisibility(View.VISIBLE);
            int colorIconoCarrito = Common.getColorSecundario(activity, sp);
            int colorContraste = Common.getColorContraste(colorIconoCarrito, activity);
            // Products with combinations get no minus button and no direct add. The button is
            // styled white, and icon and border turn black when the contrast colour is not white,
            // so they stay visible on the white background.
            if (productos.get(position).tieneCombinaciones()) {
                itemHolder.btnMenos.setVisibility(View.GONE);
                int COLOR_BLANCO = ContextCompat.getColor(activity, R.color.white);
                if (colorContraste != COLOR_BLANCO) {
                    // requiere oscuro
                    colorIconoCarrito = ContextCompat.getColor(activity, R.color.black);
                }
                setEstiloBotonCarrito(itemHolder.btnCarrito, COLOR_BLANCO, "\uF07A", R.string.ver_opciones, colorIconoCarrito, colorIconoCarrito);

                // Units are summed over every cart line with this product id, because more than
                // one line can carry the same product. For example, lines with 2 and 3 units give
                // 5, shown with the list glyph at icon size 12.
                int unidadesFromLineasCompra = 0;
                for (LineaCarritoCompra lineaCarrito : Common.lineasCarrito) {
                    if (producto.getId() == lineaCarrito.getProducto().getId()) {
                        unidadesFromLineasCompra += lineaCarrito.getEntregados();
                    }
                }
                if (unidadesFromLineasCompra > 0) {
                    itemHolder.btnCarrito.setIconResource("\uf0ca");
                    itemHolder.btnCarrito.setText(Integer.toString(unidadesFromLineasCompra));
                    itemHolder.btnCarrito.setFontIconSize(12);
                } else {
                    itemHolder.btnCarrito.setFontIconSize(14);
                }

                // Sends the user to the detail screen, where a combination can be picked before
                // adding.
                itemHolder.btnCarrito.setOnClickListener((v) -> mostrarFichaProducto(itemHolder));
            } else {
                // The counter is found in the hosting activity's layout, not in the row, and is
                // captured by both cart listeners.
                TextView contadorCart = activity.findViewById(R.id.contadorCart);
                // Only the first cart line with this product id is changed; if there is none, the
                // tap does nothing.
                itemHolder.btnMenos.setOnClickListener(v -> {
                    LineaCarritoCompra lc = IterableUtils.find(Common.lineasCarrito, lineaCarritoCompra -> producto.getId() == lineaCarritoCompra.getProducto().getId());
                    if (lc != null) {
                        int numUnidadesCantidadMinima = lc.getNumUnidadesCantidadMinima();
                        boolean multiplosUnidadesDeProductos = sp.getBoolean("multiplosUnidadesDeProductos", false);
                        // The current quantity is parsed from the button text. Every path that
                        // makes the minus button visible also writes the unit count into that
                        // text.
                        int entregados = Integer.parseInt(itemHolder.btnCarrito.getText().toString());
                        int cantidadDecrementada = CarritoCompraUtils.getCantidadDecrementada(multiplosUnidadesDeProductos, entregados, numUnidadesCantidadMinima);
                        int decremento = CarritoCompraUtils.getDecremento(multiplosUnidadesDeProductos, numUnidadesCantidadMinima);

                        // When the decrement is allowed, the line and the button text both take
                        // the new quantity and the cart icon counter is refreshed.
                        if (CarritoCompraUtils.sePuedeDecrementarLinea(activity, producto, cantidadDecrementada, numUnidadesCantidadMinima, decremento)) {
                            // decrementamos la cantidad de la linea del carrito en la app
                            CarritoCompraUtils.alterarCantidad(cantidadDecrementada, lc);
                            itemHolder.btnCarrito.setText(String.valueOf(cantidadDecrementada));
                            // actualizar la cantidad total de productos en el carrito
                            Common.actualizarIconCart(contadorCart);
                        }
                        // [SI no se puede decrementar porque es menor a la cantidad minima necesaria]
                        // PERO la linea tiene MENOS de esa cantidad minima requerida = =>
                        // (se ha alcanzado el minimo de unidades admisibles para el producto en CARRITO EN LA APP)
                        // ENTONCES ELIMINAMOS LA LINEA DEL CARRITO ENTERO COMPLETAMENTE EN LA APP
                        else if (CarritoCompraUtils.sePuedeQuitarLineaCarrito(activity, lc)) {
                            // The line is removed by its index in the shared list. The button then
                            // returns to its add state, and the order is cleared once no lines
                            // remain.
                            final int indiceLinea = Common.lineasCarrito.indexOf(lc);
                            CarritoCompraUtils.borrarLineaCarrito(indiceLinea);
                            Common.actualizarIconCart(contadorCart);
                            itemHolder.btnCarrito.setIconResource("\uF217");
                            itemHolder.btnCarrito.setText(activity.getString(R.string.aniadir));
                            itemHolder.btnMenos.setVisibility(View.GONE);
                            if (Common.lineasCarrito.size() == 0) {
                                Common.limpiarPedido();
                            }
                        }
                    }
                });

                // Products without combinations get a solid button in the secondary colour with
                // contrasting text and icon.
                setEstiloBotonCarrito(
                        itemHolder.btnCarrito,
                        colorIconoCarrito,
                        "\uF217",
                        R.string.aniadir,
                        colorContraste,
                        colorIconoCarrito
                );
                // If this product already has a cart line with units, the row opens with the minus
                // button and the unit count in place of the add icon.
                LineaCarritoCompra lc = IterableUtils.find(Common.lineasCarrito, lineaCarritoCompra -> producto.getId() == lineaCarritoCompra.getProducto().getId());
                if (lc != null) {
                    int unidades = lc.getEntregados();
                    if (unidades > 0) {
                        itemHolder.btnMenos.setVisibility(View.VISIBLE);
                        itemHolder.btnCarrito.setIconResource("");
                        itemHolder.btnCarrito.setText(Integer.toString(unidades));
                    } else {
                        itemHolder.btnMenos.setVisibility(View.GONE);
                    }
                } else {
                    itemHolder.btnMenos.setVisibility(View.GONE);
                }
                // Builds a CarritoHelper with the product price, all combinations and the default
                // combination. IterableUtils.find returns null when no combination is flagged as
                // default.
                itemHolder.btnCarrito.setOnClickListener((v) -> {
                    float precioProducto = producto.getPrecio();
                    CarritoHelper carritoHelper = new CarritoHelper(activity, sp, contadorCart, producto, precioProducto, producto.getCombinaciones(),
                            IterableUtils.find(producto.getCombinaciones(), Combinacion::esCombinacionPorDefecto));

                    // The minimum quantity is taken with no combination and used both as the
                    // amount to check and as the amount to add.
                    int numUnidadesCantidadMinima = producto.getNumUnidadesCantidadMinima(null);

                    if (carritoHelper.sePuedeAnadirACarrito(numUnidadesCantidadMinima, numUnidadesCantidadMinima)) {
                        carritoHelper.anadirACarrito(numUnidadesCantidadMinima);
                        AnimacionesHelper animacionesHelper = new AnimacionesHelper();
                        animacionesHelper.animarViewCarritoCompra(activity.findViewById(R.id.goCart), activity);
                        carritoHelper.mostrarToastProductoAnadido();
                        itemHolder.btnMenos.setVisibility(View.VISIBLE);
                        itemHolder.btnCarrito.setIconResource("");
                        // The line is looked up again after adding, so the button shows the line's
                        // total units, not just the amount added.
                        LineaCarritoCompra lc2 = IterableUtils.find(Common.lineasCarrito, lineaCarritoCompra -> producto.getId() == lineaCarritoCompra.getProducto().getId());
                        itemHolder.btnCarrito.setText(Integer.toString(lc2.getEntregados()));
                    }
                });
            }
        }
    }

    /**
     * Draws a FontAwesome star tinted with the favourite colour when selected, or grey otherwise.
     */
    private void setIconoBotonProdFavorito(ImageView imgBtnStar, boolean esProdFavorito) {
        int colorEstrella;
        if (esProdFavorito) {
            colorEstrella = ContextCompat.getColor(activity, R.color.fav_on);
        } else {
            colorEstrella = ContextCompat.getColor(activity, R.color.gris_dc);
        }
        IconicsDrawable icon = new IconicsDrawable(activity)
                .icon(FontAwesome.Icon.faw_star1)
                .color(IconicsColor.colorInt(colorEstrella));
        imgBtnStar.setImageDrawable(icon);
    }

    /**
     * Applies the background, icon glyph, label text and border in one place. The same colour is
     * used for the icon and the label text.
     */
    private void setEstiloBotonCarrito(
            FancyButton boton,
            int colorEstiloBoton,
            String simbolo,
            int textoIntId,
            int colorTextoIconoCarrito,
            int colorBorderBoton
    ) {
        boton.setBackgroundColor(colorEstiloBoton);
        boton.setIconResource(simbolo);
        boton.setIconColor(colorTextoIconoCarrito);
        boton.setText(activity.getString(textoIntId));
        boton.setTextColor(colorTextoIconoCarrito);
        boton.setBorderColor(colorBorderBoton);
    }

    /**
     * The product is serialized with Gson into the "producto" extra, so the receiving screen has
     * to parse it back into the same type. The position is read at click time.
     */
    private void mostrarFichaProducto(ViewHolder itemHolder) {
        Intent intent = new Intent(activity, FichaProductoActivity.class);
        Producto producto = productos.get(itemHolder.getAdapterPosition());
        // Convert product's data to Json object
        String productoString = new Gson().toJson(producto);
        // Put Json string into intent
        intent.putExtra("producto", productoString);
        activity.startActivity(intent);
    }

    /**
     * Shows the price as the selected customer should see it with or without tax, with 2 decimals.
     * One store configuration adds a "/Kg" suffix.
     */
    private void mostrarPrecioProducto(Producto producto, TextView tvPrecioProducto) {
        if (ConfiguracionTiendaPrestashop.esTiendaSanMarcoFoods()) {
            float precio = producto.getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado, producto.getPrecio());
            tvPrecioProducto.setText(
                    String.format("%s/Kg", Common.getFormattedMoneyValue(precio, 2))
            );
        } else {
            tvPrecioProducto.setText(
                    Common
                            .getFormattedMoneyValue(
                                    producto
                                            .getPrecioProductoAMostrarSegunImpuestos(
                                                    Common.clienteSeleccionado,
                                                    producto.getPrecio()
                                            ),
                                    2
                            )
            );
        }

    }

    /**
     * Uses the first combination flagged as default (null if none) and the specific price that
     * applies to it at the product's minimum quantity. The old price and discount views are
     * changed only when that discount is above zero.
     */
    private void mostrarPrecioBaseYDescuento(Producto producto, TextView tvPrecioAnterior, TextView tvDescuento) {
        // Buscar la combinación por defecto
        Combinacion combinacionPorDefecto = null;
        for (Combinacion combinacion : producto.getCombinaciones()) {
            if (combinacion.esCombinacionPorDefecto()) {
                combinacionPorDefecto = combinacion;
                break;
            }
        }
        // Buscar los precios específicos para la combinación por defecto y la cantidad mínima del producto
        PrecioEspecifico precioEspecifico = producto.buscarPrecioEspecificoAplicado(combinacionPorDefecto, producto.getNumUnidadesCantidadMinima(combinacionPorDefecto));
        if (precioEspecifico != null && precioEspecifico.getDescuento() > 0) {
            tvPrecioAnterior.setVisibility(View.VISIBLE);
            tvDescuento.setVisibility(View.VISIBLE);

            // The struck-through price is the base price after the same per-customer tax rule used
            // for the current price.
            final float precioBase = producto.getPrecioBase();
            final float precioBaseProductoAMostrarSegunImpuestos = producto
                    .getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado, precioBase);
            if (ConfiguracionTiendaPrestashop.esTiendaSanMarcoFoods()) {
                tvPrecioAnterior.setText(
                        String.format("%s/Kg", Common.getFormattedMoneyValue(
                                precioBaseProductoAMostrarSegunImpuestos,
                                2
                        ))
                );

            } else {
                tvPrecioAnterior.setText(
                        Common.getFormattedMoneyValue(
                                precioBaseProductoAMostrarSegunImpuestos,
                                2
                        )
                );
            }
            // The strike-through flag is ORed in so the TextView's other paint flags are kept.
            tvPrecioAnterior.setPaintFlags(tvPrecioAnterior.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            if (precioEspecifico.getTipoDescuento() == PrecioEspecifico.TipoDescuento.PORCENTAJE) {

                // A percentage discount is stored as a fraction. For example, 0.15 becomes
                // Math.round(15.0) = 15, shown as "15%", and "%%" writes the literal percent sign.
                // Every store but one configuration prefixes a minus, giving "-15%".
                final String textoDescuento = String.format("%s%%", Math.round(precioEspecifico.getDescuento() * 100));
                if (ConfiguracionTiendaPrestashop.esTiendaRaquelPerez()) {
                    tvDescuento.setText(textoDescuento);
                } else {
                    tvDescuento.setText(String.format("-%s", textoDescuento));
                }
            } else if (precioEspecifico.getTipoDescuento() == PrecioEspecifico.TipoDescuento.IMPORTE) {
                // An amount discount is converted with the product's VAT to match how prices are
                // displayed, then formatted with 2 decimals.
                float importeDescuentoAMostrarSegunTipoImpuestos = precioEspecifico
                        .obtenerImporteDescuentoAMostrarSegunTipoImpuestos(producto.getIva());
                tvDescuento.setText(
                        Common.getFormattedMoneyValue(
                                importeDescuentoAMostrarSegunTipoImpuestos,
                                2
                        )
                );
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return productos == null ? 0 : productos.size();
    }

    @NonNull
    @Override
    public List<Producto> getPreloadItems(int position) {
        // One model per position, so the preloader fetches exactly one image for each upcoming
        // row.
        return Collections.singletonList(productos.get(position));
    }

    @Nullable
    @Override
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull Producto producto) {
        // Uses the same options as the request in onBindViewHolder, without the failure listener.
        return glide.load(producto.getImagenPorDefecto())
                .thumbnail(glide.load(R.drawable.gif_carga))
                .fitCenter()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    /**
     * Looks up every row view once when the holder is created, so binding does no findViewById
     * calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvNombreProducto;
        private final TextView tvPrecioAnterior;
        private final TextView tvPrecioProducto;
        private final TextView tvDescuento;
        private final ImageView ivimagenProducto;
        private final LinearLayout lyStar;
        private final ImageView imgStar;
        private final ConstraintLayout lyRootItemFichaProducto;
        private final LinearLayout layoutCarrito;
        private final FancyButton btnCarrito;
        private final FancyButton btnMenos;

        private ViewHolder(final View itemLayoutView) {
            super(itemLayoutView);
            tvNombreProducto = itemLayoutView.findViewById(R.id.tvNombreProducto);
            tvPrecioAnterior = itemLayoutView.findViewById(R.id.tvPrecioAnterior);
            tvPrecioProducto = itemLayoutView.findViewById(R.id.tvPrecioProducto);
            tvDescuento = itemLayoutView.findViewById(R.id.tvDescuento);
            ivimagenProducto = itemLayoutView.findViewById(R.id.ivimagenProducto);
            lyStar = itemLayoutView.findViewById(R.id.lyStar);
            imgStar = itemLayoutView.findViewById(R.id.imgStar);
            lyRootItemFichaProducto = itemLayoutView.findViewById(R.id.lyRootItemFichaProducto);
            layoutCarrito = itemLayoutView.findViewById(R.id.layoutCarrito);
            btnCarrito = itemLayoutView.findViewById(R.id.btnCarrito);
            btnMenos = itemLayoutView.findViewById(R.id.btnMenos);
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it follows the row's place in the list rather than the
        // product.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for a row at
        // the same position.
        return position;
    }


}
