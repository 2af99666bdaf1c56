/*
 * Stand-in for the shop's database behind its XML web service and the middleware panel: the
 * records of each resource, loaded from the seed data file stubs/server/datos.json, and the query
 * rules of the web service (filter, display, sort, limit) over them.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class Registros {

    /** Campos que el servicio escribe por idioma: {@code <name><language id="1">…</language></name>}. */
    private static final Set<String> CAMPOS_POR_IDIOMA = Set.of("name", "description", "value", "delay", "description_short");
    /** Campos que nunca salen del servicio. */
    private static final Set<String> CAMPOS_PRIVADOS = Set.of("passwd");
    /** Elementos de las listas cuyo nombre no es el singular regular de la lista. */
    private static final Map<String, String> SINGULARES = Map.of(
            "cart_rules_countries", "countrie", "cart_rules_groups", "group", "cart_rules_carriers", "carrier",
            "habituales_app", "habituales_app", "address_type", "address_type",
            "cart_rules_products_rules_groups", "cart_rule_product_rule_group", "cart_rules_products_rules", "cart_rule_product_rule",
            "cart_rules_products_rules_values", "cart_rule_product_rule_value");

    /** Listas cuyo envoltorio no es el nombre del recurso. */
    private static final Map<String, String> ENVOLTORIOS = Map.of("address_type", "address_types");

    public static final Path SEMILLA = Paths.get("stubs", "server", "datos.json");

    private JsonObject datos;

    public Registros() {
        recargar();
    }

    /** Vuelve a los datos de la semilla. */
    public synchronized void recargar() {
        try {
            // The records live only in memory: inserts and deletes last until the next recargar or
            // restart, and the seed file is never written, unlike a database.
            datos = new Gson().fromJson(new String(Files.readAllBytes(SEMILLA), StandardCharsets.UTF_8), JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo leer " + SEMILLA.toAbsolutePath(), e);
        }
    }

    public synchronized JsonObject middleware() {
        return datos.getAsJsonObject("middleware");
    }

    public synchronized List<JsonObject> tabla(String recurso) {
        List<JsonObject> filas = new ArrayList<>();
        JsonArray array = datos.getAsJsonArray(recurso);
        if (array != null) {
            for (JsonElement e : array) filas.add(e.getAsJsonObject());
        }
        return filas;
    }

    public synchronized boolean existe(String recurso) {
        return datos.has(recurso);
    }

    public synchronized JsonObject porId(String recurso, int id) {
        for (JsonObject fila : tabla(recurso)) {
            if (fila.get("id").getAsInt() == id) return fila;
        }
        return null;
    }

    /** Añade la fila con el siguiente id de la tabla y la devuelve. */
    public synchronized JsonObject insertar(String recurso, JsonObject fila) {
        if (!datos.has(recurso)) datos.add(recurso, new JsonArray());
        int id = 0;
        for (JsonObject f : tabla(recurso)) id = Math.max(id, f.get("id").getAsInt());
        JsonObject nueva = new JsonObject();
        // Unlike a database auto-increment, an id freed at the top is reused: with ids 1, 2 and 3,
        // deleting 3 and then inserting gives id 3 again.
        nueva.addProperty("id", id + 1);
        for (Map.Entry<String, JsonElement> e : fila.entrySet()) {
            if (!e.getKey().equals("id")) nueva.add(e.getKey(), e.getValue());
        }
        datos.getAsJsonArray(recurso).add(nueva);
        return nueva;
    }

    public synchronized boolean borrar(String recurso, int id) {
        JsonArray array = datos.getAsJsonArray(recurso);
        for (int i = 0; array != null && i < array.size(); i++) {
            if (array.get(i).getAsJsonObject().get("id").getAsInt() == id) {
                array.remove(i);
                return true;
            }
        }
        return false;
    }

    //region Consultas

    /** Texto de un campo, o "" si no existe (los booleanos como 1 / 0). */
    public static String texto(JsonObject fila, String campo) {
        JsonElement v = fila.get(campo);
        if (v == null || v.isJsonNull()) return "";
        if (!v.isJsonPrimitive()) return v.toString();
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? "1" : "0";
        return p.getAsString();
    }

    /**
     * Aplica los filtros del servicio: {@code filter[campo]=valor} (igual, sin distinguir
     * mayúsculas), {@code [a|b]} (cualquiera), {@code [a,b]} (intervalo), {@code %[x]%} (contiene),
     * {@code [x]%} (empieza por), {@code %[x]} (acaba en).
     */
    public static List<JsonObject> filtrar(List<JsonObject> filas, Map<String, String> parametros) {
        List<JsonObject> resultado = new ArrayList<>();
        for (JsonObject fila : filas) {
            boolean cumple = true;
            for (Map.Entry<String, String> p : parametros.entrySet()) {
                if (p.getKey().startsWith("filter[") && p.getKey().endsWith("]")) {
                    String campo = p.getKey().substring(7, p.getKey().length() - 1);
                    cumple &= cumpleFiltro(texto(fila, campo), p.getValue());
                }
            }
            if (cumple) resultado.add(fila);
        }
        return resultado;
    }

    static boolean cumpleFiltro(String valor, String filtro) {
        String v = valor.toLowerCase(Locale.ROOT);
        String f = filtro.toLowerCase(Locale.ROOT);
        if (f.startsWith("%[") && f.endsWith("]%")) return v.contains(f.substring(2, f.length() - 2));
        if (f.startsWith("[") && f.endsWith("]%")) return v.startsWith(f.substring(1, f.length() - 2));
        if (f.startsWith("%[") && f.endsWith("]")) return v.endsWith(f.substring(2, f.length() - 1));
        if (f.startsWith("[") && f.endsWith("]")) {
            String dentro = f.substring(1, f.length() - 1);
            if (dentro.contains(",") && !dentro.contains("|")) {
                String[] limites = dentro.split(",", 2);
                return comparar(v, limites[0]) >= 0 && comparar(v, limites[1]) <= 0;
            }
            for (String opcion : dentro.split("\\|", -1)) {
                if (igual(v, opcion)) return true;
            }
            return false;
        }
        return igual(v, f);
    }

    private static boolean igual(String a, String b) {
        if (esNumero(a) && esNumero(b)) return Double.parseDouble(a) == Double.parseDouble(b);
        return a.equals(b);
    }

    static int comparar(String a, String b) {
        if (esNumero(a) && esNumero(b)) return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        return a.compareTo(b);
    }

    static boolean esNumero(String s) {
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    /** {@code sort=[campo_ASC,otro_DESC]}. */
    public static void ordenar(List<JsonObject> filas, String sort) {
        if (sort == null || !sort.startsWith("[")) return;
        Comparator<JsonObject> orden = null;
        for (String criterio : sort.substring(1, sort.length() - 1).split(",")) {
            int corte = criterio.lastIndexOf('_');
            String campo = criterio.substring(0, corte);
            boolean desc = criterio.substring(corte + 1).equalsIgnoreCase("DESC");
            Comparator<JsonObject> c = (a, b) -> comparar(texto(a, campo).toLowerCase(Locale.ROOT), texto(b, campo).toLowerCase(Locale.ROOT));
            if (desc) c = c.reversed();
            orden = orden == null ? c : orden.thenComparing(c);
        }
        filas.sort(orden);
    }

    /** {@code limit=n} o {@code limit=desde,n}. */
    public static List<JsonObject> limitar(List<JsonObject> filas, String limit) {
        if (limit == null || limit.isEmpty()) return filas;
        String[] partes = limit.split(",");
        int desde = partes.length > 1 ? Integer.parseInt(partes[0].trim()) : 0;
        int cuantos = Integer.parseInt(partes[partes.length - 1].trim());
        return new ArrayList<>(filas.subList(Math.min(desde, filas.size()), Math.min(desde + cuantos, filas.size())));
    }
    //endregion

    //region XML

    /**
     * Las filas en la forma del servicio: {@code <prestashop><recursos><recurso>…}. Con display=full
     * salen todos los campos, con [a,b] solo esos, y sin display solo el id.
     */
    public static String xml(String recurso, List<JsonObject> filas, String display) {
        String elemento = singular(recurso);
        String envoltorio = ENVOLTORIOS.getOrDefault(recurso, recurso);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><prestashop xmlns:xlink=\"http://www.w3.org/1999/xlink\"><")
                .append(envoltorio).append('>');
        for (JsonObject fila : filas) {
            if (display == null) {
                // Without display the shop's service also gives each element an xlink:href
                // attribute pointing to its record; here only the id is written.
                sb.append('<').append(elemento).append(" id=\"").append(texto(fila, "id")).append("\"/>");
                continue;
            }
            sb.append('<').append(elemento).append('>');
            if (display.equals("full")) {
                campos(sb, fila);
            } else {
                JsonObject parcial = new JsonObject();
                for (String campo : display.replace("[", "").replace("]", "").split(",")) {
                    if (fila.has(campo.trim())) parcial.add(campo.trim(), fila.get(campo.trim()));
                }
                campos(sb, parcial);
            }
            sb.append("</").append(elemento).append('>');
        }
        return sb.append("</").append(envoltorio).append("></prestashop>").toString();
    }

    public static void campos(StringBuilder sb, JsonObject fila) {
        for (Map.Entry<String, JsonElement> e : fila.entrySet()) {
            if (!CAMPOS_PRIVADOS.contains(e.getKey())) elemento(sb, e.getKey(), e.getValue());
        }
    }

    public static void elemento(StringBuilder sb, String nombre, JsonElement valor) {
        sb.append('<').append(nombre).append('>');
        if (valor.isJsonObject()) {
            campos(sb, valor.getAsJsonObject());
        } else if (valor.isJsonArray()) {
            for (JsonElement item : valor.getAsJsonArray()) elemento(sb, singular(nombre), item);
        } else if (!valor.isJsonNull()) {
            JsonObject envoltorio = new JsonObject();
            envoltorio.add("v", valor);
            String texto = escapar(texto(envoltorio, "v"));
            // The shop's service wraps values in CDATA and writes one language element per
            // installed language, each with its own xlink:href; here the text is escaped and only
            // language 1 is written, for a fixed set of fields.
            sb.append(CAMPOS_POR_IDIOMA.contains(nombre) ? "<language id=\"1\">" + texto + "</language>" : texto);
        }
        sb.append("</").append(nombre).append('>');
    }

    public static String singular(String plural) {
        if (SINGULARES.containsKey(plural)) return SINGULARES.get(plural);
        if (plural.endsWith("ies")) return plural.substring(0, plural.length() - 3) + "y";
        if (plural.endsWith("sses")) return plural.substring(0, plural.length() - 2);
        if (plural.endsWith("s")) return plural.substring(0, plural.length() - 1);
        return plural;
    }

    public static String escapar(String texto) {
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    //endregion

    /** Copia de una fila, para escribirla con campos calculados sin tocar la guardada. */
    public static JsonObject copia(JsonObject fila) {
        return fila.deepCopy();
    }

    public static Map<String, String> mapa() {
        return new HashMap<>();
    }
}
