package com.app.sdi.prestashopapp.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.HomeActivity;
import com.app.sdi.prestashopapp.activities.ListadoClientesActivity;
import com.app.sdi.prestashopapp.activities.LoginUsuarioActivity;
import com.app.sdi.prestashopapp.interfaces.CallBackModoVisualizacionPrecios;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.ILoginUsuarioCallback;
import com.app.sdi.prestashopapp.interfaces.IObtenerDireccionesCallback;
import com.app.sdi.prestashopapp.interfaces.IProductosFavoritosCallback;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.producto.ProductoFavorito;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.Empleado;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.models.usuario.ProcesadorXMLCliente;
import com.app.sdi.prestashopapp.models.usuario.Usuario;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsEmpleadosPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Clases de ayuda para la gestión de los diferentes tipos de login (Cliente/Empleado).
 */
public class LoginHelper {
    /* ############### VARIABLES ############### */
    private static Activity activity;
    private static Element elementCustomer;
    private static Element elementEmployee;
    private static String password;
    private static ILoginUsuarioCallback callback;

    /**
     * Método que permite establecer el contexto de las clases de ayuda.
     * @param activity Contexto a establecer.
     */
    public static void setActivity(Activity activity) {
        LoginHelper.activity = activity;
    }

    /**
     * Método de conveniencia para realizar el login como cliente una vez cargada toda su información.
     * @param act Contexto de la clase LoginUsuarioActivity.
     */
    public static void loginComoCliente(Activity act) {
        loginCliente(act, elementCustomer, password, callback);
    }

    /**
     * Método de conveniencia para realizar el login como empleado una vez cargada toda su información.
     */
    public static void loginComoEmpleado() {
        loginEmpleado(elementEmployee, password, callback);
    }

    /**
     * Método que permite realizar el login como cliente.
     * @param act Contexto de la clase LoginUsuarioActivity.
     * @param elementCliente Elemento de tipo <customer></customer> del XML obtenido a través de la Web Service.
     * @param pass Contraseña introducida por el cliente en la pantalla de inicio de sesión.
     * @param callback Interfaz con los callbacks a implementar por los clientes.
     */
    public static void loginCliente(Activity act, Element elementCliente, String pass,
                                    ILoginUsuarioCallback callback) {
        Common.clienteSeleccionado = ProcesadorXMLCliente.procesarXMLCliente(act, elementCliente, pass);
        callback.loginClienteOK(Common.clienteSeleccionado);
    }

    /**
     * Método que permite realizar el login como empleado.
     * @param elementEmpleado Elemento de tipo <employee></employee> del XML obtenido a través de la Web Service.
     * @param pass Contraseña introducida por el empleado en la pantalla de inicio de sesión.
     * @param callback Interfaz con los callbacks a implementar por los clientes.
     */
    public static void loginEmpleado(Element elementEmpleado, String pass,
                                     ILoginUsuarioCallback callback) {
        String nombre = elementEmpleado.getElementsByTagName("firstname").item(0).getTextContent();
        String apellidos = elementEmpleado.getElementsByTagName("lastname").item(0).getTextContent();
        String email = elementEmpleado.getElementsByTagName("email").item(0).getTextContent();
        String id = elementEmpleado.getElementsByTagName("id").item(0).getTextContent();
        String idIdioma = elementEmpleado.getElementsByTagName("id_lang").item(0).getTextContent();
        String idPerfil = elementEmpleado.getElementsByTagName("id_profile").item(0).getTextContent();

        Common.empleadoSeleccionado = new Empleado.EmpleadoBuilder()
                .setNombre(nombre)
                .setApellidos(apellidos)
                .setEmail(email)
                .setPassword(pass)
                .setId(Integer.parseInt(id))
                .setIdIdioma(idIdioma)
                .setIdTipoEmpleado(Integer.parseInt(idPerfil))
                .crearEmpleado();
        callback.loginEmpleadoOK(Common.empleadoSeleccionado);
    }

    /**
     * Método que guarda en SharedPreferences los datos correspondientes al login de un Usuario.
     * @param sp SharedPreferences donde guardar los campos.
     * @param usuario Objeto POJO de Usuario.
     */
    public static void guardarPreferenciasLogin(SharedPreferences sp, Usuario usuario) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("loginCorrecto", true);
        editor.putString("emailCliente", usuario.getEmail());
        editor.putString("passCliente", usuario.getPassword());
        editor.apply();
    }

    /**
     * Método que permite gestionar el inicio de sesión como cliente. Para ello realizará 3 peticiones externas:
     * 1.- Sirven para obtener el modo de visualización de precios de un cliente (Con/Sin impuestos).
     * 2.- Para la obtención de las direcciones de los clientes que se asocien con el mismo (De facturación/entrega).
     * 3.- Para la obtención de los productos marcados como favoritos por el cliente.
     * @param sp Objeto SharedPreferences donde guardar los datos.
     * @param cliente Objeto POJO con los datos del cliente obtenidos tras el inicio de sesión.
     */
    public static void gestionarLoginCorrectoCliente(SharedPreferences sp, Cliente cliente) {
        guardarPreferenciasLogin(sp, cliente);

        /* LLamada externa para la obtención del modo de visualización de precios con o sin impuestos. */
        ClienteRepository.obtenerModoVisualizacionPrecios(LoginHelper.activity,
                String.valueOf(cliente.getIdGroupDefault()),
                new CallBackModoVisualizacionPrecios() {
                    @Override
                    public void respuestaOK(GrupoCliente grupoCliente) {
                        cliente.setGrupoCliente(grupoCliente);
                        ClienteRepository.obtenerDireccionesCliente(cliente.getId(), LoginHelper.activity, new IObtenerDireccionesCallback() {
                            @Override
                            public void callbackObtenerDireccionesOK(List<Direccion> listaDirecciones) {
                                cliente.setDirecciones(listaDirecciones);
                                ProductoRepository.obtenerProductosFavoritos(LoginHelper.activity, new IProductosFavoritosCallback() {
                                    @Override
                                    public void callbackOK(List<ProductoFavorito> listaFavoritos) {
                                        cliente.setProductosFavoritos(listaFavoritos);
                                        Intent intent = new Intent(LoginHelper.activity, HomeActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        LoginHelper.activity.startActivity(intent);
                                    }

                                    @Override
                                    public void callbackKO() {
                                        ((LoginUsuarioActivity)activity).gestionarLoginIncorrecto();
                                    }
                                });
                            }

                            @Override
                            public void callbackObtenerDireccionesKO() {
                                ((LoginUsuarioActivity)activity).gestionarLoginIncorrecto();
                            }
                        });
                    }

                    @Override
                    public void respuestaKO() {
                        ((LoginUsuarioActivity)activity).gestionarLoginIncorrecto();
                    }
                });
    }

    /**
     * Método que gestionará el inicio de sesión como empleado. Realizará dos peticiones, una para la obtención
     * del código de vale descuento a asociar con sus pedidos y otra para la obtención de diferentes parámetros de
     * la instancia de Empresa en Symfony.
     * @param sp Objeto SharedPreferences donde guardar los datos.
     * @param empleado Objeto POJO con los datos del empleado obtenidos tras el inicio de sesión.
     */
    public static void gestionarLoginCorrectoEmpleado(SharedPreferences sp, Empleado empleado) {
        guardarPreferenciasLogin(sp, empleado);

        String urlObtenerValeDescuento = BuilderUrlsEmpleadosPrestashop.construirURLValeDescuento(empleado.getEmail());
        Ion.with(activity)
                .load(urlObtenerValeDescuento)
                .asString()
                .setCallback((e, result) -> {
                    if (e == null) {
                        try (InputStream is = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8))) {
                            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            Document doc = builder.parse(is);
                            NodeList listaValesDescuento = doc.getElementsByTagName("cart_rules");
                            if (listaValesDescuento.getLength() > 0) {
                                Element elementListaVales = (Element) listaValesDescuento.item(0);
                                NodeList listaCodigosValesDescuento = elementListaVales.getElementsByTagName("code");
                                if (listaCodigosValesDescuento.getLength() > 0) {
                                    String codigoValeDescuento = listaCodigosValesDescuento.item(0).getTextContent().split("/")[0];
                                    codigoValeDescuento = String.format("_R%s", codigoValeDescuento);
                                    empleado.setCodigoReferenciaPedidos(codigoValeDescuento);
                                }
                            }
                        } catch (IOException | SAXException | ParserConfigurationException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                    obtenerParametrosInstanciaEmpresa(sp, empleado);
                });
    }

    /**
     * Método que obtiene los siguientes datos de la instancia de Empresa de Symfony:
     * <ul>
     *     <li>Identificador.</li>
     *     <li>Identificador del grupo de clientes con condiciones negociadas.</li>
     *     <li>Estado devuelto por el pedido cuando es pendiente de pago.</li>
     *     <li>Estado devuelto por el pedido cuando está confirmado.</li>
     *     <li>Estado devuelto por el pedido cuando está cancelado.</li>
     * </ul>
     * @param sp Objeto SharedPreferences donde guardar los parámetros obtenidos.
     */
    private static void obtenerParametrosInstanciaEmpresa(SharedPreferences sp, Empleado empleado) {
        Ion.with(activity)
                .load(Common.urlParametrosEmpresa)
                .setHeader("Authorization", Common.token)
                .setBodyParameter("cif", "")
                .setBodyParameter("nserie", "")
                .asString()
                .withResponse()
                .setCallback((exception, response) -> {
                    // Only the parameters of a 200 answer, once saved, lead on to the customer
                    // list. A failed request, any other status or unreadable parameters offer the
                    // retry instead.
                    if (response != null && response.getHeaders().code() == 200) {
                        try {
                            String datosEmpresa = response.getResult();
                            guardarParametrosInstanciaEmpresa(sp, datosEmpresa);
                            Intent intent = new Intent(LoginHelper.activity, ListadoClientesActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            LoginHelper.activity.startActivity(intent);
                            return;
                        } catch (JSONException ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                    DialogUtils.crearAlertDialogGenericoAceptarCancelar(LoginHelper.activity,
                            LoginHelper.activity.getString(R.string.error_obtener_parametros_tienda_symfony),
                            new IDialogAceptarCancelarCallBack() {
                                @Override
                                public void aceptarDialog() {
                                    gestionarLoginCorrectoEmpleado(sp, empleado);
                                }

                                @Override
                                public void cancelarDialog() {
                                    LoginHelper.activity.finish();
                                }
                            });
                });
    }

    /**
     * Método para simplificar el paso de parámetros esenciales del login.
     * @param elementCustomer Elemento Customer
     * @param elementEmployee Elemento Employee
     * @param password Contraseña de login
     * @param callback Interfaz con los callbacks a implementar por los clientes.
     */
    public static void registrarDatosLogin(Element elementCustomer, Element elementEmployee, String password,
                                           ILoginUsuarioCallback callback) {
        LoginHelper.elementCustomer = elementCustomer;
        LoginHelper.elementEmployee = elementEmployee;
        LoginHelper.password = password;
        LoginHelper.callback = callback;
    }

    /**
     * Método que guarda en SharedPreferences los datos obtenidos tras el inicio de sesión de un empleado y
     * la obtención de los parámetros propios de Symfony.
     * @param sp SharedPreferences donde guardar los datos obtenidos.
     * @param datosEmpresa JSON propio de Symfony con los parámetros de instancia de Empresa necesarios para la app.
     * @throws JSONException Excepción lanzada en caso de que el JSON no sea válido o no exista alguna key del mapa.
     */
    private static void guardarParametrosInstanciaEmpresa(SharedPreferences sp, String datosEmpresa) throws JSONException {
        JSONObject jsonEmpresa = (new JSONArray(datosEmpresa)).getJSONObject(0);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("idEmpresaRepresentantes", jsonEmpresa.getInt("id"));
        editor.putInt("idEstadoPedidoPendiente", jsonEmpresa.getInt("idEstadoPedidoPendiente"));
        editor.putInt("idEstadoPedidoConfirmado", jsonEmpresa.getInt("idEstadoPedidoConfirmado"));
        editor.putInt("idEstadoPedidoCancelado", jsonEmpresa.getInt("idEstadoPedidoCancelado"));
        editor.putInt("idGrupoCondicionesNegociadas", jsonEmpresa.getInt("idGrupoCondicionesNegociadas"));
        editor.apply();
    }

}
