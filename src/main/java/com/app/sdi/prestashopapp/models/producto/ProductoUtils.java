/*
 * Decides whether product stock should be shown, using shop settings read from SharedPreferences.
 */
package com.app.sdi.prestashopapp.models.producto;

import android.content.SharedPreferences;

import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;

public class ProductoUtils {
    /**
     * True only when all five checks pass: stock display is enabled in both sources, the shop
     * manages stock, and the shop is neither in catalog mode nor B2B.
     */
    public static boolean esNecesarioMostrarStockProducto(SharedPreferences sharedPreferences) {
        return ParametrosTiendaEnMiddleware.seDebeMostrarStock(sharedPreferences) &&
                ConfiguracionTiendaPrestashop.esTiendaConGestionDeStockEnPrestashop(sharedPreferences) &&
                ConfiguracionTiendaPrestashop.estaActivoMostrarStockProductos(sharedPreferences) &&
                !ConfiguracionTiendaPrestashop.esTiendaEnModoCatalogo(sharedPreferences) &&
                !ParametrosTiendaEnMiddleware.esTiendaB2B(sharedPreferences);
    }
}
