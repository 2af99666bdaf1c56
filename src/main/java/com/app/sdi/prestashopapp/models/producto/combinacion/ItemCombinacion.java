/*
 * Holds one pairing of a GrupoAtributo with a ValorAtributo, the unit a product combination is
 * built from. The constructor stores both references as passed, without copying or checking them,
 * and plain setters can replace either one later.
 */
package com.app.sdi.prestashopapp.models.producto.combinacion;

public class ItemCombinacion {

    private GrupoAtributo grupoAtributo;
    private ValorAtributo valorAtributo;


    public ItemCombinacion(GrupoAtributo grupoAtributo, ValorAtributo valorAtributo) {
        this.grupoAtributo = grupoAtributo;
        this.valorAtributo = valorAtributo;
    }

    public GrupoAtributo getGrupoAtributo() {
        return grupoAtributo;
    }

    public void setGrupoAtributo(GrupoAtributo grupoAtributo) {
        this.grupoAtributo = grupoAtributo;
    }

    public ValorAtributo getValorAtributo() {
        return valorAtributo;
    }

    public void setValorAtributo(ValorAtributo valorAtributo) {
        this.valorAtributo = valorAtributo;
    }
}
