/*
 * Startup tests run with Robolectric against the in-process stub servers. Each test first edits
 * the stub records (shop parameters, middleware instance, products) or puts request paths into
 * servidor.averias so those requests fail. It then builds the launcher CargaDatosTiendaActivity
 * and follows the screens it starts with abrir. The tests wait on the main looper for results and
 * check where startup lands: the home list, the login, a retry dialog or the closing notice.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** S1, S2: el arranque desde el lanzador y el inicio. */
public class ArranqueTest extends PruebaConServidores {

    /**
     * The list is looked up at once, but it is returned only after its container becomes visible,
     * which is how these tests know the products have loaded.
     */
    private static RecyclerView productosCargados(HomeActivity home) {
        RecyclerView productos = home.findViewById(R.id.rvProductosHome);
        esperar(() -> home.findViewById(R.id.lyContenedorListadoProductosHome).getVisibility() == View.VISIBLE);
        return productos;
    }

    @Test
    public void elLanzadorCargaLaTiendaYAbreElInicioConSusProductos() {
        // setup() takes the launcher through create, start and resume, so its loading begins here,
        // and abrir then takes the intent it starts.
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        HomeActivity home = abrir(HomeActivity.class);
        RecyclerView productos = productosCargados(home);
        // The seed yields 8 listed products. The first row's assertion message says that a
        // withdrawn product must not appear in the list.
        assertEquals(8, productos.getAdapter().getItemCount());
        assertEquals("Nuestros productos", ((TextView) home.findViewById(R.id.tvTituloListadoProductosHome)).getText().toString());
        assertEquals("Foco halógeno retirado no se lista", "Linterna recargable",
                ((TextView) fila(productos, 0).findViewById(R.id.tvNombreProducto)).getText().toString());
    }

    @Test
    public void sinRespuestaDeLaTiendaElInicioLoDiceYOfreceReintentarElStock() {
        // The banner is pointed at product 3 while product requests fail, so a tap on the banner
        // has nothing to open.
        parametrosTienda().addProperty("tipoBanner", "producto");
        parametrosTienda().addProperty("idEnlaceBanner", "3");
        servidor.averias.put("/tienda/api/product_ps", -1);
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        HomeActivity home = abrir(HomeActivity.class);
        esperar(() -> "No se pudieron obtener los productos".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        home.findViewById(R.id.banner).performClick();
        // Waits half a second so that any late response could start a screen before the check that
        // none was started.
        dejarPasar(500);
        assertNull("El banner sin respuesta no abre nada", shadowOf(home.getApplication()).getNextStartedActivity());

        // Second case: products load but stock fails, and the home shows a dialog with a retry
        // button. Clearing the failures before the press lets the retry load all 8 products.
        servidor.averias.clear();
        servidor.averias.put("/tienda/api/stock_availables", -1);
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        HomeActivity otro = abrir(HomeActivity.class);
        esperar(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btAceptarErrorFormularioCliente) != null);
        servidor.averias.clear();
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        assertEquals(8, productosCargados(otro).getAdapter().getItemCount());
    }

    @Test
    public void unaTiendaB2BEmpiezaEnElInicioDeSesion() {
        // With modo_b2b set, startup opens the login instead of the home.
        parametrosTienda().addProperty("modo_b2b", true);
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        abrir(LoginUsuarioActivity.class);
    }

    @Test
    public void sinRespuestaOConUnaDistintaDe200OfreceReintentarYAlAceptarRepiteElPaso() {
        // The first failure is no answer. The middleware token is then changed so that the retry
        // gets a different answer, and the test waits for a new dialog instance to show that the
        // step was retried. Restoring the token lets the third attempt reach the home.
        servidor.averias.put("/api/tienda/existe", -1);
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        esperar(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.Dialog sinRespuesta = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        servidor.averias.clear();
        servidor.registros.middleware().addProperty("token", "otro");
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        esperar(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != sinRespuesta);
        servidor.registros.middleware().addProperty("token", "Bearer app-tienda-android");
        pulsarEnDialogo(R.id.btAceptarErrorFormularioCliente);
        abrir(HomeActivity.class);
    }

    @Test
    public void unaTiendaInactivaMuestraElAvisoYSeCierra() {
        // An inactive instance shows a snackbar. idleFor advances the looper clock five seconds so
        // the delayed finish runs, and the test checks that no screen was started.
        servidor.registros.middleware().getAsJsonArray("instancias").get(0).getAsJsonObject().addProperty("activa", false);
        ActivityController<CargaDatosTiendaActivity> lanzador = Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        esperar(() -> lanzador.get().findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("La tienda no existe o no está activa",
                ((TextView) lanzador.get().findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(lanzador.get().isFinishing());
        assertNull(shadowOf(lanzador.get().getApplication()).getNextStartedActivity());
    }

    @Test
    public void conCategoriaDestacadaElInicioListaSoloEsaCategoriaYPagina() {
        // The 35 copies of product 1 push the featured category past one page: 30 rows come first,
        // and scrolling to the end fetches the rest, 37 in all.
        parametrosTienda().addProperty("idCategoriaDestacadas", 4);
        JsonObject producto = servidor.registros.porId("products", 1);
        for (int i = 0; i < 35; i++) {
            servidor.registros.insertar("products", producto.deepCopy());
        }
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        HomeActivity home = abrir(HomeActivity.class);
        RecyclerView productos = productosCargados(home);
        assertEquals(30, productos.getAdapter().getItemCount());
        desplazarAlFinal(productos);
        esperar(() -> productos.getAdapter().getItemCount() == 37);
    }
}
