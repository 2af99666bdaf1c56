/*
 * Builds the currencies URL that fetches one currency with all fields, by its id given as text.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsMonedasPrestashop {

    public static String construirURLMonedaPorId(String idMoneda){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("currencies")
                .appendQueryParameter("filter[id]",idMoneda)
                .appendQueryParameter("display","full")
                .build().toString();
    }
}
