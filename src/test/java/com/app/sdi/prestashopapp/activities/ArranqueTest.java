package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.app.sdi.prestashopapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArranqueTest extends PruebaConServidores {

    @Test
    public void elLanzadorCargaLaTiendaYAbreElInicioConLosProductos() {
        Robolectric.buildActivity(CargaDatosTiendaActivity.class).setup();
        HomeActivity home = abrir(HomeActivity.class);
        RecyclerView productos = home.findViewById(R.id.rvProductosHome);
        esperar(() -> productos.getAdapter() != null && productos.getAdapter().getItemCount() > 0);
        assertEquals(8, productos.getAdapter().getItemCount());
    }
}
