/*
 * Drives the catalogue screens under Robolectric against the test servers of PruebaConServidores.
 * Most tests start from inicio and go through the menu, the search screen or the home cards into a
 * product list, and from there into FiltrosProductosActivity or FichaProductoActivity. Data and
 * failures are arranged beforehand by writing to servidor.registros, servidor.averias or the shop
 * parameters. Results are read back from views, from the latest toast and from the static state in
 * Common. The static helpers (nombres, texto, ficha, filtros, aplicar, elegir, esperarListado) are
 * also used by the checkout tests.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** C1–C7: listados, filtros, orden, búsqueda, ficha, añadir al carrito y favoritos. */
public class CatalogoTest extends PruebaConServidores {

    /**
     * Loads the shop data through CargaDatosTiendaActivity, then opens the home screen and waits
     * until Common.categorias holds three categories and the third has two children. categoria
     * depends on exactly that shape: it clicks index 2 and then leaf 0 or 1.
     */
    protected HomeActivity inicio() {
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        HomeActivity home = abrir(HomeActivity.class);
        esperar(() -> Common.categorias.size() == 3 && Common.categorias.get(2).getArrayCategoriasHijas().size() == 2);
        return home;
    }

    /** Desde el menú, la categoría Iluminación ("ver todo") o una de sus hojas. */
    protected ListadoProductosCategoriaActivity categoria(HomeActivity home, Integer hoja) {
        // The menu is opened and the third category is clicked. The same RecyclerView is read
        // again afterwards, so hoja indexes the rows it holds after that click.
        home.findViewById(R.id.lyMenu).performClick();
        MenuActivity menu = abrir(MenuActivity.class);
        RecyclerView categorias = menu.findViewById(R.id.rvCategorias);
        fila(categorias, 2).findViewById(R.id.lyCategoria).performClick();
        if (hoja == null) {
            menu.findViewById(R.id.tvVerTodo).performClick();
        } else {
            fila(categorias, hoja).findViewById(R.id.lyCategoria).performClick();
        }
        // The list is returned only after its products have loaded and the back arrow and filter
        // icon show, so callers can read rows right away.
        ListadoProductosCategoriaActivity listado = abrir(ListadoProductosCategoriaActivity.class);
        esperarListado(listado);
        seVen(listado, R.id.ivFlechaVolverAtras, R.id.ivMostrarFiltrosProductos);
        return listado;
    }

    /**
     * Both checks are needed: the container can be visible while the progress bar is still up.
     * Taking a plain Activity lets the favourites list, which uses the same ids, be awaited too.
     */
    protected static void esperarListado(android.app.Activity listado) {
        esperar(() -> listado.findViewById(R.id.lyContenedorProductosListado).getVisibility() == View.VISIBLE
                && listado.findViewById(R.id.lyContenedorProgressBarListadoProductos).getVisibility() == View.GONE);
    }

    /**
     * Binds each adapter position through fila and collects its product name in order; an empty
     * adapter gives an empty list. Tests use indexOf on the result to find a product's row.
     */
    protected static List<String> nombres(RecyclerView lista) {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            nombres.add(((TextView) fila(lista, i).findViewById(R.id.tvNombreProducto)).getText().toString());
        }
        return nombres;
    }

    /**
     * Reads the text of the view with that id, which must be a TextView or the cast fails.
     */
    protected static String texto(android.app.Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    /** Abre la ficha del producto de la fila dada y espera a que esté cargada. */
    protected static FichaProductoActivity ficha(RecyclerView lista, int posicion) {
        // Clicks the row's root layout, picks up the sheet it starts and waits for it to load.
        fila(lista, posicion).findViewById(R.id.lyRootItemFichaProducto).performClick();
        FichaProductoActivity ficha = abrir(FichaProductoActivity.class);
        // The sheet counts as loaded once its data root is visible; the arrow and both unit
        // steppers must then be shown.
        esperar(() -> ficha.findViewById(R.id.lyRaizDatosProducto).getVisibility() == View.VISIBLE);
        seVen(ficha, R.id.arrow, R.id.ivDecrementoUnidadesProducto, R.id.ivIncrementoUnidadesProducto);
        return ficha;
    }

    /**
     * Thirty copies of product 3 leave the leaf with 32 products, so the first page shows 30 and
     * one scroll to the end loads the last 2. A second scroll must then set the activity's
     * noExistenMasProductos flag.
     */
    @Test
    public void unaCategoriaListaSusProductosYPagina() {
        for (int i = 0; i < 30; i++) {
            servidor.registros.insertar("products", servidor.registros.porId("products", 3).deepCopy());
        }
        ListadoProductosCategoriaActivity listado = categoria(inicio(), 1);
        assertEquals("Lámparas", texto(listado, R.id.tvTituloListadoProductos));
        RecyclerView productos = listado.findViewById(R.id.rvProductosListado);
        assertEquals(30, productos.getAdapter().getItemCount());
        desplazarAlFinal(productos);
        esperar(() -> productos.getAdapter().getItemCount() == 32);
        desplazarAlFinal(productos);
        // The flag is private, so it is read by reflection and polled until true.
        esperar(() -> org.robolectric.util.ReflectionHelpers.<Boolean>getField(listado, "noExistenMasProductos"));

        // Tras llegar al final, un filtro con más de una página vuelve a paginar.
        FiltrosProductosActivity filtros = filtros(listado);
        // Negro still matches all 32 products, so the filtered list must start again at a page of
        // 30 and paginate even though the unfiltered list had already reached its end.
        elegir(filtros, "Color", "Negro");
        aplicar(listado, filtros);
        assertEquals(30, productos.getAdapter().getItemCount());
        desplazarAlFinal(productos);
        esperar(() -> productos.getAdapter().getItemCount() == 32);
    }

    /**
     * Fewer than three characters shows a hint instead of searching. Matching ignores case, since
     * "BOMBILLA" finds both bulbs (GU10 first). "cb-25" narrows to one product, and "zzzz" shows
     * the empty message.
     */
    @Test
    public void laBusquedaPideTresCaracteresYListaLasCoincidencias() {
        inicio().findViewById(R.id.layoutSearch).performClick();
        BusquedaProductosActivity busqueda = abrir(BusquedaProductosActivity.class);
        seVen(busqueda, R.id.arrow);
        SearchView campo = busqueda.findViewById(R.id.searchView);
        campo.setQuery("bo", false);
        assertEquals("Escriba al menos 3 caracteres", texto(busqueda, R.id.textoBuscado));
        campo.setQuery("BOMBILLA", false);
        RecyclerView resultados = busqueda.findViewById(R.id.listadoBusqueda);
        // Waiting for the progress bar to hide as well ensures the two rows are the final answer
        // and not a partial state.
        esperar(() -> resultados.getAdapter().getItemCount() == 2
                && busqueda.findViewById(R.id.lyContenedorProgressBarBusquedaProductos).getVisibility() == View.GONE);
        assertEquals(List.of("Bombilla LED GU10 5 W", "Bombilla LED E27 9 W"), nombres(resultados));
        campo.setQuery("cb-25", false);
        esperar(() -> resultados.getAdapter().getItemCount() == 1);
        campo.setQuery("zzzz", false);
        esperar(() -> busqueda.findViewById(R.id.txtviewNoExistenProductos).getVisibility() == View.VISIBLE);
        assertEquals("Ningún producto coincide con la búsqueda", texto(busqueda, R.id.txtviewNoExistenProductos));

        // La respuesta de una búsqueda anterior que llega después no se mezcla con la nueva.
        servidor.averias.put("bombilla", 2500);
        campo.setQuery("bombilla", false);
        // Waiting until the progress bar shows makes sure the delayed request is in flight before
        // the query changes.
        esperar(() -> busqueda.findViewById(R.id.lyContenedorProgressBarBusquedaProductos).getVisibility() == View.VISIBLE);
        campo.setQuery("regleta", false);
        esperar(() -> resultados.getAdapter().getItemCount() == 1);
        dejarPasar(3000);
        assertEquals(List.of("Regleta 6 tomas"), nombres(resultados));
    }

    /**
     * Leaf 0 lists the E27 bulb first. Its sheet must show reference, tax-included price, stock,
     * two feature rows and the first quantity tier.
     */
    @Test
    public void laFichaMuestraCaracteristicasPrecioConImpuestosStockYPreciosPorCantidad() {
        ListadoProductosCategoriaActivity listado = categoria(inicio(), 0);
        RecyclerView productos = listado.findViewById(R.id.rvProductosListado);
        assertEquals("Bombilla LED E27 9 W", nombres(productos).get(0));
        FichaProductoActivity ficha = ficha(productos, 0);
        assertEquals("Bombilla LED E27 9 W", texto(ficha, R.id.tvNombreProductoFichaProducto));
        // The loading phrase is one of the shop's phrases, so either of the two is accepted.
        assertTrue("La frase de carga es una de las de la tienda", List.of("Gracias por su visita", "Envío gratis en pedidos de más de 150 €")
                .contains(texto(ficha, R.id.tvCargandoFichaProducto)));
        assertEquals("Ref.: BL-E27-9", texto(ficha, R.id.tvReferenciaProducto));
        // The formatted amount may put a no-break space before the euro sign; replacing it with a
        // plain space keeps the comparison stable.
        assertEquals("3,57 €", texto(ficha, R.id.tvPrecioProducto).replace('\u00a0', ' '));
        assertEquals("Impuestos incluidos", texto(ficha, R.id.tvImpuestosExcluidosIncluidos));
        assertEquals("200 unidades disponibles", texto(ficha, R.id.tvStockProducto));
        TableLayout caracteristicas = ficha.findViewById(R.id.lyTablaCaracteristicasProducto);
        assertEquals(2, caracteristicas.getChildCount());
        assertEquals("Potencia", ((TextView) ((TableRow) caracteristicas.getChildAt(0)).getChildAt(0)).getText().toString());
        // startsWith is used because the tier text goes on after "10% desde 10 unidades".
        assertTrue(((TextView) ficha.findViewById(R.id.txtViewPrecioEspecificoUnico)).getText().toString().startsWith("10% desde 10 unidades"));

        // Sin respuesta para sus características, la ficha se muestra igual, sin ellas.
        servidor.averias.put("product_ps?display=full&id=[1]&", -1);
        FichaProductoActivity sinCaracteristicas = ficha(productos, 0);
        assertEquals("No se pudieron obtener las características del producto", ultimoToast());
        assertEquals(0, ((TableLayout) sinCaracteristicas.findViewById(R.id.lyTablaCaracteristicasProducto)).getChildCount());
    }

    /** Abre los filtros de la pantalla, deja elegir en ellos y devuelve la pantalla con el resultado aplicado. */
    protected static FiltrosProductosActivity filtros(android.app.Activity listado) {
        // The intent the click starts is taken with siguientePantalla and used to build the filter
        // screen by hand. The apply button turning visible marks the facets as loaded.
        listado.findViewById(R.id.ivMostrarFiltrosProductos).performClick();
        android.content.Intent intent = siguientePantalla();
        FiltrosProductosActivity filtros = Robolectric.buildActivity(FiltrosProductosActivity.class, intent).setup().get();
        esperar(() -> filtros.findViewById(R.id.btAplicarFiltrosProductos).getVisibility() == View.VISIBLE);
        // The launching intent is kept in the filter screen's own extras so aplicar can pass it to
        // receiveResult, which pairs the result with the request that started it.
        filtros.getIntent().putExtra("intentOriginal", intent);
        return filtros;
    }

    protected static void aplicar(android.app.Activity listado, FiltrosProductosActivity filtros) {
        // The click sets the result on the filter screen. The shadow then delivers that code and
        // intent to the list as if the filter screen had closed, and the list is awaited while it
        // reloads.
        filtros.findViewById(R.id.btAplicarFiltrosProductos).performClick();
        shadowOf(listado).receiveResult((android.content.Intent) filtros.getIntent().getParcelableExtra("intentOriginal"),
                shadowOf(filtros).getResultCode(), shadowOf(filtros).getResultIntent());
        esperarListado(listado);
    }

    /** Pulsa, en la faceta de ese nombre, la opción de ese texto. */
    protected static void elegir(FiltrosProductosActivity filtros, String faceta, String opcion) {
        // Facets are matched by their tvNombre text. An option's label is tvColor when the row has
        // one, else checkBox, else the row itself as a TextView. Rows with lyColor are clicked
        // there, others on the label. Only the first match is clicked, and if none matches an
        // AssertionError names the pair.
        RecyclerView facetas = filtros.findViewById(R.id.rvListadoFacetas);
        for (int i = 0; i < facetas.getAdapter().getItemCount(); i++) {
            View filaFaceta = fila(facetas, i);
            if (!((TextView) filaFaceta.findViewById(R.id.tvNombre)).getText().toString().equals(faceta)) continue;
            RecyclerView opciones = filaFaceta.findViewById(R.id.rvListadoFiltros);
            for (int j = 0; j < opciones.getAdapter().getItemCount(); j++) {
                View filaOpcion = fila(opciones, j);
                TextView etiqueta = filaOpcion.findViewById(R.id.tvColor) != null ? filaOpcion.findViewById(R.id.tvColor)
                        : filaOpcion.findViewById(R.id.checkBox) != null ? filaOpcion.findViewById(R.id.checkBox) : (TextView) filaOpcion;
                if (etiqueta.getText().toString().equals(opcion)) {
                    (filaOpcion.findViewById(R.id.lyColor) != null ? filaOpcion.findViewById(R.id.lyColor) : etiqueta).performClick();
                    return;
                }
            }
        }
        throw new AssertionError("No hay " + faceta + " / " + opcion);
    }

    @Test
    public void losFiltrosDeLaCategoriaFiltranYOrdenanElListado() {
        ListadoProductosCategoriaActivity listado = categoria(inicio(), null);
        RecyclerView productos = listado.findViewById(R.id.rvProductosListado);
        assertEquals(4, productos.getAdapter().getItemCount());

        FiltrosProductosActivity filtros = filtros(listado);
        elegir(filtros, "Color", "Negro");
        aplicar(listado, filtros);
        assertEquals(List.of("Lámpara de mesa Nube", "Lámpara de pie Arco"), nombres(productos));

        filtros = filtros(listado);
        assertEquals("Los filtros aplicados no cargan", View.GONE, filtros.findViewById(R.id.lyCargaFiltros).getVisibility());
        elegir(filtros, "Tamaño", "Grande");
        elegir(filtros, "Ordenar por", "Precio más alto");
        aplicar(listado, filtros);
        assertEquals(List.of("Lámpara de mesa Nube"), nombres(productos));

        filtros = filtros(listado);
        filtros.findViewById(R.id.tvReiniciarFiltrosProductos).performClick();
        elegir(filtros, "Ordenar por", "Precio más alto");
        aplicar(listado, filtros);
        assertEquals(List.of("Lámpara de pie Arco", "Lámpara de mesa Nube", "Bombilla LED GU10 5 W", "Bombilla LED E27 9 W"), nombres(productos));
    }

    @Test
    public void elFiltroDePrecioDejaSoloLosProductosDeEseRango() {
        ListadoProductosCategoriaActivity listado = categoria(inicio(), null);
        FiltrosProductosActivity filtros = filtros(listado);
        // Facet row 0 holds the price slider. Its thumbs bound the range at 20 and 40, and only
        // mesa Nube, shown at 30,13 € on its sheet, falls inside.
        io.apptik.widget.MultiSlider precio = fila(filtros.findViewById(R.id.rvListadoFacetas), 0).findViewById(R.id.slider);
        precio.getThumb(0).setValue(20);
        precio.getThumb(1).setValue(40);
        aplicar(listado, filtros);
        assertEquals(List.of("Lámpara de mesa Nube"), nombres(listado.findViewById(R.id.rvProductosListado)));
    }

    /**
     * Text of the latest toast Robolectric recorded in this test. The value stays the same until
     * another toast is shown.
     */
    private static String ultimoToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /**
     * Idling the main looper runs the work posted by the click, so toasts and Common.lineasCarrito
     * are current when the caller checks them.
     */
    private static void anadirDesdeFicha(FichaProductoActivity ficha, String unidades) {
        ((android.widget.EditText) ficha.findViewById(R.id.etUnidadesProductoAnadirACarrito)).setText(unidades);
        ficha.findViewById(R.id.btAnadirCarrito).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lasCombinacionesCambianPrecioReferenciaYStockYMarcanLasQueNoExisten() {
        // Leaf 1 lists mesa Nube first, which has colour and size combinations.
        FichaProductoActivity ficha = ficha(categoria(inicio(), 1).findViewById(R.id.rvProductosListado), 0);
        assertEquals("Lámpara de mesa Nube", texto(ficha, R.id.tvNombreProductoFichaProducto));
        android.widget.Spinner color = ficha.findViewById(R.id.spinnerAtributoUno);
        android.widget.Spinner tamano = ficha.findViewById(R.id.spinnerAtributoDos);
        assertEquals("Color:", texto(ficha, R.id.tvNombreAtributoUnoCombinacion));
        assertEquals("Blanco", color.getSelectedItem().toString());
        assertEquals("30,13 €", texto(ficha, R.id.tvPrecioProducto).replace('\u00a0', ' '));

        // Spinner selections reach their listener through the main looper, so each setSelection is
        // followed by an idle. Size 1 with Blanco costs 36,18 € instead of 30,13 €.
        tamano.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("36,18 €", texto(ficha, R.id.tvPrecioProducto).replace('\u00a0', ' '));
        // En la lista de colores, una fila reutilizada no arrastra el stock del color que mostraba.
        android.widget.SpinnerAdapter colores = color.getAdapter();
        // Row 0 is built with no view to reuse and shows its stock. Passing that same view back
        // for row 1 must hide it, so stock visibility is reset on reuse.
        View filaColor = colores.getDropDownView(0, null, color);
        assertEquals(View.VISIBLE, filaColor.findViewById(R.id.tvStockCombinacionProductoSpinner).getVisibility());
        assertEquals(View.GONE, colores.getDropDownView(1, filaColor, color).findViewById(R.id.tvStockCombinacionProductoSpinner).getVisibility());
        assertEquals("Cod: LM-NUBE-BG", texto(ficha, R.id.tvReferenciaProducto));
        assertEquals("3 unidades disponibles", texto(ficha, R.id.tvStockProducto));

        // Colour 1 with size 1 is not a combination. A toast says so, and adding leaves the cart
        // empty.
        color.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Esta combinación no está disponible", ultimoToast());
        anadirDesdeFicha(ficha, "1");
        assertTrue(Common.lineasCarrito.isEmpty());

        // Colour 1 with size 0 exists but adding fails for stock. Colour 0 with size 0 is
        // combination 31, which returns to the product's price, and adding 2 units puts it in the
        // cart and sets the counter to 2.
        tamano.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        anadirDesdeFicha(ficha, "1");
        assertEquals("Sin stock o no se puede vender sin stock", "No hay stock suficiente", ultimoToast());
        color.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("La combinación sin precio propio vuelve al del producto", "30,13 €", texto(ficha, R.id.tvPrecioProducto).replace('\u00a0', ' '));
        anadirDesdeFicha(ficha, "2");
        assertEquals(31, Common.lineasCarrito.get(0).getCombinacionElegida().getId());
        assertEquals("2", texto(ficha, R.id.contadorCart));
    }

    @Test
    public void laFichaAplicaLaCantidadMinimaLaMaximaYLosMultiplos() {
        // The multiplos flag is set before inicio so the loaded shop parameters include it.
        parametrosTienda().addProperty("multiplos", "true");
        HomeActivity home = inicio();
        home.findViewById(R.id.layoutSearch).performClick();
        BusquedaProductosActivity busqueda = abrir(BusquedaProductosActivity.class);
        ((SearchView) busqueda.findViewById(R.id.searchView)).setQuery("cable", false);
        RecyclerView resultados = busqueda.findViewById(R.id.listadoBusqueda);
        esperar(() -> resultados.getAdapter().getItemCount() == 1);
        FichaProductoActivity ficha = ficha(resultados, 0);
        // The cable product's unit field starts at 10.
        assertEquals("10", texto(ficha, R.id.etUnidadesProductoAnadirACarrito));

        // 15 is not a multiple of 10 and 510 exceeds the 500 cap. 20 is accepted. A further 490
        // would make 20 + 490 = 510 in the line, so it is refused and the line keeps 20.
        anadirDesdeFicha(ficha, "15");
        assertEquals("La cantidad debe ser múltiplo de 10", ultimoToast());
        anadirDesdeFicha(ficha, "510");
        assertEquals("Puede pedir como máximo 500 unidades", ultimoToast());
        anadirDesdeFicha(ficha, "20");
        assertEquals(20, Common.lineasCarrito.get(0).getEntregados());
        anadirDesdeFicha(ficha, "490");
        assertEquals("Puede pedir como máximo 500 unidades", ultimoToast());
        assertEquals(20, Common.lineasCarrito.get(0).getEntregados());
    }

    @Test
    public void desdeUnaTarjetaSeAnadeYSeQuitaDelCarrito() {
        // One click on the regleta card adds it, so the toast, the home counter and the card
        // button all show 1. Minus removes the line and hides the counter.
        HomeActivity home = inicio();
        RecyclerView productos = home.findViewById(R.id.rvProductosHome);
        esperar(() -> home.findViewById(R.id.lyContenedorListadoProductosHome).getVisibility() == View.VISIBLE);
        View regleta = fila(productos, nombres(productos).indexOf("Regleta 6 tomas"));
        regleta.findViewById(R.id.btnCarrito).performClick();
        assertEquals("Producto añadido al carrito", ultimoToast());
        assertEquals("1", texto(home, R.id.contadorCart));
        assertEquals("1", ((TextView) regleta.findViewById(R.id.btnCarrito)).getText().toString());
        regleta.findViewById(R.id.btnMenos).performClick();
        assertTrue(Common.lineasCarrito.isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.contadorCart).getVisibility());

        View gu10 = fila(productos, nombres(productos).indexOf("Bombilla LED GU10 5 W"));
        // Nine clicks on the GU10 card: eight units are added and the last click gets the no-stock
        // toast.
        for (int i = 0; i < 9; i++) gu10.findViewById(R.id.btnCarrito).performClick();
        assertEquals("No hay stock suficiente", ultimoToast());
        assertEquals(8, Common.lineasCarrito.get(0).getEntregados());
    }

    @Test
    public void laEstrellaGuardaYQuitaElFavoritoYLaPantallaDeFavoritosLosLista() {
        // Starts with a logged-in customer instead of inicio. habituales_app goes to 2 rows when
        // the E27 bulb (product 1) is starred, so one favourite, mesa Nube, already exists.
        // Unstarring from the same card brings it back to 1.
        arrancarConSesion("ana@cliente.example", "ana12345");
        HomeActivity home = abrir(HomeActivity.class);
        RecyclerView productos = home.findViewById(R.id.rvProductosHome);
        esperar(() -> home.findViewById(R.id.lyContenedorListadoProductosHome).getVisibility() == View.VISIBLE);
        View e27 = fila(productos, nombres(productos).indexOf("Bombilla LED E27 9 W"));
        e27.findViewById(R.id.lyStar).performClick();
        esperar(() -> Common.clienteSeleccionado.contieneProductoFavorito(1));
        assertEquals(2, servidor.registros.tabla("habituales_app").size());

        home.findViewById(R.id.lyMenu).performClick();
        abrir(MenuActivity.class).findViewById(R.id.lyFavoritos).performClick();
        ListadoProductosFavoritosActivity favoritos = abrir(ListadoProductosFavoritosActivity.class);
        esperarListado(favoritos);
        assertEquals(List.of("Lámpara de mesa Nube", "Bombilla LED E27 9 W"), nombres(favoritos.findViewById(R.id.rvProductosListado)));

        e27.findViewById(R.id.lyStar).performClick();
        esperar(() -> !Common.clienteSeleccionado.contieneProductoFavorito(1));
        assertEquals(1, servidor.registros.tabla("habituales_app").size());
    }

    @Test
    public void cadaTramoDePrecioPorCantidadSeAplicaDesdeSusUnidades() {
        // The regleta has quantity prices, so their button shows. The price is updated straight
        // from the typed units, with no looper idle: 5 units give 14,37 € and 20 give 13,61 €.
        HomeActivity home = inicio();
        RecyclerView productos = home.findViewById(R.id.rvProductosHome);
        esperar(() -> home.findViewById(R.id.lyContenedorListadoProductosHome).getVisibility() == View.VISIBLE);
        FichaProductoActivity ficha = ficha(productos, nombres(productos).indexOf("Regleta 6 tomas"));
        assertEquals(View.VISIBLE, ficha.findViewById(R.id.btPreciosEspecificos).getVisibility());
        ((android.widget.EditText) ficha.findViewById(R.id.etUnidadesProductoAnadirACarrito)).setText("5");
        assertEquals("14,37 €", texto(ficha, R.id.tvPrecioProducto).replace('\u00a0', ' '));
        ((android.widget.EditText) ficha.findViewById(R.id.etUnidadesProductoAnadirACarrito)).setText("20");
        assertEquals("13,61 €", texto(ficha, R.id.tvPrecioProducto).replace('\u00a0', ' '));
    }
}
