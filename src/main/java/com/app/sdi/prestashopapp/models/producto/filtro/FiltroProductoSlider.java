/*
 * A range filter that adds to FiltroProducto a unit, the full range bounds min and max, the
 * currently chosen sub-range minSelec and maxSelec, and minimum and maximum fraction digits. A new
 * slider starts with its selection covering the whole range, and initValues can be called again
 * later to reset it. Like the other filters, it appends its own fields after the parent's when
 * parcelled, and the Parcel constructor reads them in the identical order.
 */
package com.app.sdi.prestashopapp.models.producto.filtro;

import android.os.Parcel;
import android.os.Parcelable;

public class FiltroProductoSlider extends FiltroProducto {

    // Atributos además de FiltroProducto
    private String unidad;
    // Valor mínimo y máximo del rango de búsqueda
    private int min;
    private int max;

    // Valor mínimo y máximo seleccionados dentro del rango
    private int minSelec;
    private int maxSelec;

    private int minFractionDigits;
    private int maxFractionDigits;


    public FiltroProductoSlider(String id, String nombre, String tipo, boolean seleccionado,
                                String unidad, int min, int max, int minFractionDigits, int maxFractionDigits) {
        super(id, nombre, tipo, seleccionado);

        this.unidad = unidad;
        this.min = min;
        this.max = max;

        // initValues copies min and max, so it must run after they are assigned; run earlier, it
        // would leave the selection at 0 to 0. Example: min 10 and max 200 give minSelec 10 and
        // maxSelec 200.
        initValues();

        this.minFractionDigits = minFractionDigits;
        this.maxFractionDigits = maxFractionDigits;
    }

    /**
     * Resets the selection to the full range. setMin and setMax do not touch the selection, so
     * call this after changing the bounds if the selection should follow them.
     */
    public void initValues() {
        this.minSelec = this.min;
        this.maxSelec = this.max;
    }

    private FiltroProductoSlider(Parcel in) {
        super(in);

        this.unidad = (String) in.readSerializable();
        // The ints were boxed into Integer by writeSerializable, so the cast unboxes them. The
        // seven extra values must be read in the same order writeToParcel writes them.
        this.min = (int) in.readSerializable();
        this.max = (int) in.readSerializable();

        this.minSelec = (int) in.readSerializable();
        this.maxSelec = (int) in.readSerializable();

        this.minFractionDigits = (int) in.readSerializable();
        this.maxFractionDigits = (int) in.readSerializable();
    }


    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMinSelec() {
        return minSelec;
    }

    public void setMinSelec(int minSelec) {
        this.minSelec = minSelec;
    }

    public int getMaxSelec() {
        return maxSelec;
    }

    public void setMaxSelec(int maxSelec) {
        this.maxSelec = maxSelec;
    }

    public int getMinFractionDigits() {
        return minFractionDigits;
    }

    public void setMinFractionDigits(int minFractionDigits) {
        this.minFractionDigits = minFractionDigits;
    }

    public int getMaxFractionDigits() {
        return maxFractionDigits;
    }

    public void setMaxFractionDigits(int maxFractionDigits) {
        this.maxFractionDigits = maxFractionDigits;
    }

    public static final Parcelable.Creator<FiltroProductoSlider> CREATOR = new Parcelable.Creator<FiltroProductoSlider>() {
        @Override
        public FiltroProductoSlider createFromParcel(Parcel source) {
            return new FiltroProductoSlider(source);
        }

        @Override
        public FiltroProductoSlider[] newArray(int size) {
            return new FiltroProductoSlider[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parent fields come first so that the Parcel constructor, which calls super(in) before
        // reading anything else, finds them at the start.
        super.writeToParcel(dest, flags);

        dest.writeSerializable(this.unidad);
        dest.writeSerializable(this.min);
        dest.writeSerializable(this.max);

        dest.writeSerializable(this.minSelec);
        dest.writeSerializable(this.maxSelec);

        dest.writeSerializable(this.minFractionDigits);
        dest.writeSerializable(this.maxFractionDigits);
    }
}
