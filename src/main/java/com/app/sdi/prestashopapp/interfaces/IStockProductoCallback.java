/*
 * Stock callback with success and failure methods, neither carrying data.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface IStockProductoCallback {
    void procesarResultadoOKStock();
    void procesarResultadoKOStock();
}
