/*
 * Shows the carrier choice screen for the cart's chosen delivery address. On start it re-fetches
 * each cart product's tax rate for the delivery country and state, sending all requests at once
 * under one Ion group. The callback that finds no request left pending in that group draws the
 * product total. It then loads the optional stock-shipping checkbox, and after that the carriers,
 * which end in the list, an empty state or a blocking error dialog. State is shared through
 * statics in Common (selected customer, cart lines, carrier prices, stock-shipping flag) and the
 * "SymPrestapp" preferences file.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.TransportistasAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.interfaces.CallbackTransportistas;
import com.app.sdi.prestashopapp.models.Transportista;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.repository.TransportistaRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ElegirTransportistaActivity extends AppCompatActivity {
    private ImageView ivToolbarLogo, ivFlechaAtras;
    private LinearLayout lyMenu, lyProgressBarTransportista, lyNoTransportistas;
    private SharedPreferences sp;
    private Toolbar toolbar;
    /**
     * tvImporteGastosDeEnvio is written by the adapter, and totalProductos and tvImpuestos are
     * written once all tax rates are refreshed.
     */
    private TextView subTitleTransportista, contadorTransportistas, tvImporteGastosDeEnvio, tvImpuestos, totalProductos;
    private RecyclerView recyclerTransportistas;
    private TransportistasAdapter adapter;
    /**
     * Its label and visibility come from the server, and its checked state is copied to
     * Common.checkEnvioStock on confirm.
     */
    private CheckBox checkenviostock;
    private FancyButton btnConfirmar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegir_transportista);

        // The toolbar colour, button colour, company id and store id read later all come from this
        // preferences file.
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

        buscarViews();
        configurarVistas(savedInstanceState);
        gestionarEventos();
        setAdapterTransportistas();
        recalcularImpuestosProductos();
    }

    private void buscarViews() {
        toolbar = findViewById(R.id.toolbarSinCarritoNiLogo);
        lyMenu = findViewById(R.id.lyMenu);
        ivToolbarLogo = findViewById(R.id.ivToolbarLogo);
        ivFlechaAtras = findViewById(R.id.ivFlechaAtras);
        subTitleTransportista = findViewById(R.id.subTitleTransportista);
        lyProgressBarTransportista = findViewById(R.id.lyProgressBarTransportista);
        lyNoTransportistas = findViewById(R.id.lyNoTransportistas);
        recyclerTransportistas = findViewById(R.id.recyclerTransportistas);
        contadorTransportistas = findViewById(R.id.contadorTransportistas);
        tvImporteGastosDeEnvio = findViewById(R.id.tvImporteGastosDeEnvio);
        tvImpuestos = findViewById(R.id.tvImpuestos);
        totalProductos = findViewById(R.id.totalProductos);
        checkenviostock = findViewById(R.id.checkenviostock);
        btnConfirmar = findViewById(R.id.btConfirmarTransportista);
    }

    private void configurarVistas(Bundle savedInstanceState) {
        mostrarToolbar();
        Common.mostrarLogoToolbar(ElegirTransportistaActivity.this, ivToolbarLogo);
        lyMenu.setOnClickListener(view -> Common.mostrarMenu(ElegirTransportistaActivity.this));
        mostrarPaisDireccionEntrega();
        establecerColorBotonAceptarTransportista(btnConfirmar);
        Common.gestionarEventoClickContactoToolbar(this);
    }

    private void mostrarPaisDireccionEntrega() {
        // With no selected customer or no delivery address, the subtitle keeps the text set in the
        // layout.
        if (Common.clienteSeleccionado != null && Common.clienteSeleccionado.getDireccionEntregaElegida() != null)
            subTitleTransportista.setText(String.format("A %s", Common.clienteSeleccionado.getDireccionEntregaElegida().getNameCountry()));
    }

    private void mostrarToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // An empty colorPrimario keeps the layout background; any other value goes through
        // Color.parseColor, so it must be a form it accepts, such as "#1A2B3C".
        if (!sp.getString("colorPrimario", "").equals(""))
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
    }

    private void establecerColorBotonAceptarTransportista(FancyButton btnConfirmar) {

        // Uses the stored secondary colour when there is one, otherwise the blue colour resource.
        String colSecundario = sp.getString("colorSecundario", "");

        if (!colSecundario.equals("")) {
            btnConfirmar.setBackgroundColor(Color.parseColor(colSecundario));
        } else {
            btnConfirmar.setBackgroundColor(getResources().getColor(R.color.blue));
        }
    }

    private void gestionarEventos() {
        manejarEventoClickLogoToolbar();
        manejarEventoFlechaNavegarAtras();
        manejarEventoOnClickBtConfirmarTransportista();
    }

    private void manejarEventoClickLogoToolbar() {
        ivToolbarLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going home also finishes this screen, so Back from home does not return to it.
                Intent intent = new Intent(ElegirTransportistaActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void manejarEventoFlechaNavegarAtras() {
        ivFlechaAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void manejarEventoOnClickBtConfirmarTransportista() {
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The carrier must already be stored on the selected customer. The checkbox state
                // is copied into Common before the payment screen starts, and this screen stays on
                // the back stack.
                if (Common.clienteSeleccionado.getTransportistaElegido() != null) {
                    Common.checkEnvioStock= checkenviostock.isChecked();
                    Intent intent = new Intent(ElegirTransportistaActivity.this, ElegirMetodoDePagoActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(ElegirTransportistaActivity.this, "Debe elegir un transportista", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setAdapterTransportistas() {
        // The adapter gets the shipping cost view so it can fill it in; a one-column grid lays the
        // carriers out as a vertical list.
        adapter = new TransportistasAdapter(this, tvImporteGastosDeEnvio);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        recyclerTransportistas.setAdapter(adapter);
        recyclerTransportistas.setLayoutManager(layoutManager);
    }

    private void recalcularImpuestosProductos() {
        // The progress layout stays visible until the carrier result hides it. An empty cart sends
        // no request, so the chain that loads the carriers never starts.
        lyProgressBarTransportista.setVisibility(View.VISIBLE);

        for (LineaCarritoCompra linea : Common.lineasCarrito) {
            Producto producto = linea.getProducto();
            reobtenerImpuestoProducto(producto,
                    Common.clienteSeleccionado.getDireccionEntregaElegida().getIdState());
        }
    }


    private void reobtenerImpuestoProducto(Producto producto, int idState) {
        // Asks for this single product, priced for the delivery country, the given state, the
        // customer's language and groups, and the store id, ordered by id_product ascending.
        String url = BuilderUrlsProductosPrestahop.construirURLObtenerProductosPorIds(this,
                Collections.singletonList(producto.getId()),
                String.valueOf(Common.clienteSeleccionado.getDireccionEntregaElegida().getIdCountry()),
                String.valueOf(idState),
                Common.clienteSeleccionado.getIdIdioma(),
                1, 0, "id_product", "ASC",
                Common.clienteSeleccionado.getIdsGrupos(),
                ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sp));

        Ion.with(this)
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .group("recalcular-impuestos-productos")
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> response) {
                        // No response or a status other than 200 shows an error toast and closes
                        // the screen.
                        if (response == null || response.getHeaders().code() != 200) {
                            Toast.makeText(ElegirTransportistaActivity.this, R.string.error_calculo_importe_total_pedido, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        try {
                            InputStream is = new ByteArrayInputStream(response.getResult().getBytes(StandardCharsets.UTF_8));
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(is);
                            XPath xPath = XPathFactory.newInstance().newXPath();
                            // The XPath picks every product element in the response, although only
                            // one id was requested.
                            NodeList nodeList = (NodeList) xPath.evaluate("//products/product", doc, XPathConstants.NODESET);

                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Element product = (Element) nodeList.item(i);

                                // The first rate element's text becomes the product's IVA; for
                                // example "21.000" gives 21.0f.
                                if (product.getElementsByTagName("rate").getLength() > 0) {
                                    float iva = Float.parseFloat(product
                                            .getElementsByTagName("rate")
                                            .item(0).getTextContent());

                                    producto.setIva(iva);
                                } else {
                                    // Sin tasa para la provincia: se vuelve a consultar sin provincia
                                    if (idState != 0) {
                                        // A state of 0 ends the recursion, so each product is
                                        // re-queried at most once. The retry is started before the
                                        // pending check below, so the totals wait for it.
                                        reobtenerImpuestoProducto(producto, 0);
                                    }
                                }
                            }
                        } catch (ParserConfigurationException | IOException | SAXException | NullPointerException | XPathExpressionException ex) {
                            // Parse failures are only recorded, so the product keeps its previous
                            // IVA and the flow still reaches the pending check.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }

                        // Only the callback that finds no request left pending in the group draws
                        // the totals, so they are computed after every product's tax rate has been
                        // updated.
                        if (Ion.getDefault(ElegirTransportistaActivity.this)
                                .getPendingRequestCount("recalcular-impuestos-productos") == 0) {
                            // The label follows the customer group's price display mode, which
                            // also decides whether CarritoCompraUtils returns the total with or
                            // without taxes.
                            if (Common.clienteSeleccionado.getGrupoCliente().getModoVisualizacionPrecios() ==
                                    GrupoCliente.ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS) {
                                tvImpuestos.setText(R.string.tvImpuestosExcluidosTotal);
                            } else {
                                tvImpuestos.setText(R.string.tvImpuestosIncluidosTotal);
                            }

                            // Formatted with 2 decimals; the extra-options request is only sent
                            // from here, after the totals are drawn.
                            totalProductos.setText(Common.getFormattedMoneyValue(CarritoCompraUtils.getPrecioCarritoAMostrarSegunImpuestos(Common.clienteSeleccionado), 2));
                            obtenerLabelCheckPantallaPedido();
                        }
                    }
                });
    }

    /**
     * Fetches the extra order option for the stored company id, sending Common.token as the
     * Authorization header. When the JSON object is not empty, its "label" becomes the checkbox
     * text and its "texto" is stored under "envioSinStock". The finally block loads the carriers
     * whatever the outcome, whether the response is null, not 200, or bad JSON.
     */
    public void obtenerLabelCheckPantallaPedido() {
        String idEmpresa = sp.getString("idEmpresa", "");

        Ion.with(getApplicationContext())
                .load(Common.urlObservacionesExtra + idEmpresa)
                .setHeader("Authorization", Common.token)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {

                        try {
                            if (result != null && result.getHeaders().code() == 200) {

                                JSONObject response = new JSONObject(result.getResult());
                                // An empty object "{}" leaves the checkbox as the layout defines
                                // it.
                                if (response.length() > 0) {
                                    // A missing "label" or "texto" key throws JSONException, which
                                    // is recorded while the carriers are still loaded.
                                    String label = response.getString("label");
                                    String texto = response.getString("texto");
                                    checkenviostock.setText(label);
                                    checkenviostock.setVisibility(View.VISIBLE);
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putString("envioSinStock", texto);
                                    editor.apply();
                                }

                            }
                        } catch (JSONException e1) {
                            FirebaseCrashlytics.getInstance().recordException(e1);
                        } finally {
                            obtenerTransportistas();
                        }

                    }
                });

    }

    private void obtenerTransportistas() {
        // Passes the customer, the delivery address id and the cart lines; the repository answers
        // through exactly one of the three callbacks below.
        TransportistaRepository.obtenerTransportistas(this, sp,
                Common.clienteSeleccionado,
                Common.clienteSeleccionado.getDireccionEntregaElegida().getId(),
                Common.lineasCarrito, new CallbackTransportistas() {
                    @Override
                    public void procesarTransportistasOK(List<Transportista> transportistas) {
                        mostrarTransportistas(transportistas);
                    }

                    @Override
                    public void procesarTransportistasListaVacia() {
                        mostrarNoTransportistasDisponibles();
                    }

                    @Override
                    public void procesarTransportistasError() {
                        mostrarAlertDialogErrorObtenerTransportistas();
                    }
                });
    }


    public void mostrarAlertDialogErrorObtenerTransportistas() {
        // The dialog cannot be dismissed, and its only button closes the screen, so the user
        // cannot stay here without carriers.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.errorObtencionTransportistas))
                .setCancelable(false)
                .setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
    }

    private void mostrarNoTransportistasDisponibles() {
        // The adapter's list is cleared as well as hidden, and the confirm button is disabled, so
        // no earlier carrier stays selectable.
        adapter.getTransportistas().clear();
        adapter.notifyDataSetChanged();
        recyclerTransportistas.setVisibility(View.GONE);
        lyProgressBarTransportista.setVisibility(View.GONE);
        lyNoTransportistas.setVisibility(View.VISIBLE);
        btnConfirmar.setEnabled(false);
    }

    private void mostrarTransportistas(List<Transportista> transportistas) {
        adapter.setTransportistas(transportistas);
        adapter.notifyDataSetChanged();
        lyNoTransportistas.setVisibility(View.GONE);
        lyProgressBarTransportista.setVisibility(View.GONE);
        recyclerTransportistas.setVisibility(View.VISIBLE);
        // Shows the count in parentheses, for example "(3)" for three carriers.
        contadorTransportistas.setText(String.format("(%s)", String.valueOf(transportistas.size())));
        btnConfirmar.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Leaving resets both carrier prices in Common to 0, dropping any shipping cost picked on
        // this screen; finish is called directly instead of the default back handling.
        Common.priceCarrierConImpuestos = 0;
        Common.priceCarrierSinImpuestos = 0;
        finish();
    }
}
