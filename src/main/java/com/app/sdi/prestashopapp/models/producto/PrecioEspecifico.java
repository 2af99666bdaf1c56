package com.app.sdi.prestashopapp.models.producto;

import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.usuario.Cliente;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Objects;

/**
 *  Contiene el precio especifico de un producto.
 *  Se puede definir un precio específico para un producto o para una combinación concreta.
 */

public class PrecioEspecifico { //("reducción/precios específicos")
    private int id;
    private double precioBase;//("precio base")
    private int cantidadUnidadesDesde;
    private int idCliente;
    private int idGrupo;
    private float descuento;
    private Combinacion combinacion; //todas las combinaciones si es null
    private boolean tienePrecioFijoAsignado; //Si tiene precio fijo al descuento concreto
    private Calendar fechaInicioValidez;
    private Calendar fechaFinValidez;
    private TipoDescuento tipoDescuento;
    private TipoImpuestosDescuento tipoImpuestosDescuento;

    /**
     * Private constructor, so instances can only come from
     * PrecioEspecificoBuilder.crearPrecioEspecifico.
     */
    private PrecioEspecifico(PrecioEspecificoBuilder precioEspecificoBuilder){
        this.id = precioEspecificoBuilder.id;
        this.precioBase = precioEspecificoBuilder.precioBase;
        this.cantidadUnidadesDesde = precioEspecificoBuilder.cantidadUnidadesDesde;
        this.idCliente = precioEspecificoBuilder.idCustomer;
        this.idGrupo = precioEspecificoBuilder.idGroup;
        this.descuento = precioEspecificoBuilder.descuento;
        this.combinacion = precioEspecificoBuilder.combinacion;
        this.tienePrecioFijoAsignado = precioEspecificoBuilder.tienePrecioFijoAsignado;
        this.fechaInicioValidez = precioEspecificoBuilder.fechaInicioValidez;
        this.fechaFinValidez = precioEspecificoBuilder.fechaFinValidez;
        this.tipoDescuento = precioEspecificoBuilder.tipoDescuento;
        this.tipoImpuestosDescuento = precioEspecificoBuilder.tipoImpuestosDescuento;
    }

    public int getId() {
        return id;
    }

    public double getPrecioBase() {
        return precioBase;
    }

    public void setPrecioBase(double precioBase) {
        this.precioBase = precioBase;
    }

    public int getCantidadUnidadesDesde() {
        return cantidadUnidadesDesde;
    }

    public int getIdCliente() {
        return idCliente;
    }

    public int getIdGrupo() {
        return idGrupo;
    }

    public float getDescuento() {
        return descuento;
    }

    public Combinacion getCombinacion() {
        return combinacion;
    }

    public boolean tienePrecioFijoAsignado() {
        return tienePrecioFijoAsignado;
    }

    public Calendar getFechaInicioValidez() {
        return fechaInicioValidez;
    }

    public Calendar getFechaFinValidez() {
        return fechaFinValidez;
    }

    public TipoDescuento getTipoDescuento() {
        return tipoDescuento;
    }

    public TipoImpuestosDescuento getTipoImpuestosDescuento() {
        return tipoImpuestosDescuento;
    }

    /**
     * Returns the discount in the tax-included form used for display. Tax-excluded discounts are
     * multiplied by (1 + iva/100) and rounded to 2 decimals, HALF_UP. For example, 10 with iva 21
     * gives 10 × 1.21 = 12.10. The values go through String.valueOf so that BigDecimal sees "1.21"
     * instead of the float's binary expansion.
     */
    public float obtenerImporteDescuentoAMostrarSegunTipoImpuestos(float ivaProducto){
        if(tipoImpuestosDescuento == TipoImpuestosDescuento.IMPUESTOS_EXCLUIDOS) {
            BigDecimal multiplicador = new BigDecimal(String.valueOf((ivaProducto / 100.f) + 1));
            BigDecimal nuevoValorDescuento = new BigDecimal(String.valueOf(descuento)).multiply(multiplicador);
            return nuevoValorDescuento.setScale(2, RoundingMode.HALF_UP).floatValue();
        }else if(tipoImpuestosDescuento == TipoImpuestosDescuento.IMPUESTOS_INCLUIDOS){
            return descuento;
        }
        else //Ambos son el mismo caso, devolvemos el valor del descuento establecido
            return descuento;
    }

    /**
     * Inverse of the display conversion. Tax-included discounts are divided by (1 + iva/100), for
     * example 12.10 / 1.21 = 10.0, with no rounding. Every other type is returned unchanged.
     */
    public float obtenerImporteDescuentoSinImpuestos(float ivaProducto){
        if(tipoImpuestosDescuento == TipoImpuestosDescuento.IMPUESTOS_INCLUIDOS)
            return (float) (descuento / ((ivaProducto / 100.f) + 1));
        else //Ambos son el mismo caso, devolvemos el valor del descuento establecido
            return descuento;
    }

    /**
     * Applies when both the client id and the group id are either 0, acting as a wildcard, or
     * match the user. The group is compared against getIdGroupDefault.
     */
    public boolean esAplicableAUsuario(Cliente usuario){
        int idClienteConectado = usuario.getId();
        return (this.getIdCliente() == 0 && this.getIdGrupo() == 0
                || this.getIdCliente() == 0 && usuario.getIdGroupDefault() == this.getIdGrupo()
                || this.getIdCliente() == idClienteConectado && this.getIdGrupo() == 0
                || this.getIdCliente() == idClienteConectado && usuario.getIdGroupDefault() == this.getIdGrupo());
    }

    /**Determina si este precio específico es más prioritario que otro*/
    public boolean esMasPrioritario(PrecioEspecifico otroPrecio, Cliente usuario){

        // A higher score from obtenerPrioridadPorGrupoYCliente wins outright. The remaining checks
        // only break ties.
        int prioridadThis = this.obtenerPrioridadPorGrupoYCliente(usuario);
        int prioridadOtro = otroPrecio.obtenerPrioridadPorGrupoYCliente(usuario);

        if(prioridadThis > prioridadOtro){
            return true;
        } else if(prioridadThis == prioridadOtro){// mismo cliente o grupo
            if(this.obtenerPrioridadPorGrupoYCliente(usuario) >= otroPrecio.obtenerPrioridadPorGrupoYCliente(usuario)){ // ambos pertenecen al mismo cliente
                // On a tie, a price tied to a combination beats one that covers all combinations.
                // If both or neither have a combination, the start date decides.
                if(this.getCombinacion() != null && otroPrecio.getCombinacion() == null){ // el this tiene una combinación y es más específico que otro precio específico sin combinación
                    return true;
                } else if(this.getCombinacion() == null && otroPrecio.getCombinacion() != null){
                    return false;
                }
                // If the other price has no start date, this one wins. If only the other has one,
                // this one loses. If both have one, the later start wins, and equal starts return
                // false.
                if(otroPrecio.getFechaInicioValidez() != null){ //otroPrecio tiene asignado una fecha de validez
                    if(this.getFechaInicioValidez() != null) { // thisPrecio también tiene una fecha asignada.
                        return this.getFechaInicioValidez().after( otroPrecio.getFechaInicioValidez());
                    }else
                        return false;
                }else{
                    return true;
                }
            }else{ //Tienen mismo grupo
                return false; //El otro precio es de un cliente en concreto, el cual debe prevalecer al grupo
            }
        }
        return false; //El otro precio tiene mayor prioridad
    }

    /**
     * Establece niveles de prioridad numéricos (0,1,2,3,4). Cuanto mayor sea el número, mayor prioridad tendrá sobre otras reducciones
     * Solo se aplicará una regla con la prioridad más alta.
     *  @param usuario es el cliente conectado
     */
    public int obtenerPrioridadPorGrupoYCliente(Cliente usuario){
        // Scores: 4 means client and group both match, 3 client only with group 0, 2 group only
        // with client 0, 1 both wildcards, and 0 means it does not apply.
        // usuario.getGrupoCliente() must be non-null.
        int idClienteConectado = usuario.getId();
        if(this.getIdCliente() == idClienteConectado && usuario.getGrupoCliente().getId() == this.getIdGrupo()){ //Esta regla se aplica a un usuario en concreto, el cual es el que está conectado y pertenece también a un grupo
            return 4;
        } else {
            if(this.getIdCliente() == idClienteConectado && this.getIdGrupo() == 0){
                return 3; //El precio aplica a un cliente concreto y a ningún grupo en general
            } else if(this.getIdCliente() == 0 && usuario.getGrupoCliente().getId() == this.getIdGrupo()){ //El precio aplica al grupo del usuario conectado en general
                return 2;
            } else if(this.getIdCliente() == 0 && this.getIdGrupo() == 0) {
                return 1; //se aplica a todos los usuarios y a todos los grupos, por lo que tiene la prioridad mínima
            } else
                return 0; //No pertenece
        }
    }

    /**
     * Two prices are equal when client, group, combination and starting quantity match. hashCode
     * uses only a subset of these fields, so equal objects still hash alike. Any field added to
     * hashCode must also be added here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrecioEspecifico)) return false;
        PrecioEspecifico that = (PrecioEspecifico) o;
        return getIdCliente() == that.getIdCliente() && getIdGrupo() == that.getIdGrupo()
                && Objects.equals(combinacion, that.getCombinacion()) && cantidadUnidadesDesde == that.getCantidadUnidadesDesde();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getIdCliente(), getIdGrupo(), getCombinacion());
    }

    @Override
    public String toString() {
        return "PrecioEspecifico{" +
                "idCliente=" + idCliente +
                ", idGrupo=" + idGrupo +
                ", combinacion=" + (combinacion != null ? combinacion.toString() : "Todas las combinaciones") +
                '}';
    }

    /**
     * Sorts ascending by starting quantity. The subtraction assumes quantities well inside int
     * range.
     */
    public static Comparator<PrecioEspecifico> getComparatorCantidadDesde(){
        return new Comparator<PrecioEspecifico>() {
            @Override
            public int compare(PrecioEspecifico o1, PrecioEspecifico o2) {
                return o1.getCantidadUnidadesDesde() - o2.getCantidadUnidadesDesde();
            }
        };
    }

    public enum TipoDescuento{
        PORCENTAJE, IMPORTE, NONE;

        /**
         * Case-insensitive match on "percentage" or "amount". Anything else maps to NONE, and a
         * null argument throws.
         */
        public static TipoDescuento getTipoDescuento(String tipoDescuento){
            if(tipoDescuento.equalsIgnoreCase("percentage")){
                return TipoDescuento.PORCENTAJE;
            } else if(tipoDescuento.equalsIgnoreCase("amount")){
                return TipoDescuento.IMPORTE;
            }
            return TipoDescuento.NONE;
        }
    }

    public enum TipoImpuestosDescuento{
        IMPUESTOS_EXCLUIDOS, IMPUESTOS_INCLUIDOS, NONE;

        /**
         * "0" maps to tax excluded and "1" to tax included. Anything else maps to NONE, and a null
         * argument throws.
         */
        public static TipoImpuestosDescuento getTipoImpuestosDescuento(String tipoImpuestosDescuento){
            if(tipoImpuestosDescuento.equalsIgnoreCase("0")){
                return TipoImpuestosDescuento.IMPUESTOS_EXCLUIDOS;
            } else if(tipoImpuestosDescuento.equalsIgnoreCase("1")){
                return TipoImpuestosDescuento.IMPUESTOS_INCLUIDOS;
            }
            return TipoImpuestosDescuento.NONE;
        }
    }

    /**
     * Unset fields keep Java defaults. A null combinacion means the price covers all combinations,
     * and a 0 client or group id acts as a wildcard.
     */
    public static class PrecioEspecificoBuilder{
        private int id;
        private double precioBase;
        private int cantidadUnidadesDesde;
        private int idCustomer;
        private int idGroup;
        private float descuento;
        private Combinacion combinacion;
        private boolean tienePrecioFijoAsignado;
        private Calendar fechaInicioValidez;
        private Calendar fechaFinValidez;
        private TipoDescuento tipoDescuento;
        private TipoImpuestosDescuento tipoImpuestosDescuento;

        public PrecioEspecificoBuilder(){
        }

        public PrecioEspecifico crearPrecioEspecifico(){
            return new PrecioEspecifico(this);
        }

        public PrecioEspecificoBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public PrecioEspecificoBuilder setPrecioBase(double precioBase) {
            this.precioBase = precioBase;
            return this;
        }

        public PrecioEspecificoBuilder setCantidadUnidadesDesde(int cantidadUnidadesDesde) {
            this.cantidadUnidadesDesde = cantidadUnidadesDesde;
            return this;
        }

        /**
         * Feeds the idCliente field of the built price.
         */
        public PrecioEspecificoBuilder setIdCustomer(int idCustomer) {
            this.idCustomer = idCustomer;
            return this;
        }

        public PrecioEspecificoBuilder setIdGroup(int idGroup) {
            this.idGroup = idGroup;
            return this;
        }

        public PrecioEspecificoBuilder setDescuento(float descuento) {
            this.descuento = descuento;
            return this;
        }

        public PrecioEspecificoBuilder setCombinacion(Combinacion combinacion) {
            this.combinacion = combinacion;
            return this;
        }

        public PrecioEspecificoBuilder setTienePrecioFijoAsignado(boolean tienePrecioFijoAsignado) {
            this.tienePrecioFijoAsignado = tienePrecioFijoAsignado;
            return this;
        }

        public PrecioEspecificoBuilder setFechaInicioValidez(Calendar fechaInicioValidez) {
            this.fechaInicioValidez = fechaInicioValidez;
            return this;
        }

        public PrecioEspecificoBuilder setFechaFinValidez(Calendar fechaFinValidez) {
            this.fechaFinValidez = fechaFinValidez;
            return this;
        }

        public PrecioEspecificoBuilder setTipoDescuento(TipoDescuento tipoDescuento) {
            this.tipoDescuento = tipoDescuento;
            return this;
        }

        public PrecioEspecificoBuilder setTipoImpuestosDescuento(TipoImpuestosDescuento tipoImpuestosDescuento) {
            this.tipoImpuestosDescuento = tipoImpuestosDescuento;
            return this;
        }
    }
}
