/*
 * A staff user built through EmpleadoBuilder, adding to Usuario a numeric employee type, a list of
 * assigned client ids and an order reference code. The numeric type is fixed at construction and
 * mapped to the TipoEmpleado enum on demand.
 */
package com.app.sdi.prestashopapp.models.usuario;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class Empleado extends Usuario {

    @Getter
    private final int idTipoEmpleado;
    @Getter @Setter
    private List<Integer> idsClientesAsignados;
    @Getter @Setter
    private String codigoReferenciaPedidos;

    private Empleado(EmpleadoBuilder builder) {
        super(builder);

        this.idTipoEmpleado = builder.idTipoEmpleado;
        // A new employee starts with no assigned clients and with an empty reference code rather
        // than null. Both are filled later through the Lombok setters.
        this.idsClientesAsignados = new ArrayList<>();
        this.codigoReferenciaPedidos = "";
    }

    public enum TipoEmpleado {
        SUPERADMIN,
        VENDEDOR
    }

    /**
     * Only id 4 maps to VENDEDOR. Id 1 and every other value map to SUPERADMIN, so an id left
     * unset in the builder (0) also yields SUPERADMIN.
     */
    public TipoEmpleado getTipoEmpleado() {
        if (getIdTipoEmpleado() == 1) return TipoEmpleado.SUPERADMIN;
        else if (getIdTipoEmpleado() == 4) return TipoEmpleado.VENDEDOR;
        else return TipoEmpleado.SUPERADMIN;
    }


    /**
     * The overrides return EmpleadoBuilder so chained calls keep access to setIdTipoEmpleado, and
     * crearEmpleado copies the values set so far.
     */
    public static class EmpleadoBuilder extends UsuarioBuilder {

        private int idTipoEmpleado;

        public EmpleadoBuilder(){}

        public Empleado crearEmpleado() {
            return new Empleado(this);
        }

        @Override
        public EmpleadoBuilder setNombre(String nombre) {
            super.setNombre(nombre);
            return this;
        }

        @Override
        public EmpleadoBuilder setApellidos(String apellidos) {
            super.setApellidos(apellidos);
            return this;
        }

        @Override
        public EmpleadoBuilder setPassword(String password) {
            super.setPassword(password);
            return this;
        }

        @Override
        public EmpleadoBuilder setEmail(String email) {
            super.setEmail(email);
            return this;
        }

        @Override
        public EmpleadoBuilder setId(int id) {
            super.setId(id);
            return this;
        }

        @Override
        public EmpleadoBuilder setIdIdioma(String idIdioma) {
            super.setIdIdioma(idIdioma);
            return this;
        }

        public EmpleadoBuilder setIdTipoEmpleado(int idTipoEmpleado) {
            this.idTipoEmpleado = idTipoEmpleado;
            return this;
        }
    }
}
