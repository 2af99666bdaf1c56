/*
 * Fetches order data from a PrestaShop web service with Ion, parses each XML reply with DOM, and
 * reports results through callback interfaces instead of return values. Two entry points first
 * load lookup data into shared Common state: either the list of order states, or the
 * payment-accepted state ids of the payment modules. Only on success do they chain into
 * obtenerListaPedidos. That method builds a customer or employee URL and turns each order element
 * into a Pedido with its lines. It then either hands each order straight to the caller or passes
 * it, with its customer id, to ClienteRepository. A separate method fetches an order's delivery
 * date, and every request authenticates with Common.apiKey as both user name and password.
 */
package com.app.sdi.prestashopapp.repository;

import android.content.Context;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.CallbackFechaEntrega;
import com.app.sdi.prestashopapp.interfaces.IPedidoProcesable;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.pedido.EstadoPedido;
import com.app.sdi.prestashopapp.models.pedido.FiltrosBusquedaPedidos;
import com.app.sdi.prestashopapp.models.pedido.Pedido;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsFechaEntregaPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsMetodosDePagoPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsPedidosPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.IterableUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Has only static methods and no fields; everything it reads or writes lives in Common, so
 * Common.apiKey, and for listing Common.clienteSeleccionado or Common.empleadoSeleccionado, must
 * be set before calling.
 */
public class PedidoRepository {

    /**
     * Método para obtener el listado de estados de pedidos de la instalación de PrestaShop y después
     * el listado de pedidos, opcionalmente aplicando unos filtros
     */
    public static void obtenerEstadosyListaPedidos(
            Context context,
            IPedidoProcesable pedidoProcesable,
            int fromIndex,
            int limit,
            FiltrosBusquedaPedidos filtrosBusquedaPedidos,
            boolean elClienteVePedidos
    ) {
        // The states are fetched before the orders because obtenerListaPedidos looks up each
        // order's current_state in Common.estadosPedido.
        String urlObtenerEstados = BuilderUrlsPedidosPrestashop.construirURLEstadosPedido();
        // The request is asynchronous, so the method returns at once and every outcome reaches the
        // caller later through pedidoProcesable.
        Ion.with(context)
                .load(urlObtenerEstados)
                .basicAuthentication(Common.apiKey, Common.apiKey)
                .asString()
                .withResponse()
                .setCallback((e, response) -> {
                    // Only HTTP 200 counts as success; a null response or any other status goes to
                    // the error callback without being recorded to Crashlytics.
                    if (response != null && response.getHeaders().code() == 200) {
                        // The body string is turned back into UTF-8 bytes for the DOM parser, and
                        // try-with-resources closes the stream on every path.
                        try (InputStream is = new ByteArrayInputStream(response.getResult().getBytes(StandardCharsets.UTF_8))){
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                            // A fresh list replaces the previous one, so states from an earlier
                            // call are discarded rather than added twice.
                            Common.estadosPedido = new ArrayList<>();
                            NodeList nList = doc.getElementsByTagName("order_state");
                            for (int i = 0; i < nList.getLength(); i++) {
                                Element element = (Element) nList.item(i);
                                int id = Integer.parseInt(element.getElementsByTagName("id").item(0).getTextContent());
                                // Only the first language child of name is read, so when the shop
                                // returns several translations just the first one is kept.
                                String name = ((Element) element.getElementsByTagName("name").item(0)).getElementsByTagName("language").item(0).getTextContent();
                                String color = element.getElementsByTagName("color").item(0).getTextContent();
                                EstadoPedido estadoPedido = new EstadoPedido(id, name, color);
                                Common.estadosPedido.add(estadoPedido);
                            }
                            // The second request is chained from inside this callback only after
                            // every order_state element has been stored.
                            obtenerListaPedidos(context, pedidoProcesable, fromIndex, limit, filtrosBusquedaPedidos, elClienteVePedidos);
                        }
                        catch (IOException | SAXException | ParserConfigurationException error){
                            // Parser and I/O errors are both reported to the caller and recorded
                            // to Crashlytics.
                            pedidoProcesable.procesarErrorAlObtenerPedidos();
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }
                    } else {
                        pedidoProcesable.procesarErrorAlObtenerPedidos();
                    }
                });
    }

    /**
     * Método para obtener, a partir de los métodos de pago, los estados de pago aceptado y después
     * el listado de pedidos, opcionalmente aplicando unos filtros
     */
    public static void obtenerEstadosPendientesYListaPedidos(
            Context context,
            IPedidoProcesable pedidoProcesable,
            int fromIndex,
            int limit,
            FiltrosBusquedaPedidos filtrosBusquedaPedidos,
            boolean elClienteVePedidos
    ) {
        // Reads the payment modules instead of the state list; each module's
        // id_order_state_payment_ok gives the state that module assigns once payment is accepted.
        String urlObtenerMetodosPago = BuilderUrlsMetodosDePagoPrestashop.construirURLMetodosDePago();
        Ion.with(context)
                .load(urlObtenerMetodosPago)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback((e, response) -> {
                    if (response != null && response.getHeaders().code() == 200) {
                        InputStream is = null;
                        try {
                            is = new ByteArrayInputStream(response.getResult().getBytes(StandardCharsets.UTF_8));
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                            NodeList nList = doc.getElementsByTagName("module");
                            // An empty module list is treated as an error, and the order listing
                            // is not requested.
                            if (nList.getLength() == 0) {
                                pedidoProcesable.procesarErrorAlObtenerPedidos();
                            } else {
                                for (int i = 0; i < nList.getLength(); i++) {
                                    Element element = (Element) nList.item(i);
                                    int idEstadoPedido = Integer.parseInt(element.getElementsByTagName("id_order_state_payment_ok").item(0).getTextContent());
                                    // Ids are stored as strings and appended to whatever the
                                    // shared list already holds; two modules that both report 2
                                    // add "2" twice.
                                    Common.idsEstadosPedidosPendientes.add(String.valueOf(idEstadoPedido));
                                }
                                // The listing is requested once, after all modules have been read.
                                obtenerListaPedidos(context, pedidoProcesable, fromIndex, limit, filtrosBusquedaPedidos, elClienteVePedidos);
                            }
                        } catch (ParserConfigurationException | SAXException | IOException error) {
                            pedidoProcesable.procesarErrorAlObtenerPedidos();
                            FirebaseCrashlytics.getInstance().recordException(error);
                        } finally {
                            // The stream is closed by hand here; the null check covers a failure
                            // before it was assigned, and a failing close is only recorded, not
                            // reported to the caller.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException error) {
                                    FirebaseCrashlytics.getInstance().recordException(error);
                                }
                            }
                        }
                    } else {
                        pedidoProcesable.procesarErrorAlObtenerPedidos();
                    }
                });
    }

    /**
     * Método para obtener el listado de pedidos de la instalación de PrestaShop
     */
    public static void obtenerListaPedidos(
            Context context,
            IPedidoProcesable pedidoProcesable,
            int fromIndex,
            int limit,
            FiltrosBusquedaPedidos filtrosBusquedaPedidos,
            boolean elClienteVePedidos
    ) {
        // URL para recoger el listado de pedidos
        // La construcción de la URL va a ser distinta en función de si es el empleado el que lista o si es el cliente final
        String urlListarPedidos = null;
        // A customer lists only their own orders, by the id of Common.clienteSeleccionado, while
        // an employee's URL is built from Common.empleadoSeleccionado; both sort by id descending
        // and page with fromIndex and limit.
        if (elClienteVePedidos) {
            urlListarPedidos = BuilderUrlsPedidosPrestashop.construirURLPedidosCliente(
                    Common.clienteSeleccionado.getId(),
                    filtrosBusquedaPedidos,
                    fromIndex,
                    limit,
                    "id",
                    "DESC"
            );
        } else {
            urlListarPedidos = BuilderUrlsPedidosPrestashop.constuirURLPedidosEmpleado(
                    Common.empleadoSeleccionado,
                    filtrosBusquedaPedidos,
                    fromIndex,
                    limit,
                    "id",
                    "DESC"
            );
        }
        // The group tag lets Ion cancel all outstanding order-list requests together.
        Ion.with(context)
                .load(urlListarPedidos)
                .basicAuthentication(Common.apiKey, Common.apiKey)
                .group("pedidos")
                .asString()
                .withResponse()
                .setCallback((e, response) -> {
                    if (response != null && response.getHeaders().code() == 200) {
                        try (InputStream is = new ByteArrayInputStream(response.getResult().getBytes(StandardCharsets.UTF_8))){
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                            // getElementsByTagName searches all descendants, so every order
                            // element in the reply is read, whatever its nesting.
                            NodeList nList = doc.getElementsByTagName("order");
                            // A page with no order elements takes the empty branch further down
                            // instead of this loop.
                            if (nList.getLength() > 0) {
                                for (int i = 0; i < nList.getLength(); i++) {
                                    Element elemento = (Element) nList.item(i);
                                    int id = Integer.parseInt(elemento.getElementsByTagName("id").item(0).getTextContent());
                                    String referencia = elemento.getElementsByTagName("reference").item(0).getTextContent();
                                    String datePedido = elemento.getElementsByTagName("date_add").item(0).getTextContent();
                                    // date_add holds a date and a time separated by a space; the
                                    // date part is reformatted below and the time part is kept as
                                    // sent.
                                    String fecha = datePedido.split(" ")[0];
                                    String hora = datePedido.split(" ")[1];
                                    // The formatter and the Calendar are created anew for each
                                    // order; the Calendar starts at the current instant and only
                                    // its year, month and day are replaced, so the leftover time
                                    // of day does not show in the dd/MM/yy output.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                                    Calendar c = Calendar.getInstance();
                                    String[] fechaSplit = fecha.split("-");
                                    int year = Integer.parseInt(fechaSplit[0]);
                                    int month = Integer.parseInt(fechaSplit[1]);
                                    int dayOfMonth = Integer.parseInt(fechaSplit[2]);
                                    // Calendar months are zero-based, so month 3 in the text
                                    // becomes index 2 here, and the output shows a two-digit day,
                                    // month and year.
                                    c.set(year, month - 1, dayOfMonth);
                                    fecha = dateFormat.format(c.getTime());
                                    int idEstado = Integer.parseInt(elemento.getElementsByTagName("current_state").item(0).getTextContent());
                                    // IterableUtils.find returns null when no loaded state has
                                    // this id, and the order is then built with a null state.
                                    EstadoPedido estadoPedido = IterableUtils.find(Common.estadosPedido, e1 -> e1.getId() == idEstado);
                                    // Gross prices are used only when a customer is selected and
                                    // its group shows prices with taxes included; with no selected
                                    // customer, net prices are used. The value depends only on
                                    // Common, so it is the same for every order on the page.
                                    boolean mostrarPreciosConIva = (Common.clienteSeleccionado!= null && Common.clienteSeleccionado.getGrupoCliente().getModoVisualizacionPrecios() == GrupoCliente.ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_INCLUIDOS);
                                    float totalProductos = Float.parseFloat(elemento.getElementsByTagName("total_products").item(0).getTextContent());
                                    float totalPagado = Float.parseFloat(elemento.getElementsByTagName("total_paid").item(0).getTextContent());
                                    float totalDescuentos = Float.parseFloat(elemento.getElementsByTagName("total_discounts").item(0).getTextContent());
                                    // Shipping is taken without tax, while the paid total below
                                    // includes whatever total_paid holds.
                                    float totalGastosEnvio = Float.parseFloat(elemento.getElementsByTagName("total_shipping_tax_excl").item(0).getTextContent());
                                    // Tax is derived as the gross paid total minus the net paid
                                    // total, e.g. 121.00 - 100.00 gives 21.00; float arithmetic
                                    // may leave a small rounding remainder.
                                    float totalImpuestos = Float.parseFloat(elemento.getElementsByTagName("total_paid_tax_incl").item(0).getTextContent()) - Float.parseFloat(elemento.getElementsByTagName("total_paid_tax_excl").item(0).getTextContent());
                                    int idDireccion = Integer.parseInt(elemento.getElementsByTagName("id_address_delivery").item(0).getTextContent());
                                    int idMoneda = Integer.parseInt(elemento.getElementsByTagName("id_currency").item(0).getTextContent());
                                    int idIdioma = Integer.parseInt(elemento.getElementsByTagName("id_lang").item(0).getTextContent());
                                    int idTransportista = Integer.parseInt(elemento.getElementsByTagName("id_carrier").item(0).getTextContent());
                                    String formaDePago = elemento.getElementsByTagName("payment").item(0).getTextContent();
                                    List<LineaCarritoCompra> lineasCarroPedido = new ArrayList<>();
                                    // Order lines are the nested order_row elements of this order
                                    // only, because the search starts from elemento.
                                    NodeList nListHijo = elemento.getElementsByTagName("order_row");
                                    for (int j = 0; j < nListHijo.getLength(); j++) {
                                        Element elementHijo = (Element) nListHijo.item(j);
                                        LineaCarritoCompra lineaCarritoCompra = new LineaCarritoCompra();
                                        // Several line fields are trimmed before parsing because
                                        // surrounding whitespace would make parseInt or parseFloat
                                        // throw.
                                        lineaCarritoCompra.setId(Integer.parseInt(elementHijo.getElementsByTagName("id").item(0).getTextContent().trim()));
                                        int idCombinacion = Integer.parseInt(elementHijo.getElementsByTagName("product_attribute_id").item(0).getTextContent());
                                        // A product_attribute_id of 0 means the line has no
                                        // combination and it gets null; otherwise a Combinacion is
                                        // created carrying only the id and an empty image URL.
                                        if (idCombinacion != 0) {
                                            Combinacion combinacion = new Combinacion();
                                            combinacion.setId(idCombinacion);
                                            combinacion.setUrlImagen("");
                                            lineaCarritoCompra.setCombinacionElegida(combinacion);
                                        } else {
                                            lineaCarritoCompra.setCombinacionElegida(null);
                                        }
                                        // The ordered quantity of the line is stored through
                                        // setEntregados.
                                        lineaCarritoCompra.setEntregados(Integer.parseInt(elementHijo.getElementsByTagName("product_quantity").item(0).getTextContent().trim()));

                                        // The unit price follows the tax mode chosen above:
                                        // tax-included when mostrarPreciosConIva is true,
                                        // tax-excluded otherwise.
                                        if (mostrarPreciosConIva) {
                                            lineaCarritoCompra.setPrice(Float.parseFloat(elementHijo.getElementsByTagName("unit_price_tax_incl").item(0).getTextContent().trim()));
                                        } else {
                                            lineaCarritoCompra.setPrice(Float.parseFloat(elementHijo.getElementsByTagName("unit_price_tax_excl").item(0).getTextContent().trim()));
                                        }
                                        Producto producto = new Producto();
                                        producto.setId(Integer.parseInt(elementHijo.getElementsByTagName("product_id").item(0).getTextContent().trim()));
                                        producto.setNombre(elementHijo.getElementsByTagName("product_name").item(0).getTextContent());
                                        producto.setReferencia(elementHijo.getElementsByTagName("product_reference").item(0).getTextContent());
                                        // product_price is stored on the Producto whatever the tax
                                        // mode, separately from the line's unit price.
                                        producto.setPrecio(Float.parseFloat(elementHijo.getElementsByTagName("product_price").item(0).getTextContent().trim()));
                                        lineaCarritoCompra.setProducto(producto);
                                        lineasCarroPedido.add(lineaCarritoCompra);
                                    }
                                    // Only the fields parsed above are set; the customer is not
                                    // part of the built order.
                                    Pedido pedido = new Pedido.PedidoBuilder()
                                            .setId(id)
                                            .setLineas(lineasCarroPedido)
                                            .setReferencia(referencia)
                                            .setFecha(fecha)
                                            .setHora(hora)
                                            .setEstado(estadoPedido)
                                            .setTotalProductos(totalProductos)
                                            .setTotalDescuentos(totalDescuentos)
                                            .setTotalGastosEnvio(totalGastosEnvio)
                                            .setTotalImpuestos(totalImpuestos)
                                            .setPrecioTotal(totalPagado)
                                            .setIdDireccion(idDireccion)
                                            .setIdMoneda(idMoneda)
                                            .setIdIdioma(idIdioma)
                                            .setIdTransportista(idTransportista)
                                            .setFormaDePago(formaDePago)
                                            .crearPedido();
                                    // On the employee path each order is handed, with its
                                    // id_customer, to ClienteRepository.obtenerClienteById; this
                                    // method does not call procesarPedidos on that path and leaves
                                    // the next step to that call.
                                    if (!elClienteVePedidos) {
                                        ClienteRepository.obtenerClienteById(
                                                context,
                                                pedidoProcesable,
                                                pedido,
                                                Integer.parseInt(elemento.getElementsByTagName("id_customer").item(0).getTextContent())
                                        );
                                    } else {
                                        // Insertar el nuevo pedido
                                        pedidoProcesable.insertarNuevoPedido(pedido, Common.clienteSeleccionado);
                                    }
                                }
                                // On the customer path procesarPedidos runs once, after every
                                // order of the page has been inserted.
                                if(elClienteVePedidos)
                                    pedidoProcesable.procesarPedidos();
                            } else {
                                // An empty first page (fromIndex 0) means there are no orders at
                                // all; an empty later page, e.g. fromIndex 20, means the end was
                                // reached, so procesarPedidos finishes with the orders already
                                // inserted.
                                if (fromIndex == 0)
                                    pedidoProcesable.procesarListaPedidosVacia();
                                else
                                    pedidoProcesable.procesarPedidos();
                            }
                        } catch (IOException | SAXException | ParserConfigurationException error) {
                            pedidoProcesable.procesarErrorAlObtenerPedidos();
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }
                    } else {
                        pedidoProcesable.procesarErrorAlObtenerPedidos();
                    }
                });

    }

    /**
     * Método para obtener la fecha de entrega teórica que tiene asociada el pedido
     */
    public static void obtenerFechaEntregaPedido(Context context, String idPedido, CallbackFechaEntrega callbackFechaEntrega) {
        // Montar la URL que se usará para recoger la fecha de entrega del pedido
        String url = BuilderUrlsFechaEntregaPrestashop.construirURLObtenerFechaEntregaPedido(idPedido);
        // A single request with no chained calls; its result goes only to callbackFechaEntrega.
        Ion.with(context)
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback((e, response) -> {
                    // Unlike the order requests, both 200 and 201 are accepted here.
                    if (response != null && (response.getHeaders().code() == 200 || response.getHeaders().code() == 201)) {
                        try(ByteArrayInputStream is = new ByteArrayInputStream(response.getResult().getBytes(StandardCharsets.UTF_8))) {
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = factory.newDocumentBuilder();
                            Document doc = builder.parse(is);
                            NodeList nList = doc.getElementsByTagName("date");
                            // Only the first date element is read, and its text is passed on as
                            // sent, without parsing it as a date.
                            Node node = nList.item(0);
                            callbackFechaEntrega.procesarObtencionFechaEntregaOK(node.getTextContent());
                        } catch (SAXException | IOException | ParserConfigurationException error) {
                            // XML and I/O errors reach the caller through the same error callback
                            // used for a failed HTTP status, and are also recorded to Crashlytics.
                            callbackFechaEntrega.procesarObtencionFechaEntregaError();
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }

                    } else {
                        callbackFechaEntrega.procesarObtencionFechaEntregaError();
                    }
                });
    }

}
