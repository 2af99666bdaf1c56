/*
 * Holds one product, its price, its combinations and the chosen combination, set by the long
 * constructor or by anadirDatosProducto. It checks units of that product against the sale rules
 * and adds them to Common.lineasCarrito. sePuedeAnadirACarrito does the checks, and anadirACarrito
 * repeats none of them. Both read producto, so product data must be set before either is called.
 * Only one toast is shown at a time: each new one cancels the previous.
 */
package com.app.sdi.prestashopapp.helpers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;

import java.util.List;

/**
 * Añade un producto (o una combinación suya) al carrito, Common.lineasCarrito, comprobando antes
 * la disponibilidad, la cantidad mínima, la máxima y el stock. Cada regla incumplida se avisa con
 * un toast.
 */
public class CarritoHelper {

    private final Activity activity;
    private final SharedPreferences sp;
    private final TextView contadorCart;

    /**
     * Product data is replaced as a whole by anadirDatosProducto, so one helper can serve several
     * products.
     */
    private Producto producto;
    private float precio;
    private List<Combinacion> combinaciones;
    private Combinacion combinacionElegida;

    /**
     * The toast currently on screen, kept so that the next message or ocultarToasts can cancel it.
     */
    private Toast toast;

    public CarritoHelper(Activity activity, SharedPreferences sp, TextView contadorCart) {
        this.activity = activity;
        this.sp = sp;
        this.contadorCart = contadorCart;
    }

    public CarritoHelper(Activity activity, SharedPreferences sp, TextView contadorCart, Producto producto,
                         float precio, List<Combinacion> combinaciones, Combinacion combinacionElegida) {
        this(activity, sp, contadorCart);
        anadirDatosProducto(producto, precio, combinaciones, combinacionElegida);
    }

    public void anadirDatosProducto(Producto producto, float precio, List<Combinacion> combinaciones, Combinacion combinacionElegida) {
        this.producto = producto;
        this.precio = precio;
        this.combinaciones = combinaciones;
        this.combinacionElegida = combinacionElegida;
    }

    /**
     * @param cantidad unidades a añadir
     * @param cantidadMinima unidades mínimas que la línea del carrito debe llegar a tener
     */
    public boolean sePuedeAnadirACarrito(int cantidad, int cantidadMinima) {
        ocultarToasts();
        if (!producto.estaDisponibleParaVenta()) {
            mostrarToast(activity.getString(R.string.botonProductoNoDisponible));
            return false;
        }
        // A product with combinations needs one to be chosen; a null or empty list means the
        // product itself is sold.
        if (combinaciones != null && !combinaciones.isEmpty() && combinacionElegida == null) {
            mostrarToast(activity.getString(R.string.combinacion_no_valida));
            return false;
        }
        // Counts units already in the cart for the same combination, or for the product when no
        // combination is chosen.
        int unidadesEnCarrito = combinacionElegida != null
                ? CarritoCompraUtils.getNumUnidadesCombinacionEnCarrito(combinacionElegida.getId(), Common.lineasCarrito)
                : CarritoCompraUtils.getNumUnidadesProductoEnCarrito(producto.getId(), Common.lineasCarrito);
        // The line must reach the minimum after adding: with a minimum of 6 and 2 already in the
        // cart, adding 3 gives 5 and is refused.
        if (unidadesEnCarrito + cantidad < cantidadMinima) {
            mostrarToastCantidadMinimaProducto(cantidadMinima);
            return false;
        }
        // Maximum limits are checked for the product and then for the chosen combination, each
        // only when it has one.
        if (producto.tieneCantidadMaximaUnidadesVenta()
                && cantidad > CarritoCompraUtils.getMaxUdsProductoAnadiblesACarrito(producto, Common.lineasCarrito)) {
            mostrarToastCantidadMaxima(producto.getCondicionesLimitesCantidades().getCantidadMaxima());
            return false;
        }
        if (combinacionElegida != null && combinacionElegida.tieneCantidadMaximaUnidadesVenta()
                && cantidad > CarritoCompraUtils.getMaxUdsCombinacionAnadiblesACarrito(combinacionElegida, Common.lineasCarrito)) {
            mostrarToastCantidadMaxima(combinacionElegida.getCondicionesLimitesCantidades().getCantidadMaxima());
            return false;
        }
        // Stock matters only when the store manages stock and this product refuses sales without
        // stock.
        if (ConfiguracionTiendaPrestashop.esTiendaConGestionDeStockEnPrestashop(sp)
                && producto.getModoFueraDeStock() == Producto.ModoFueraDeStock.DENEGAR_VENTA) {
            int stock = combinacionElegida != null ? combinacionElegida.getStock() : producto.getStock();
            // With stock of 10 and 8 already in the cart, adding 3 gives 11 and is refused.
            if (unidadesEnCarrito + cantidad > stock) {
                mostrarToast(activity.getString(R.string.sinStockSuficiente));
                return false;
            }
        }
        return true;
    }

    /**
     * Suma las unidades a la línea del mismo producto y combinación, o crea una línea nueva con el
     * precio recibido, y actualiza el contador del carrito.
     */
    public void anadirACarrito(int cantidad) {
        // A probe line holding only the product and the combination, matched against existing
        // lines through indexOf and LineaCarritoCompra's equals.
        LineaCarritoCompra linea = new LineaCarritoCompra();
        linea.setProducto(producto);
        linea.setCombinacionElegida(combinacionElegida);
        int indice = Common.lineasCarrito.indexOf(linea);
        if (indice >= 0) {
            LineaCarritoCompra existente = Common.lineasCarrito.get(indice);
            // An existing line gets the summed quantity; a new line takes the price held by this
            // helper.
            CarritoCompraUtils.alterarCantidad(existente.getEntregados() + cantidad, existente);
        } else {
            linea.setEntregados(cantidad);
            linea.setPrice(precio);
            Common.lineasCarrito.add(linea);
        }
        // A null counter skips the refresh.
        if (contadorCart != null) {
            Common.actualizarIconCart(contadorCart);
        }
    }

    public void ocultarToasts() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    public void mostrarToastProductoAnadido() {
        mostrarToast(activity.getString(R.string.producto_anadido, PedidoHelper.getNomenclaturaPedido(activity, sp)));
    }

    public void mostrarToastCantidadVaciaProducto() {
        mostrarToast(activity.getString(R.string.cantidad_vacia_producto));
    }

    public void mostrarToastCantidadMinimaProducto(int cantidadMinima) {
        // The count picks the plural form and is also the number formatted into the text.
        mostrarToast(activity.getResources().getQuantityString(R.plurals.cantidadMinimaUnidadesProductoAlcanzada, cantidadMinima, cantidadMinima));
    }

    public void mostrarToastCantidadNoMultiplo(int cantidadMinima) {
        mostrarToast(activity.getString(R.string.cantidad_no_multiplo, cantidadMinima));
    }

    private void mostrarToastCantidadMaxima(int cantidadMaxima) {
        mostrarToast(activity.getResources().getQuantityString(R.plurals.cantidadMaximaUnidadesProductoSobrepasada, cantidadMaxima, cantidadMaxima));
    }

    private void mostrarToast(String mensaje) {
        // Cancels the earlier toast so that messages replace each other rather than queue.
        ocultarToasts();
        toast = Toast.makeText(activity, mensaje, Toast.LENGTH_SHORT);
        toast.show();
    }
}
