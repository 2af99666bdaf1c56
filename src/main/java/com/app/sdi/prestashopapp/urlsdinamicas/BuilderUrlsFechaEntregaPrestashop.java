/*
 * Builds estimated_delivery URLs on Common.urlAPIPrestashop, either for an address and carrier
 * pair or for an existing order id. Values are passed as text and percent-encoded by Uri.Builder.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsFechaEntregaPrestashop {

    public static String construirURLObtenerFechaEntregaTransportista(String idDireccion, String idTransportista){

        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("estimated_delivery")
                .appendQueryParameter("id_address",idDireccion)
                .appendQueryParameter("id_carrier",idTransportista)
                .build().toString();
    }

    public static String construirURLObtenerFechaEntregaPedido(String idPedido){

        // Takes only the order id, with no address or carrier parameters.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("estimated_delivery")
                .appendQueryParameter("id_order",idPedido)
                .build().toString();
    }
}
