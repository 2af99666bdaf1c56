package com.app.sdi.prestashopapp.models.producto.combinacion;

/**
 * Grupo de atributos de un producto (talla, color...). Dos grupos son iguales cuando tienen el mismo id.
 */
public class GrupoAtributo {

    private final int id;
    private String nombre;

    public GrupoAtributo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((GrupoAtributo) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }
}
