/*
 * Mutable carrier bean filled through setters. Its fields keep Java defaults (0, 0.0, false, null)
 * until they are set, and nothing here validates them or links one to another.
 */
package com.app.sdi.prestashopapp.models;

/**
 * Transportista disponible para la dirección de entrega, con su precio y su retraso de entrega.
 */
public class Transportista {

    private int id;
    private String nombre;
    /**
     * The two prices are stored separately; neither is computed from the other here.
     */
    private float precioSinImpuestos;
    private float precioConImpuestos;
    private boolean esGratis;
    private String retrasoEntrega;
    private String imagen;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public float getPrecioSinImpuestos() {
        return precioSinImpuestos;
    }

    public void setPrecioSinImpuestos(float precioSinImpuestos) {
        this.precioSinImpuestos = precioSinImpuestos;
    }

    public float getPrecioConImpuestos() {
        return precioConImpuestos;
    }

    public void setPrecioConImpuestos(float precioConImpuestos) {
        this.precioConImpuestos = precioConImpuestos;
    }

    /**
     * Returns the flag exactly as it was set. It is not derived from the prices, so a carrier can
     * be marked free while its prices are non-zero.
     */
    public boolean esGratuito() {
        return esGratis;
    }

    public void setEsGratis(boolean esGratis) {
        this.esGratis = esGratis;
    }

    public String getRetrasoEntrega() {
        return retrasoEntrega;
    }

    public void setRetrasoEntrega(String retrasoEntrega) {
        this.retrasoEntrega = retrasoEntrega;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }
}
