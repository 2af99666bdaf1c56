/*
 * Holds the order-search filters (a start date, an end date and a pending-only flag) and lets them
 * travel between Android components inside a Parcel. The public constructor and inicializarFiltros
 * both reset every filter to off. writeToParcel and the Parcel constructor, reached through
 * CREATOR, must write and read the three values in the same order. tieneFiltro tells callers
 * whether any filter is active.
 */
package com.app.sdi.prestashopapp.models.pedido;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FiltrosBusquedaPedidos implements Parcelable {

    private Date fechaInicio;
    private Date fechaFin;
    private boolean soloPendientes;

    public FiltrosBusquedaPedidos() {
        inicializarFiltros();
    }

    /**
     * Can also clear an existing instance; after this call tieneFiltro returns false.
     */
    public void inicializarFiltros(){
        fechaInicio = null;
        fechaFin = null;
        soloPendientes = false;
    }

    /**
     * Reads in the exact order writeToParcel writes: start, end, flag. Reordering either side
     * would put values in the wrong fields or fail the casts.
     */
    protected FiltrosBusquedaPedidos(Parcel in) {
        fechaInicio = (Date) in.readSerializable();
        fechaFin = (Date) in.readSerializable();
        soloPendientes = (boolean) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(fechaInicio);
        dest.writeSerializable(fechaFin);
        dest.writeSerializable(soloPendientes);
    }

    public static final Creator<FiltrosBusquedaPedidos> CREATOR = new Creator<FiltrosBusquedaPedidos>() {
        @Override
        public FiltrosBusquedaPedidos createFromParcel(Parcel in) {
            return new FiltrosBusquedaPedidos(in);
        }

        @Override
        public FiltrosBusquedaPedidos[] newArray(int size) {
            return new FiltrosBusquedaPedidos[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getFechaInicio() {
        return fechaInicio;
    }

    public void setFechaInicio(Date fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public Date getFechaFin() {
        return fechaFin;
    }

    public void setFechaFin(Date fechaFin) {
        this.fechaFin = fechaFin;
    }

    public boolean isSoloPendientes() {
        return soloPendientes;
    }

    public void setSoloPendientes(boolean soloPendientes) {
        this.soloPendientes = soloPendientes;
    }

    /**
     * A date range counts only when both ends are set; a single date alone does not make this
     * true.
     */
    public boolean tieneFiltroFecha(){
        return (fechaInicio != null && fechaFin != null);
    }

    public boolean tieneFiltro(){
        return tieneFiltroFecha() || isSoloPendientes();
    }
}
