/*
 * Models a cart rule: who and what it applies to, and the effect it grants (percentage or amount
 * discount, free shipping, gift product). It also decides whether each rule applies to the current
 * customer and cart. anadirReglasCarritoAutomaticasACarrito adds each valid rule without a code to
 * the shared list Common.reglasDeCarritoAlPedido. getReglaCarritoConCodigo returns the first valid
 * rule whose code matches the one entered. Both call esValidaReglaCarrito, which ANDs checks on
 * customer, minimum amount, remaining coupons, dates, country, group, carrier and cart products,
 * reading shared state in Common. Equality and hashing use only id, so the shared list's contains
 * check finds duplicates by id.
 */
package com.app.sdi.prestashopapp.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ItemCombinacion;
import com.app.sdi.prestashopapp.models.usuario.Cliente;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ReglaCarrito {
    private int id;
    private String nombre;
    private String code;
    private int idCustomer;
    /**
     * When true, cumpleCondicionCliente accepts any customer and idCustomer is not compared.
     */
    private boolean aplicadaATodosLosClientes;
    /**
     * Compared with >= against Common.totalPedido(false), so a total exactly equal to this amount
     * qualifies.
     */
    private float importeMinimo;
    /**
     * Validation only requires this to be at least 1; nothing in this class decrements it.
     */
    private int numeroTotalCuponesDisponibles;
    private int numeroCuponesDisponiblesPorUsuario;
    private Date dateFrom;
    private Date dateTo;
    private List<Integer> gruposValidos;
    private List<Integer> paisesValidos;
    private List<Integer> transportistasValidos;
    /**
     * The admitted product, attribute-value and category id lists start empty so the add methods
     * work without a setter. If the product restriction is active and all three are empty,
     * cumpleCondicionProductos returns false.
     */
    private List<Integer> productosAdmitidos = new ArrayList<>();
    private List<Integer> atributosProductoAdmitidos = new ArrayList<>();
    private List<Integer> categoriasAdmitidas = new ArrayList<>();
    private boolean envioGratis;
    private float descuentoPorcentaje;
    private float descuentoImporte;
    private boolean impuestosExcluidosEnDescuentoImporte;
    private float monedaDescuentoImporte;
    private float tipoDescuentoAplicado;
    private int productoRegalo;
    private int atributoProductoRegalo;
    /**
     * The summed delivered quantity that a single admitted product, attribute value or category
     * must reach. With 0, any admitted id present in the cart with a non-negative sum passes.
     */
    private int cantidadMinimaProductosRequeridos;


    //Restricciones sobre la regla del carrito
    private boolean restriccionPaisesValidosActiva;
    /**
     * Each restriccion…Activa flag switches on its cumpleCondicion check. While a flag is false,
     * the matching list of valid ids is never read.
     */
    private boolean restriccionTransportistasActiva;
    private boolean restriccionGruposClientesActiva;
    private boolean restriccionProductosActiva;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getIdCustomer() {
        return idCustomer;
    }

    public void setIdCustomer(int idCustomer) {
        this.idCustomer = idCustomer;
    }

    public boolean isAplicadaATodosLosClientes() {
        return aplicadaATodosLosClientes;
    }

    public void setAplicadaATodosLosClientes(boolean aplicadaATodosLosClientes) {
        this.aplicadaATodosLosClientes = aplicadaATodosLosClientes;
    }

    public float getImporteMinimo() {
        return importeMinimo;
    }

    public void setImporteMinimo(float importeMinimo) {
        this.importeMinimo = importeMinimo;
    }

    public int getNumeroTotalCuponesDisponibles() {
        return numeroTotalCuponesDisponibles;
    }

    public void setNumeroTotalCuponesDisponibles(int numeroTotalCuponesDisponibles) {
        this.numeroTotalCuponesDisponibles = numeroTotalCuponesDisponibles;
    }

    public int getNumeroCuponesDisponiblesPorUsuario() {
        return numeroCuponesDisponiblesPorUsuario;
    }

    public void setNumeroCuponesDisponiblesPorUsuario(int numeroCuponesDisponiblesPorUsuario) {
        this.numeroCuponesDisponiblesPorUsuario = numeroCuponesDisponiblesPorUsuario;
    }

    public List<Integer> getGruposValidos() {
        return gruposValidos;
    }

    /**
     * Groups, countries and carriers are stored as given. A null list with its restriction active
     * makes the check return false rather than throw.
     */
    public void setGruposValidos(ArrayList<Integer> gruposValidos) {
        this.gruposValidos = gruposValidos;
    }

    public List<Integer> getPaisesValidos() {
        return paisesValidos;
    }

    public void setPaisesValidos(ArrayList<Integer> paisesValidos) {
        this.paisesValidos = paisesValidos;
    }

    public List<Integer> getTransportistasValidos() {
        return transportistasValidos;
    }

    public void setTransportistasValidos(ArrayList<Integer> transportistasValidos) {
        this.transportistasValidos = transportistasValidos;
    }

    public List<Integer> getProductosAdmitidos() {
        return productosAdmitidos;
    }

    /**
     * Replaces the list that addProductoAdmitido appends to, so later adds go into the list passed
     * here.
     */
    public void setProductosAdmitidos(List<Integer> productosAdmitidos) {
        this.productosAdmitidos = productosAdmitidos;
    }

    public void addProductoAdmitido(int idProducto){
        productosAdmitidos.add(idProducto);
    }

    public List<Integer> getAtributosProductoAdmitidos() {
        return atributosProductoAdmitidos;
    }

    public void setAtributosProductoAdmitidos(ArrayList<Integer> atributosProductoAdmitidos) {
    }

    public void addAtributoProductoAdmitido(int idAtributo){
        atributosProductoAdmitidos.add(idAtributo);
    }

    public List<Integer> getCategoriasAdmitidas() {
        return categoriasAdmitidas;
    }

    public void setCategoriasAdmitidas(ArrayList<Integer> categoriasAdmitidas) {
        this.categoriasAdmitidas = categoriasAdmitidas;
    }

    public void addCategoriaAdmitida(int idCategoria){
        categoriasAdmitidas.add(idCategoria);
    }

    public boolean isEnvioGratis() {
        return envioGratis;
    }

    public void setEnvioGratis(boolean envioGratis) {
        this.envioGratis = envioGratis;
    }

    public float getDescuentoPorcentaje() {
        return descuentoPorcentaje;
    }

    public void setDescuentoPorcentaje(float descuentoPorcentaje) {
        this.descuentoPorcentaje = descuentoPorcentaje;
    }

    public float getDescuentoImporte() {
        return descuentoImporte;
    }

    public void setDescuentoImporte(float descuentoImporte) {
        this.descuentoImporte = descuentoImporte;
    }

    public boolean isImpuestosExcluidosEnDescuento() {
        return impuestosExcluidosEnDescuentoImporte;
    }

    public void setImpuestosExcluidosEnDescuento(boolean impuestosExcluidosEnDescuentoImporte) {
        this.impuestosExcluidosEnDescuentoImporte = impuestosExcluidosEnDescuentoImporte;
    }

    public float getMonedaDescuentoImporte() {
        return monedaDescuentoImporte;
    }

    public void setMonedaDescuentoImporte(float monedaDescuentoImporte) {
        this.monedaDescuentoImporte = monedaDescuentoImporte;
    }

    public float getTipoDescuentoAplicado() {
        return tipoDescuentoAplicado;
    }

    public void setTipoDescuentoAplicado(float tipoDescuentoAplicado) {
        this.tipoDescuentoAplicado = tipoDescuentoAplicado;
    }

    public int getProductoRegalo() {
        return productoRegalo;
    }

    public void setProductoRegalo(int productoRegalo) {
        this.productoRegalo = productoRegalo;
    }

    public int getAtributoProductoRegalo() {
        return atributoProductoRegalo;
    }

    public void setAtributoProductoRegalo(int atributoProductoRegalo) {
        this.atributoProductoRegalo = atributoProductoRegalo;
    }

    /**
     * The validity dates live in dateFrom/dateTo and are read through these accessors by
     * cumpleCondicionFechaValidez.
     */
    public Date getFechaComienzoValidez() {
        return dateFrom;
    }

    public void setFechaComienzoValidez(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getFechaFinValidez() {
        return dateTo;
    }

    public void setFechaFinValidez(Date dateTo) {
        this.dateTo = dateTo;
    }

    public boolean isRestriccionPaisesValidosActiva() {
        return restriccionPaisesValidosActiva;
    }

    public void setRestriccionPaisesValidosActiva(boolean restriccionPaisesValidosActiva) {
        this.restriccionPaisesValidosActiva = restriccionPaisesValidosActiva;
    }

    public boolean isRestriccionTransportistasActiva() {
        return restriccionTransportistasActiva;
    }

    public void setRestriccionTransportistasActiva(boolean restriccionTransportistasActiva) {
        this.restriccionTransportistasActiva = restriccionTransportistasActiva;
    }

    public boolean isRestriccionGruposClientesActiva() {
        return restriccionGruposClientesActiva;
    }

    public void setRestriccionGruposClientesActiva(boolean restriccionGruposClientesActiva) {
        this.restriccionGruposClientesActiva = restriccionGruposClientesActiva;
    }

    public boolean isRestriccionProductosActiva() {
        return restriccionProductosActiva;
    }

    public void setRestriccionProductosActiva(boolean restriccionProductosActiva) {
        this.restriccionProductosActiva = restriccionProductosActiva;
    }

    public int getCantidadMinimaProductosRequeridos() {
        return cantidadMinimaProductosRequeridos;
    }

    public void setCantidadMinimaProductosRequeridos(int cantidadMinimaProductosRequeridos) {
        this.cantidadMinimaProductosRequeridos = cantidadMinimaProductosRequeridos;
    }

    @Override
    public String toString(){
        return nombre;
    }

    /**
     * Only id is compared, so two separately loaded instances with the same id are equal. This is
     * what lets the contains check in anadirReglasCarritoAutomaticasACarrito skip an already added
     * rule.
     */
    @Override
    public boolean equals(Object o){
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        ReglaCarrito that = (ReglaCarrito)o;
        return this.id == that.id;
    }

    /**
     * Hashes the same single field that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode(){
        return Objects.hash(id);
    }

    /**
     * Country and carrier come from Common.clienteSeleccionado, while the customer and group
     * checks use the cliente argument.
     */
    public static void anadirReglasCarritoAutomaticasACarrito(Context context, List<ReglaCarrito> reglasCarritos, Cliente cliente, List<LineaCarritoCompra> lineasCarrito){
        SharedPreferences preferences = context.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

        // Uses the selected customer's delivery-address country when both exist. Otherwise it
        // parses the stored idCountryDefault preference, or the literal fallback when that key is
        // absent. A non-numeric stored value makes Integer.parseInt throw NumberFormatException.
        int idCountry = Common.clienteSeleccionado != null && Common.clienteSeleccionado.getDireccionEntregaElegida() != null ?
            Common.clienteSeleccionado.getDireccionEntregaElegida().getIdCountry() : Integer.parseInt(preferences.getString("idCountryDefault","6"));

        for (ReglaCarrito reglaCarrito : reglasCarritos) {
            // A code that is empty after trim marks an automatic rule, so codes made only of
            // spaces count too. Because the blank test comes first, rules with a code are never
            // validated here.
            if(reglaCarrito.getCode().trim().equals("") && reglaCarrito.esValidaReglaCarrito(cliente, idCountry, Common.clienteSeleccionado != null ? Common.clienteSeleccionado.getTransportistaElegido() : null, lineasCarrito)){
                // Repeated calls never add the same id twice, but rules already in the list are
                // not removed here even if they stop being valid.
                if(!Common.reglasDeCarritoAlPedido.contains(reglaCarrito)) Common.reglasDeCarritoAlPedido.add(reglaCarrito);
            }
        }
    }

    /**
     * Returns the first rule whose trimmed code equals the trimmed input and that passes
     * validation. It returns null for an empty input, no match, or matches that all fail
     * validation. Here the country comes from the cliente argument's delivery address.
     */
    public static ReglaCarrito getReglaCarritoConCodigo(List<ReglaCarrito> reglasCarrito, Cliente cliente, String code, List<LineaCarritoCompra> lineasCarrito){
        for (ReglaCarrito reglaCarrito : reglasCarrito) {
            if(!code.equals("") && code.trim().equals(reglaCarrito.getCode().trim())){
                if(reglaCarrito.esValidaReglaCarrito(cliente, cliente.getDireccionEntregaElegida().getIdCountry(), Common.clienteSeleccionado.getTransportistaElegido(), lineasCarrito)){
                    return reglaCarrito;
                }
            }
        }

        return null;
    }

    private boolean esValidaReglaCarrito(Cliente cliente, int idCountry, Transportista transportista, List<LineaCarritoCompra> lineasCarrito){
        // The && chain stops at the first failing condition. For example, a rule for another
        // customer fails before the order total is computed.
        return cumpleCondicionCliente(cliente) &&
            cumpleCondicionImporteMinimo() &&
            cumpleCondicionTotalDisponible() &&
            cumpleCondicionFechaValidez() &&
            cumpleCondicionPaises(idCountry) &&
            cumpleCondicionGruposClientes(cliente) &&
            cumpleCondicionTransportistas(transportista) &&
            cumpleCondicionProductos(lineasCarrito);
    }

    private boolean cumpleCondicionCliente(Cliente cliente){
        // Example: with the rule not for all customers and idCustomer 12, customer 12 passes and
        // customer 13 fails.
        return isAplicadaATodosLosClientes() || getIdCustomer() == cliente.getId();
    }

    private boolean cumpleCondicionFechaValidez(){
        // Passes when now is strictly between the two dates, or equal to either one to the
        // millisecond. Date.after and Date.before throw NullPointerException if a date is null.
        Date fecha = new Date();
        return (fecha.after(getFechaComienzoValidez()) && fecha.before(getFechaFinValidez())) || fecha.equals(getFechaComienzoValidez()) || fecha.equals(getFechaFinValidez());
    }

    private boolean cumpleCondicionImporteMinimo(){
        return Common.totalPedido(false) >= getImporteMinimo();
    }

    private boolean cumpleCondicionTotalDisponible(){
        return getNumeroTotalCuponesDisponibles() >= 1;
    }

    private boolean cumpleCondicionPaises(int idCountry){
        // With the restriction active, a null or empty list always fails. Example: with list [3,
        // 5], country 5 passes and 4 fails.
        return !isRestriccionPaisesValidosActiva() || ((getPaisesValidos() != null && getPaisesValidos().size() > 0) && getPaisesValidos().contains(idCountry));
    }

    private boolean cumpleCondicionGruposClientes(Cliente cliente){
        // Only the customer's default group is checked; a null customer fails when the restriction
        // is active.
        return !isRestriccionGruposClientesActiva() || (cliente != null && ((getGruposValidos() != null && getGruposValidos().size() > 0) && getGruposValidos().contains(cliente.getIdGroupDefault())));
    }

    private boolean cumpleCondicionTransportistas(Transportista transportista){
        // With the restriction active, a missing carrier (null) fails even if the list is filled.
        return !isRestriccionTransportistasActiva() || (transportista != null && (getTransportistasValidos() != null && getTransportistasValidos().size() > 0) && getTransportistasValidos().contains(transportista.getId()));
    }

    /**
     * First it sums delivered quantities per product id, per category id and per chosen
     * attribute-value id. Then it passes if any admitted id in any of the three lists reaches the
     * minimum. Example: with minimum 3, lines for product 7 with 2 and 1 delivered sum to 3 and
     * pass if 7 is admitted.
     */
    private boolean cumpleCondicionProductos(List<LineaCarritoCompra> lineasCarritoCompra){
        if (!isRestriccionProductosActiva()) return true;

        // Mapas con la cantidad total por producto, atributo y categoría
        HashMap<Integer, Integer> productos = new HashMap<>();
        HashMap<Integer, Integer> atributosProductos= new HashMap<>();
        HashMap<Integer, Integer> categorias = new HashMap<>();
        // Metemos el numero de productos por id para comprobarlo de manera mas eficiente
        for (LineaCarritoCompra lineaCarritoCompra : lineasCarritoCompra) {
            int idProducto = lineaCarritoCompra.getProducto().getId();
            // A running sum per key: the first line for an id stores its quantity, and later lines
            // add to it.
            productos.put(idProducto, productos.get(idProducto) != null ? productos.get(idProducto) + lineaCarritoCompra.getEntregados() : lineaCarritoCompra.getEntregados());

            int idCategoria = lineaCarritoCompra.getProducto().getCategoria().getId();
            categorias.put(idCategoria, categorias.get(idCategoria) != null ? categorias.get(idCategoria) + lineaCarritoCompra.getEntregados() : lineaCarritoCompra.getEntregados());


            Combinacion combinacion = lineaCarritoCompra.getCombinacionElegida();
            if(combinacion != null){
                // Every selected value of the combination gets the whole line quantity, so one
                // line counts toward several attribute values.
                for (ItemCombinacion itemCombinacionElegida : combinacion.getItemsSelected()) {
                    int idValorAtributo = itemCombinacionElegida.getValorAtributo().getId();
                    atributosProductos.put(idValorAtributo, atributosProductos.get(idValorAtributo) != null ? atributosProductos.get(idValorAtributo) + lineaCarritoCompra.getEntregados() : lineaCarritoCompra.getEntregados());
                }
            }
        }

        // The three loops are alternatives: the first admitted id that reaches the minimum returns
        // true, so loop order does not change the result.
        for (Integer idProductoAdmitido : productosAdmitidos) {
            if(productos.containsKey(idProductoAdmitido) && (productos.get(idProductoAdmitido) >= cantidadMinimaProductosRequeridos)) return true;
        }
        for (Integer idAtributoAdmitido : atributosProductoAdmitidos) {
            if(atributosProductos.containsKey(idAtributoAdmitido) && (atributosProductos.get(idAtributoAdmitido) >= cantidadMinimaProductosRequeridos)) return true;
        }
        for (Integer idCategoriaAdmitida : categoriasAdmitidas) {
            if(categorias.containsKey(idCategoriaAdmitida) && (categorias.get(idCategoriaAdmitida) >= cantidadMinimaProductosRequeridos)) return true;
        }

        // Reached when no admitted id reaches the minimum, including when all three admitted lists
        // are empty.
        return false;
    }

}
