/*
 * Exercises the employee's client list under Robolectric against the test servers: which customers
 * each employee sees, search, ordering, pull-to-refresh, paging, failed requests, choosing a
 * customer and creating one. Each test first adds records to servidor.registros or failures to
 * servidor.averias, then reaches ListadoClientesActivity through listaDeClientes, which starts
 * with a saved session and waits for the progress overlay to hide. Rows are read back through
 * nombres, which collects the name text of every adapter position. Choosing or creating a customer
 * is checked through Common.clienteSeleccionado, Common.empleadoSeleccionado and the server
 * records.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** E1, E2 y A5: la lista de clientes del empleado, elegir el cliente para el que actúa y crear uno. */
public class EmpleadoTest extends PruebaConServidores {

    /** El empleado con la sesión guardada arranca la app y llega a su lista de clientes. */
    private ListadoClientesActivity listaDeClientes(String email, String contrasena) {
        arrancarConSesion(email, contrasena);
        ListadoClientesActivity lista = abrir(ListadoClientesActivity.class);
        // The progress overlay turning GONE marks the end of the first load; reading rows before
        // that could find an empty adapter.
        esperar(() -> lista.findViewById(R.id.lyProgressBarListadoClientes).getVisibility() == View.GONE);
        return lista;
    }

    /**
     * Walks adapter positions from 0 to the item count and reads the name text from the row that
     * fila returns for each, keeping the display order.
     */
    private static List<String> nombres(ListadoClientesActivity lista) {
        RecyclerView clientes = lista.findViewById(R.id.rvClientes);
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < clientes.getAdapter().getItemCount(); i++) {
            nombres.add(((TextView) fila(clientes, i).findViewById(R.id.tvNombreClienteListadoClientes)).getText().toString());
        }
        return nombres;
    }

    /**
     * Sets the query without submitting it, so the list has to react to text changes; the wait
     * needs both the expected row count and loading finished, so stale rows that happen to match
     * do not end it early.
     */
    private static void buscar(ListadoClientesActivity lista, String texto, int esperados) {
        ((SearchView) lista.findViewById(R.id.svBusquedaClientes)).setQuery(texto, false);
        esperar(() -> ((RecyclerView) lista.findViewById(R.id.rvClientes)).getAdapter().getItemCount() == esperados
                && lista.findViewById(R.id.lyProgressBarListadoClientes).getVisibility() == View.GONE);
    }

    @Test
    public void elAdministradorVeLosClientesConCondicionesBuscaOrdenaYRefresca() throws Exception {
        ListadoClientesActivity lista = listaDeClientes("admin@tienda.example", "admin123");
        // The administrator sees only these three customers, in ascending order; the order button
        // reverses them so Fernando Gil comes first.
        assertEquals(List.of("Bruno Martín", "Carla López", "Fernando Gil"), nombres(lista));

        lista.findViewById(R.id.ivOrdenListadoClientes).performClick();
        esperar(() -> nombres(lista).size() == 3 && nombres(lista).get(0).equals("Fernando Gil"));

        // The uppercase query still finds Carla López, and the next search matches an e-mail
        // fragment, so search covers names and e-mails regardless of case.
        buscar(lista, "LÓPEZ", 1);
        assertEquals(List.of("Carla López"), nombres(lista));
        buscar(lista, "fernando@", 1);
        buscar(lista, "zzz", 0);
        // A search with no match replaces the list with this message.
        assertEquals("Ningún cliente coincide con la búsqueda", ((TextView) lista.findViewById(R.id.tvNoExistenClientes)).getText().toString());
        buscar(lista, "", 3);
        // Una búsqueda que solo encuentra clientes sin condiciones no desplaza la siguiente.
        buscar(lista, "garcía", 0);
        buscar(lista, "martín", 1);
        buscar(lista, "", 3);

        // A copy of customer 6 named Alba is added on the server; the refresh listener is read
        // from SwipeRefreshLayout's private mListener by reflection, because setRefreshing alone
        // does not call it.
        JsonObject nuevo = servidor.registros.porId("customers", 6).deepCopy();
        nuevo.addProperty("firstname", "Alba");
        servidor.registros.insertar("customers", nuevo);
        SwipeRefreshLayout refresco = lista.findViewById(R.id.srlListadoClientes);
        Field oyente = SwipeRefreshLayout.class.getDeclaredField("mListener");
        oyente.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) oyente.get(refresco)).onRefresh();
        esperar(() -> nombres(lista).size() == 4);
        // Fernando Gil still being first after the refresh shows that the reversed order chosen
        // earlier is kept through the reload.
        assertEquals("Fernando Gil", nombres(lista).get(0));
    }

    @Test
    public void laListaPaginaAlDesplazarse() {
        JsonObject cliente = servidor.registros.porId("customers", 6);
        // Thirty copies of customer 6 make the administrator's list longer than its first load.
        for (int i = 0; i < 30; i++) {
            servidor.registros.insertar("customers", cliente.deepCopy());
        }
        ListadoClientesActivity lista = listaDeClientes("admin@tienda.example", "admin123");
        RecyclerView clientes = lista.findViewById(R.id.rvClientes);
        assertEquals("los no negociados de la página no se listan", 28, clientes.getAdapter().getItemCount());
        // Scrolling to the end asks for the next page, after which 33 rows are expected.
        desplazarAlFinal(clientes);
        esperar(() -> clientes.getAdapter().getItemCount() == 33);
    }

    @Test
    public void sinRespuestaLaListaDeClientesLoDice() {
        // The seller's load fails through the request containing display=[id_customer] and the
        // administrator's through the customers endpoint; each must end in the same toast.
        servidor.averias.put("display=[id_customer]", -1);
        arrancarConSesion("vendedor@tienda.example", "vende123");
        abrir(ListadoClientesActivity.class);
        esperar(() -> "No se pudieron obtener los clientes".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        // The selected employee and the last toast are cleared, so the second start logs in as the
        // administrator and the wait sees a new toast.
        Common.empleadoSeleccionado = null;
        org.robolectric.shadows.ShadowToast.reset();
        servidor.averias.clear();
        servidor.averias.put("/tienda/api/customers", -1);
        ListadoClientesActivity lista = listaDeClientes("admin@tienda.example", "admin123");
        esperar(() -> "No se pudieron obtener los clientes".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) lista.findViewById(R.id.rvClientes)).getAdapter().getItemCount());
    }

    @Test
    public void elVendedorPaginaSusClientesSinRepetirlos() {
        for (int i = 0; i < 30; i++) {
            // Each copy of customer 2 gets a copy of cart rule 6 pointing at it, which assigns
            // thirty more customers to the seller.
            JsonObject copia = servidor.registros.insertar("customers", servidor.registros.porId("customers", 2).deepCopy());
            JsonObject asignacion = servidor.registros.porId("cart_rules", 6).deepCopy();
            asignacion.addProperty("id_customer", copia.get("id").getAsInt());
            servidor.registros.insertar("cart_rules", asignacion);
        }
        ListadoClientesActivity lista = listaDeClientes("vendedor@tienda.example", "vende123");
        RecyclerView clientes = lista.findViewById(R.id.rvClientes);
        assertEquals("Ana, sin condiciones, no se lista", 29, clientes.getAdapter().getItemCount());
        desplazarAlFinal(clientes);
        // Waiting for at least 32 rows with the scroll spinner hidden, then asserting exactly 32,
        // catches a next page that repeats rows already listed.
        esperar(() -> clientes.getAdapter().getItemCount() >= 32 && lista.findViewById(R.id.pbScrollListadoClientes).getVisibility() != View.VISIBLE);
        assertEquals(32, clientes.getAdapter().getItemCount());
    }

    @Test
    public void elVendedorVeYBuscaSoloSusClientesAsignados() {
        ListadoClientesActivity lista = listaDeClientes("vendedor@tienda.example", "vende123");
        // The seller sees only the two assigned customers, so a search for an unassigned one such
        // as Fernando returns nothing.
        assertEquals(List.of("Bruno Martín", "Carla López"), nombres(lista));
        buscar(lista, "fernando", 0);
        buscar(lista, "martín", 1);
        assertEquals(List.of("Bruno Martín"), nombres(lista));
    }

    @Test
    public void elegirUnClienteCargaSusDatosYAbreElInicioParaEl() {
        ListadoClientesActivity lista = listaDeClientes("admin@tienda.example", "admin123");
        // Row 0 is Bruno Martín, customer id 2, whose single address the home screen must have
        // loaded.
        fila(lista.findViewById(R.id.rvClientes), 0).performClick();
        android.content.Intent alInicio = siguientePantalla();
        empiezaPilaNueva(alInicio);
        HomeActivity home = org.robolectric.Robolectric.buildActivity(HomeActivity.class, alInicio).setup().get();
        assertEquals(2, Common.clienteSeleccionado.getId());
        assertEquals(1, Common.clienteSeleccionado.getDirecciones().size());
        TextView boton = home.findViewById(R.id.bClienteSeleccionado);
        assertEquals(View.VISIBLE, boton.getVisibility());
        assertEquals("Bruno Martín", boton.getText().toString());
        // The selected-customer button leads back to the client list, so the employee can change
        // customer.
        boton.performClick();
        assertEquals(ListadoClientesActivity.class.getName(), siguientePantalla().getComponent().getClassName());
    }

    @Test
    public void elEmpleadoCreaUnClienteQuePasaASerElElegido() {
        ListadoClientesActivity lista = listaDeClientes("admin@tienda.example", "admin123");
        lista.findViewById(R.id.bCrearCliente).performClick();
        RegistroClienteActivity registro = abrir(RegistroClienteActivity.class);
        esperar(() -> registro.findViewById(R.id.contenedorCheckCondicionesRegistro).getVisibility() == View.VISIBLE);
        String[][] datos = {{"name", "Hugo"}, {"ape", "Pérez"}, {"etDni", "22222222J"}, {"etActividadEmpresa", "Fontanero"},
                {"email", "hugo@cliente.example"}, {"pass", "hugo12345"}};
        for (String[] dato : datos) {
            ((EditText) registro.findViewById(registro.getResources().getIdentifier(dato[0], "id", registro.getPackageName()))).setText(dato[1]);
        }
        ((CheckBox) registro.findViewById(R.id.checkboxCondicionesRegistro)).setChecked(true);
        registro.findViewById(R.id.btnSiguiente).performClick();
        esperar(() -> registro.findViewById(R.id.provincia) != null && ((android.widget.Spinner) registro.findViewById(R.id.provincia)).getSelectedItem() != null);
        ((EditText) registro.findViewById(R.id.direccion)).setText("Calle Laurel 2");
        ((EditText) registro.findViewById(R.id.ciudad)).setText("Logroño");
        ((EditText) registro.findViewById(R.id.codigopostal)).setText("26001");
        ((EditText) registro.findViewById(R.id.telefono)).setText("941000008");
        // La primera entrada como el cliente nuevo no llega: el reintento sigue con ese cliente.
        String entrada = "employee_app?filter[active]=1&filter[email]=hugo@";
        servidor.averias.put(entrada, -1);
        // The success dialog comes first; the failed login as Hugo then shows the retry dialog,
        // and the failure is removed before retry is pressed.
        registro.findViewById(R.id.btnRegistrarCliente).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarDialogGenericoAceptar) != null);
        assertEquals("El cliente se ha creado correctamente.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMensajeDialogGenericoAceptar)).getText().toString());
        pulsarEnDialogo(R.id.btAceptarDialogGenericoAceptar);
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarErrorFormularioCliente) != null);
        servidor.averias.remove(entrada);
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        // The retry ends in a second accept dialog, and accepting it opens HomeActivity with Hugo
        // selected.
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarDialogGenericoAceptar) != null);
        pulsarEnDialogo(R.id.btAceptarDialogGenericoAceptar);
        abrir(HomeActivity.class);
        // Every address with the typed street must belong to the selected customer, so the address
        // was saved for the new customer.
        for (com.google.gson.JsonElement direccion : servidor.registros.tabla("addresses")) {
            if (direccion.getAsJsonObject().get("address1").getAsString().equals("Calle Laurel 2")) {
                assertEquals(Common.clienteSeleccionado.getId(), direccion.getAsJsonObject().get("id_customer").getAsInt());
            }
        }
        assertEquals("hugo@cliente.example", Common.clienteSeleccionado.getEmail());
        // The administrator stays the selected employee alongside the new customer.
        assertEquals("admin@tienda.example", Common.empleadoSeleccionado.getEmail());
        // Customers created by an employee get default group 4, unlike the group 3 given on
        // self-registration in CuentaTest.
        assertEquals(4, servidor.registros.porId("customers", Common.clienteSeleccionado.getId()).get("id_default_group").getAsInt());
    }
}
