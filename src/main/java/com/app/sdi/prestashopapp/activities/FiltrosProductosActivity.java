/*
 * Shows the product filter facets for one category and hands the user's choices back to the
 * calling activity as its result. onCreate either uses facets passed in through the intent or asks
 * ProductoRepository for them, which replies through obtenerFiltrosOKCallback or
 * obtenerFiltrosKOCallback because this activity is the callback. The facetas list is both the
 * adapter's data and what is returned, so the adapter, the reset handler and the apply button all
 * work on the same objects. Pressing apply puts that list in the result intent and finishes.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.FiltrosProductosAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.IFiltrosProductosCallback;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProductoSlider;
import com.bumptech.glide.Glide;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayList;

import mehdi.sakout.fancybuttons.FancyButton;

public class FiltrosProductosActivity extends AppCompatActivity implements IFiltrosProductosCallback {

    private ImageView ivVolverAtras;
    private TextView tvReiniciarFiltros;
    private RecyclerView rvListadoFacetas;
    private LinearLayout lyCargaFiltros;
    private ImageView ivCargaFiltros;
    private LinearLayout lyNoHayFiltros;
    private TextView tvNoHayFiltros;
    private FancyButton btnAplicarFiltros;
    private SharedPreferences sp;
    private FiltrosProductosAdapter adapter;
    /**
     * The "idCat" intent extra as a string. It is "0" when the extra is missing.
     */
    private String idCategoria;
    /**
     * This is the same instance the adapter holds. The code only adds to it and never reassigns
     * it, so the adapter keeps seeing changes after notifyDataSetChanged.
     */
    private ArrayList<Faceta> facetas;
    /**
     * True only when the intent carried a non-empty facet list. onCreate uses it to decide whether
     * to fetch.
     */
    private boolean facetasAplicadas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        setContentView(R.layout.activity_filtros_productos);

        // inicializarViews must run first because later steps use its fields. inicializarFacetas
        // must run before setRecyclerView, which hands the list to the adapter.
        inicializarViews();
        inicializarSpinner();
        obtenerIdCategoria();
        inicializarFacetas();
        setRecyclerView();
        setImagenIconoVolverAtras();
        manejarEventoClickIconoVolverAtras();

        // Facets passed in through the intent are shown as they are, with no fetch, so the loading
        // layout made visible by inicializarSpinner is hidden again.
        if (!facetasAplicadas) {
            obtenerFiltros();
        } else {
            lyCargaFiltros.setVisibility(View.GONE);
            mostrarBotones();
        }

        manejarEventoReiniciarFiltros();
        configurarBotonAplicarFiltros();
    }

    private void inicializarViews() {
        ivVolverAtras = findViewById(R.id.ivVolverAtrasFiltrosProductos);
        tvReiniciarFiltros = findViewById(R.id.tvReiniciarFiltrosProductos);
        rvListadoFacetas = findViewById(R.id.rvListadoFacetas);
        lyCargaFiltros = findViewById(R.id.lyCargaFiltros);
        ivCargaFiltros = findViewById(R.id.ivCargaFiltros);
        lyNoHayFiltros = findViewById(R.id.lyNoHayFiltros);
        tvNoHayFiltros = findViewById(R.id.tvNoHayFiltros);
        btnAplicarFiltros = findViewById(R.id.btAplicarFiltrosProductos);
    }

    private void inicializarSpinner() {
        // The animated loading image is loaded with Glide only if the view has no background yet.
        if(ivCargaFiltros.getBackground() == null) {
            Glide.with(this).load(R.drawable.gif_carga).into(ivCargaFiltros);
        }

        lyCargaFiltros.setVisibility(View.VISIBLE);
    }

    private void obtenerIdCategoria() {
        idCategoria = Integer.toString(getIntent().getIntExtra("idCat", 0));
    }

    private void inicializarFacetas() {
        ArrayList<Faceta> facetasRecibidas = getIntent().getParcelableArrayListExtra("facetas");
        facetas = new ArrayList<>();

        // A null list and an empty list are both treated as no facets, so either case triggers a
        // fetch.
        if (facetasRecibidas != null && !(facetasRecibidas.isEmpty())) {
            facetas.addAll(facetasRecibidas);
            facetasAplicadas = true;
        } else {
            facetasAplicadas = false;
        }
    }

    private void setRecyclerView() {
        RecyclerView.LayoutManager llm = new LinearLayoutManager(this);
        adapter = new FiltrosProductosAdapter(facetas, FiltrosProductosActivity.this);
        rvListadoFacetas.setAdapter(adapter);
        rvListadoFacetas.setLayoutManager(llm);
    }

    private void setImagenIconoVolverAtras() {
        IconicsDrawable icon = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_arrow_left)
                .size(IconicsSize.dp(16))
                .color(IconicsColor.colorInt(ContextCompat.getColor(this, R.color.black)));
        ivVolverAtras.setImageDrawable(icon);
    }

    private void obtenerFiltros() {
        SharedPreferences sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        // The shop id is stored as an int and defaults to 1. The language comes from
        // Common.clienteSeleccionado, which must already be set or the call throws a
        // NullPointerException.
        ProductoRepository.obtenerFiltrosProductos(this, Integer.toString(sp.getInt("idShop", 1)),
                Common.clienteSeleccionado.getIdIdioma(), sp.getString("idCurrencyDefault", ""),
                idCategoria, this);
    }

    @Override
    public void obtenerFiltrosOKCallback(ArrayList<Faceta> filtros) {
        // Slider facets are placed first and all others follow, each group in received order, with
        // the sort facet appended last. For example, [checkbox A, slider B, checkbox C] becomes
        // [B, A, C, Ordenar por].
        ArrayList<Faceta> facetasTexto = new ArrayList<>();
        ArrayList<Faceta> facetasCheckbox = new ArrayList<>();

        for (Faceta faceta : filtros) {
            if (faceta.getWidget().equals("slider")) {
                facetasTexto.add(faceta);
            } else {
                facetasCheckbox.add(faceta);
            }
        }

        facetas.addAll(facetasTexto);
        facetas.addAll(facetasCheckbox);
        anadirOrden();
        lyCargaFiltros.setVisibility(View.GONE);
        mostrarBotones();

        // The list was changed in place, so the adapter must be told to redraw.
        adapter.notifyDataSetChanged();
    }

    private void mostrarBotones() {
        tvReiniciarFiltros.setVisibility(View.VISIBLE);
        btnAplicarFiltros.setVisibility(View.VISIBLE);
    }

    @Override
    public void obtenerFiltrosKOCallback(String error) {
        lyCargaFiltros.setVisibility(View.GONE);
        rvListadoFacetas.setVisibility(View.GONE);
        lyNoHayFiltros.setVisibility(View.VISIBLE);
        tvNoHayFiltros.setText(error);
    }

    /**
     * Builds the sort facet on the device rather than getting it from the repository. "Por
     * defecto" (id "0") is added last and preselected, and the reset handler relies on that last
     * position.
     */
    private void anadirOrden() {
        ArrayList<FiltroProducto> filtrosOrden = new ArrayList<>();
        filtrosOrden.add(new FiltroProducto("1", "Nombre A-Z", "order", false));
        filtrosOrden.add(new FiltroProducto("2", "Nombre Z-A", "order", false));
        filtrosOrden.add(new FiltroProducto("3", "Precio más bajo", "order", false));
        filtrosOrden.add(new FiltroProducto("4", "Precio más alto", "order", false));

        FiltroProducto nuevoFiltro = new FiltroProducto("0", "Por defecto", "order", false);
        nuevoFiltro.setSeleccionado(true);
        filtrosOrden.add(nuevoFiltro);

        Faceta facetaOrden = new Faceta("Ordenar por", "order", "0", filtrosOrden, false, "checkbox");
        facetas.add(facetaOrden);
    }

    private void manejarEventoClickIconoVolverAtras() {
        // Routing through onBackPressed gives the same slide animation. No result is set on this
        // path, so the caller receives RESULT_CANCELED.
        ivVolverAtras.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private void manejarEventoReiniciarFiltros() {
        tvReiniciarFiltros.setOnClickListener(view -> {
            for (Faceta faceta : facetas) {
                // The tipo "order" check comes before the widget check, so the sort facet is
                // handled on its own even though its widget is "checkbox".
                if (faceta.getTipo().equals("order")) {
                    // Only the last entry ("Por defecto") stays selected
                    for (int i = 0; i < faceta.getFiltros().size(); i++) {
                        if (i == (faceta.getFiltros().size() - 1)) {
                            faceta.getFiltros().get(i).setSeleccionado(true);
                        } else {
                            faceta.getFiltros().get(i).setSeleccionado(false);
                        }
                    }
                } else if (faceta.getWidget().equals("slider")) {
                    // The cast expects the first filter of a slider facet to be a
                    // FiltroProductoSlider. initValues puts its range back to the start.
                    FiltroProductoSlider slider = (FiltroProductoSlider) faceta.getFiltros().get(0);
                    slider.initValues();
                } else {
                    for (FiltroProducto filtro : faceta.getFiltros()) {
                        filtro.setSeleccionado(false);
                    }
                }
            }

            // Reset only changes the shared objects and the view. Nothing goes back to the caller
            // until apply is pressed.
            adapter.notifyDataSetChanged();
        });
    }

    private void configurarBotonAplicarFiltros() {
        // The button colour comes from the "color3" preference string.
        btnAplicarFiltros.setBackgroundColor(Color.parseColor(sp.getString("color3", "")));

        btnAplicarFiltros.setOnClickListener(view -> {
            Intent i = new Intent();
            // Sending the list under the same "facetas" key on a later launch makes
            // inicializarFacetas set facetasAplicadas, so onCreate skips the fetch.
            i.putParcelableArrayListExtra("facetas", facetas);
            setResult(RESULT_OK, i);
            finish();
            // Calling this after finish gives the same slide as the back path.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
    }

    /**
     * Returns the flag set in inicializarFacetas. In the code shown, onCreate only reads the field
     * directly.
     */
    public boolean isFacetasAplicadas() {
        return facetasAplicadas;
    }

    public void setFacetasAplicadas(boolean facetasAplicadas) {
        this.facetasAplicadas = facetasAplicadas;
    }
}
