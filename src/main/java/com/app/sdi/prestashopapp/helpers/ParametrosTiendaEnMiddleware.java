/*
 * Reads store settings from a SharedPreferences instance that the caller passes in, with one
 * static accessor per key, and each accessor falls back to a fixed default when its key is absent.
 * The class holds no state of its own, and PedidoHelper builds on esTiendaB2B.
 */
package com.app.sdi.prestashopapp.helpers;

import android.content.SharedPreferences;

/**Métodos para obtener los parámetros de la configuración y ajsutes de la panel web*/
public class ParametrosTiendaEnMiddleware {

    public static boolean tieneCategoriaProductosDestacados(SharedPreferences sharedPreferences){
        //Si el parámetro no existe o es 0, tratamos el parámetro como desactivada
        return sharedPreferences.getInt("idCategoriaDestacados", 0)!=0;
    }

    /**
     * Returns 0 when the key is missing, which tieneCategoriaProductosDestacados treats as "no
     * featured category", so check that method before using this id.
     */
    public static int getIdCategoriaProductosDestacados(SharedPreferences sharedPreferences){
        return sharedPreferences.getInt("idCategoriaDestacados", 0);
    }

    /**
     * Example: if the key is unset, getBoolean yields true and this returns false, so by default
     * products not available for sale are shown.
     */
    public static boolean estaActivadoMostrarSoloProductosDisponiblesParaVenta(SharedPreferences sharedPreferences){
        //parametro mostrarArticulosNoDisponibles tiene valor opuesto al que vamos a devolver ,por tanto se lo negamos
        return !sharedPreferences.getBoolean("mostrarArticulosNoDisponiblesParaVenta", true);
    }

    /**
     * Defaults to shop id 1 when no id has been stored.
     */
    public static int getIdTiendaPrestashop(SharedPreferences sharedPreferences){
        return sharedPreferences.getInt( "idShop", 1);
    }

    /**
     * Returns an empty string when the key is unset.
     */
    public static String getIdEmpresa(SharedPreferences sharedPreferences){
        return sharedPreferences.getString( "idEmpresa", "");
    }

    /**
     * Defaults to false, so the reference stays hidden unless the setting was stored as true.
     */
    public static boolean seDebeMostrarReferencia(SharedPreferences sharedPreferences){
        return sharedPreferences.getBoolean("mostrarReferencia", false);
    }

    /**
     * Defaults to false, so stock stays hidden unless the setting was stored as true.
     */
    public static boolean seDebeMostrarStock(SharedPreferences sharedPreferences){
        return sharedPreferences.getBoolean("mostrarStock", false);
    }

    public static boolean esPermitidoMostrarDireccionesEntrega(SharedPreferences sharedPreferences){
        return sharedPreferences.getBoolean("permitidoMostrarDireccionesEntrega", false);
    }

    public static boolean esPermitidoMostrarDireccionesFacturacion(SharedPreferences sharedPreferences){
        return sharedPreferences.getBoolean("permitidoMostrarDireccionesFacturacion", false);
    }

    /**
     * All three address permissions default to false and are granted only when stored as true.
     */
    public static boolean esPermitidoEditarDirecciones(SharedPreferences sharedPreferences){
        return sharedPreferences.getBoolean("permitidoEditarDirecciones", false);
    }

    /**
     * An unset key counts as a non-B2B store.
     */
    public static boolean esTiendaB2B(SharedPreferences sharedPreferences){
        return sharedPreferences.getBoolean("modob2b", false);
    }
}
