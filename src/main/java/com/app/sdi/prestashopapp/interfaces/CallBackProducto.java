/*
 * Callback for loading products: the success method receives a list of Producto, the error method
 * nothing.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.producto.Producto;

import java.util.List;

public interface CallBackProducto {
    void procesarObtencionProductosOK(List<Producto> listaProductos);
    void procesarObtencionProductosError();
}
