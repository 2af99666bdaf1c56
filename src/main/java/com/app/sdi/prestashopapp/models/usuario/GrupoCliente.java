/*
 * A customer group with its id, name, discount, price display mode and whether prices are shown,
 * plus a per-category discount list that starts empty. The no-argument constructor supplies the
 * defaults for the visitor group, and the static mapper turns a numeric display-mode id into the
 * enum.
 */
package com.app.sdi.prestashopapp.models.usuario;

import java.util.ArrayList;
import java.util.HashMap;

import lombok.Getter;
import lombok.Setter;

public class GrupoCliente {

    @Getter @Setter
    private int id;
    @Getter @Setter
    private String nombre;

    @Getter @Setter
    private float descuento;

    /**
     * This field uses hand-written accessors instead of Lombok annotations; they simply read and
     * assign the field.
     */
    private ModoVisualizacionPrecios modoVisualizacionPrecios;
    @Getter @Setter
    private boolean mostrarPrecios;


    ArrayList<HashMap<String, Float>> descuentosCategoria;


    public ModoVisualizacionPrecios getModoVisualizacionPrecios() {
        return modoVisualizacionPrecios;
    }

    public void setModoVisualizacionPrecios(ModoVisualizacionPrecios modoVisualizacionPrecios) {
        this.modoVisualizacionPrecios = modoVisualizacionPrecios;
    }

    /**
     * Only id 1 maps to taxes-excluded, while 0 and every other value give taxes-included. This
     * matches the ids the enum constants carry, so passing getIdModoVisualizacionPrecios of either
     * constant returns that same constant.
     */
    public static ModoVisualizacionPrecios getTipoModoVisualizacionPrecios(int idModoVisualizacionPrecios) {
        if (idModoVisualizacionPrecios == 1) return ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS;
        else return ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_INCLUIDOS;
    }

    public enum ModoVisualizacionPrecios {

        //Se mostrarán los precios IMPUESTOS INCLUIDOS para este grupo de clientes
        MODO_VISUALIZACION_IMPUESTOS_INCLUIDOS(0),
        //Se mostrarán los precios IMPUESTOS EXCLUIDOS para este grupo de clientes
        MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS(1);


        // Atributos
        private int idModoVisualizacionPrecios;


        // Métodos
        ModoVisualizacionPrecios(int idModoVisualizacionPrecios) {
            this.idModoVisualizacionPrecios = idModoVisualizacionPrecios;
        }

        public int getIdModoVisualizacionPrecios() {
            return this.idModoVisualizacionPrecios;
        }
    }


    public GrupoCliente(int id, String nombre, float descuento, ModoVisualizacionPrecios modoVisualizacionPrecios,
                        boolean mostrarPrecios) {
        this.id = id;
        this.nombre = nombre;
        this.descuento = descuento;
        this.modoVisualizacionPrecios = modoVisualizacionPrecios;
        this.mostrarPrecios = mostrarPrecios;

        // Both constructors create the category discount list, so a new group never holds null
        // there.
        this.descuentosCategoria = new ArrayList<HashMap<String, Float>>();
    }

    /**
     * Datos por defecto del grupo de Visitante
     */
    public GrupoCliente() {
        this.id = 1;
        this.nombre = "Visitante";
        this.descuento = 0;
        this.modoVisualizacionPrecios = ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS;
        this.mostrarPrecios = true;

        this.descuentosCategoria = new ArrayList<HashMap<String, Float>>();
    }
}
