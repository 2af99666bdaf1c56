/*
 * Robolectric test that drives the order-filter screen twice. First it taps the pending-only row
 * and apply, and reads the FiltrosBusquedaPedidos returned in the result intent. It then
 * relaunches the screen with that object as the launch extra and checks that tapping reset before
 * apply clears the pending-only flag.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;



import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.models.pedido.FiltrosBusquedaPedidos;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FiltrosPedidosActivityTest {

    @Before
    public void colores() {
        // Uses commit so the two colour entries are written synchronously before any activity is
        // built in the test method.
        RuntimeEnvironment.getApplication().getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE).edit()
                .putString("colorSecundario", "#FF4081").putString("color3", "#FF9800").commit();
    }

    @Test
    public void soloPendientesVuelveConElResultadoYReiniciarLoQuita() {
        // setup() takes the activity through create, start and resume, so its views are laid out
        // and can take clicks.
        ActivityController<FiltrosPedidosActivity> c = Robolectric.buildActivity(FiltrosPedidosActivity.class).setup();
        FiltrosPedidosActivity a = c.get();
        a.findViewById(R.id.lyPendientes).performClick();
        a.findViewById(R.id.btAplicarFiltrosPedidos).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
        Intent resultado = Shadows.shadowOf(a).getResultIntent();
        // The filters travel under the key filtrosBusquedaPedidos both ways; the same key is used
        // as the input extra on the relaunch below.
        FiltrosBusquedaPedidos filtros = resultado.getParcelableExtra("filtrosBusquedaPedidos");
        assertTrue(filtros.isSoloPendientes());

        // Relaunching with the returned object makes the screen start with pending-only already
        // on, so the reset has something to clear.
        Intent entrada = new Intent(RuntimeEnvironment.getApplication(), FiltrosPedidosActivity.class)
                .putExtra("filtrosBusquedaPedidos", filtros);
        FiltrosPedidosActivity b = Robolectric.buildActivity(FiltrosPedidosActivity.class, entrada).setup().get();
        b.findViewById(R.id.tvReiniciarFiltrosPedidos).performClick();
        b.findViewById(R.id.btAplicarFiltrosPedidos).performClick();
        FiltrosBusquedaPedidos reiniciados = Shadows.shadowOf(b).getResultIntent().getParcelableExtra("filtrosBusquedaPedidos");
        assertFalse(reiniciados.isSoloPendientes());
    }
}
