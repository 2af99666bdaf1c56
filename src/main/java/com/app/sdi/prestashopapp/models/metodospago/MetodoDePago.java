package com.app.sdi.prestashopapp.models.metodospago;

import java.util.Iterator;
import java.util.List;

public class MetodoDePago {
    /**
     Lo que identifica un método de pago en Prestashop es su módulo (nombreClave).
     getTipoPagoSegunModuloPago() traduce ese nombre de módulo al TipoPago de la app.
     */

    private int id;

    private String nombreClave; //Nombre del módulo de pago en Prestashop
    private String nombreAMostrar;

    private int idEstadoPedidoPagoOK;
    private int idEstadoPedidoPagoKO;

    public MetodoDePago(int id, String nombreClave, String nombreAMostrar,int idEstadoPedidoPagoOK
            ,int idEstadoPedidoPagoKO) {
        this.id = id;
        this.nombreClave = nombreClave;
        this.nombreAMostrar = nombreAMostrar;
        this.idEstadoPedidoPagoOK = idEstadoPedidoPagoOK;
        this.idEstadoPedidoPagoKO = idEstadoPedidoPagoKO;
    }

    public int getId() {
        return id;
    }

    public String getNombreClave() {
        return nombreClave;
    }

    public String getNombreAMostrar() {
        return nombreAMostrar;
    }

    public int getIdEstadoPedidoPagoOK() {
        return idEstadoPedidoPagoOK;
    }

    public int getIdEstadoPedidoPagoKO() {
        return idEstadoPedidoPagoKO;
    }

    public void setNombreAMostrar(String nombreAMostrar) {
        this.nombreAMostrar = nombreAMostrar;
    }

    public void setIdEstadoPedidoPagoOK(int idEstadoPedidoPagoOK) {
        this.idEstadoPedidoPagoOK = idEstadoPedidoPagoOK;
    }

    /**
     * Returns null for modules it does not know. Surrounding spaces and letter case are ignored.
     * PayPal and Lorlavan match any module name containing those words, while the rest need the
     * exact name.
     */
    public TipoPago getTipoPagoSegunModuloPago(){

        String modulo = nombreClave.trim().toLowerCase();
        if(modulo.equalsIgnoreCase("ps_cashondelivery")) {
            return TipoPago.CONTRAREEMBOLSO;
        }
        if(modulo.equalsIgnoreCase("codfee")) {
            return TipoPago.CONTRAREEMBOLSO_CON_COMISION;
        }
        if(modulo.contains("paypal")) {
            return TipoPago.PAYPAL;
        }
        if(modulo.contains("lorlavan")) {
            return TipoPago.LORLAVAN;
        }
        if(modulo.equalsIgnoreCase("ps_condicionesnegociadas")) {
            return TipoPago.CONDICIONES_PAGO_NEGOCIADAS;
        }
        if(modulo.equalsIgnoreCase("ps_wirepayment")) {
            return TipoPago.TRANSFERENCIA_BANCARIA;
        }
        if(modulo.equalsIgnoreCase("hhpayment")) {
            return TipoPago.RECIBO_BANCARIO;
        }
        return null;
    }
    /**
     * Returns the first method whose module maps to the given type, or null if none does. Passing
     * null returns the first method with an unrecognised module.
     */
    public static MetodoDePago buscarMetodoDePago(TipoPago tipoPago, List<MetodoDePago> metodosPagoDisponibles) {
        Iterator<MetodoDePago> metodosIterator = metodosPagoDisponibles.iterator();
        while(metodosIterator.hasNext()) {
            MetodoDePago metodo = metodosIterator.next();
            if(metodo.getTipoPagoSegunModuloPago() == tipoPago) {
                return metodo;
            }
        }
        return null;
    }

    /**
     * Payment types the app handles. Each one is reached from a module name in
     * getTipoPagoSegunModuloPago.
     */
    public enum TipoPago {
        CONDICIONES_PAGO_NEGOCIADAS,
        TRANSFERENCIA_BANCARIA,
        PAYPAL,
        LORLAVAN,
        CONTRAREEMBOLSO,
        CONTRAREEMBOLSO_CON_COMISION,
        RECIBO_BANCARIO
    }
}
