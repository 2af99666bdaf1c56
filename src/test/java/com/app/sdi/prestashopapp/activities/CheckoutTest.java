package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** K5–K8: transportista, formas de pago y resumen, cupones y realizar el pedido. */
public class CheckoutTest extends PruebaCompra {

    private static String fechaDentroDe(int dias) {
        Calendar fecha = Calendar.getInstance();
        fecha.add(Calendar.DAY_OF_MONTH, dias);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(fecha.getTime());
    }

    @Test
    public void losTransportistasDeLaZonaMuestranPrecioYFechaDeEntrega() {
        ElegirTransportistaActivity transportistas = transportistas(direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas"))), 0);
        RecyclerView lista = transportistas.findViewById(R.id.recyclerTransportistas);
        assertEquals(2, lista.getAdapter().getItemCount());
        View mensajeria = fila(lista, 1);
        assertEquals("Mensajería 24 h", ((TextView) mensajeria.findViewById(R.id.nombreTransportista)).getText().toString());
        assertEquals(fechaDentroDe(1), ((TextView) mensajeria.findViewById(R.id.delay)).getText().toString());
        assertEquals("5,95 €", ((TextView) mensajeria.findViewById(R.id.tvImporteTransportista)).getText().toString().replace('\u00a0', ' '));
        assertEquals("Gratis", ((TextView) fila(lista, 0).findViewById(R.id.tvImporteTransportista)).getText().toString());
        assertEquals("A España", texto(transportistas, R.id.subTitleTransportista));
    }

    @Test
    public void aCanariasSoloLlegaSuTransportista() {
        ElegirTransportistaActivity transportistas = transportistas(direcciones(carrito(inicioConCarrito("ana@cliente.example", "ana12345", "Regleta 6 tomas"))), 1);
        RecyclerView lista = transportistas.findViewById(R.id.recyclerTransportistas);
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Envío a Canarias", ((TextView) fila(lista, 1).findViewById(R.id.nombreTransportista)).getText().toString());
    }

    @Test
    public void elResumenSumaProductosEnvioEImpuestosYOfreceLasFormasDePagoDelCliente() {
        ElegirMetodoDePagoActivity pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas");
        assertEquals(List.of("Transferencia bancaria", "Contra reembolso", "Cheque", "Pago con tarjeta", "PayPal", "Contra reembolso con comisión"), metodos(pago));
        assertEquals("12,50 €", texto(pago, R.id.tvPrecioProductos));
        assertEquals("5,95 €", texto(pago, R.id.tvGastosDeEnvio));
        assertEquals("3,88 €", texto(pago, R.id.tvIva));
        assertEquals("22,33 €", texto(pago, R.id.precioProductoResumenPedido));

        elegirMetodo(pago, "Contra reembolso con comisión");
        assertEquals("8,45 €", texto(pago, R.id.tvGastosDeEnvio));
        assertEquals("24,83 €", texto(pago, R.id.precioProductoResumenPedido));
    }
}
