package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

/**
 * Clase para construir las url para las provincias de Prestashop
 */
public class BuilderUrlsProvinciasPrestashop {

    /**
     * Método para obtener la url del web service para obtener los datos de una provincia a través de su Id.
     *
     * @param idProvincia Identificador de la provincia.
     * @return url del web service para obtener los datos de una provincia a través de su Id.
     */
    public static String construirURLObtenerProvincia(String idProvincia) {
        // idProvincia is passed as given, with no brackets added around it, so the filter value is
        // exactly the string received.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("states")
                .appendQueryParameter("filter[id]", idProvincia)
                .appendQueryParameter("display", "full")
                .build().toString();
    }

    /**
     * Método para obtener la url del web service para obtener una lista con las provincias de un país por el
     * identificador del país.
     *
     * @param idPais                     Identificador del país.
     * @param incluirSoloProvinciasActivas Indica si sólo se quieren obtener provincias activas.
     * @return Url del web service para obtener una lista con las provincias de un país por el identificador del país.
     */
    public static String construirURLObtenerProvinciasDePais(String idPais, boolean incluirSoloProvinciasActivas) {
        // Passing false sends "filter[active]=[0|1]", which matches active and inactive provinces
        // alike, so the active flag is always part of the request.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("states")
                .appendQueryParameter("filter[id_country]", idPais)
                .appendQueryParameter("filter[active]", incluirSoloProvinciasActivas ? "1": "[0|1]")
                .appendQueryParameter("display", "full")
                .build().toString();
    }
}
