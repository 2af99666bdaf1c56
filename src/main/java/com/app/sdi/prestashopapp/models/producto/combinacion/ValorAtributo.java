/*
 * Holds one attribute value with its id, display text, position and owning group. Identity rests
 * on the id alone, so equals and hashCode ignore the text, position and group, and toString gives
 * the bare text.
 */
package com.app.sdi.prestashopapp.models.producto.combinacion;

/**
 * Valor de un grupo de atributos (XL, rojo...). Dos valores son iguales cuando tienen el mismo id;
 * los desplegables muestran el valor.
 */
public class ValorAtributo {

    private final int id;
    private String valor;
    private int position;
    private GrupoAtributo grupoAtributo;

    public ValorAtributo(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public GrupoAtributo getGrupoAtributo() {
        return grupoAtributo;
    }

    public void setGrupoAtributo(GrupoAtributo grupoAtributo) {
        this.grupoAtributo = grupoAtributo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Only the id is compared, so a value whose text or group changed still matches its
        // earlier copy in a HashSet or a list lookup, and values with the same id in two groups
        // count as equal.
        return id == ((ValorAtributo) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    @Override
    public String toString() {
        return valor;
    }
}
