/*
 * Runs the checkout from cart through address, carrier and payment choice to the placed order. The
 * PruebaCompra helpers reach each step for a given customer, carrier and product list. Outcomes
 * are checked on screens, dialogs and toasts, in Common's static order state and in
 * servidor.registros, where a confirmed order adds a row to orders. Failures are made by putting
 * request paths into servidor.averias before the step that calls them and clearing them before
 * later steps. fechaDentroDe, pedidoNoRealizado and confirmar hold the shared checks for delivery
 * dates and for failed or successful confirmations.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** K5–K8: transportista, formas de pago y resumen, cupones y realizar el pedido. */
public class CheckoutTest extends PruebaCompra {

    /**
     * Today plus dias, as dd/MM/yyyy. Calendar.add carries over month and year ends, so the
     * expected date is right whenever the test runs. Locale.ROOT keeps the digits independent of
     * the default locale.
     */
    private static String fechaDentroDe(int dias) {
        Calendar fecha = Calendar.getInstance();
        fecha.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(fecha.getTime());
    }

    /**
     * Address 0 is in the zone titled "A España" and gets two carriers: row 0 is free, and row 1,
     * "Mensajería 24 h", costs 5,95 € and delivers tomorrow.
     */
    @Test
    public void losTransportistasDeLaZonaMuestranPrecioYFechaDeEntrega() {
        ElegirTransportistaActivity transportistas = transportistas(direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas"))), 0);
        RecyclerView lista = transportistas.findViewById(R.id.recyclerTransportistas);
        assertEquals(2, lista.getAdapter().getItemCount());
        View mensajeria = fila(lista, 1);
        assertEquals("Mensajería 24 h", ((TextView) mensajeria.findViewById(R.id.nombreTransportista)).getText().toString());
        assertEquals(fechaDentroDe(1), ((TextView) mensajeria.findViewById(R.id.delay)).getText().toString());
        assertEquals("5,95 €", ((TextView) mensajeria.findViewById(R.id.tvImporteTransportista)).getText().toString().replace('\u00a0', ' '));
        assertEquals("Gratis", ((TextView) fila(lista, 0).findViewById(R.id.tvImporteTransportista)).getText().toString());
        assertEquals("A España", texto(transportistas, R.id.subTitleTransportista));
    }

    @Test
    public void aCanariasSoloLlegaSuTransportista() {
        // Address 1 also gets two carriers, with "Envío a Canarias" in row 1.
        ElegirTransportistaActivity transportistas = transportistas(direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas"))), 1);
        RecyclerView lista = transportistas.findViewById(R.id.recyclerTransportistas);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Envío a Canarias", ((TextView) fila(lista, 1).findViewById(R.id.nombreTransportista)).getText().toString());
    }

    @Test
    public void elResumenSumaProductosEnvioEImpuestosYOfreceLasFormasDePagoDelCliente() {
        // Worked total: 12,50 € products + 5,95 € shipping + 3,88 € tax = 22,33 €.
        ElegirMetodoDePagoActivity pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas");
        assertEquals(List.of("Transferencia bancaria", "Contra reembolso", "Cheque", "Pago con tarjeta", "PayPal", "Contra reembolso con comisión"), metodos(pago));
        assertEquals("12,50 €", texto(pago, R.id.tvPrecioProductos));
        assertEquals("5,95 €", texto(pago, R.id.tvGastosDeEnvio));
        assertEquals("3,88 €", texto(pago, R.id.tvIva));
        assertEquals("22,33 €", texto(pago, R.id.precioProductoResumenPedido));

        // With the commission option, shipping rises by 2,50 € to 8,45 € and the total to 24,83 €,
        // with the tax unchanged. Each row must keep its own method name after the selection.
        elegirMetodo(pago, "Contra reembolso con comisión");
        assertEquals("8,45 €", texto(pago, R.id.tvGastosDeEnvio));
        assertEquals("24,83 €", texto(pago, R.id.precioProductoResumenPedido));
        assertEquals("Cada fila sigue con su forma de pago", List.of("Transferencia bancaria", "Contra reembolso", "Cheque", "Pago con tarjeta", "PayPal", "Contra reembolso con comisión"), metodos(pago));
    }

    /** Espera el diálogo de pedido no realizado que sigue al botón de confirmar, y lo cierra. */
    private static void pedidoNoRealizado(ElegirMetodoDePagoActivity pago) {
        // The previous dialog is kept so the wait ends only on a new one. A dialog with
        // closeDialog but no txtEnhorabuena is the failure dialog; confirmar tells success apart
        // by txtEnhorabuena.
        android.app.Dialog anterior = ShadowDialog.getLatestDialog();
        pago.findViewById(R.id.btConfirmarPedido).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != anterior && ShadowDialog.getLatestDialog().findViewById(R.id.closeDialog) != null);
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.txtEnhorabuena));
        pulsarEnDialogo(R.id.closeDialog);
    }

    @Test
    public void sinRespuestaDelServidorElPedidoNoSeRealizaYLaPantallaLoDice() {
        ElegirDireccionActivity direcciones = direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas")));
        // With get_carriers failing, confirming an address leaves the carrier screen with a dialog
        // showing.
        servidor.averias.put("/tienda/api/get_carriers", -1);
        fila(listas(direcciones.findViewById(R.id.viewPagerDirecciones)).get(0), 0).findViewById(R.id.layoutAddress).performClick();
        direcciones.findViewById(R.id.btConfirmarDireccion).performClick();
        abrir(ElegirTransportistaActivity.class);
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        servidor.averias.clear();
        // With product_ps failing, the order amount cannot be computed, so a toast shows and the
        // carrier screen finishes.
        servidor.averias.put("/tienda/api/product_ps", -1);
        direcciones.findViewById(R.id.btConfirmarDireccion).performClick();
        ElegirTransportistaActivity sinImpuestos = abrir(ElegirTransportistaActivity.class);
        esperar(() -> "No se pudo calcular el importe del pedido".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sinImpuestos.isFinishing());

        // Sin observaciones ni fechas de entrega, los transportistas se listan igual.
        servidor.averias.clear();
        // Observations, delivery estimates and cart rules all fail, yet the carrier list must
        // still load.
        servidor.averias.put("/api/tienda/observaciones-extra/", -1);
        servidor.averias.put("/tienda/api/estimated_delivery", -1);
        servidor.averias.put("/tienda/api/cart_rules?", -1);
        ElegirTransportistaActivity transportistas = transportistas(direcciones, 0);
        // Delivery estimates answer again before payment. payment_modules failing makes the
        // payment screen toast and finish.
        servidor.averias.remove("/tienda/api/estimated_delivery");
        servidor.averias.put("/tienda/api/payment_modules", -1);
        transportistas.findViewById(R.id.btConfirmarTransportista).performClick();
        ElegirMetodoDePagoActivity sinMetodos = abrir(ElegirMetodoDePagoActivity.class);
        esperar(() -> "No se pudieron obtener los métodos de pago".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sinMetodos.isFinishing());

        // Sin reglas de carrito, la forma de pago termina de cargar.
        servidor.averias.remove("/tienda/api/payment_modules");
        ElegirMetodoDePagoActivity pago = pago(transportistas, "Mensajería 24 h");
        // Failures are cleared once the payment screen is up, and the order count is taken so
        // nothing stored afterwards goes unnoticed.
        servidor.averias.clear();
        int pedidos = servidor.registros.tabla("orders").size();
        elegirMetodo(pago, "Cheque");
        // A failure creating the cart and then one creating the order each end in the failure
        // dialog. Neither stores an order, and the cart keeps its one line.
        servidor.averias.put("/api/carritos/crear", -1);
        pedidoNoRealizado(pago);
        servidor.averias.remove("/api/carritos/crear");
        servidor.averias.put("/api/pedidos/crear", -1);
        pedidoNoRealizado(pago);
        assertEquals(pedidos, servidor.registros.tabla("orders").size());
        assertEquals(1, Common.lineasCarrito.size());
    }

    /** Confirma el pedido con la forma de pago elegida y cierra el diálogo de pedido realizado; devuelve el pedido guardado. */
    private JsonObject confirmar(ElegirMetodoDePagoActivity pago) {
        // Counting orders first lets the check demand exactly one new row. That row is read at
        // index pedidos, the position right after the rows that existed before.
        int pedidos = servidor.registros.tabla("orders").size();
        android.app.Dialog anterior = ShadowDialog.getLatestDialog();
        pago.findViewById(R.id.btConfirmarPedido).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != anterior && ShadowDialog.getLatestDialog().findViewById(R.id.txtEnhorabuena) != null);
        assertEquals(pedidos + 1, servidor.registros.tabla("orders").size());
        // Every caller picks "Mensajería 24 h", so the confirmation dialog's estimate is tomorrow.
        // Once the dialog is closed the cart must be empty.
        assertEquals(fechaDentroDe(1), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvFechaEntregaEstimadaConfirmacionPedido)).getText().toString());
        pulsarEnDialogo(R.id.closeDialog);
        assertTrue(Common.lineasCarrito.isEmpty());
        return servidor.registros.tabla("orders").get(pedidos);
    }

    @Test
    public void unPedidoPorTransferenciaQuedaEnLaTiendaYMuestraLosDatosBancarios() {
        ElegirMetodoDePagoActivity pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas");
        Common.obsPedido = "Dejar en conserjería";
        // Confirming before choosing a method only shows a toast.
        pago.findViewById(R.id.btConfirmarPedido).performClick();
        assertEquals("Elija un método de pago", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        elegirMetodo(pago, "Transferencia bancaria");
        JsonObject pedido = confirmar(pago);
        // A transfer order gets state 10 and module ps_wirepayment. It is paid at the 22,33 €
        // summary total, and its first row is product 6. The note set in Common.obsPedido is
        // stored as entry 1 of messages.
        assertEquals(10, pedido.get("current_state").getAsInt());
        assertEquals("ps_wirepayment", pedido.get("module").getAsString());
        assertEquals(22.33, pedido.get("total_paid").getAsDouble(), 0.001);
        assertEquals(6, pedido.getAsJsonObject("associations").getAsJsonArray("order_rows").get(0).getAsJsonObject().get("product_id").getAsInt());
        assertEquals("Dejar en conserjería", servidor.registros.tabla("messages").get(1).get("message").getAsString());
        // After the order, the bank details screen shows the account and "Pedido <id> realizado"
        // with the new order's id.
        DatosBancariosActivity datos = abrir(DatosBancariosActivity.class);
        assertTrue(texto(datos, R.id.tvDatosBancarios).contains("IBAN ES91 2100 0418 4502 0005 1332"));
        assertEquals("Pedido " + pedido.get("id").getAsInt() + " realizado", texto(datos, R.id.tvPedidoDatosBancarios));
    }

    @Test
    public void contraReembolsoConYSinComisionYChequeLleganASuEstado() {
        // Each row gives method name, expected current_state and expected total_paid, parsed
        // inside the loop. The commission case pays the 24,83 € seen in the summary, the others
        // 22,33 €.
        String[][] casos = {{"Contra reembolso", "3", "22.33"}, {"Contra reembolso con comisión", "3", "24.83"}, {"Cheque", "1", "22.33"}};
        for (String[] caso : casos) {
            // Each round goes through hastaElPago again to build a new cart, since confirmar has
            // emptied the last one.
            ElegirMetodoDePagoActivity pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas");
            elegirMetodo(pago, caso[0]);
            JsonObject pedido = confirmar(pago);
            assertEquals(caso[0], Integer.parseInt(caso[1]), pedido.get("current_state").getAsInt());
            assertEquals(caso[0], Double.parseDouble(caso[2]), pedido.get("total_paid").getAsDouble(), 0.001);
            abrir(HomeActivity.class);
        }
    }

    @Test
    public void lasCondicionesNegociadasSoloSeOfrecenASusClientesYAlEmpleadoSoloEsas() {
        // Bruno is offered "Condiciones negociadas", and an order with it gets state 13.
        ElegirMetodoDePagoActivity pago = hastaElPago("bruno@cliente.example", "bruno123", "Mensajería 24 h", "Regleta 6 tomas");
        assertTrue(metodos(pago).contains("Condiciones negociadas"));
        elegirMetodo(pago, "Condiciones negociadas");
        assertEquals(13, confirmar(pago).get("current_state").getAsInt());
        abrir(HomeActivity.class);

        // With lorlavanAndroid set to JSON null in the shop parameters, Ana sees neither
        // negotiated conditions nor card payment.
        parametrosTienda().add("lorlavanAndroid", com.google.gson.JsonNull.INSTANCE);
        pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas");
        assertTrue(!metodos(pago).contains("Condiciones negociadas") && !metodos(pago).contains("Pago con tarjeta"));

        // El empleado que actúa para Bruno: solo las condiciones negociadas, y el pedido queda pendiente de confirmar.
        arrancarConSesion("admin@tienda.example", "admin123");
        ListadoClientesActivity clientes = abrir(ListadoClientesActivity.class);
        // The employee's list holds three customers; row 0 is picked and the app then acts for
        // that customer.
        esperar(() -> ((RecyclerView) clientes.findViewById(R.id.rvClientes)).getAdapter().getItemCount() == 3);
        fila(clientes.findViewById(R.id.rvClientes), 0).performClick();
        HomeActivity home = abrir(HomeActivity.class);
        esperar(() -> home.findViewById(R.id.lyContenedorListadoProductosHome).getVisibility() == View.VISIBLE);
        RecyclerView productos = home.findViewById(R.id.rvProductosHome);
        // The cart is filled from the home card, with CatalogoTest.nombres locating the regleta's
        // row.
        fila(productos, CatalogoTest.nombres(productos).indexOf("Regleta 6 tomas")).findViewById(R.id.btnCarrito).performClick();
        pago = pago(transportistas(direcciones(carrito(home)), 0), "Mensajería 24 h");
        assertEquals(List.of("Condiciones negociadas"), metodos(pago));
        elegirMetodo(pago, "Condiciones negociadas");
        // Only negotiated conditions are offered, and the order is stored for customer 2.
        assertEquals(2, confirmar(pago).get("id_customer").getAsInt());
    }

    @Test
    public void unCodigoDeDescuentoSeRechazaSiNoCumpleYSeAplicaSiCumpleUnoTrasOtro() {
        // HOLA5 is a copy of rule 2 with no minimum and a 5,00 € reduction, inserted before the
        // flow starts. The cart holds two regletas.
        JsonObject otro = servidor.registros.porId("cart_rules", 2).deepCopy();
        otro.addProperty("code", "HOLA5");
        otro.addProperty("minimum_amount", "0.00");
        otro.addProperty("reduction_amount", "5.00");
        servidor.registros.insertar("cart_rules", otro);
        ElegirMetodoDePagoActivity pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas", "Regleta 6 tomas");
        pago.findViewById(R.id.btnCupon).performClick();
        android.app.Dialog cupon = ShadowDialog.getLatestDialog();
        ((EditText) cupon.findViewById(R.id.textoCupon)).setText("BIENVENIDA");
        cupon.findViewById(R.id.btnAceptar).performClick();
        assertTrue("por debajo del importe mínimo", Common.reglasDeCarritoAlPedido.isEmpty());
        ((EditText) cupon.findViewById(R.id.textoCupon)).setText("ENVIOGRATIS");
        // ENVIOGRATIS makes shipping free, bringing the total to 30,25 €.
        cupon.findViewById(R.id.btnAceptar).performClick();
        assertEquals("Gratis", texto(pago, R.id.tvGastosDeEnvio));
        assertEquals("30,25 €", texto(pago, R.id.precioProductoResumenPedido));

        // A second code in a new dialog is added to the first, giving two coupon rows. The
        // discount total shows only HOLA5's 5,00 €, since the free shipping appears on the
        // shipping line.
        pago.findViewById(R.id.btnCupon).performClick();
        android.app.Dialog segundo = ShadowDialog.getLatestDialog();
        ((EditText) segundo.findViewById(R.id.textoCupon)).setText("HOLA5");
        segundo.findViewById(R.id.btnAceptar).performClick();
        assertEquals(2, ((android.view.ViewGroup) pago.findViewById(R.id.lyContenedorCuponesDescuento)).getChildCount());
        assertEquals("-5,00 €", texto(pago, R.id.totalDescuentos));
    }

    @Test
    public void lasReglasAutomaticasSeAplicanSoloCuandoSeCumplen() {
        // Two Arco lamps are added from their sheet, and the cart is opened from the sheet's cart
        // icon.
        HomeActivity home = inicioConCarrito("ana@cliente.example", "ana12345");
        RecyclerView productos = home.findViewById(R.id.rvProductosHome);
        List<String> nombres = CatalogoTest.nombres(productos);
        fila(productos, nombres.indexOf("Lámpara de pie Arco")).findViewById(R.id.lyRootItemFichaProducto).performClick();
        FichaProductoActivity ficha = abrir(FichaProductoActivity.class);
        esperar(() -> ficha.findViewById(R.id.lyRaizDatosProducto).getVisibility() == View.VISIBLE);
        ((EditText) ficha.findViewById(R.id.etUnidadesProductoAnadirACarrito)).setText("2");
        ficha.findViewById(R.id.btAnadirCarrito).performClick();
        ficha.findViewById(R.id.goCart).performClick();
        CarritoCompraActivity carrito = abrir(CarritoCompraActivity.class);
        ElegirMetodoDePagoActivity pago = pago(transportistas(direcciones(carrito), 0), "Mensajería 24 h");
        // Both automatic rules apply: 32,31 € off, and free shipping because the order goes over
        // 150 €.
        assertEquals(2, Common.reglasDeCarritoAlPedido.size());
        assertEquals("-32,31 €", texto(pago, R.id.totalDescuentos));
        assertEquals("envío por encima de 150 €", "Gratis", texto(pago, R.id.tvGastosDeEnvio));
    }
}
