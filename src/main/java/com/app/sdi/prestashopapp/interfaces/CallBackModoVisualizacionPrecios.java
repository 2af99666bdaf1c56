/*
 * Two-outcome callback: one method receives a GrupoCliente, the other carries no data.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;

public interface CallBackModoVisualizacionPrecios {
    void respuestaOK(GrupoCliente grupoCliente);
    void respuestaKO();
}
