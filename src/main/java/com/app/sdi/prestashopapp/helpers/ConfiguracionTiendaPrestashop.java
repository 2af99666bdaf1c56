package com.app.sdi.prestashopapp.helpers;

import android.content.SharedPreferences;

import com.app.sdi.prestashopapp.BuildConfig;

/**
 * Configuración de la tienda: la que CargaDatosTiendaActivity guarda en preferencias desde la
 * configuración de la tienda (configurations) y la propia de cada tienda, según el flavor de la app.
 */
public class ConfiguracionTiendaPrestashop {

    public static boolean tieneDireccionFacturacionUnicaActivada(SharedPreferences sp) {
        return sp.getBoolean("conDireccionFacturacionUnicaActivada", false);
    }

    public static boolean esTiendaConGestionDeStockEnPrestashop(SharedPreferences sp) {
        return sp.getBoolean("esTiendaConGestionDeStockEnPrestashop", false);
    }

    public static boolean estaActivoMostrarStockProductos(SharedPreferences sp) {
        return sp.getBoolean("mostrarStockProductos", false);
    }

    public static boolean esTiendaEnModoCatalogo(SharedPreferences sp) {
        return sp.getBoolean("esTiendaEnModoCatalogo", false);
    }

    public static boolean estaPermitidoComprarFueraDeStock(SharedPreferences sp) {
        return sp.getBoolean("permitirVentasFueraDeStock", false);
    }

    public static String getVersionPrestashop(SharedPreferences sp) {
        return sp.getString("versionPrestashop", "");
    }

    public static boolean esTiendaElectrosa() {
        return BuildConfig.FLAVOR_tienda.equals("electrosa");
    }

    public static boolean esTiendaDistribucionesRioja() {
        return BuildConfig.FLAVOR_tienda.equals("distribucionesrioja");
    }

    public static boolean esTiendaSanMarcoFoods() {
        return BuildConfig.FLAVOR_tienda.equals("sanmarcofoods");
    }

    public static boolean esTiendaRaquelPerez() {
        return BuildConfig.FLAVOR_tienda.equals("raquelperez");
    }

    public static boolean esTiendaDeor() {
        return BuildConfig.FLAVOR_tienda.equals("deor");
    }

    /** El registro de clientes de la tienda pide la actividad del cliente. */
    public static boolean tieneCampoActividadCliente() {
        return esTiendaElectrosa();
    }

    /** El registro de clientes de la tienda distingue particular / autónomo y empresa. */
    public static boolean tieneCampoTipoCliente() {
        return esTiendaElectrosa();
    }
}
