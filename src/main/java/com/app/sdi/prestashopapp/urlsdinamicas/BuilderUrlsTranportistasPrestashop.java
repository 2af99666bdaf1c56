package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

/**
 * Clase para construir las url para los transportistas de Prestashop
 */
public class BuilderUrlsTranportistasPrestashop {
    /**
     * Método para obtener la url del web service para lista de los transportistas disponibles obtenidos desde
     * Prestashop.
     *
     * @return Url del web service para lista de los transportistas disponibles obtenidos desde Prestashop.
     */
    public static String construirURLObtenerTransportistas() {
        // No query parameters are added. The request is just the base URL plus the "get_carriers"
        // path.
        return  Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("get_carriers").build().toString();
    }
}
