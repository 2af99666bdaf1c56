/*
 * Builds request URLs for the categories resource of the PrestaShop web service. Each one starts
 * from the shared base address in Common.urlAPIPrestashop and adds query parameters through
 * Uri.Builder, which percent-encodes keys and values. All three ask for full records and only
 * build strings, without sending any request.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;

import com.app.sdi.prestashopapp.helpers.Common;

public class BuilderUrlsCategoriasPrestashop {

    //BUSQUEDA DE CATEGORIAS:OBTENCION CATEGORIA POR ID
    public static String construirURLObtenerCategoriaPorId(int idCategoria){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("categories")
                .appendQueryParameter("display","full")
                .appendQueryParameter("filter[id]",String.valueOf(idCategoria))
                .build().toString();
    }

    //BUSQUEDA DE CATEGORIAS : OBTENCION SUBCATEGORIAS
    public static String construirURLObtenerCategoriasHijas(int idPadre,boolean activo,String campoOrdenacion, String direccionOrdenacion){
        // The sort value has the form [field_direction], so campoOrdenacion "position" and
        // direccionOrdenacion "ASC" give "[position_ASC]". activo becomes "1" or "0".
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("categories")
                .appendQueryParameter("filter[id_parent]",String.valueOf(idPadre))
                .appendQueryParameter("filter[active]",activo?"1":"0")
                .appendQueryParameter("sort",String.format("[%s_%s]",campoOrdenacion,direccionOrdenacion))
                .appendQueryParameter("display","full")
                .build().toString();
    }

    //BUSQUEDA DE CATEGORIAS : OBTENCION CATEGORIAS POR NIVEL DE PROFUNDIDAD
    public static String construirURLObtenerCategoriaPorNivel(String nivelProfundidad, String campoOrdenacion, String direccionOrdenacion){
        // Unlike the child-category query, the active filter is fixed to "1" here, and the depth
        // level is passed on as text unchanged.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("categories")
                .appendQueryParameter("filter[level_depth]",nivelProfundidad)
                .appendQueryParameter("filter[active]","1")
                .appendQueryParameter("sort",String.format("[%s_%s]",campoOrdenacion,direccionOrdenacion))
                .appendQueryParameter("display","full")
                .build().toString();

    }
}
