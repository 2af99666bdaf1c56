/*
 * Callback for creating a client: success receives the new id as an int, failure nothing.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface ICreacionClienteCallback {
    void callbackCreacionClienteOK(int idClienteNuevo);
    void callbackCreacionClienteKO();
}
