/*
 * Listener through which an address adapter passes back the chosen Direccion and reads the
 * same-billing-and-delivery checkbox state.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.Direccion;

public interface OnAdapterDireccionInteractionListener {
    void seleccionarMismaDireccionFacturacionQueEntrega(Direccion direccion);
    boolean estaMarcadoCheckBoxMismaDireccionEntregaFacturacion();
}
