/*
 * Stand-in for the catalogue side of the shop's web service: the shop's product resource
 * (product_ps: listing, ids, search, category, facet filters, sort, paging, tax rate for the
 * country), the facets of a category, quantity limits, stock, product images and the category
 * tree, computed from the records of Registros.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Catalogo {

    private final Registros registros;

    Catalogo(Registros registros) {
        this.registros = registros;
    }

    //region Impuestos y zonas

    /** El % de impuestos del grupo de impuestos en el país y provincia (la regla de la provincia, si no la del país). */
    float tasa(int idGrupo, int idPais, int idProvincia) {
        JsonObject regla = null;
        // Only the group, country and province of a rule are matched here; PrestaShop's tax rules
        // also carry postcode ranges and a behaviour for combining several taxes, which this stub
        // never reads.
        for (JsonObject r : registros.tabla("tax_rules")) {
            if (r.get("id_tax_rules_group").getAsInt() != idGrupo || r.get("id_country").getAsInt() != idPais) continue;
            int provincia = r.get("id_state").getAsInt();
            if (provincia == idProvincia) return tasaDe(r);
            if (provincia == 0) regla = r;
        }
        return regla == null ? 0 : tasaDe(regla);
    }

    private float tasaDe(JsonObject regla) {
        JsonObject impuesto = registros.porId("taxes", regla.get("id_tax").getAsInt());
        return impuesto == null ? 0 : impuesto.get("rate").getAsFloat();
    }

    /** La zona de una dirección: la de su provincia, o la de su país. */
    int zona(JsonObject direccion) {
        int provincia = direccion.get("id_state").getAsInt();
        JsonObject fila = provincia != 0 ? registros.porId("states", provincia) : registros.porId("countries", direccion.get("id_country").getAsInt());
        return fila.get("id_zone").getAsInt();
    }
    //endregion

    //region Productos

    String productos(Map<String, String> p) {
        int idPais = entero(p.get("id_country"));
        int idProvincia = entero(p.get("id_state"));
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject producto : registros.tabla("products")) {
            if ("1".equals(p.get("filter[active]")) && producto.get("active").getAsInt() != 1) continue;
            if ("1".equals(p.get("available")) && producto.get("available_for_order").getAsInt() != 1) continue;
            if (p.containsKey("id") && !enLista(p.get("id"), producto.get("id").getAsInt())) continue;
            if (p.containsKey("category") && !enCategorias(producto, p.get("category"))) continue;
            if (p.containsKey("search") && !coincideBusqueda(producto, p.get("search"))) continue;
            if (p.containsKey("id_attribute") && !tieneAtributos(producto, ids(p.get("id_attribute")))) continue;
            if (p.containsKey("id_feature") && !tieneCaracteristicas(producto, ids(p.get("id_feature")))) continue;
            if (p.containsKey("id_manufacturer") && !ids(p.get("id_manufacturer")).contains(producto.get("id_manufacturer").getAsInt())) continue;
            if (p.containsKey("price_ps") || p.containsKey("price")) {
                String[] rango = (p.containsKey("price_ps") ? p.get("price_ps") : p.get("price")).split(",");
                float precio = precioFinal(producto, idPais, idProvincia);
                if (precio < Float.parseFloat(rango[0]) || precio > Float.parseFloat(rango[1])) continue;
            }
            lista.add(producto);
        }
        ordenar(lista, p.get("sort"), idPais, idProvincia);
        lista = Registros.limitar(lista, p.get("limit"));

        StringBuilder sb = new StringBuilder("<prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\"><products>");
        for (JsonObject producto : lista) {
            producto(sb, producto, tasa(producto.get("id_tax_rules_group").getAsInt(), idPais, idProvincia));
        }
        return sb.append("</products></prestashop>").toString();
    }

    private void producto(StringBuilder sb, JsonObject producto, float tasa) {
        JsonArray imagenes = producto.getAsJsonArray("images");
        int combinacionPorDefecto = 0;
        for (JsonElement c : producto.getAsJsonArray("combinations")) {
            if (c.getAsJsonObject().get("default_on").getAsInt() == 1) combinacionPorDefecto = c.getAsJsonObject().get("id").getAsInt();
        }
        // position_in_category is written as the product's id here, unlike PrestaShop, where it is
        // the product's stored position within its category.
        sb.append("<product><id>").append(producto.get("id").getAsInt()).append("</id>")
                .append("<id_default_image>").append(imagenes.size() > 0 ? imagenes.get(0).getAsString() : "").append("</id_default_image>")
                .append("<id_default_combination>").append(combinacionPorDefecto == 0 ? "" : combinacionPorDefecto).append("</id_default_combination>")
                .append("<id_category_default>").append(producto.get("id_category_default").getAsInt()).append("</id_category_default>")
                .append("<id_tax_rules_group>").append(producto.get("id_tax_rules_group").getAsInt()).append("</id_tax_rules_group>")
                .append("<rate>").append(String.format(Locale.ROOT, "%.3f", tasa)).append("</rate>")
                .append("<minimal_quantity>").append(producto.get("minimal_quantity").getAsInt()).append("</minimal_quantity>")
                .append("<price>").append(String.format(Locale.ROOT, "%.6f", producto.get("price").getAsFloat())).append("</price>")
                .append("<reference>").append(Registros.escapar(producto.get("reference").getAsString())).append("</reference>")
                .append("<available_for_order>").append(producto.get("available_for_order").getAsInt()).append("</available_for_order>")
                .append("<position_in_category>").append(producto.get("id").getAsInt()).append("</position_in_category>");
        Registros.elemento(sb, "name", producto.get("name"));
        Registros.elemento(sb, "description", producto.get("description"));
        sb.append("<combinations>");
        for (JsonElement e : producto.getAsJsonArray("combinations")) {
            JsonObject c = e.getAsJsonObject();
            for (JsonElement idAtributo : c.getAsJsonArray("attributes")) {
                JsonObject atributo = registros.porId("attributes", idAtributo.getAsInt());
                JsonObject grupo = registros.porId("attribute_groups", atributo.get("id_attribute_group").getAsInt());
                sb.append("<combination><id>").append(c.get("id").getAsInt()).append("</id><price>").append(c.get("price").getAsString())
                        .append("</price><reference>").append(c.get("reference").getAsString()).append("</reference><minimal_quantity>")
                        .append(c.get("minimal_quantity").getAsInt()).append("</minimal_quantity><id_attribute>").append(atributo.get("id").getAsInt())
                        .append("</id_attribute><id_attribute_group>").append(grupo.get("id").getAsInt()).append("</id_attribute_group><group_name>")
                        .append(Registros.escapar(grupo.get("name").getAsString())).append("</group_name><attribute_name>")
                        .append(Registros.escapar(atributo.get("name").getAsString())).append("</attribute_name><position>")
                        .append(atributo.get("position").getAsInt()).append("</position>");
                if (c.has("id_image")) sb.append("<id_image>").append(c.get("id_image").getAsInt()).append("</id_image>");
                sb.append("</combination>");
            }
        }
        sb.append("</combinations>");
        Registros.elemento(sb, "specific_prices", producto.get("specific_prices"));
        JsonObject asociaciones = new JsonObject();
        asociaciones.add("product_features", producto.get("features"));
        Registros.elemento(sb, "associations", asociaciones);
        sb.append("</product>");
    }

    /** Precio con impuestos, con el de la combinación por defecto si la tiene. */
    private float precioFinal(JsonObject producto, int idPais, int idProvincia) {
        float precio = producto.get("price").getAsFloat();
        for (JsonElement c : producto.getAsJsonArray("combinations")) {
            JsonObject combinacion = c.getAsJsonObject();
            if (combinacion.get("default_on").getAsInt() == 1 && combinacion.get("price").getAsFloat() > 0) precio = combinacion.get("price").getAsFloat();
        }
        return precio * (1 + tasa(producto.get("id_tax_rules_group").getAsInt(), idPais, idProvincia) / 100f);
    }

    /** sort=campo,ASC|DESC (name, price, id_product). */
    private void ordenar(List<JsonObject> lista, String sort, int idPais, int idProvincia) {
        if (sort == null || !sort.contains(",")) return;
        String[] partes = sort.split(",");
        Comparator<JsonObject> orden;
        switch (partes[0]) {
            case "name":
                orden = Comparator.comparing(x -> x.get("name").getAsString().toLowerCase(Locale.ROOT));
                break;
            case "price":
                orden = Comparator.comparing(x -> precioFinal(x, idPais, idProvincia));
                break;
            default:
                orden = Comparator.comparing(x -> x.get("id").getAsInt());
        }
        lista.sort(partes[1].equalsIgnoreCase("DESC") ? orden.reversed() : orden);
    }

    private boolean enCategorias(JsonObject producto, String categorias) {
        for (String id : categorias.split("\\|")) {
            if (TiendaApi.contiene(producto.getAsJsonArray("categories"), Integer.parseInt(id.trim()))) return true;
        }
        return false;
    }

    private boolean coincideBusqueda(JsonObject producto, String texto) {
        String t = texto.toLowerCase(Locale.ROOT);
        return producto.get("name").getAsString().toLowerCase(Locale.ROOT).contains(t)
                || producto.get("reference").getAsString().toLowerCase(Locale.ROOT).contains(t);
    }

    /** Cumple con algún valor elegido de cada grupo de atributos: O dentro de un grupo, Y entre grupos. */
    private boolean tieneAtributos(JsonObject producto, Set<Integer> elegidos) {
        Map<Integer, Set<Integer>> porGrupo = new LinkedHashMap<>();
        for (int id : elegidos) {
            porGrupo.computeIfAbsent(registros.porId("attributes", id).get("id_attribute_group").getAsInt(), k -> new LinkedHashSet<>()).add(id);
        }
        Set<Integer> delProducto = new LinkedHashSet<>();
        for (JsonElement c : producto.getAsJsonArray("combinations")) {
            delProducto.addAll(TiendaApi.enteros(c.getAsJsonObject().getAsJsonArray("attributes")));
        }
        for (Set<Integer> grupo : porGrupo.values()) {
            if (grupo.stream().noneMatch(delProducto::contains)) return false;
        }
        return true;
    }

    /** Igual que los atributos, por característica: los valores elegidos de cada característica. */
    private boolean tieneCaracteristicas(JsonObject producto, Set<Integer> elegidos) {
        Map<Integer, Set<Integer>> porCaracteristica = new LinkedHashMap<>();
        for (int id : elegidos) {
            porCaracteristica.computeIfAbsent(registros.porId("product_feature_values", id).get("id_feature").getAsInt(), k -> new LinkedHashSet<>()).add(id);
        }
        Set<Integer> delProducto = new LinkedHashSet<>();
        for (JsonElement f : producto.getAsJsonArray("features")) {
            delProducto.add(f.getAsJsonObject().get("id_feature_value").getAsInt());
        }
        for (Set<Integer> valores : porCaracteristica.values()) {
            if (valores.stream().noneMatch(delProducto::contains)) return false;
        }
        return true;
    }
    //endregion

    //region Facetas

    /** Las facetas de los productos activos de la categoría: precio, atributos, características y fabricantes. */
    String facetas(int idCategoria) {
        List<JsonObject> productos = new ArrayList<>();
        for (JsonObject producto : registros.tabla("products")) {
            if (producto.get("active").getAsInt() == 1 && TiendaApi.contiene(producto.getAsJsonArray("categories"), idCategoria)) productos.add(producto);
        }
        if (productos.isEmpty()) return "[]";
        JsonArray facetas = new JsonArray();

        float min = Float.MAX_VALUE, max = 0;
        for (JsonObject producto : productos) {
            float precio = precioFinal(producto, 6, 0);
            min = Math.min(min, precio);
            max = Math.max(max, precio);
        }
        JsonObject precio = filtro(null, "Precio", "price");
        precio.addProperty("unit", "€");
        precio.addProperty("min", (int) Math.floor(min));
        precio.addProperty("max", (int) Math.ceil(max));
        precio.addProperty("minFractionDigits", "2");
        precio.addProperty("maxFractionDigits", "2");
        facetas.add(faceta("Precio", "price", null, "slider", precio));

        Map<Integer, Set<Integer>> atributos = new LinkedHashMap<>();
        Map<Integer, Set<Integer>> caracteristicas = new LinkedHashMap<>();
        Set<Integer> fabricantes = new LinkedHashSet<>();
        for (JsonObject producto : productos) {
            for (JsonElement c : producto.getAsJsonArray("combinations")) {
                for (int id : TiendaApi.enteros(c.getAsJsonObject().getAsJsonArray("attributes"))) {
                    atributos.computeIfAbsent(registros.porId("attributes", id).get("id_attribute_group").getAsInt(), k -> new LinkedHashSet<>()).add(id);
                }
            }
            for (JsonElement f : producto.getAsJsonArray("features")) {
                JsonObject fo = f.getAsJsonObject();
                caracteristicas.computeIfAbsent(fo.get("id").getAsInt(), k -> new LinkedHashSet<>()).add(fo.get("id_feature_value").getAsInt());
            }
            fabricantes.add(producto.get("id_manufacturer").getAsInt());
        }
        for (Map.Entry<Integer, Set<Integer>> grupo : atributos.entrySet()) {
            JsonObject g = registros.porId("attribute_groups", grupo.getKey());
            JsonObject[] filtros = grupo.getValue().stream().map(id -> {
                JsonObject atributo = registros.porId("attributes", id);
                JsonObject f = filtro(id, atributo.get("name").getAsString(), "attribute_group");
                if (g.get("is_color_group").getAsInt() == 1) f.addProperty("color", atributo.get("color").getAsString());
                return f;
            }).toArray(JsonObject[]::new);
            facetas.add(faceta(g.get("name").getAsString(), "attribute_group", grupo.getKey(), "checkbox", filtros));
        }
        for (Map.Entry<Integer, Set<Integer>> caracteristica : caracteristicas.entrySet()) {
            JsonObject[] filtros = caracteristica.getValue().stream()
                    .map(id -> filtro(id, registros.porId("product_feature_values", id).get("value").getAsString(), "feature")).toArray(JsonObject[]::new);
            facetas.add(faceta(registros.porId("product_features", caracteristica.getKey()).get("name").getAsString(), "feature", caracteristica.getKey(), "checkbox", filtros));
        }
        JsonObject[] filtrosFabricantes = fabricantes.stream()
                .map(id -> filtro(id, registros.porId("manufacturers", id).get("name").getAsString(), "manufacturer")).toArray(JsonObject[]::new);
        facetas.add(faceta("Marca", "manufacturer", null, "checkbox", filtrosFabricantes));

        JsonObject respuesta = new JsonObject();
        respuesta.add("faceted", facetas);
        return respuesta.toString();
    }

    private static JsonObject faceta(String nombre, String tipo, Integer idTipo, String widget, JsonObject... filtros) {
        JsonObject faceta = new JsonObject();
        faceta.addProperty("label", nombre);
        faceta.addProperty("type", tipo);
        if (idTipo != null) faceta.addProperty("id_" + tipo, idTipo);
        faceta.addProperty("displayed", true);
        faceta.addProperty("multipleSelectionAllowed", !widget.equals("slider"));
        faceta.addProperty("widgetType", widget);
        JsonArray lista = new JsonArray();
        for (JsonObject f : filtros) lista.add(f);
        faceta.add("filters", lista);
        return faceta;
    }

    private static JsonObject filtro(Integer id, String nombre, String tipo) {
        JsonObject filtro = new JsonObject();
        filtro.addProperty("id", id);
        filtro.addProperty("label", nombre);
        filtro.addProperty("type", tipo);
        filtro.addProperty("active", false);
        filtro.addProperty("displayed", true);
        return filtro;
    }
    //endregion

    //region Límites, stock, imágenes y categorías

    /** Los límites de cantidad del producto, los de combinación antes que el del producto. */
    String limitesCantidades(int idProducto) {
        List<JsonObject> limites = new ArrayList<>();
        for (JsonObject limite : registros.tabla("quantity_limits")) {
            if (limite.get("id_product").getAsInt() == idProducto) limites.add(limite);
        }
        limites.sort(Comparator.comparing(l -> l.get("id_attribute_product").getAsInt() == 0));
        StringBuilder sb = new StringBuilder("<prestashop><limites>");
        for (JsonObject limite : limites) {
            sb.append("<limite>");
            for (String campo : new String[]{"id_attribute_product", "status", "min_qty", "max_qty", "date_to", "id_group", "id_shop"}) {
                sb.append('<').append(campo).append('>').append(Registros.texto(limite, campo)).append("</").append(campo).append('>');
            }
            sb.append("</limite>");
        }
        return sb.append("</limites></prestashop>").toString();
    }

    /** El stock de cada producto pedido (id_product_attribute 0) y el de cada una de sus combinaciones. */
    String stock(Map<String, String> p) {
        Set<Integer> ids = ids(p.get("filter[id_product]"));
        StringBuilder sb = new StringBuilder("<prestashop><stock_availables>");
        // Stock rows are numbered from 1 in the order they are written in each response, and
        // id_shop is always 1, unlike PrestaShop, whose stock_available ids and shops come from
        // its stored rows.
        int id = 1;
        for (JsonObject producto : registros.tabla("products")) {
            if (!ids.contains(producto.get("id").getAsInt())) continue;
            int total = 0;
            StringBuilder combinaciones = new StringBuilder();
            for (JsonElement e : producto.getAsJsonArray("combinations")) {
                JsonObject c = e.getAsJsonObject();
                total += c.get("quantity").getAsInt();
                filaStock(combinaciones, id++, producto, c.get("id").getAsInt(), c.get("quantity").getAsInt());
            }
            if (producto.getAsJsonArray("combinations").size() == 0) total = producto.get("quantity").getAsInt();
            filaStock(sb, id++, producto, 0, total);
            sb.append(combinaciones);
        }
        return sb.append("</stock_availables></prestashop>").toString();
    }

    private static void filaStock(StringBuilder sb, int id, JsonObject producto, int idCombinacion, int cantidad) {
        sb.append("<stock_available><id>").append(id).append("</id><id_product>").append(producto.get("id").getAsInt())
                .append("</id_product><id_product_attribute>").append(idCombinacion).append("</id_product_attribute><id_shop>1</id_shop><quantity>")
                .append(cantidad).append("</quantity><out_of_stock>").append(producto.get("out_of_stock").getAsInt()).append("</out_of_stock></stock_available>");
    }

    String imagenesProducto(int idProducto) {
        StringBuilder sb = new StringBuilder("<prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\"><image id=\"").append(idProducto).append("\">");
        for (JsonElement imagen : registros.porId("products", idProducto).getAsJsonArray("images")) {
            sb.append("<declination id=\"").append(imagen.getAsInt()).append("\"/>");
        }
        return sb.append("</image></prestashop>").toString();
    }

    /** Las categorías, con sus hijas y sus productos en associations. */
    String categorias(Map<String, String> p) {
        List<JsonObject> filas = Registros.filtrar(registros.tabla("categories"), p);
        Registros.ordenar(filas, p.get("sort"));
        List<JsonObject> completas = new ArrayList<>();
        for (JsonObject categoria : filas) {
            JsonObject completa = categoria.deepCopy();
            JsonArray hijas = new JsonArray();
            for (JsonObject hija : registros.tabla("categories")) {
                if (hija.get("id_parent").getAsInt() == categoria.get("id").getAsInt() && hija.get("active").getAsInt() == 1) hijas.add(idObjeto(hija.get("id").getAsInt()));
            }
            JsonArray productos = new JsonArray();
            for (JsonObject producto : registros.tabla("products")) {
                if (producto.get("active").getAsInt() == 1 && TiendaApi.contiene(producto.getAsJsonArray("categories"), categoria.get("id").getAsInt())) {
                    productos.add(idObjeto(producto.get("id").getAsInt()));
                }
            }
            JsonObject asociaciones = new JsonObject();
            asociaciones.add("categories", hijas);
            asociaciones.add("products", productos);
            completa.add("associations", asociaciones);
            completas.add(completa);
        }
        return Registros.xml("categories", Registros.limitar(completas, p.get("limit")), p.get("display"));
    }
    //endregion

    private static JsonObject idObjeto(int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return o;
    }

    /** Los ids de "[1|2]", "[1,2]" o "1". */
    static Set<Integer> ids(String lista) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (String id : lista.replace("[", "").replace("]", "").split("[|,]")) {
            if (!id.trim().isEmpty()) ids.add(Integer.parseInt(id.trim()));
        }
        return ids;
    }

    private static boolean enLista(String lista, int id) {
        return ids(lista).contains(id);
    }

    private static int entero(String s) {
        return s == null || s.isEmpty() ? 0 : Integer.parseInt(s);
    }
}
