/*
 * A shop customer built through ClienteBuilder. It adds to Usuario a default group id, the ids of
 * every group it belongs to, a resolved GrupoCliente, a negotiated-payment-terms flag, a chosen
 * carrier and addresses, a single billing address, and favorite products. Lombok generates the
 * getters and setters named by the annotations, and idGroupDefault, idsGrupos and
 * condicionesPagoNegociadas get no setter, so they can only be given through the builder. The
 * address list and the favorites list start empty in each new instance and are filled later
 * through their setters. Favorites are looked up by product id, and addresses can be searched for
 * the first one with a valid NIF/NIE/CIF.
 */
package com.app.sdi.prestashopapp.models.usuario;

import com.app.sdi.prestashopapp.helpers.ValidadorFormatoPrestashop;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.Transportista;
import com.app.sdi.prestashopapp.models.producto.ProductoFavorito;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.IterableUtils;

import lombok.Getter;
import lombok.Setter;

public class Cliente extends Usuario {

    @Getter
    private int idGroupDefault;

    @Getter
    private List<Integer> idsGrupos;

    @Getter @Setter
    private GrupoCliente grupoCliente;

    @Getter
    private boolean condicionesPagoNegociadas;

    @Getter @Setter
    private Transportista transportistaElegido;

    @Getter @Setter
    private List<Direccion> direcciones;

    @Getter @Setter
    private Direccion direccionEntregaElegida;

    @Getter @Setter
    private Direccion direccionFacturacionElegida;

    /**
     * Only a setter is generated here, so the read accessor is the hand-written
     * tieneDireccionFacturacionUnica() below.
     */
    @Setter
    private boolean tieneDireccionFacturacionUnica;

    @Getter @Setter
    private Direccion direccionFacturacionUnica;

    @Getter @Setter
    private List<ProductoFavorito> productosFavoritos;

    /**
     * The constructor is private, so instances come only from ClienteBuilder.crearCliente.
     * super(builder) fills the Usuario fields before the customer-specific ones are copied.
     */
    private Cliente(ClienteBuilder builder) {
        super(builder);

        this.idGroupDefault = builder.idGroupDefault;
        this.idsGrupos = builder.idsGrupos;
        this.grupoCliente = builder.grupoCliente;

        this.condicionesPagoNegociadas = builder.condicionesPagoNegociadas;

        this.transportistaElegido = builder.transportistaElegido;
        // This starts as a fresh empty list, so buscarPrimeraDireccionConNifValido returns null
        // until addresses are set.
        this.direcciones = new ArrayList<Direccion>();
        this.direccionEntregaElegida = builder.direccionEntregaElegida;
        this.direccionFacturacionElegida = builder.direccionFacturacionElegida;
        this.tieneDireccionFacturacionUnica = builder.tieneDireccionFacturacionUnica;
        this.direccionFacturacionUnica = builder.direccionFacturacionUnica;

        // Starting empty gives the favorite lookups below a list to search on a new customer.
        this.productosFavoritos = new ArrayList<ProductoFavorito>();
    }


    public boolean tieneDireccionFacturacionUnica() {
        return tieneDireccionFacturacionUnica;
    }

    /**
     * Returns true when at least one favorite has the given product id; it relies on the lookup
     * returning null when nothing matches.
     */
    public boolean contieneProductoFavorito(int idProducto) {
        return getProductoFavoritoPorIdProducto(idProducto) != null;
    }


    /**
     * IterableUtils.find walks the list in order and returns the first favorite whose product id
     * equals the argument, or null if none does. When there are duplicates, only the earliest is
     * returned.
     */
    public ProductoFavorito getProductoFavoritoPorIdProducto(int idProducto) {
        return IterableUtils.find(getProductosFavoritos(),
                productoFavorito -> idProducto == productoFavorito.getIdProducto());
    }

    /**
     *
     * @return la primera dirección válida
     * (con NIF/NIE/CIF previamente validado)
     */
    public Direccion buscarPrimeraDireccionConNifValido() {
        // A null list, which the setter allows, gives null, just as a list with no valid address
        // does. Addresses are checked in list order, so the earliest one whose getDni passes
        // ValidadorFormatoPrestashop wins.
        if (this.direcciones == null) return null;

        for (Direccion direccion : this.direcciones) {
            if (ValidadorFormatoPrestashop.esValidoNIFNIECIF(direccion.getDni()))
                return direccion;
        }

        return null;
    }


    /**
     * Each override of a UsuarioBuilder setter returns ClienteBuilder, so one chain can mix
     * inherited and customer-specific setters in any order before crearCliente. Fields left unset
     * keep Java defaults: null, 0 or false.
     */
    public static class ClienteBuilder extends UsuarioBuilder {

        private int idGroupDefault;
        private List<Integer> idsGrupos;
        private boolean condicionesPagoNegociadas;
        private Transportista transportistaElegido;
        private List<Direccion> direcciones;
        private Direccion direccionEntregaElegida;
        private Direccion direccionFacturacionElegida;
        private boolean tieneDireccionFacturacionUnica;
        private Direccion direccionFacturacionUnica;

        private GrupoCliente grupoCliente;

        public ClienteBuilder(){}

        public Cliente crearCliente() {
            return new Cliente(this);
        }

        @Override
        public ClienteBuilder setNombre(String nombre) {
            super.setNombre(nombre);
            return this;
        }

        @Override
        public ClienteBuilder setApellidos(String apellidos) {
            super.setApellidos(apellidos);
            return this;
        }

        @Override
        public ClienteBuilder setPassword(String password) {
            super.setPassword(password);
            return this;
        }

        @Override
        public ClienteBuilder setEmail(String email) {
            super.setEmail(email);
            return this;
        }

        @Override
        public ClienteBuilder setId(int id) {
            super.setId(id);
            return this;
        }

        @Override
        public ClienteBuilder setIdIdioma(String idIdioma) {
            super.setIdIdioma(idIdioma);
            return this;
        }


        public ClienteBuilder setIdGroupDefault(int idGroupDefault) {
            this.idGroupDefault = idGroupDefault;
            return this;
        }

        public ClienteBuilder setIdsGrupos(List<Integer> idsGrupos) {
            this.idsGrupos = idsGrupos;
            return this;
        }

        public ClienteBuilder setCondicionesPagoNegociadas(boolean condicionesPagoNegociadas) {
            this.condicionesPagoNegociadas = condicionesPagoNegociadas;
            return this;
        }

        public ClienteBuilder setTransportistaElegido(Transportista transportistaElegido) {
            this.transportistaElegido = transportistaElegido;
            return this;
        }

        public ClienteBuilder setDirecciones(List<Direccion> direcciones) {
            this.direcciones = direcciones;
            return this;
        }

        public ClienteBuilder setDireccionEntregaElegida(Direccion direccionEntregaElegida) {
            this.direccionEntregaElegida = direccionEntregaElegida;
            return this;
        }

        public ClienteBuilder setDireccionFacturacionElegida(Direccion direccionFacturacionElegida) {
            this.direccionFacturacionElegida = direccionFacturacionElegida;
            return this;
        }

        private ClienteBuilder setTieneDireccionFacturacionUnica(boolean tieneDireccionFacturacionUnica) {
            this.tieneDireccionFacturacionUnica = tieneDireccionFacturacionUnica;
            return this;
        }

        private ClienteBuilder setDireccionFacturacionUnica(Direccion direccionFacturacionUnica) {
            this.direccionFacturacionUnica = direccionFacturacionUnica;
            return this;
        }

        public ClienteBuilder setGrupoCliente(GrupoCliente grupoCliente) {
            this.grupoCliente = grupoCliente;
            return this;
        }
    }
}
