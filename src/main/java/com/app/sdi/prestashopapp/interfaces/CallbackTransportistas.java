/*
 * Callback with three outcomes for carriers: a list of Transportista, an error, or an empty-list
 * case kept apart from the list one.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.Transportista;

import java.util.List;

public interface CallbackTransportistas {
    void procesarTransportistasOK(List<Transportista> listaTransportistas);
    void procesarTransportistasError();
    void procesarTransportistasListaVacia();
}
