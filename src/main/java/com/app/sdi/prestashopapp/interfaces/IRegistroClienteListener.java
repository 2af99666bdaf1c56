/*
 * Listener whose two methods each take a String, one a URI and one a client-or-guest value.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface IRegistroClienteListener {
    void addFragmentWebview(String pUri);
    void addFragmentDireccionCliente(String esClienteOInvitado);
}
