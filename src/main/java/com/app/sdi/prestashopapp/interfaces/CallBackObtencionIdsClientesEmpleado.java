/*
 * Callback whose success and error methods both take no arguments.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface CallBackObtencionIdsClientesEmpleado {
    public void procesarRespuestaOK();
    public void procesarError();
}
