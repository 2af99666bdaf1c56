/*
 * Stand-in for the middleware web panel that configures the shop instance (header Authorization
 * with the app's token): the instance check and parameters, menu links, hidden features, legal
 * conditions, company parameters and bank details, and the calls that create or change data in
 * the shop (customer, address, cart, order, order state), which write into the same records that
 * the shop's web service reads. Also the logo and banner images.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

import stubs.ServidorStandIn.Peticion;
import stubs.ServidorStandIn.Respuesta;

final class Middleware {

    private final Registros registros;
    private final Catalogo catalogo;

    Middleware(Registros registros) {
        this.registros = registros;
        this.catalogo = new Catalogo(registros);
    }

    Respuesta atender(Peticion p) {
        if (p.ruta.startsWith("/imagenes/")) {
            return Respuesta.imagen(Imagenes.png(p.ruta.contains("banners") ? 0xFF9800 : 0x3F51B5));
        }
        JsonObject mw = registros.middleware();
        if (!mw.get("token").getAsString().equals(p.cabecera("Authorization"))) {
            return Respuesta.texto(401, "Unauthorized");
        }
        String ruta = p.ruta.substring("/api/".length());
        String idEmpresa = ruta.substring(ruta.lastIndexOf('/') + 1);
        // Las consultas de una empresa terminan en su id: "tienda/enlaces-menu/1".
        switch (idEmpresa.matches("\\d+") ? ruta.substring(0, ruta.length() - idEmpresa.length()) : ruta) {
            case "tienda/existe": {
                JsonObject instancia = instancia(p.formulario().get("email"));
                return Respuesta.texto(200, String.valueOf(instancia != null && instancia.get("activa").getAsBoolean()));
            }
            case "tienda/parametros": {
                JsonObject instancia = instancia(p.formulario().get("email"));
                JsonArray parametros = new JsonArray();
                if (instancia != null) parametros.add(instancia.get("parametros"));
                return Respuesta.json(200, parametros.toString());
            }
            case "tienda/enlaces-menu/":
                return porEmpresa(mw, "enlacesMenu", idEmpresa, "[]");
            case "tienda/caracteristicas-ocultas/":
                return porEmpresa(mw, "caracteristicasOcultas", idEmpresa, "[]");
            case "tienda/condiciones-registro/":
                return porEmpresa(mw, "condicionesRegistro", idEmpresa, "[]");
            case "tienda/observaciones-extra/":
                return porEmpresa(mw, "observacionesExtra", idEmpresa, "{}");
            case "empresa/parametros":
                return Respuesta.json(200, mw.get("parametrosEmpresa").toString());
            case "empresa/datos-bancarios": {
                JsonObject respuesta = new JsonObject();
                JsonElement datos = mw.getAsJsonObject("datosBancarios").get(p.formulario().getOrDefault("idEmpresa", ""));
                respuesta.addProperty("datosBancarios", datos == null ? "" : datos.getAsString());
                return Respuesta.json(200, respuesta.toString());
            }
            case "clientes/crear":
                return Respuesta.texto(200, String.valueOf(crearCliente(json(p))));
            case "direcciones/crear":
                return Respuesta.texto(200, String.valueOf(crearDireccion(json(p))));
            case "direcciones/actualizar":
                return actualizarDireccion(json(p));
            case "carritos/crear":
                return Respuesta.texto(200, String.valueOf(registros.insertar("carts", json(p)).get("id").getAsInt()));
            case "pedidos/crear":
                return Respuesta.texto(200, String.valueOf(crearPedido(json(p))));
            case "pedidos/guardar":
            case "pedidos/cancelar":
                return cambiarEstadoPedido(json(p));
            default:
                return Respuesta.texto(404, "No encontrado");
        }
    }

    private JsonObject instancia(String email) {
        for (JsonElement i : registros.middleware().getAsJsonArray("instancias")) {
            if (i.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) return i.getAsJsonObject();
        }
        return null;
    }

    private static Respuesta porEmpresa(JsonObject mw, String clave, String idEmpresa, String vacio) {
        JsonElement datos = mw.getAsJsonObject(clave).get(idEmpresa);
        return Respuesta.json(200, datos == null ? vacio : datos.toString());
    }

    private static JsonObject json(Peticion p) {
        return new Gson().fromJson(p.cuerpo, JsonObject.class);
    }

    /** Un cliente activo de la tienda en el grupo dado; devuelve su id. */
    private int crearCliente(JsonObject datos) {
        int grupo = Integer.parseInt(datos.get("idGrupoCliente").getAsString());
        JsonObject cliente = new JsonObject();
        cliente.addProperty("id_default_group", grupo);
        cliente.addProperty("id_lang", 1);
        cliente.addProperty("firstname", datos.get("name").getAsString());
        cliente.addProperty("lastname", datos.get("apellido").getAsString());
        cliente.addProperty("email", datos.get("email").getAsString());
        cliente.addProperty("passwd", datos.get("password").getAsString());
        cliente.addProperty("active", 1);
        cliente.addProperty("date_add", TiendaApi.ahora());
        JsonObject asociaciones = new JsonObject();
        JsonArray grupos = new JsonArray();
        JsonObject g = new JsonObject();
        g.addProperty("id", grupo);
        grupos.add(g);
        asociaciones.add("groups", grupos);
        cliente.add("associations", asociaciones);
        return registros.insertar("customers", cliente).get("id").getAsInt();
    }

    /** Una dirección del cliente (y su tipo "invoice" si es la de facturación única); devuelve su id. */
    private int crearDireccion(JsonObject datos) {
        JsonObject direccion = new JsonObject();
        direccion.addProperty("id_customer", Integer.parseInt(datos.get("idCustomer").getAsString()));
        copiarDatosDireccion(datos, direccion);
        direccion.addProperty("deleted", 0);
        int id = registros.insertar("addresses", direccion).get("id").getAsInt();
        if (datos.has("invoice") && datos.get("invoice").getAsBoolean()) {
            JsonObject tipo = new JsonObject();
            tipo.addProperty("id_address", id);
            tipo.addProperty("type", "invoice");
            registros.insertar("address_type", tipo);
        }
        return id;
    }

    private Respuesta actualizarDireccion(JsonObject datos) {
        JsonObject direccion = registros.porId("addresses", Integer.parseInt(datos.get("idAddress").getAsString()));
        if (direccion == null) return Respuesta.texto(404, "No existe la dirección");
        copiarDatosDireccion(datos, direccion);
        return Respuesta.texto(200, String.valueOf(direccion.get("id").getAsInt()));
    }

    private static void copiarDatosDireccion(JsonObject datos, JsonObject direccion) {
        direccion.addProperty("id_country", Integer.parseInt(datos.get("country").getAsString()));
        direccion.addProperty("id_state", Integer.parseInt(datos.get("state").getAsString()));
        direccion.addProperty("firstname", datos.get("firstname").getAsString());
        direccion.addProperty("lastname", datos.get("lastname").getAsString());
        direccion.addProperty("company", datos.has("company") ? datos.get("company").getAsString() : "");
        direccion.addProperty("address1", datos.get("direccion").getAsString());
        direccion.addProperty("postcode", datos.get("cp").getAsString());
        direccion.addProperty("city", datos.get("city").getAsString());
        direccion.addProperty("phone", datos.get("phone").getAsString());
        if (datos.has("dni") || !direccion.has("dni")) {
            direccion.addProperty("dni", datos.has("dni") ? datos.get("dni").getAsString() : "");
        }
    }

    /**
     * El pedido del carrito: sus líneas con los precios que envía la app, el envío y los impuestos
     * de la dirección de entrega, el total pagado, el estado y los mensajes; resta el stock vendido.
     * Devuelve su id.
     */
    private int crearPedido(JsonObject datos) {
        JsonObject entrega = registros.porId("addresses", Integer.parseInt(datos.get("idAddress").getAsString()));
        int pais = entrega.get("id_country").getAsInt();
        int provincia = entrega.get("id_state").getAsInt();
        JsonArray filas = new JsonArray();
        float productos = 0, impuestosProductos = 0;
        int i = 0;
        for (JsonElement e : datos.getAsJsonArray("pedido")) {
            JsonObject linea = e.getAsJsonObject();
            JsonObject producto = registros.porId("products", linea.get("id" + i).getAsInt());
            int combinacion = linea.get("product_attr" + i).getAsInt();
            int cantidad = linea.get("quantity" + i).getAsInt();
            float precio = linea.get("price" + i).getAsFloat();
            float tasa = catalogo.tasa(producto.get("id_tax_rules_group").getAsInt(), pais, provincia);
            JsonObject fila = new JsonObject();
            fila.addProperty("id", i + 1);
            fila.addProperty("product_id", producto.get("id").getAsInt());
            fila.addProperty("product_attribute_id", combinacion);
            fila.addProperty("product_quantity", cantidad);
            fila.addProperty("product_name", producto.get("name").getAsString());
            fila.addProperty("product_reference", producto.get("reference").getAsString());
            fila.addProperty("product_price", importe(precio));
            fila.addProperty("unit_price_tax_incl", importe(precio * (1 + tasa / 100f)));
            fila.addProperty("unit_price_tax_excl", importe(precio));
            filas.add(fila);
            productos += precio * cantidad;
            impuestosProductos += precio * cantidad * tasa / 100f;
            restarStock(producto, combinacion, cantidad);
            i++;
        }
        JsonObject transportista = registros.porId("carriers", Integer.parseInt(datos.get("idCarrier").getAsString()));
        boolean envioGratis = transportista.has("free_above") && productos >= transportista.get("free_above").getAsFloat();
        if (datos.has("descuentos")) {
            for (JsonElement d : datos.getAsJsonArray("descuentos")) {
                for (Map.Entry<String, JsonElement> regla : d.getAsJsonObject().entrySet()) {
                    envioGratis |= registros.porId("cart_rules", regla.getValue().getAsInt()).get("free_shipping").getAsInt() == 1;
                }
            }
        }
        float envio = envioGratis ? 0 : transportista.get("price").getAsFloat();
        float impuestosEnvio = envio * catalogo.tasa(transportista.get("id_tax_rules_group").getAsInt(), pais, provincia) / 100f;
        float pagado = datos.get("totalPaid").getAsFloat();

        JsonObject pedido = new JsonObject();
        pedido.addProperty("reference", "");
        pedido.addProperty("id_customer", datos.get("idCustomer").getAsInt());
        pedido.addProperty("id_cart", datos.get("idCart").getAsInt());
        pedido.addProperty("id_address_delivery", entrega.get("id").getAsInt());
        pedido.addProperty("id_address_invoice", Integer.parseInt(datos.get("idAddressInvoice").getAsString()));
        pedido.addProperty("id_currency", Integer.parseInt(datos.get("idCurrency").getAsString()));
        pedido.addProperty("id_lang", Integer.parseInt(datos.get("idLang").getAsString()));
        pedido.addProperty("id_carrier", transportista.get("id").getAsInt());
        pedido.addProperty("current_state", Integer.parseInt(datos.get("idCurrentState").getAsString()));
        pedido.addProperty("payment", datos.get("payment").getAsString());
        pedido.addProperty("module", datos.get("module").getAsString());
        pedido.addProperty("date_add", TiendaApi.ahora());
        pedido.addProperty("total_products", importe(productos));
        pedido.addProperty("total_discounts", importe(Math.max(0, productos + impuestosProductos + envio + impuestosEnvio - pagado)));
        pedido.addProperty("total_shipping_tax_excl", importe(envio));
        pedido.addProperty("total_paid", importe(pagado));
        pedido.addProperty("total_paid_tax_incl", importe(pagado));
        pedido.addProperty("total_paid_tax_excl", importe(pagado - impuestosProductos - impuestosEnvio));
        JsonObject asociaciones = new JsonObject();
        asociaciones.add("order_rows", filas);
        pedido.add("associations", asociaciones);
        JsonObject guardado = registros.insertar("orders", pedido);
        int id = guardado.get("id").getAsInt();
        guardado.addProperty("reference", referencia(id));
        for (String campo : new String[]{"obsPedido", "message"}) {
            if (datos.has(campo)) {
                JsonObject mensaje = new JsonObject();
                mensaje.addProperty("id_order", id);
                mensaje.addProperty("id_customer", datos.get("idCustomer").getAsInt());
                mensaje.addProperty("message", datos.get(campo).getAsString());
                mensaje.addProperty("private", 0);
                mensaje.addProperty("date_add", TiendaApi.ahora());
                registros.insertar("messages", mensaje);
            }
        }
        return id;
    }

    private void restarStock(JsonObject producto, int idCombinacion, int cantidad) {
        JsonObject fila = producto;
        for (JsonElement c : producto.getAsJsonArray("combinations")) {
            if (c.getAsJsonObject().get("id").getAsInt() == idCombinacion) fila = c.getAsJsonObject();
        }
        fila.addProperty("quantity", fila.get("quantity").getAsInt() - cantidad);
    }

    private Respuesta cambiarEstadoPedido(JsonObject datos) {
        JsonObject pedido = registros.porId("orders", datos.get("idOrder").getAsInt());
        if (pedido == null || registros.porId("order_states", datos.get("nuevoEstado").getAsInt()) == null) {
            return Respuesta.texto(400, "Pedido o estado desconocido");
        }
        pedido.addProperty("current_state", datos.get("nuevoEstado").getAsInt());
        return Respuesta.texto(200, "OK");
    }

    /** Nueve letras, como las referencias de la tienda: 12 da "AAAAAAABC". */
    private static String referencia(int id) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.format(Locale.ROOT, "%09d", id).toCharArray()) sb.append((char) ('A' + (c - '0')));
        return sb.toString();
    }

    private static String importe(float valor) {
        return String.format(Locale.ROOT, "%.6f", valor);
    }
}
