/*
 * Shows the shared cart lines in a list and keeps the toolbar unit counter and the total in step
 * with them. From here the user can open order notes or go on to choosing addresses. onCreate
 * wires the views and hands Common.lineasCarrito to the line adapter. onRestart refreshes from
 * that same list when the screen comes back, and closes the screen if the list has been emptied.
 * Continuing first sends a visitor to login, then fetches the store's minimum order amount, and
 * opens the address step only when the cart reaches it.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.LineaCarritoCompraAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsConfiguracionPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * El carrito: sus líneas (Common.lineasCarrito), con las que se pueden cambiar cantidades o quitar
 * líneas, el total, las observaciones del pedido y el paso a la elección de direcciones. Un
 * visitante ha de iniciar sesión antes de seguir, y el pedido ha de llegar al importe mínimo de la
 * tienda (PS_PURCHASE_MINIMUM).
 */
public class CarritoCompraActivity extends AppCompatActivity {

    private SharedPreferences sp;
    private TextView contadorCart, tvTotalCarrito;
    private LineaCarritoCompraAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrito_compra);
        // This is the same preferences file the app reads store colours and the logo from.
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbarCarrito);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        ImageView ivFlechaAtras = findViewById(R.id.ivFlechaAtrasCarrito);
        ivFlechaAtras.setImageDrawable(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_arrow_left).color(IconicsColor.colorInt(Color.WHITE)));
        ivFlechaAtras.setOnClickListener(v -> onBackPressed());
        Common.mostrarLogoToolbar(this, findViewById(R.id.ivToolbarLogo));

        contadorCart = findViewById(R.id.contadorCart);
        tvTotalCarrito = findViewById(R.id.tvTotalCarrito);
        TextView tvImpuestos = findViewById(R.id.tvImpuestosCarrito);
        // An employee always sees the excluded-taxes label. The || short-circuits, so
        // clienteSeleccionado is read only when no employee is selected, and then the client's
        // group price display mode picks the label.
        tvImpuestos.setText(Common.empleadoSeleccionado != null || Common.clienteSeleccionado.getGrupoCliente().getModoVisualizacionPrecios()
                == GrupoCliente.ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS
                ? R.string.tvImpuestosExcluidosTotal : R.string.tvImpuestosIncluidosTotal);

        RecyclerView rvLineasCarrito = findViewById(R.id.rvLineasCarrito);
        rvLineasCarrito.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is given the shared list itself, together with the counter and total views.
        adapter = new LineaCarritoCompraAdapter(Common.lineasCarrito, this, contadorCart, tvTotalCarrito);
        rvLineasCarrito.setAdapter(adapter);

        FancyButton btObservaciones = findViewById(R.id.btObservacionesPedido);
        FancyButton btContinuar = findViewById(R.id.btContinuarPedido);
        // Store colours are applied only when a value was saved; an empty string keeps the
        // layout's colours.
        if (!sp.getString("colorPrimario", "").equals("")) {
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
        }
        if (!sp.getString("colorSecundario", "").equals("")) {
            btContinuar.setBackgroundColor(Color.parseColor(sp.getString("colorSecundario", "")));
        }
        btObservaciones.setOnClickListener(v -> startActivity(new Intent(this, ObservacionesPedidoActivity.class)));
        btContinuar.setOnClickListener(v -> continuarPedido());
        // Fills the counter and the total once the views exist.
        mostrarCarrito();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Las líneas pueden haber cambiado en la ficha de un producto.
        if (Common.lineasCarrito.isEmpty()) {
            // An empty cart has nothing to show or order, so the screen closes instead of showing
            // an empty list.
            finish();
            return;
        }
        // The adapter holds the shared list, so a full refresh picks up lines that were added,
        // removed or changed elsewhere.
        adapter.notifyDataSetChanged();
        mostrarCarrito();
    }

    private void mostrarCarrito() {
        Common.actualizarIconCart(contadorCart);
        // The total for the selected client, with two decimals, in the euro format of
        // Common.getFormattedMoneyValue.
        tvTotalCarrito.setText(Common.getFormattedMoneyValue(CarritoCompraUtils.getPrecioCarritoAMostrarSegunImpuestos(Common.clienteSeleccionado), 2));
    }

    private void continuarPedido() {
        // A visitor is a client with id 0 and no employee. They are sent to log in, and this
        // method returns without checking the minimum, so the button has to be tapped again
        // afterwards.
        if (Common.empleadoSeleccionado == null && Common.clienteSeleccionado.getId() == 0) {
            startActivity(new Intent(this, LoginUsuarioActivity.class));
            return;
        }
        // Each tap asks the store for its minimum order amount again, using the API key as both
        // the Basic user and the password.
        Ion.with(this)
                .load(BuilderUrlsConfiguracionPrestashop.construirURLImporteMinimoPedido())
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Starts at 0 and stays there on a failed request, a non-200 reply, a
                        // missing or blank first value element, or a parse error. In those cases
                        // the check below stops only a cart amount below zero.
                        float importeMinimo = 0;
                        if (result != null && result.getHeaders().code() == 200) {
                            try {
                                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                        .parse(new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8)));
                                // Only the first value element is read; for example,
                                // <value>50</value> gives 50.
                                NodeList valores = doc.getElementsByTagName("value");
                                if (valores.getLength() > 0 && !valores.item(0).getTextContent().trim().isEmpty()) {
                                    importeMinimo = Float.parseFloat(valores.item(0).getTextContent().trim());
                                }
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                        // Compares the same amount that Common.totalPedido(false) returns. With a
                        // minimum of 50 and a cart of 42.30, the toast shows "50,00 €" and the
                        // address screen is not opened.
                        if (CarritoCompraUtils.obtenerImporteCarritoCompra(false) < importeMinimo) {
                            Toast.makeText(CarritoCompraActivity.this, getString(R.string.importe_minimo_pedido,
                                    Common.getFormattedMoneyValue(importeMinimo, 2)), Toast.LENGTH_LONG).show();
                        } else {
                            startActivity(new Intent(CarritoCompraActivity.this, ElegirDireccionActivity.class));
                        }
                    }
                });
    }
}
