/*
 * Stand-in for the servers the app talks to, which can't be had here: the shop's XML web service
 * (TiendaApi, under /tienda/api/), the shop's web pages and images (under /tienda/), the
 * middleware panel that configures the shop instance (Middleware, under /api/ and /imagenes/)
 * and the card-payment gateway (PasarelaPago, under /sis/). One HTTP server on this machine, on
 * the JDK's HttpServer, over the records of Registros.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=stubs.ServidorStandIn -Dexec.classpathScope=test
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public final class ServidorStandIn {

    public static final int PUERTO = 8091;

    private static ServidorStandIn instancia;

    public final Registros registros = new Registros();
    /**
     * Averías de la red para las pruebas: una petición cuya ruta y consulta (decodificadas)
     * contienen una de estas claves se corta sin respuesta (-1) o se responde tras esos milisegundos.
     */
    public final Map<String, Integer> averias = new java.util.concurrent.ConcurrentHashMap<>();
    private final HttpServer servidor;

    private ServidorStandIn(int puerto) throws IOException {
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
        TiendaApi tienda = new TiendaApi(registros);
        Middleware middleware = new Middleware(registros);
        PasarelaPago pasarela = new PasarelaPago(registros);
        servidor.createContext("/tienda/", intercambio -> atender(intercambio, tienda::atender));
        servidor.createContext("/api/", intercambio -> atender(intercambio, middleware::atender));
        servidor.createContext("/imagenes/", intercambio -> atender(intercambio, middleware::atender));
        servidor.createContext("/sis/", intercambio -> atender(intercambio, pasarela::atender));
        servidor.setExecutor(Executors.newFixedThreadPool(4));
        servidor.start();
    }

    /** Arranca el servidor en este proceso (una vez) y lo devuelve. */
    public static synchronized ServidorStandIn iniciar() throws IOException {
        if (instancia == null) {
            instancia = new ServidorStandIn(PUERTO);
        }
        return instancia;
    }

    public static void main(String[] args) throws IOException {
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : PUERTO;
        new ServidorStandIn(puerto);
        System.out.println("Servidores de pruebas en http://localhost:" + puerto
                + "/ (middleware /api/, tienda /tienda/api/, pasarela /sis/)");
    }

    interface Manejador {
        Respuesta atender(Peticion peticion) throws Exception;
    }

    private void atender(HttpExchange intercambio, Manejador manejador) throws IOException {
        String peticion = URLDecoder.decode(intercambio.getRequestURI().toString(), StandardCharsets.UTF_8);
        for (Map.Entry<String, Integer> averia : averias.entrySet()) {
            if (!peticion.contains(averia.getKey())) continue;
            if (averia.getValue() < 0) {
                intercambio.close();
                return;
            }
            try {
                Thread.sleep(averia.getValue());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        Respuesta respuesta;
        try {
            respuesta = manejador.atender(new Peticion(intercambio));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from a handler, such as a missing parameter or a body that can't be
            // parsed, becomes a plain-text 500 here, whereas the shop's web service reports its
            // errors as an XML document.
            respuesta = Respuesta.texto(500, "Error: " + e);
        }
        if (respuesta.ubicacion != null) {
            intercambio.getResponseHeaders().add("Location", respuesta.ubicacion);
        }
        intercambio.getResponseHeaders().add("Content-Type", respuesta.tipo);
        intercambio.sendResponseHeaders(respuesta.estado, respuesta.cuerpo.length == 0 ? -1 : respuesta.cuerpo.length);
        try (OutputStream os = intercambio.getResponseBody()) {
            os.write(respuesta.cuerpo);
        }
    }

    /** Una petición: método, ruta, parámetros (decodificados), cabeceras y cuerpo. */
    public static final class Peticion {
        public final String metodo;
        public final String ruta;
        public final Map<String, String> parametros;
        public final String cuerpo;
        private final HttpExchange intercambio;

        Peticion(HttpExchange intercambio) throws IOException {
            this.intercambio = intercambio;
            this.metodo = intercambio.getRequestMethod();
            this.ruta = intercambio.getRequestURI().getPath();
            this.parametros = decodificar(intercambio.getRequestURI().getRawQuery());
            try (InputStream is = intercambio.getRequestBody()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                is.transferTo(bytes);
                this.cuerpo = bytes.toString(StandardCharsets.UTF_8);
            }
        }

        public String cabecera(String nombre) {
            return intercambio.getRequestHeaders().getFirst(nombre);
        }

        /** Los campos de un cuerpo application/x-www-form-urlencoded. */
        public Map<String, String> formulario() {
            return decodificar(cuerpo);
        }

        static Map<String, String> decodificar(String consulta) {
            Map<String, String> mapa = new LinkedHashMap<>();
            if (consulta == null || consulta.isEmpty()) return mapa;
            for (String par : consulta.split("&")) {
                int igual = par.indexOf('=');
                String clave = igual < 0 ? par : par.substring(0, igual);
                String valor = igual < 0 ? "" : par.substring(igual + 1);
                mapa.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
            }
            return mapa;
        }
    }

    public static final class Respuesta {
        final int estado;
        final String tipo;
        final byte[] cuerpo;
        String ubicacion;

        Respuesta(int estado, String tipo, byte[] cuerpo) {
            this.estado = estado;
            this.tipo = tipo;
            this.cuerpo = cuerpo;
        }

        public static Respuesta texto(int estado, String texto) {
            return new Respuesta(estado, "text/plain; charset=utf-8", texto.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta xml(int estado, String xml) {
            return new Respuesta(estado, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta json(int estado, String json) {
            return new Respuesta(estado, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta html(String html) {
            return new Respuesta(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        public static Respuesta imagen(byte[] png) {
            return new Respuesta(200, "image/png", png);
        }

        public static Respuesta redireccion(String ubicacion) {
            Respuesta r = new Respuesta(302, "text/plain", new byte[0]);
            r.ubicacion = ubicacion;
            return r;
        }
    }
}
