/*
 * Holds cash-on-delivery fee settings: a percentage, a minimum fee and the zones where the fee
 * applies. The fee is that percentage of the order total without cart-rule discounts, read from
 * Common, truncated to two decimals and never below the minimum. Delivery zones decide whether it
 * applies at all.
 */
package com.app.sdi.prestashopapp.models.metodospago;

import com.app.sdi.prestashopapp.models.Direccion;

import java.math.BigDecimal;
import java.util.List;

import static com.app.sdi.prestashopapp.helpers.Common.totalPedidoSinDescuentoReglasCarrito;
import static com.app.sdi.prestashopapp.helpers.Common.truncate;

public class ContrareembolsoConComision {

    /**
     * Stored as a whole percentage, so 3 means 3% of the order total.
     */
    private float porcentajeComision;

    private BigDecimal importeComisionMinima;

    private List<Integer> idsZonas;

    private boolean todasLasZonas;

    public float getPorcentajeComision() {
        return porcentajeComision;
    }

    public void setPorcentajeComision(float porcentajeComision) {
        this.porcentajeComision = porcentajeComision;
    }

    public BigDecimal getImporteComisionMinima() {
        return importeComisionMinima;
    }

    public void setImporteComisionMinima(BigDecimal importeComisionMinima) {
        this.importeComisionMinima = importeComisionMinima;
    }

    public List<Integer> getIdsZonas() {
        return idsZonas;
    }

    public void setIdsZonas(List<Integer> idsZonas) {
        this.idsZonas = idsZonas;
    }

    public boolean isTodasLasZonas() {
        return todasLasZonas;
    }

    public void setTodasLasZonas(boolean todasLasZonas) {
        this.todasLasZonas = todasLasZonas;
    }

    public float calcularComisionContrareembolso() {
        float totalPedidoAProductos = totalPedidoSinDescuentoReglasCarrito();
        // The minimum must be set, or floatValue on it throws NullPointerException.
        float importeComisionContrareembolsoMin = getImporteComisionMinima().floatValue();
        // For example, a total of 120.50 at 3% gives 3.615, truncated to 3.61. With a minimum of
        // 5.00 the result is 5.00.
        float importeComisionContrareembolso = truncate(BigDecimal.valueOf( totalPedidoAProductos * (getPorcentajeComision() / 100)).floatValue(), 2).floatValue();


        return Math.max(importeComisionContrareembolso, importeComisionContrareembolsoMin);
    }

    /**
     * With todasLasZonas set, the zone list is never read; otherwise it must be non-null and
     * contain the address's zone id.
     */
    public boolean esAplicableComisionContrareembolso(Direccion direccion) {
        return isTodasLasZonas() || getIdsZonas().contains(direccion.getIdZone());
    }
}
