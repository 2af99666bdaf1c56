/*
 * Order callback with three no-argument outcomes (processed, empty list, fetch error) plus a
 * method taking a Pedido and its Cliente.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.pedido.Pedido;
import com.app.sdi.prestashopapp.models.usuario.Cliente;

public interface IPedidoProcesable {
    void procesarPedidos();
    void procesarListaPedidosVacia();
    void procesarErrorAlObtenerPedidos();
    void insertarNuevoPedido(Pedido pPedido, Cliente cliente);
}
