package com.app.sdi.prestashopapp.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Lo común a las pruebas de compra: un cliente con productos en el carrito que avanza por el pedido. */
public abstract class PruebaCompra extends PruebaConServidores {

    /** Inicio con la sesión del cliente (credenciales guardadas) y esos productos añadidos desde sus tarjetas. */
    protected HomeActivity inicioConCarrito(String email, String contrasena, String... productos) {
        if (email != null) arrancarConSesion(email, contrasena);
        else Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        HomeActivity home = abrir(HomeActivity.class);
        esperar(() -> home.findViewById(R.id.lyContenedorListadoProductosHome).getVisibility() == View.VISIBLE);
        RecyclerView lista = home.findViewById(R.id.rvProductosHome);
        for (String producto : productos) {
            for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
                View tarjeta = fila(lista, i);
                if (((TextView) tarjeta.findViewById(R.id.tvNombreProducto)).getText().toString().equals(producto)) {
                    tarjeta.findViewById(R.id.btnCarrito).performClick();
                }
            }
        }
        return home;
    }

    protected CarritoCompraActivity carrito(HomeActivity home) {
        home.findViewById(R.id.goCart).performClick();
        return abrir(CarritoCompraActivity.class);
    }

    protected static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    /** Las listas de una vista, en orden. */
    protected static List<RecyclerView> listas(View vista) {
        List<RecyclerView> listas = new ArrayList<>();
        if (vista instanceof RecyclerView) listas.add((RecyclerView) vista);
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) listas.addAll(listas(((ViewGroup) vista).getChildAt(i)));
        }
        return listas;
    }

    /** Del carrito a la elección de direcciones, con ellas cargadas. */
    protected ElegirDireccionActivity direcciones(CarritoCompraActivity carrito) {
        carrito.findViewById(R.id.btContinuarPedido).performClick();
        ElegirDireccionActivity direcciones = abrir(ElegirDireccionActivity.class);
        esperar(() -> listas(direcciones.findViewById(R.id.viewPagerDirecciones)).size() > 0);
        seVen(direcciones, R.id.flechaAtrasDirecciones, R.id.ivCrearDireccion);
        return direcciones;
    }

    /** Elige la dirección de entrega de esa fila (facturación, la misma) y pasa a los transportistas, ya cargados. */
    protected ElegirTransportistaActivity transportistas(ElegirDireccionActivity direcciones, int filaDireccion) {
        fila(listas(direcciones.findViewById(R.id.viewPagerDirecciones)).get(0), filaDireccion).findViewById(R.id.layoutAddress).performClick();
        direcciones.findViewById(R.id.btConfirmarDireccion).performClick();
        ElegirTransportistaActivity transportistas = abrir(ElegirTransportistaActivity.class);
        esperar(() -> transportistas.findViewById(R.id.lyProgressBarTransportista).getVisibility() == View.GONE
                && ((RecyclerView) transportistas.findViewById(R.id.recyclerTransportistas)).getAdapter() != null);
        seVen(transportistas, R.id.ivFlechaAtras);
        return transportistas;
    }

    /** Elige el transportista de ese nombre y pasa a la forma de pago, con el resumen ya calculado. */
    protected ElegirMetodoDePagoActivity pago(ElegirTransportistaActivity transportistas, String transportista) {
        RecyclerView lista = transportistas.findViewById(R.id.recyclerTransportistas);
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            View fila = fila(lista, i);
            if (((TextView) fila.findViewById(R.id.nombreTransportista)).getText().toString().equals(transportista)) {
                fila.findViewById(R.id.layoutTransportista).performClick();
            }
        }
        transportistas.findViewById(R.id.btConfirmarTransportista).performClick();
        ElegirMetodoDePagoActivity pago = abrir(ElegirMetodoDePagoActivity.class);
        esperar(() -> pago.findViewById(R.id.contenedorProgressBarMetodosPago).getVisibility() == View.GONE);
        seVen(pago, R.id.arrow);
        return pago;
    }

    /** Del inicio de un cliente con esos productos hasta la forma de pago, a la primera dirección y con ese transportista. */
    protected ElegirMetodoDePagoActivity hastaElPago(String email, String contrasena, String transportista, String... productos) {
        return pago(transportistas(direcciones(carrito(inicioConCarrito(email, contrasena, productos))), 0), transportista);
    }

    protected static List<String> metodos(ElegirMetodoDePagoActivity pago) {
        RecyclerView lista = pago.findViewById(R.id.rvMetodosDePago);
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            nombres.add(((TextView) fila(lista, i).findViewById(R.id.tvNombreMetodoDePago)).getText().toString());
        }
        return nombres;
    }

    protected static void elegirMetodo(ElegirMetodoDePagoActivity pago, String nombre) {
        fila(pago.findViewById(R.id.rvMetodosDePago), metodos(pago).indexOf(nombre)).findViewById(R.id.lyRootItemMetodoPago).performClick();
    }
}
