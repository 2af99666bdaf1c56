/*
 * Single-method hook, with no arguments, for processing cart rules.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface ICarritoProcesable {
    void procesarReglasCarrito();
}
