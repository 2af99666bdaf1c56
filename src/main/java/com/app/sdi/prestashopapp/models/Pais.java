package com.app.sdi.prestashopapp.models;

/**
 * País de una dirección. Los desplegables muestran su nombre.
 */
public class Pais {

    private final int id;
    private final String name;

    public Pais(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
