/*
 * Parses a DOM document of shop products into Producto objects, one per product element. For each
 * product it reads the plain fields, merges the combination rows into Combinacion objects and
 * keeps only the specific prices that are valid at the current time. It then computes the final
 * price in a fixed order: the product price, then a non-zero default-combination price, then the
 * applied specific price (its fixed price and its percentage or amount discount), and last the
 * selected customer's group discount. The shop base URL and the selected customer are read from
 * Common, so the customer must be set before parsing for customer-dependent pricing to apply.
 */
package com.app.sdi.prestashopapp.models.producto;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.Categoria;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.GrupoAtributo;
import com.app.sdi.prestashopapp.models.producto.combinacion.ItemCombinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ValorAtributo;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsImagenesPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only a static parser; all working state is local to each call, so one call never sees
 * another's data.
 */
public class ProcesadorXMLProducto {

    /**
     * Returns null when the document has no product elements. If a NullPointerException,
     * ParseException or XPathExpressionException is thrown, the exception is recorded and the
     * method returns the products finished so far, or null if none. A NumberFormatException from
     * any parse is not caught and reaches the caller.
     */
    public static List<Producto> procesarXMLProductos(Document document) {
        List<Producto> productos = null;
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            // Selects every product element whose parent is a products element, at any depth in
            // the document.
            NodeList nodes = (NodeList) xPath.evaluate("//products/product", document, XPathConstants.NODESET);

            if (nodes.getLength() > 0) {
                // The list is created only when there is a match, so an empty result is null,
                // never an empty list.
                productos = new ArrayList<>();

                for (int i = 0; i < nodes.getLength(); i++) {
                    // The combination map and list are rebuilt for each product, so a specific
                    // price can only link to a combination of its own product.
                    HashMap<Integer, Combinacion> mapCombinacionesCarga = new HashMap<>();
                    List<Combinacion> combinaciones = new ArrayList<>();


                    Element element = (Element) nodes.item(i);
                    if (element.getElementsByTagName("name") == null) {
                        continue;
                    }
                    // Only the first language entry of name is read, so other translations are
                    // ignored.
                    String nombre = ((Element) element.getElementsByTagName("name").item(0)).getElementsByTagName("language").item(0).getTextContent().trim();
                    // getElementsByTagName searches all descendants in document order, so item(0)
                    // here and below takes the first match under the product. Combination and
                    // specific_price elements also contain price, id, reference and
                    // minimal_quantity, so the product's own fields must come before them in the
                    // XML.
                    float precioSinImpuestos = Float.parseFloat(element.getElementsByTagName("price").item(0).getTextContent().trim());
                    String reference = "";
                    if (element.getElementsByTagName("reference") != null) {
                        reference = element.getElementsByTagName("reference").item(0).getTextContent().trim();
                    }

                    Node posicion = element.getElementsByTagName("position_in_category").item(0);
                    NodeList nodePosition = element.getElementsByTagName("position_in_category");
                    int position = 0;
                    // Empty position text keeps the position at 0 instead of letting parseInt
                    // fail.
                    if(nodePosition != null && !posicion.getTextContent().trim().equals("")) {
                        position = Integer.parseInt(posicion.getTextContent().trim());
                    }

                    int idProducto = Integer.parseInt(element.getElementsByTagName("id").item(0).getTextContent().trim());

                    // Default placeholder image; it is replaced only when id_default_image exists
                    // and has non-empty text.
                    String urlImagen = Common.urlPS + "/img/p/es-default-large_default.jpg";
                    Node node_idImagen = element.getElementsByTagName("id_default_image").item(0);
                    if (node_idImagen != null) {
                        String idImagen = element.getElementsByTagName("id_default_image").item(0).getTextContent().trim();
                        if (!idImagen.equals("")) {
                            urlImagen = BuilderUrlsImagenesPrestashop.construirURLObtenerImagendeProducto(String.valueOf(idProducto), idImagen);
                        }
                    }

                    int cantidadMinimaProducto = Integer.parseInt(element.getElementsByTagName("minimal_quantity").item(0).getTextContent().trim());
                    String categoriaId = element.getElementsByTagName("id_category_default").item(0).getTextContent().trim();
                    // The category carries only its id; the name is left empty and the flag false.
                    Categoria categoria = new Categoria(Integer.parseInt(categoriaId), "", false);
                    // Only the exact text "1" marks the product as available; any other value
                    // means not available.
                    boolean estaDisponibleEnTienda = element.getElementsByTagName("available_for_order").item(0).getTextContent().trim().equals("1");

                    Producto producto = new Producto();
                    producto.setId(idProducto);
                    producto.setNombre(nombre);
                    producto.setReferencia(reference);
                    producto.setPosicion(position);
                    producto.setCantidadMinima(cantidadMinimaProducto);
                    producto.setCategoria(categoria);
                    producto.setImagenPorDefecto(urlImagen);
                    // All three prices start at the pre-tax product price. precioBaseProducto
                    // keeps it up to the group discount, while precioBase and precio may be
                    // replaced by the default combination or by a specific price.
                    producto.setPrecioBase(precioSinImpuestos);
                    producto.setPrecioBaseProducto(precioSinImpuestos);
                    producto.setPrecio(precioSinImpuestos);
                    producto.setEstaDisponibleParaVenta(estaDisponibleEnTienda);
                    producto.setIdGrupoReglaImpuestos(element.getElementsByTagName("id_tax_rules_group").item(0).getTextContent().trim());

                    // The tax rate is optional; without a rate element, setIva is never called.
                    if (element.getElementsByTagName("rate").getLength() > 0) {
                        producto.setIva(Float.parseFloat(element.getElementsByTagName("rate").item(0).getTextContent().trim()));
                    }

                    Node description = element.getElementsByTagName("description").item(0);
                    if (description != null) {
                        Element elementDescrip =
                                (Element) element.getElementsByTagName("description").item(0);
                        if (!elementDescrip.getElementsByTagName("language").item(0).getTextContent().trim().equals("")) {
                            // The regex matches a literal backslash followed by n, not a newline
                            // character, so text containing the two characters \n has them
                            // removed, for example a\nb becomes ab.
                            producto.setDescripcion(elementDescrip.getElementsByTagName("language").item(0).getTextContent().trim().replaceAll("\\\\n", ""));
                        }
                    }

                    int combinacionDefaultID = 0;
                    // Empty text leaves the default combination id at 0.
                    if (!element.getElementsByTagName("id_default_combination").item(0).getTextContent().trim().equals("")) {
                        combinacionDefaultID = Integer.parseInt(element.getElementsByTagName("id_default_combination").item(0).getTextContent().trim());
                    }

                    Combinacion combinacionPorDefecto = null;
                    if (element.getElementsByTagName("combinations").getLength() > 0) {

                        Element elementCombinations = (Element) element.getElementsByTagName("combinations").item(0);
                        NodeList nodosCombinaciones = elementCombinations.getElementsByTagName("combination");

                        // Each combination element holds one attribute, made of a group and a
                        // value. Several elements can share a combination id; they are merged
                        // through the map into one Combinacion with one item per element. For
                        // example, two elements with id 7, one for a size and one for a colour,
                        // give a single combination with two items.
                        for (int x = 0; x < nodosCombinaciones.getLength(); x++) {

                            Element elementCombination = (Element) nodosCombinaciones.item(x);
                            int idCombinacion = Integer.parseInt(elementCombination.getElementsByTagName("id").item(0).getTextContent().trim());
                            float precioCombinacion = Float.parseFloat(elementCombination.getElementsByTagName("price").item(0).getTextContent());

                            // A non-zero price on the default combination replaces the product's
                            // base and current price. It also replaces precioSinImpuestos, which
                            // later serves as the base for specific prices that have no fixed
                            // price.
                            if (idCombinacion == combinacionDefaultID && precioCombinacion != 0) {
                                producto.setPrecioBase(precioCombinacion);
                                producto.setPrecio(precioCombinacion);
                                precioSinImpuestos = precioCombinacion;
                            }

                            String referenciaCombinacion = elementCombination.getElementsByTagName("reference").item(0).getTextContent();
                            int cantidadMinimaCombinacion = Integer.parseInt(elementCombination.getElementsByTagName("minimal_quantity").item(0).getTextContent());
                            int idValorAtributoPrestashop = Integer.parseInt(elementCombination.getElementsByTagName("id_attribute").item(0).getTextContent());
                            int idGrupoAtributosPrestashop = Integer.parseInt(elementCombination.getElementsByTagName("id_attribute_group").item(0).getTextContent());
                            String grupoAtributosPrestashop = elementCombination.getElementsByTagName("group_name").item(0).getTextContent();
                            String valorAtributoPrestashop = elementCombination.getElementsByTagName("attribute_name").item(0).getTextContent();
                            int positionCombination = Integer.parseInt(elementCombination.getElementsByTagName("position").item(0).getTextContent());

                            Element elementCombinationImagenID = (Element) elementCombination.getElementsByTagName("id_image").item(0);
                            String idImagenCombinacion;
                            String urlImagenCombinacion = "";
                            if (elementCombinationImagenID != null) {
                                idImagenCombinacion = elementCombinationImagenID.getTextContent();
                                if (!idImagenCombinacion.equals("")) {
                                    // Combination images use the same URL builder as the product
                                    // image, keyed by the product id; a missing or empty id_image
                                    // leaves the URL empty.
                                    urlImagenCombinacion = BuilderUrlsImagenesPrestashop.construirURLObtenerImagendeProducto(String.valueOf(producto.getId()), idImagenCombinacion);
                                }
                            }

                            GrupoAtributo grupoAtributo = new GrupoAtributo(idGrupoAtributosPrestashop);
                            grupoAtributo.setNombre(grupoAtributosPrestashop);

                            ValorAtributo valorAtributo = new ValorAtributo(idValorAtributoPrestashop);
                            valorAtributo.setValor(valorAtributoPrestashop);
                            valorAtributo.setPosition(positionCombination);
                            valorAtributo.setGrupoAtributo(grupoAtributo);

                            ItemCombinacion item = new ItemCombinacion(grupoAtributo, valorAtributo);

                            Combinacion combinacionPrestashop;
                            /*Si ya se ha procesado un item se busca esa combinación **/
                            if (mapCombinacionesCarga.containsKey(idCombinacion)) {
                                combinacionPrestashop = mapCombinacionesCarga.get(idCombinacion);
                                mapCombinacionesCarga.get(idCombinacion).getItems().add(item);

                            } else {/*sino se carga una nueva combinación*/
                                combinacionPrestashop = new Combinacion();
                                combinacionPrestashop.setId(idCombinacion);
                                combinacionPrestashop.setPrecio(precioCombinacion);
                                combinacionPrestashop.setReferencia(referenciaCombinacion);
                                combinacionPrestashop.setNumUnidadesMinimasParaVenta(cantidadMinimaCombinacion);
                                combinacionPrestashop.setUrlImagen(urlImagenCombinacion);

                                combinacionPrestashop.getItems().add(item);
                                mapCombinacionesCarga.put(idCombinacion, combinacionPrestashop);
                                combinaciones.add(combinacionPrestashop);
                            }

                            // This runs for every element of the default combination, so the flag
                            // and combinacionPorDefecto end up on the merged object.
                            // combinacionPorDefecto stays null when no combination id matches.
                            if (idCombinacion == combinacionDefaultID) {
                                combinacionPrestashop.setEsCombinacionPorDefecto(true);
                                combinacionPorDefecto = combinacionPrestashop;
                            }
                        }

                        // The combination list is set only when a combinations element exists;
                        // otherwise setCombinaciones is never called.
                        producto.setCombinaciones(combinaciones);
                    }


                    NodeList specificPrice = element.getElementsByTagName("specific_price");
                    for (int y = 0; y < specificPrice.getLength(); y++) {
                        Element el = (Element) specificPrice.item(y);

                        Calendar fechaInicio = null, fechaFin = null;

                        String sDesde = el.getElementsByTagName("from").item(0).getTextContent();
                        boolean fechaInicioIndefinida = false;
                        // The all-zero timestamp marks an open start, so no start date is parsed
                        // and fechaInicio stays null.
                        if (sDesde.equals("0000-00-00 00:00:00")) {
                            fechaInicioIndefinida = true;
                        }

                        String sHasta = el.getElementsByTagName("to").item(0).getTextContent();
                        boolean fechaFinIndefinida = false;
                        if (sHasta.equals("0000-00-00 00:00:00")) {
                            fechaFinIndefinida = true;
                        }

                        // Dates are parsed with the device's default locale; a string that does
                        // not match the pattern throws ParseException, which ends the whole parse.
                        SimpleDateFormat formatoInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        if (!fechaInicioIndefinida) {
                            fechaInicio = Calendar.getInstance();
                            fechaInicio.setTime(Objects.requireNonNull(formatoInput.parse(sDesde)));
                        }
                        if (!fechaFinIndefinida) {
                            fechaFin = Calendar.getInstance();
                            fechaFin.setTime(Objects.requireNonNull(formatoInput.parse(sHasta)));
                        }

                        // Solo se tienen en cuenta los precios específicos vigentes hoy
                        Calendar fechaHoy = Calendar.getInstance();
                        // A price is kept when its end is open or not before now, and its start is
                        // open or not after now. A price that ended earlier today is dropped, and
                        // one starting later today is also dropped.
                        if (( (fechaFinIndefinida) || (!fechaFinIndefinida && !fechaFin.before(fechaHoy)) ) &&
                                ( (fechaInicioIndefinida) || (!fechaInicioIndefinida && !fechaInicio.after(fechaHoy)) )) {

                            int idPrecioEspecifico = Integer.parseInt(el.getElementsByTagName("id").item(0).getTextContent());
                            // A negative price means the specific price sets no fixed price. For
                            // example, -1 on a product priced 20 gives tienePrecioFijoAsignado
                            // false and a base of 20, taken from precioSinImpuestos.
                            double precioProductoDescontado = Double.parseDouble(el.getElementsByTagName("price").item(0).getTextContent());
                            int cantidadUnidadesDesde = Integer.parseInt(el.getElementsByTagName("from_quantity").item(0).getTextContent());
                            int idCliente = Integer.parseInt(el.getElementsByTagName("id_customer").item(0).getTextContent());
                            int idGrupo = Integer.parseInt(el.getElementsByTagName("id_group").item(0).getTextContent());
                            float descuento = Float.parseFloat(el.getElementsByTagName("reduction").item(0).getTextContent());
                            PrecioEspecifico.TipoDescuento tipoDescuento = PrecioEspecifico.TipoDescuento.getTipoDescuento(el.getElementsByTagName("reduction_type").item(0).getTextContent());
                            PrecioEspecifico.TipoImpuestosDescuento tipoImpuestosDescuento = PrecioEspecifico.TipoImpuestosDescuento.getTipoImpuestosDescuento(el.getElementsByTagName("reduction_tax").item(0).getTextContent());
                            int idCombinacion = Integer.parseInt(el.getElementsByTagName("id_product_attribute").item(0).getTextContent());

                            Combinacion combinacion = null;
                            // An id of 0 means the price applies to the whole product and gets a
                            // null combination. A non-zero id that is not in this product's map
                            // also gets null.
                            if (idCombinacion != 0) {
                                combinacion = mapCombinacionesCarga.get(idCombinacion);
                            }

                            PrecioEspecifico especifico = new PrecioEspecifico.PrecioEspecificoBuilder()
                                    .setId(idPrecioEspecifico)
                                    .setTienePrecioFijoAsignado(!(precioProductoDescontado < 0))
                                    .setPrecioBase(precioProductoDescontado < 0 ? precioSinImpuestos : precioProductoDescontado)
                                    .setCantidadUnidadesDesde(cantidadUnidadesDesde)
                                    .setIdCustomer(idCliente)
                                    .setIdGroup(idGrupo)
                                    .setDescuento(descuento)
                                    .setTipoDescuento(tipoDescuento)
                                    .setTipoImpuestosDescuento(tipoImpuestosDescuento)
                                    .setCombinacion(combinacion)
                                    .setFechaInicioValidez(fechaInicio)
                                    .setFechaFinValidez(fechaFin).crearPrecioEspecifico();
                            // Only prices that pass the date filter are added, so a product with
                            // no valid prices may have an empty or null list.
                            producto.addPrecioEspecifico(especifico);
                        }

                    }

                    // This runs only when at least one specific price survived the date filter,
                    // and a customer is selected (an employee may have chosen none yet).
                    if (producto.getPreciosEspecificos() != null && producto.getPreciosEspecificos().size() > 0 && Common.clienteSeleccionado != null) {
                        // Runs only when there is a selected customer and at least one valid
                        // specific price.
                        producto.buscarPreciosEspecificosPorCombinacion(Common.clienteSeleccionado);
                    }

                    /*Se busca el precio específico para al menos una unidad*/
                    if (cantidadMinimaProducto <= 0) {
                        // Zero or negative minimum quantities are raised to 1 before looking up
                        // the price.
                        cantidadMinimaProducto = 1;
                    }

                    // The lookup uses the default combination, which may be null, and the minimum
                    // quantity. The result drives the price changes below; null leaves the prices
                    // unchanged.
                    PrecioEspecifico precioEspecifico = producto.buscarPrecioEspecificoAplicado(combinacionPorDefecto, cantidadMinimaProducto);
                    if (precioEspecifico != null) {
                        // A price without a fixed amount carries precioSinImpuestos as its base,
                        // which equals the current precioBase, so this step then writes the same
                        // value again.
                        if (precioEspecifico.getPrecioBase() > 0) {
                            producto.setPrecioBase((float) precioEspecifico.getPrecioBase());
                            producto.setPrecio((float) precioEspecifico.getPrecioBase());
                        }

                        if(precioEspecifico.getDescuento() > 0) {
                            if (precioEspecifico.getTipoDescuento() == PrecioEspecifico.TipoDescuento.PORCENTAJE) {

                                // The percentage discount is stored as a fraction. Both factors go
                                // through String.valueOf so that BigDecimal multiplies the short
                                // decimal forms of the floats. For example, a discount of 0.5 on a
                                // base of 20 gives a price of 10.
                                BigDecimal restoPorcentajeDescuento = new BigDecimal(String.valueOf(1f - precioEspecifico.getDescuento()));
                                BigDecimal precioDescontado = new BigDecimal(String.valueOf(producto.getPrecioBase()));
                                precioDescontado = precioDescontado.multiply(restoPorcentajeDescuento);
                                producto.setPrecio(precioDescontado.floatValue());
                            } else if (precioEspecifico.getTipoDescuento() == PrecioEspecifico.TipoDescuento.IMPORTE) {

                                // The amount discount is converted to its pre-tax value using the
                                // product's tax rate and subtracted from the base. precio changes
                                // but precioBase does not.
                                float precioImporte = precioEspecifico.obtenerImporteDescuentoSinImpuestos(producto.getIva());
                                producto.setPrecio(producto.getPrecioBase() - precioImporte);
                            }

                        }
                    }

                    // With no customer selected there is no group discount.
                    float descuentoGrupo = Common.clienteSeleccionado != null ? Common.clienteSeleccionado.getGrupoCliente().getDescuento() : 0;
                    if(descuentoGrupo > 0){

                        // The group discount is a percentage: 10 gives a factor of 0.9, so 20
                        // becomes 18. It is applied after the specific-price discount and scales
                        // precio, precioBase and the product's own base price.
                        descuentoGrupo = 1 - descuentoGrupo/100f;
                        producto.setPrecio(producto.getPrecio()*descuentoGrupo);
                        producto.setPrecioBase(producto.getPrecioBase()*descuentoGrupo);
                        producto.setPrecioBaseProducto(producto.getPrecioBaseProducto()*descuentoGrupo);
                    }

                    // A product is added only after all of its pricing steps have finished, so a
                    // failure partway through leaves that product out.
                    productos.add(producto);
                }

            }

        }  catch (NullPointerException | ParseException | XPathExpressionException e) {
            // The catch is outside the product loop, so one bad product ends parsing for all
            // products after it.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // The result is null, a complete list, or a list cut short at the first caught failure.
        return productos;
    }

}
