/*
 * Finds the carriers available for a cart and fills in their delivery dates. A request body is
 * built from the get_carriers.xml asset by filling in the customer, delivery address, default
 * currency, language and one product element per cart line, and it is sent as a POST to the
 * carrier endpoint; the carrier elements of the reply become Transportista objects. A GET per
 * carrier then replaces each carrier's delay text with a delivery date, and the list goes to
 * CallbackTransportistas.procesarTransportistasOK. A failed build, a failed POST or an unparsable
 * POST reply goes to procesarTransportistasError, and a reply with no carriers goes to
 * procesarTransportistasListaVacia. Everything after the build runs on Ion callbacks, so
 * obtenerTransportistas returns before any outcome is reported.
 */
package com.app.sdi.prestashopapp.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.XMLHelper;
import com.app.sdi.prestashopapp.interfaces.CallbackTransportistas;
import com.app.sdi.prestashopapp.models.Transportista;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsFechaEntregaPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsTranportistasPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TransportistaRepository {
    //region Transportista
    public static void obtenerTransportistas(Context context, SharedPreferences prefs, Cliente cliente, int idDireccion,
                                             List<LineaCarritoCompra> lineasCarritoCompra, CallbackTransportistas callbackTransportistas) {
        // construirXMLObtenerTransportistas returns an empty string when the template could not be
        // read or parsed, and in that case no request is sent.
        String xml = construirXMLObtenerTransportistas(context, prefs, cliente, idDireccion, lineasCarritoCompra, callbackTransportistas);

        if (!xml.equals("")) {
            enviarXMLObtenerTransportistas(context, xml, idDireccion, callbackTransportistas);
        } else {
            callbackTransportistas.procesarTransportistasError();
        }
    }

    /**
     * Reads the asset into a DOM, writes the text of the first id_customer, id_address_delivery,
     * id_currency and id_lang elements, appends the products, and returns the document serialized
     * by XMLHelper.xmlToString. The template must contain each of these elements: a missing one
     * makes item(0) return null, and the catch covers only I/O, parse and parser configuration
     * errors.
     */
    private static String construirXMLObtenerTransportistas(Context context, SharedPreferences prefs, Cliente cliente, int idDireccion,
                                                            List<LineaCarritoCompra> lineasCarritoCompra, CallbackTransportistas callbackTransportistas) {
        InputStream input;
        DocumentBuilderFactory documentBuilderFactory;
        DocumentBuilder documentBuilder;
        Document xml;
        String strXML = "";
        try {
            input = context.getAssets().open("get_carriers.xml");
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            xml = documentBuilder.parse(input);

            //Elemento raíz
            xml.getDocumentElement().normalize();

            //id_customer
            int idCliente = cliente.getId();
            Element idCustomer = (Element) xml.getElementsByTagName("id_customer").item(0);
            idCustomer.setTextContent(String.valueOf(idCliente));

            //id_address_delivery
            String idAddressDelivery = String.valueOf(idDireccion);
            Element id_address = (Element) xml.getElementsByTagName("id_address_delivery").item(0);
            id_address.setTextContent(idAddressDelivery);

            //id_currency
            String idCurrencyDefault = prefs.getString("idCurrencyDefault", "");
            // If the idCurrencyDefault preference is absent, id_currency is left with empty text
            // and the body is still built and sent.
            Element id_currency = (Element) xml.getElementsByTagName("id_currency").item(0);
            id_currency.setTextContent(idCurrencyDefault);

            //id_lang
            String idLang = cliente.getIdIdioma();
            // The language is taken from the customer object, not from the device.
            Element id_lang = (Element) xml.getElementsByTagName("id_lang").item(0);
            id_lang.setTextContent(idLang);

            //recuperando secuencia de productos
            Node nodoProducto = xml.getElementsByTagName("products").item(0);
            //Recorrer el Carrito de Compra por cada línea y procesarla
            for (int i = 0; i <= lineasCarritoCompra.size() - 1; i++) {
                // Appends one product element per cart line, in cart order, under the first
                // products element. A line with product 7, combination 3 and 2 delivered units
                // adds id 7, id_product_attribute 3 and quantity 2; a line with no chosen
                // combination sends 0 as its attribute, and the quantity always comes from
                // getEntregados.
                Element product = xml.createElement("product");
                Element id;

                //id del producto
                int idProducto = lineasCarritoCompra.get(i).getProducto().getId();
                id = xml.createElement("id");
                id.setTextContent(String.valueOf(idProducto));
                product.appendChild(id);

                //id de la combinación
                int idCombinacion = 0;
                if (lineasCarritoCompra.get(i).getCombinacionElegida() != null) {
                    idCombinacion = lineasCarritoCompra.get(i).getCombinacionElegida().getId();
                }
                Element idProductAttribute = xml.createElement("id_product_attribute");
                idProductAttribute.setTextContent(String.valueOf(idCombinacion));
                product.appendChild(idProductAttribute);

                //cantidad
                int cantidad = lineasCarritoCompra.get(i).getEntregados();
                Element quantity = xml.createElement("quantity");
                quantity.setTextContent(String.valueOf(cantidad));
                product.appendChild(quantity);

                //añadiendo el producto al XML
                nodoProducto.appendChild(product);
            }

            //convertir Document a String
            return XMLHelper.xmlToString(xml);

        } catch (IOException | SAXException | ParserConfigurationException e) {
            // The error is reported to the listener here, and the method then falls through to
            // return the empty string.
            FirebaseCrashlytics.getInstance().recordException(e);
            callbackTransportistas.procesarTransportistasError();
        }

        return strXML;
    }

    private static void enviarXMLObtenerTransportistas(Context context, String xml, int idDireccion, CallbackTransportistas callbackTransportistas) {
        // Sends the body as a POST and accepts only status 200 or 201; a null response or any
        // other status is reported as an error. This request has no Ion group, so the pending
        // check used later for delivery dates does not count it.
        String url = BuilderUrlsTranportistasPrestashop.construirURLObtenerTransportistas();

        Ion.with(context)
                .load("POST", url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .setStringBody(xml)
                .asString()
                .withResponse()
                .setCallback((e, r) -> {
                    if (r != null && (r.getHeaders().code() == 200 || r.getHeaders().code() == 201)) {
                        try {
                            ByteArrayInputStream input = new ByteArrayInputStream(
                                    r.getResult().getBytes(StandardCharsets.UTF_8));
                            final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                            final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                            final Document doc = dBuilder.parse(input);
                            final NodeList nodeList = doc.getElementsByTagName("carrier");
                            if (nodeList.getLength() == 0) {
                                //sin métodos de envío para esos productos con los grupos y la ubicación especificada
                                callbackTransportistas.procesarTransportistasListaVacia();
                            } else {
                                List<Transportista> listaTransportistas = new ArrayList<>();

                                Transportista transportista;
                                Element nodoElement;

                                for (int temp = 0; temp < nodeList.getLength(); temp++) {
                                    nodoElement = (Element) nodeList.item(temp);

                                    // Each field comes from the first matching descendant of the
                                    // carrier and is trimmed; the id and both prices must be
                                    // numeric text.
                                    int idTransportista = Integer.parseInt(nodoElement.getElementsByTagName("id_carrier").item(0).getTextContent().trim());
                                    String nombreTransportista = nodoElement.getElementsByTagName("name").item(0).getTextContent().trim();
                                    String retrasoTransportista = nodoElement.getElementsByTagName("delay").item(0).getTextContent().trim();
                                    float precioTransporteSinImpuestos = Float.parseFloat(nodoElement.getElementsByTagName("price_tax_exc").item(0).getTextContent().trim());
                                    float precioTransporteConImpuestos = Float.parseFloat(nodoElement.getElementsByTagName("price").item(0).getTextContent().trim());
                                    String imagenMetodoEnvio = nodoElement.getElementsByTagName("img").item(0).getTextContent().trim();

                                    // uri is the part of Common.urlPS that starts at the first
                                    // slash after its first dot. When Common.urlPS has /tienda/
                                    // there, an image path /tienda/img/s/1.jpg starts with it and
                                    // is cut at index 0 + 8 - 1 = 7 to /img/s/1.jpg, which keeps
                                    // the leading slash. If no slash follows the dot, substring
                                    // throws, and uri stays / so no trimming happens.
                                    String uri = "/";
                                    try {
                                        uri = Common.urlPS.substring(Common.urlPS.indexOf("/", Common.urlPS.indexOf(".")));
                                    } catch (StringIndexOutOfBoundsException e1) {
                                        //ignorar
                                    }
                                    // A uri of just / leaves the image path whole, and a path that
                                    // does not start with uri is also kept as it is.
                                    if (!uri.equals("/")) {
                                        if (imagenMetodoEnvio.startsWith(uri)) {
                                            imagenMetodoEnvio = imagenMetodoEnvio.substring(imagenMetodoEnvio.indexOf(uri) + uri.length() - 1);
                                        }
                                    }

                                    transportista = new Transportista();
                                    transportista.setId(idTransportista);
                                    transportista.setNombre(nombreTransportista);
                                    transportista.setPrecioSinImpuestos(precioTransporteSinImpuestos);
                                    transportista.setPrecioConImpuestos(precioTransporteConImpuestos);
                                    boolean esGratuito = false;
                                    // Only a price without taxes of exactly 0 marks the carrier as
                                    // free; the price with taxes is not checked.
                                    if (precioTransporteSinImpuestos == 0) {
                                        esGratuito = true;
                                    }
                                    transportista.setEsGratis(esGratuito);
                                    // The delay text set here is what the carrier keeps if its
                                    // delivery-date request later fails or returns a status other
                                    // than 200.
                                    transportista.setRetrasoEntrega(retrasoTransportista);
                                    transportista.setImagen(imagenMetodoEnvio);

                                    listaTransportistas.add(transportista);
                                }

                                // The callback is not notified here;
                                // obtenerFechasEntregaTransportistas reports the list once the
                                // date requests finish or fail.
                                obtenerFechasEntregaTransportistas(context, listaTransportistas, idDireccion, callbackTransportistas);
                            }
                        } catch (SAXException | IOException | ParserConfigurationException ex) {
                            //Error al parsear el XML
                            callbackTransportistas.procesarTransportistasError();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    } else {
                        callbackTransportistas.procesarTransportistasError();
                    }
                });
    }

    /**
     * Starts one GET per carrier, all at once, in the group obtener-transportistas. Each lambda
     * captures its own transportista from the loop, so every response updates the carrier it was
     * requested for. On success, the list is reported only when the group has no pending requests.
     * A parse failure or a reply other than 200 reports the list at once, and carriers whose dates
     * have not yet arrived still hold their delay text.
     */
    private static void obtenerFechasEntregaTransportistas(Context context, List<Transportista> listaTransportistas, int idDireccion, CallbackTransportistas callbackTransportistas) {
        //recorrer cada uno de los transportistas obtenidos realizando una petición para obtener la fecha
        for (Transportista transportista : listaTransportistas) {
            String idTransportista = Integer.toString(transportista.getId());
            String url = BuilderUrlsFechaEntregaPrestashop.construirURLObtenerFechaEntregaTransportista(Integer.toString(idDireccion), idTransportista);

            Ion.with(context)
                    .load(url)
                    .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                    .group("obtener-transportistas")
                    .asString()
                    .withResponse()
                    .setCallback((e, r) -> {
                        if (r != null && r.getHeaders().code() == 200) {
                            try {
                                ByteArrayInputStream input = new ByteArrayInputStream(
                                        r.getResult().getBytes(StandardCharsets.UTF_8));
                                final DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                final DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                final Document doc = dBuilder.parse(input);

                                // The text of the first date element replaces the delay string, so
                                // from here on this carrier's delay field holds the delivery date.
                                transportista.setRetrasoEntrega(doc.getElementsByTagName("date").item(0).getTextContent());

                                //sólo se notificará a la vista cuando no queden peticiones pendientes
                                if (Ion.getDefault(context).getPendingRequestCount("obtener-transportistas") == 0) {
                                    callbackTransportistas.procesarTransportistasOK(listaTransportistas);
                                }
                            } catch (SAXException | IOException | ParserConfigurationException ex) {
                                //intenta proseguir pese al error, pero guarda el tipo de error
                                callbackTransportistas.procesarTransportistasOK(listaTransportistas);
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        } else {
                            // A null response or any status other than 200 is still reported
                            // through procesarTransportistasOK, and this carrier keeps the delay
                            // text from the carrier reply.
                            callbackTransportistas.procesarTransportistasOK(listaTransportistas);
                        }
                    });
        }
    }
    //endregion
}
