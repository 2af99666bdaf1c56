/*
 * Drives the final checkout step: it loads the store's payment modules as XML, filters them for
 * the current customer or employee, lets the user pick one, and then places the order. Once the
 * module list is published, cart rules are loaded and procesarReglasCarrito fills the price
 * summary with discounts, shipping, taxes and total. Confirming posts the cart first. The returned
 * cart id either goes straight into the order POST or first passes through a PayPal or TPVV card
 * payment, whose success callback posts the order. Most state is shared through Common statics and
 * shared preferences, and a successful order clears the order before going home or to the
 * bank-details screen.
 */
package com.app.sdi.prestashopapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.MetodosDePagoAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.CurrencyHelper;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.interfaces.CallbackFechaEntrega;
import com.app.sdi.prestashopapp.interfaces.ICarritoProcesable;
import com.app.sdi.prestashopapp.interfaces.IProcesableMoneda;
import com.app.sdi.prestashopapp.models.ReglaCarrito;
import com.app.sdi.prestashopapp.models.Transportista;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.metodospago.ContrareembolsoConComision;
import com.app.sdi.prestashopapp.models.metodospago.MetodoDePago;
import com.app.sdi.prestashopapp.repository.MonedaRepository;
import com.app.sdi.prestashopapp.repository.PedidoRepository;
import com.app.sdi.prestashopapp.repository.ReglaCarritoRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsMetodosDePagoPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mehdi.sakout.fancybuttons.FancyButton;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Also serves as the ICarritoProcesable that receives the loaded cart rules.
 * setMetodoDePagoElegido, comprobarAplicarComisionContrareembolso, calcDescuentos and
 * pintarDescuentos are public entry points into it.
 */
public class ElegirMetodoDePagoActivity extends AppCompatActivity implements ICarritoProcesable{
    private Toolbar toolbar;
    private ImageView logoToolbar,ivFlechaAtras,imgArrowContraerExpandirPedido,btnCupon;
    private FrameLayout lyColapsarResumenImportesPedido;
    private LinearLayout lyContenedorPreciosPedidoYCupones,lyContenedorCuponesDescuento,lyContenedorSinMetodosDePago,contenedorProgressBarMetodosPago;
    private HorizontalScrollView lyScrollViewCupones;
    private FancyButton btConfirmarPedido;
    private RecyclerView rvMetodosDePago;
    private TextView tvPrecioProductos,tvGastosDeEnvio,tvIva,tvTotalPedido,mensajeProgressBarElegirPago;
    /**
     * Payment methods offered on screen. The list is rebuilt from the XML in obtenerMetodosDePago,
     * may be extended by the cash-on-delivery fee lookup, and is searched by type in
     * prepararDatosPedido.
     */
    private List<MetodoDePago> metodosDePago;
    /**
     * Null until a method is chosen. The confirm button will not proceed while it is null, and the
     * total adds the cash-on-delivery fee only when this holds that type.
     */
    private MetodoDePago metodoDePagoElegido;
    /**
     * Built only in obtenerDatosContrareembolsoComision. The fee-based method is added to the list
     * only after this object exists, so it is set whenever that method can be selected.
     */
    private ContrareembolsoConComision contrareembolsoConComision;
    private MetodosDePagoAdapter adapter;
    private RelativeLayout layoutImpuestos;
    private SharedPreferences sharedPreferences;
    /**
     * Cart id returned by crearCarrito. It is kept in a field because the PayPal path reads it
     * later, in onActivityResult.
     */
    private int idCarrito;
    /**
     * Last result of the coupon lookup. It is not reset when the coupon text becomes empty, so
     * Accept then uses the previous match.
     */
    private ReglaCarrito reglaCarritoConCodigo;
    /**
     * Sent as idOrigenPedido in every order body.
     */
    public static final int ORIGEN_PEDIDO_ANDROID = 1;
    /**
     * Stays null when no PayPal client id is stored; realizarPagoPaypal checks for that before
     * starting a payment.
     */
    private PayPalConfiguration paypalConfig;
    /**
     * Matched in onActivityResult to pick out the PayPal result.
     */
    public static final int PAYPAL_REQUEST_CODE = 123;

    /**
     * Preferences are opened first because the toolbar, colour and URL steps read them. The
     * adapter is attached before obtenerMetodosDePago because the network callback hands the list
     * to that adapter. The PayPal service starts last, and only when a client id is stored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegir_pago);
        sharedPreferences = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        buscarViews();
        configurarToolbar();
        cambiarColorTextoImporteTotalPedido();
        setAdapterMetodosDePago();
        gestionarEventos();
        configurarColores();
        obtenerMetodosDePago();
        startPayPalService();
    }

    /**
     * Must run before every other setup step, since every later method dereferences these view
     * fields.
     */
    private void buscarViews() {
        toolbar  = findViewById(R.id.toolbarSoloLogo);
        logoToolbar  = findViewById(R.id.logoToolbarSoloLogo);
        ivFlechaAtras  = findViewById(R.id.arrow);
        lyColapsarResumenImportesPedido = findViewById(R.id.lyColapsarResumenImportesPedido);
        imgArrowContraerExpandirPedido = findViewById(R.id.imgArrowContraerExpandirPedido);
        lyContenedorPreciosPedidoYCupones = findViewById(R.id.lyContenedorPreciosPedidoYCupones);
        tvPrecioProductos = findViewById(R.id.tvPrecioProductos);
        tvGastosDeEnvio = findViewById(R.id.tvGastosDeEnvio);
        layoutImpuestos = findViewById(R.id.layoutImpuestos);
        tvIva = findViewById(R.id.tvIva);
        tvTotalPedido = findViewById(R.id.precioProductoResumenPedido);
        lyContenedorCuponesDescuento = findViewById(R.id.lyContenedorCuponesDescuento);
        lyScrollViewCupones = findViewById(R.id.lyScrollViewCupones);
        btnCupon = findViewById(R.id.btnCupon);
        btConfirmarPedido = findViewById(R.id.btConfirmarPedido);
        lyContenedorSinMetodosDePago = findViewById(R.id.lyContenedorSinMetodosDePago);
        rvMetodosDePago = findViewById(R.id.rvMetodosDePago);
        contenedorProgressBarMetodosPago  = findViewById(R.id.contenedorProgressBarMetodosPago);
        mensajeProgressBarElegirPago = findViewById(R.id.mensajeProgressBarElegirPago);
    }

    /************************************* Configurar la toolbar*****************************************/

    private void configurarToolbar(){
        // The logo replaces the title. The toolbar keeps its layout background unless a
        // colorPrimario preference is stored, and a stored value must be accepted by
        // Color.parseColor.
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);
        if(!sharedPreferences.getString("colorPrimario","").equals("")) {
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sharedPreferences.getString("colorPrimario",""))));
        }
        Common.mostrarLogoToolbar(this,logoToolbar);
    }

    /*****************************************CAMBIAR COLOR IMPORTE TOTAL DEL PEDIDO***************************************/

    private void cambiarColorTextoImporteTotalPedido() {
        // Falls back to the blue colour resource when no colorSecundario is stored.
        String colorSecundario = sharedPreferences.getString("colorSecundario","");
        if(!colorSecundario.equals("")) {
            tvTotalPedido.setTextColor(Color.parseColor(colorSecundario));
        } else {
            tvTotalPedido.setTextColor(getResources().getColor(R.color.blue));
        }
    }

    /****************ADAPTER**********************/

    private void setAdapterMetodosDePago() {
        // Uses a vertical LinearLayoutManager. The adapter starts empty and is filled through
        // setMetodosDePago once the module list is loaded.
        adapter = new MetodosDePagoAdapter(ElegirMetodoDePagoActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvMetodosDePago.setAdapter(adapter);
        rvMetodosDePago.setLayoutManager(layoutManager);
    }

    /*****************GESTIONAR EVENTOS**************/

    private void gestionarEventos() {
        gestionarOnClickLogoToolbar();
        gestionarOnClickFlechaAtras();
        gestionarOnClickSeccionResumenPedido();
        gestionarOnClickBtCupon();
        gestionarOnClickBtConfirmarPedido();
    }

    private void gestionarOnClickLogoToolbar() {
        logoToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ElegirMetodoDePagoActivity.this,HomeActivity.class);
                // If a HomeActivity is already in the task, CLEAR_TOP closes every activity above
                // it, this one included.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

    private void gestionarOnClickFlechaAtras() {
        ivFlechaAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });
    }

    private void gestionarOnClickSeccionResumenPedido() {
        lyColapsarResumenImportesPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               manejarExpandirContraerViewImportesPedido();
            }
        });
    }

    private void gestionarOnClickBtCupon() {
        btnCupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap builds a new coupon dialog, and its window is made transparent so the
                // layout's own shape shows.
                final Dialog dialog = new Dialog(ElegirMetodoDePagoActivity.this);
                dialog.setContentView(R.layout.dialog_cupon);
                if(dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                final EditText textoCupon = dialog.findViewById(R.id.textoCupon);
                final ImageView btnAceptar = dialog.findViewById(R.id.btnAceptar);

                textoCupon.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The lookup runs on every edit, against Common.reglasDeCarrito for the
                        // selected customer and cart lines. A match turns the Accept icon green.
                        // No match stores null and shows the plain icon. Empty text changes
                        // nothing.
                        String textoBuscado = textoCupon.getText().toString().trim();
                        if(!textoBuscado.equals("")) {
                            reglaCarritoConCodigo = ReglaCarrito.getReglaCarritoConCodigo(Common.reglasDeCarrito, Common.clienteSeleccionado,textoBuscado,Common.lineasCarrito);
                            if (reglaCarritoConCodigo != null) {
                                btnAceptar.setImageDrawable(ElegirMetodoDePagoActivity.this.getDrawable(R.drawable.checkokgreen));
                            } else {
                                btnAceptar.setImageDrawable(ElegirMetodoDePagoActivity.this.getDrawable(R.drawable.checkok));
                            }
                        }
                    }
                });

                btnAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A missing match or a rule already applied is ignored, and the dialog
                        // stays open. Otherwise the chip row is emptied before repainting, because
                        // pintarDescuentos adds a chip for every applied rule. Then discount,
                        // shipping, taxes and total are recomputed so the summary includes the new
                        // rule.
                        if (reglaCarritoConCodigo != null && !Common.reglasDeCarritoAlPedido.contains(reglaCarritoConCodigo)) {
                            Common.reglasDeCarritoAlPedido.add(reglaCarritoConCodigo);
                            lyContenedorCuponesDescuento.removeAllViews();
                            calcDescuentos();
                            pintarDescuentos();
                            mostrarGastosDeEnvio(Common.clienteSeleccionado.getTransportistaElegido());
                            mostrarImpuestos(Common.clienteSeleccionado.getTransportistaElegido());
                            mostrarImporteTotalPedido();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });
    }

    private void gestionarOnClickBtConfirmarPedido(){
        btConfirmarPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The cart is created with the chosen method's type. That type later decides
               // whether PayPal, the card terminal or a direct order follows.
               if(metodoDePagoElegido == null) {
                  Toast.makeText(ElegirMetodoDePagoActivity.this,getResources().getString(R.string.elegir_metodo_pago),Toast.LENGTH_SHORT).show();
               } else {
                   crearCarrito(metodoDePagoElegido.getTipoPagoSegunModuloPago());
               }
            }
        });
    }

    /************************** CONFIGURAR LOS COLORES**********************/

    private void configurarColores() {
        // color3 must hold a value Color.parseColor accepts. It tints the summary arrow and the
        // confirm button.
        int color3 =  Color.parseColor(sharedPreferences.getString("color3",""));
        imgArrowContraerExpandirPedido.setColorFilter(color3);
        btConfirmarPedido.setBackgroundColor(color3);
    }

    /*******************************************MANEJAR EXPANDIR O COLAPSAR EL RESUMEN DE LOS IMPORTES DEL PEDIDO**********************/

    private void manejarExpandirContraerViewImportesPedido() {
        // A height below 1 px means the panel is collapsed, so it is expanded and the arrow flips.
        // Otherwise it is collapsed.
        if(lyContenedorPreciosPedidoYCupones.getHeight() < 1) {
            Common.expandirView(lyContenedorPreciosPedidoYCupones,0);
            imgArrowContraerExpandirPedido.setImageDrawable(getDrawable(R.drawable.ic_arrow_down_contraer_pedido));
        } else {
            Common.contraerView(lyContenedorPreciosPedidoYCupones);
            imgArrowContraerExpandirPedido.setImageDrawable(getDrawable(R.drawable.ic_arrow_up_expandir_pedido));
        }
    }

    /*****************************************************OBTENER LOS METODOS DE PAGO**************************************************/

    private void obtenerMetodosDePago() {
        // The URL filters modules by default currency, customer group, delivery country and chosen
        // carrier. The API key serves as both user and password for basic authentication.
        contenedorProgressBarMetodosPago.setVisibility(View.VISIBLE);
        String stringIdCurrencyDefault = sharedPreferences.getString("idCurrencyDefault","");
        String stringGrupoClienteId = Integer.toString(Common.clienteSeleccionado.getGrupoCliente().getId());
        String stringPaisId = Integer.toString(Common.clienteSeleccionado.getDireccionEntregaElegida().getIdCountry());
        String stringCarrierId = Integer.toString(Common.clienteSeleccionado.getTransportistaElegido().getId());
        String urlModulos = BuilderUrlsMetodosDePagoPrestashop.construirURLMetodosDePago(stringIdCurrencyDefault,stringGrupoClienteId,stringPaisId,stringCarrierId);

        Ion.with(this)
                .load(urlModulos)
                .basicAuthentication(Common.apiKey.trim(),Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback((e, result) -> {
                    // A missing response or any status other than 200 shows an error and closes
                    // the screen, so checkout cannot continue without methods.
                    if(result == null || result.getHeaders().code() != 200) {
                        Toast.makeText(ElegirMetodoDePagoActivity.this,getString(R.string.error_obtener_metodos_pago),Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        try {
                            // The body is encoded as UTF-8 bytes and parsed as a DOM document.
                            // Each module element must hold id, name, displayName and both
                            // order-state ids, and the three ids are parsed as integers.
                            ByteArrayInputStream input = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);

                            NodeList nodeListModules = doc.getElementsByTagName("module");

                            // The no-methods panel appears only when the XML holds no module
                            // element at all. If every module is later excluded, an empty list is
                            // shown instead. Cart rules are not loaded in this branch.
                            if(nodeListModules.getLength() == 0) {
                                rvMetodosDePago.setVisibility(View.GONE);
                                contenedorProgressBarMetodosPago.setVisibility(View.GONE);
                                lyContenedorSinMetodosDePago.setVisibility(View.VISIBLE);
                            }
                            else {
                                MetodoDePago metodoDePagoContrareembolsoConComision = null;
                                boolean isActivoContrareembolsoConComision = false;
                                metodosDePago = new ArrayList<>();
                                for(int i = 0 ; i < nodeListModules.getLength() ; i++) {

                                    Element elementEnCurso = (Element) nodeListModules.item(i);

                                    int id = Integer.parseInt(elementEnCurso.getElementsByTagName("id").item(0).getTextContent());
                                    String nombreClave = elementEnCurso.getElementsByTagName("name").item(0).getTextContent();
                                    String nombreAMostrar = elementEnCurso.getElementsByTagName("displayName").item(0).getTextContent();
                                    int idEstadoPedidoPagoOK = Integer.parseInt(elementEnCurso.getElementsByTagName("id_order_state_payment_ok").item(0).getTextContent());
                                    int idEstadoPedidoPagoKO = Integer.parseInt(elementEnCurso.getElementsByTagName("id_order_state_payment_ko").item(0).getTextContent());

                                    MetodoDePago metPagoEnCurso = new MetodoDePago(id,nombreClave,nombreAMostrar,idEstadoPedidoPagoOK,idEstadoPedidoPagoKO);

                                    // Excluded modules still reach the check below. That is how
                                    // the fee-based cash-on-delivery module, which is always
                                    // excluded here, is remembered for the fee lookup. If several
                                    // such modules exist, the last one wins.
                                    if(!esExcluidoMetodoDePago(metPagoEnCurso)) {
                                        metodosDePago.add(metPagoEnCurso);
                                    }

                                    // An employee is offered negotiated conditions only, so the
                                    // commission is not looked up for an employee's order.
                                    if(metPagoEnCurso.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.CONTRAREEMBOLSO_CON_COMISION && Common.empleadoSeleccionado == null) {
                                        metodoDePagoContrareembolsoConComision = metPagoEnCurso;
                                        isActivoContrareembolsoConComision = true;
                                    }
                                }

                                // When the fee module is present, publishing the list and loading
                                // cart rules wait for the fee lookup's callback. Otherwise they
                                // happen right here.
                                if(isActivoContrareembolsoConComision) {
                                    obtenerDatosContrareembolsoComision(metodoDePagoContrareembolsoConComision);
                                } else {
                                    adapter.setMetodosDePago(metodosDePago);
                                    lyContenedorSinMetodosDePago.setVisibility(View.GONE);
                                    rvMetodosDePago.setVisibility(View.VISIBLE);
                                    obtenerReglasCarrito();
                                }
                            }
                        } catch (ParserConfigurationException | SAXException | IOException ex) {
                            Toast.makeText(ElegirMetodoDePagoActivity.this,getString(R.string.error_obtener_metodos_pago),Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                });
    }

    /**
     * An employee sees only negotiated-conditions methods, and negotiated conditions also need the
     * customer flag. The fee-based cash-on-delivery method is always dropped here and may be
     * re-added later. The card and PayPal methods need their stored credentials. Example: a
     * customer without the flag and with no PayPal client id sees neither negotiated conditions
     * nor PayPal.
     */
    private boolean esExcluidoMetodoDePago(MetodoDePago metodoDePago) {
        return (Common.empleadoSeleccionado != null && metodoDePago.getTipoPagoSegunModuloPago() != MetodoDePago.TipoPago.CONDICIONES_PAGO_NEGOCIADAS)
                || (metodoDePago.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.CONDICIONES_PAGO_NEGOCIADAS && !Common.clienteSeleccionado.isCondicionesPagoNegociadas())
                || metodoDePago.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.CONTRAREEMBOLSO_CON_COMISION
                || (metodoDePago.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.LORLAVAN && !estanDisponiblesParametrosObligatoriosLorlavan())
                || (metodoDePago.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.PAYPAL && !estanDisponiblesParametrosObligatoriosPaypal());
    }

    /************************************** SETTER METODO DE PAGO ELEGIDO ***********************************/

    public void setMetodoDePagoElegido(MetodoDePago metodoDePagoElegido) {
        // Public so the selection can be set from outside this class. When esTiendaDeor() is true
        // and the OK state is 13, the method is rewritten to state 2 with the name shown. The
        // object itself is changed, so every holder of the same instance sees the new values.
        this.metodoDePagoElegido = metodoDePagoElegido;
        if(ConfiguracionTiendaPrestashop.esTiendaDeor() && this.metodoDePagoElegido.getIdEstadoPedidoPagoOK() == 13) {
            this.metodoDePagoElegido.setIdEstadoPedidoPagoOK(2);
            this.metodoDePagoElegido.setNombreAMostrar("Pago aceptado");
        }
    }

    /*********************************OBTENER LAS REGLAS DEL CARRITO****************************************/

    private void obtenerReglasCarrito() {
        // Both rule lists are emptied before reloading, so neither coupons from an earlier pass
        // nor the automatic rules re-added in procesarReglasCarrito are counted twice. The
        // activity is passed both as the context and as the ICarritoProcesable whose
        // procesarReglasCarrito handles the loaded rules.
        Common.reglasDeCarrito.clear();
        Common.reglasDeCarritoAlPedido.clear();
        modificarProgressBar(View.VISIBLE,getString(R.string.cargando_metodos_pago));
        ReglaCarritoRepository.obtenerReglasCarritoByIdCliente(Common.clienteSeleccionado.getId(),ElegirMetodoDePagoActivity.this,ElegirMetodoDePagoActivity.this);
    }

    @Override
    public void procesarReglasCarrito() {
        // Automatic rules are added to the applied list first, so calcDescuentos and
        // pintarDescuentos include them. Then the products subtotal (obtenerImporteCarritoCompra
        // with false), shipping, taxes and total are shown. The final toggle expands the summary
        // if it is still collapsed.
        ReglaCarrito.anadirReglasCarritoAutomaticasACarrito(this,Common.reglasDeCarrito,Common.clienteSeleccionado,Common.lineasCarrito);
        calcDescuentos();
        pintarDescuentos();
        tvPrecioProductos.setText(Common.getFormattedMoneyValue(Common.round(CarritoCompraUtils.obtenerImporteCarritoCompra(false),2).floatValue(),2));
        mostrarGastosDeEnvio(Common.clienteSeleccionado.getTransportistaElegido());
        mostrarImpuestos(Common.clienteSeleccionado.getTransportistaElegido());
        mostrarImporteTotalPedido();
        contenedorProgressBarMetodosPago.setVisibility(View.GONE);
        manejarExpandirContraerViewImportesPedido();
    }


    /*****************************************DESCUENTOS ***************************************************/

    public void calcDescuentos() {
        // Recomputed from zero on each call by summing Common.returnDesc over every applied rule.
        // Example: rules worth 5.00 and 2.50 give totDesc 7.5, shown negated as -7.50 with the row
        // visible. With no applied rules the row is hidden.
        Common.totDesc = 0.0f;
        RelativeLayout lyImporteDescuento = findViewById(R.id.lyImporteDescuento);
        for(ReglaCarrito reglaCarrito:  Common.reglasDeCarritoAlPedido) {
            float totalDescuento = Common.returnDesc(reglaCarrito);
            Common.totDesc += totalDescuento;
        }
        if(Common.totDesc > 0.0f) {
            lyImporteDescuento.setVisibility(View.VISIBLE);
            TextView totalDescuentos = findViewById(R.id.totalDescuentos);
            totalDescuentos.setText(Common.getFormattedMoneyValue(Common.round(-Common.totDesc,2).floatValue(),2));
        } else {
            lyImporteDescuento.setVisibility(View.GONE);
        }
    }

    public void pintarDescuentos() {
        // Appends one chip per applied rule without clearing the container, so callers that
        // repaint must remove the old chips first. Each chip gets an 8 dp right margin and the
        // rule's name. The scroll row is shown when at least one rule is applied but is never
        // hidden here.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int numeroRegla = 0;
        for(ReglaCarrito reglaCarrito: Common.reglasDeCarritoAlPedido) {
            RelativeLayout contenedor = (RelativeLayout) inflater.inflate(R.layout.contenedor_descuento,null);
            // Establecer ID del cupón
            contenedor.setId(contenedor.getId() + numeroRegla);
            // Offsetting the inflated root id by the rule's position gives each chip its own id,
            // for example base, base+1 and base+2 for three rules.
            numeroRegla++;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0,0,Common.convertirDpAPx(8f,this),0);
            contenedor.setLayoutParams(layoutParams);
            // Obtener título del cupón
            TextView textoCupon = contenedor.findViewById(R.id.textoCupon);
            textoCupon.setText(reglaCarrito.getNombre());
            lyContenedorCuponesDescuento.addView(contenedor);
        }
        if(Common.reglasDeCarritoAlPedido.size() > 0) {
            lyScrollViewCupones.setVisibility(View.VISIBLE);
        }
    }
    /***********************************Mostrar gastos de envío************************/
    private void mostrarGastosDeEnvio(Transportista transportista) {
        // A zero carrier price or a free-shipping order shows a label instead of an amount:
        // negotiated-conditions wording for a B2B store, free-shipping wording otherwise. The
        // amount shown is the carrier price without taxes.
        float precioTransportista = transportista.getPrecioSinImpuestos();
        if(precioTransportista == 0.0f || Common.isEnvioGratisPedido()) {
            if(ParametrosTiendaEnMiddleware.esTiendaB2B(sharedPreferences)) {
                tvGastosDeEnvio.setText(R.string.gastosEnvioCondicionesNegociadas);
            } else {
                tvGastosDeEnvio.setText(R.string.gastosEnvioGratuitos);
            }
        } else {
            tvGastosDeEnvio.setText(Common.getFormattedMoneyValue(precioTransportista,2));
        }
    }

    /************************************ Mostrar el total de los impuestos del pedido ******************************/

    private void mostrarImpuestos(Transportista transportista) {
        // The tax row is hidden when the total tax is zero or negative, and shown with the amount
        // otherwise.
        float totalImpuestos = Common.totalPedidoImpuestos(transportista,Common.lineasCarrito);
        if(totalImpuestos > 0.0f) {
            tvIva.setText(Common.getFormattedMoneyValue(totalImpuestos,2));
            layoutImpuestos.setVisibility(View.VISIBLE);
        } else {
            layoutImpuestos.setVisibility(View.GONE);
        }
    }

    /********************************Mostrar el importe total del pedido**************************/

    private void mostrarImporteTotalPedido() {
        // Rounded to 2 decimals before formatting. calcularImporteTotalPedido includes the
        // cash-on-delivery fee when that method is selected.
        tvTotalPedido.setText(Common.getFormattedMoneyValue( Common.round(calcularImporteTotalPedido(),2).floatValue(),2));
    }

    /********************************************GESTIONAR PAGO PAYPAL********************/

    private void startPayPalService() {
        // Started only when a client id is stored. It uses the production environment and the
        // trimmed, lower-cased store name as merchant name. Otherwise paypalConfig stays null.
        String nombreTienda = sharedPreferences.getString("nombreTienda","");
        if(estanDisponiblesParametrosObligatoriosPaypal()) {
            String paypalClienteId = sharedPreferences.getString("paypalClienteId","");
            paypalConfig = new PayPalConfiguration()
                    .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                    .clientId(paypalClienteId)
                    .merchantName(nombreTienda.trim().toLowerCase());

            Intent paypalService = new Intent(this,PayPalService.class);
            paypalService.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION,paypalConfig);
            startService(paypalService);
        }
    }

    private void realizarPagoPaypal() {
        // Both failure cases, no configuration and no default currency, show the same message and
        // hide the progress panel. Otherwise the currency id is resolved to its ISO code before
        // the payment is built.
        if(paypalConfig == null) {
            Toast.makeText(this,getString(R.string.no_disponible_paypal_clientid_symfony),Toast.LENGTH_LONG).show();
            contenedorProgressBarMetodosPago.setVisibility(View.GONE);
        } else {
            String idCurrency = sharedPreferences.getString("idCurrencyDefault","");
            if(idCurrency.equals("")) {
                Toast.makeText(this,getString(R.string.no_disponible_paypal_clientid_symfony),Toast.LENGTH_LONG).show();
                contenedorProgressBarMetodosPago.setVisibility(View.GONE);
            } else {
                modificarProgressBar(View.VISIBLE,getString(R.string.cargando_paypal));
                MonedaRepository.obtenerCodigoIsoDeMoneda(this, idCurrency, new IProcesableMoneda() {
                    @Override
                    public void procesarCodigoIsoMoneda(String isoMoneda) {
                        // The rounded float goes through String.valueOf so BigDecimal receives the
                        // short decimal text: 0.1f becomes 0.1, not 0.100000001490116119384765625
                        // as new BigDecimal(0.1f) would give. The result arrives in
                        // onActivityResult under PAYPAL_REQUEST_CODE.
                        float amount = Common.round(calcularImporteTotalPedido(),2).floatValue();
                        PayPalPayment payment = new PayPalPayment(new BigDecimal(String.valueOf(amount)),isoMoneda,"Pedido Paypal", PayPalPayment.PAYMENT_INTENT_SALE);
                        Intent intent = new Intent(ElegirMetodoDePagoActivity.this, PaymentActivity.class);
                        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION,paypalConfig);
                        intent.putExtra(PaymentActivity.EXTRA_PAYMENT,payment);
                        startActivityForResult(intent,PAYPAL_REQUEST_CODE);
                        contenedorProgressBarMetodosPago.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only PayPal results are handled. On success with a confirmation, the order is posted
        // with the cart id saved by crearCarrito before the confirmation JSON is logged. So a
        // JSONException from a missing response key only loses the log line.
        if(requestCode == PAYPAL_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = Objects.requireNonNull(data).getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if(confirm != null) {
                    JSONObject jsonPaypal = confirm.toJSONObject();
                    try {
                        realizarPedido(prepararDatosPedido(idCarrito,MetodoDePago.TipoPago.PAYPAL));
                        Log.i("PAYPAL_CONFIRMACION",jsonPaypal.getJSONObject("response").toString());
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled payment or invalid extras only shows a message. No order is posted,
                // and the created cart is left as it is.
                Toast.makeText(ElegirMetodoDePagoActivity.this, R.string.pago_paypal_cancelado_por_usuario, Toast.LENGTH_LONG).show();
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Toast.makeText(ElegirMetodoDePagoActivity.this, R.string.error_pago_paypal, Toast.LENGTH_LONG).show();
            }
        }
    }

    /********************************************PAGO CON TARJETA DE CRÉDITO CON LORLAVAN********************************/

    private void realizarPagoTarjetaCredito(final int idCarrito) {
        // Needs both a default currency and all three stored terminal credentials; otherwise the
        // payment is not started and the progress panel is hidden.
        String idCurrency = sharedPreferences.getString("idCurrencyDefault","");
        if(idCurrency.equals("") || !estanDisponiblesParametrosObligatoriosLorlavan()) {
            Toast.makeText(this,getString(R.string.error_inicializar_pago_lorlavan),Toast.LENGTH_LONG).show();
            contenedorProgressBarMetodosPago.setVisibility(View.GONE);
        } else {
            modificarProgressBar(View.VISIBLE,getString(R.string.cargando_lorlavan));
            MonedaRepository.obtenerCodigoIsoDeMoneda(this, idCurrency, new IProcesableMoneda() {
                @Override
                public void procesarCodigoIsoMoneda(String isoMoneda) {
                    // The static TPVVConfiguration is set again right before each payment, from
                    // preferences and the resolved currency.
                    float totalPedido = Common.round(calcularImporteTotalPedido(),2).floatValue();
                    establecerParametrosLorlavan(isoMoneda);
                    // Número de pedido: id del carrito con ceros a la derecha hasta 8 cifras, más hora y minuto
                    String idPedido = Common.rightPadZeros(String.valueOf(idCarrito),8)
                            + String.format(Common.getCurrentLocale(ElegirMetodoDePagoActivity.this),"%02d%02d" ,Calendar.getInstance().get(Calendar.HOUR_OF_DAY), Calendar.getInstance().get(Calendar.MINUTE));

                    // The amount is the rounded total times 100, so 12.34 is passed as about
                    // 1234.0. For the order number, a payment at 09:05 gives the time suffix 0905.
                    // On success the order is posted with type LORLAVAN and this cart id.
                    TPVV.doWebViewPayment(ElegirMetodoDePagoActivity.this, idPedido, totalPedido*100.0, "0", null, "", new IPaymentResult() {
                        @Override
                        public void paymentResultOK(ResultResponse resultResponse) {
                            realizarPedido(prepararDatosPedido(idCarrito,MetodoDePago.TipoPago.LORLAVAN));
                        }

                        @Override
                        public void paymentResultKO(ErrorResponse errorResponse) {
                            // Two specific description codes get their own messages, and any other
                            // failure gets the generic card error. The progress panel is hidden in
                            // all three cases.
                            if(errorResponse.getDesc().equals("9915")) {
                                Toast.makeText(ElegirMetodoDePagoActivity.this,"Pago cancelado",Toast.LENGTH_LONG).show();
                            } else if (errorResponse.getDesc().equals("0184")) {
                                Toast.makeText(ElegirMetodoDePagoActivity.this,"No se pudo verificar sus datos. Pago cancelado",Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(ElegirMetodoDePagoActivity.this,R.string.error_pago_lorlavan,Toast.LENGTH_LONG).show();
                            }
                            contenedorProgressBarMetodosPago.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
    }

    /***************************** Comprobar que estén disponibles los parámetros obligatorios para Lorlavan (Licencia, FUC y Terminal) ****************************/

    private boolean estanDisponiblesParametrosObligatoriosLorlavan() {
        // All three values must be non-empty. The same check also hides the card method in
        // esExcluidoMetodoDePago.
        String licenciaLorlavan = sharedPreferences.getString("lorlavanLicencia","");
        String lorlavanFuc = sharedPreferences.getString("lorlavanFuc","");
        String lorlavanTerminal = sharedPreferences.getString("lorlavanTerminal","");

        return !licenciaLorlavan.equals("") && !lorlavanFuc.equals("") && !lorlavanTerminal.equals("");
    }

    /********************************** Comprobar que estén disponibles los parámetros obligatorios para PayPal (Client ID) *************************/

    private boolean estanDisponiblesParametrosObligatoriosPaypal() {
        // Only the client id is required. It decides both whether the PayPal service starts and
        // whether PayPal is listed.
        String paypalClienteId = sharedPreferences.getString("paypalClienteId","");
        return !paypalClienteId.equals("");
    }

    /***************************Configurar parámetros de Lorlavan como la licencia,el titular,la url del comercio,el fuc,el terminal,etc ********************/

    private void establecerParametrosLorlavan(String isoMoneda) {
        // The currency is passed as the numeric ISO code derived from the alphabetic one. The
        // holder is the customer's first and last names joined by a space, or empty when no
        // customer is selected.
        TPVVConfiguration.setLicense(sharedPreferences.getString("lorlavanLicencia",""));
        TPVVConfiguration.setEnvironment("2");
        TPVVConfiguration.setFuc(sharedPreferences.getString("lorlavanFuc",""));
        TPVVConfiguration.setTerminal(sharedPreferences.getString("lorlavanTerminal",""));
        TPVVConfiguration.setCurrency(CurrencyHelper.getCodigoIsoNumericoMoneda(isoMoneda));
        TPVVConfiguration.setTitular(Common.clienteSeleccionado != null ? Common.clienteSeleccionado.getNombre() + " " + Common.clienteSeleccionado.getApellidos() : "");
        TPVVConfiguration.setMerchantUrl(sharedPreferences.getString("urlPs",""));
    }

    /******************************** CREAR CARRITO ******************************/

    private void crearCarrito(final MetodoDePago.TipoPago tipoMetodoDePago) {
        // The cart is posted first, and the response body must be the new cart id as an integer. A
        // failed request or a non-integer body hides the progress panel and shows the error
        // dialog.
        modificarProgressBar(View.VISIBLE,getString(R.string.enviando_datos_pedido));
       Ion.with(getApplicationContext())
                .load("POST",Common.urlCrearCarrito)
                .setHeader("Authorization", Common.token)
                .setJsonObjectBody(prepararDatosCarrito())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(result == null || result.getHeaders().code() != 200) {
                            contenedorProgressBarMetodosPago.setVisibility(View.GONE);
                            mostrarAlertDialogConfirmacionPedidoKO();
                        } else {
                            try {
                                // Stored in the field so the PayPal result handler can use it.
                                // Card payments receive it as an argument, and every other type
                                // posts the order at once.
                                idCarrito = Integer.parseInt(result.getResult());

                                if(tipoMetodoDePago == MetodoDePago.TipoPago.PAYPAL) {
                                    realizarPagoPaypal();
                                } else if (tipoMetodoDePago == MetodoDePago.TipoPago.LORLAVAN) {
                                    realizarPagoTarjetaCredito(idCarrito);
                                } else {
                                    realizarPedido(prepararDatosPedido(idCarrito,tipoMetodoDePago));
                                }
                            } catch (NumberFormatException ex) {
                                contenedorProgressBarMetodosPago.setVisibility(View.GONE);
                                mostrarAlertDialogConfirmacionPedidoKO();
                            }
                        }
                    }
                });
    }

    /** Preparar los datos del carrito a enviar en POST*/
    public JsonObject prepararDatosCarrito() {
        // The carrier falls back to the stored idCarrier preference when none is chosen, the same
        // way prepararDatosPedido does.
        String idEmpresa = sharedPreferences.getString("idEmpresa","");
        int cliente = Common.clienteSeleccionado.getId();
        String addressDelivery = String.valueOf(Common.clienteSeleccionado.getDireccionEntregaElegida().getId());
        String addressInvoice = String.valueOf(Common.clienteSeleccionado.getDireccionFacturacionElegida().getId());
        String idLang = Common.clienteSeleccionado.getIdIdioma();

        String idCurrency = sharedPreferences.getString("idCurrencyDefault","");
        String idCarrier;

        if(Common.clienteSeleccionado.getTransportistaElegido() != null) {
            idCarrier = String.valueOf(Common.clienteSeleccionado.getTransportistaElegido().getId());
        } else {
            idCarrier = sharedPreferences.getString("idCarrier","");
        }
        JsonArray pedido = new JsonArray();

        // totalPaid uses Common.truncate, not the Common.round used for display. It includes the
        // cash-on-delivery fee when that method is selected.
        float totalPaid = Common.truncate(calcularImporteTotalPedido(),2).floatValue();

        for(int i = 0 ; i < Common.lineasCarrito.size() ; i++) {

            JsonObject jsonLinea = new JsonObject();
            jsonLinea.addProperty("id" + i,Common.lineasCarrito.get(i).getProducto().getId());
            jsonLinea.addProperty("quantity" + i,Common.lineasCarrito.get(i).getEntregados());

            if(Common.lineasCarrito.get(i).getCombinacionElegida() != null) {
                jsonLinea.addProperty("product_attr" + i,Common.lineasCarrito.get(i).getCombinacionElegida().getId());
            }
            else {
                jsonLinea.addProperty("product_attr" + i, 0);
            }

            // Se envía el precio final de la línea: al precio del producto se le resta el descuento de la línea más barata, si lo hay.
            float importeDescuentoEnLineaCarritoPromocionada = 0f;
            if (Common.lineasCarrito.get(i).getDescuentoLineaMasBarata() > 0) {
                importeDescuentoEnLineaCarritoPromocionada = Common.lineasCarrito.get(i).getDescuentoLineaMasBarata();
            }

            // Example: a product at 10.00 with a cheapest-line discount of 2.50 is sent at 7.50. A
            // zero or negative discount leaves the price unchanged.
            float precioSinPromocion = Common.lineasCarrito.get(i).getProducto().getPrecio() - importeDescuentoEnLineaCarritoPromocionada;
            jsonLinea.addProperty("price" + i,precioSinPromocion);
            pedido.add(jsonLinea);
        }

        JsonObject datoscarrito = new JsonObject();
        datoscarrito.addProperty("idEmpresa",idEmpresa);
        datoscarrito.addProperty("idCustomer",cliente);
        datoscarrito.addProperty("idAddress",addressDelivery);
        datoscarrito.addProperty("idAddressInvoice",addressInvoice);
        datoscarrito.addProperty("idLang",idLang);
        datoscarrito.addProperty("idCurrency",idCurrency);
        datoscarrito.addProperty("idCarrier",idCarrier);
        datoscarrito.addProperty("totalPaid",totalPaid);
        datoscarrito.add("pedido",pedido);

        return datoscarrito;
    }

    /***************************************METODO PARA ESTABLECER LOS DATOS DEL PEDIDO********************************************************** */

    public JsonObject prepararDatosPedido(int idCarrito,MetodoDePago.TipoPago tipoPago) {
        String idEmpresa = sharedPreferences.getString("idEmpresa","");
        int cliente = Common.clienteSeleccionado.getId();
        String addressDelivery = String.valueOf(Common.clienteSeleccionado.getDireccionEntregaElegida().getId());
        String addressInvoice = String.valueOf(Common.clienteSeleccionado.getDireccionFacturacionElegida().getId());
        String idCurrency = sharedPreferences.getString("idCurrencyDefault","");
        String idLang = Common.clienteSeleccionado.getIdIdioma();
        String idCarrier;

        if(Common.clienteSeleccionado.getTransportistaElegido() != null) {
            idCarrier = String.valueOf(Common.clienteSeleccionado.getTransportistaElegido().getId());
        } else {
            idCarrier = sharedPreferences.getString("idCarrier","");
        }

        // The method is looked up by type in the loaded list. If none matches, payment and module
        // stay empty and the state falls back to the idCurrentState preference.
        MetodoDePago metodoDePagoPedido = MetodoDePago.buscarMetodoDePago(tipoPago,metodosDePago);

        String payment = "";
        String module = "";
        String idCurrentState  = sharedPreferences.getString("idCurrentState","");

        if(metodoDePagoPedido != null) {
            payment = metodoDePagoPedido.getNombreAMostrar();
            module = metodoDePagoPedido.getNombreClave();

            // When the pending-state preference is missing, the employee branch sends the state as
            // "0".
            if(Common.empleadoSeleccionado != null) {
                // Pedido hecho por un empleado: se usa el estado de pedido pendiente
                idCurrentState = String.valueOf(sharedPreferences.getInt("idEstadoPedidoPendiente",0));
            } else {
                idCurrentState = String.valueOf(metodoDePagoPedido.getIdEstadoPedidoPagoOK());
            }
        }

        // Truncated the same way as in prepararDatosCarrito, so both bodies carry the same total.
        // The lines come from Common.obtenerJsonLineasPedido.
        float totalPaid = Common.truncate(calcularImporteTotalPedido(),2).floatValue();
        JsonArray pedido = Common.obtenerJsonLineasPedido(Common.lineasCarrito);
        JsonArray descuentos = new JsonArray();

        boolean hayDescuentos = false;
        if(Common.reglasDeCarritoAlPedido.size() > 0) {
            // Each applied rule becomes an object keyed by its position; two rules give [{"0":
            // idA}, {"1": idB}]. The descuentos key is added only when at least one rule is
            // applied.
            for(int i = 0 ; i < Common.reglasDeCarritoAlPedido.size() ; i++){
                JsonObject objRegla = new JsonObject();
                ReglaCarrito reglaCarrito = Common.reglasDeCarritoAlPedido.get(i);
                objRegla.addProperty(i + "", reglaCarrito.getId());
                descuentos.add(objRegla);
            }
            hayDescuentos = true;
        }

        // Observaciones sobre el envío de pedidos con productos sin stock
        String envioSinStock = "";
        // The out-of-stock note is sent as message only when checkEnvioStock is set and the
        // preference is non-empty. obsPedido is likewise sent only when non-empty.
        if(Common.checkEnvioStock) {
            envioSinStock = sharedPreferences.getString("envioSinStock","");
        }

        JsonObject jo = new JsonObject();
        jo.addProperty("idEmpresa",idEmpresa);
        jo.addProperty("idCart",idCarrito);
        jo.addProperty("idCustomer",cliente);
        jo.addProperty("idAddress",addressDelivery);
        jo.addProperty("idAddressInvoice",addressInvoice);
        jo.addProperty("idCurrency",idCurrency);
        jo.addProperty("idLang",idLang);
        jo.addProperty("idCarrier",idCarrier);
        jo.addProperty("idCurrentState",idCurrentState);
        jo.addProperty("payment",payment);
        jo.addProperty("module",module);
        jo.addProperty("totalPaid",totalPaid);
        jo.addProperty("idOrigenPedido",ORIGEN_PEDIDO_ANDROID);

        if(!Common.obsPedido.equals("")) {
            jo.addProperty("obsPedido",Common.obsPedido);
        }

        if(!envioSinStock.equals("")) {
            jo.addProperty("message",envioSinStock);
        }

        jo.add("pedido",pedido);
        if(hayDescuentos) {
            jo.add("descuentos",descuentos);
        }
        return jo;
    }

    /********************************Envio de datos del pedido************************/
    public void realizarPedido(JsonObject datos){
        // Any response hides the progress panel. On a 200 status the trimmed body is the order id,
        // and the delivery-date lookup decides what the success dialog shows. When that lookup
        // fails, the dialog gets an empty date and the date rows are left untouched.
        modificarProgressBar(View.VISIBLE,getString(R.string.enviando_datos_pedido));
        Ion.with(getApplicationContext())
                .load("POST", Common.urlInsertarPedido)
                .setHeader("Authorization", Common.token)
                .setJsonObjectBody(datos)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        contenedorProgressBarMetodosPago.setVisibility(View.GONE);
                        if(result == null || result.getHeaders().code() != 200) {
                            mostrarAlertDialogConfirmacionPedidoKO();
                        } else {
                            final String idPedido = result.getResult().trim();
                            PedidoRepository.obtenerFechaEntregaPedido(ElegirMetodoDePagoActivity.this, idPedido, new CallbackFechaEntrega() {
                                @Override
                                public void procesarObtencionFechaEntregaOK(String fechaEntrega) {
                                    mostrarAlertDialogConfirmacionPedidoOK(idPedido,fechaEntrega);
                                }

                                @Override
                                public void procesarObtencionFechaEntregaError() {
                                    mostrarAlertDialogConfirmacionPedidoOK(idPedido,"");
                                }
                            });
                        }
                    }
                });
    }

    /******************************************DIALOG CONFIRMACION PEDIDO COMPLETADO O ERROR*****************************************/

    private void mostrarAlertDialogConfirmacionPedidoOK(String idPedido, String fechaEntrega) {
        // The dialog cannot be cancelled, so its close button, which also clears the order, is the
        // only way on.
        View layout = LayoutInflater.from(ElegirMetodoDePagoActivity.this).inflate(R.layout.dialog_pedido_ok,null);
        final AlertDialog alertDialog = new AlertDialog.Builder(ElegirMetodoDePagoActivity.this)
                .setView(layout)
                .setCancelable(false)
                .create();

        ImageView ivCarrito = layout.findViewById(R.id.ivCarrito);
        final TextView txtEnhorabuena = layout.findViewById(R.id.txtEnhorabuena);
        final FancyButton closeButton = layout.findViewById(R.id.closeDialog);

        // Uses the same color3 preference as configurarColores, so it must also be a parseable
        // colour.
        final int color3 = Color.parseColor(sharedPreferences.getString("color3",""));
        ivCarrito.setColorFilter(color3);
        txtEnhorabuena.setTextColor(color3);
        closeButton.setBackgroundColor(color3);
        (Objects.requireNonNull(alertDialog.getWindow())).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvEnviadoEmail = layout.findViewById(R.id.tvEnviadoEmailConfirmacionPedido);

        // The e-mail notice appears only for negotiated conditions or plain cash on delivery;
        // every other type, including the fee-based one, hides it. The method read here is the
        // selected one, not the one found by type in prepararDatosPedido.
        if(metodoDePagoElegido.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.CONDICIONES_PAGO_NEGOCIADAS || metodoDePagoElegido.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.CONTRAREEMBOLSO) {
            tvEnviadoEmail.setVisibility(View.VISIBLE);
        } else {
            tvEnviadoEmail.setVisibility(View.GONE);
        }

        // The date rows are made visible and filled only when a non-empty date arrived.
        if(!fechaEntrega.equals("")) {
            TextView tvTituloFechaEntregaEstimada = layout.findViewById(R.id.tvTituloFechaEntregaEstimadaConfirmacionPedido);
            TextView tvFechaEntregaEstimada = layout.findViewById(R.id.tvFechaEntregaEstimadaConfirmacionPedido);
            tvTituloFechaEntregaEstimada.setVisibility(View.VISIBLE);
            tvFechaEntregaEstimada.setVisibility(View.VISIBLE);
            tvFechaEntregaEstimada.setText(fechaEntrega);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Common.limpiarPedido runs before navigating, so the order is cleared whichever
                // path follows. Bank transfer then fetches bank details for this order id. Every
                // other type goes home with the task cleared, so Back cannot return to checkout.
                alertDialog.dismiss();
                Common.limpiarPedido();
                if(metodoDePagoElegido.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.TRANSFERENCIA_BANCARIA) {
                    obtenerDatosBancarios(idPedido);
                } else {
                    Intent intent = new Intent(ElegirMetodoDePagoActivity.this,HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Only closes itself. The user stays on this screen with the selection intact and can confirm
     * again. Callers hide the progress panel before showing it.
     */
    private void mostrarAlertDialogConfirmacionPedidoKO(){
        View layout = LayoutInflater.from(ElegirMetodoDePagoActivity.this).inflate(R.layout.dialog_pedido_ko,null);
        final AlertDialog alertDialog = new AlertDialog.Builder(ElegirMetodoDePagoActivity.this)
                .setView(layout)
                .setCancelable(false)
                .create();

        (Objects.requireNonNull(alertDialog.getWindow())).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final FancyButton closeButton = layout.findViewById(R.id.closeDialog);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /*********************************Progress Bar*********************************/
    private void modificarProgressBar(int visibility, String mensaje) {
        // The message is set even when hiding, so the last text remains for the next time the
        // panel is shown.
        contenedorProgressBarMetodosPago.setVisibility(visibility);
        mensajeProgressBarElegirPago.setText(mensaje);
    }

    /******************************** Obtener Datos Bancarios *************************************************/
    private void obtenerDatosBancarios(final String idPedido) {
        // Without an idEmpresa the app goes home at once. Otherwise the company id is posted as a
        // form field, and a non-empty datosBancarios string in the JSON reply opens the
        // bank-details screen. A failed request or an empty value goes home. A JSON error also
        // goes home and is recorded in Crashlytics.
        modificarProgressBar(View.VISIBLE,"Finalizando pedido. Espere por favor ...");
        final String idEmpresa = sharedPreferences.getString("idEmpresa","");
        if(idEmpresa.equals("")) {
            Intent intent = new Intent(ElegirMetodoDePagoActivity.this,HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            Ion.with(ElegirMetodoDePagoActivity.this)
                    .load("POST", Common.urlDatosBancarios)
                    .setHeader("Authorization", Common.token)
                    .setBodyParameter("idEmpresa",idEmpresa)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            if (result == null || result.getHeaders().code() != 200) {
                                volverAPantallaPrincipal();
                            } else {
                                try {
                                    JSONObject jso = new JSONObject(result.getResult());
                                    if (!jso.getString("datosBancarios").equals("")) {
                                        cargarPantallaDatosBancarios(jso.getString("datosBancarios"), idPedido);
                                    } else {
                                        volverAPantallaPrincipal();
                                    }
                                } catch (JSONException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    volverAPantallaPrincipal();
                                }
                            }
                        }
                    });
        }
    }

    private void volverAPantallaPrincipal() {
        // NEW_TASK with CLEAR_TASK clears the whole task before HomeActivity starts, so Back
        // cannot return to checkout.
        Intent intent = new Intent(ElegirMetodoDePagoActivity.this,HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void cargarPantallaDatosBancarios(String datosBancarios,String idPedido) {
        // The same flags clear the task, this activity included, so the bank screen is left alone
        // in it. It receives the order id and the bank text as extras.
        Intent intent = new Intent(ElegirMetodoDePagoActivity.this, DatosBancariosActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("idPedido",idPedido);
        intent.putExtra("datosBancarios",datosBancarios);
        startActivity(intent);
    }

    /********************************** Contrareembolso con comisión ******************************************************/
    private void obtenerDatosContrareembolsoComision(final MetodoDePago metodoDePago) {
        // Fetched with the same basic authentication as the module list. The first codfee element
        // supplies the percentage, the minimum fee and zone elements. A zone text of all sets the
        // all-zones flag; any other text is parsed as a zone id.
        String urlCondiciones = BuilderUrlsMetodosDePagoPrestashop.construirURLCondicionesContrareembolsoComision();
        Ion.with(this)
                .load(urlCondiciones)
                .basicAuthentication(Common.apiKey.trim(),Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if(result != null && result.getHeaders().code() == 200) {
                            try {
                                ByteArrayInputStream input = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input);
                                NodeList nodeListCodFee = doc.getElementsByTagName("codfee");
                                if(nodeListCodFee.getLength() > 0) {
                                    Element element = (Element) nodeListCodFee.item(0);
                                    float porcentajeComision = Float.parseFloat(element.getElementsByTagName("percentage").item(0).getTextContent());
                                    float minimoComision = Float.parseFloat(element.getElementsByTagName("min").item(0).getTextContent());
                                    List<Integer> idsZonas = new ArrayList<>();
                                    boolean todasLasZonas = false;
                                    NodeList nodeListZones = element.getElementsByTagName("zone");
                                    for(int i = 0 ; i < nodeListZones.getLength() ; i++) {
                                        Element elementoZona = (Element) nodeListZones.item(i);
                                        if(elementoZona.getTextContent().equals("all")) {
                                            todasLasZonas = true;
                                        } else {
                                            idsZonas.add(Integer.valueOf(elementoZona.getTextContent()));
                                        }
                                    }

                                    contrareembolsoConComision = new ContrareembolsoConComision();
                                    contrareembolsoConComision.setPorcentajeComision(porcentajeComision);
                                    contrareembolsoConComision.setImporteComisionMinima(new BigDecimal(minimoComision));
                                    contrareembolsoConComision.setIdsZonas(idsZonas);
                                    contrareembolsoConComision.setTodasLasZonas(todasLasZonas);

                                    // The method is added back to the list only when the fee
                                    // applies to the chosen delivery address.
                                    if(contrareembolsoConComision.esAplicableComisionContrareembolso(Common.clienteSeleccionado.getDireccionEntregaElegida())) {
                                        metodosDePago.add(metodoDePago);
                                    }
                                }
                            } catch (ParserConfigurationException | SAXException | IOException ex ) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                        // Runs whatever the outcome, so a failed or missing fee lookup only leaves
                        // the fee-based method off the list. The list is then published and cart
                        // rules are loaded just as in the branch without the fee module.
                        adapter.setMetodosDePago(metodosDePago);
                        lyContenedorSinMetodosDePago.setVisibility(View.GONE);
                        rvMetodosDePago.setVisibility(View.VISIBLE);
                        obtenerReglasCarrito();
                    }
                });

    }

    /**
     * Public so the selection path can refresh the summary. The fee-based type shows carrier price
     * plus fee in the shipping row, any other type restores the normal shipping text, and the
     * total is recomputed either way.
     */
    public void comprobarAplicarComisionContrareembolso(MetodoDePago metodoDePago) {
        if(metodoDePago.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.CONTRAREEMBOLSO_CON_COMISION) {
            mostrarComisionContrareembolso();
        } else {
            noMostrarComisionContrareembolso();
        }
        mostrarImporteTotalPedido();
    }

    private void noMostrarComisionContrareembolso() {
        mostrarGastosDeEnvio(Common.clienteSeleccionado.getTransportistaElegido());
    }

    private void mostrarComisionContrareembolso() {
        // Example: a carrier price of 4.50 without taxes and a fee of 1.20 shows 5.70. Unlike
        // mostrarGastosDeEnvio, no free-shipping label is considered here.
        float precioComisionContrareembolso = contrareembolsoConComision.calcularComisionContrareembolso();
        tvGastosDeEnvio.setText(Common.getFormattedMoneyValue(Common.clienteSeleccionado.getTransportistaElegido().getPrecioSinImpuestos() + precioComisionContrareembolso,2));
    }

    /******************************** Calcular el importe total del pedido ****************************/
    private float calcularImporteTotalPedido() {
        // The fee is added only while the fee-based method is selected; Common.totalPedido(true)
        // of 50.00 with a 1.50 fee gives 51.50. This one value feeds the on-screen total, both
        // POST bodies, PayPal and the card payment.
        float importeComisionContrareembolso = 0;
        if(metodoDePagoElegido != null && metodoDePagoElegido.getTipoPagoSegunModuloPago() == MetodoDePago.TipoPago.CONTRAREEMBOLSO_CON_COMISION) {
            importeComisionContrareembolso = contrareembolsoConComision.calcularComisionContrareembolso();
        }
        return Common.totalPedido(true) + importeComisionContrareembolso;
    }

    /********************************** Detener el PayPalService al cerrar la actividad *********************************/
    @Override
    protected void onDestroy() {
        // If the service was never started, as happens without a client id, stopService just
        // returns false.
        stopService(new Intent(this,PayPalService.class));
        super.onDestroy();
    }
}
