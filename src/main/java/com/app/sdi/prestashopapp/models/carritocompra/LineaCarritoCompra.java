/*
 * One cart line: a product, an optional chosen combination, a unit count (entregados), a unit
 * price and a discount. It finds the minimum and maximum quantities allowed for the line, looking
 * at the combination when one is chosen and at the product otherwise. Two lines are equal when
 * they hold the same product and the same combination, both possibly null, whatever their id,
 * units or price. This lets List.contains or indexOf find a line by product variant alone.
 */
package com.app.sdi.prestashopapp.models.carritocompra;

import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;

import java.util.Objects;

public class LineaCarritoCompra {

    private int id;
    private Producto producto;
    private Combinacion combinacionElegida;
    /**
     * Number of units on the line; CarritoCompraUtils multiplies it by the product price for
     * totals.
     */
    private int entregados;
    /**
     * Filled from the product's price by CarritoCompraUtils.alterarCantidad after repricing.
     */
    private float price;
    private float descuentoLinea;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Producto getProducto() {
        return producto;
    }

    public void setProducto(Producto producto) {
        this.producto = producto;
    }

    public Combinacion getCombinacionElegida() {
        return combinacionElegida;
    }

    public void setCombinacionElegida(Combinacion combinacionElegida) {
        this.combinacionElegida = combinacionElegida;
    }

    public int getEntregados() {
        return entregados;
    }

    public void setEntregados(int entregados) {
        this.entregados = entregados;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public float getDescuentoLineaMasBarata() {
        return descuentoLinea;
    }

    public void setDescuentoLineaMasBarata(float descuentoLinea) {
        this.descuentoLinea = descuentoLinea;
    }

    /**
     * Without limit conditions on the product, this is the sales minimum of the combination if one
     * is chosen, or else of the product. With conditions, the condition's minimum wins when one is
     * defined, falling back to that same sales minimum. On a combination line, only the
     * combination's conditions are checked here, not the product's.
     */
    public int getNumUnidadesCantidadMinima() {
		Producto producto = getProducto();
		int minimaCantidadPermitida;
		if(! producto.tieneCondicionesLimitesCantidades()) {
			if(! esLineaCarritoConCombinacion()) {
				minimaCantidadPermitida = producto.getNumUnidadesMinimasParaVenta();
			} else {
				minimaCantidadPermitida = getCombinacionElegida().getNumUnidadesMinimasParaVenta();
			}
		} else {
			if(! esLineaCarritoConCombinacion()) {
				if(producto.getCondicionesLimitesCantidades() != null
						&& producto.getCondicionesLimitesCantidades().tieneCantidadMinima()) {
					minimaCantidadPermitida = producto.getCondicionesLimitesCantidades().getCantidadMinima();
				} else {
					minimaCantidadPermitida = producto.getNumUnidadesMinimasParaVenta();
				}
			} else {
				if(getCombinacionElegida().getCondicionesLimitesCantidades() != null
						&& getCombinacionElegida().getCondicionesLimitesCantidades().tieneCantidadMinima()) {
					minimaCantidadPermitida = getCombinacionElegida().getCondicionesLimitesCantidades().getCantidadMinima();
				} else {
					minimaCantidadPermitida = getCombinacionElegida().getNumUnidadesMinimasParaVenta();
				}
			}
		}
    	return minimaCantidadPermitida;
	}

	/**
	 * Returns 0 when the product has no limit conditions or none of the checked conditions define
	 * a maximum. On a combination line, the product's maximum takes precedence over the
	 * combination's, the reverse of the minimum. For example, a product cap of 10 and a
	 * combination cap of 4 give 10.
	 */
	public int getNumUnidadesCantidadMaxima() {
		Producto producto = getProducto();
		int maximaCantidadPermitida = 0;
		if(producto.tieneCondicionesLimitesCantidades()) {
			if (!esLineaCarritoConCombinacion()) {
				if (producto.getCondicionesLimitesCantidades() != null
						&& producto.getCondicionesLimitesCantidades().tieneCantidadMaxima()) {
					maximaCantidadPermitida = producto.getCondicionesLimitesCantidades().getCantidadMaxima();
				}
			} else {
					if (producto.getCondicionesLimitesCantidades() != null
							&& producto.getCondicionesLimitesCantidades().tieneCantidadMaxima()) {
						maximaCantidadPermitida = producto.getCondicionesLimitesCantidades().getCantidadMaxima();
					} else if(getCombinacionElegida().getCondicionesLimitesCantidades() != null
							&& getCombinacionElegida().getCondicionesLimitesCantidades().tieneCantidadMaxima()) {
						maximaCantidadPermitida = getCombinacionElegida().getCondicionesLimitesCantidades().getCantidadMaxima();
					}
				}
		}
		return maximaCantidadPermitida;
	}

	public boolean esLineaCarritoConCombinacion() {
		return combinacionElegida != null;
	}

	/**
	 * Id, units, price and discount play no part, so two lines for the same variant with different
	 * quantities are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		LineaCarritoCompra that = (LineaCarritoCompra) o;
		return Objects.equals(producto, that.producto) &&
				Objects.equals(combinacionElegida, that.combinacionElegida);
	}

	/**
	 * Built from the same two fields as equals. Changing a line's product or combination while it
	 * sits in a hash-based collection stops it being found there.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(producto, combinacionElegida);
	}
}
