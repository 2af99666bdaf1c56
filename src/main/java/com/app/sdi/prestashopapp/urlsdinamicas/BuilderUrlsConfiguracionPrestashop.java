/*
 * Builds configurations URLs for reading shop settings: one fetches a fixed set of settings by
 * name, the other the minimum purchase value. Neither takes arguments, so each result depends only
 * on Common.urlAPIPrestashop.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsConfiguracionPrestashop {

    public static String construirURLConfigInicial(){
        // The names are joined with "|" inside one bracket pair so a single request returns all of
        // them, and display limits each record to its name and value.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("configurations")
                .appendQueryParameter("filter[name]","[PS_CARRIER_DEFAULT|PS_CURRENCY_DEFAULT|PS_OS_BANKWIRE|PS_COUNTRY_DEFAULT|PS_SHOP_STATE_ID|PS_LANG_DEFAULT|PS_UNIDENTIFIED_GROUP|PS_CUSTOMER_GROUP|PS_SHOP_NAME|PSAPP_ONLYONEINVOICEADDRESS_ENABLED|PS_STOCK_MANAGEMENT|PS_DISPLAY_QTIES|PS_ORDER_OUT_OF_STOCK|PS_VERSION_DB|PS_CATALOG_MODE]")
                .appendQueryParameter("display","[name,value]")
                .build().toString();
    }

    //OBTENCION IMPORTE MINIMO PARA LA FINALIZACION DE PEDIDO
    public static String construirURLImporteMinimoPedido(){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("configurations")
                .appendQueryParameter("filter[name]","PS_PURCHASE_MINIMUM")
                .appendQueryParameter("display","[value]")
                .build().toString();
    }

}
