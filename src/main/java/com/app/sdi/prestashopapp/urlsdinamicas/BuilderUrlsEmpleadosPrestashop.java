/*
 * Builds URLs for employee login against employee_app and for the cart rules whose description
 * holds an employee's email, both based on Common.urlAPIPrestashop.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsEmpleadosPrestashop {

    public static String construirURLLoginEmpleado(String usuario, String clave){
        // Same shape as the customer login URL: the email goes into both filter[email] and email,
        // and only active employees are filtered for.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("employee_app")
                .appendQueryParameter("filter[active]","1")
                .appendQueryParameter("filter[email]", usuario)
                .appendQueryParameter("password", clave)
                .appendQueryParameter("email", usuario)
                .appendQueryParameter("display","full")
                .build().toString();
    }

    public static String construirURLValeDescuento(String emailEmpleado){
        // Unlike most builders here, this one adds the API key itself as ws_key, trimmed of
        // surrounding whitespace. A null Common.apiKey would throw at this call.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("cart_rules")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("filter[description]",emailEmpleado)
                .appendQueryParameter("ws_key",Common.apiKey.trim())
                .build().toString();
    }
}
