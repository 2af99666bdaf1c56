/*
 * Process-wide singleton holding product search filters: an optional text query and an optional
 * price range with its own on/off flag. Everyone reaches the same object through getInstancia, so
 * a value set in one place is seen by every reader until it is changed or cleared.
 */
package com.app.sdi.prestashopapp.models;

public class FiltrosBusquedaProductos {

    /**
     * Created lazily on the first getInstancia call and kept for the life of the process.
     */
    private static FiltrosBusquedaProductos instancia = null;

    private boolean tieneParametroRangoPrecio;
    private boolean tieneTextoBusqueda;
    /**
     * Price bounds are whole numbers and default to 0; they only matter when
     * tieneParametroRangoPrecio is true.
     */
    private int precioMinimoProducto;
    private int precioMaximoProducto;
    private String textoBusqueda;

    private FiltrosBusquedaProductos() {}

    public static FiltrosBusquedaProductos getInstancia() {
        if (instancia == null) {
            instancia = new FiltrosBusquedaProductos();
        }

        return instancia;
    }

    public String getTextoBusqueda() {
        return textoBusqueda;
    }

    public void setTextoBusqueda(String pTextoBusqueda) {
        this.textoBusqueda = pTextoBusqueda;
    }

    /**
     * Result comes only from textoBusqueda: null or empty gives false, any other text, even a
     * single space, gives true.
     */
    public boolean tieneTextoBusqueda() {
        return textoBusqueda != null && !textoBusqueda.equals("");
    }

    public void setTieneTextoBusqueda(boolean pTieneTextoBusqueda) {
        this.tieneTextoBusqueda = pTieneTextoBusqueda;
    }

    public int getPrecioMinimoProducto() {
        return precioMinimoProducto;
    }

    public void setPrecioMinimoProducto(int pPrecioMinimo) {
        this.precioMinimoProducto = pPrecioMinimo;
    }

    public int getPrecioMaximoProducto() {
        return precioMaximoProducto;
    }

    public void setPrecioMaximoProducto(int pPrecioMaximo) {
        this.precioMaximoProducto = pPrecioMaximo;
    }

    public boolean tieneParametroRangoPrecio() {
        return tieneParametroRangoPrecio;
    }

    public void setTieneParametroRangoPrecio(boolean pTieneParametro) {
        this.tieneParametroRangoPrecio = pTieneParametro;
    }

    /**
     * Clears only the price range and its flag, setting both bounds to 0; the search text is left
     * as it is.
     */
    public void eliminarFiltrosBusqueda () {
        setTieneParametroRangoPrecio(false);
        setPrecioMinimoProducto(0);
        setPrecioMaximoProducto(0);
    }
}
