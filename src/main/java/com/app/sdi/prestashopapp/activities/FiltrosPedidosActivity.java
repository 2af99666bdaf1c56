/*
 * Edits the order search filters, a one-month date range and a pending-only toggle, on a
 * FiltrosBusquedaPedidos taken from the launching intent or created empty. Each control changes
 * that single object directly and then updates its own view. The object is returned as the
 * activity result under the same "filtrosBusquedaPedidos" key only when the apply button is
 * pressed. Back just finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.pedido.FiltrosBusquedaPedidos;
import com.github.dewinjm.monthyearpicker.MonthYearPickerDialogFragment;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.Calendar;
import java.util.Locale;

import mehdi.sakout.fancybuttons.FancyButton;

public class FiltrosPedidosActivity extends AppCompatActivity {
    private ImageView ivVolverAtras, ivCheckPendientes;
    private TextView tvReiniciarFiltros, tvFechaSeleccionada, tvPendientes;
    private LinearLayout lyFechaFiltro, lyPendientes;
    private FiltrosBusquedaPedidos filtrosBusquedaPedidos;
    private FancyButton btnAplicarFiltros;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_filtros_pedidos);

        inicializarViews();
        inicializarFiltros();
        setImagenIconoVolverAtras();
        manejarEventoClickIconoVolverAtras();
        manejarEventoReiniciarFiltros();
        registrarEventoFiltroFecha();
        configurarEventoPendientes();
        configurarBotonAplicarFiltros();
    }

    private void inicializarViews() {
        ivVolverAtras = findViewById(R.id.ivVolverAtrasFiltrosPedidos);
        tvReiniciarFiltros = findViewById(R.id.tvReiniciarFiltrosPedidos);
        lyFechaFiltro = findViewById(R.id.lyFechaFiltroPedidos);
        lyPendientes = findViewById(R.id.lyPendientes);
        tvPendientes = findViewById(R.id.tvPendientes);
        ivCheckPendientes = findViewById(R.id.ivCheckPendientes);
        tvFechaSeleccionada = findViewById(R.id.tvFechaSeleccionadaFiltroPedidos);
        btnAplicarFiltros = findViewById(R.id.btAplicarFiltrosPedidos);
    }

    private void inicializarFiltros() {
        Intent intent = getIntent();
        // Without the extra, a new default filter object is used, so the rest of the screen never
        // sees null.
        filtrosBusquedaPedidos = intent.getParcelableExtra("filtrosBusquedaPedidos");

        if (filtrosBusquedaPedidos == null)
            filtrosBusquedaPedidos = new FiltrosBusquedaPedidos();
    }

    private void setImagenIconoVolverAtras() {
        IconicsDrawable iconoAtrasAzul = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_arrow_left)
                .size(IconicsSize.dp(16))
                .color(IconicsColor.colorInt(ContextCompat.getColor(this, R.color.black)));
        ivVolverAtras.setImageDrawable(iconoAtrasAzul);
    }

    private void manejarEventoClickIconoVolverAtras() {
        ivVolverAtras.setOnClickListener(v -> {
            onBackPressed();
        });
    }

    @Override
    public void onBackPressed() {
        // Adds a slide animation to the default back handling; no result is set on this path.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void manejarEventoReiniciarFiltros() {
        tvReiniciarFiltros.setOnClickListener(v -> {
            // Resetting does nothing when no filter is set. Otherwise it clears the date text and
            // the pending mark, then resets the object itself.
            if (filtrosBusquedaPedidos.tieneFiltro()) {
                tvFechaSeleccionada.setText(R.string.sin_limite);
                desmarcarPedidosPendientes();
                filtrosBusquedaPedidos.inicializarFiltros();
            }
        });
    }

    private void registrarEventoFiltroFecha() {
        // A filter that already has a start date shows its month and year as soon as the screen
        // opens.
        if (filtrosBusquedaPedidos.getFechaInicio() != null) {
            Calendar calendarWithFilter = Calendar.getInstance();
            calendarWithFilter.setTime(filtrosBusquedaPedidos.getFechaInicio());
            mostrarFechaElegida(calendarWithFilter);
        }

        // The picker always opens on the current month and year, not on the month of an existing
        // filter.
        MonthYearPickerDialogFragment fragment = MonthYearPickerDialogFragment
                .getInstance(Calendar.getInstance().get(Calendar.MONTH),
                        Calendar.getInstance().get(Calendar.YEAR), getString(R.string.seleccionar_mes), Locale.getDefault());

        lyFechaFiltro.setOnClickListener(v -> fragment.show(getSupportFragmentManager(), null));

        // The range runs from day 1 to the last day of the chosen month, taken from
        // getActualMaximum on the start calendar, which already points at that month. For example,
        // monthOfYear 1 (February, zero-based) in a leap year gives day 1 to day 29. Both ends
        // keep the current time of day because only year, month and day are set.
        fragment.setOnDateSetListener((year, monthOfYear) -> {
            Calendar calendarInicioMes = Calendar.getInstance();
            calendarInicioMes.set(Calendar.YEAR, year);
            calendarInicioMes.set(Calendar.MONTH, monthOfYear);
            calendarInicioMes.set(Calendar.DAY_OF_MONTH, 1);

            Calendar calendarFinMes = Calendar.getInstance();
            calendarFinMes.set(Calendar.YEAR, year);
            calendarFinMes.set(Calendar.MONTH, monthOfYear);
            calendarFinMes.set(Calendar.DAY_OF_MONTH, calendarInicioMes.getActualMaximum(Calendar.DAY_OF_MONTH));

            filtrosBusquedaPedidos.setFechaInicio(calendarInicioMes.getTime());
            filtrosBusquedaPedidos.setFechaFin(calendarFinMes.getTime());

            mostrarFechaElegida(calendarInicioMes);
        });
    }

    private void mostrarFechaElegida(Calendar calendar) {
        // Shows the short month name and the year in the default locale.
        tvFechaSeleccionada.setText(String.format("%s %s",
                calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()),
                calendar.get(Calendar.YEAR)));
    }

    private void configurarEventoPendientes() {
        IconicsDrawable iconoCheck = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_check);
        ivCheckPendientes.setImageDrawable(iconoCheck);

        // Applies the loaded pending-only state before any click, so a passed-in filter shows up
        // checked.
        cambiarSeleccionPedidosPendientes();

        lyPendientes.setOnClickListener(v -> {
            // Each tap flips the flag on the filter object and then redraws the mark to match.
            filtrosBusquedaPedidos.setSoloPendientes(!filtrosBusquedaPedidos.isSoloPendientes());
            cambiarSeleccionPedidosPendientes();
        });
    }

    private void cambiarSeleccionPedidosPendientes() {
        if (filtrosBusquedaPedidos.isSoloPendientes()) {
            marcarPedidosPendientes();
        } else {
            desmarcarPedidosPendientes();
        }
    }

    private void marcarPedidosPendientes() {
        ivCheckPendientes.setVisibility(View.VISIBLE);
        // When checked, the text and the check icon both take the secondary colour that Common
        // gets from the preferences.
        int colorSecundario = Common.getColorSecundario(this, sp);
        tvPendientes.setTextColor(colorSecundario);
        ivCheckPendientes.setColorFilter(colorSecundario);
    }

    private void desmarcarPedidosPendientes() {
        // When unchecked, the icon is hidden and the text goes back to black; the icon's colour
        // filter is left as it was.
        ivCheckPendientes.setVisibility(View.GONE);
        tvPendientes.setTextColor(ContextCompat.getColor(this, R.color.black));
    }

    private void configurarBotonAplicarFiltros() {
        // The button background comes from the "color3" preference string and goes through
        // Color.parseColor.
        btnAplicarFiltros.setBackgroundColor(Color.parseColor(sp.getString("color3", "")));

        btnAplicarFiltros.setOnClickListener(v -> {
            Intent returnIntent = new Intent();
            // The edited filter object goes back under the same extra key it came in with,
            // together with RESULT_OK.
            returnIntent.putExtra("filtrosBusquedaPedidos", filtrosBusquedaPedidos);
            setResult(RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }
}
