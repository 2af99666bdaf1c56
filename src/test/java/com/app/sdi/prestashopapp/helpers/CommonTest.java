/*
 * Checks Common's order totals on a fixed cart that pedido() rebuilds before each test. The cart
 * holds two units of a 10 € product at 21 % and one tax-exempt 5 € unit, shipped by a carrier at 5
 * €, or 6.05 € with tax. The cart, the chosen client, the cart rules and totDesc are all static
 * fields of Common, so limpiarPedido() runs first to keep one test's lines and rules out of the
 * next. Each expected figure follows from those numbers, traced beside its assertion.
 */
package com.app.sdi.prestashopapp.helpers;

import static org.junit.Assert.assertEquals;

import com.app.sdi.prestashopapp.models.Categoria;
import com.app.sdi.prestashopapp.models.ReglaCarrito;
import com.app.sdi.prestashopapp.models.Transportista;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.usuario.Cliente;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Las reglas del importe del pedido: impuestos, exentos, envío gratis y descuentos de las reglas de carrito. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /**
     * Kept so the tests can pass totalPedidoImpuestos the same carrier that the selected client
     * holds.
     */
    private Transportista transportista;

    /** Dos bombillas de 10 € al 21 % (categoría 3) y una regleta exenta de 5 €; envío de 5 € (6,05 € con impuestos). */
    @Before
    public void pedido() {
        Common.limpiarPedido();
        Common.lineasCarrito.add(linea(1, 10, 21, false, 2));
        Common.lineasCarrito.add(linea(2, 5, 21, true, 1));
        transportista = new Transportista();
        transportista.setPrecioSinImpuestos(5);
        transportista.setPrecioConImpuestos(6.05f);
        Common.clienteSeleccionado = new Cliente.ClienteBuilder().setId(1).crearCliente();
        Common.clienteSeleccionado.setTransportistaElegido(transportista);
    }

    /**
     * The product's category id is its own id plus 2, so product 1 falls in category 3, the one
     * the category rule admits, and product 2 in category 4.
     */
    private static LineaCarritoCompra linea(int id, float precio, float iva, boolean exento, int unidades) {
        Producto producto = new Producto();
        producto.setId(id);
        producto.setPrecio(precio);
        producto.setIva(iva);
        producto.setEstaExentoDeImpuestos(exento);
        producto.setCategoria(new Categoria(id + 2, "Categoría", false));
        LineaCarritoCompra linea = new LineaCarritoCompra();
        linea.setProducto(producto);
        linea.setEntregados(unidades);
        return linea;
    }

    /**
     * tipo goes to tipoDescuentoAplicado. As the assertion messages name them, the tests use 0 for
     * the whole order, a product id (1, or 9 for one not in the cart), -1 for the cheapest unit
     * and -2 for the admitted categories.
     */
    private static ReglaCarrito regla(int tipo, float porcentaje, float importe) {
        ReglaCarrito regla = new ReglaCarrito();
        regla.setTipoDescuentoAplicado(tipo);
        regla.setDescuentoPorcentaje(porcentaje);
        regla.setDescuentoImporte(importe);
        return regla;
    }

    @Test
    public void elTotalSumaEnvioEImpuestosSalvoLosDeLosExentosYElEnvioGratisLosQuita() {
        // Without shipping the total is 2 × 10 + 5 = 25. Tax is 21 % of 20, which is 4.2, plus the
        // 1.05 between the carrier's 6.05 and 5; the exempt line adds none, so it comes to 5.25.
        // With shipping the total is 25 + 5 + 5.25 = 35.25, and with product tax but no shipping
        // it is 24.2 + 5 = 29.2.
        assertEquals(25f, Common.totalPedido(false), 0.001);
        assertEquals(5.25f, Common.totalPedidoImpuestos(transportista, Common.lineasCarrito), 0.001);
        assertEquals(35.25f, Common.totalPedido(true), 0.001);
        assertEquals(29.2f, Common.totalPedidoSinDescuentoReglasCarrito(), 0.001);

        ReglaCarrito envioGratis = regla(0, 0, 0);
        envioGratis.setEnvioGratis(true);
        Common.reglasDeCarritoAlPedido.add(envioGratis);
        // With free shipping the carrier's 1.05 of tax drops out, leaving 4.2. The total becomes
        // 25 + 4.2 − totDesc 2 = 27.2, with no 5 € for shipping.
        Common.totDesc = 2;
        assertEquals(4.2f, Common.totalPedidoImpuestos(transportista, Common.lineasCarrito), 0.001);
        assertEquals(27.2f, Common.totalPedido(true), 0.001);
    }

    @Test
    public void losDescuentosSeCalculanConImpuestosSobreLosProductosDeLaRegla() {
        // 10 % of 29.2, the total with product tax and no shipping, is 2.92. A 5 € discount on
        // product 1 at 21 % gives 6.05, and stays 5 when tax is excluded from the discount. A 100
        // € discount is capped at the line's 2 × 10 × 1.21 = 24.2. 100 % of the cheapest unit is
        // the exempt 5 € one, and that line is then expected to hold 5 as its cheapest-line
        // discount.
        assertEquals("10 % del pedido", 2.92f, Common.returnDesc(regla(0, 10, 0)), 0.001);
        assertEquals("importe fijo sin impuestos, con los del producto", 6.05f, Common.returnDesc(regla(1, 0, 5)), 0.001);
        ReglaCarrito conImpuestos = regla(1, 0, 5);
        conImpuestos.setImpuestosExcluidosEnDescuento(true);
        assertEquals("importe fijo que ya los incluye", 5f, Common.returnDesc(conImpuestos), 0.001);
        assertEquals("no más que el producto", 24.2f, Common.returnDesc(regla(1, 0, 100)), 0.001);
        assertEquals("la unidad más barata", 5f, Common.returnDesc(regla(-1, 100, 0)), 0.001);
        assertEquals(5f, Common.lineasCarrito.get(1).getDescuentoLineaMasBarata(), 0.001);

        // Category 3 holds only product 1, so half of its 24.2 with tax gives 12.1.
        ReglaCarrito porCategoria = regla(-2, 50, 0);
        porCategoria.setCategoriasAdmitidas(new ArrayList<>(List.of(3)));
        assertEquals("los de su categoría", 12.1f, Common.returnDesc(porCategoria), 0.001);
        assertEquals("producto que no está en el carrito", 0f, Common.returnDesc(regla(9, 10, 0)), 0.001);
    }
}
