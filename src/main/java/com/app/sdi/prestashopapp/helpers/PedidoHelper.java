/*
 * Chooses the word used for an order, taken from string resources according to the store's B2B
 * setting.
 */
package com.app.sdi.prestashopapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.sdi.prestashopapp.R;

/**Métodos utilizados para obtener parámetros de los pedidos*/
public class PedidoHelper {

    /**
     * B2B stores get R.string.pedido; every other case, including an unset modob2b key, gets
     * R.string.carrito.
     */
    public static String getNomenclaturaPedido(Context context, SharedPreferences sharedPreferences){
       if(ParametrosTiendaEnMiddleware.esTiendaB2B(sharedPreferences)){
          return  context.getResources().getString(R.string.pedido);
       }else{
           return context.getResources().getString(R.string.carrito);
       }
    }
}
