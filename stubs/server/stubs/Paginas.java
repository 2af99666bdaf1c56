/*
 * Stand-in for the shop's web site pages that the app opens: the password recovery form, the
 * legal conditions and the information pages of the menu links.
 */
package stubs;

import stubs.ServidorStandIn.Peticion;
import stubs.ServidorStandIn.Respuesta;

final class Paginas {

    static Respuesta atender(Peticion p) {
        if (p.ruta.equals("/tienda/recuperar-contrasena")) {
            if (p.metodo.equals("POST")) {
                // Only the confirmation page is shown and no e-mail goes out, whereas the shop's
                // site sends the reset message to a registered address.
                return Respuesta.html(pagina("Recuperar contraseña",
                        "<p>Si " + Registros.escapar(p.formulario().getOrDefault("email", "")) + " está registrado, recibirá un e-mail para restablecer su contraseña.</p>"));
            }
            return Respuesta.html(pagina("Recuperar contraseña",
                    "<form method=\"post\" action=\"/tienda/recuperar-contrasena\"><input type=\"email\" name=\"email\"><button type=\"submit\">Enviar</button></form>"));
        }
        if (p.ruta.startsWith("/tienda/content/")) {
            String pagina = p.ruta.substring("/tienda/content/".length());
            return Respuesta.html(pagina(pagina, "<p>Contenido de la página " + Registros.escapar(pagina) + " de la tienda.</p>"));
        }
        return Respuesta.texto(404, "No encontrada");
    }

    private static String pagina(String titulo, String cuerpo) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + Registros.escapar(titulo) + "</title></head><body><h1>"
                + Registros.escapar(titulo) + "</h1>" + cuerpo + "</body></html>";
    }
}
