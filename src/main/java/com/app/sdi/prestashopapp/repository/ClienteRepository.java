/*
 * Talks to the store's web service through Ion and reports every outcome through a callback
 * interface rather than a return value; callers get their answer only when the request completes.
 * Most requests use basic authentication with the trimmed Common.apiKey as both user and password;
 * responses are XML read with DOM, taking fields from the first matching element. Login is two
 * requests in sequence: employee login, then customer login, after which the result is handed to
 * LoginHelper. Other calls fetch the customer ids assigned to an employee (stored on
 * Common.empleadoSeleccionado), lists or single customers, a customer's addresses, a customer
 * group's price display settings and the creation of a customer. Failures are mostly sent to
 * Crashlytics and turned into the callback's KO or error method.
 */
package com.app.sdi.prestashopapp.repository;

import android.app.Activity;
import android.content.Context;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.LoginHelper;
import com.app.sdi.prestashopapp.interfaces.CallBackModoVisualizacionPrecios;
import com.app.sdi.prestashopapp.interfaces.CallBackObtencionClientes;
import com.app.sdi.prestashopapp.interfaces.CallBackObtencionIdsClientesEmpleado;
import com.app.sdi.prestashopapp.interfaces.ICreacionClienteCallback;
import com.app.sdi.prestashopapp.interfaces.ILoginUsuarioCallback;
import com.app.sdi.prestashopapp.interfaces.IObtenerDireccionesCallback;
import com.app.sdi.prestashopapp.interfaces.IPedidoProcesable;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.pedido.Pedido;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.models.usuario.ProcesadorXMLCliente;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsClientePrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsDireccionPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsEmpleadosPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ClienteRepository {

    /**
     * stablish user's login
     * .
     *
     * @param callback : ILoginUsuarioCallback
     */
    public static void loginUsuario(Activity activity, String login, String password, ILoginUsuarioCallback callback) {

        // The credentials go into the URL itself; the server answers with an employee element
        // whose login_success node tells whether they matched.
        String employeeURL = BuilderUrlsEmpleadosPrestashop.construirURLLoginEmpleado(login, password);
        Ion.with(activity).load(employeeURL).basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim()).asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {

                try {

                    // PARSE XML THAT RETURNS THE RESULT OF EMPLOYEE LOG IN
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = factory.newDocumentBuilder();
                    // A null result from a failed request makes this line throw, which ends in the
                    // catch below and loginUsuarioKO.
                    Document doc = docBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                    NodeList nl = doc.getElementsByTagName("employee");

                    // IF THE PROCESS WAS SUCCESSFUL
                    Element employee = null;
                    if (nl.getLength() != 0) {

                        // GET THE NODE AND CHECK WHETHER THE EMPLOYEE LOGGED IN SUCCESSFULLY
                        NodeList loginMessageNodeList = ((Element) nl.item(0)).getElementsByTagName("login_success");
                        Node loginMessageNode = loginMessageNodeList.item(0);

                        // The node's text has to be JSON whose "estado" reads "true", e.g.
                        // {"estado":"true"}; {"estado":"false"} or an empty node leave employee
                        // null.
                        if (loginMessageNode.hasChildNodes() && new JSONObject(loginMessageNode.getTextContent()).getString("estado").equals("true"))
                            employee = (Element) nl.item(0);
                    }

                    // The customer check runs whether or not the employee login matched; a null
                    // employee just means that branch failed.
                    comprobarCliente(activity, login, password, callback, employee);

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    callback.loginUsuarioKO();
                }
            }
        });
    }

    /**
     * check the customer's login, falling back to the employee's one
     * .
     *
     * @param callback : ILoginUsuarioCallback
     */
    private static void comprobarCliente(Activity activity, String login, String password, ILoginUsuarioCallback callback, Element employee) {

        String customerURL = BuilderUrlsClientePrestashop.construirURLLoginCliente(login, password);
        Ion.with(activity).load(customerURL).basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim()).asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {

                try {

                    // PARSE XML THAT RETURNS THE RESULT OF CUSTOMER LOG IN
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = factory.newDocumentBuilder();
                    Document doc = docBuilder.parse(new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8)));
                    NodeList nl = doc.getElementsByTagName("customer");

                    // IF THE PROCESS WAS SUCCESSFUL
                    Element customer = (Element) nl.item(0);
                    // A customer counts as logged in when login_success has any content, unlike
                    // the JSON check used for employees. With no customer element the && stops
                    // before customer is used; a customer without login_success throws and ends in
                    // loginUsuarioKO.
                    boolean isCustomer = nl.getLength() != 0 && customer.getElementsByTagName("login_success").item(0).hasChildNodes();
                    boolean isEmployee = employee != null;

                    // The login's data is recorded for LoginHelper's loginComoCliente and
                    // loginComoEmpleado. A customer match takes precedence over an employee match
                    // for the same credentials.
                    LoginHelper.registrarDatosLogin(customer, employee, password, callback);
                    if (isCustomer)
                        LoginHelper.loginCliente(activity, customer, password, callback);
                    else if (isEmployee)
                        LoginHelper.loginEmpleado(employee, password, callback);
                    else
                        callback.loginUsuarioKO();

                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    callback.loginUsuarioKO();
                }
            }
        });
    }

    /**
     * get the ids of customers that have been assigned to the user into PrestaShop
     *
     * @param urlGetUsers
     * @param context
     * @param callBackObtencionIdsClientesEmpleado
     */
    public static void obtenerIdsClientesAsignadosAEmpleado(String urlGetUsers, Context context, CallBackObtencionIdsClientesEmpleado callBackObtencionIdsClientesEmpleado) {

        // withResponse gives access to the HTTP status, so a null response or any status other
        // than 200 goes to procesarError without parsing.
        Ion.with(context).load(urlGetUsers).basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim()).asString().withResponse().setCallback((e, result) -> {

            if (result == null || result.getHeaders().code() != 200) {

                callBackObtencionIdsClientesEmpleado.procesarError();
            } else {

                try (InputStream stream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8)))  {

                    // Every id_customer element in the document is read, its text trimmed and
                    // parsed as an int; with none found the list stays empty and is still reported
                    // as success.
                    NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getElementsByTagName("id_customer");
                    List<Integer> ids = new ArrayList<>();

                    if (nl.getLength() > 0) {

                        for (int i = 0; i < nl.getLength(); i++) {

                            int idCliente = Integer.parseInt(nl.item(i).getTextContent().trim());
                            ids.add(idCliente);
                        }
                    }

                    // The shared employee object receives the ids before procesarRespuestaOK, so
                    // the callback can read them from Common.empleadoSeleccionado.
                    Common.empleadoSeleccionado.setIdsClientesAsignados(ids);
                    callBackObtencionIdsClientesEmpleado.procesarRespuestaOK();

                } catch (IOException | SAXException | ParserConfigurationException ex) {
                    callBackObtencionIdsClientesEmpleado.procesarError();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * get the customers listed at the given URL
     *
     * @param urlGetCustomers
     * @param context
     * @param callBackObtencionClientes
     */
    public static void obtenerClientes(String urlGetCustomers, Context context, CallBackObtencionClientes callBackObtencionClientes) {

        Ion.with(context).load(urlGetCustomers).basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim()).asString().withResponse().setCallback((e, result) -> {

            if (result == null || result.getHeaders().code() != 200) {

                callBackObtencionClientes.procesarError();
            } else {

                try (InputStream stream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8))){

                    NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getElementsByTagName("customer");
                    List<Cliente> clientes = new ArrayList<>();

                    for (int i = 0; i < nl.getLength(); i++) {

                        Element clienteXML = (Element) nl.item(i);
                        // context must be an Activity here, because it is cast for
                        // ProcesadorXMLCliente; each customer element becomes one Cliente, in
                        // document order.
                        Cliente cliente = ProcesadorXMLCliente.procesarXMLCliente((Activity) context, clienteXML, "");
                        clientes.add(cliente);
                    }

                    // A response with no customer elements is reported as success with an empty
                    // list.
                    callBackObtencionClientes.procesarRespuestaOK(clientes);

                } catch (IOException | SAXException | ParserConfigurationException ex) {
                    callBackObtencionClientes.procesarError();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Get customer's information by its ID
     * @param context
     * @param iProcesable
     * @param pedido
     * @param idCliente
     */
    public static void obtenerClienteById(Context context, IPedidoProcesable iProcesable, Pedido pedido, int idCliente) {

        String urlCustomer = BuilderUrlsClientePrestashop.construirURLClientePorId(idCliente);
        // The request is tagged with the group "pedidos", which lets the callback below count how
        // many customer lookups for orders are still outstanding.
        Ion.with(context).load(urlCustomer).basicAuthentication(Common.apiKey, Common.apiKey).group("pedidos").asString().withResponse().setCallback((e, result) -> {

            if (result == null || result.getHeaders().code() != 200) {

                iProcesable.procesarErrorAlObtenerPedidos();
            } else {

                try (InputStream inputStream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8))) {

                    NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getElementsByTagName("customer");

                    if(nl.getLength() > 0) {

                        Element clienteXML = (Element) nl.item(0);
                        Cliente cliente = ProcesadorXMLCliente.procesarXMLCliente((Activity) context, clienteXML, "");
                        // Each response adds its order and customer through insertarNuevoPedido,
                        // regardless of the order in which responses arrive.
                        iProcesable.insertarNuevoPedido(pedido, cliente);

                        // Only the response that finds no other "pedidos" request pending triggers
                        // procesarPedidos; e.g. with three orders, the first two responses only
                        // insert and the last one also processes.
                        if (Ion.getDefault(context).getPendingRequestCount("pedidos") == 0)
                            iProcesable.procesarPedidos();
                    }

                } catch (IOException | SAXException | ParserConfigurationException ex) {
                    iProcesable.procesarErrorAlObtenerPedidos();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     *  Get all customer's addresses
     * @param idCliente
     * @param activity
     * @param callback
     */
    public static void obtenerDireccionesCliente(int idCliente, Activity activity, IObtenerDireccionesCallback callback) {

        String urlAddresses = BuilderUrlsDireccionPrestashop.construirURLDireccionesCliente(String.valueOf(idCliente));
        // The application context is used for the request, while activity is still passed to the
        // Direccion lookups below.
        Ion.with(activity.getApplicationContext()).load(urlAddresses).basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim()).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                try {

                    // A null result from a failed request throws here and is reported as
                    // callbackObtenerDireccionesKO.
                    ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = factory.newDocumentBuilder();
                    Document doc = docBuilder.parse(stream);

                    NodeList nl = doc.getElementsByTagName("address");
                    List<Direccion> direcciones = new ArrayList<>();

                    if (nl.getLength() > 0) {

                        for (int i = 0; i < nl.getLength(); i++) {

                            Node nNode = nl.item(i);

                            Direccion direccion = new Direccion();
                            Element eElement = (Element) nNode;

                            // Every address must contain all of these tags with numeric id,
                            // id_country and id_state; one missing tag or non-numeric value throws
                            // and fails the whole list, not just that address.
                            direccion.setId(Integer.parseInt(eElement.getElementsByTagName("id").item(0).getTextContent()));
                            direccion.setFirstname(eElement.getElementsByTagName("firstname").item(0).getTextContent());
                            direccion.setLastname(eElement.getElementsByTagName("lastname").item(0).getTextContent());
                            direccion.setIdCountry(Integer.parseInt(eElement.getElementsByTagName("id_country").item(0).getTextContent()));
                            direccion.setIdState(Integer.parseInt(eElement.getElementsByTagName("id_state").item(0).getTextContent()));
                            direccion.setCalle(eElement.getElementsByTagName("address1").item(0).getTextContent());
                            direccion.setCity(eElement.getElementsByTagName("city").item(0).getTextContent());
                            direccion.setDni(eElement.getElementsByTagName("dni").item(0).getTextContent());
                            direccion.setPostcode(eElement.getElementsByTagName("postcode").item(0).getTextContent());
                            direccion.setPhone(eElement.getElementsByTagName("phone").item(0).getTextContent());
                            // GET COUNTRY'S ZONE
                            if (direccion.getIdState() == 0)
                                direccion.obtenerZonaPorPais(direccion.getIdCountry(), activity);
                            else
                                direccion.obtenerZonaPorProvincia(direccion.getIdState(), activity);
                            // GET THE COUNTRY'S NAME
                            direccion.obtenerNombrePais(direccion.getIdCountry(), activity);

                            direcciones.add(direccion);
                        }
                    }

                    // A customer with no addresses gets callbackObtenerDireccionesOK with an empty
                    // list.
                    callback.callbackObtenerDireccionesOK(direcciones);

                } catch (Exception ex) {
                    callback.callbackObtenerDireccionesKO();
                }
            }
        });
    }

    /**
     * Creates the customer and uploads it to Prestashop.
     *
     * @param jsonObject
     * @param context
     * @param iCreacionClienteCallback
     */
    public static void crearCliente(JsonObject jsonObject, Activity context, ICreacionClienteCallback iCreacionClienteCallback) {

        // This call uses the Common.token Authorization header instead of basic auth with apiKey.
        // On status 200, the body must be the new customer id: an integer, blanks around it aside.
        Ion.with(context.getApplicationContext()).load(Common.urlCreateCustomer).setHeader("Authorization", Common.token).setJsonObjectBody(jsonObject).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {

                // The pattern \d{1,9} caps the id at 999,999,999, below Integer.MAX_VALUE, so
                // parseInt cannot overflow. For example " 42\n" trims to 42, "0012" gives 12, and
                // "", "-5" or an error message go to callbackCreacionClienteKO.
                if (result != null && result.getHeaders().code() == 200 && result.getResult().trim().matches("\\d{1,9}"))  {

                    int idCustomerCreated = Integer.parseInt(result.getResult().trim());
                    iCreacionClienteCallback.callbackCreacionClienteOK(idCustomerCreated);
                } else
                    iCreacionClienteCallback.callbackCreacionClienteKO();
            }
        });
    }

    /**
     * get data related to prices displaying of the group customer that the user that logged in belongs to.
     *
     * @param context
     * @param idGrupoCliente
     * @param callBackModoVisualizacionPrecios
     */
    public static void obtenerModoVisualizacionPrecios(Context context, String idGrupoCliente, CallBackModoVisualizacionPrecios callBackModoVisualizacionPrecios) {

        String urlGetGroupCustomer = BuilderUrlsClientePrestashop.construirURLGrupoCliente(idGrupoCliente);
        Ion.with(context).load(urlGetGroupCustomer).basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim()).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {

            @Override
            public void onCompleted(Exception e, Response<String> result) {

                if (result != null && result.getHeaders().code() == 200) {

                    try {

                        ByteArrayInputStream stream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(stream);

                        // Each field comes from the first element with that tag anywhere in the
                        // document; a missing tag makes item(0) null and ends in respuestaKO
                        // through the NullPointerException branch.
                        String nombre = doc.getElementsByTagName("name").item(0).getTextContent();
                        String reduccion = doc.getElementsByTagName("reduction").item(0).getTextContent();
                        String tipoModoVisualizacionPrecios = doc.getElementsByTagName("price_display_method").item(0).getTextContent();
                        String muestraPrecios = doc.getElementsByTagName("show_prices").item(0).getTextContent();

                        // idGrupoCliente must parse as an int and reduction as a float, else
                        // NumberFormatException leads to respuestaKO. show_prices is true only for
                        // "1", so "0" or any other text means prices are hidden.
                        GrupoCliente grupoCliente = new GrupoCliente(Integer.parseInt(idGrupoCliente), nombre, Float.parseFloat(reduccion),
                                GrupoCliente.getTipoModoVisualizacionPrecios(Integer.parseInt(tipoModoVisualizacionPrecios)), "1".equalsIgnoreCase(muestraPrecios));
                        callBackModoVisualizacionPrecios.respuestaOK(grupoCliente);

                    } catch (ParserConfigurationException | IOException | SAXException | NullPointerException | NumberFormatException ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        callBackModoVisualizacionPrecios.respuestaKO();
                    }
                } else
                    callBackModoVisualizacionPrecios.respuestaKO();
            }
        });
    }
}
