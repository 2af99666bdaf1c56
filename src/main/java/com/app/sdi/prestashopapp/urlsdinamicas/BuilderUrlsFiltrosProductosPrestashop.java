/*
 * Builds the faceted URL that requests product filter options for one category in a given shop,
 * language and currency.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsFiltrosProductosPrestashop {

    public static String construirURLObtenerFiltrosProductos(String idTienda, String idIdioma, String idMoneda,String idCategoria){
        // output_format is set to JSON here; no other builder in these files sets that parameter.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("faceted")
                .appendQueryParameter("id_shop",idTienda)
                .appendQueryParameter("id_lang",idIdioma)
                .appendQueryParameter("id_currency",idMoneda)
                .appendQueryParameter("id_category",idCategoria)
                .appendQueryParameter("output_format","JSON")
                .build().toString();
    }

}
