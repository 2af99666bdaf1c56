/*
 * Favourite-product callback: success receives a list of ProductoFavorito, failure receives
 * nothing.
 */
package com.app.sdi.prestashopapp.interfaces;

import com.app.sdi.prestashopapp.models.producto.ProductoFavorito;

import java.util.List;

public interface IProductosFavoritosCallback {
  void callbackOK(List<ProductoFavorito> listaProductosFavoritos);

  void callbackKO();
}
