/*
 * Builds countries URLs on Common.urlAPIPrestashop, either for one country by id or for every
 * country with a given active flag, always asking for full records.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsPaisesPrestashop {

    //OBTENCION DE PAIS POR ID
    public static String construirURLObtenerPais(String idPais){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("countries")
                .appendQueryParameter("filter[id]",idPais)
                .appendQueryParameter("display","full")
                .build().toString();
    }
    //OBTENCION POR LISTA PAISES
    public static String construirURLObtenerPaises(boolean activo){
        // activo true gives filter[active]=1, and false gives 0.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("countries")
                .appendQueryParameter("filter[active]",activo?"1":"0")
                .appendQueryParameter("display","full")
                .build().toString();
    }
}
