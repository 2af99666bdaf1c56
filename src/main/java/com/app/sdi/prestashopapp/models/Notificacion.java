package com.app.sdi.prestashopapp.models;

import java.io.Serializable;

/**
 * Notificación recibida por la app: título y cuerpo. Viaja en el Intent que abre la app.
 */
public class Notificacion implements Serializable {

    private final String titulo;
    private final String cuerpo;

    public Notificacion(String titulo, String cuerpo) {
        this.titulo = titulo;
        this.cuerpo = cuerpo;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getCuerpo() {
        return cuerpo;
    }
}
