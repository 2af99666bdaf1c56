/*
 * Represents one order: its customer, cart lines, date and time as text, state, monetary totals
 * and related ids. Instances are built through the nested PedidoBuilder, whose chained setters
 * fill the builder's own fields. Its crearPedido then hands the builder to the Pedido constructor,
 * which copies every field across. Most values can still be changed later through setters.
 * getCliente attaches an empty GrupoCliente on demand, and getNumProductos derives a unit count
 * from the lines.
 */
package com.app.sdi.prestashopapp.models.pedido;

import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;

import java.util.List;

public class Pedido {

    private int id;
    private Cliente cliente;
    /**
     * This is the same list object that was passed to the builder, not a copy, so later changes to
     * that list show up here.
     */
    private List<LineaCarritoCompra> lineas;
    private String referencia;
    /**
     * Date and time are kept as plain strings; this class never parses them.
     */
    private String fecha;
    private String hora;
    private String observaciones;
    private EstadoPedido estado;
    /**
     * The totals are stored as given; nothing here recomputes precioTotal from the other amounts.
     */
    private float totalProductos;
    private float totalDescuentos;
    private float totalGastosEnvio;
    private float totalImpuestos;
    private float precioTotal;
    private int idDireccion;
    private int idMoneda;
    private int idIdioma;
    private int idTransportista;
    private String formaDePago;

    /**
     * Copies each builder field; object fields such as cliente and lineas keep pointing at the
     * same objects the builder held. Builder fields that were never set arrive as 0, 0f or null.
     */
    public Pedido(PedidoBuilder pedidoBuilder){
        this.id = pedidoBuilder.id;
        this.cliente = pedidoBuilder.cliente;
        this.lineas = pedidoBuilder.lineas;
        this.referencia = pedidoBuilder.referencia;
        this.fecha = pedidoBuilder.fecha;
        this.hora = pedidoBuilder.hora;
        this.observaciones = pedidoBuilder.observaciones;
        this.estado = pedidoBuilder.estado;
        this.totalProductos = pedidoBuilder.totalProductos;
        this.totalDescuentos = pedidoBuilder.totalDescuentos;
        this.totalGastosEnvio = pedidoBuilder.totalGastosEnvio;
        this.totalImpuestos = pedidoBuilder.totalImpuestos;
        this.precioTotal = pedidoBuilder.precioTotal;
        this.idDireccion = pedidoBuilder.idDireccion;
        this.idMoneda = pedidoBuilder.idMoneda;
        this.idIdioma = pedidoBuilder.idIdioma;
        this.idTransportista = pedidoBuilder.idTransportista;
        this.formaDePago = pedidoBuilder.formaDePago;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Cliente getCliente() {
        // Requires cliente to be non-null. When the customer has no group, a new GrupoCliente is
        // attached to that Cliente object itself. The change persists, later calls find it already
        // set, and anyone else holding the same Cliente sees it too.
        if(cliente.getGrupoCliente() == null) cliente.setGrupoCliente(new GrupoCliente());

        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getHora() {
        return hora;
    }

    /**
     * Returns the held list itself, so a caller that modifies it changes this order.
     */
    public List<LineaCarritoCompra> getLineas() {
        return lineas;
    }

    public float getTotalProductos() {
        return totalProductos;
    }

    public void setTotalProductos(float totalProductos) {
        this.totalProductos = totalProductos;
    }

    public float getTotalDescuentos() {
        return totalDescuentos;
    }

    public void setTotalDescuentos(float totalDescuentos) {
        this.totalDescuentos = totalDescuentos;
    }

    public float getTotalGastosEnvio() {
        return totalGastosEnvio;
    }

    public void setTotalGastosEnvio(float totalGastosEnvio) {
        this.totalGastosEnvio = totalGastosEnvio;
    }

    public float getTotalImpuestos() {
        return totalImpuestos;
    }

    public void setTotalImpuestos(float totalImpuestos) {
        this.totalImpuestos = totalImpuestos;
    }

    public float getPrecioTotal() {
        return precioTotal;
    }

    public void setPrecioTotal(float precioTotal) {
        this.precioTotal = precioTotal;
    }

    public EstadoPedido getEstado() {
        return estado;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }

    public void setEstado(EstadoPedido estado) {
        this.estado = estado;
    }

    public int getIdDireccion() {
        return idDireccion;
    }

    public void setIdDireccion(int idDireccion) {
        this.idDireccion = idDireccion;
    }

    public int getIdMoneda() {
        return idMoneda;
    }

    public void setIdMoneda(int idMoneda) {
        this.idMoneda = idMoneda;
    }

    public int getIdIdioma() {
        return idIdioma;
    }

    public void setIdIdioma(int idIdioma) {
        this.idIdioma = idIdioma;
    }

    public int getIdTransportista() {
        return idTransportista;
    }

    public void setIdTransportista(int idTransportista) {
        this.idTransportista = idTransportista;
    }

    public String getFormaDePago() {
        return formaDePago;
    }

    public void setFormaDePago(String formaDePago) {
        this.formaDePago = formaDePago;
    }

    /**
     * Counts units, not lines, by summing getEntregados over every line: lines with 2 and 3 give
     * 5. An empty list yields 0, and lineas must not be null.
     */
    public int getNumProductos() {
        int cantidadProductos = 0;
        for(LineaCarritoCompra lineaCarritoCompra: lineas){
            cantidadProductos += lineaCarritoCompra.getEntregados();
        }
        return cantidadProductos;
    }

    /**
     * Mutable accumulator for Pedido. Each setter stores one value and returns the same builder so
     * calls can be chained, ending with crearPedido. Setters may be called in any order or
     * skipped, and a later call for the same field overwrites the earlier value.
     */
    public static class PedidoBuilder{
        private int id;
        private Cliente cliente;
        private List<LineaCarritoCompra> lineas;
        private String referencia;
        private String fecha;
        private String hora;
        private String observaciones;
        private EstadoPedido estado;
        private float totalProductos;
        private float totalDescuentos;
        private float totalGastosEnvio;
        private float totalImpuestos;
        private float precioTotal;
        private int idDireccion;
        private int idMoneda;
        private int idIdioma;
        private int idTransportista;
        private String formaDePago;

        public PedidoBuilder(){
        }

        /**
         * Each call creates a new Pedido from the builder's current values, so one builder can
         * produce several orders; those orders share the same cliente and lineas objects.
         */
        public Pedido crearPedido(){
            return new Pedido(this);
        }

        public PedidoBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public PedidoBuilder setCliente(Cliente cliente) {
            this.cliente = cliente;
            return this;
        }

        public PedidoBuilder setReferencia(String referencia) {
            this.referencia = referencia;
            return this;
        }

        public PedidoBuilder setFecha(String fecha) {
            this.fecha = fecha;
            return this;
        }

        public PedidoBuilder setHora(String hora) {
            this.hora = hora;
            return this;
        }

        /**
         * Stores the reference as is; getNumProductos later iterates it, so a non-null list is
         * expected.
         */
        public PedidoBuilder setLineas(List<LineaCarritoCompra> lineas) {
            this.lineas = lineas;
            return this;
        }


        public PedidoBuilder setTotalProductos(float totalProductos) {
            this.totalProductos = totalProductos;
            return this;
        }

        public PedidoBuilder setTotalDescuentos(float totalDescuentos) {
            this.totalDescuentos = totalDescuentos;
            return this;
        }

        public PedidoBuilder setTotalGastosEnvio(float totalGastosEnvio) {
            this.totalGastosEnvio = totalGastosEnvio;
            return this;
        }

        public PedidoBuilder setTotalImpuestos(float totalImpuestos) {
            this.totalImpuestos = totalImpuestos;
            return this;
        }

        /**
         * Stored independently of the other totals; the builder does not check that it matches
         * them.
         */
        public PedidoBuilder setPrecioTotal(float precioTotal) {
            this.precioTotal = precioTotal;
            return this;
        }

        public PedidoBuilder setObservaciones(String observaciones) {
            this.observaciones = observaciones;
            return this;
        }

        public PedidoBuilder setEstado(EstadoPedido estado) {
            this.estado = estado;
            return this;
        }

        public PedidoBuilder setIdDireccion(int idDireccion) {
            this.idDireccion = idDireccion;
            return this;
        }

        public PedidoBuilder setIdMoneda(int idMoneda) {
            this.idMoneda = idMoneda;
            return this;
        }

        public PedidoBuilder setIdIdioma(int idIdioma) {
            this.idIdioma = idIdioma;
            return this;
        }

        public PedidoBuilder setIdTransportista(int idTransportista) {
            this.idTransportista = idTransportista;
            return this;
        }

        public PedidoBuilder setFormaDePago(String formaDePago) {
            this.formaDePago = formaDePago;
            return this;
        }
    }
}
