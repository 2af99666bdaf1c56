/*
 * Static helpers that call the PrestaShop web service through Ion and hand the parsed results to
 * caller-supplied callbacks. Every request uses basic authentication, with Common.apiKey as both
 * user name and password. Each caller sets off one asynchronous request, and its result comes back
 * only through the callback. XML replies are parsed with DOM and XPath, and the facet filter reply
 * is parsed as JSON with Gson. Adding and removing favourites change Common.clienteSeleccionado's
 * favourites list in place, and the stock lookup writes stock values straight into the Producto
 * and Combinacion objects it is given.
 */
package com.app.sdi.prestashopapp.models.producto;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.interfaces.CallBackProducto;
import com.app.sdi.prestashopapp.interfaces.IFiltrosProductosCallback;
import com.app.sdi.prestashopapp.interfaces.IProcesableLimitesCantidadesProducto;
import com.app.sdi.prestashopapp.interfaces.IProductosFavoritosCallback;
import com.app.sdi.prestashopapp.interfaces.IStockProductoCallback;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProductoColor;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProductoSlider;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsFiltrosProductosPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.collections4.IterableUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no state of its own; every method is static and reads shared values such as the API key
 * and the selected customer from Common.
 */
public class ProductoRepository {
    /**
     * Downloads the XML at the given URL and turns it into a list of Producto through
     * ProcesadorXMLProducto; the callback receives either that list or an error notice.
     */
    public static void obtenerProductos(String url, Context mContext, CallBackProducto callback) {
        Ion.with(mContext)
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Only the response is checked, not the exception: a failed request leaves
                        // result null, and any status other than 200 is also sent down the error
                        // path.
                        if (result == null || result.getHeaders().code() != 200) {
                            callback.procesarObtencionProductosError();
                        } else {
                            InputStream inputStream = null;
                            try {
                                // The body is re-encoded as UTF-8 bytes so the DOM parser can read
                                // it as a stream.
                                inputStream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                                // Parsing the products is left to ProcesadorXMLProducto; this
                                // method only handles transport, XML parsing and the choice of
                                // callback.
                                List<Producto> listaProductos = ProcesadorXMLProducto.procesarXMLProductos(document);
                                callback.procesarObtencionProductosOK(listaProductos);
                            } catch (SAXException | IOException | ParserConfigurationException ex) {
                                // Parse and configuration failures are recorded in Crashlytics
                                // before the caller is told about the error.
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                callback.procesarObtencionProductosError();
                            } finally {
                                // The stream is null when the failure happened before it was
                                // created, so it is closed only if it exists.
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e1) {
                                        FirebaseCrashlytics.getInstance().recordException(e1);
                                    }
                                }
                            }
                        }
                    }
                });
    }



    /**
     * Loads the selected customer's favourite products and builds a ProductoFavorito for each
     * entry, pairing the favourite record id with the product id.
     */
    public static void obtenerProductosFavoritos(Context mContext, IProductosFavoritosCallback callback) {
        String mURL = BuilderUrlsProductosPrestahop.construirURLObtenerProductosFavoritos();

        Ion.with(mContext)
                .load(mURL)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback((e, result) -> {
                    // A null result (request failed) or any status other than 200 sends callbackKO
                    // without trying to parse.
                    if (result == null || result.getHeaders().code() != 200) {
                        callback.callbackKO();
                    } else {
                        InputStream inputStream = null;
                        try {
                            inputStream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                            XPath xPath = XPathFactory.newInstance().newXPath();
                            // This selects habituales_app elements whose parent is also
                            // habituales_app, so the outer wrapper element is not returned as a
                            // favourite itself.
                            String expression = "//habituales_app/habituales_app";
                            NodeList nodeList = (NodeList) xPath.evaluate(expression, doc, XPathConstants.NODESET);
                            List<ProductoFavorito> listaProductosFavoritos = new ArrayList<>();

                            for (int i = 0; i < nodeList.getLength(); ++i) {
                                Element nodoProductoFavorito = (Element) nodeList.item(i);
                                // Each entry must contain an id and an id_product element; only
                                // the first element of each name is read.
                                int idProductoFavorito = Integer.parseInt(nodoProductoFavorito.getElementsByTagName("id").item(0).getTextContent());
                                int idProducto = Integer.parseInt(nodoProductoFavorito.getElementsByTagName("id_product").item(0).getTextContent());
                                listaProductosFavoritos.add(new ProductoFavorito(idProductoFavorito, idProducto));
                            }
                            // When no node matches, the callback receives an empty list, not an
                            // error.
                            callback.callbackOK(listaProductosFavoritos);

                        } catch (IOException | SAXException | ParserConfigurationException | XPathExpressionException e2) {
                            callback.callbackKO();
                            FirebaseCrashlytics.getInstance().recordException(e2);
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e3) {
                                    FirebaseCrashlytics.getInstance().recordException(e3);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Posts a new favourite for the selected customer and, on success, adds it to that customer's
     * favourites list in memory; the caller gets no callback either way.
     */
    public static void anadirProductoFavorito(int id, Context mContext) {
        String mURL = BuilderUrlsProductosPrestahop.construirURLAnadirProductoFavorito();
        // The id element is left empty so the server assigns one, and id_product_attribute is
        // fixed at 0, so the favourite always points to the base product rather than to a
        // combination.
        String body = "<prestashop xmlns:xlink='http://www.w3.org/1999/xlink'>" +
                "<habituales_app>" +
                "<id></id><id_customer>" + Common.clienteSeleccionado.getId() + "</id_customer>" +
                "<id_product>" + id +
                "</id_product><id_product_attribute>0</id_product_attribute>" +
                "</habituales_app>" +
                "</prestashop>";

        Ion.with(mContext)
                .load("POST", mURL)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .setHeader("Content-Type", "plain/text")
                .setStringBody(body)
                .asString()
                .withResponse()
                .setCallback((e, result) -> {
                    // Only status 201 counts as success; a null result or any other status is
                    // dropped without any report.
                    if (result != null && result.getHeaders().code() == 201) {
                        InputStream inputStream = null;
                        try {
                            inputStream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                            List<ProductoFavorito> listaProductosFavoritos = Common.clienteSeleccionado.getProductosFavoritos();
                            // The new record id comes from the first id element in the server's
                            // reply, and it is appended to the list the selected customer holds,
                            // not to a copy.
                            listaProductosFavoritos.add(new ProductoFavorito(Integer.parseInt(doc.getElementsByTagName("id").item(0).getTextContent()), id));
                            // Keeps the list in descending product id order: with product ids 5
                            // and 12, the one with 12 comes first.
                            Collections.sort(listaProductosFavoritos, (pf1, pf2) -> pf2.getIdProducto() - pf1.getIdProducto());
                        } catch (IOException | SAXException | ParserConfigurationException e2) {
                            FirebaseCrashlytics.getInstance().recordException(e2);
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e3) {
                                    FirebaseCrashlytics.getInstance().recordException(e3);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Sends a DELETE for the given id and, on status 200, removes the matching entry from the
     * selected customer's favourites list; nothing is reported back.
     */
    public static void eliminarProductoFavorito(int idProducto, Context mContext) {
        String mURL = BuilderUrlsProductosPrestahop.construirURLQuitarProductoFavorito(idProducto);

        Ion.with(mContext)
                .load("DELETE", mURL)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .setHeader("Content-Type", "plain/text")
                .asString()
                .withResponse()
                .setCallback((e, result) -> {
                    if (result != null && result.getHeaders().code() == 200) {
                        List<ProductoFavorito> listaProductosFavoritos = Common.clienteSeleccionado.getProductosFavoritos();
                        // find returns the first entry whose getId equals the argument, or null
                        // when none matches; the argument is compared with the favourite's own id,
                        // not with getIdProducto.
                        listaProductosFavoritos.remove(IterableUtils.find(listaProductosFavoritos, pf -> pf.getId() == idProducto));
                    }
                });
    }

    /**
     * Gets the quantity limit rules for one product and passes them to iProcesableLimites as a
     * list, which is empty when the request fails.
     */
    public static void obtenerLimitesCantidadProducto(int idProducto, Context mContext, IProcesableLimitesCantidadesProducto iProcesableLimites) {
        String mURL = BuilderUrlsProductosPrestahop.construirURLLimiteCantidadesProducto(idProducto);

        Ion.with(mContext)
                .load(mURL)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The list is created before the branch so that the failure paths can hand
                        // the callback an empty list instead of null.
                        List<CondicionesLimitesCantidades> listaCondiciones = new ArrayList<>();
                        if (result == null || result.getHeaders().code() != 200) {
                            iProcesableLimites.callbackLimitesCantidadesProducto(listaCondiciones);
                        } else {
                            InputStream inputStream = null;
                            try {
                                inputStream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                                NodeList childNodes;
                                // Only the first limites element is read, and each of its child
                                // nodes is handled as one limit rule.
                                Node nodoLimites = doc.getElementsByTagName("limites").item(0);
                                if (nodoLimites.hasChildNodes()) {
                                    childNodes = nodoLimites.getChildNodes();
                                    for (int i = 0; i < childNodes.getLength(); ++i) {
                                        Element nodoLimite = (Element) childNodes.item(i);
                                        int idCombinacion = Integer.parseInt(nodoLimite.getElementsByTagName("id_attribute_product").item(0).getTextContent());
                                        boolean activo = nodoLimite.getElementsByTagName("status").item(0).getTextContent().equals("1");
                                        // An empty min_qty becomes 0 instead of failing to parse:
                                        // "" gives 0, "5" gives 5. max_qty on the next line
                                        // follows the same rule.
                                        int cantidadMinima = nodoLimite.getElementsByTagName("min_qty").item(0).getTextContent().equals("") ? 0 : Integer.parseInt(nodoLimite.getElementsByTagName("min_qty").item(0).getTextContent());
                                        int cantidadMaxima = nodoLimite.getElementsByTagName("max_qty").item(0).getTextContent().equals("") ? 0 : Integer.parseInt(nodoLimite.getElementsByTagName("max_qty").item(0).getTextContent());
                                        // The date is kept as raw text, with no date parsing.
                                        String fechaLimiteValidez = nodoLimite.getElementsByTagName("date_to").item(0).getTextContent();
                                        int idGrupoUsuario = Integer.parseInt(nodoLimite.getElementsByTagName("id_group").item(0).getTextContent());
                                        int idTienda = Integer.parseInt(nodoLimite.getElementsByTagName("id_shop").item(0).getTextContent());

                                        // The product id is not read from the XML; it is copied
                                        // from the method argument into each rule.
                                        CondicionesLimitesCantidades condicionesLimite = new CondicionesLimitesCantidades();
                                        condicionesLimite.setIdProducto(idProducto);
                                        condicionesLimite.setIdCombinacion(idCombinacion);
                                        condicionesLimite.setActivo(activo);
                                        condicionesLimite.setCantidadMinima(cantidadMinima);
                                        condicionesLimite.setCantidadMaxima(cantidadMaxima);
                                        condicionesLimite.setFechaLimiteValidez(fechaLimiteValidez);
                                        condicionesLimite.setIdGrupoUsuario(idGrupoUsuario);
                                        condicionesLimite.setIdTienda(idTienda);
                                        listaCondiciones.add(condicionesLimite);
                                    }
                                }
                            } catch (ParserConfigurationException | IOException | SAXException ex) {
                                iProcesableLimites.callbackLimitesCantidadesProducto(listaCondiciones);
                            } finally {
                                // This finally block is what hands the filled list to the callback
                                // after a normal parse.
                                iProcesableLimites.callbackLimitesCantidadesProducto(listaCondiciones);
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e3) {
                                        FirebaseCrashlytics.getInstance().recordException(e3);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Asks for the facet filters of one category, using the given shop, language and currency, and
     * converts the JSON reply into Faceta objects, each holding its FiltroProducto entries.
     */
    public static void obtenerFiltrosProductos(Context mContext, String idTienda, String idIdioma, String idMoneda, String idCategoria, IFiltrosProductosCallback callback) {
        String mURL = BuilderUrlsFiltrosProductosPrestashop.construirURLObtenerFiltrosProductos(idTienda, idIdioma, idMoneda, idCategoria);

        Ion.with(mContext)
                .load(mURL)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback((e, result) -> {
                    ArrayList<Faceta> listaFacetas;
                    // An empty JSON array reply counts as having no filters, so it goes to the KO
                    // branch instead of being parsed.
                    if (result != null && result.getHeaders().code() == 200 && !result.getResult().equals("[]")) {
                        listaFacetas = new ArrayList<>();
                        // The reply must be a JSON object with a "faceted" array; each element of
                        // that array describes one facet.
                        JsonElement jsonElement = new Gson().fromJson(result.getResult(), JsonObject.class)
                                .getAsJsonArray("faceted");

                        for (JsonElement jsonElem : jsonElement.getAsJsonArray()) {
                            JsonObject obj = jsonElem.getAsJsonObject();
                            JsonArray arrFilters = obj.getAsJsonArray("filters");
                            // A facet is skipped when it has no filters or its displayed flag is
                            // false.
                            if (arrFilters.size() > 0 && obj.get("displayed").getAsBoolean()) {
                                String label= obj.get("label").getAsString();
                                String type = obj.get("type").getAsString();
                                String id = null;
                                try {
                                    // The id key is built from the type, so type "category" reads
                                    // "id_category"; when the key is missing, get returns null,
                                    // the call throws, and id stays null.
                                    id = obj.get("id_" + type).getAsString();
                                } catch (Exception ignored) { }

                                ArrayList<FiltroProducto> arrFilter = new ArrayList<>();
                                for (JsonElement filterElement : arrFilters) {
                                    JsonObject filterObj = filterElement.getAsJsonObject();
                                    if (filterObj.get("displayed").getAsBoolean()) {
                                        String filterId;
                                        try {
                                            // Numeric ids become decimal strings, so 7 gives "7";
                                            // when the id can't be read as an int, its string text
                                            // is used, and if that fails too the id is null.
                                            filterId = Integer.toString(filterObj.get("id").getAsInt());
                                        } catch (NumberFormatException | UnsupportedOperationException ex) {
                                            try {
                                                filterId = filterObj.get("id").getAsString();
                                            } catch (UnsupportedOperationException ignored) {
                                                filterId = null;
                                            }
                                        }
                                        String filterLabel = filterObj.get("label").getAsString();
                                        String filterType = filterObj.get("type").getAsString();
                                        // Filters whose displayed flag is false were already
                                        // excluded above; active records whether the filter is
                                        // currently selected.
                                        boolean filterActive = filterObj.get("active").getAsBoolean();

                                        FiltroProducto filterItem;
                                        // A "color" key wins over the type check, so a colour
                                        // filter becomes FiltroProductoColor even if its type is
                                        // "price".
                                        if (filterObj.has("color")) {
                                            String hexColor = filterObj.get("color").getAsString();
                                            filterItem = new FiltroProductoColor(filterId, filterLabel, filterType, filterActive, hexColor);
                                        } else if (filterType.equals("price")) {
                                            String unit = filterObj.get("unit").getAsString();
                                            int min = filterObj.get("min").getAsInt();
                                            int max = filterObj.get("max").getAsInt();
                                            int minFractionDigits = Integer.parseInt(filterObj.get("minFractionDigits").getAsString());
                                            int maxFractionDigits = Integer.parseInt(filterObj.get("maxFractionDigits").getAsString());
                                            filterItem = new FiltroProductoSlider(filterId, filterLabel, filterType, filterActive, unit, min, max, minFractionDigits, maxFractionDigits);
                                        } else {
                                            filterItem = new FiltroProducto(filterId, filterLabel, filterType, filterActive);
                                        }

                                        arrFilter.add(filterItem);
                                    }
                                }

                                // These facet-level fields are read only after the filters are
                                // built, and only for facets that passed the displayed check.
                                boolean multipleSelectionAllowed = obj.get("multipleSelectionAllowed").getAsBoolean();
                                String widgetType = obj.get("widgetType").getAsString();

                                Faceta faceta = new Faceta(label, type, id, arrFilter, multipleSelectionAllowed, widgetType);

                                listaFacetas.add(faceta);
                            }
                        }
                        // The callback can receive an empty list when every facet was skipped.
                        callback.obtenerFiltrosOKCallback(listaFacetas);
                    } else {
                        // A 400 status or an empty array reply gives the "no filters" message; a
                        // null result or any other failure gives the generic filter error message.
                        callback.obtenerFiltrosKOCallback(result != null && (result.getHeaders().code() == 400 || result.getResult().equals("[]")) ? mContext.getResources().getString(R.string.no_hay_filtros) : mContext.getResources().getString(R.string.error_filtros));
                    }
                });
    }

    /**
     * Fetches stock for all given products in one request and writes the quantities straight into
     * those Producto objects and their combinations; the callback only signals whether this
     * succeeded.
     */
    public static void obtenerStockProductos(Context mContext, List<Producto> productosConStock, IStockProductoCallback callback) {
        List<Integer> listaIdsProductos = new ArrayList<>();
        for (Producto producto : productosConStock) {
            listaIdsProductos.add(producto.getId());
        }
        // All ids go into a single URL, so a product that appears twice in the input simply
        // contributes its id twice.
        String mURL = BuilderUrlsProductosPrestahop.construirURLStockProducto(listaIdsProductos);

        Ion.with(mContext)
                .load(mURL)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (result == null || result.getHeaders().code() != 200) {
                            callback.procesarResultadoKOStock();
                        } else {
                            InputStream inputStream = null;
                            try {
                                inputStream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                                NodeList nodeList = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                        .parse(inputStream).getElementsByTagName("stock_available");

                                // The products and combinations are put into maps once, so each
                                // stock node is matched by a lookup instead of a search through
                                // the lists.
                                if (nodeList.getLength() > 0) {
                                    // 1. Indexar productos y combinaciones una sola vez
                                    HashMap<Integer, Producto> productos = new HashMap<>();
                                    // Combinations are keyed by their own id across all products;
                                    // if two combinations share an id, the one put in last
                                    // replaces the earlier one.
                                    HashMap<Integer, Combinacion> combinaciones = new HashMap<>();
                                    
                                    for (Producto producto : productosConStock) {
                                        productos.put(producto.getId(), producto);
                                        for (Combinacion combinacion : producto.getCombinaciones()) {
                                            combinaciones.put(combinacion.getId(), combinacion);
                                        }
                                    }

                                    // 2. Procesar los nodos de stock
                                    for (int i = 0; i < nodeList.getLength(); ++i) {
                                        // Each stock_available node must contain id_product,
                                        // id_product_attribute, quantity and out_of_stock; their
                                        // text is trimmed before parsing.
                                        Element element = (Element) nodeList.item(i);

                                        // Extraer todos los datos necesarios
                                        int idProducto = Integer.parseInt(element.getElementsByTagName("id_product").item(0).getTextContent().trim());
                                        int idCombinacion = Integer.parseInt(element.getElementsByTagName("id_product_attribute").item(0).getTextContent().trim());
                                        int stock = Integer.parseInt(element.getElementsByTagName("quantity").item(0).getTextContent().trim());
                                        int modoFueraDeStock = Integer.parseInt(element.getElementsByTagName("out_of_stock").item(0).getTextContent().trim());
                                                
                                        Producto producto = productos.get(idProducto);
                                        // Stock rows for products that were not in the input list
                                        // are ignored.
                                        if (producto == null) continue;
                                                
                                        // A combination id of 0 marks the row for the base
                                        // product, which is the only case that also sets the
                                        // out-of-stock mode.
                                        if (idCombinacion == 0) {
                                            // Actualización de stock principal
                                            producto.setStock(stock);

                                            // The raw out_of_stock code is turned into a mode by
                                            // obtenerModoFueraDeStock, which may read the shop
                                            // settings.
                                            Producto.ModoFueraDeStock modo = obtenerModoFueraDeStock(modoFueraDeStock, mContext);
                                            producto.setModoFueraDeStock(modo);
                                        } else {
                                            // Actualización de stock de combinación
                                            Combinacion combinacion = combinaciones.get(idCombinacion);
                                            // Rows for combinations that are not in the map are
                                            // skipped without an error.
                                            if (combinacion != null) {
                                                combinacion.setStock(stock);
                                            }
                                        }
                                    }
                                }
                                
                                // Success is reported even when the reply contained no
                                // stock_available nodes and nothing was updated.
                                callback.procesarResultadoOKStock();
                            } catch (IOException | SAXException | ParserConfigurationException ex) {
                                callback.procesarResultadoKOStock();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e1) {
                                        FirebaseCrashlytics.getInstance().recordException(e1);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Maps the out_of_stock code: 0 denies sale, 1 allows it, and any other value, such as 2,
     * falls back to the shop-wide setting.
     */
    private static Producto.ModoFueraDeStock obtenerModoFueraDeStock(int modoFueraDeStock, Context mContext) {
        if (modoFueraDeStock == 0) {
            return Producto.ModoFueraDeStock.DENEGAR_VENTA;
        } else if (modoFueraDeStock == 1) {
            return Producto.ModoFueraDeStock.PERMITIR_VENTA;
        } else {
            // The fallback reads the shop configuration from the private "SymPrestapp" preferences
            // file through ConfiguracionTiendaPrestashop.
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
            return ConfiguracionTiendaPrestashop.estaPermitidoComprarFueraDeStock(sharedPreferences)? 
                    Producto.ModoFueraDeStock.PERMITIR_VENTA : Producto.ModoFueraDeStock.DENEGAR_VENTA;
        }
    }
}
