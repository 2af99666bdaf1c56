/*
 * Callback that delivers a date String on success, or an error with no data.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface CallbackFechaEntrega {
    void procesarObtencionFechaEntregaOK(String fechaEntrega);
    void procesarObtencionFechaEntregaError();
}
