/*
 * Robolectric tests over the home menu, the shop information screen and push notifications. They
 * lean on helpers from the PruebaConServidores base: abrir, esperar, fila, seVen,
 * siguientePantalla and parametrosTienda. Each test reaches HomeActivity through inicio(), then
 * clicks views and checks the intent each click queues or the text shown. Asynchronous loading is
 * awaited with esperar before any assertion that indexes rows. The menu test walks the shared
 * Common.categorias tree down one level and back. The push test feeds message intents straight
 * into the messaging service and inspects the posted notifications and the token shown afterwards.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.notificaciones.MFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** S3 menú, S4 información y contacto, S5 notificaciones. */
public class MenuInfoTest extends PruebaConServidores {

    /**
     * Sets up CargaDatosTiendaActivity before opening HomeActivity; every test here reaches the
     * home screen in this order.
     */
    private HomeActivity inicio() {
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        return abrir(HomeActivity.class);
    }

    /**
     * Reads the text of the TextView with that id inside a row or dialog; the id must point at a
     * TextView or the cast fails.
     */
    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    @Test
    public void elMenuMuestraElArbolDeCategoriasBajaYVuelveYAbreSusListados() {
        HomeActivity home = inicio();
        // Waits until there are three top-level categories and the third has two children, because
        // the assertions below index exactly those positions.
        esperar(() -> Common.categorias.size() == 3 && Common.categorias.get(2).getArrayCategoriasHijas().size() == 2);
        home.findViewById(R.id.lyMenu).performClick();
        MenuActivity menu = abrir(MenuActivity.class);
        RecyclerView categorias = menu.findViewById(R.id.rvCategorias);
        // Counts and texts come from the adapter's bound rows, so they check what is displayed
        // rather than only the shared list.
        assertEquals(3, categorias.getAdapter().getItemCount());
        assertEquals("Electricidad", texto(fila(categorias, 0), R.id.tvCategoria));
        assertEquals("Iluminación", texto(fila(categorias, 2), R.id.tvCategoria));
        assertEquals("4", texto(fila(categorias, 2), R.id.tvNumProductos));
        // No login happens in this test, and the customer-history row is expected to stay hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.lyHistCliente).getVisibility());

        // Tapping a category that has children swaps the contents of the same RecyclerView: the
        // title becomes that category and row 1 is now one of its children.
        fila(categorias, 2).findViewById(R.id.lyCategoria).performClick();
        assertEquals("Iluminación", ((TextView) menu.findViewById(R.id.tvTituloCategorias)).getText().toString());
        assertEquals("Lámparas", texto(fila(categorias, 1), R.id.tvCategoria));
        seVen(menu, R.id.imgAtras, R.id.imgAtrasCategorias);
        // View all passes the current category's id as idCat; 3 matches the parent opened above.
        menu.findViewById(R.id.tvVerTodo).performClick();
        Intent verTodo = siguientePantalla();
        assertEquals(3, verTodo.getIntExtra("idCat", 0));

        // A child with no children of its own opens ListadoProductosCategoriaActivity with its
        // name, instead of descending further.
        fila(categorias, 1).findViewById(R.id.lyCategoria).performClick();
        Intent hoja = siguientePantalla();
        assertEquals(ListadoProductosCategoriaActivity.class.getName(), hoja.getComponent().getClassName());
        assertEquals("Lámparas", hoja.getStringExtra("nombreCategoria"));

        // Going back restores the three top-level rows in the same RecyclerView.
        menu.findViewById(R.id.imgAtrasCategorias).performClick();
        assertEquals(3, categorias.getAdapter().getItemCount());
        menu.findViewById(R.id.lyFavoritos).performClick();
        assertEquals(ListadoProductosFavoritosActivity.class.getName(), siguientePantalla().getComponent().getClassName());
        menu.findViewById(R.id.lyDatosCliente).performClick();
        assertEquals(LoginUsuarioActivity.class.getName(), siguientePantalla().getComponent().getClassName());
    }

    @Test
    public void informacionMuestraLaEmpresaSuContactoSusEnlacesYLaApp() {
        HomeActivity home = inicio();
        home.findViewById(R.id.lyInfo).performClick();
        InfoActivity info = abrir(InfoActivity.class);
        seVen(info, R.id.imgAtras, R.id.imgLlamar);
        assertEquals("Tienda de pruebas", ((TextView) info.findViewById(R.id.tvNombreEmpresa)).getText().toString());

        // The call row produces an ACTION_DIAL intent with a tel: URI built from the shop phone.
        info.findViewById(R.id.layoutLlamar).performClick();
        Intent llamada = siguientePantalla();
        assertEquals(Intent.ACTION_DIAL, llamada.getAction());
        assertEquals("tel:941000000", llamada.getDataString());
        info.findViewById(R.id.layoutWhatsapp).performClick();
        assertEquals("https://wa.me/600000000", siguientePantalla().getDataString());

        // Links are added as child views of this layout, one per link, so the child index picks
        // which link is opened.
        LinearLayout enlaces = info.findViewById(R.id.layoutEnlaces);
        assertEquals(2, enlaces.getChildCount());
        enlaces.getChildAt(1).performClick();
        assertEquals("http://localhost:8091/tienda/content/2-aviso-legal", siguientePantalla().getDataString());

        // The about dialog is the most recently shown one, so ShadowDialog.getLatestDialog()
        // reaches it without a reference from the activity.
        info.findViewById(R.id.tvMenuInfoApp).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("Tienda versión 1.6.7", ((TextView) dialogo.findViewById(R.id.tvNombreYVersionAppDialogInfoApp)).getText().toString());
        assertEquals("Versión de la tienda: 1.7.8.8", ((TextView) dialogo.findViewById(R.id.tvVersionPrestashopDialogInfoApp)).getText().toString());
    }

    @Test
    public void sinDatosDeContactoSeOcultanSusFilas() {
        // Setting telefonoWhatsapp to JSON null in the shop parameters before startup hides only
        // that row; email stays visible.
        parametrosTienda().add("telefonoWhatsapp", com.google.gson.JsonNull.INSTANCE);
        inicio().findViewById(R.id.lyInfo).performClick();
        InfoActivity info = abrir(InfoActivity.class);
        assertEquals(View.GONE, info.findViewById(R.id.layoutWhatsapp).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.layoutEmail).getVisibility());
    }

    /** Un mensaje con notificación, como lo entrega el servicio de mensajes push. */
    private static Intent mensaje(String id, String titulo, String cuerpo) {
        // Builds the intent shape the messaging service parses, with the gcm.n.* extras carrying
        // the notification flag, title and body.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", id)
                .putExtra("gcm.n.e", "1").putExtra("gcm.n.title", titulo).putExtra("gcm.n.body", cuerpo);
    }

    @Test
    public void losMensajesPushSePublicanEnSuCanalYAbrenElLanzadorYElTokenSeMuestra() {
        HomeActivity home = inicio();
        // Only create() is called, so the service exists without being started; handleIntent is
        // invoked directly for each message.
        MFirebaseMessagingService servicio = Robolectric.buildService(MFirebaseMessagingService.class).create().get();
        servicio.handleIntent(mensaje("1", "Pedido enviado", "Su pedido ya está en camino"));
        servicio.handleIntent(mensaje("2", "Ofertas", "Nuevos precios en iluminación"));
        NotificationManager gestor = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> textos = new ArrayList<>();
        // Each posted notification must use the same channel and open CargaDatosTiendaActivity
        // with its own Notificacion in the NOTIFICACION extra, whose title must match that
        // notification's title.
        for (Notification notificacion : shadowOf(gestor).getAllNotifications()) {
            assertEquals("CHANNEL_PRESTASHOP_APP", notificacion.getChannelId());
            textos.add(shadowOf(notificacion).getContentTitle() + ": " + shadowOf(notificacion).getContentText());
            Intent alPulsar = shadowOf(notificacion.contentIntent).getSavedIntent();
            assertEquals(CargaDatosTiendaActivity.class.getName(), alPulsar.getComponent().getClassName());
            assertEquals("Cada notificación abre con la suya", shadowOf(notificacion).getContentTitle(),
                    ((com.app.sdi.prestashopapp.models.Notificacion) alPulsar.getSerializableExtra("NOTIFICACION")).getTitulo());
        }
        // containsAll together with the size check makes the assertion independent of posting
        // order while still ruling out extra notifications.
        assertTrue(textos.containsAll(List.of("Pedido enviado: Su pedido ya está en camino", "Ofertas: Nuevos precios en iluminación")));
        assertEquals(2, textos.size());

        // A NEW_TOKEN intent delivers the token; the info dialog opened afterwards shows it with a
        // Token: prefix.
        servicio.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-del-dispositivo"));
        home.findViewById(R.id.lyInfo).performClick();
        abrir(InfoActivity.class).findViewById(R.id.tvMenuInfoApp).performClick();
        assertEquals("Token: token-del-dispositivo", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.etTokenDialogInfoApp)).getText().toString());
    }
}
