package com.app.sdi.prestashopapp.models.pedido;

/**
 * Estado de un pedido (order_states): id, nombre y color con el que se muestra.
 */
public class EstadoPedido {

    private final int id;
    private final String nombre;
    private final String color;

    public EstadoPedido(int id, String nombre, String color) {
        this.id = id;
        this.nombre = nombre;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getColor() {
        return color;
    }
}
