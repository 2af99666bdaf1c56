/*
 * Carries one selectable search-filter option between Android components. The id, label, kind and
 * selection flag are written to a Parcel by writeToParcel and rebuilt by the Parcel constructor,
 * which CREATOR calls. Only the selection flag can change after construction.
 */
package com.app.sdi.prestashopapp.models.producto.filtro;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Una opción de una faceta de búsqueda (un valor de atributo, de característica, un fabricante,
 * una categoría o un orden). Los campos se escriben y se leen del Parcel en el mismo orden.
 */
public class FiltroProducto implements Parcelable {

    private String id;
    private String nombre;
    private String tipo;
    private boolean seleccionado;

    public FiltroProducto(String id, String nombre, String tipo, boolean seleccionado) {
        this.id = id;
        this.nombre = nombre;
        this.tipo = tipo;
        this.seleccionado = seleccionado;
    }

    /**
     * Reads id, nombre, tipo and then the flag; changing this order without changing writeToParcel
     * shifts every field.
     */
    protected FiltroProducto(Parcel in) {
        this.id = (String) in.readSerializable();
        this.nombre = (String) in.readSerializable();
        this.tipo = (String) in.readSerializable();
        this.seleccionado = (boolean) in.readSerializable();
    }

    public String getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public boolean isSeleccionado() {
        return seleccionado;
    }

    public void setSeleccionado(boolean seleccionado) {
        this.seleccionado = seleccionado;
    }

    /**
     * Android looks up this public static field by name to rebuild single instances and arrays
     * when a Parcel is unmarshalled.
     */
    public static final Parcelable.Creator<FiltroProducto> CREATOR = new Parcelable.Creator<FiltroProducto>() {
        @Override
        public FiltroProducto createFromParcel(Parcel source) {
            return new FiltroProducto(source);
        }

        @Override
        public FiltroProducto[] newArray(int size) {
            return new FiltroProducto[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.id);
        dest.writeSerializable(this.nombre);
        dest.writeSerializable(this.tipo);
        // The boolean is boxed to Boolean here, so the constructor can read it back with
        // readSerializable and unbox it.
        dest.writeSerializable(this.seleccionado);
    }
}
