/*
 * Category tree node: each Categoria holds an id, a display name and a list of child categories.
 * When flagged as having children, its product count is computed recursively from them instead of
 * from its own stored number.
 */
package com.app.sdi.prestashopapp.models;

import java.util.ArrayList;

public class Categoria {
    private int id;
    private String nombre;
    private int numProductos;
    private boolean tieneHijas;
    /**
     * Filled only by anadirCategoriaHija; the getter hands out this live list, so changes made by
     * callers affect the tree.
     */
    private ArrayList<Categoria> arrayCategoriasHijas;

    /**
     * numProductos starts at 0 until setNumProductos is called.
     */
    public Categoria(int id, String nombre, boolean tieneHijas) {
        this.id = id;
        this.nombre = nombre;
        this.tieneHijas = tieneHijas;
        arrayCategoriasHijas = new ArrayList<>();
    }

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

    public boolean isTieneHijas() {
        return tieneHijas;
    }

    public ArrayList<Categoria> getArrayCategoriasHijas() {
        return arrayCategoriasHijas;
    }

    /**
     * With tieneHijas true the stored numProductos is ignored and the children's counts are summed
     * recursively, e.g. children reporting 3 and 5 give 8; a flagged node with no children returns
     * 0.
     */
    public int getNumProductos() {
        if (tieneHijas) {
            int suma = 0;
            for (Categoria hija:arrayCategoriasHijas) {
                suma = suma + hija.getNumProductos();
            }
            return suma;
        } else {
            return numProductos;
        }

    }

    public void setNumProductos(int pNumero) {
        numProductos = pNumero;
    }

    /**
     * Returns just the name, so any display built on toString shows the category name.
     */
    @Override
    public String toString() {
        return nombre;
    }

    public void anadirCategoriaHija(Categoria pCategoria) {
        arrayCategoriasHijas.add(pCategoria);
    }
}
