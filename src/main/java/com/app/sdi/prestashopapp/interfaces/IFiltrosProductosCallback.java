/*
 * Callback for product filters: success gets a list of Faceta, failure gets an error message
 * String.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;

import java.util.ArrayList;

public interface IFiltrosProductosCallback {
  void obtenerFiltrosOKCallback(ArrayList<Faceta> listaFacetas);

  void obtenerFiltrosKOCallback(String mensajeError);
}
