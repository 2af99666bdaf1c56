package com.app.sdi.prestashopapp.urlsdinamicas;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.app.sdi.prestashopapp.helpers.Common;

/**
 * Clase para construir las url para las reglas del carrito de Prestashop
 */
public class BuilderUrlsReglasCarritoPrestashop {
    /**
     * Método para obtener el listado de reglas activas que se pueden aplicar en el carrito, es decir, las
     * promociones.
     *
     * @param idClienteSeleccionado    Id del cliente seleccionado.
     * @param incluirPromocionesActivas Indica si deben incluirse las promociones que estén activas.
     * @param parametrosDelWebService   Array con los parámetro del web service a solicitar.
     * @param context                   Contexto de la aplicación.
     * @return Url del web service para obtener el listado de reglas activas que se pueden aplicar en el carrito,
     * es decir, las promociones.
     */
    public static String construirURLReglasCarritoCliente(int idClienteSeleccionado, boolean incluirPromocionesActivas,
                                                          String[] parametrosDelWebService, Context context) {
        // Defaults to "full" whenever the caller gives no field list.
        String parametrosWebService = "full";

        //Inicializar los parámetro del web service.
        if (parametrosDelWebService != null && parametrosDelWebService.length > 0) {
            // Fields are joined with commas inside brackets: {"id","name"} gives
            // "display=[id,name]". A null or empty array keeps "full".
            parametrosWebService = "[" + TextUtils.join(",", parametrosDelWebService) + "]";
        }


        String valorFiltroClientePuedeUtilizarRegla;

        SharedPreferences mPrefsLogin = context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        // If the "loginCorrecto" key is missing from "SymPrestapp", it reads as false, which
        // selects the not-logged-in filter.
        boolean loginCorrecto = mPrefsLogin.getBoolean("loginCorrecto", false);
        //El valor del filtro debe ser 0 para clientes o 0 &&  id_customer seleccionado para usuarios online.
        if (loginCorrecto){
            // For a logged-in user, matches rules with id_customer 0 or this customer's id: id 42
            // gives "[0|42]".
            valorFiltroClientePuedeUtilizarRegla = "[0|" + String.valueOf(idClienteSeleccionado) + "]";
        } else {
            // For a user who is not logged in, idClienteSeleccionado is ignored and only
            // id_customer 0 is matched.
            valorFiltroClientePuedeUtilizarRegla = "0";
        }


        return Uri.parse(Common.urlAPIPrestashop).buildUpon()
                .appendPath("cart_rules")
                .appendQueryParameter("display", parametrosWebService)
                .appendQueryParameter("filter[active]", incluirPromocionesActivas ? "1" : "0")
                .appendQueryParameter("filter[id_customer]", valorFiltroClientePuedeUtilizarRegla)
                .build().toString();
    }
}
