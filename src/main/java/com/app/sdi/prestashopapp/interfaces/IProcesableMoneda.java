/*
 * Single callback that receives a currency ISO code as a String.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface IProcesableMoneda {
    public void procesarCodigoIsoMoneda(String pCodigoIso);
}
