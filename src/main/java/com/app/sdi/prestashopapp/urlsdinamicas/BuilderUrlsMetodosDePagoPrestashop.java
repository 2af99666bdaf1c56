/*
 * Builds URLs for the payment_modules and codfee resources on Common.urlAPIPrestashop. The
 * payment-module URL has two overloads: one with no parameters and one narrowed by currency,
 * group, country and carrier ids.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsMetodosDePagoPrestashop {

    public static String construirURLMetodosDePago(){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("payment_modules")
                .build().toString();
    }

    public static String construirURLMetodosDePago(String idMoneda, String idGrupo, String idPais, String idTransportista){
        // Each id is passed as text in its own parameter; Uri.Builder percent-encodes the values
        // but does not validate them.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("payment_modules")
                .appendQueryParameter("id_currency",idMoneda)
                .appendQueryParameter("id_group",idGrupo)
                .appendQueryParameter("id_country",idPais)
                .appendQueryParameter("id_carrier",idTransportista)
                .build().toString();
    }

    //OBTENCION DE CONDICIONES TARIFARIAS PARA EL PEDIDO CONTRA REEMBOLSO
    public static String construirURLCondicionesContrareembolsoComision(){
        // No parameters are added, so the URL is the base address plus the codfee segment.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("codfee")
                .build().toString();
    }
}
