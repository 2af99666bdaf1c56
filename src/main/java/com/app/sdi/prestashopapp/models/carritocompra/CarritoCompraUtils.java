/*
 * Static helpers for the shopping cart. They count the units of a product or a combination across
 * cart lines, work out how many more units a sales cap allows, and total the cart with or without
 * tax. They also check and apply quantity changes and line removals. The one-argument total and
 * tax-display overloads, sePuedeDecrementarLinea, sePuedeQuitarLineaCarrito and borrarLineaCarrito
 * read or change the shared static list lineasCarrito from Common, not a list passed in. The two
 * check methods show a Toast with the product's minimum when they refuse a change, so they need a
 * Context.
 */
package com.app.sdi.prestashopapp.models.carritocompra;

import android.content.Context;
import android.widget.Toast;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.usuario.Cliente;

import java.util.Iterator;
import java.util.List;

import static com.app.sdi.prestashopapp.helpers.Common.lineasCarrito;
import static com.app.sdi.prestashopapp.helpers.Common.round;
import static com.app.sdi.prestashopapp.models.usuario.GrupoCliente.ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS;

public class CarritoCompraUtils {

    /**
     * Adds up entregados over every line whose product id matches, so a product spread over
     * several combination lines counts all of them. An empty list gives 0.
     */
    public static int getNumUnidadesProductoEnCarrito(int idProducto, List<LineaCarritoCompra> lineasCarrito) {
        int numUnidades = 0;
        Iterator<LineaCarritoCompra> iterator = lineasCarrito.iterator();
        while (iterator.hasNext()) {
            LineaCarritoCompra next = iterator.next();
            if (next.getProducto().getId() == idProducto) {
                numUnidades += next.getEntregados();
            }
        }
        return numUnidades;
    }

    /**
     * Returns the entregados of the first line whose chosen combination has this id, or 0 if none
     * does. Lines without a combination are skipped, and a later line with the same combination is
     * not added in.
     */
    public static int getNumUnidadesCombinacionEnCarrito(int idCombinacionSeleccionada, List<LineaCarritoCompra> lineasCarrito) {
        for (LineaCarritoCompra itemCarrito : lineasCarrito) {
            if (itemCarrito.getCombinacionElegida() != null && itemCarrito.getCombinacionElegida().getId() == idCombinacionSeleccionada) {
                return itemCarrito.getEntregados();
            }
        }
        return 0;
    }

    /**
     * Remaining units the product's maximum allows. For example, a cap of 10 with 4 units already
     * in the cart gives 6. The result is negative when the cart already holds more than the cap.
     * With no maximum it returns 0, so 0 means both "no cap" and "cap reached".
     */
    public static int getMaxUdsProductoAnadiblesACarrito(Producto producto, List<LineaCarritoCompra> lineasCarrito) {
        if (producto.tieneCantidadMaximaUnidadesVenta()) {
            return producto.getCondicionesLimitesCantidades().getCantidadMaxima()
                    - getNumUnidadesProductoEnCarrito(producto.getId(), lineasCarrito);
        }
        return 0;
    }

    /**
     * Works like the product version, but the units in the cart come from the first line with this
     * combination only.
     */
    public static int getMaxUdsCombinacionAnadiblesACarrito(Combinacion combinacion, List<LineaCarritoCompra> lineasCarrito) {
        if (combinacion.tieneCantidadMaximaUnidadesVenta()) {
            return combinacion.getCondicionesLimitesCantidades().getCantidadMaxima()
                    - getNumUnidadesCombinacionEnCarrito(combinacion.getId(), lineasCarrito);
        }
        return 0;
    }

    /**
     * Totals the shared cart list from Common.
     */
    public static float obtenerImporteCarritoCompra(boolean mostrarPrecioConIVA) {
        return obtenerImporteCarritoCompra(mostrarPrecioConIVA, lineasCarrito);
    }

    /**
     * Each line adds its units times the product's current unit price, taxed or untaxed; the
     * line's own price and discount fields are not used. For example, 3 units at 2.50 plus 1 unit
     * at 4.10 gives 11.60. The sum is built in float and rounded to two decimals only at the end.
     */
    public static float obtenerImporteCarritoCompra(boolean mostrarPrecioConIVA,List<LineaCarritoCompra> lineasCarrito) {
        float totalCarrito = 0;
        Iterator<LineaCarritoCompra> iterator = lineasCarrito.iterator();
        while (iterator.hasNext()) {
            LineaCarritoCompra next = iterator.next();
            Producto producto = next.getProducto();
            if (mostrarPrecioConIVA) {
                totalCarrito += next.getEntregados() * producto.getPrecioProductoConIva();
            } else {
                totalCarrito += next.getEntregados() * producto.getPrecio();
            }
        }
        return (round(totalCarrito, 2)).floatValue();
    }

    /**
     * Only the tax-excluded display mode gives the net total; every other mode gives the
     * tax-included total. The total comes from the shared cart list.
     */
    public static float getPrecioCarritoAMostrarSegunImpuestos(Cliente clienteConectado) {
        float totalCarrito;
        if (clienteConectado.getGrupoCliente().getModoVisualizacionPrecios() == MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS) {
            totalCarrito = obtenerImporteCarritoCompra(false);
        } else {
            totalCarrito = obtenerImporteCarritoCompra(true);
        }
        return totalCarrito;
    }

    /**
     * Makes the same tax-mode choice as the overload above, but over the given list.
     */
    public static float getPrecioCarritoAMostrarSegunImpuestos(Cliente clienteConectado, List<LineaCarritoCompra> lineasCarrito) {
        float totalCarrito;
        if (clienteConectado.getGrupoCliente().getModoVisualizacionPrecios() == MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS) {
            totalCarrito = obtenerImporteCarritoCompra(false, lineasCarrito);
        } else {
            totalCarrito = obtenerImporteCarritoCompra(true, lineasCarrito);
        }
        return totalCarrito;
    }

    /**
     * For products sold in whole packs, subtracts the given step, so 12 minus 6 gives 6. Otherwise
     * it always subtracts 1 and ignores cantidadADecrementar.
     */
    public static int getCantidadDecrementada(boolean esProductoConCantidadEnteraDeVenta, int cantidadElegida, int cantidadADecrementar) {
        if (esProductoConCantidadEnteraDeVenta) {
            return cantidadElegida - cantidadADecrementar;
        }
        return cantidadElegida - 1;
    }

    /**
     * Refuses when the current choice is below the minimum shown in the list. It also refuses when
     * the product has a positive minimum and the units left in the shared cart would fall between
     * 1 and that minimum minus 1. Dropping to exactly 0 is allowed. For example, with a minimum of
     * 5, 6 units in the cart and a step of 2, 4 would remain, so it is refused with a Toast.
     */
    public static boolean sePuedeDecrementarLinea(Context context, Producto producto, int cantidadElegida
            , int cantidadMinimaInicialMostrarEnLista, int cantidadADecrementar) {
        boolean resultado = true;
        if (cantidadElegida >= cantidadMinimaInicialMostrarEnLista) {
            if (producto.tieneCondicionesLimitesCantidades()
                    && producto.getCondicionesLimitesCantidades() != null
                    && producto.getCondicionesLimitesCantidades().getCantidadMinima() > 0) {
                // Counts the product's units across all its lines in the shared cart, not just the
                // line being edited.
                int cantidadATotal = getNumUnidadesProductoEnCarrito(producto.getId(), lineasCarrito) - cantidadADecrementar;
                if (cantidadATotal > 0 && cantidadATotal < producto.getCondicionesLimitesCantidades().getCantidadMinima()) {
                    Toast.makeText(context, context.getResources().getQuantityString(R.plurals.cantidadMinimaUnidadesProductoAlcanzada
                                    , producto.getCondicionesLimitesCantidades().getCantidadMinima()
                                    , producto.getCondicionesLimitesCantidades().getCantidadMinima())
                            , Toast.LENGTH_SHORT).show();
                    resultado = false;
                }
            }
        } else {
            resultado = false;
        }
        return resultado;
    }

    /**
     * Units are set first. Then, for a positive quantity, the product is repriced for the chosen
     * combination and quantity, and its new price is copied into the line. That copy must come
     * after actualizarPrecio to pick up the new price. With 0 or less, the line keeps its old
     * price.
     */
    public static void alterarCantidad(int cantidad, LineaCarritoCompra itemCarrito) {
        itemCarrito.setEntregados(cantidad);
        if (cantidad > 0) {
            itemCarrito.getProducto().actualizarPrecio(itemCarrito.getCombinacionElegida(), cantidad);
            itemCarrito.setPrice(itemCarrito.getProducto().getPrecio());
        }
    }

    /**
     * Step used with getCantidadDecrementada: the pack size for products sold in whole packs,
     * otherwise 1.
     */
    public static int getDecremento(boolean esProductoConCantidadEnteraDeVenta, int cantidadMinimaInicialMostrarEnLista) {
        int decremento;
        if (esProductoConCantidadEnteraDeVenta) {
            decremento = cantidadMinimaInicialMostrarEnLista;
        } else {
            decremento = 1;
        }
        return decremento;
    }

    /**
     * The minimum is only enforced when the shared cart has more than one line and some units of
     * the product would stay, so removing the only line, or the product's last line, is always
     * allowed.
     */
    public static boolean sePuedeQuitarLineaCarrito(Context context, LineaCarritoCompra lineaCarrito) {
        Producto producto = lineaCarrito.getProducto();
        boolean sePuedeQuitarLinea = true;
        if (producto.tieneCondicionesLimitesCantidades()
                && producto.getCondicionesLimitesCantidades() != null
                && producto.getCondicionesLimitesCantidades().getCantidadMinima() > 0
                && lineasCarrito.size() > 1) {
            // Units of the product left once this whole line is gone. For example, with a minimum
            // of 5 and lines of 3 and 2 units, removing the 2 leaves 3, so the removal is refused.
            int cantidadATotal = getNumUnidadesProductoEnCarrito(producto.getId(), lineasCarrito) - lineaCarrito.getEntregados();
            if (cantidadATotal > 0 && cantidadATotal < producto.getCondicionesLimitesCantidades().getCantidadMinima()) {
                sePuedeQuitarLinea = false;
                Toast.makeText(context, context.getResources().getQuantityString(R.plurals.cantidadMinimaUnidadesProductoAlcanzada
                                , producto.getCondicionesLimitesCantidades().getCantidadMinima()
                                , producto.getCondicionesLimitesCantidades().getCantidadMinima())
                        , Toast.LENGTH_SHORT).show();
            }
        }
        return sePuedeQuitarLinea;
    }

    /**
     * posicion is an int, so the removal is by index and must be inside the list. Units and
     * combination are cleared on the line object before it leaves the list, so any other reference
     * to that object sees it emptied.
     */
    public static void borrarLineaCarrito(int posicion) {
        lineasCarrito.get(posicion).setEntregados(0);
        lineasCarrito.get(posicion).setCombinacionElegida(null);
        lineasCarrito.remove(posicion);
    }
}
