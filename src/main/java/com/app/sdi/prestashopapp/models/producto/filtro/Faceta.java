/*
 * Models one filter facet: its name, type, type id and widget, whether several filters may be
 * chosen at once, the FiltroProducto list it offers, and whether it is shown open. It implements
 * Parcelable so it can travel between Android components. CREATOR is what the platform calls to
 * rebuild it, and the private Parcel constructor must read fields in exactly the order
 * writeToParcel writes them. Filters in the list are written as Parcelables together with their
 * concrete class, so color and slider filters come back as their own subclasses.
 */
package com.app.sdi.prestashopapp.models.producto.filtro;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public class Faceta implements Parcelable {

    private String nombre;
    private String tipo;
    private String idTipo;
    private ArrayList<FiltroProducto> filtros;
    private boolean seleccionMultiple;

    private String widget;

    // Controlamos el estado de la faceta
    private boolean abierta;


    /**
     * The filter list is stored as passed, not copied, and a new facet always starts closed.
     */
    public Faceta(String nombre, String tipo, String idTipo, ArrayList<FiltroProducto> filtros, boolean seleccionMultiple, String widget) {
        this.nombre = nombre;
        this.tipo = tipo;
        this.idTipo = idTipo;
        this.filtros = filtros;
        this.seleccionMultiple = seleccionMultiple;
        this.widget = widget;

        this.abierta = false;
    }

    private Faceta(Parcel in) {
        nombre = (String) in.readSerializable();
        tipo = (String) in.readSerializable();
        idTipo = (String) in.readSerializable();

        // The class loader lets the platform find FiltroProducto and its subclasses while
        // unmarshalling. requireNonNull makes a missing array fail here with NullPointerException
        // rather than inside the loop, and an empty array gives an empty list.
        Parcelable[] tempFiltros = in.readParcelableArray(FiltroProducto.class.getClassLoader());
        filtros = new ArrayList<>();
        for (Parcelable tempFiltro : Objects.requireNonNull(tempFiltros)) {
            this.filtros.add((FiltroProducto) tempFiltro);
        }

        // Booleans were written boxed through writeSerializable, so they are read back the same
        // way and unboxed by the cast.
        seleccionMultiple = (boolean) in.readSerializable();
        widget = (String) in.readSerializable();

        abierta = (boolean) in.readSerializable();
    }


    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getIdTipo() {
        return idTipo;
    }

    public void setIdTipo(String idTipo) {
        this.idTipo = idTipo;
    }

    public ArrayList<FiltroProducto> getFiltros() {
        return filtros;
    }

    public void setFiltros(ArrayList<FiltroProducto> filtros) {
        this.filtros = filtros;
    }

    public boolean isSeleccionMultiple() {
        return seleccionMultiple;
    }

    public void setSeleccionMultiple(boolean seleccionMultiple) {
        this.seleccionMultiple = seleccionMultiple;
    }

    public String getWidget() {
        return widget;
    }

    public void setWidget(String widget) {
        this.widget = widget;
    }

    public boolean isAbierta() {
        return abierta;
    }

    public void setAbierta(boolean abierta) {
        this.abierta = abierta;
    }

    public static final Parcelable.Creator<Faceta> CREATOR = new Parcelable.Creator<Faceta>() {
        @Override
        public Faceta createFromParcel(Parcel source) {
            return new Faceta(source);
        }

        @Override
        public Faceta[] newArray(int size) {
            return new Faceta[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is the expected value.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(nombre);
        dest.writeSerializable(tipo);
        dest.writeSerializable(idTipo);

        // The presized array lets toArray fill it in place, and an empty filter list writes a
        // zero-length array.
        Parcelable[] tempFiltros = new Parcelable[this.filtros.size()];
        dest.writeParcelableArray(this.filtros.toArray(tempFiltros), flags);

        dest.writeSerializable(seleccionMultiple);
        dest.writeSerializable(widget);

        dest.writeSerializable(abierta);
    }
}
