/*
 * Builds order URLs: the list of order states, and paged order listings for a customer or an
 * employee. Both listing methods start a Uri.Builder with display, limit and sort, then add
 * optional filters from FiltrosBusquedaPedidos before build(). A null filters object skips every
 * optional filter.
 */
package com.app.sdi.prestashopapp.urlsdinamicas;

import android.net.Uri;
import android.text.TextUtils;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.pedido.FiltrosBusquedaPedidos;
import com.app.sdi.prestashopapp.models.usuario.Empleado;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BuilderUrlsPedidosPrestashop {

    //OBTENCION DE ESTADOS DE PEDIDOS
    public static String construirURLEstadosPedido(){
        return Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("order_states")
                .appendQueryParameter("display","full")
                .build().toString();
    }

    //OBTENCION DE PEDIDOS POR CLIENTE
    public static String construirURLPedidosCliente(int idCliente, FiltrosBusquedaPedidos filtrosBusquedaPedidos, int inicio, int cantidad, String tipoOrden, String orden){
        // The customer id is wrapped in brackets, so 42 gives filter[id_customer]=[42]. Limit puts
        // the offset first, as in "0,20".
        Uri.Builder builder= Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("orders")
                .appendQueryParameter("display","full")
                .appendQueryParameter("filter[id_customer]", String.format("[%s]", idCliente))
                .appendQueryParameter("limit",String.format("%s,%s",inicio,cantidad))
                .appendQueryParameter("sort",String.format("[%s_%s]",tipoOrden,orden));
        // The builder is kept in a variable so the optional filters can be appended before build()
        // turns it into a string.
        if(filtrosBusquedaPedidos!=null){
            //Filtro de Fecha
            if(filtrosBusquedaPedidos.tieneFiltroFecha()){
                SimpleDateFormat date = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
                // Start and end are formatted with the same pattern, sent as "[start,end]" in
                // filter[date_add], and joined by date=1.
                builder.appendQueryParameter("date","1").appendQueryParameter("filter[date_add]",String.format("[%s,%s]",date.format(filtrosBusquedaPedidos.getFechaInicio()),date.format(filtrosBusquedaPedidos.getFechaFin())));
            }
            //Filtro de Solo Pendientes
            if(filtrosBusquedaPedidos.isSoloPendientes()){
                // Pending orders are selected by joining Common.idsEstadosPedidosPendientes with
                // "|", so states 1, 3 and 10 give "[1|3|10]".
                builder.appendQueryParameter("filter[current_state]",String.format("[%s]", TextUtils.join("|",Common.idsEstadosPedidosPendientes)));
            }
        }

        return builder.build().toString();
    }

    //OBTENCION DE PEDIDOS POR EMPLEADO
    public static String constuirURLPedidosEmpleado(Empleado empleado,FiltrosBusquedaPedidos filtrosBusquedaPedidos, int inicio, int cantidad, String tipoOrden, String orden){
        // There is no customer filter here; the employee type check below decides whether a
        // reference filter is added.
        Uri.Builder builder=Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("orders")
                .appendQueryParameter("display","full")
                .appendQueryParameter("limit",String.format("%s,%s",inicio,cantidad))
                .appendQueryParameter("sort",String.format("[%s_%s]",tipoOrden,orden));
        // Same optional filters, in the same order, as construirURLPedidosCliente.
        if(filtrosBusquedaPedidos!=null){
            if(filtrosBusquedaPedidos.tieneFiltroFecha()){
                SimpleDateFormat date = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());
                builder.appendQueryParameter("date","1").appendQueryParameter("filter[date_add]",String.format("[%s,%s]",date.format(filtrosBusquedaPedidos.getFechaInicio()),date.format(filtrosBusquedaPedidos.getFechaFin())));
            }
            if(filtrosBusquedaPedidos.isSoloPendientes()){
                builder.appendQueryParameter("filter[current_state]",String.format("[%s]", TextUtils.join("|",Common.idsEstadosPedidosPendientes)));
            }
        }
        //Solo en caso de ser un vendedor se lo filtrara por su referencia
        if(empleado.getTipoEmpleado()== Empleado.TipoEmpleado.VENDEDOR)
            builder.appendQueryParameter("filter[reference]",String.format("%%[%s]%%",empleado.getCodigoReferenciaPedidos()));

        // Before this line, only a VENDEDOR adds filter[reference] as "%[code]%" from
        // getCodigoReferenciaPedidos(), so code AB gives "%[AB]%". Other types get no reference
        // filter. A null empleado fails on getTipoEmpleado() even when the filters object is null.
        return builder.build().toString();
    }
}
