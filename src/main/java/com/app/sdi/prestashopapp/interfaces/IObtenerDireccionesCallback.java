/*
 * Callback for fetching addresses: success receives a list of Direccion, failure receives no data.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.Direccion;

import java.util.List;

public interface IObtenerDireccionesCallback {
    void callbackObtenerDireccionesOK(List<Direccion> listaDirecciones);
    void callbackObtenerDireccionesKO();
}
