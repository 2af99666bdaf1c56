package com.app.sdi.prestashopapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.app.sdi.prestashopapp.helpers.Common;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.ServidorStandIn;

/**
 * Base de las pruebas que recorren la app contra los servidores de pruebas de stubs/, arrancados en
 * este proceso. Cada prueba empieza con los datos de la semilla y sin sesión.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServidores {

    protected static ServidorStandIn servidor;

    @BeforeClass
    public static void arrancarServidores() throws Exception {
        servidor = ServidorStandIn.iniciar();
    }

    /** Las pantallas abiertas en esta prueba. */
    private final java.util.List<Activity> pantallas = new java.util.ArrayList<>();

    @Before
    public void reiniciar() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, android.os.Bundle estado) { pantallas.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, android.os.Bundle estado) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        servidor.registros.recargar();
        servidor.averias.clear();
        Common.clienteSeleccionado = null;
        Common.empleadoSeleccionado = null;
        Common.pedidoSeleccionado = null;
        Common.limpiarPedido();
        Common.categorias.clear();
        Common.frases.clear();
        Common.estadosPedido.clear();
        Common.idsEstadosPedidosPendientes.clear();
    }

    /**
     * Las respuestas que queden en camino llegan dentro de esta prueba, no en la siguiente; las
     * pantallas de esta prueba se quitan de la vista, para que las que lleguen tarde no las dibujen.
     */
    @org.junit.After
    public void terminarPeticiones() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (Activity pantalla : pantallas) {
            android.view.View vista = pantalla.getWindow().getDecorView();
            if (vista.isAttachedToWindow()) pantalla.getWindowManager().removeViewImmediate(vista);
        }
    }

    /** Con las credenciales de una sesión anterior guardadas, arranca la app, que vuelve a entrar por el login. */
    protected static void arrancarConSesion(String email, String contrasena) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SymPrestapp", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("loginCorrecto", true).putString("emailCliente", email).putString("passCliente", contrasena).commit();
        Robolectric.buildActivity(com.app.sdi.prestashopapp.activities.CargaDatosTiendaActivity.class).setup();
        abrir(com.app.sdi.prestashopapp.activities.LoginUsuarioActivity.class);
    }

    /** El comercio de pruebas de la pasarela, como lo configura la app, con un pedido de 22,33 €. */
    protected static void comercioDePruebas() {
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setLicense("licencia-comercio-pruebas");
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setFuc("999008881");
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setTerminal("1");
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setCurrency("978");
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setEnvironment("2");
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setOrder("000000421530");
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setAmount("2233");
        com.lorlavan.tpvvinapplibrary.TPVVConfiguration.setOperationType("0");
    }

    /** Los parámetros de la tienda que da el middleware. */
    protected static com.google.gson.JsonObject parametrosTienda() {
        return servidor.registros.middleware().getAsJsonArray("instancias").get(0).getAsJsonObject().getAsJsonObject("parametros");
    }

    /** El Intent empieza la pila de pantallas de nuevo: la pantalla de la que sale no queda detrás. */
    protected static void empiezaPilaNueva(Intent intent) {
        int tarea = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals("Empieza la pila de nuevo", tarea, intent.getFlags() & tarea);
    }

    /** Deja correr el hilo principal esos milisegundos, para que llegue lo que tenga que llegar. */
    protected static void dejarPasar(long milisegundos) {
        long hasta = System.currentTimeMillis() + milisegundos;
        esperar(() -> System.currentTimeMillis() > hasta);
    }

    /** Deja correr el hilo principal (donde llegan las respuestas) hasta que se cumple la condición. */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > limite) fail("La condición no se cumplió a tiempo");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Mide y dispone la vista a ese tamaño exacto, como lo haría la ventana. */
    private static void disponer(android.view.View vista, int ancho, int alto) {
        vista.measure(android.view.View.MeasureSpec.makeMeasureSpec(ancho, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(alto, android.view.View.MeasureSpec.EXACTLY));
        vista.layout(0, 0, ancho, alto);
    }

    /** La fila de la lista en esa posición, ya dispuesta en pantalla. */
    protected static android.view.View fila(androidx.recyclerview.widget.RecyclerView lista, int posicion) {
        disponer(lista, 1080, 20000);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /** Desplaza la lista hasta su final, como el dedo del usuario. */
    protected static void desplazarAlFinal(androidx.recyclerview.widget.RecyclerView lista) {
        disponer(lista, 1080, 1000);
        for (int i = 0; i < 100 && lista.canScrollVertically(1); i++) {
            lista.scrollBy(0, 500);
        }
    }

    /** Con la pantalla dispuesta a 720×1280, cada una de esas vistas se ve: tiene tamaño y lo que muestra. */
    protected static void seVen(Activity pantalla, int... ids) {
        disponer(pantalla.getWindow().getDecorView(), 720, 1280);
        for (int id : ids) {
            android.view.View vista = pantalla.findViewById(id);
            String nombre = pantalla.getResources().getResourceEntryName(id);
            assertTrue(nombre + " no se ve", vista.isShown() && vista.getWidth() > 1 && vista.getHeight() > 1);
            if (vista instanceof android.widget.ImageView) assertNotNull(nombre + " no muestra nada", ((android.widget.ImageView) vista).getDrawable());
        }
    }

    /**
     * Antes de que lleguen las provincias, el usuario pasa por Francia y vuelve a España, cuya
     * selección la lista avisa dos veces (como cuando la elige el código y luego se dispone).
     */
    protected static void volverAEspanaAntesDeLasProvincias(android.widget.Spinner paises) {
        esperar(() -> paises.getAdapter() != null && paises.getAdapter().getCount() > 1);
        paises.setSelection(1);
        paises.setSelection(0);
        paises.setSelection(0);
    }

    /** Acepta la última alerta abierta. */
    protected static void aceptarAlerta() {
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulsa el botón del último diálogo abierto. */
    protected static void pulsarEnDialogo(int idBoton) {
        android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("No hay diálogo", dialogo);
        dialogo.findViewById(idBoton).performClick();
    }

    /** El siguiente Intent con el que la app abre una pantalla, cuando llega. */
    protected static Intent siguientePantalla() {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return intent[0];
    }

    /** Abre, como lo haría Android, la pantalla que la app ha pedido abrir, que ha de ser de esa clase. */
    protected static <T extends Activity> T abrir(Class<T> clase) {
        Intent intent = siguientePantalla();
        assertNotNull(intent.getComponent());
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent).setup().get();
    }
}
