/*
 * Holds one shop product with its combinations, specific prices, tax rate, quantity limits and
 * image URLs, and works out which price and minimum quantity apply for a chosen combination and
 * quantity. Before asking for a price, a caller loads precioBaseProducto and preciosEspecificos
 * and calls buscarPreciosEspecificosPorCombinacion with the client. That call builds the
 * per-combination map that buscarPrecioEspecificoAplicado reads, and actualizarPrecio then writes
 * precio and precioBase from the result. buscarLimiteCantidadesProducto likewise fills the limit
 * conditions that getNumUnidadesCantidadMinima reads. Cart lines, the selected client and
 * employee, and the API key come from static state in Common.
 */
package com.app.sdi.prestashopapp.models.producto;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.Categoria;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ItemCombinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ValorAtributo;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsImagenesPrestashop;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Mutable model: the price fields change each time actualizarPrecio runs, so a shared instance
 * reflects the last combination and quantity priced.
 */
public class Producto implements Cloneable {
	private int id;
	private String nombre;
	private String referencia;
	/**
	 * Price before any discount, as last set by actualizarPrecio: the specific price's base, the
	 * combination's price, or precioBaseProducto.
	 */
	private float precioBase = 0;
	/** The product's own base price, as loaded: no combination's or specific price in it. */
	private float precioBaseProducto = 0;
	/**
	 * Equals precioBase unless the applied specific price has a positive discount.
	 */
	private float precio; //Con posibles descuentos si forman parte de Precios específicos//
	private List<PrecioEspecifico> preciosEspecificos = new ArrayList<>();
	private Categoria categoria;
	private List<Combinacion> combinaciones = new ArrayList<>();
	private String imagenPorDefecto;
	private int posicion;
	private ArrayList<String> urlsImagenes = new ArrayList<>();
	/**
	 * Null until buscarPreciosEspecificosPorCombinacion runs; key 0 holds prices with no
	 * combination, and the other keys are combination ids.
	 */
	private Map<Integer, List<PrecioEspecifico>> preciosEspecificosPorCombinacion;
	/**
	 * Only actualizarPrecio sets it, and only to true.
	 */
	private boolean tienePrecioEspecifico;
	private String idGrupoReglaImpuestos;
	private String idReglaImpuestos;
	private boolean estaExentoDeImpuestos;
	private String descripcion = "";
	/**
	 * Tax rate as a percentage: 21 means a factor of 1.21.
	 */
	private float iva;
	private int cantidadMinima;
	private CondicionesLimitesCantidades condicionesLimitesCantidades;
	/**
	 * True when buscarLimiteCantidadesProducto got a non-empty list, even if no entry in it
	 * applied to the client.
	 */
	private boolean tieneCondicionesLimitesCantidades;
	private int stock;
	private boolean estaDisponibleParaVenta;
	private ModoFueraDeStock modoFueraDeStock;

	public enum ModoFueraDeStock {
		DENEGAR_VENTA,
		PERMITIR_VENTA
	}

	public List<Combinacion> getCombinaciones() {
		return combinaciones;
	}

	public void setCombinaciones(List<Combinacion> combinaciones) {
		this.combinaciones = combinaciones;
	}

	public boolean tieneCombinaciones(){
		return combinaciones.size() > 0;
	}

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

	public String getReferencia() {
		return referencia;
	}

	public void setReferencia(String referencia) {
		this.referencia = referencia;
	}

	public float getPrecioBase() {
		return precioBase;
	}

	public void setPrecioBase(float precioBase) {
		this.precioBase = precioBase;
	}

	public float getPrecioBaseProducto() {
		return precioBaseProducto;
	}

	public void setPrecioBaseProducto(float precioBaseProducto) {
		this.precioBaseProducto = precioBaseProducto;
	}

	public float getPrecio() {
		return precio;
	}

	public void setPrecio(float precio) {
		this.precio = precio;
	}

	public float getPrecioProductoConIva(){
		// Net price times (1 + iva/100), rounded via Common.round to two places: precio 10 and iva
		// 21 give 12.1.
		return Common.round(getPrecio() * (iva/100f + 1),2).floatValue();
	}

	public float getPrecioProductoAMostrarSegunImpuestos(Cliente cliente, float precio){
		float precioProducto;
		// An employee session, or a client group set to exclude taxes, shows the net price;
		// otherwise tax is added as in getPrecioProductoConIva. When an employee is selected,
		// cliente is never read because of the short-circuit, so it may be null then.
		if (Common.empleadoSeleccionado != null || cliente.getGrupoCliente().getModoVisualizacionPrecios() == GrupoCliente.ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS){
			precioProducto = Common.round(precio, 2).floatValue();
		} else {
			precioProducto = Common.round(precio * (iva/100f + 1),2).floatValue();
		}

		return precioProducto;
	}

	public Categoria getCategoria() {
		return categoria;
	}

	public void setCategoria(Categoria categoria) {
		this.categoria = categoria;
	}

	public String getImagenPorDefecto() {
		return imagenPorDefecto;
	}

	public void setImagenPorDefecto(String imagenPorDefecto) {
		this.imagenPorDefecto = imagenPorDefecto;
	}

	public List<PrecioEspecifico> getPreciosEspecificos() {
		return preciosEspecificos;
	}

	public Map<Integer, List<PrecioEspecifico>> getPreciosEspecificosPorCombinacion() {
		return preciosEspecificosPorCombinacion;
	}

	public boolean isTienePrecioEspecifico() {
		return tienePrecioEspecifico;
	}

	/**
	 * Duplicates are kept, and the per-combination map is not rebuilt until
	 * buscarPreciosEspecificosPorCombinacion runs again.
	 */
	public void addPrecioEspecifico(PrecioEspecifico precioEspecifico){
		preciosEspecificos.add(precioEspecifico);
	}

	public void setPosicion(int posicion) {
		this.posicion = posicion;
	}

	public ArrayList<String> getUrlsImagenes() {
		return urlsImagenes;
	}

	public String getIdGrupoReglaImpuestos() {
		return idGrupoReglaImpuestos;
	}

	public void setIdGrupoReglaImpuestos(String idGrupoReglaImpuestos) {
		this.idGrupoReglaImpuestos = idGrupoReglaImpuestos;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public float getIva() {
		return iva;
	}

	public void setIva(float iva) {
		this.iva = iva;
	}

	public boolean isEstaExentoDeImpuestos() {
		return estaExentoDeImpuestos;
	}

	public void setEstaExentoDeImpuestos(boolean estaExentoDeImpuestos) {
		this.estaExentoDeImpuestos = estaExentoDeImpuestos;
	}

	public int getNumUnidadesMinimasParaVenta() {
		return cantidadMinima;
	}

	public void setCantidadMinima(int cantidadMinima) {
		this.cantidadMinima = cantidadMinima;
	}

	public CondicionesLimitesCantidades getCondicionesLimitesCantidades() {
		return condicionesLimitesCantidades;
	}

	public void setCondicionesLimitesCantidades(CondicionesLimitesCantidades condicionesLimitesCantidades) {
		this.condicionesLimitesCantidades = condicionesLimitesCantidades;
	}

	public boolean tieneCondicionesLimitesCantidades() {
		return tieneCondicionesLimitesCantidades;
	}

	public boolean estaDisponibleParaVenta() {
		return estaDisponibleParaVenta;
	}

	public void setEstaDisponibleParaVenta(boolean estaDisponibleParaVenta) {
		this.estaDisponibleParaVenta = estaDisponibleParaVenta;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public ModoFueraDeStock getModoFueraDeStock() {
		return modoFueraDeStock;
	}

	public void setModoFueraDeStock(ModoFueraDeStock modoFueraDeStock) {
		this.modoFueraDeStock = modoFueraDeStock;
	}


// Buscamos si la combinacion esta en alguna linea del carrito y así obtenemos las cantidades
	public int cantidadByCombi(Combinacion combi) {
		// Returns the delivered count (getEntregados) of the first cart line whose chosen
		// combination equals combi; lines without a combination are skipped. With no match it
		// falls back to the product's minimum sale units, not to zero.
		for (int i = 0; i < Common.lineasCarrito.size(); i++) {
			if (Common.lineasCarrito.get(i).getCombinacionElegida() != null &&
					Common.lineasCarrito.get(i).getCombinacionElegida().equals(combi)){
					return Common.lineasCarrito.get(i).getEntregados();
			}
		}

		return getNumUnidadesMinimasParaVenta();
	}

	/**
	 * Sets precio and precioBase for the given combination and quantity. A specific price wins
	 * over the combination's own price, which wins over the product's own base price.
	 */
	public void actualizarPrecio(Combinacion combinacion, int cantidad) {
		// Needs buscarPreciosEspecificosPorCombinacion to have run; otherwise no specific price is
		// found and the combination or product price is used.
		PrecioEspecifico precioEspecificoAplicado = buscarPrecioEspecificoAplicado(combinacion, cantidad);

        if (precioEspecificoAplicado != null){
            tienePrecioEspecifico = true;
			// The specific price's base becomes both precio and precioBase; the discount below
			// lowers only precio.
			float precioBaseProductoConImpuestos = (float) precioEspecificoAplicado.getPrecioBase();
			setPrecio(precioBaseProductoConImpuestos); //Inicialmente se inicializa para no tener que pasar cantidad a precio especifico//
			setPrecioBase(precioBaseProductoConImpuestos);
			// A zero or negative discount leaves precio equal to the base.
			if(precioEspecificoAplicado.getDescuento() > 0){
				float precioBase = getPrecio();
				if (precioEspecificoAplicado.getTipoDescuento() == PrecioEspecifico.TipoDescuento.PORCENTAJE){
					// Here getDescuento is a fraction: a base of 50 and a discount of 0.2 give 50
					// × 0.8 = 40. Building both BigDecimals from decimal strings keeps float
					// binary error out of the product.
					precioBase = (new BigDecimal(String.valueOf(precioBaseProductoConImpuestos)).multiply(new BigDecimal(String.valueOf(1 - precioEspecificoAplicado.getDescuento())))).floatValue();
				} else if (precioEspecificoAplicado.getTipoDescuento() == PrecioEspecifico.TipoDescuento.IMPORTE){
					// A fixed amount is taken off net of tax, since
					// obtenerImporteDescuentoSinImpuestos is given the product's iva and precio is
					// a pre-tax value.
					precioBase = precioBase - precioEspecificoAplicado.obtenerImporteDescuentoSinImpuestos(getIva());
				}
				setPrecio(precioBase);
			}
        } else {
        	// A combination price of 0 or less counts as no price of its own.
        	if (combinacion != null && combinacion.getPrecio() > 0){ //En caso de existir un precio fijo para esta combinación//
				setPrecio(combinacion.getPrecio());
				setPrecioBase(combinacion.getPrecio());
			} else {
				// The product's own base price, not one left by an earlier call for another
				// combination or a specific price.
				setPrecio(precioBaseProducto);
				setPrecioBase(precioBaseProducto);
			}
		}
	}

    /**
     * Returns the first combination whose items include atributo1 and, when atributo2 is given,
     * atributo2 as well; with atributo2 null, atributo1 alone is enough. Item order does not
     * matter, because both flags are checked after each item. Returns null when nothing matches.
     */
    public Combinacion existeCombinacion(ValorAtributo atributo1, ValorAtributo atributo2) {
    	for (Combinacion combinacion : combinaciones){
    		if (atributo2 != null){
				boolean atributo1Encontrado = false, atributo2Encontrado = false;

				for (ItemCombinacion itemCombinacion : combinacion.getItems()){
					if (itemCombinacion.getValorAtributo().equals(atributo1)){
						atributo1Encontrado = true;
					} else if (itemCombinacion.getValorAtributo().equals(atributo2)){
						atributo2Encontrado = true;
					}

					if (atributo1Encontrado && atributo2Encontrado){
						return combinacion;
					}
				}
			} else {
				for (ItemCombinacion itemCombinacion : combinacion.getItems()){
					if (itemCombinacion.getValorAtributo().equals(atributo1)){
						return combinacion;
					}
				}
			}
		}

    	return null;
	}

	/**
	 * Only prices accepted by esAplicableAUsuario for cliente are kept. Prices with no combination
	 * go under key 0 and are also added to every combination's list, and then each list is cut to
	 * one price per starting quantity. Example: a product-wide price from 1 unit and a combination
	 * price from 1 unit both land in that combination's list, and esMasPrioritario picks one.
	 */
	public void buscarPreciosEspecificosPorCombinacion(Cliente cliente) { //Rellenamos una hash por combinación con los precios aplicables al cliente//
		int idCombinacion;
		Map<Integer, List<PrecioEspecifico>> preciosEspecificosPorCombinacion = new HashMap<>();

		//Primero rellenamos los precios en Hash por cada combinación//
		for (PrecioEspecifico precioEspecifico : preciosEspecificos){
			if (precioEspecifico.getCombinacion() != null){
				idCombinacion = precioEspecifico.getCombinacion().getId();
			} else {
				idCombinacion = 0; //Se asigna el id 0 a aquellos precios en el producto sin combinación//
			}

			if(precioEspecifico.esAplicableAUsuario(cliente)){ //Se añaden solo aquellos precios especificos aplicables al cliente//
				if (!preciosEspecificosPorCombinacion.containsKey(idCombinacion)){
					preciosEspecificosPorCombinacion.put(idCombinacion, new ArrayList<>(Arrays.asList(precioEspecifico)));
				} else {
					preciosEspecificosPorCombinacion.get(idCombinacion).add(precioEspecifico);
				}
			}
		}

		//En caso de precios sin combinacion asignada se asocian a todas las combinaciones//
		if (preciosEspecificosPorCombinacion.containsKey(0)){
			List<PrecioEspecifico> listaPreciosSinCombi = preciosEspecificosPorCombinacion.get(0);

			for (Combinacion combinacion : getCombinaciones()){
				int id = combinacion.getId();

				if (preciosEspecificosPorCombinacion.containsKey(id)){
					preciosEspecificosPorCombinacion.get(id).addAll(listaPreciosSinCombi);
				} else {
					preciosEspecificosPorCombinacion.put(id, listaPreciosSinCombi);
				}
			}
		}

		//Se eligen los precios prioritarios por precio específico o combinación y que no puedan solaparse entre si//
		for (Map.Entry<Integer, List<PrecioEspecifico>> entry : preciosEspecificosPorCombinacion.entrySet()){
			List<PrecioEspecifico> precioEspecificoList = entry.getValue();

			List<PrecioEspecifico> precioEspecificosPrioritarios = elegirPreciosEspecificosPrioritarios(precioEspecificoList, cliente);

			entry.setValue(precioEspecificosPrioritarios);
		}

		// The map is built locally and assigned at the end, so the previous map stays in place
		// until the new one is complete.
		this.preciosEspecificosPorCombinacion = preciosEspecificosPorCombinacion;
	}

	/**
	 * Keeps one price per getCantidadUnidadesDesde: the first one seen for a quantity stays unless
	 * a later one wins esMasPrioritario against it for this cliente. The result comes from HashMap
	 * values, so its order is not defined, and buscarPrecioEspecificoAplicado sorts it before use.
	 */
	private static List<PrecioEspecifico> elegirPreciosEspecificosPrioritarios(List<PrecioEspecifico> precioEspecificoList, Cliente cliente) {
		int cantidadUnidadesDesde;
		Map<Integer, PrecioEspecifico> precioEspecificosPrioritarios = new HashMap<>();

		for (PrecioEspecifico precioEspecifico : precioEspecificoList){
			cantidadUnidadesDesde = precioEspecifico.getCantidadUnidadesDesde();

			if (!precioEspecificosPrioritarios.containsKey(cantidadUnidadesDesde)){
				precioEspecificosPrioritarios.put(precioEspecifico.getCantidadUnidadesDesde(), precioEspecifico);
			} else {
				if(precioEspecifico.esMasPrioritario(precioEspecificosPrioritarios.get(cantidadUnidadesDesde), cliente)){ //Si el precioEspecifico tiene más prioridad//
					precioEspecificosPrioritarios.put(cantidadUnidadesDesde, precioEspecifico);
				}
			}

		}

		return new ArrayList<>(precioEspecificosPrioritarios.values());
	}

	/**
	 * Uses the list for the chosen combination's id, or key 0 when no combination is chosen. A
	 * product without combinations uses key 0 only when no combination is passed. Returns null
	 * when the map is missing or empty, the key has no list, or no tier starts at or below
	 * cantidad.
	 */
	public PrecioEspecifico buscarPrecioEspecificoAplicado(Combinacion combinacionElegida, int cantidad) {
		PrecioEspecifico precioEspecificoAplicado = null;
		List<PrecioEspecifico> precioEspecificoList = null;
		if (this.getCombinaciones().size() > 0 && getPreciosEspecificosPorCombinacion() != null && getPreciosEspecificosPorCombinacion().size() > 0){
			if (combinacionElegida != null){
				precioEspecificoList = getPreciosEspecificosPorCombinacion().get(combinacionElegida.getId());
			} else {
				precioEspecificoList = getPreciosEspecificosPorCombinacion().get(0);
			}
		} else{
			if (this.getCombinaciones().size() == 0 && combinacionElegida == null && getPreciosEspecificosPorCombinacion() != null && getPreciosEspecificosPorCombinacion().size() > 0){
				precioEspecificoList = getPreciosEspecificosPorCombinacion().get(0);
			}
		}

		if (precioEspecificoList != null){
			// Sorts the stored list in place. The loop assumes ascending starting quantities: it
			// keeps the last tier at or below cantidad and stops at the first one above. Tiers
			// from 1, 5 and 10 with cantidad 7 give the tier from 5.
			Collections.sort(precioEspecificoList, PrecioEspecifico.getComparatorCantidadDesde());

			for (PrecioEspecifico precioEspecifico: precioEspecificoList){
				if (precioEspecifico.getCantidadUnidadesDesde() <= cantidad){
					precioEspecificoAplicado = precioEspecifico;
				} else {
					break;
				}
			}

			// For a price without a fixed price of its own, the chosen combination's price, or
			// else the current precioBase, is written into the found PrecioEspecifico. That is the
			// same object stored in the map, so the value persists for later calls.
			if (combinacionElegida != null && precioEspecificoAplicado != null && !precioEspecificoAplicado.tienePrecioFijoAsignado()){
				if (combinacionElegida.getPrecio() > 0) {
					precioEspecificoAplicado.setPrecioBase(combinacionElegida.getPrecio());
				} else{
					precioEspecificoAplicado.setPrecioBase(getPrecioBase());
				}
			}
		}

		return precioEspecificoAplicado;
	}

	/**
	 * A condition matches when its group is one of the selected client's groups or 0, and it has
	 * no end date or ends today or later. The first product-level match is applied and the loop
	 * stops there: combination-level matches met before it are kept, and later ones are never
	 * read. Among matches for the same combination, the last one wins.
	 */
	public void buscarLimiteCantidadesProducto(List<CondicionesLimitesCantidades> condicionesLimitesCantidadesList, Context context) {
		Calendar fechaLimiteValidez, currentDate;
		int idGrupoUsuario;
		Map<Integer, CondicionesLimitesCantidades> condicionesLimitesPorCombinacion = new HashMap<>();

		tieneCondicionesLimitesCantidades = condicionesLimitesCantidadesList.size() > 0;

		for (CondicionesLimitesCantidades condicionesLimitesCantidades : condicionesLimitesCantidadesList){
			idGrupoUsuario = condicionesLimitesCantidades.getIdGrupoUsuario();
			fechaLimiteValidez = Common.getCalendarFormatedDate(condicionesLimitesCantidades.getFechaLimiteValidez(), "yyyy-MM-dd", context);

			// Truncated to midnight, so a limit date that parses to today's midnight still passes
			// through equals.
			currentDate = Calendar.getInstance(Common.getCurrentLocale(context));
			currentDate.set(Calendar.HOUR_OF_DAY, 0);
			currentDate.set(Calendar.MINUTE, 0);
			currentDate.set(Calendar.SECOND, 0);
			currentDate.set(Calendar.MILLISECOND, 0);

			// Reads Common.clienteSeleccionado, which must be set whenever the list is non-empty.
			if (((Common.clienteSeleccionado.getIdsGrupos().contains(idGrupoUsuario) || idGrupoUsuario == 0) &&
					(condicionesLimitesCantidades.noTieneFechaLimiteValidez() || fechaLimiteValidez.after(currentDate) || fechaLimiteValidez.equals(currentDate)))){

				if (!condicionesLimitesCantidades.esCondicionesLimitesDeCombinacion()){ //Condiciones límites a nivel producto//
					setCondicionesLimitesCantidades(condicionesLimitesCantidades);
					break;
				} else{ //Condiciones límites a nivel combinación//
					condicionesLimitesPorCombinacion.put(condicionesLimitesCantidades.getIdCombinacion(), condicionesLimitesCantidades);
				}
			}
		}

		// Conditions are attached to combinations by id; combinations without a match keep
		// whatever conditions they already had.
		for (Combinacion combi : getCombinaciones()){
			if (condicionesLimitesPorCombinacion.containsKey(combi.getId())){
				combi.setCondicionesLimitesCantidades(condicionesLimitesPorCombinacion.get(combi.getId()));
			}
		}
	}

	public boolean tieneCantidadMaximaUnidadesVenta(){
		return getCondicionesLimitesCantidades() != null && getCondicionesLimitesCantidades().tieneCantidadMaxima();
	}

	/**
	 * Without limit conditions, the combination's own minimum is used when one is chosen and the
	 * product has combinations; otherwise the product's minimum is used. With conditions, a
	 * minimum from the combination's condition, or for the product from the product's condition,
	 * takes precedence over those same fallbacks.
	 */
	public int getNumUnidadesCantidadMinima(Combinacion combinacionElegida){
		int cantidadMinima;
		if (!tieneCondicionesLimitesCantidades()){ //Buscar a nivel combinación o producto//
			if (tieneCombinaciones() && combinacionElegida != null){
				cantidadMinima = combinacionElegida.getNumUnidadesMinimasParaVenta();
			} else{
				cantidadMinima = getNumUnidadesMinimasParaVenta();
			}
		} else{ //Buscar a nivel combinación guardado en producto o producto //
			if (tieneCombinaciones() && combinacionElegida != null){
				if (combinacionElegida.getCondicionesLimitesCantidades() != null && combinacionElegida.getCondicionesLimitesCantidades().tieneCantidadMinima()){
					cantidadMinima = combinacionElegida.getCondicionesLimitesCantidades().getCantidadMinima();
				}else{
					cantidadMinima = combinacionElegida.getNumUnidadesMinimasParaVenta();
				}
			}else{
				if (getCondicionesLimitesCantidades() != null && getCondicionesLimitesCantidades().tieneCantidadMinima()){
					cantidadMinima = getCondicionesLimitesCantidades().getCantidadMinima();
				} else{
					cantidadMinima = getNumUnidadesMinimasParaVenta();
				}
			}
		}

		return cantidadMinima;
	}

	/**
	 * Starts an asynchronous request and returns at once, so urlsImagenes is filled later in the
	 * callback and can still be empty right after this call. The request uses HTTP basic
	 * authentication with the API key as both user and password. URLs are appended without
	 * clearing earlier ones.
	 */
	public void obtenerURLsImagenesProducto(Activity context) { //Incluyendo todas las declinaciones de imagenes que existan//
		try{
			String URLimagenes = BuilderUrlsImagenesPrestashop.construirURLObtenerImagenesDeProducto(String.valueOf(this.getId()));

			Ion.with(context.getApplicationContext())
					.load(URLimagenes)
					.basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
					.asString()
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {
							try{
								// If result is null, getBytes throws, and the NullPointerException
								// handler below logs it.
								InputStream input = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								//Se rechazan DOCTYPE para evitar entidades externas, si el parser lo soporta//
								try {
									// A parser that lacks this feature throws
									// ParserConfigurationException, which is ignored so that
									// parsing still goes ahead.
									dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
								} catch (ParserConfigurationException ignored) {
								}
								DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
								Document doc = dBuilder.parse(input);

								if (doc.getElementsByTagName("image").getLength() > 0) {

									Element element;
									NodeList nodeImagenes = doc.getElementsByTagName("image");

									for (int i = 0; i < nodeImagenes.getLength(); i++){
										Node node = nodeImagenes.item(i);

										if (node.getNodeType() == Node.ELEMENT_NODE){
											element = (Element) node;

											if (element.getElementsByTagName("declination") != null){
												NodeList nodeLists2 = element.getElementsByTagName("declination");
												int nodeList2Size = nodeLists2.getLength();
												Node node2;
												Element element2;

												for (int j = 0; j < nodeList2Size; j++){
													node2 = nodeLists2.item(j);

													if (node2.getNodeType() == Node.ELEMENT_NODE){
														element2 = (Element) node2;
														// Each declination's id attribute becomes one image
														// URL for this product. A declination without an id
														// throws, and the NullPointerException handler then
														// ends the whole loop.
														String idImagen = element2.getAttributes().getNamedItem("id").getNodeValue();
														urlsImagenes.add(BuilderUrlsImagenesPrestashop.construirURLObtenerImagendeProducto(String.valueOf(getId()), idImagen));
													}
												}
											}
										}
									}
								}
							} catch (NullPointerException ne) {
								Log.e("URLsImagenesProducto", ne.getMessage());
							} catch (IOException | ParserConfigurationException | SAXException e1) {
								e1.printStackTrace();
							}
						}
					});

		} catch (Exception ex){
			// Catches failures while building the URL or starting the request, not errors raised
			// inside the callback.
			Log.e("URLsImagenesProducto", ex.getMessage());
		}
	}

	/**
	 * Two products are equal when their ids match, whatever their other fields hold; hashCode uses
	 * the same id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Producto producto = (Producto) o;
		return id == producto.id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id);
	}

	/**
	 * Object's shallow copy: the clone shares its lists, map, categoria and conditions with the
	 * original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
