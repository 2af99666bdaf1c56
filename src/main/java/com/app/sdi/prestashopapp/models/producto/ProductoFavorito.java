package com.app.sdi.prestashopapp.models.producto;

/**
 * Producto favorito de un cliente: id de la fila en habituales_app e id del producto.
 */
public class ProductoFavorito {

    private final int id;
    private final int idProducto;

    public ProductoFavorito(int id, int idProducto) {
        this.id = id;
        this.idProducto = idProducto;
    }

    public int getId() {
        return id;
    }

    public int getIdProducto() {
        return idProducto;
    }
}
