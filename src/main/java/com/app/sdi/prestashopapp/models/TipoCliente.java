/*
 * Pairs a display name with a customer-kind key, individual/self-employed or company, whose
 * getClave gives a fixed number. toString returns the name.
 */
package com.app.sdi.prestashopapp.models;

public class TipoCliente {
    public enum TIPO_CLIENTE_CLAVE {
        PARTICULAR_AUTONOMO(0),
        EMPRESA(1);

        int clave;

        TIPO_CLIENTE_CLAVE(int clave){
            this.clave = clave;
        }

        public int getClave() {
            return clave;
        }
    };

    private String nombreTipoCliente;
    private TIPO_CLIENTE_CLAVE tipoClienteClave;

    public TipoCliente(String nombreTipoCliente, TIPO_CLIENTE_CLAVE tipoClienteClave) {
        this.nombreTipoCliente = nombreTipoCliente;
        this.tipoClienteClave = tipoClienteClave;
    }

    /**
     * Returns the enum constant itself; call getClave on it for the number.
     */
    public TIPO_CLIENTE_CLAVE getTipoCliente() {
        return tipoClienteClave;
    }

    @Override
    public String toString() {
        return nombreTipoCliente;
    }
}
