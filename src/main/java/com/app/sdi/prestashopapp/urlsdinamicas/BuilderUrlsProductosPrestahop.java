package com.app.sdi.prestashopapp.urlsdinamicas;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.models.FiltrosBusquedaProductos;
import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProductoSlider;

import java.util.ArrayList;
import java.util.List;

/**
 * Clase para construir las url dependiendo de los parámetros de productos
 */
public class BuilderUrlsProductosPrestahop {
    /**
     * Método para construir la URL de la web service de Prestashop para obtener todos productos de una categoría.
     *
     * @param context                  Contexto del cual se invoca la acción.
     * @param idCategoria              Identificador de la categoría.
     * @param idPais                   Identificador del país.
     * @param idProvincia              Identificador de la provincia del cliente.
     * @param idIdioma                 Identificador del idioma seleccionado actualmente.
     * @param numResultados            Número total de resultados esperados. El valor de retorno depende del operador
     *                                 de consulta.
     * @param primerResultadoEsperado  El inicio de la secuencia de visualización de los resultados. El valor de
     *                                 retorno depende del operador de consulta.
     * @param campoOrdenLista          Es el nombre del campo por el que se va a ordenar el listado.
     * @param metodoOrdenLista         Método que indica si la lista se va a ordenar de manera ascendente o
     *                                 descendente. ASC: Ascendente. DESC: Descendente
     * @param gruposCliente            Indica a que grupos pertenece el cliente seleccionado actualmente.
     * @param parametrosFiltrosSeleccionadosAFormateados Lista de los objetos parámetros con los filtros seleccionados.
     * @param idTiendaSeleccionada     Identificador de la tienda seleccionada para obtener el listado sólo de productos
     *                                 de ella.
     * @return Url del web service para obtener los productos de una categoría.
     */
    public static String construirURLObtenerProductoDeCategoria(Context context, int idCategoria,
                                                                String idPais, String idProvincia,
                                                                String idIdioma, int numResultados,
                                                                int primerResultadoEsperado, String campoOrdenLista,
                                                                String metodoOrdenLista,
                                                                List<Integer> gruposCliente,
                                                                List<Faceta> parametrosFiltrosSeleccionadosAFormateados,
                                                                int idTiendaSeleccionada) {

        // Builds the category listing. Uri.Builder percent-encodes every key and value, so a key
        // like "filter[active]" goes out as "filter%5Bactive%5D". An empty gruposCliente list
        // joins to "", which gives "groups=". The limit value puts the offset first and then the
        // count: primerResultadoEsperado 20 with numResultados 10 gives "limit=20,10".
        Uri.Builder uriBuilder = Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("product_ps")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("filter[active]", "1")
                .appendQueryParameter("online_only", "0")
                .appendQueryParameter("id_shop", String.valueOf(idTiendaSeleccionada))
                .appendQueryParameter("groups", TextUtils.join(",", gruposCliente))
                .appendQueryParameter("id_country", idPais)
                .appendQueryParameter("id_state", idProvincia)
                .appendQueryParameter("id_lang", idIdioma)
                .appendQueryParameter("limit", String.format("%s,%s", primerResultadoEsperado, numResultados));

        // Sort is added only when both the field and the direction are non-null. If either is
        // null, the "sort" parameter is left out entirely.
        if (campoOrdenLista != null && metodoOrdenLista != null) {
            uriBuilder.appendQueryParameter("sort", String.format("%s,%s", campoOrdenLista, metodoOrdenLista));
        }

        //Si la configuración está activada que se muestra sólo los productos disponibles para la venta.
        if (ParametrosTiendaEnMiddleware.estaActivadoMostrarSoloProductosDisponiblesParaVenta
                (context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE))) {
            // The preference is read from "SymPrestapp" on every call, so changing the setting
            // affects the next URL built without any restart.
            uriBuilder.appendQueryParameter("available", "1");
        }

        //Parámetros de los filtros seleccionados.
        List<String> listadoIdsCategoriasDondeBuscarProductos = new ArrayList<>();
        // parametrosFiltrosSeleccionadosAFormateados must not be null, because isEmpty() is called
        // on it. An empty list skips every facet parameter, and the listing falls back to
        // idCategoria.
        if (!parametrosFiltrosSeleccionadosAFormateados.isEmpty()) {
            // Each kind of filter collects its ids separately, so each kind becomes one query
            // parameter however many facets contributed to it.
            List<String> listadoIdsAtributos = new ArrayList<>();
            List<String> listadoIdsCaracteristicas = new ArrayList<>();
            List<String> listadoIdsFabricantes = new ArrayList<>();
            List<Integer> parametroPreciosSeleccionados = new ArrayList<>();

            //Recorrido de todos los padres de los parámetros seleccionados
            for (Faceta parametroFiltroProductoFormateado : parametrosFiltrosSeleccionadosAFormateados) {
                //Recorrido para todos los parámetros dentro de un padre clasificados por tipo
                for (FiltroProducto parametroProducto : parametroFiltroProductoFormateado.getFiltros()) {
                    // Only filters marked as selected reach the URL. Unselected entries in a facet
                    // are walked but add nothing.
                    if (parametroProducto.isSeleccionado()) {
                        // First maps the type string to a code, then dispatches on the code. A
                        // switch on a String throws NullPointerException if getTipo() returns
                        // null, so every filter needs a type.
                        int tipoFiltro = -1;
                        switch (parametroProducto.getTipo()) {
                            // Any type not listed here keeps -1. The second switch has no case for
                            // -1, so such filters are silently dropped.
                            default:
                                tipoFiltro = -1;
                                break;
                            case "attribute_group":
                                tipoFiltro = 0;
                                break;
                            case "feature":
                                tipoFiltro = 1;
                                break;
                            case "manufacturer":
                                tipoFiltro = 2;
                                break;
                            case "category":
                                tipoFiltro = 3;
                                break;
                            case "price":
                                tipoFiltro = 4;
                                break;
                        }

                        // The codes only link the two switches: 0 attribute, 1 feature, 2
                        // manufacturer, 3 category, 4 price.
                        switch (tipoFiltro) {
                            //attributes
                            case 0:
                                listadoIdsAtributos.add(parametroProducto.getId());
                                break;
                            //features
                            case 1:
                                listadoIdsCaracteristicas.add(parametroProducto.getId());
                                break;
                            //manufacturer
                            case 2:
                                listadoIdsFabricantes.add(parametroProducto.getId());
                                break;
                            //categories
                            case 3:
                                // Selected category filters go into a list declared outside this
                                // block, because it decides the "category" parameter after the
                                // block.
                                listadoIdsCategoriasDondeBuscarProductos.add(parametroProducto.getId());
                                break;
                            //price
                            case 4:
                                // A price filter must be a FiltroProductoSlider instance, or this
                                // cast throws ClassCastException. Only the first selected price
                                // slider is kept. Any later one is ignored because the list is
                                // already filled.
                                FiltroProductoSlider filtroPrecioSeleccionado = (FiltroProductoSlider) parametroProducto;
                                //Como en este caso es un slider nos quedamos únicamente con el primero y el último.
                                if (parametroPreciosSeleccionados.isEmpty()) {
                                    //Primer precio.
                                    parametroPreciosSeleccionados.add(filtroPrecioSeleccionado.getMinSelec());
                                    //Último precio.
                                    parametroPreciosSeleccionados.add(filtroPrecioSeleccionado.getMaxSelec());
                                }
                                // Min and max are always added together, so the list holds either
                                // zero or exactly two entries. That is what makes get(0) and
                                // get(1) below valid.
                                break;
                        }
                    }
                }
            }

            //Id de todos los atributos.
            if (!listadoIdsAtributos.isEmpty()) {
                // Ids are joined with commas inside brackets: attribute ids "3" and "7" give
                // "id_attribute=[3,7]". An empty list never gets here, so "[]" is never sent.
                uriBuilder.appendQueryParameter("id_attribute",
                        String.format("[%s]", TextUtils.join(",", listadoIdsAtributos)));
            }
            //Id de todas las características.
            if (!listadoIdsCaracteristicas.isEmpty()) {
                // Same bracketed, comma-joined format as attributes: features "2" and "5" give
                // "id_feature=[2,5]".
                uriBuilder.appendQueryParameter("id_feature",
                        String.format("[%s]", TextUtils.join(",", listadoIdsCaracteristicas)));
            }
            //Id de todos los fabricantes.
            if (!listadoIdsFabricantes.isEmpty()) {
                // Same format again for manufacturers. A single id "4" gives
                // "id_manufacturer=[4]".
                uriBuilder.appendQueryParameter("id_manufacturer",
                        String.format("[%s]", TextUtils.join(",", listadoIdsFabricantes)));
            }
            //Precio mínimo y máximo
            if (!parametroPreciosSeleccionados.isEmpty()) {
                // Sent as "min,max" with no brackets: a slider set to 10 and 50 gives
                // "price_ps=10,50". The search URL uses the key "price" instead.
                uriBuilder.appendQueryParameter("price_ps",
                        String.format("%s,%s", parametroPreciosSeleccionados.get(0), parametroPreciosSeleccionados.get(1)));
            }
        }
        //El listado de categorías donde buscar productos siempre debe ir con información.
        if (listadoIdsCategoriasDondeBuscarProductos.isEmpty()) {
            //Id de la categoría actual.
            uriBuilder.appendQueryParameter("category", String.valueOf(idCategoria));

        } else {
            // Selected categories replace idCategoria rather than adding to it, and they are
            // joined with "|": "4" and "9" give "category=4|9". Exactly one "category" parameter
            // is always sent.
            uriBuilder.appendQueryParameter("category",
                    TextUtils.join("|", listadoIdsCategoriasDondeBuscarProductos));
        }

        // The parameter order in the result follows the order of the calls above. Filters always
        // come after "limit", and "category" always comes last.
        return uriBuilder.build().toString();
    }

    /**
     * Método para construir la URL de la web service de Prestashop para obtener todos los productos.
     *
     * @param context                 Contexto del cual se invoca la acción.
     * @param idPais                  Identificador del país.
     * @param idProvincia             Identificador de la provincia del cliente.
     * @param idIdioma                Identificador del idioma seleccionado actualmente.
     * @param numResultados           Número total de resultados esperados. El valor de retorno depende del operador
     *                                de consulta.
     * @param primerResultadoEsperado El inicio de la secuencia de visualización de los resultados. El valor de retorno
     *                                depende del operador de consulta.
     * @param campoOrdenLista         Es el nombre del campo por el que se va a ordenar el listado.
     * @param metodoOrdenLista        Método que indica si la lista se va a ordenar de manera ascendente o descendente.
     *                                ASC: Ascendente. DESC: Descendente
     * @param gruposCliente           Indica a que grupos pertenece el cliente seleccionado actualmente.
     * @param idTiendaSeleccionada    Identificador de la tienda seleccionada para obtener el listado sólo de productos
     *                                de ella.
     * @return Url del web service para obtener todos los productos.
     */
    public static String construirURLObtenerTodosLosProductos(Context context, String idPais, String idProvincia,
                                                              String idIdioma, int numResultados,
                                                              int primerResultadoEsperado, String campoOrdenLista,
                                                              String metodoOrdenLista, List<Integer> gruposCliente,
                                                              int idTiendaSeleccionada) {
        // Same base parameters as the category listing but with no category or facet filters.
        // Unlike the category listing, "sort" is appended without a null check.
        Uri.Builder uriBuilder = Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("product_ps")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("filter[active]", "1")
                .appendQueryParameter("online_only", "0")
                .appendQueryParameter("id_shop", String.valueOf(idTiendaSeleccionada))
                .appendQueryParameter("groups", TextUtils.join(",", gruposCliente))
                .appendQueryParameter("id_country", idPais)
                .appendQueryParameter("id_state", idProvincia)
                .appendQueryParameter("id_lang", idIdioma)
                .appendQueryParameter("limit", String.format("%s,%s", primerResultadoEsperado, numResultados))
                .appendQueryParameter("sort", String.format("%s,%s", campoOrdenLista, metodoOrdenLista));

        //Si la configuración está activada que se muestra sólo los productos disponibles para la venta.
        if (ParametrosTiendaEnMiddleware.estaActivadoMostrarSoloProductosDisponiblesParaVenta
                (context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE))) {
            uriBuilder.appendQueryParameter("available", "1");
        }
        return uriBuilder.build().toString();
    }

    /**
     * Método para construir la URL de la web service de Prestashop para obtener productos por una lista de ids.
     *
     * @param context                 Contexto del cual se invoca la acción.
     * @param listadoIdProductos      Listado con los identificadores de los productos.
     * @param idPais                  Identificador del país.
     * @param idProvincia             Identificador de la provincia del cliente.
     * @param idIdioma                Identificador del idioma seleccionado actualmente.
     * @param numResultados           Número total de resultados esperados. El valor de retorno depende del operador
     *                                de consulta.
     * @param primerResultadoEsperado El inicio de la secuencia de visualización de los resultados. El valor de retorno
     *                                depende del operador de consulta.
     * @param campoOrdenLista         Es el nombre del campo por el que se va a ordenar el listado.
     * @param metodoOrdenLista        Método que indica si la lista se va a ordenar de manera ascendente o descendente.
     *                                ASC: Ascendente. DESC: Descendente
     * @param gruposCliente           Indica a que grupos pertenece el cliente seleccionado actualmente.
     * @param idTiendaSeleccionada    Identificador de la tienda seleccionada para obtener el listado sólo de productos
     *                                de ella.
     * @return Url del web service para obtener productos por una lista de ids.
     */
    public static String construirURLObtenerProductosPorIds(Context context, List<Integer> listadoIdProductos,
                                                            String idPais, String idProvincia, String idIdioma,
                                                            int numResultados, int primerResultadoEsperado,
                                                            String campoOrdenLista, String metodoOrdenLista,
                                                            List<Integer> gruposCliente,
                                                            int idTiendaSeleccionada) {
        // Product ids are joined with "|" inside brackets: ids 5 and 8 give "id=[5|8]". An empty
        // list gives "id=[]". The other parameters match the full listing.
        Uri.Builder uriBuilder = Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("product_ps")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("id", "[" + TextUtils.join("|", listadoIdProductos) + "]")
                .appendQueryParameter("filter[active]", "1")
                .appendQueryParameter("online_only", "0")
                .appendQueryParameter("id_shop", String.valueOf(idTiendaSeleccionada))
                .appendQueryParameter("groups", TextUtils.join(",", gruposCliente))
                .appendQueryParameter("id_country", idPais)
                .appendQueryParameter("id_state", idProvincia)
                .appendQueryParameter("id_lang", idIdioma)
                .appendQueryParameter("limit", String.format("%s,%s", primerResultadoEsperado, numResultados))
                .appendQueryParameter("sort", String.format("%s,%s", campoOrdenLista, metodoOrdenLista));

        //Si la configuración está activada que se muestra sólo los productos disponibles para la venta.
        if (ParametrosTiendaEnMiddleware.estaActivadoMostrarSoloProductosDisponiblesParaVenta
                (context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE))) {
            // The availability preference applies here too, so a requested id can be left out of
            // the result when this setting is on.
            uriBuilder.appendQueryParameter("available", "1");
        }
        return uriBuilder.build().toString();
    }

    /**
     * Método para construir la URL de la web service de Prestashop para obtener un producto concreto por su Id.
     *
     * @param idProducto      Identificador del producto seleccionado.
     * @param idPais          Identificador del país.
     * @param idProvincia     Identificador de la provincia del cliente.
     * @param idIdioma        Identificador del idioma seleccionado actualmente.
     * @param gruposCliente   Indica a que grupos pertenece el cliente seleccionado actualmente.
     * @param idTiendaSeleccionada    Identificador de la tienda seleccionada para obtener el listado sólo de productos
     *                                de ella.
     * @return Url del web service para obtener un producto concreto por su Id.
     */
    public static String construirURLObtenerProductoPorId(int idProducto, String idPais,
                                                          String idProvincia, String idIdioma,
                                                          List<Integer> gruposCliente,
                                                          int idTiendaSeleccionada) {

        // Fetches a single product. Unlike the listing URLs, this one adds no filter[active],
        // online_only, limit, sort or "available" parameter, so it needs no Context and the
        // preference has no effect. idProducto 12 gives "id=[12]".
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("product_ps")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("id", "[" + idProducto + "]")
                .appendQueryParameter("id_shop", String.valueOf(idTiendaSeleccionada))
                .appendQueryParameter("groups", TextUtils.join(",", gruposCliente))
                .appendQueryParameter("id_country", idPais)
                .appendQueryParameter("id_state", idProvincia)
                .appendQueryParameter("id_lang", idIdioma)
                .build().toString();
    }

    /**
     * Método para contruir la url para realizar la búsqueda de productos.
     *
     * @param context                               Contexto del cual se invoca la acción.
     * @param parametrosBusqueda                    Objeto con el texto o rango de precio para filtrar los productos.
     * @param idPais                                Identificador del país.
     * @param idProvincia                           Identificador de la provincia del cliente.
     * @param idIdioma                              Identificador del idioma seleccionado actualmente.
     * @param numResultados                         Número total de resultados esperados. El valor de retorno depende del
     *                                              operador de consulta.
     * @param primerResultadoEsperado               El inicio de la secuencia de visualización de los resultados. El
     *                                              valor de retorno depende del operador de consulta.
     * @param campoOrdenLista                       Es el nombre del campo por el que se va a ordenar el listado.
     * @param metodoOrdenLista                      Método que indica si la lista se va a ordenar de manera ascendente o
     *                                              descendente. ASC: Ascendente. DESC: Descendente
     * @param gruposCliente                         Indica a que grupos pertenece el cliente seleccionado actualmente.
     * @param idTiendaSeleccionada                  Identificador de la tienda seleccionada para obtener el listado sólo
     *                                              de productos de ella.
     * @return URL del web service para llevar a cabo la búsqueda de productos.
     */
    public static String construirURLBusquedaProductos(Context context, FiltrosBusquedaProductos parametrosBusqueda,
                                                       String idPais, String idProvincia, String idIdioma,
                                                       int numResultados, int primerResultadoEsperado,
                                                       String campoOrdenLista, String metodoOrdenLista,
                                                       List<Integer> gruposCliente, int idTiendaSeleccionada) {
        // The base parameters are identical to the full listing. Search terms and price range are
        // appended after the availability check.
        Uri.Builder uriBuilder = Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("product_ps")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("filter[active]", "1")
                .appendQueryParameter("online_only", "0")
                .appendQueryParameter("id_shop", String.valueOf(idTiendaSeleccionada))
                .appendQueryParameter("groups", TextUtils.join(",", gruposCliente))
                .appendQueryParameter("id_country", idPais)
                .appendQueryParameter("id_state", idProvincia)
                .appendQueryParameter("id_lang", idIdioma)
                .appendQueryParameter("limit", String.format("%s,%s", primerResultadoEsperado, numResultados))
                .appendQueryParameter("sort", String.format("%s,%s", campoOrdenLista, metodoOrdenLista));

        //Si la configuración está activada que se muestra sólo los productos disponibles para la venta.
        if (ParametrosTiendaEnMiddleware.estaActivadoMostrarSoloProductosDisponiblesParaVenta
                (context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE))) {
            uriBuilder.appendQueryParameter("available", "1");
        }

        //Verificación de los parámetros para la búsqueda.
        if (parametrosBusqueda.tieneTextoBusqueda()) {
            // The search text is passed as given. Uri.Builder encodes spaces and reserved
            // characters, so the raw text needs no escaping beforehand.
            uriBuilder.appendQueryParameter("search", parametrosBusqueda.getTextoBusqueda());
        }
        // The price range is only added when the filter object says one exists. Otherwise the
        // search covers all prices.
        if (parametrosBusqueda.tieneParametroRangoPrecio()) {
            // "%d" needs an integral type from the min and max getters. A floating-point value
            // would throw IllegalFormatConversionException. Formatting with the current locale can
            // change the digits used, so the min 5 and max 20 come out as "5,20" only under a
            // locale with ASCII digits.
            uriBuilder.appendQueryParameter("price", String.format(Common.getCurrentLocale(context), "%d,%d",
                    parametrosBusqueda.getPrecioMinimoProducto(), parametrosBusqueda.getPrecioMaximoProducto()));
        }

        return uriBuilder.build().toString();
    }

    /**
     * Método para construir la URL de la web service de Prestashop para obtener la cantidad mínima, máxima y multiple
     * de un producto concreto.
     *
     * @param idProducto Identificador del producto.
     * @return Url del web service para obtener la cantidad mínima, máxima y multiple de un producto concreto.
     */
    public static String construirURLLimiteCantidadesProducto(int idProducto) {
        // Takes only the product id. No shop, language or group context is sent with this request.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("quantitylimit")
                .appendQueryParameter("id_product", String.valueOf(idProducto))
                .build().toString();
    }

    /**
     * Método para construir la URL con la información del stock disponible de varios artículos.
     *
     * @param listadoIdProductos Listado con los ids de los productos.
     * @return URL con la información del stock disponible de varios artículos.
     */
    public static String construirURLStockProducto(List<Integer> listadoIdProductos) {
        // Ids are joined with "|" inside brackets: ids 2 and 5 give "filter[id_product]=[2|5]". An
        // empty list gives "[]".
        String paramIdProducto = TextUtils.join("|", listadoIdProductos);
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("stock_availables")
                .appendQueryParameter("filter[id_product]", "[" + paramIdProducto + "]")
                .appendQueryParameter("display", "full")
                .build().toString();
    }

    /**
     * Método para obtener la url del web service para recoger de la BBDD de prestashop la lista de productos favoritos
     * del cliente seleccionado.
     *
     * @return Url del web service para recoger de la BBDD de prestashop la lista de productos favoritos del cliente
     * seleccionado.
     */
    public static String construirURLObtenerProductosFavoritos() {
        // Reads Common.clienteSeleccionado when called, so a customer must already be selected. A
        // null customer throws NullPointerException here. Customer id 42 gives
        // "filter[id_customer]=[42]".
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("habituales_app")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("filter[id_customer]", "[" + Common.clienteSeleccionado.getId() + "]")
                .build().toString();
    }

    /**
     * Método para obtener la url del web service para añadir un producto favorito del cliente seleccionado a la base
     * de datos de prestashop.
     *
     * @return Url del web service para añadir un producto favorito del cliente seleccionado a la base de datos de
     * prestashop.
     */
    public static String construirURLAnadirProductoFavorito() {
        // The bare resource path, with no query parameters. The list and remove URLs use the same
        // path with extra parts added.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("habituales_app")
                .build().toString();
    }

    /**
     * Método para obtener la url del web service para eliminar un producto favorito del cliente seleccionado a la
     * base de datos de prestashop.
     *
     * @param idProductoHabitual Identificador del producto favorito del cliente seleccionado recibido desde Prestashop.
     * @return Url del web service para eliminar un producto favorito del cliente seleccionado a la base de datos de
     * prestashop.
     */
    public static String construirURLQuitarProductoFavorito(int idProductoHabitual) {
        // The favourite's id goes in as a path segment, not a filter: 12 gives
        // ".../habituales_app/12". This id comes from the favourites record, not the product.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("habituales_app")
                .appendPath(Integer.toString(idProductoHabitual))
                .build().toString();
    }

}
