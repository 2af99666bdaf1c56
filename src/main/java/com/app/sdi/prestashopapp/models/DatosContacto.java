/*
 * Immutable holder of the shop's e-mail, phone and WhatsApp number, with a check for each that
 * says whether it can be used.
 */
package com.app.sdi.prestashopapp.models;

/**
 * Teléfono, e-mail y WhatsApp de contacto de la tienda. Un dato vacío o "null" cuenta como ausente.
 */
public class DatosContacto {

    private final String email;
    private final String telefono;
    private final String telefonoWhatsApp;

    public DatosContacto(String email, String telefono, String telefonoWhatsApp) {
        this.email = email;
        this.telefono = telefono;
        this.telefonoWhatsApp = telefonoWhatsApp;
    }

    public String getEmail() {
        return email;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getTelefonoWhatsApp() {
        return telefonoWhatsApp;
    }

    public boolean tieneEmail() {
        return tieneValor(email);
    }

    public boolean tieneTelefono() {
        return tieneValor(telefono);
    }

    public boolean tieneTelefonoWhatsApp() {
        return tieneValor(telefonoWhatsApp);
    }

    /**
     * Null, blank and the literal text "null" all count as missing, so "  " and "null" both make
     * the matching tiene method return false.
     */
    private static boolean tieneValor(String dato) {
        return dato != null && !dato.trim().isEmpty() && !dato.equals("null");
    }
}
