/*
 * Callback for fetching clients: the success method gets a list of Cliente, the error method
 * nothing.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.usuario.Cliente;

import java.util.List;

public interface CallBackObtencionClientes {
    void procesarRespuestaOK(List<Cliente> listaClientes);
    void procesarError();
}
