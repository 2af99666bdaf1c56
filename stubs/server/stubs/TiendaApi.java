/*
 * Stand-in for the shop's XML web service (<url de la tienda>/api/, HTTP Basic with the web
 * service key, or ws_key) and for the shop's own web pages and images, over the records of
 * Registros. The standard resources answer with the query rules of the service; the shop's custom
 * resources (customer_app, employee_app, product_ps, faceted, quantitylimit, habituales_app,
 * get_carriers, estimated_delivery, payment_modules, codfee) are computed from the same records.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import stubs.ServidorStandIn.Peticion;
import stubs.ServidorStandIn.Respuesta;

final class TiendaApi {

    private static final String API = "/tienda/api/";

    private final Registros registros;
    private final Catalogo catalogo;

    TiendaApi(Registros registros) {
        this.registros = registros;
        this.catalogo = new Catalogo(registros);
    }

    Respuesta atender(Peticion p) throws Exception {
        if (p.ruta.equals("/tienda/img/p/es-default-large_default.jpg")) {
            // The .jpg path answers with a flat-colour PNG and an image/png type rather than the
            // shop's stored picture.
            return Respuesta.imagen(Imagenes.png(0xBDBDBD));
        }
        if (!p.ruta.startsWith(API)) {
            return Paginas.atender(p);
        }
        if (!autorizado(p)) {
            // No WWW-Authenticate header goes with this 401, while the shop's web service sends a
            // Basic challenge.
            return Respuesta.texto(401, "Unauthorized");
        }
        String[] partes = p.ruta.substring(API.length()).split("/");
        String recurso = partes[0];
        switch (recurso) {
            case "customer_app":
                return loginCliente(p);
            case "employee_app":
                return loginEmpleado(p);
            case "product_ps":
                return Respuesta.xml(200, catalogo.productos(p.parametros));
            case "stock_availables":
                return Respuesta.xml(200, catalogo.stock(p.parametros));
            case "quantitylimit":
                return Respuesta.xml(200, catalogo.limitesCantidades(Integer.parseInt(p.parametros.get("id_product"))));
            case "faceted":
                return Respuesta.json(200, catalogo.facetas(Integer.parseInt(p.parametros.get("id_category"))));
            case "images":
                // With an image id in the path, a generated flat-colour PNG is returned instead of
                // the stored image file, and its colour depends on that id alone.
                return partes.length > 3 ? Respuesta.imagen(Imagenes.png(Integer.parseInt(partes[3]) * 0x2F4F1B & 0xFFFFFF))
                        : Respuesta.xml(200, catalogo.imagenesProducto(Integer.parseInt(partes[2])));
            case "categories":
                return Respuesta.xml(200, catalogo.categorias(p.parametros));
            case "habituales_app":
                return favoritos(p, partes);
            case "get_carriers":
                return Respuesta.xml(200, transportistas(p.cuerpo));
            case "estimated_delivery":
                return Respuesta.xml(200, fechaEntrega(p.parametros));
            case "payment_modules":
                return Respuesta.xml(200, modulosPago(p.parametros));
            case "codfee":
                return Respuesta.xml(200, comisionContrareembolso());
            default:
                // Standard resources ignore both the method and any id after the resource name:
                // POST, PUT and DELETE, and a path such as customers/5, all give the filtered
                // list, where the shop's service writes, deletes or returns that one record.
                return consultar(recurso, p.parametros);
        }
    }

    private boolean autorizado(Peticion p) {
        // Only the key of the first configured instance is accepted, and no per-resource or
        // per-method permission is checked, unlike the shop's service, which checks each key's
        // permissions.
        String clave = registros.middleware().getAsJsonArray("instancias").get(0).getAsJsonObject()
                .getAsJsonObject("parametros").get("clavews").getAsString();
        if (clave.equals(p.parametros.get("ws_key"))) return true;
        String auth = p.cabecera("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String usuario = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)[0];
        return usuario.equals(clave);
    }

    /** Un recurso estándar, con sus filtros, orden, límite y campos. */
    private Respuesta consultar(String recurso, Map<String, String> parametros) {
        if (!registros.existe(recurso)) {
            return Respuesta.xml(404, "<prestashop><errors><error><message>Resource of type \"" + recurso + "\" does not exists</message></error></errors></prestashop>");
        }
        for (String clave : parametros.keySet()) {
            // Only these two date filters are rejected; a filter on any other field the resource
            // lacks compares against an empty string instead of giving the shop's 400 error.
            if ((clave.equals("filter[date_add]") || clave.equals("filter[date_upd]")) && !"1".equals(parametros.get("date"))) {
                return Respuesta.xml(400, "<prestashop><errors><error><message>This filter does not exist. Did you mean: \"date\"?</message></error></errors></prestashop>");
            }
        }
        List<JsonObject> filas = Registros.filtrar(registros.tabla(recurso), parametros);
        Registros.ordenar(filas, parametros.get("sort"));
        filas = Registros.limitar(filas, parametros.get("limit"));
        return Respuesta.xml(200, Registros.xml(recurso, filas, parametros.get("display")));
    }

    //region Inicio de sesión

    private Respuesta loginCliente(Peticion p) {
        JsonObject cliente = buscarUsuario("customers", p.parametros);
        StringBuilder sb = new StringBuilder("<prestashop><customers>");
        if (cliente != null) {
            sb.append("<customer>");
            Registros.campos(sb, cliente);
            sb.append("<login_success>{\"estado\":\"true\"}</login_success></customer>");
        }
        return Respuesta.xml(200, sb.append("</customers></prestashop>").toString());
    }

    private Respuesta loginEmpleado(Peticion p) {
        JsonObject empleado = buscarUsuario("employees", p.parametros);
        StringBuilder sb = new StringBuilder("<prestashop><employees>");
        if (empleado != null) {
            sb.append("<employee>");
            Registros.campos(sb, empleado);
            sb.append("<login_success>{\"estado\":\"true\"}</login_success></employee>");
        }
        return Respuesta.xml(200, sb.append("</employees></prestashop>").toString());
    }

    /** El usuario activo con ese e-mail y esa contraseña, o null. */
    private JsonObject buscarUsuario(String tabla, Map<String, String> parametros) {
        for (JsonObject fila : Registros.filtrar(registros.tabla(tabla), parametros)) {
            if (Registros.texto(fila, "passwd").equals(parametros.get("password"))) return fila;
        }
        return null;
    }
    //endregion

    //region Favoritos

    private Respuesta favoritos(Peticion p, String[] partes) throws Exception {
        switch (p.metodo) {
            case "POST": {
                Element habitual = (Element) leerXml(p.cuerpo).getElementsByTagName("habituales_app").item(0);
                JsonObject fila = new JsonObject();
                for (String campo : new String[]{"id_customer", "id_product", "id_product_attribute"}) {
                    fila.addProperty(campo, Integer.parseInt(habitual.getElementsByTagName(campo).item(0).getTextContent().trim()));
                }
                JsonObject nueva = registros.insertar("habituales_app", fila);
                return Respuesta.xml(201, Registros.xml("habituales_app", List.of(nueva), "full"));
            }
            case "DELETE":
                return registros.borrar("habituales_app", Integer.parseInt(partes[1]))
                        ? Respuesta.xml(200, "<prestashop/>") : Respuesta.xml(404, "<prestashop/>");
            default:
                return consultar("habituales_app", p.parametros);
        }
    }
    //endregion

    //region Transportistas, fechas de entrega y pago

    /** Los transportistas de la zona de la dirección de entrega, con su precio para el pedido. */
    private String transportistas(String cuerpo) throws Exception {
        Document doc = leerXml(cuerpo);
        JsonObject direccion = registros.porId("addresses", Integer.parseInt(doc.getElementsByTagName("id_address_delivery").item(0).getTextContent().trim()));
        int zona = catalogo.zona(direccion);
        float totalProductos = 0;
        NodeList productos = doc.getElementsByTagName("product");
        for (int i = 0; i < productos.getLength(); i++) {
            Element producto = (Element) productos.item(i);
            JsonObject fila = registros.porId("products", Integer.parseInt(producto.getElementsByTagName("id").item(0).getTextContent()));
            totalProductos += Float.parseFloat(producto.getElementsByTagName("quantity").item(0).getTextContent()) * fila.get("price").getAsFloat();
        }
        StringBuilder sb = new StringBuilder("<prestashop><carriers>");
        for (JsonObject t : registros.tabla("carriers")) {
            if (!contiene(t.getAsJsonArray("zones"), zona)) continue;
            boolean gratis = t.has("free_above") && totalProductos >= t.get("free_above").getAsFloat();
            float precio = gratis ? 0 : t.get("price").getAsFloat();
            float conImpuestos = precio * (1 + catalogo.tasa(t.get("id_tax_rules_group").getAsInt(), direccion.get("id_country").getAsInt(), direccion.get("id_state").getAsInt()) / 100f);
            sb.append("<carrier><id_carrier>").append(t.get("id").getAsInt()).append("</id_carrier><name>").append(Registros.escapar(t.get("name").getAsString()))
                    .append("</name><delay>").append(Registros.escapar(t.get("delay").getAsString()))
                    .append("</delay><price_tax_exc>").append(String.format(Locale.ROOT, "%.2f", precio))
                    .append("</price_tax_exc><price>").append(String.format(Locale.ROOT, "%.2f", conImpuestos))
                    .append("</price><img>").append(Registros.texto(t, "img")).append("</img></carrier>");
        }
        return sb.append("</carriers></prestashop>").toString();
    }

    /** La fecha de entrega estimada: la de hoy (o la del pedido) más los días del transportista. */
    private String fechaEntrega(Map<String, String> parametros) throws Exception {
        Calendar fecha = Calendar.getInstance();
        JsonObject transportista;
        if (parametros.containsKey("id_order")) {
            JsonObject pedido = registros.porId("orders", Integer.parseInt(parametros.get("id_order")));
            fecha.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(pedido.get("date_add").getAsString()));
            transportista = registros.porId("carriers", pedido.get("id_carrier").getAsInt());
        } else {
            transportista = registros.porId("carriers", Integer.parseInt(parametros.get("id_carrier")));
        }
        String texto = "";
        if (transportista != null) {
            fecha.add(Calendar.DAY_OF_MONTH, transportista.get("delivery_days").getAsInt());
            texto = new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(fecha.getTime());
        }
        return "<prestashop><estimated_delivery><date>" + texto + "</date></estimated_delivery></prestashop>";
    }

    /** Los módulos de pago activos, restringidos por moneda, grupo, país y transportista si se dan. */
    private String modulosPago(Map<String, String> parametros) {
        StringBuilder sb = new StringBuilder("<prestashop><modules>");
        String[][] restricciones = {{"id_currency", "currencies"}, {"id_group", "groups"}, {"id_country", "countries"}, {"id_carrier", "carriers"}};
        for (JsonObject modulo : registros.tabla("payment_modules")) {
            boolean valido = modulo.get("active").getAsInt() == 1;
            for (String[] r : restricciones) {
                String valor = parametros.get(r[0]);
                if (valor != null && !valor.isEmpty() && modulo.has(r[1])) {
                    valido &= contiene(modulo.getAsJsonArray(r[1]), Integer.parseInt(valor));
                }
            }
            if (!valido) continue;
            sb.append("<module><id>").append(modulo.get("id").getAsInt()).append("</id><name>").append(modulo.get("name").getAsString())
                    .append("</name><displayName>").append(Registros.escapar(modulo.get("displayName").getAsString()))
                    .append("</displayName><id_order_state_payment_ok>").append(modulo.get("id_order_state_payment_ok").getAsInt())
                    .append("</id_order_state_payment_ok><id_order_state_payment_ko>").append(modulo.get("id_order_state_payment_ko").getAsInt())
                    .append("</id_order_state_payment_ko></module>");
        }
        return sb.append("</modules></prestashop>").toString();
    }

    private String comisionContrareembolso() {
        JsonObject codfee = registros.tabla("codfee").get(0);
        StringBuilder sb = new StringBuilder("<prestashop><codfee><percentage>").append(codfee.get("percentage").getAsString())
                .append("</percentage><min>").append(codfee.get("min").getAsString()).append("</min>");
        for (JsonElement zona : codfee.getAsJsonArray("zones")) {
            sb.append("<zone>").append(zona.getAsString()).append("</zone>");
        }
        return sb.append("</codfee></prestashop>").toString();
    }
    //endregion

    static boolean contiene(JsonArray lista, int valor) {
        for (JsonElement e : lista) {
            if (e.getAsInt() == valor) return true;
        }
        return false;
    }

    static Document leerXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    static List<Integer> enteros(JsonArray lista) {
        List<Integer> enteros = new ArrayList<>();
        if (lista != null) {
            for (JsonElement e : lista) enteros.add(e.getAsInt());
        }
        return enteros;
    }
}
