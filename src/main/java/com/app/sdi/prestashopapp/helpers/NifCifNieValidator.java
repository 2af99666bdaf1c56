/*
 * Normalises the input (trim, upper case, no hyphens or spaces) and chooses a check by its shape:
 * NIF and NIE share the modulo-23 letter, and CIF uses its own digit sum. Any other shape, and
 * null, is invalid.
 */
package com.app.sdi.prestashopapp.helpers;

import java.util.Locale;

/**
 * Valida un NIF (8 dígitos y letra), un NIE (X, Y o Z, 7 dígitos y letra) o un CIF (letra de
 * organización, 7 dígitos y dígito o letra de control).
 */
public class NifCifNieValidator {

    private static final String LETRAS_NIF = "TRWAGMYFPDXBNJZSQVHLCKE";
    private static final String LETRAS_CONTROL_CIF = "JABCDEFGHI";

    public boolean validate(String valor) {
        if (valor == null) return false;
        String documento = valor.trim().toUpperCase(Locale.ROOT).replace("-", "").replace(" ", "");
        if (documento.matches("\\d{8}[A-Z]")) {
            // Eight digits always fit in an int; for 12345678 the remainder by 23 is 14, which
            // selects 'Z'.
            return letraNif(Integer.parseInt(documento.substring(0, 8))) == documento.charAt(8);
        }
        if (documento.matches("[XYZ]\\d{7}[A-Z]")) {
            int prefijo = "XYZ".indexOf(documento.charAt(0));
            // The prefix index (X=0, Y=1, Z=2) is prepended as a digit, so X1234567 is checked as
            // 01234567.
            return letraNif(Integer.parseInt(prefijo + documento.substring(1, 8))) == documento.charAt(8);
        }
        if (documento.matches("[ABCDEFGHJKLMNPQRSUVW]\\d{7}[0-9A-J]")) {
            return esValidoCif(documento);
        }
        return false;
    }

    private static char letraNif(int numero) {
        return LETRAS_NIF.charAt(numero % 23);
    }

    private static boolean esValidoCif(String cif) {
        int suma = 0;
        for (int i = 1; i <= 7; i++) {
            int digito = cif.charAt(i) - '0';
            // Even positions are added as they are; odd ones are doubled and their digits summed,
            // so 8 becomes 16 and adds 7.
            if (i % 2 == 0) {
                suma += digito;
            } else {
                int doble = digito * 2;
                suma += doble / 10 + doble % 10;
            }
        }
        // For the digits 5881850 the sum is 29, so control is 1; a sum ending in 0 gives 0, not
        // 10.
        int control = (10 - suma % 10) % 10;
        char caracterControl = cif.charAt(8);
        char tipo = cif.charAt(0);
        // KPQS and NW need the letter form and ABEH the digit form; the other organisation letters
        // accept either form.
        if ("KPQS".indexOf(tipo) >= 0 || "NW".indexOf(tipo) >= 0) {
            return caracterControl == LETRAS_CONTROL_CIF.charAt(control);
        }
        if ("ABEH".indexOf(tipo) >= 0) {
            return caracterControl == (char) ('0' + control);
        }
        return caracterControl == (char) ('0' + control) || caracterControl == LETRAS_CONTROL_CIF.charAt(control);
    }
}
