/*
 * Robolectric tests for the order history, its filters, the order detail and the confirm, cancel
 * and repeat actions, run against the server records reached through servidor. Helpers open the
 * history either as a logged-in customer from the menu or as an employee from the customer list.
 * cargado then waits until both progress views are gone. Tests shape the server data beforehand:
 * masPedidos copies order 1 and averias makes matching requests fail. Results are read back from
 * list rows or from each order record's current_state. filtrar drives FiltrosPedidosActivity
 * directly and delivers its result code and intent to the history with receiveResult.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** O1–O6: historial de pedidos, filtros, detalle, confirmar o cancelar y repetir un pedido. */
public class PedidosTest extends PruebaCompra {

    /** El cliente con sesión abre su historial desde el menú. */
    private HistoricoPedidosActivity historialCliente(String email, String contrasena) {
        // inicioConCarrito signs the customer in and returns the home screen; the menu's history
        // row is followed only after that.
        inicioConCarrito(email, contrasena).findViewById(R.id.lyMenu).performClick();
        abrir(MenuActivity.class).findViewById(R.id.lyHistCliente).performClick();
        return cargado(abrir(HistoricoPedidosActivity.class));
    }

    /** El empleado con sesión abre el historial de pedidos desde su lista de clientes. */
    private HistoricoPedidosActivity historialEmpleado(String email, String contrasena) {
        arrancarConSesion(email, contrasena);
        abrir(ListadoClientesActivity.class).findViewById(R.id.lyHistPedidos).performClick();
        return cargado(abrir(HistoricoPedidosActivity.class));
    }

    /**
     * Both the first-load and paging progress views must be hidden before rows are read; otherwise
     * counts could reflect a partial load.
     */
    private static HistoricoPedidosActivity cargado(HistoricoPedidosActivity historial) {
        esperar(() -> historial.findViewById(R.id.lyProgresoPrimeraCargaHistoricoPedidos).getVisibility() == View.GONE
                && historial.findViewById(R.id.lyProgressBar).getVisibility() == View.GONE);
        seVen(historial, R.id.ivVolverAtrasHistoricoPedidos, R.id.ivMostrarFiltrosHistoricoPedidos);
        return historial;
    }

    private static RecyclerView lista(HistoricoPedidosActivity historial) {
        return historial.findViewById(R.id.rvListadoPedidosHistoricoPedidos);
    }

    /** Los números de pedido de la lista, en orden. */
    private static List<String> pedidos(HistoricoPedidosActivity historial) {
        List<String> numeros = new ArrayList<>();
        for (int i = 0; i < lista(historial).getAdapter().getItemCount(); i++) {
            // Strips the Pedido prefix so tests compare bare order numbers, read row by row in
            // adapter order through fila.
            numeros.add(((TextView) fila(lista(historial), i).findViewById(R.id.tvNumPedido)).getText().toString().replace("Pedido ", ""));
        }
        return numeros;
    }

    /** Copias del pedido 1 para ese cliente, en la tienda. */
    private static void masPedidos(int cliente, int cuantos) {
        // Each copy is a deep copy of order 1 with id_customer replaced, so it keeps order 1's
        // state and lines. The paging test expects the last of 31 copies to show as order 35, so
        // new ids follow the existing ones.
        for (int i = 0; i < cuantos; i++) {
            JsonObject copia = servidor.registros.porId("orders", 1).deepCopy();
            copia.addProperty("id_customer", cliente);
            servidor.registros.insertar("orders", copia);
        }
    }

    /**
     * Reads current_state straight from the server record, so it shows the effect of confirm or
     * cancel whatever the screen displays.
     */
    private static int estado(int pedido) {
        return servidor.registros.porId("orders", pedido).get("current_state").getAsInt();
    }

    private DetallePedidoActivity detalle(HistoricoPedidosActivity historial, String numero) {
        // Finds the row by its displayed number, so it works under any filter; the number must
        // currently be listed.
        fila(lista(historial), pedidos(historial).indexOf(numero)).findViewById(R.id.layoutPedido).performClick();
        DetallePedidoActivity detalle = abrir(DetallePedidoActivity.class);
        esperar(() -> detalle.findViewById(R.id.lyProgressBarPedido).getVisibility() == View.GONE);
        seVen(detalle, R.id.arrow, R.id.btnObsPedido);
        return detalle;
    }

    @Test
    public void elClienteVeSoloSusPedidosDeTreintaEnTreinta() {
        // 31 copies plus order 1 give 32 orders for this customer. The first page shows 30 with
        // order 35 on top; scrolling loads the remaining two, ending with order 1 at index 31.
        masPedidos(1, 31);
        HistoricoPedidosActivity historial = historialCliente("ana@cliente.example", "ana12345");
        assertEquals(30, lista(historial).getAdapter().getItemCount());
        assertEquals("35", pedidos(historial).get(0));
        desplazarAlFinal(lista(historial));
        esperar(() -> lista(historial).getAdapter().getItemCount() == 32);
        assertEquals("1", pedidos(historial).get(31));
    }

    @Test
    public void elEmpleadoVeTodosDeQuinceEnQuinceYElVendedorLosDeSuReferencia() {
        // 12 copies for customer 4 take the employee view past one page of 15; after scrolling the
        // count reaches 16.
        masPedidos(4, 12);
        HistoricoPedidosActivity historial = historialEmpleado("admin@tienda.example", "admin123");
        assertEquals(15, lista(historial).getAdapter().getItemCount());
        desplazarAlFinal(lista(historial));
        esperar(() -> lista(historial).getAdapter().getItemCount() == 16);
        assertEquals("Diego Ruiz", ((TextView) fila(lista(historial), 0).findViewById(R.id.tvCliente)).getText().toString());

        // Cleared before the second login so the first employee's selection does not carry into
        // the seller's history, which must list only orders 3 and 2.
        Common.empleadoSeleccionado = null;
        assertEquals(List.of("3", "2"), pedidos(historialEmpleado("vendedor@tienda.example", "vende123")));
    }

    /**
     * Collects NumberPickers depth-first in layout order; filtrar treats the first as the month
     * and the second as the year.
     */
    private static List<NumberPicker> ruedas(View vista) {
        List<NumberPicker> ruedas = new ArrayList<>();
        if (vista instanceof NumberPicker) ruedas.add((NumberPicker) vista);
        else if (vista instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) vista).getChildCount(); i++) ruedas.addAll(ruedas(((android.view.ViewGroup) vista).getChildAt(i)));
        }
        return ruedas;
    }

    /** En la pantalla de filtros, que abre con los actuales, elige ese mes (si no es -1), cambia si se pide lo de solo pendientes y vuelve al historial. */
    private void filtrar(HistoricoPedidosActivity historial, int mes, boolean cambiarPendientes) {
        historial.findViewById(R.id.ivMostrarFiltrosHistoricoPedidos).performClick();
        Intent peticion = siguientePantalla();
        // Built from the intent the history queued, so the filter screen opens with the filters
        // currently applied.
        FiltrosPedidosActivity filtros = Robolectric.buildActivity(FiltrosPedidosActivity.class, peticion).setup().get();
        if (mes >= 0) {
            filtros.findViewById(R.id.lyFechaFiltroPedidos).performClick();
            // Idles the main looper so the date dialog is showing before its pickers are searched.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            List<NumberPicker> ruedas = ruedas(ShadowDialog.getLatestDialog().getWindow().getDecorView());
            ruedas.get(0).setValue(mes);
            ruedas.get(1).setValue(2026);
            aceptarAlerta();
        }
        if (cambiarPendientes) filtros.findViewById(R.id.lyPendientes).performClick();
        filtros.findViewById(R.id.btAplicarFiltrosPedidos).performClick();
        // Delivers the filter screen's result code and intent to the history as an activity
        // result, then waits for the reload to finish.
        shadowOf(historial).receiveResult(peticion, shadowOf(filtros).getResultCode(), shadowOf(filtros).getResultIntent());
        cargado(historial);
    }

    @Test
    public void sinRespuestaElHistorialLoDice() {
        // Each averias entry makes the matching requests fail. The history must give the same
        // toast whether the orders list, the filtered query or the order states fail. The map is
        // cleared between cases, so only one request fails at a time.
        servidor.averias.put("/tienda/api/orders", -1);
        HistoricoPedidosActivity historial = historialEmpleado("admin@tienda.example", "admin123");
        assertEquals("No se pudieron obtener los pedidos", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        servidor.averias.clear();
        servidor.averias.put("filter[active]=1&filter[id]=", -1);
        filtrar(historial, -1, true);
        assertEquals("No se pudieron obtener los pedidos", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        servidor.averias.clear();
        servidor.averias.put("/tienda/api/order_states", -1);
        filtrar(historial, -1, true);
        assertEquals("No se pudieron obtener los pedidos", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void losFiltrosDeMesYPendientesSeCombinan() {
        HistoricoPedidosActivity historial = historialEmpleado("admin@tienda.example", "admin123");
        // The month persists when -1 is passed, and pending-only toggles on each true. The steps
        // are: month 11 pending gives 3 and 2, month 10 pending gives none, month 10 all gives 1,
        // and month 11 all brings pending orders back, which enables confirm.
        filtrar(historial, 11, true);
        assertEquals(List.of("3", "2"), pedidos(historial));
        filtrar(historial, 10, false);
        assertEquals(View.VISIBLE, historial.findViewById(R.id.tvNoHayPedidosHistoricoPedidos).getVisibility());
        filtrar(historial, -1, true);
        assertEquals(List.of("1"), pedidos(historial));
        filtrar(historial, 11, false);
        assertTrue("Con pendientes en la lista, confirmar vuelve a poder pulsarse", historial.findViewById(R.id.btConfirmarPedidos).isEnabled());
    }

    /** Los valores de la combinación de la línea del detalle en esa posición. */
    private static String combinacion(DetallePedidoActivity detalle, int posicion) {
        // Joins both combination texts of the line and trims, so a line without a combination
        // yields an empty string.
        View linea = fila(detalle.findViewById(R.id.listado), posicion);
        return (((TextView) linea.findViewById(R.id.combinacion1LineaPedido)).getText() + " "
                + ((TextView) linea.findViewById(R.id.combinacion2LineaPedido)).getText()).trim();
    }

    @Test
    public void unaTiendaSinColorSecundarioAbreSusPantallasConElAzul() {
        // colorSecundario is JSON null in the shop parameters; the test passes if the detail and
        // product screens still open.
        parametrosTienda().add("colorSecundario", com.google.gson.JsonNull.INSTANCE);
        DetallePedidoActivity detalle = detalle(historialCliente("ana@cliente.example", "ana12345"), "1");
        fila(detalle.findViewById(R.id.listado), 0).findViewById(R.id.lySeccionProductoLineaPedido).performClick();
        abrir(FichaProductoActivity.class);
    }

    @Test
    public void elDetalleMuestraLineasTotalesEntregaYObservaciones() {
        // The total is compared with Common's own money formatting, with non-breaking spaces
        // turned into plain ones to match the view text.
        DetallePedidoActivity detalle = detalle(historialCliente("bruno@cliente.example", "bruno123"), "2");
        assertEquals("Pedido 2", texto(detalle, R.id.tvTitleNumPedido));
        assertEquals("Negro", combinacion(detalle, 0));
        assertEquals(Common.getFormattedMoneyValue(116.16f, 2).replace('\u00a0', ' '), texto(detalle, R.id.tvPrecioTotal));
        // The delivery date fills in after the detail loads, so it is awaited rather than asserted
        // at once.
        esperar(() -> !texto(detalle, R.id.tvFechaEntrega).isEmpty());
        assertEquals(View.GONE, detalle.findViewById(R.id.btConfirmarPedido).getVisibility());
        detalle.findViewById(R.id.btnObsPedido).performClick();
        ObservacionesPedidoActivity observaciones = abrir(ObservacionesPedidoActivity.class);
        esperar(() -> texto(observaciones, R.id.etObservacionesPedido).equals("Entregar por la mañana"));
        // A null key listener means the customer cannot edit the observations field.
        assertEquals(null, ((android.widget.EditText) observaciones.findViewById(R.id.etObservacionesPedido)).getKeyListener());
    }

    @Test
    public void elEmpleadoConfirmaTodosLosPendientes() {
        HistoricoPedidosActivity historial = historialEmpleado("admin@tienda.example", "admin123");
        // The first attempt fails on the save endpoint: a toast appears and order 2 keeps state
        // 13. After the failure is cleared, orders 2 and 3 move to 14, order 1 stays at 5, and the
        // reloaded list has four rows.
        servidor.averias.put("/api/pedidos/guardar", -1);
        historial.findViewById(R.id.btConfirmarPedidos).performClick();
        aceptarAlerta();
        esperar(() -> "No se pudieron confirmar los pedidos".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(13, estado(2));
        cargado(historial);
        servidor.averias.clear();
        historial.findViewById(R.id.btConfirmarPedidos).performClick();
        aceptarAlerta();
        esperar(() -> estado(2) == 14 && estado(3) == 14);
        assertEquals("los que no están pendientes no cambian", 5, estado(1));
        cargado(historial);
        esperar(() -> lista(historial).getAdapter().getItemCount() == 4);
    }

    @Test
    public void elEmpleadoConfirmaOCancelaUnPedidoPendienteYElHistorialConservaSusFiltros() {
        HistoricoPedidosActivity historial = historialEmpleado("admin@tienda.example", "admin123");
        assertEquals(View.GONE, detalle(historial, "1").findViewById(R.id.btConfirmarPedido).getVisibility());
        filtrar(historial, -1, true);
        assertEquals(List.of("3", "2"), pedidos(historial));

        // Row 1 of the filtered list is order 2; the detail is built from the queued intent so its
        // result can be handed back to the history.
        fila(lista(historial), 1).findViewById(R.id.layoutPedido).performClick();
        Intent peticion = siguientePantalla();
        DetallePedidoActivity detalle = Robolectric.buildActivity(DetallePedidoActivity.class, peticion).setup().get();
        esperar(() -> detalle.findViewById(R.id.lyProgressBarPedido).getVisibility() == View.GONE);
        seVen(detalle, R.id.ivFlechaOpciones);
        assertEquals("Negro", combinacion(detalle, 0));
        detalle.findViewById(R.id.btConfirmarPedido).performClick();
        aceptarAlerta();
        esperar(detalle::isFinishing);
        assertEquals(14, estado(2));
        // Returning the detail's result makes the history reload with pending-only still applied,
        // leaving only order 3.
        shadowOf(historial).receiveResult(peticion, shadowOf(detalle).getResultCode(), shadowOf(detalle).getResultIntent());
        esperar(() -> pedidos(historial).equals(List.of("3")));

        DetallePedidoActivity otro = detalle(historial, "3");
        assertEquals("Blanco Grande", combinacion(otro, 0));
        // A failed cancel keeps the detail open with its progress hidden. Once the failure is
        // cleared, cancelling finishes the screen and order 3 moves to state 6.
        servidor.averias.put("/api/pedidos/cancelar", -1);
        otro.findViewById(R.id.btCancelarPedido).performClick();
        aceptarAlerta();
        esperar(() -> "No se pudo cancelar el pedido".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertTrue(!otro.isFinishing() && otro.findViewById(R.id.lyProgressBarPedido).getVisibility() == View.GONE);
        servidor.averias.clear();
        otro.findViewById(R.id.btCancelarPedido).performClick();
        aceptarAlerta();
        esperar(otro::isFinishing);
        assertEquals(6, estado(3));
    }

    @Test
    public void repetirUnPedidoLlenaElCarritoConSusLineas() {
        DetallePedidoActivity detalle = detalle(historialCliente("ana@cliente.example", "ana12345"), "1");
        // After the confirmation the cart opens, and the next queued screen is HomeActivity, which
        // is passed to empiezaPilaNueva.
        detalle.findViewById(R.id.btRepetirPedido).performClick();
        aceptarAlerta();
        CarritoCompraActivity carrito = abrir(CarritoCompraActivity.class);
        Intent inicio = siguientePantalla();
        assertEquals(HomeActivity.class.getName(), inicio.getComponent().getClassName());
        empiezaPilaNueva(inicio);
        // The cart holds both lines of order 1, the first with 10 units read through
        // getEntregados.
        assertEquals(2, Common.lineasCarrito.size());
        assertEquals(10, Common.lineasCarrito.get(0).getEntregados());
        assertEquals("Bombilla LED E27 9 W", Common.lineasCarrito.get(0).getProducto().getNombre());
        assertTrue(((RecyclerView) listas(carrito.findViewById(android.R.id.content)).get(0)).getAdapter().getItemCount() == 2);
    }

    @Test
    public void elEmpleadoRepiteUnPedidoConCombinacionParaSuCliente() {
        // Order 3 belongs to another customer; repeating it as an employee selects that customer
        // in Common.clienteSeleccionado and keeps the line's combination id 33.
        DetallePedidoActivity detalle = detalle(historialEmpleado("admin@tienda.example", "admin123"), "3");
        detalle.findViewById(R.id.btRepetirPedido).performClick();
        aceptarAlerta();
        abrir(CarritoCompraActivity.class);
        assertEquals("carla@cliente.example", Common.clienteSeleccionado.getEmail());
        assertEquals(1, Common.lineasCarrito.size());
        assertEquals(33, Common.lineasCarrito.get(0).getCombinacionElegida().getId());
    }

    @Test
    public void unaLineaCuyaCombinacionYaNoExisteNoSeRepite() {
        com.google.gson.JsonArray combinaciones = servidor.registros.porId("products", 3).getAsJsonArray("combinations");
        // Removing the third combination of product 3 from the server record leaves the order
        // line's combination unresolved: the detail shows it blank and repeating is refused with a
        // toast.
        combinaciones.remove(2);
        DetallePedidoActivity detalle = detalle(historialEmpleado("admin@tienda.example", "admin123"), "3");
        assertEquals("", combinacion(detalle, 0));
        detalle.findViewById(R.id.btRepetirPedido).performClick();
        assertEquals("No se puede repetir este pedido", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
