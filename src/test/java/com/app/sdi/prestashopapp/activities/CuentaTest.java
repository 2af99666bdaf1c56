/*
 * Drives the account screens end to end under Robolectric against the test servers that
 * PruebaConServidores sets up: login from the menu, startup with a saved session, employee login,
 * customer registration with its field checks and retry dialogs, password recovery in a WebView,
 * and profile and logout. Most tests begin with loginDesdeElMenu, which walks the store-loading,
 * home and menu screens to reach LoginUsuarioActivity, and then act through typed text, view
 * clicks and dialog buttons. Results are read from the static Common.clienteSeleccionado and
 * Common.empleadoSeleccionado, from the SymPrestapp preferences and from the server's records. A
 * request is made to fail by putting a URL fragment into servidor.averias, and that entry is
 * removed before the retry button is pressed.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.usuario.Empleado;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A1–A7: inicio de sesión, registro, recuperación de contraseña, perfil y cierre de sesión. */
public class CuentaTest extends PruebaConServidores {

    /**
     * Reads the private SymPrestapp preferences through the Robolectric application, where the
     * tests look up loginCorrecto and idEstadoPedidoPendiente after the app has written them.
     */
    private static SharedPreferences preferencias() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
    }

    /**
     * Casts the view found by id to EditText and sets its text, so a wrong id fails the test with
     * an exception instead of typing somewhere else.
     */
    private static void escribir(android.app.Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }

    /**
     * Reaches the login screen the way a user would: the store-loading activity runs first, then
     * the home menu button opens MenuActivity, and its customer-data row opens
     * LoginUsuarioActivity. Each abrir call names the screen that the previous click should have
     * started, so a wrong navigation stops the test here.
     */
    private LoginUsuarioActivity loginDesdeElMenu() {
        // Only setup is run on this activity and its controller is not kept; the screens that
        // follow are reached through the clicks below.
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        abrir(HomeActivity.class).findViewById(R.id.lyMenu).performClick();
        abrir(MenuActivity.class).findViewById(R.id.lyDatosCliente).performClick();
        LoginUsuarioActivity login = abrir(LoginUsuarioActivity.class);
        seVen(login, R.id.flechaAtrasLogin);
        return login;
    }

    /**
     * Types both fields and presses sign-in; the outcome arrives asynchronously, so callers follow
     * this with siguientePantalla, esperar or abrir.
     */
    private static void entrar(LoginUsuarioActivity login, String email, String contrasena) {
        escribir(login, R.id.email, email);
        escribir(login, R.id.password, contrasena);
        login.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void unClienteIniciaSesionYLlegaAlInicioConSuGrupoDireccionesYFavoritos() {
        // Under Robolectric, startActivity only records the Intent, so the test takes the recorded
        // home Intent and launches HomeActivity with it by hand.
        entrar(loginDesdeElMenu(), "ana@cliente.example", "ana12345");
        android.content.Intent inicio = siguientePantalla();
        empiezaPilaNueva(inicio);
        Robolectric.buildActivity(HomeActivity.class, inicio).setup();
        // Id 1, the Cliente group, two addresses and product 3 as the first favourite are Ana's
        // data on the test server, so they show the login loaded the full customer.
        assertEquals(1, Common.clienteSeleccionado.getId());
        assertEquals("Cliente", Common.clienteSeleccionado.getGrupoCliente().getNombre());
        assertEquals(2, Common.clienteSeleccionado.getDirecciones().size());
        assertEquals(3, Common.clienteSeleccionado.getProductosFavoritos().get(0).getIdProducto());
        assertTrue(preferencias().getBoolean("loginCorrecto", false));
    }

    @Test
    public void unaContrasenaErroneaMuestraLoginIncorrecto() {
        LoginUsuarioActivity login = loginDesdeElMenu();
        entrar(login, "ana@cliente.example", "otra");
        // The error appears in a Material Snackbar, so the test polls until the snackbar text view
        // exists before reading its message.
        esperar(() -> login.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("E-mail o contraseña incorrectos",
                ((TextView) login.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // The default is true, so this passes only if the app actually wrote false, not if the key
        // is simply missing.
        assertFalse(preferencias().getBoolean("loginCorrecto", true));
    }

    @Test
    public void lasCredencialesGuardadasVuelvenAIniciarSesionAlArrancar() {
        // No login screen is opened here: the saved credentials alone must leave Bruno selected,
        // with negotiated payment terms, once HomeActivity opens.
        arrancarConSesion("bruno@cliente.example", "bruno123");
        abrir(HomeActivity.class);
        assertEquals("Bruno", Common.clienteSeleccionado.getNombre());
        assertTrue(Common.clienteSeleccionado.isCondicionesPagoNegociadas());
    }

    @Test
    public void unEmpleadoIniciaSesionYLlegaALaListaDeClientes() {
        // Sin los parámetros de la empresa no sigue a la lista: ofrece reintentar.
        servidor.averias.put("/api/empresa/parametros", -1);
        entrar(loginDesdeElMenu(), "vendedor@tienda.example", "vende123");
        // Waits for the error dialog that has the retry button; the assertion that follows shows
        // that no screen was started while the parameters request was failing.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarErrorFormularioCliente) != null);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The failure is cleared before retry is pressed, so the repeated parameters request
        // succeeds and the employee reaches the client list.
        servidor.averias.clear();
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        abrir(ListadoClientesActivity.class);
        assertEquals(Empleado.TipoEmpleado.VENDEDOR, Common.empleadoSeleccionado.getTipoEmpleado());
        assertEquals("_RVEN01", Common.empleadoSeleccionado.getCodigoReferenciaPedidos());
        assertEquals(13, preferencias().getInt("idEstadoPedidoPendiente", 0));
    }

    /**
     * Opens registration from the login screen and waits until the terms checkbox container is
     * visible and its text mentions the privacy policy, which is when the registration terms from
     * the store have been shown.
     */
    private RegistroClienteActivity registro() {
        loginDesdeElMenu().findViewById(R.id.btnRegistro).performClick();
        RegistroClienteActivity registro = abrir(RegistroClienteActivity.class);
        esperar(() -> registro.findViewById(R.id.contenedorCheckCondicionesRegistro).getVisibility() == View.VISIBLE
                && ((TextView) registro.findViewById(R.id.txtViewCondicionesRegistro)).getText().toString().contains("política de privacidad"));
        return registro;
    }

    /**
     * Fills every first-step field with valid customer data and ticks the terms box; the
     * validation test then overwrites one field at a time, so these values must pass on their own.
     */
    private static void rellenarDatosCliente(RegistroClienteActivity registro, String email, String dni, String contrasena) {
        escribir(registro, R.id.name, "Gema");
        escribir(registro, R.id.ape, "Blanco Díaz");
        escribir(registro, R.id.etDni, dni);
        escribir(registro, R.id.etActividadEmpresa, "Electricista");
        escribir(registro, R.id.email, email);
        escribir(registro, R.id.pass, contrasena);
        ((CheckBox) registro.findViewById(R.id.checkboxCondicionesRegistro)).setChecked(true);
    }

    @Test
    public void unVisitanteSeRegistraConSuDireccionYEntraComoCliente() {
        RegistroClienteActivity registro = registro();
        assertTrue(((TextView) registro.findViewById(R.id.txtViewCondicionesRegistro)).getText().toString()
                .contains("las condiciones de uso y la política de privacidad"));
        rellenarDatosCliente(registro, "gema@cliente.example", "22222222J", "gema12345");
        registro.findViewById(R.id.btnSiguiente).performClick();
        // The address step is built only after Siguiente passes validation, so the country spinner
        // is awaited before it is used.
        esperar(() -> registro.findViewById(R.id.pais) != null);
        volverAEspanaAntesDeLasProvincias(registro.findViewById(R.id.pais));
        esperar(() -> registro.findViewById(R.id.provincia) != null && ((Spinner) registro.findViewById(R.id.provincia)).getSelectedItem() != null);
        assertEquals("España", ((Spinner) registro.findViewById(R.id.pais)).getSelectedItem().toString());
        Spinner provincias = registro.findViewById(R.id.provincia);
        // Index 2 of the province adapter is the entry that the assertions below expect to be
        // saved as Madrid, state id 326.
        provincias.setSelection(2);
        escribir(registro, R.id.direccion, "Calle Nueva 4");
        escribir(registro, R.id.ciudad, "Logroño");
        escribir(registro, R.id.codigopostal, "26002");
        escribir(registro, R.id.telefono, "941000007");
        registro.findViewById(R.id.btnRegistrarCliente).performClick();
        // A successful registration ends in the generic accept dialog; accepting it leads to
        // HomeActivity with the new customer selected.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarDialogGenericoAceptar) != null);
        pulsarEnDialogo(R.id.btAceptarDialogGenericoAceptar);
        abrir(HomeActivity.class);

        assertEquals("gema@cliente.example", Common.clienteSeleccionado.getEmail());
        assertEquals(1, Common.clienteSeleccionado.getDirecciones().size());
        // The address is looked up in the server's addresses table by the id the app stored, so
        // the check covers what was sent, not just the local model.
        JsonObject direccion = servidor.registros.porId("addresses", Common.clienteSeleccionado.getDirecciones().get(0).getId());
        assertEquals("Calle Nueva 4", direccion.get("address1").getAsString());
        // Four entries is the count for the test server's provinces of Spain, which the message
        // asserts were listed only once.
        assertEquals("Las provincias de España, una vez", 4, provincias.getAdapter().getCount());
        assertEquals("Madrid", 326, direccion.get("id_state").getAsInt());
        // A customer who registers on their own is stored with default group 3, while the customer
        // an employee creates in EmpleadoTest gets group 4.
        assertEquals(3, servidor.registros.porId("customers", Common.clienteSeleccionado.getId()).get("id_default_group").getAsInt());
    }

    @Test
    public void elRegistroCompruebaCadaDatoAntesDeSeguir() {
        RegistroClienteActivity registro = registro();
        // Each row holds a view id name, a value that must be rejected, and the error text
        // expected on that field.
        String[][] casos = {
                {"name", "", "Escriba el nombre"},
                {"etDni", "12345678A", "NIF / NIE / CIF incorrecto"},
                {"email", "gema@", "Formato de e-mail incorrecto"},
                {"pass", "abc", "La contraseña debe tener al menos 5 caracteres"},
        };
        for (String[] caso : casos) {
            rellenarDatosCliente(registro, "gema@cliente.example", "22222222J", "gema12345");
            // Ids are resolved from their names at run time, so the table can hold plain strings
            // instead of R constants.
            int id = registro.getResources().getIdentifier(caso[0], "id", registro.getPackageName());
            escribir(registro, id, caso[1]);
            registro.findViewById(R.id.btnSiguiente).performClick();
            // Idles the main looper so that any work posted by the click has run before the
            // field's error is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(caso[2], String.valueOf(((EditText) registro.findViewById(id)).getError()));
        }
        rellenarDatosCliente(registro, "gema@cliente.example", "B12345674", "gema12345");
        ((CheckBox) registro.findViewById(R.id.checkboxCondicionesRegistro)).setChecked(false);
        registro.findViewById(R.id.btnSiguiente).performClick();
        assertEquals("Debe aceptar las condiciones para registrarse",
                String.valueOf(((CheckBox) registro.findViewById(R.id.checkboxCondicionesRegistro)).getError()));

        rellenarDatosCliente(registro, "ana@cliente.example", "22222222J", "gema12345");
        registro.findViewById(R.id.btnSiguiente).performClick();
        esperar(() -> "Ya existe un cliente con este e-mail".equals(String.valueOf(((EditText) registro.findViewById(R.id.email)).getError())));
    }

    /** Espera el diálogo de reintentar que sigue a ese otro, con la tienda ya sin esa avería, y lo acepta. */
    private static void reintentarSin(android.app.Dialog anterior, String averia) {
        // Comparing against the previous dialog makes the wait skip the dialog that was already
        // accepted; with null, the first dialog showing the retry button is taken.
        esperar(() -> ShadowDialog.getLatestDialog() != anterior && ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarErrorFormularioCliente) != null);
        // The failure is removed before retry is pressed, so the repeated request succeeds unless
        // another failure is still registered.
        servidor.averias.remove(averia);
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
    }

    @Test
    public void sinRespuestaDeLaTiendaElRegistroAvisaYOfreceReintentar() {
        // The terms request fails, so the registration screen opens with a retry dialog before the
        // form can be used.
        servidor.averias.put("/api/tienda/condiciones-registro/", -1);
        loginDesdeElMenu().findViewById(R.id.btnRegistro).performClick();
        RegistroClienteActivity registro = abrir(RegistroClienteActivity.class);
        reintentarSin(null, "/api/tienda/condiciones-registro/");
        esperar(() -> registro.findViewById(R.id.contenedorCheckCondicionesRegistro).getVisibility() == View.VISIBLE);

        // Only the e-mail check request matching this fragment fails: the form stays on the first
        // step, shows a toast and hides its progress overlay again.
        servidor.averias.put("filter[email]=gema@", -1);
        rellenarDatosCliente(registro, "gema@cliente.example", "22222222J", "gema12345");
        registro.findViewById(R.id.btnSiguiente).performClick();
        esperar(() -> "No se pudo comprobar el e-mail. Inténtelo de nuevo.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, registro.findViewById(R.id.contenedorProgressBarRegistroClienteDatosUsuario).getVisibility());

        servidor.averias.clear();
        // Countries and states both fail: the first retry dialog is for countries and, once that
        // succeeds, a second one follows for states, each failure being removed in turn.
        servidor.averias.put("/tienda/api/countries", -1);
        servidor.averias.put("/tienda/api/states", -1);
        android.app.Dialog antes = ShadowDialog.getLatestDialog();
        registro.findViewById(R.id.btnSiguiente).performClick();
        reintentarSin(antes, "/tienda/api/countries");
        android.app.Dialog deLosPaises = ShadowDialog.getLatestDialog();
        reintentarSin(deLosPaises, "/tienda/api/states");
        // Four provinces after both retries shows that the states loaded once.
        esperar(() -> registro.findViewById(R.id.provincia) != null && ((Spinner) registro.findViewById(R.id.provincia)).getAdapter().getCount() == 4);
    }

    @Test
    public void laRecuperacionDeContrasenaMuestraLaPaginaYTrasEnviarlaElAviso() throws Exception {
        LoginUsuarioActivity login = loginDesdeElMenu();
        login.findViewById(R.id.olvide_contrasena).performClick();
        // The recovery screen is built from the Intent recorded by the click on the
        // forgot-password link.
        org.robolectric.android.controller.ActivityController<RecuperarContrasenaUsuarioActivity> pantalla =
                Robolectric.buildActivity(RecuperarContrasenaUsuarioActivity.class, siguientePantalla()).setup();
        // Girada, la pantalla vuelve a cargar la página.
        pantalla.recreate();
        RecuperarContrasenaUsuarioActivity recuperar = pantalla.get();
        WebView web = recuperar.findViewById(R.id.webviewOlvidoContrasena);
        String pagina = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://localhost:8091/tienda/recuperar-contrasena?content_only=1", pagina);

        // Una imagen de la página que no llega no cierra la pantalla.
        shadowOf(web).getWebViewClient().onReceivedError(web, new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse("http://localhost:8091/tienda/img/logo.png"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return java.util.Map.of(); }
        }, null);
        assertFalse(recuperar.isFinishing());

        // Lo que haría el navegador: abrir la página y enviar su formulario.
        shadowOf(web).getWebViewClient().onPageStarted(web, pagina, null);
        assertEquals(View.VISIBLE, web.getVisibility());
        String html;
        // The page is fetched from the test server so that its form's action can be found, as a
        // browser would do.
        try (InputStream is = new URL(pagina).openStream()) {
            html = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher accion = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
        assertTrue(accion.find());
        // The action is resolved against the page URL, so a relative action becomes a full
        // address; starting to load it makes the screen show its closing dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, new URL(new URL(pagina), accion.group(1)).toString(), null);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonCerrarDialogRecuperarContrasena));
    }

    @Test
    public void elPerfilMuestraAlUsuarioYDesdeInformacionSeCierraLaSesion() {
        entrar(loginDesdeElMenu(), "ana@cliente.example", "ana12345");
        HomeActivity home = abrir(HomeActivity.class);
        home.findViewById(R.id.lyMenu).performClick();
        abrir(MenuActivity.class).findViewById(R.id.lyDatosCliente).performClick();
        PerfilUsuarioActivity perfil = abrir(PerfilUsuarioActivity.class);
        assertEquals("Ana García", ((TextView) perfil.findViewById(R.id.tvNombrePerfil)).getText().toString());
        assertEquals("ana@cliente.example", ((TextView) perfil.findViewById(R.id.tvEmailPerfil)).getText().toString());

        // The info button is pressed on the HomeActivity instance opened before the menu.
        home.findViewById(R.id.lyInfo).performClick();
        InfoActivity info = abrir(InfoActivity.class);
        info.findViewById(R.id.tvCerrarSesion).performClick();
        // After the alert is accepted, the app returns to HomeActivity with an empty customer, id
        // 0, and loginCorrecto no longer true.
        aceptarAlerta();
        abrir(HomeActivity.class);
        // The default is true again, so only a false value written by the app passes.
        assertFalse(preferencias().getBoolean("loginCorrecto", true));
        assertEquals(0, Common.clienteSeleccionado.getId());
    }
}
