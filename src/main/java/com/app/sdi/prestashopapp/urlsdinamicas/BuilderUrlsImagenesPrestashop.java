/*
 * Builds product image URLs under images/products on Common.urlAPIPrestashop, either listing one
 * product's images or addressing a single image.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsImagenesPrestashop {

    public static String construirURLObtenerImagenesDeProducto(String idProducto){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("images").appendPath("products")
                .appendPath(idProducto)
                .build().toString();
    }

    public static String construirURLObtenerImagendeProducto(String idProducto,String idImagen){
        // Ids become path segments, and only this variant appends the trimmed API key as ws_key.
        // Product 12 and image 30 give .../images/products/12/30 followed by that parameter.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("images").appendPath("products")
                .appendPath(idProducto).appendPath(idImagen)
                .appendQueryParameter("ws_key",Common.apiKey.trim())
                .build().toString();
    }

}
