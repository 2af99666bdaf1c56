/*
 * Carries the minimum and maximum quantity limits for a product or one of its combinations. An
 * instance starts from the no-argument constructor and is filled through setters. The query
 * methods treat a zero combination id as not tied to a combination, and a minimum or maximum of
 * zero or less as no limit.
 */
package com.app.sdi.prestashopapp.models.producto;

public class CondicionesLimitesCantidades {
    private int id;
    private int idProducto;
    private int idCombinacion;
    private boolean activo;
    private int cantidadMinima;
    private int cantidadMaxima;
    private String fechaLimiteValidez;
    private int idGrupoUsuario;
    private int idShop;

    public CondicionesLimitesCantidades(){

    }

    public int getIdCombinacion() {
        return idCombinacion;
    }

    public boolean esCondicionesLimitesDeCombinacion(){
        return idCombinacion != 0;
    }

    public int getCantidadMinima() {
        return cantidadMinima;
    }

    /**
     * A negative value also counts as no minimum; tieneCantidadMaxima applies the same rule to the
     * maximum.
     */
    public boolean tieneCantidadMinima(){
        return cantidadMinima > 0;
    }

    public int getCantidadMaxima() {
        return cantidadMaxima;
    }

    public boolean tieneCantidadMaxima(){
        return cantidadMaxima > 0;
    }

    public String getFechaLimiteValidez() {
        return fechaLimiteValidez;
    }

    public int getIdGrupoUsuario() {
        return idGrupoUsuario;
    }

    /**
     * Calls equals on the stored text, and the field starts null, so setFechaLimiteValidez must
     * have been called with non-null text first.
     */
    public boolean noTieneFechaLimiteValidez(){
        return fechaLimiteValidez.equals("");
    }

    public void setIdProducto(int idProducto) {
        this.idProducto = idProducto;
    }

    public void setIdCombinacion(int idCombinacion) {
        this.idCombinacion = idCombinacion;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public void setCantidadMinima(int cantidadMinima) {
        this.cantidadMinima = cantidadMinima;
    }

    public void setCantidadMaxima(int cantidadMaxima) {
        this.cantidadMaxima = cantidadMaxima;
    }

    public void setFechaLimiteValidez(String fechaLimiteValidez) {
        this.fechaLimiteValidez = fechaLimiteValidez;
    }

    public void setIdGrupoUsuario(int idGrupoUsuario) {
        this.idGrupoUsuario = idGrupoUsuario;
    }

    /**
     * Writes the idShop field.
     */
    public void setIdTienda(int idShop) {
        this.idShop = idShop;
    }
}
