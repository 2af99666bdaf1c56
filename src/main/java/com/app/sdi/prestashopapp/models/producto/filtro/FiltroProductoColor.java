/*
 * A product filter that carries a color string on top of the fields FiltroProducto keeps. When
 * parcelled, the base fields go first through super and the color follows, and the Parcel
 * constructor reads them back in that same order.
 */
package com.app.sdi.prestashopapp.models.producto.filtro;

import android.os.Parcel;
import android.os.Parcelable;

public class FiltroProductoColor extends FiltroProducto {

    // Atributos además de FiltroProducto
    private String color;


    public FiltroProductoColor(String id, String nombre, String tipo, boolean seleccionado, String color) {
        super(id, nombre, tipo, seleccionado);

        this.color = color;
    }

    /**
     * super(in) must run first so the base class consumes its own fields before color is read;
     * reading color earlier would take it from the wrong position.
     */
    private FiltroProductoColor(Parcel in) {
        super(in);

        this.color = (String) in.readSerializable();
    }


    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public static final Parcelable.Creator<FiltroProductoColor> CREATOR = new Parcelable.Creator<FiltroProductoColor>() {
        @Override
        public FiltroProductoColor createFromParcel(Parcel source) {
            return new FiltroProductoColor(source);
        }

        @Override
        public FiltroProductoColor[] newArray(int size) {
            return new FiltroProductoColor[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeSerializable(this.color);
    }
}
