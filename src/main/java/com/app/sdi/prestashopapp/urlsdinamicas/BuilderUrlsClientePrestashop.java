/*
 * Builds customer request URLs for the PrestaShop web service: login, lookup by id or email, paged
 * listings, text searches, the customer group, and customer ids taken from cart rules linked to an
 * employee. Each method starts from Common.urlAPIPrestashop, appends one resource segment and adds
 * query parameters with Uri.Builder, so every value is percent-encoded. The paged methods share
 * the same "limit" and "sort" formats. The id-list variants restrict results to the ids in the
 * given list.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;
import android.text.TextUtils;

import com.app.sdi.prestashopapp.helpers.Common;

import java.util.List;

public class BuilderUrlsClientePrestashop {

    public static String construirURLLoginCliente(String usuario, String clave){
        // The user value is sent twice, as filter[email] and as a plain email parameter, next to
        // the password parameter. It goes to customer_app rather than customers, and only active
        // records are filtered for.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("customer_app")
                .appendQueryParameter("filter[active]","1")
                .appendQueryParameter("filter[email]", usuario)
                .appendQueryParameter("password", clave)
                .appendQueryParameter("email", usuario)
                .appendQueryParameter("display","full")
                .build().toString();
    }

    //OBTENCION DE URL CLIENTE POR ID
    public static String construirURLClientePorId(int idCliente){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("customers")
                .appendQueryParameter("display", "full")
                .appendQueryParameter("filter[active]","1")
                .appendQueryParameter("filter[id]", Integer.toString(idCliente))
                .build().toString();
    }

    //OBTENCION DE URL CLIENTE POR EMAIL
    public static String construirURLClientePorEmail(String email, boolean activo){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("customers")
                .appendQueryParameter("filter[active]",activo?"1":"0")
                .appendQueryParameter("filter[email]", email)
                .appendQueryParameter("display","full")
                .build().toString();
    }

    public static String getURLObtencionClientes(int cantidad,int inicio,String tipoOrden,String orden){
        // Limit is written offset first, so inicio 20 and cantidad 10 give "20,10". Sort follows
        // [field_direction], for example "[id_DESC]".
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("customers")
                .appendQueryParameter("display","full")
                .appendQueryParameter("filter[active]","1")
                .appendQueryParameter("limit",String.format("%s,%s",inicio,cantidad))
                .appendQueryParameter("sort",String.format("[%s_%s]",tipoOrden,orden))
                .build().toString();
    }

    //OBTENCION DE CLIENTES POR IDS : OBTENCION DE CLIENTES ASIGNADOS A EMPLEADOS
    public static String getURLObtencionClientesPorId(List<Integer> listaIdClientes, int cantidad,int inicio, String tipoOrden, String orden){
        // Ids are joined with "|" inside brackets, so [3, 7, 12] becomes "[3|7|12]". Unlike the
        // other listing methods here, this one adds no active filter.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("customers")
                .appendQueryParameter("display","full")
                .appendQueryParameter("filter[id]",String.format("[%s]",TextUtils.join("|",listaIdClientes)))
                .appendQueryParameter("limit",String.format("%s,%s",inicio,cantidad))
                .appendQueryParameter("sort",String.format("[%s_%s]",tipoOrden,orden))
                .build().toString();
    }

    //OBTENCION CLIENTES ASIGNADOS A EMPLEADOS
    public static String getUrlClientesAsignadosAEmpleado(String codigoReferenciaEmpleado){
        // Returns only the id_customer field of active cart rules whose name matches the employee
        // reference code, so the response carries customer ids rather than full customers.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("cart_rules")
                .appendQueryParameter("display","[id_customer]")
                .appendQueryParameter("filter[name]",codigoReferenciaEmpleado)
                .appendQueryParameter("filter[active]","1")
                .build().toString();
    }

    //BUSQUEDA DE CLIENTES
    public static String getURLBusquedaClientes(String tipoFiltro, String valor,int cantidad,int inicio, String tipoOrden, String orden){
        // The filter key is built from tipoFiltro, so "lastname" gives filter[lastname]. The value
        // becomes "%[valor]%", so "ana" gives "%[ana]%". Uri.Builder then percent-encodes the
        // percent signs and brackets.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("customers")
                .appendQueryParameter("display","full")
                .appendQueryParameter("filter[active]","1")
                .appendQueryParameter(String.format("filter[%s]",tipoFiltro),String.format("%%[%s]%%",valor))
                .appendQueryParameter("limit",String.format("%s,%s",inicio,cantidad))
                .appendQueryParameter("sort",String.format("[%s_%s]",tipoOrden,orden))
                .build().toString();
    }

    //BUSQUEDA DE CLIENTES POR ID
    public static String getURLBusquedaClientesPorIds(String tipoFiltro, String valor, List<Integer> listaIdClientes, int cantidad,int inicio, String tipoOrden, String orden){
        // Combines the id restriction of getURLObtencionClientesPorId with the text filter of
        // getURLBusquedaClientes, so the request carries both filters plus the active filter.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("customers")
                .appendQueryParameter("display","full")
                .appendQueryParameter("filter[id]",String.format("[%s]",TextUtils.join("|",listaIdClientes)))
                .appendQueryParameter("filter[active]","1")
                .appendQueryParameter(String.format("filter[%s]",tipoFiltro),String.format("%%[%s]%%",valor))
                .appendQueryParameter("limit",String.format("%s,%s",inicio,cantidad))
                .appendQueryParameter("sort",String.format("[%s_%s]",tipoOrden,orden))
                .build().toString();
    }

    public static String construirURLGrupoCliente (String idGrupo){
        // idGrupo is passed as text and placed in filter[id] without brackets.
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("groups")
                .appendQueryParameter("filter[id]",idGrupo)
                .appendQueryParameter("display","full")
                .build().toString();
    }
}
