package com.app.sdi.prestashopapp.helpers;

import com.app.sdi.prestashopapp.models.pedido.Pedido;

import java.util.Comparator;

/**Clase para ordenar listado de pedido por id */
public class SortPedidoById implements Comparator<Pedido> {

    @Override
    public int compare(Pedido pedido, Pedido pedido1) {
        // Subtracts the first id from the second so that higher ids sort first: ids 3 and 7 give
        // 4, placing 7 before 3.
        return pedido1.getId() - pedido.getId();
    }
}
