/*
 * Callback for creating an address: success receives the created id as an int, failure nothing.
 */
package com.app.sdi.prestashopapp.interfaces;

public interface ICreacionDireccionCallback {
  void crearDireccionOKCallback(int idDireccionCreada);
  void crearDireccionKOCallback();
}
