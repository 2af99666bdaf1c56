/*
 * Builds PrestaShop web service URLs for a customer's non-deleted addresses and for the
 * address_type records of a list of address ids, both through Uri.Builder on
 * Common.urlAPIPrestashop.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;
import android.text.TextUtils;

import com.app.sdi.prestashopapp.helpers.Common;

import java.util.List;

public class BuilderUrlsDireccionPrestashop {

    //OBTENCION DE DIRECCIONES PARA UN CLIENTE EN CONCRETO
    public static String construirURLDireccionesCliente(String idCliente){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("addresses")
                .appendQueryParameter("filter[id_customer]",idCliente)
                .appendQueryParameter("filter[deleted]","0")
                .appendQueryParameter("display","full")
                .build().toString();
    }

    public static String construirURLObtenerTiposDirecciones(List<Integer> idDirecciones){

        String ids;

        // One id is written as is and several are joined with "|", so after bracketing below [5]
        // gives "[5]" and [5, 9] gives "[5|9]". An empty list takes the join branch, and a null
        // list fails on size().
        if(idDirecciones.size()==1){
            ids = String.valueOf(idDirecciones.get(0));
        }else {
            ids = TextUtils.join("|",idDirecciones);
        }
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("address_type")
                .appendQueryParameter("filter[id_address]","["+ids+"]")
                .appendQueryParameter("display","full")
                .build().toString();
    }

}
