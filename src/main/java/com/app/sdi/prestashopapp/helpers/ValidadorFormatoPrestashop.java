/*
 * Static format checks for form fields. Email uses Android's email address pattern. Names and
 * company fields are rejected if they contain any forbidden character. Passwords are checked only
 * for minimum length, and tax ids are passed on to NifCifNieValidator.
 */
package com.app.sdi.prestashopapp.helpers;

import android.text.TextUtils;
import android.util.Patterns;

/**Métodos para validar el formato de los campos de pantallas*/
public class ValidadorFormatoPrestashop {

    private static final int MIN_LONGITUD_PASSWORD=5;

    /**
     * Null or empty input returns false before the pattern is applied.
     */
    public static boolean esFormatoValidoEmail(CharSequence email){
        return (!TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    /**
     * Each alternative matches when its character appears anywhere in the string, so the negation
     * rejects, for example, "Ana2" and accepts "María José" or "". Null input throws.
     */
    public static boolean esFormatoValidoNombreCliente(String nombreCliente){
        return !nombreCliente.matches(".*[0-9].*" +
                "|.*!.*|.*<.*|.*>.*|.*,.*|.*;.*|.*\\?.*|.*=.*|.*\\+.*|.*\\(.*|.*\\).*|.*@.*|.*#.*|" +
                ".*\".*|.*°.*|.*\\{.*|.*\\}.*|.*_.*|.*\\$.*|.*%.*|.*:.*");
    }

    public static boolean esFormatoValidoApellidoCliente(String apellidoCliente){
        return !apellidoCliente.matches(".*[0-9].*"+
                "|.*!.*|.*<.*|.*>.*|.*,.*|.*;.*|.*\\?.*|.*=.*|.*\\+.*|.*\\(.*|.*\\).*|.*@.*|.*#.*|" +
                ".*\".*|.*°.*|.*\\{.*|.*\\}.*|.*_.*|.*\\$.*|.*%.*|.*:.*");
    }

    /**
     * Uses a smaller forbidden set, so digits and commas are accepted, for example "Empresa 2,
     * S.L.".
     */
    public static boolean esFormatoValidoActividadEmpresa(String actividadEmpresa){
        return !actividadEmpresa.matches(".*<.*|.*>.*|.*;.*|.*=.*|.*#.*|.*\\{.*|.*\\}.*");
    }

    public static boolean esFormatoValidoNombreEmpresa(String nombreEmpresa){
        return !nombreEmpresa.matches(".*<.*|.*>.*|.*;.*|.*=.*|.*#.*|.*\\{.*|.*\\}.*");
    }

    /**
     * Example: "abcd" has length 4 and fails, while "abcde" passes.
     */
    public static boolean tieneLongitudMinimaPassword(String password){
        return password.length() >= MIN_LONGITUD_PASSWORD;
    }

    /**
     * A new validator is created on every call.
     */
    public static boolean esValidoNIFNIECIF(String nifNieCif){
        NifCifNieValidator nifCifNieValidator = new NifCifNieValidator();
        return nifCifNieValidator.validate(nifNieCif);
    }
}
