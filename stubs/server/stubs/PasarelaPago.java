/*
 * Stand-in for the card-payment gateway, a billing service that can't be had here. It checks the
 * merchant's signature on each request and signs the payment form, but it never charges a card:
 * the payment page and the direct payment always answer declined (Ds_Response 0190), so every
 * payment through it ends unpaid.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import stubs.ServidorStandIn.Peticion;
import stubs.ServidorStandIn.Respuesta;

final class PasarelaPago {

    static final String DENEGADA = "0190";

    private final Registros registros;

    PasarelaPago(Registros registros) {
        this.registros = registros;
    }

    Respuesta atender(Peticion p) throws Exception {
        switch (p.ruta) {
            case "/sis/virtualControllerV2/generaFirmaPagoVirtual":
                return firmarFormulario(p);
            case "/sis/realizarPago":
                return realizarPago(p);
            case "/sis/virtualControllerV2/pagoVirtual":
                return pagoDirecto(p);
            default:
                return Respuesta.texto(404, "No encontrado");
        }
    }

    /** Firma el formulario de pago del comercio si su petición viene firmada con su licencia. */
    private Respuesta firmarFormulario(Peticion p) throws NoSuchAlgorithmException {
        JsonObject entrada = new Gson().fromJson(p.formulario().get("datoEntrada"), JsonObject.class);
        JsonObject mensaje = new Gson().fromJson(entrada.get("mensaje").getAsString(), JsonObject.class);
        String licencia = licencia(mensaje.get("fuc").getAsString());
        if (licencia == null || !sha256(entrada.get("mensaje").getAsString() + licencia).equals(entrada.get("firma").getAsString())) {
            return respuesta(resultado("9041", "Firma incorrecta"));
        }
        String parametros = base64(mensaje.getAsJsonObject("parametros").toString());
        JsonObject formulario = new JsonObject();
        formulario.addProperty("Ds_SignatureVersion", "HMAC_SHA256_V1");
        formulario.addProperty("Ds_MerchantParameters", parametros);
        // Signed here with the hex SHA-256 of the parameters and the licence, not with the keyed
        // HMAC encoded in Base64 that the gateway produces for this signature version.
        formulario.addProperty("Ds_Signature", sha256(parametros + licencia));
        JsonObject resultado = resultado("0", "");
        resultado.add("datosRespuesta", formulario);
        return respuesta(resultado);
    }

    /** La página de pago: devuelve al comercio, a su dirección KO, el pago denegado. */
    private Respuesta realizarPago(Peticion p) {
        JsonObject pago = new Gson().fromJson(new String(Base64.getUrlDecoder().decode(p.formulario().get("Ds_MerchantParameters")), StandardCharsets.UTF_8), JsonObject.class);
        JsonObject respuesta = datosDenegacion(pago.get("Ds_Merchant_Order").getAsString(), pago.get("Ds_Merchant_Amount").getAsString(),
                pago.get("Ds_Merchant_Currency").getAsString(), pago.get("Ds_Merchant_MerchantCode").getAsString(), pago.get("Ds_Merchant_Terminal").getAsString());
        String urlKo = pago.get("Ds_Merchant_UrlKO").getAsString();
        // The real gateway also adds a Ds_Signature to this return and notifies the merchant's
        // Ds_Merchant_MerchantURL from the server; this stub does neither, so only the browser
        // redirect carries the result.
        return Respuesta.redireccion(urlKo + "?Ds_SignatureVersion=HMAC_SHA256_V1&Ds_MerchantParameters=" + base64(respuesta.toString()));
    }

    /** El pago directo con tarjeta: siempre denegado. */
    private Respuesta pagoDirecto(Peticion p) {
        JsonObject entrada = new Gson().fromJson(p.formulario().get("datoEntrada"), JsonObject.class);
        JsonObject peticion = new Gson().fromJson(entrada.get("mensaje").getAsString(), JsonObject.class).getAsJsonObject("datosPeticion");
        JsonObject resultado = resultado("0", "");
        resultado.add("datosRespuesta", datosDenegacion(texto(peticion, "DS_MERCHANT_ORDER"), texto(peticion, "DS_MERCHANT_AMOUNT"),
                texto(peticion, "DS_MERCHANT_CURRENCY"), texto(peticion, "DS_MERCHANT_MERCHANTCODE"), texto(peticion, "DS_MERCHANT_TERMINAL")));
        return respuesta(resultado);
    }

    private static JsonObject datosDenegacion(String pedido, String importe, String moneda, String comercio, String terminal) {
        Date ahora = new Date();
        JsonObject datos = new JsonObject();
        datos.addProperty("Ds_Date", new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(ahora));
        datos.addProperty("Ds_Hour", new SimpleDateFormat("HH:mm", Locale.ROOT).format(ahora));
        datos.addProperty("Ds_Amount", importe);
        datos.addProperty("Ds_Currency", moneda);
        datos.addProperty("Ds_Order", pedido);
        datos.addProperty("Ds_MerchantCode", comercio);
        datos.addProperty("Ds_Terminal", terminal);
        datos.addProperty("Ds_Response", DENEGADA);
        datos.addProperty("Ds_TransactionType", "0");
        datos.addProperty("Ds_SecurePayment", "0");
        datos.addProperty("Ds_AuthorisationCode", "");
        return datos;
    }

    private String licencia(String fuc) {
        for (JsonElement comercio : registros.middleware().getAsJsonObject("pasarela").getAsJsonArray("comercios")) {
            if (comercio.getAsJsonObject().get("fuc").getAsString().equals(fuc)) return comercio.getAsJsonObject().get("licencia").getAsString();
        }
        return null;
    }

    private static JsonObject resultado(String codigo, String descripcion) {
        JsonObject resultado = new JsonObject();
        resultado.addProperty("code", codigo);
        resultado.addProperty("desc", descripcion);
        return resultado;
    }

    /** Las respuestas de la pasarela llevan el JSON del resultado como texto en "mensaje". */
    private static Respuesta respuesta(JsonObject resultado) {
        JsonObject sobre = new JsonObject();
        sobre.addProperty("mensaje", resultado.toString());
        return Respuesta.json(200, sobre.toString());
    }

    private static String texto(JsonObject o, String clave) {
        return o.has(clave) && !o.get(clave).isJsonNull() ? o.get(clave).getAsString() : "";
    }

    private static String base64(String texto) {
        return Base64.getUrlEncoder().encodeToString(texto.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(String texto) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
