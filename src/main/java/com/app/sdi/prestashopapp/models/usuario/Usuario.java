/*
 * Holds the identity and account data shared by customers and employees. The values are copied
 * once from a UsuarioBuilder into final fields, and Lombok generates the getters. Equality and
 * hashing use only the id, and getClass is compared too, so a customer and an employee with the
 * same id are not equal.
 */
package com.app.sdi.prestashopapp.models.usuario;

import lombok.Getter;

/**
 * Datos comunes de un cliente y de un empleado. Dos usuarios son iguales cuando tienen el mismo id.
 */
public abstract class Usuario {

    @Getter
    private final int id;
    @Getter
    private final String nombre;
    @Getter
    private final String apellidos;
    @Getter
    private final String email;
    @Getter
    private final String password;
    @Getter
    private final String idIdioma;

    /**
     * Copies every builder field as it stands. A field that was never set stays 0 or null, and
     * nothing is checked.
     */
    protected Usuario(UsuarioBuilder builder) {
        this.id = builder.id;
        this.nombre = builder.nombre;
        this.apellidos = builder.apellidos;
        this.email = builder.email;
        this.password = builder.password;
        this.idIdioma = builder.idIdioma;
    }

    public String getNombreCompleto() {
        // Joins name and surname with one space, so "Ana" and "Ruiz" give "Ana Ruiz"; a null part
        // prints as "null".
        return String.format("%s %s", nombre, apellidos);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return id == ((Usuario) o).id;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(id);
    }

    /**
     * Builder base de ClienteBuilder y EmpleadoBuilder.
     */
    public static class UsuarioBuilder {

        private int id;
        private String nombre;
        private String apellidos;
        private String email;
        private String password;
        private String idIdioma;

        /**
         * Each setter returns the same builder so the calls can be chained before the builder is
         * passed to a subclass constructor.
         */
        public UsuarioBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public UsuarioBuilder setNombre(String nombre) {
            this.nombre = nombre;
            return this;
        }

        public UsuarioBuilder setApellidos(String apellidos) {
            this.apellidos = apellidos;
            return this;
        }

        public UsuarioBuilder setEmail(String email) {
            this.email = email;
            return this;
        }

        public UsuarioBuilder setPassword(String password) {
            this.password = password;
            return this;
        }

        public UsuarioBuilder setIdIdioma(String idIdioma) {
            this.idIdioma = idIdioma;
            return this;
        }
    }
}
