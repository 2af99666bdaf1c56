/*
 * Tests for the cart, the order notes and the choice and creation of delivery and billing
 * addresses, run against the stub servers. Each test reaches the cart through inicioConCarrito and
 * carrito with the named products, and a null email means a visitor. The tests then act on the
 * screens and check the shared state in Common, toasts, dialogs and the stub records. Failures
 * come from paths put into servidor.averias. A retry is confirmed by waiting until the latest
 * dialog is a different instance.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** K1–K4: el carrito, las observaciones del pedido y las direcciones de entrega y facturación. */
public class CarritoTest extends PruebaCompra {

    @Test
    public void elCarritoCambiaCantidadesQuitaLineasYSeCierraVacio() {
        CarritoCompraActivity carrito = carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas", "Destornillador de precisión"));
        RecyclerView lineas = carrito.findViewById(R.id.rvLineasCarrito);
        assertEquals(2, lineas.getAdapter().getItemCount());
        assertEquals("Total (impuestos incluidos)", texto(carrito, R.id.tvImpuestosCarrito));
        // The starting total for the two lines. After the first line goes to 2 units the total is
        // 37,08 €, so that line costs 37,08 − 21,95 = 15,13 €, and the counter shows 3 units.
        assertEquals("21,95 €", texto(carrito, R.id.tvTotalCarrito));
        seVen(carrito, R.id.ivFlechaAtrasCarrito, R.id.incrementoCant, R.id.disminuirCant, R.id.ivQuitarLineaCarrito);

        fila(lineas, 0).findViewById(R.id.incrementoCant).performClick();
        assertEquals(2, Common.lineasCarrito.get(0).getEntregados());
        assertEquals("37,08 €", texto(carrito, R.id.tvTotalCarrito));
        assertEquals("3", texto(carrito, R.id.contadorCart));
        // Con el campo de cantidad vacío, el - parte de la cantidad de la línea.
        ((EditText) fila(lineas, 0).findViewById(R.id.cantidadPro)).setText("");
        fila(lineas, 0).findViewById(R.id.disminuirCant).performClick();
        // From the line's 2 units, the minus brings it down to 1.
        assertEquals(1, Common.lineasCarrito.get(0).getEntregados());

        // Removing a line asks for confirmation, and aceptarAlerta presses its positive button.
        fila(lineas, 1).findViewById(R.id.ivQuitarLineaCarrito).performClick();
        aceptarAlerta();
        assertEquals(1, lineas.getAdapter().getItemCount());
        // Removing the last line empties Common.lineasCarrito and finishes the cart screen.
        fila(lineas, 0).findViewById(R.id.ivQuitarLineaCarrito).performClick();
        aceptarAlerta();
        assertTrue(Common.lineasCarrito.isEmpty());
        assertTrue(carrito.isFinishing());
    }

    @Test
    public void unProductoConMinimoNoPasaDeSuStockYSeQuitaEntero() {
        // Product 5's stock is set to 10, and the cable line starts at 10 units, so one more unit
        // goes past its stock.
        servidor.registros.porId("products", 5).addProperty("quantity", 10);
        CarritoCompraActivity carrito = carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Cable eléctrico 2,5 mm (metro)", "Regleta 6 tomas"));
        RecyclerView lineas = carrito.findViewById(R.id.rvLineasCarrito);
        // The order of the lines is not fixed, so the cable's index is found by its product id, 5.
        int cable = Common.lineasCarrito.get(0).getProducto().getId() == 5 ? 0 : 1;
        assertEquals(10, Common.lineasCarrito.get(cable).getEntregados());
        // Going past the stock shows a toast and leaves the quantity at 10.
        fila(lineas, cable).findViewById(R.id.incrementoCant).performClick();
        assertEquals("No hay stock suficiente", ShadowToast.getTextOfLatestToast());
        assertEquals(10, Common.lineasCarrito.get(cable).getEntregados());

        // The line is removed whole even though it holds 10 units, which leaves only product 6.
        fila(lineas, cable).findViewById(R.id.ivQuitarLineaCarrito).performClick();
        aceptarAlerta();
        assertEquals(1, lineas.getAdapter().getItemCount());
        assertEquals(6, Common.lineasCarrito.get(0).getProducto().getId());
    }

    @Test
    public void paraSeguirUnVisitanteHaDeIniciarSesion() {
        // Null credentials mean a visitor, and continuing sends the visitor to the login.
        CarritoCompraActivity carrito = carrito(inicioConCarrito(null, null, "Regleta 6 tomas"));
        carrito.findViewById(R.id.btContinuarPedido).performClick();
        assertEquals(LoginUsuarioActivity.class.getName(), siguientePantalla().getComponent().getClassName());
    }

    @Test
    public void unPedidoPorDebajoDelImporteMinimoNoSigue() {
        CarritoCompraActivity carrito = carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Bombilla LED E27 9 W"));
        carrito.findViewById(R.id.btContinuarPedido).performClick();
        // The formatted amount can contain a no-break space (U+00A0), so it is replaced with a
        // plain space before the comparison.
        esperar(() -> ShadowToast.getTextOfLatestToast().replace('\u00a0', ' ').equals("El importe mínimo del pedido es 5,00 €"));
    }

    @Test
    public void lasObservacionesSeEscribenDesdeElCarrito() {
        CarritoCompraActivity carrito = carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas"));
        carrito.findViewById(R.id.btObservacionesPedido).performClick();
        ObservacionesPedidoActivity observaciones = abrir(ObservacionesPedidoActivity.class);
        ((EditText) observaciones.findViewById(R.id.etObservacionesPedido)).setText("  Llamar antes de venir ");
        observaciones.findViewById(R.id.btGuardarObservaciones).performClick();
        assertEquals("Llamar antes de venir", Common.obsPedido);
        assertTrue(observaciones.isFinishing());
    }

    @Test
    public void lasDireccionesSeEligenYUnaDeCanariasQuitaLosImpuestos() {
        ElegirDireccionActivity direcciones = direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas")));
        // The billing address starts out the same as the delivery address, and confirming with
        // nothing chosen only shows a toast.
        assertTrue("facturación igual que entrega", ((android.widget.CheckBox) direcciones.findViewById(R.id.cbMismaDireccion)).isChecked());
        RecyclerView entrega = listas(direcciones.findViewById(R.id.viewPagerDirecciones)).get(0);
        assertEquals(2, entrega.getAdapter().getItemCount());
        direcciones.findViewById(R.id.btConfirmarDireccion).performClick();
        assertEquals("Elija una dirección de entrega", ShadowToast.getTextOfLatestToast());

        // With the checkbox still checked, choosing delivery address 2 sets billing to 2 as well.
        fila(entrega, 1).findViewById(R.id.layoutAddress).performClick();
        assertEquals(2, Common.clienteSeleccionado.getDireccionEntregaElegida().getId());
        assertEquals(2, Common.clienteSeleccionado.getDireccionFacturacionElegida().getId());
        direcciones.findViewById(R.id.btConfirmarDireccion).performClick();
        abrir(ElegirTransportistaActivity.class);
        // Going on with address 2, which the test name places in the Canary Islands, marks the
        // cart's product as tax-exempt.
        assertTrue(Common.lineasCarrito.get(0).getProducto().isEstaExentoDeImpuestos());
    }

    @Test
    public void sinDireccionesDeFacturacionLaEntregaGuardadaEsTambienLaDeFacturacion() {
        // With invoices hidden and delivery address 2 saved in the preferences, confirming goes on
        // at once and billing becomes that same address.
        parametrosTienda().addProperty("showInvoice", false);
        RuntimeEnvironment.getApplication().getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE).edit()
                .putInt("idDireccionEntregaElegida", 2).commit();
        ElegirDireccionActivity direcciones = direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas")));
        direcciones.findViewById(R.id.btConfirmarDireccion).performClick();
        abrir(ElegirTransportistaActivity.class);
        assertEquals(2, Common.clienteSeleccionado.getDireccionFacturacionElegida().getId());
    }

    @Test
    public void siNoLleganLosPaisesOLasProvinciasElFormularioOfreceReintentar() {
        ElegirDireccionActivity direcciones = direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas")));
        // Both lists fail, so the first dialog comes from the countries. Only countries are
        // restored before the retry; the states still fail, which brings a second dialog. Clearing
        // everything and retrying loads the 4 provinces and hides the progress bar.
        servidor.averias.put("/tienda/api/countries", -1);
        servidor.averias.put("/tienda/api/states", -1);
        direcciones.findViewById(R.id.ivCrearDireccion).performClick();
        AnadirEditarDireccionActivity formulario = abrir(AnadirEditarDireccionActivity.class);
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarErrorFormularioCliente) != null);
        Dialog deLosPaises = ShadowDialog.getLatestDialog();
        servidor.averias.remove("/tienda/api/countries");
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        Spinner paises = formulario.findViewById(R.id.country);
        esperar(() -> paises.getAdapter() != null && paises.getAdapter().getCount() > 1);
        esperar(() -> ShadowDialog.getLatestDialog() != deLosPaises);
        servidor.averias.clear();
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        Spinner provincias = formulario.findViewById(R.id.state);
        esperar(() -> provincias.getAdapter().getCount() == 4);
        assertEquals(View.GONE, formulario.findViewById(R.id.contenedorProgressBarDireccionPedido).getVisibility());
    }

    @Test
    public void conFacturacionUnicaSinDireccionDeFacturacionSePideCrearla() {
        // The assertion makes sure that index 9 of the seed still holds this setting before its
        // value is turned on.
        JsonObject configuracion = servidor.registros.tabla("configurations").get(9);
        assertEquals("PSAPP_ONLYONEINVOICEADDRESS_ENABLED", configuracion.get("name").getAsString());
        configuracion.addProperty("value", "1");
        CarritoCompraActivity carrito = carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas"));
        // With address types failing, the address screen first offers a retry. After the retry it
        // shows an alert, and accepting the alert opens the address form.
        servidor.averias.put("/tienda/api/address_type", -1);
        carrito.findViewById(R.id.btContinuarPedido).performClick();
        abrir(ElegirDireccionActivity.class);
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarErrorFormularioCliente) != null);
        Dialog sinTipos = ShadowDialog.getLatestDialog();
        servidor.averias.clear();
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        esperar(() -> ShadowDialog.getLatestDialog() != sinTipos);
        aceptarAlerta();
        assertEquals(AnadirEditarDireccionActivity.class.getName(), siguientePantalla().getComponent().getClassName());
    }

    /**
     * Fills every field of the form; passing an empty telefono lets a test check the phone
     * validation.
     */
    private static void rellenarDireccion(AnadirEditarDireccionActivity formulario, String telefono) {
        ((EditText) formulario.findViewById(R.id.etNombreDireccionPedido)).setText("Ana");
        ((EditText) formulario.findViewById(R.id.etApellidoDireccionPedido)).setText("García");
        ((EditText) formulario.findViewById(R.id.etDniDireccionPedido)).setText("12345678Z");
        ((EditText) formulario.findViewById(R.id.etTelefonoDireccionPedido)).setText(telefono);
        ((EditText) formulario.findViewById(R.id.etCalleDireccionPedido)).setText("Calle Bretón 8");
        ((EditText) formulario.findViewById(R.id.etCiudadDireccionPedido)).setText("Logroño");
        ((EditText) formulario.findViewById(R.id.etCodigoPostalDireccionPedido)).setText("26001");
    }

    @Test
    public void unaDireccionNuevaSeCreaYOtraSeEditaEnLaTienda() {
        ElegirDireccionActivity direcciones = direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas")));
        direcciones.findViewById(R.id.ivCrearDireccion).performClick();
        // The Intent is kept so the same request can be handed back to the address screen through
        // receiveResult.
        Intent alta = siguientePantalla();
        AnadirEditarDireccionActivity formulario = Robolectric.buildActivity(AnadirEditarDireccionActivity.class, alta).setup().get();
        Spinner provincias = formulario.findViewById(R.id.state);
        seVen(formulario, R.id.arrow);
        // Passing through France and back to Spain must not load the provinces twice, which the
        // later check for exactly 4 confirms.
        volverAEspanaAntesDeLasProvincias(formulario.findViewById(R.id.country));
        esperar(() -> provincias.getAdapter() != null && provincias.getAdapter().getCount() == 4);
        assertEquals("España", ((Spinner) formulario.findViewById(R.id.country)).getSelectedItem().toString());
        provincias.setSelection(2);
        assertEquals("Madrid", provincias.getSelectedItem().toString());
        rellenarDireccion(formulario, "");
        formulario.findViewById(R.id.btnAceptar).performClick();
        // An empty phone sets an error on the field, and nothing is sent.
        assertEquals("Escriba el teléfono", String.valueOf(((EditText) formulario.findViewById(R.id.etTelefonoDireccionPedido)).getError()));
        rellenarDireccion(formulario, "941000010");
        formulario.findViewById(R.id.btnAceptar).performClick();
        // A saved address shows a confirmation dialog, and accepting it ends the form with
        // RESULT_OK.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarDialogGenericoAceptar) != null);
        pulsarEnDialogo(R.id.btAceptarDialogGenericoAceptar);
        assertEquals(Activity.RESULT_OK, shadowOf(formulario).getResultCode());
        assertEquals("Las provincias de España, una vez", 4, provincias.getAdapter().getCount());
        // The new address is stored as record 7, with the street and the state id of the province
        // chosen above.
        JsonObject creada = servidor.registros.porId("addresses", 7);
        assertEquals("Calle Bretón 8", creada.get("address1").getAsString());
        assertEquals(326, creada.get("id_state").getAsInt());

        // Handing the result back makes the delivery list reload, which now shows 3 addresses.
        shadowOf(direcciones).receiveResult(alta, Activity.RESULT_OK, null);
        RecyclerView entrega = listas(direcciones.findViewById(R.id.viewPagerDirecciones)).get(0);
        esperar(() -> entrega.getAdapter().getItemCount() == 3);

        // Editing the first address loads its stored street, and saving the change updates record
        // 1 on the server.
        fila(entrega, 0).findViewById(R.id.ivVerEditarDireccion).performClick();
        AnadirEditarDireccionActivity edicion = abrir(AnadirEditarDireccionActivity.class);
        esperar(() -> ((Spinner) edicion.findViewById(R.id.state)).getAdapter().getCount() > 0);
        assertEquals("Calle Mayor 1", ((EditText) edicion.findViewById(R.id.etCalleDireccionPedido)).getText().toString());
        ((EditText) edicion.findViewById(R.id.etCalleDireccionPedido)).setText("Calle Mayor 2");
        edicion.findViewById(R.id.btnAceptar).performClick();
        esperar(() -> "Calle Mayor 2".equals(servidor.registros.porId("addresses", 1).get("address1").getAsString()));
        // After the edit, the stored DNI is still not empty.
        assertFalse(servidor.registros.porId("addresses", 1).get("dni").getAsString().isEmpty());
    }
}
