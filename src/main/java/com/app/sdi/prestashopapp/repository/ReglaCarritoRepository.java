/*
 * Loads the cart rules that apply to one customer from the PrestaShop web service into the shared
 * list Common.reglasDeCarrito, then tells the ICarritoProcesable to process them. The first
 * response is parsed into ReglaCarrito objects. For each rule whose product_restriction is 1, a
 * chain of three more requests fetches its product rule groups, the rules in each group and the
 * values of each rule, and mutates that same rule object after it has already been added to the
 * list. Every request in the chain shares the Ion group obtener-reglas-carrito, and every
 * callback, on success or failure, ends with comprobarFinLlamadasAsincronasObtenerReglasCarrito,
 * which notifies the listener only when that group has no pending requests. Callers must therefore
 * read the list from procesarReglasCarrito, not right after obtenerReglasCarritoByIdCliente
 * returns.
 */
package com.app.sdi.prestashopapp.repository;

import android.content.Context;
import android.util.Log;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.ICarritoProcesable;
import com.app.sdi.prestashopapp.models.ReglaCarrito;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsReglasCarritoPrestashop;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods and keeps no state of its own; every result is written into
 * Common.reglasDeCarrito.
 */
public class ReglaCarritoRepository {
    /**
     * Returns at once after clearing the list and starting the request, and rules are appended
     * later on Ion's callback. idCliente reaches only the URL builder, so any filtering by
     * customer happens through the URL it returns.
     */
    public static void obtenerReglasCarritoByIdCliente(int idCliente, Context context, ICarritoProcesable carritoProcesable) {
        // Clearing here, before the request starts, discards the results of an earlier call and
        // leaves the list empty until the first response has been parsed.
        Common.reglasDeCarrito.clear();
        //Create a SimpleDateFormat object with a pattern for the date format
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Common.getCurrentLocale(context));

        String url = BuilderUrlsReglasCarritoPrestashop.construirURLReglasCarritoCliente(idCliente, true, null, context);

        // The trimmed API key is used as both user name and password for basic authentication. The
        // group name is what the completion check counts, so a request added to this flow must use
        // the same group to be waited for.
        Ion.with(context)
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .group("obtener-reglas-carrito")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String xml) {
                        // The exception argument of onCompleted is never read, so a failed request
                        // reaches this code with whatever body Ion passes and fails in the parsing
                        // below.
                        try {
                            DocumentBuilderFactory dbFactory;
                            DocumentBuilder dBuilder;
                            Element nodoElement;
                            ByteArrayInputStream input = new ByteArrayInputStream(
                                    xml.getBytes(StandardCharsets.UTF_8));
                            dbFactory = DocumentBuilderFactory.newInstance();
                            dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(input);
                            // getElementsByTagName matches descendants at any depth and in
                            // document order, so every element named cart_rule anywhere in the
                            // response is visited.
                            NodeList nodeList = doc.getElementsByTagName("cart_rule");

                            if (nodeList.getLength() > 0) {
                                for (int temp = 0; temp < nodeList.getLength(); temp++) {
                                    Node nodo = nodeList.item(temp);

                                    // Only element nodes are read, which is what makes the cast to
                                    // Element below valid.
                                    if (nodo.getNodeType() == Node.ELEMENT_NODE) {
                                        nodoElement = (Element) nodo;
                                        ReglaCarrito reglaCarrito = new ReglaCarrito();

                                        // Each field takes the text of the first descendant with
                                        // that tag anywhere below the rule, so when several
                                        // descendants share a tag, such as id, the order of
                                        // elements in the response decides which one is read.
                                        reglaCarrito.setId(Integer.parseInt(nodoElement.getElementsByTagName("id").item(0).getTextContent()));
                                        reglaCarrito.setIdCustomer(Integer.parseInt(nodoElement.getElementsByTagName("id_customer").item(0).getTextContent()));
                                        // An id_customer of 0 marks the rule as open to every
                                        // customer. For any other value the flag keeps whatever
                                        // default ReglaCarrito gives it.
                                        if (reglaCarrito.getIdCustomer() == 0) {
                                            reglaCarrito.setAplicadaATodosLosClientes(true);
                                        }
                                        //Parse the date string and create a Date object
                                        Date fechaComienzo = simpleDateFormat.parse(nodoElement.getElementsByTagName("date_from").item(0).getTextContent());
                                        // Both dates go through the same formatter, which expects
                                        // year-month-day hour:minute:second in the context's
                                        // locale. A text in any other shape throws ParseException
                                        // and goes to the catch like other failures.
                                        Date fechaFin = simpleDateFormat.parse(nodoElement.getElementsByTagName("date_to").item(0).getTextContent());

                                        reglaCarrito.setFechaComienzoValidez(fechaComienzo);
                                        reglaCarrito.setFechaFinValidez(fechaFin);
                                        reglaCarrito.setNumeroTotalCuponesDisponibles(Integer.parseInt(nodoElement.getElementsByTagName("quantity").item(0).getTextContent()));
                                        reglaCarrito.setNumeroCuponesDisponiblesPorUsuario(Integer.parseInt(nodoElement.getElementsByTagName("quantity_per_user").item(0).getTextContent()));
                                        reglaCarrito.setCode(nodoElement.getElementsByTagName("code").item(0).getTextContent());
                                        reglaCarrito.setImporteMinimo(Float.parseFloat(nodoElement.getElementsByTagName("minimum_amount").item(0).getTextContent()));
                                        // Only the exact text 1 turns on free shipping; 0, an
                                        // empty text, or 1 with surrounding spaces all give false.
                                        reglaCarrito.setEnvioGratis(nodoElement.getElementsByTagName("free_shipping").item(0).getTextContent().equals("1"));
                                        reglaCarrito.setDescuentoPorcentaje(Float.parseFloat(nodoElement.getElementsByTagName("reduction_percent").item(0).getTextContent()));
                                        reglaCarrito.setDescuentoImporte(Float.parseFloat(nodoElement.getElementsByTagName("reduction_amount").item(0).getTextContent()));
                                        // Any integer other than 0 sets this flag, so 2 counts the
                                        // same as 1, while a text that is not an integer throws.
                                        reglaCarrito.setImpuestosExcluidosEnDescuento(Integer.parseInt(nodoElement.getElementsByTagName("reduction_tax").item(0).getTextContent()) != 0);
                                        // reduction_currency and reduction_product are parsed as
                                        // floats, so an integer text such as 3 is stored as 3.0.
                                        reglaCarrito.setMonedaDescuentoImporte(Float.parseFloat(nodoElement.getElementsByTagName("reduction_currency").item(0).getTextContent()));
                                        reglaCarrito.setTipoDescuentoAplicado(Float.parseFloat(nodoElement.getElementsByTagName("reduction_product").item(0).getTextContent()));

                                        // Gift product and gift attribute are stored as the
                                        // integer ids they appear as, 0 included.
                                        reglaCarrito.setProductoRegalo(Integer.parseInt(nodoElement.getElementsByTagName("gift_product").item(0).getTextContent()));
                                        reglaCarrito.setAtributoProductoRegalo(Integer.parseInt(nodoElement.getElementsByTagName("gift_product_attribute").item(0).getTextContent()));

                                        //NOMBRE REGLA
                                        String nombreRegla = "";
                                        // The name comes from the first language child of the
                                        // first name element, so only one language's text is kept.
                                        // If name is missing, the rule name stays empty.
                                        try {
                                            Element nombreElement = (Element) nodoElement.getElementsByTagName("name").item(0);
                                            if (nombreElement != null) {
                                                nombreRegla = nombreElement.getElementsByTagName("language").item(0).getTextContent();
                                            }
                                        } catch (NullPointerException e1) {
                                            // When name has no language child, nombreRegla stays
                                            // empty and the rule is still stored under that empty
                                            // name instead of being dropped.
                                            Log.e("ERROR", e1.getMessage());
                                        }
                                        reglaCarrito.setNombre(nombreRegla);


                                        //obtener los grupos válidos para esta regla
                                        Element elementoPadre = (Element) nodoElement.getElementsByTagName("group_restriction").item(0);
                                        // The restriction turns on only when the element's whole
                                        // text is exactly 1. If it is on but cart_rules_groups is
                                        // absent, setGruposValidos is never called and the rule
                                        // keeps the flag together with ReglaCarrito's default
                                        // list.
                                        if (elementoPadre != null && elementoPadre.getTextContent().equals("1")) {
                                            reglaCarrito.setRestriccionGruposClientesActiva(true);

                                            //hay restricción de grupos de clientes
                                            ArrayList<Integer> listaGruposValidos = new ArrayList<>();
                                            //recuperar los identificadores los grupos válidos
                                            elementoPadre = (Element) nodoElement.getElementsByTagName("cart_rules_groups").item(0);
                                            if (elementoPadre != null) {
                                                // Each group element contributes the integer text of
                                                // its first id descendant. When n is 0 the loop is
                                                // skipped and the empty list is still stored below.
                                                NodeList nodeListGrupos = elementoPadre.getElementsByTagName("group");
                                                Node grupo;
                                                int n = nodeListGrupos.getLength();
                                                if (n > 0) {
                                                    for (int z = 0; z < n; z++) {
                                                        grupo = nodeListGrupos.item(z);

                                                        if (grupo.getNodeType() == Node.ELEMENT_NODE) {
                                                            listaGruposValidos.add(Integer.parseInt(((Element) grupo).getElementsByTagName("id").item(0).getTextContent()));
                                                        }
                                                    }
                                                }
                                                reglaCarrito.setGruposValidos(listaGruposValidos);
                                            }
                                        }

                                        //obtener los países válidos para esta regla
                                        elementoPadre = (Element) nodoElement.getElementsByTagName("country_restriction").item(0);
                                        // Countries follow the same pattern as customer groups:
                                        // the text must be exactly 1, and the id list is set only
                                        // when cart_rules_countries exists.
                                        if (elementoPadre != null && elementoPadre.getTextContent().equals("1")) {
                                            reglaCarrito.setRestriccionPaisesValidosActiva(true);

                                            //hay restricción de países
                                            ArrayList<Integer> listaPaisesValidos = new ArrayList<>();
                                            //recuperar los identificadores de los países válidos
                                            elementoPadre = (Element) nodoElement.getElementsByTagName("cart_rules_countries").item(0);
                                            if (elementoPadre != null) {
                                                // Country entries are matched by the tag name
                                                // countrie exactly as written here, and elements
                                                // with any other name under cart_rules_countries are
                                                // not read.
                                                NodeList nodeListPaises = elementoPadre.getElementsByTagName("countrie");

                                                Node pais;
                                                int n = nodeListPaises.getLength();
                                                if (n > 0) {
                                                    for (int z = 0; z < n; z++) {
                                                        pais = nodeListPaises.item(z);

                                                        if (pais.getNodeType() == Node.ELEMENT_NODE) {
                                                            listaPaisesValidos.add(Integer.parseInt(((Element) pais).getElementsByTagName("id").item(0).getTextContent()));
                                                        }
                                                    }
                                                }
                                                reglaCarrito.setPaisesValidos(listaPaisesValidos);
                                            }
                                        }

                                        //obtener los transportistas válidos para esta regla
                                        elementoPadre = (Element) nodoElement.getElementsByTagName("carrier_restriction").item(0);
                                        // Carriers follow the same rule: exact text 1 turns the
                                        // flag on, and the list is stored only when
                                        // cart_rules_carriers is present, empty if it holds no
                                        // carrier elements.
                                        if (elementoPadre != null && elementoPadre.getTextContent().equals("1")) {
                                            reglaCarrito.setRestriccionTransportistasActiva(true);

                                            //hay restricción de transportistas
                                            ArrayList<Integer> listaTransportistasValidos = new ArrayList<>();
                                            //recuperar los identificadores de los transportistas válidos
                                            elementoPadre = (Element) nodoElement.getElementsByTagName("cart_rules_carriers").item(0);
                                            if (elementoPadre != null) {
                                                NodeList nodeListTransportistas = elementoPadre.getElementsByTagName("carrier");

                                                Node transportista;
                                                int n = nodeListTransportistas.getLength();
                                                if (n > 0) {
                                                    for (int z = 0; z < n; z++) {
                                                        transportista = nodeListTransportistas.item(z);

                                                        if (transportista.getNodeType() == Node.ELEMENT_NODE) {
                                                            listaTransportistasValidos.add(Integer.parseInt(((Element) transportista).getElementsByTagName("id").item(0).getTextContent()));
                                                        }
                                                    }
                                                }
                                                reglaCarrito.setTransportistasValidos(listaTransportistasValidos);
                                            }
                                        }

                                        //obtener los grupos de restricción válidos para esta regla
                                        elementoPadre = (Element) nodoElement.getElementsByTagName("product_restriction").item(0);
                                        // Unlike the other restrictions, the product restriction
                                        // details are not in this response; obtenerQuantityProduct
                                        // fetches them, and its callbacks fill this same
                                        // ReglaCarrito later.
                                        if (elementoPadre != null && elementoPadre.getTextContent().equals("1")) {
                                            reglaCarrito.setRestriccionProductosActiva(true);

                                            // The nested request is started before this callback
                                            // reaches its own completion check, and its callbacks
                                            // end with the same check, so the notification can
                                            // come from one of them rather than from this
                                            // callback.
                                            obtenerQuantityProduct(reglaCarrito, context, carritoProcesable);
                                        }

                                        // The rule is added even while its product details are
                                        // still loading. The list holds the same object that the
                                        // nested callbacks mutate, so the entry gains those
                                        // details in place.
                                        Common.reglasDeCarrito.add(reglaCarrito);
                                    }
                                }
                            }

                            //comprobar si han concluido todas las llamadas a la API de Prestashop
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        } catch (Exception e1) {
                            // Any exception, such as a null or unparsable body, a missing tag or
                            // non-numeric text, ends processing of this response. The remaining
                            // rules are skipped, and rules appended before the failure stay in the
                            // list; the completion check still runs.
                            Log.e("reglasCarrito", e1.toString());
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        }
                    }
                });
    }

//region Regla de producto

    private static void obtenerQuantityProduct(ReglaCarrito reglaCarrito, Context context, ICarritoProcesable carritoProcesable) {
        // Fetches the product rule groups of one cart rule, filtered by id_cart_rule, using a URL
        // built directly on Common.urlAPIPrestashop. The request runs on the application context,
        // and its group name matches the one the completion check counts.
        Ion.with(context.getApplicationContext()).load(Common.urlAPIPrestashop + "cart_rules_products_rules_groups?display=full&filter[id_cart_rule]=" + reglaCarrito.getId())
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .group("obtener-reglas-carrito")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String xml) {
                        try {
                            DocumentBuilderFactory dbFactory;
                            DocumentBuilder dBuilder;
                            Element nodoElement;
                            ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                            dbFactory = DocumentBuilderFactory.newInstance();
                            dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(input);
                            NodeList nodeList = doc.getElementsByTagName("cart_rule_product_rule_group");

                            // For each group element, the minimum quantity is written to the rule
                            // and one request is started for that group's product rules.
                            int numItems = nodeList.getLength();
                            if (numItems > 0) {
                                for (int temp = 0; temp < numItems; temp++) {
                                    Node nodo = nodeList.item(temp);

                                    if (nodo.getNodeType() == Node.ELEMENT_NODE) {
                                        nodoElement = (Element) nodo;

                                        int idGrupoReglaProducto = Integer.parseInt(nodoElement.getElementsByTagName("id_product_rule_group").item(0).getTextContent());

                                        int cantidadMinimaProductos = Integer.parseInt(nodoElement.getElementsByTagName("quantity").item(0).getTextContent());
                                        // With several groups the value is overwritten each time,
                                        // so the last group in the response wins: groups with
                                        // quantities 2 and then 5 leave 5 on the rule.
                                        reglaCarrito.setCantidadMinimaProductosRequeridos(cantidadMinimaProductos);

                                        // One request is started per group, so a rule with three
                                        // groups fans out into three calls at the next level, each
                                        // carrying the same rule object.
                                        obtenerTypeProduct(reglaCarrito, idGrupoReglaProducto, cantidadMinimaProductos, context, carritoProcesable);
                                    }
                                }
                            }
                            //comprobar si han concluido todas las llamadas a la API de Prestashop
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        } catch (Exception e1) {
                            Log.e("obtenerQuantityProduct", e1.getMessage());
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        }
                    }
                });
    }

    private static void obtenerTypeProduct(ReglaCarrito regla, int idGrupoReglaProducto, int cantidadMinimaProductos, Context context, ICarritoProcesable carritoProcesable) {
        // Fetches the product rules of one group, filtered by id_product_rule_group. Each rule's
        // id and type text are passed to obtenerItemProduct, which uses that type to decide where
        // the values go.
        Ion.with(context.getApplicationContext()).load(Common.urlAPIPrestashop + "cart_rules_products_rules?display=full&filter[id_product_rule_group]=" + idGrupoReglaProducto)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .group("obtener-reglas-carrito")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String xml) {
                        try {
                            DocumentBuilderFactory dbFactory;
                            DocumentBuilder dBuilder;
                            Element nodoElement;
                            ByteArrayInputStream input = new ByteArrayInputStream(
                                    xml.getBytes(StandardCharsets.UTF_8));
                            dbFactory = DocumentBuilderFactory.newInstance();
                            dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(input);
                            NodeList nodeList = doc.getElementsByTagName("cart_rule_product_rule");

                            int numItems = nodeList.getLength();
                            if (numItems > 0) {
                                for (int temp = 0; temp < numItems; temp++) {
                                    Node nodo = nodeList.item(temp);

                                    if (nodo.getNodeType() == Node.ELEMENT_NODE) {
                                        nodoElement = (Element) nodo;

                                        int idProductRule = Integer.parseInt(nodoElement.getElementsByTagName("id_product_rule").item(0).getTextContent());
                                        // The type text is kept exactly as it appears and is
                                        // matched exactly by the switch in obtenerItemProduct.
                                        String type = nodoElement.getElementsByTagName("type").item(0).getTextContent();

                                        obtenerItemProduct(regla, idProductRule, type, context, carritoProcesable);
                                    }
                                }
                            }
                            //comprobar si han concluido todas las llamadas a la API de Prestashop
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        } catch (Exception e1) {
                            Log.e("obtenerCurrencyEmpresa", e1.getMessage());
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        }
                    }
                });
    }

    private static void obtenerItemProduct(ReglaCarrito regla, int idProductRule, String type, Context context, ICarritoProcesable carritoProcesable) {
        // Fetches the values of one product rule, filtered by id_product_rule, and adds each
        // value's id to the rule according to the type read one level up.
        Ion.with(context.getApplicationContext()).load(Common.urlAPIPrestashop + "cart_rules_products_rules_values?display=full&filter[id_product_rule]=" + idProductRule)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .group("obtener-reglas-carrito")
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String xml) {
                        try {
                            DocumentBuilderFactory dbFactory;
                            DocumentBuilder dBuilder;
                            Element nodoElement;
                            ByteArrayInputStream input = new ByteArrayInputStream(
                                    xml.getBytes(StandardCharsets.UTF_8));
                            dbFactory = DocumentBuilderFactory.newInstance();
                            dBuilder = dbFactory.newDocumentBuilder();
                            Document doc = dBuilder.parse(input);
                            NodeList nodeList = doc.getElementsByTagName("cart_rule_product_rule_value");

                            int numItems = nodeList.getLength();
                            if (numItems > 0) {
                                for (int temp = 0; temp < numItems; temp++) {
                                    Node nodo = nodeList.item(temp);

                                    if (nodo.getNodeType() == Node.ELEMENT_NODE) {
                                        nodoElement = (Element) nodo;

                                        // Each value's id is the integer text of its first id
                                        // descendant.
                                        int itemId = Integer.parseInt(nodoElement.getElementsByTagName("id").item(0).getTextContent());

                                        // A type that matches none of the cases, including a
                                        // different spelling or letter case, adds nothing. For
                                        // type products with value ids 12 and 15, the rule gains
                                        // both through addProductoAdmitido.
                                        switch (type) {
                                            case "categories":
                                                regla.addCategoriaAdmitida(itemId);
                                                break;
                                            case "products":
                                                regla.addProductoAdmitido(itemId);
                                                break;
                                            case "attributes":
                                                regla.addAtributoProductoAdmitido(itemId);
                                                break;
                                        }
                                    }
                                }
                            }
                            //comprobar si han concluido todas las llamadas a la API de Prestashop
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        } catch (Exception e1) {
                            Log.e("obtenerCurrencyEmpresa", e1.getMessage());
                            comprobarFinLlamadasAsincronasObtenerReglasCarrito(carritoProcesable, context);
                        }
                    }
                });
    }
//endregion

    /**
     * Comprueba si han concluido todas las llamadas a la API de Prestashop
     *
     * @param carritoProcesable
     * @param context
     */
    private static void comprobarFinLlamadasAsincronasObtenerReglasCarrito(ICarritoProcesable carritoProcesable, Context context) {
        // Runs as the last step of every callback in the chain, including each catch branch, so
        // procesarReglasCarrito is triggered by any callback that finds the group with no pending
        // requests.
        if (Ion.getDefault(context).getPendingRequestCount("obtener-reglas-carrito") == 0) {
            carritoProcesable.procesarReglasCarrito();
        }
    }
}
