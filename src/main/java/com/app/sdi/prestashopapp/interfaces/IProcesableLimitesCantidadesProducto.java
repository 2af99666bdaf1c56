/*
 * Single callback that hands over a list of CondicionesLimitesCantidades for a product.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.producto.CondicionesLimitesCantidades;

import java.util.List;

public interface IProcesableLimitesCantidadesProducto {
    void callbackLimitesCantidadesProducto(List<CondicionesLimitesCantidades> listaCondiciones);
}
