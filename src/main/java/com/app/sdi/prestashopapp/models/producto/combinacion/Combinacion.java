/*
 * Mutable model of one product combination: scalar data set from outside, the attribute values it
 * is made of, and the values picked on the product screen. Identity is the id alone, so lists,
 * sets and maps compare combinations only by that number. addItemSelected keeps at most one picked
 * value per non-null attribute group.
 */
package com.app.sdi.prestashopapp.models.producto.combinacion;

import com.app.sdi.prestashopapp.models.producto.CondicionesLimitesCantidades;

import java.util.ArrayList;
import java.util.List;

/**
 * Combinación de un producto: sus valores de atributo, precio, referencia, stock y límites de
 * cantidad. Dos combinaciones son iguales cuando tienen el mismo id.
 */
public class Combinacion {

    private int id;
    private String nombre;
    private float precio;
    /**
     * Referencia and urlImagen start empty, and their setters turn null into empty, so their
     * getters never return null.
     */
    private String referencia = "";
    private int numUnidadesMinimasParaVenta;
    private String urlImagen = "";
    private int stock;
    private boolean esCombinacionPorDefecto;
    /**
     * May stay null; tieneCantidadMaximaUnidadesVenta checks for that before it queries the
     * limits.
     */
    private CondicionesLimitesCantidades condicionesLimitesCantidades;
    private final List<ItemCombinacion> items = new ArrayList<>();
    /** Los valores elegidos en la ficha, uno por grupo de atributos, en el orden de los desplegables. */
    private final List<ItemCombinacion> itemsSelected = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public float getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia == null ? "" : referencia;
    }

    public int getNumUnidadesMinimasParaVenta() {
        return numUnidadesMinimasParaVenta;
    }

    public void setNumUnidadesMinimasParaVenta(int numUnidadesMinimasParaVenta) {
        this.numUnidadesMinimasParaVenta = numUnidadesMinimasParaVenta;
    }

    public String getUrlImagen() {
        return urlImagen;
    }

    public void setUrlImagen(String urlImagen) {
        this.urlImagen = urlImagen == null ? "" : urlImagen;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public boolean esCombinacionPorDefecto() {
        return esCombinacionPorDefecto;
    }

    public void setEsCombinacionPorDefecto(boolean esCombinacionPorDefecto) {
        this.esCombinacionPorDefecto = esCombinacionPorDefecto;
    }

    public CondicionesLimitesCantidades getCondicionesLimitesCantidades() {
        return condicionesLimitesCantidades;
    }

    public void setCondicionesLimitesCantidades(CondicionesLimitesCantidades condicionesLimitesCantidades) {
        this.condicionesLimitesCantidades = condicionesLimitesCantidades;
    }

    public boolean tieneCantidadMaximaUnidadesVenta() {
        return condicionesLimitesCantidades != null && condicionesLimitesCantidades.tieneCantidadMaxima();
    }

    /**
     * Both getters return the live lists, so changes made by callers change this combination.
     */
    public List<ItemCombinacion> getItems() {
        return items;
    }

    public List<ItemCombinacion> getItemsSelected() {
        return itemsSelected;
    }

    /**
     * Añade el valor elegido; si ya había uno de su grupo, lo sustituye.
     */
    public void addItemSelected(ItemCombinacion item) {
        // Only the first entry whose group equals the new item's group is removed. Entries with a
        // null group never match, and a new item with a null group is simply appended.
        for (int i = 0; i < itemsSelected.size(); i++) {
            GrupoAtributo grupo = itemsSelected.get(i).getGrupoAtributo();
            if (grupo != null && grupo.equals(item.getGrupoAtributo())) {
                itemsSelected.remove(i);
                break;
            }
        }
        // The new value always goes at the end, so replacing the first of [size, colour] leaves
        // [colour, size].
        itemsSelected.add(item);
    }

    /**
     * All other fields are ignored; changing the id while the object is inside a hash set or map
     * would hide it from lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Combinacion) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    /**
     * Shows the name, or the id as text when no name was set.
     */
    @Override
    public String toString() {
        return nombre != null ? nombre : String.valueOf(id);
    }
}
