/*
 * Lets the customer held in Common.clienteSeleccionado pick a delivery address and a billing
 * address, then moves checkout on to the carrier screen. onCreate clears any earlier choice and
 * builds one or two tabs according to store flags read from the private SharedPreferences. It then
 * passes the customer's address list to procesarDireccionesCliente, which fills the adapters of
 * the tab fragments. When the store uses a single billing address, the address types are fetched
 * from the Prestashop webservice with Ion, and the billing one is split off from the delivery
 * list. Confirming checks both choices, queries tax rules for the delivery country and state,
 * flags tax-exempt cart products and starts ElegirTransportistaActivity. Creating an address
 * returns through onActivityResult, which reloads the list.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.DireccionesTabAdapter;
import com.app.sdi.prestashopapp.fragments.DireccionesEntregaFragment;
import com.app.sdi.prestashopapp.fragments.DireccionesFacturacionFragment;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.NoSwipeableViewPager;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.IObtenerDireccionesCallback;
import com.app.sdi.prestashopapp.interfaces.OnAdapterDireccionInteractionListener;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsDireccionPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsReglasImpuestosPrestashop;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mehdi.sakout.fancybuttons.FancyButton;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements the adapter listener so the address fragments can read the shared-address checkbox
 * and copy a delivery choice into billing.
 */
public class ElegirDireccionActivity extends AppCompatActivity implements OnAdapterDireccionInteractionListener {

    /**
     * Request codes for startActivityForResult; onActivityResult reloads the addresses for either
     * code when the result is RESULT_OK. Only REQUEST_CODE_CREAR_DIRECCION is started from this
     * class.
     */
    public static final int REQUEST_CODE_CREAR_DIRECCION = 1;
    public static final int REQUEST_CODE_ACTUALIZAR_DIRECCION = 2;

    private Toolbar toolbar;
    private ImageView logoToolbar;
    private ImageView flechaAtras;
    private LinearLayout lyMenu;
    private View lyRootCheckBoxDireccionEntregaFacturacion;
    /**
     * Ticked means one address serves for both delivery and billing, and the billing tab header is
     * hidden.
     */
    private CheckBox cbMismaDireccion;
    private ImageView ivCrearDireccion;
    private FancyButton btConfirmarDireccion;
    private TextView tvImpuestos;
    private TextView tvImportePedido;
    private TabLayout tabLayout;
    private NoSwipeableViewPager viewPager;
    /**
     * Hidden once addresses are placed in the tabs, and also when there are no addresses or no
     * billing address is found; shown again while tax rules load.
     */
    private View lyContenedorProgressBarDirecciones;

    /**
     * Created in construirTabLayout only when the matching store flag allows that tab; otherwise
     * each stays null.
     */
    private DireccionesEntregaFragment fragmentDireccionesEntrega;
    private DireccionesFacturacionFragment fragmentDireccionesFacturacion;

    /**
     * Private preferences file "SymPrestapp", holding the store colours, the flags read by the
     * store helper classes and the saved address ids.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elegir_direccion);
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        // Clears any choice left on the shared customer before the tabs are built, so nothing
        // counts as chosen until the user picks again.
        resetearDirecciones();
        buscarViews();
        establecerColores();
        mostrarToolbar(savedInstanceState);
        // The tabs must exist before configTabsMismaDireccionEntregaFacturacion hides the header
        // of the second tab and retitles the first.
        construirTabLayout();
        configTabsMismaDireccionEntregaFacturacion();
        configSwipeTabLayout();
        // The checkbox's initial state is set before gestionarEventos attaches its listener, so
        // this setup does not run the listener's tab and billing-copy logic.
        configSeleccionCheckBoxMismaDireccionEntregaFacturacion();
        setVisibilidadCheckBoxMismaDireccEntregaFacturacion();
        setVisibilidadIconoCrearDireccion();
        mostrarImportePedido();
        gestionarEventos();
        // Starts from the address list the customer already holds; the list is fetched again only
        // after an address is created or updated.
        procesarDireccionesCliente(Common.clienteSeleccionado.getDirecciones());
    }

    private void buscarViews() {
        toolbar = findViewById(R.id.toolbarSinCarritoNiLogo);
        lyMenu = findViewById(R.id.lyMenu);
        logoToolbar = findViewById(R.id.ivToolbarLogo);
        flechaAtras = findViewById(R.id.flechaAtrasDirecciones);
        lyRootCheckBoxDireccionEntregaFacturacion = findViewById(R.id.lyRootCheckBoxDireccionEntregaFacturacion);
        cbMismaDireccion = findViewById(R.id.cbMismaDireccion);
        ivCrearDireccion = findViewById(R.id.ivCrearDireccion);
        btConfirmarDireccion = findViewById(R.id.btConfirmarDireccion);
        tvImpuestos = findViewById(R.id.tvImpuestos);
        tvImportePedido = findViewById(R.id.tvImportePedido);
        tabLayout = findViewById(R.id.tabLayoutDirecciones);
        viewPager = findViewById(R.id.viewPagerDirecciones);
        lyContenedorProgressBarDirecciones = findViewById(R.id.lyContenedorProgressBarDirecciones);
    }

    private void mostrarToolbar(Bundle savedInstanceState) {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        // The toolbar background is replaced only when a primary colour is stored.
        // Color.parseColor throws on text it cannot parse, so the lookup result is checked first.
        if(!sp.getString("colorPrimario", "").equals("")) {
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
        }
        // The secondary colour is shared by the confirm button and the order total.
        if (!sp.getString("colorSecundario", "").equals("")) {
            btConfirmarDireccion.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorSecundario", ""))));
            tvImportePedido.setTextColor(Color.parseColor(sp.getString("colorSecundario", "")));
        }

        //Eventos click menú lateral
        lyMenu.setOnClickListener(v -> Common.mostrarMenu(ElegirDireccionActivity.this));

        Common.mostrarLogoToolbar(this, logoToolbar);

        //Evento click ivContacto MenuTop
        Common.gestionarEventoClickContactoToolbar(this);
    }

    private void resetearDirecciones() {
        Common.clienteSeleccionado.setDireccionEntregaElegida(null);
        Common.clienteSeleccionado.setDireccionFacturacionElegida(null);
    }

    /**
     * Tab positions depend on the flags. With both tabs allowed, delivery is position 0 and
     * billing is position 1. With only billing allowed, billing becomes position 0. Code that uses
     * tab 1 or the second strip child works with the two-tab layout.
     */
    private void construirTabLayout() {
        DireccionesTabAdapter tabAdapter = new DireccionesTabAdapter(getSupportFragmentManager());
        if (ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp)) {
            fragmentDireccionesEntrega = DireccionesEntregaFragment.newInstance();
            tabAdapter.addFragment(fragmentDireccionesEntrega, getString(R.string.tabTituloDireccionEntrega));
        }
        if (ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) {
            fragmentDireccionesFacturacion = DireccionesFacturacionFragment.newInstance();
            tabAdapter.addFragment(fragmentDireccionesFacturacion, getString(R.string.tabTituloDireccionFacturacion));
        }
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Runs when both tabs exist, the single-billing setting is off and the saved ids point to the
     * same address. It hides the billing tab header, selects the first tab, retitles it as the
     * combined delivery-and-billing tab and turns swiping off, so the hidden page can't be
     * reached.
     */
    private void configTabsMismaDireccionEntregaFacturacion() {
        if (estaGuardadaMismaDireccionEntregaFacturacion() && !ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)
                && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp) && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) {
            // The code treats the TabLayout's first child as the strip of tab views, so its child
            // 1 is the billing tab's header.
            ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
            slidingTabStrip.getChildAt(1).setVisibility(View.GONE);
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            Objects.requireNonNull(tab).select();
            tab.setText(R.string.tabTituloDireccionEntregaFacturacion);
            viewPager.setSwipe(false);
        }
    }

    /**
     * Returns true when no delivery id is saved (the -1 default) or when both saved ids match.
     * Example: delivery 12 and billing 12 give true; delivery 12 and billing -1 give false;
     * delivery -1 gives true whatever billing holds.
     */
    private boolean estaGuardadaMismaDireccionEntregaFacturacion() {
        int idDireccionEntregaGuardada = sp.getInt("idDireccionEntregaElegida", -1);
        int idDireccionFacturacionGuardada = sp.getInt("idDireccionFacturacionElegida", -1);
        return idDireccionEntregaGuardada == -1 || idDireccionEntregaGuardada == idDireccionFacturacionGuardada;
    }

    /**
     * With the single-billing setting on, swiping is allowed between both tabs. Otherwise swiping
     * is turned off when only one tab was built. With both tabs built and the setting off, the
     * state left by configTabsMismaDireccionEntregaFacturacion stays as it is.
     */
    private void configSwipeTabLayout() {
        if (ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)) {
            viewPager.setSwipe(true);
        } else if (!ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp) || !ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) {
            //Si solo se puede mostrar 1 de los 2 tabs deshabilitamos la posibilidad de hacer swipe en la vista de Tabs
            viewPager.setSwipe(false);
        }
    }

    /**
     * Ticks the checkbox under the same condition that hid the billing tab, and unticks it in
     * every other case.
     */
    private void configSeleccionCheckBoxMismaDireccionEntregaFacturacion() {
        if (estaGuardadaMismaDireccionEntregaFacturacion() && !ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)
                && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp) && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) {
            if (ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp) && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) {
                cbMismaDireccion.setChecked(true);
            }
        } else {
            cbMismaDireccion.setChecked(false);
        }
    }

    /**
     * The checkbox row is shown only when both tabs exist and the single-billing setting is off.
     */
    private void setVisibilidadCheckBoxMismaDireccEntregaFacturacion() {
        if (!ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp) && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp) && ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) {
            lyRootCheckBoxDireccionEntregaFacturacion.setVisibility(View.VISIBLE);
        } else {
            lyRootCheckBoxDireccionEntregaFacturacion.setVisibility(View.GONE);
        }
    }

    /**
     * The add icon is hidden only when the store forbids editing addresses and the customer
     * already has at least one. With no addresses, the icon gets a plus-circle drawable instead.
     */
    private void setVisibilidadIconoCrearDireccion() {
        if (!ParametrosTiendaEnMiddleware.esPermitidoEditarDirecciones(sp) && Common.clienteSeleccionado.getDirecciones().size() > 0) {
            ivCrearDireccion.setVisibility(View.GONE);
        } else {
            IconicsDrawable icon = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_plus_circle);
            ivCrearDireccion.setImageDrawable(icon);
        }
    }

    /**
     * The label and the amount both follow the customer group's price display mode. The amount
     * comes from CarritoCompraUtils for the shared customer and is formatted with two decimals.
     */
    private void mostrarImportePedido() {
        if (Common.clienteSeleccionado.getGrupoCliente().getModoVisualizacionPrecios() == GrupoCliente.ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS) {
            tvImpuestos.setText(R.string.tvImpuestosExcluidosTotal);
        } else {
            tvImpuestos.setText(R.string.tvImpuestosIncluidosTotal);
        }
        tvImportePedido.setText(Common.getFormattedMoneyValue(CarritoCompraUtils.getPrecioCarritoAMostrarSegunImpuestos(Common.clienteSeleccionado), 2));
    }

    private void gestionarEventos() {

        gestionarOnClickLogoToolbar();
        gestionarOnClickFlechaAtras();
        gestionarOnClickBtCrearDireccion();
        gestionarOnCheckedChangeCheckBoxMismaDireccion();
        gestionarOnClickBtConfirmarDireccion();
        gestionarSeleccionTab();
    }

    /**
     * Goes to the home screen and finishes this one, which leaves the address step.
     */
    private void gestionarOnClickLogoToolbar() {
        logoToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ElegirDireccionActivity.this, HomeActivity.class);
                ElegirDireccionActivity.this.startActivity(intent);
                ElegirDireccionActivity.this.finish();
            }
        });
    }

    private void gestionarOnClickFlechaAtras() {
        flechaAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Reseteamos las direcciones elegidas a null antes de volver atrás
                Common.clienteSeleccionado.setDireccionEntregaElegida(null);
                Common.clienteSeleccionado.setDireccionFacturacionElegida(null);
                onBackPressed();
            }
        });
    }

    /**
     * A new address comes back through onActivityResult with REQUEST_CODE_CREAR_DIRECCION, which
     * reloads the list.
     */
    private void gestionarOnClickBtCrearDireccion() {
        ivCrearDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ElegirDireccionActivity.this, AnadirEditarDireccionActivity.class);
                startActivityForResult(intent, REQUEST_CODE_CREAR_DIRECCION);
            }
        });
    }

    private void gestionarOnCheckedChangeCheckBoxMismaDireccion() {
        cbMismaDireccion.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking shows the billing tab header again, restores the delivery title on tab
                // 0 and allows swiping. A billing address already chosen is kept.
                if (!isChecked) {
                    ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                    slidingTabStrip.getChildAt(1).setVisibility(View.VISIBLE);
                    Objects.requireNonNull(tabLayout.getTabAt(0)).setText(R.string.tabTituloDireccionEntrega);
                    viewPager.setSwipe(true);
                } else {
                    ViewGroup slidingTabStrip = (ViewGroup) tabLayout.getChildAt(0);
                    slidingTabStrip.getChildAt(1).setVisibility(View.GONE);
                    TabLayout.Tab tab = tabLayout.getTabAt(0);
                    Objects.requireNonNull(tab).select();
                    tab.setText(R.string.tabTituloDireccionEntregaFacturacion);
                    viewPager.setSwipe(false);
                    // Ticking also copies the current delivery choice into billing. If no delivery
                    // address is chosen yet, seleccionarMismaDireccionFacturacionQueEntrega
                    // changes nothing.
                    seleccionarMismaDireccionFacturacionQueEntrega(Common.clienteSeleccionado.getDireccionEntregaElegida());
                }
            }
        });
    }

    /**
     * The checks run in this order. With no addresses, the create dialog opens. With the
     * single-billing setting on and no billing address, the billing create dialog opens. With a
     * delivery or billing choice missing, a toast is shown. Only with both chosen does the tax
     * lookup start.
     */
    private void gestionarOnClickBtConfirmarDireccion() {
        btConfirmarDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Direccion direccionEntregaElegida = Common.clienteSeleccionado.getDireccionEntregaElegida();
                Direccion direccionFacturacionElegida = Common.clienteSeleccionado.getDireccionFacturacionElegida();
                if (Common.clienteSeleccionado.getDirecciones().size() == 0) {
                    //Si el cliente no tiene direcciones mostramos el dialog para crear una
                    mostrarDialogConfirmarCrearDireccion();
                } else {
                    //Comprobamos si esta activa la direccion unica de facturacion
                    if (ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)
                            && !Common.clienteSeleccionado.tieneDireccionFacturacionUnica()) {
                        mostrarDialogConfirmarCrearDireccionFacturacion();
                    } else {
                        //Comprobamos que el cliente tiene dirección de entrega elegida y de facturación elegida
                        if (direccionEntregaElegida == null || direccionFacturacionElegida == null) {
                            //Comprobamos que el cliente tiene dirección de entrega elegida, en caso de los parametros de la tienda indiquen que se permite mostrar las direcciones de entrega
                            if (ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp) && direccionEntregaElegida == null) {
                                Toast.makeText(ElegirDireccionActivity.this, ElegirDireccionActivity.this.getResources().getString(R.string.obligatoriaDireccionEntrega), Toast.LENGTH_SHORT).show();
                                //Comprobamos que el cliente tiene dirección de facturación elegida en caso de que no se muestre la direcciones de entrega pero se permitan las de facturación
                            } else if (ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp) && direccionFacturacionElegida == null) {
                                Toast.makeText(ElegirDireccionActivity.this, ElegirDireccionActivity.this.getResources().getString(R.string.obligatoriaDireccionFacturacion), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            //Comprobamos si hay que marcar o no los impuestos de los productos del pedido según la dirección seleccionada
                            comprobarIVAProductosPedidoSegunDireccionElegida(direccionEntregaElegida.getIdCountry(), direccionEntregaElegida.getIdState());
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only with the single-billing setting on. On the billing tab (position 1) the add icon
     * becomes invisible once the customer has a billing address; in all other cases it is visible.
     * INVISIBLE keeps the icon's space in the layout, unlike GONE.
     */
    private void gestionarSeleccionTab() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                //Establecemos la visibilidad del boton de crear direcciones segun la posicion seleccionada
                if (ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)) {
                    if (tab.getPosition() == 1 && Common.clienteSeleccionado.tieneDireccionFacturacionUnica()) {
                        ivCrearDireccion.setVisibility(View.INVISIBLE);
                    } else {
                        ivCrearDireccion.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * color3 tints the add icon and the checkbox; color4 colours the selected tab indicator.
     */
    private void establecerColores() {
        int color3 = Color.parseColor(sp.getString("color3", ""));
        //Se pone el color recuperado en las SharedPreferences al icono crear direccion
        ivCrearDireccion.setColorFilter(color3);
        //Se hace lo mismo para el Checkbox
        cbMismaDireccion.setButtonTintList(ColorStateList.valueOf(color3));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor(sp.getString("color4", "")));
    }

    /**
     * Entry point at start and after each reload. With no addresses, it hides the overlay and asks
     * the user to create one. Otherwise it re-points the chosen addresses to the objects in the
     * customer's list, then fills the tabs in one of three ways. With the setting off, each
     * allowed tab gets the full list. With the setting on and no known billing address, delivery
     * is filled and the server is asked which address is the invoice one. With the setting on and
     * a billing address known, the list is split directly.
     */
    public void procesarDireccionesCliente(final List<Direccion> listaDireccionesCliente) {
        if (listaDireccionesCliente.size() == 0) {
            lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
            mostrarDialogConfirmarCrearDireccion();
        } else {
            // After a reload, the chosen addresses are older objects. Matching them by id swaps in
            // the fresh entries, so that reads such as country and state on confirm use the
            // reloaded data.
            reasignarDireccionEntregaElegida();
            reasignarDireccionFacturacionElegida();
            if (!ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(sp)) {
                //Asignamos las direcciones al fragment correspondiente siempre y cuando estén permitidas.
                if (ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesEntrega(sp)) {
                    fragmentDireccionesEntrega.getAdapter().setDirecciones(listaDireccionesCliente);
                    fragmentDireccionesEntrega.getAdapter().notifyDataSetChanged();
                }
                if (ParametrosTiendaEnMiddleware.esPermitidoMostrarDireccionesFacturacion(sp)) {
                    fragmentDireccionesFacturacion.getAdapter().setDirecciones(listaDireccionesCliente);
                    fragmentDireccionesFacturacion.getAdapter().notifyDataSetChanged();
                }
                lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
            } else {
                //Si no tiene seleccionada direccion de facturacion hay que obtener la direccion de facturacion de Prestashop.
                if (!Common.clienteSeleccionado.tieneDireccionFacturacionUnica()) {
                    //Poblamos la lista de direcciones para que elija su dirección de entrega.
                    if (listaDireccionesCliente.size() > 0) {
                        fragmentDireccionesEntrega.getAdapter().setDirecciones(listaDireccionesCliente);
                        // When a delivery address is already chosen, the adapter is asked to
                        // select it by id; otherwise the list is only refreshed.
                        if (Common.clienteSeleccionado.getDireccionEntregaElegida() != null) {
                            fragmentDireccionesEntrega.getAdapter().seleccionarDireccionEntrega(Common.clienteSeleccionado.getDireccionEntregaElegida().getId());
                        } else {
                            fragmentDireccionesEntrega.getAdapter().notifyDataSetChanged();
                        }
                    }
                    //Ejecutamos el metodo para obtener el tipo de las direcciones.
                    obtenerDireccionFacturacion(listaDireccionesCliente);
                } else {
                    //En caso de existir una direccion de facturacion por defecto para el cliente seleccionado la recuperamos y la seleccionamos automaticamente.
                    reasignarDireccionFacturacionUnica();
                    // Uses the same split as the server path, without a network request.
                    procesarDireccionFacturacion(Common.clienteSeleccionado.getDireccionFacturacionUnica().getId());
                }
            }
        }
    }

    /**
     * Looks up the chosen delivery address by id in the customer's current list and replaces it
     * with that entry. If no id matches, the old object stays. If the choice is null, nothing is
     * done.
     */
    private void reasignarDireccionEntregaElegida() {
        Direccion direccionEntrega = Common.clienteSeleccionado.getDireccionEntregaElegida();
        if (direccionEntrega != null) {
            for (Direccion d : Common.clienteSeleccionado.getDirecciones()) {
                if (direccionEntrega.getId() == d.getId()) {
                    Common.clienteSeleccionado.setDireccionEntregaElegida(d);
                    break;
                }
            }
        }
    }

    /**
     * Same id lookup as for delivery, applied to the chosen billing address.
     */
    private void reasignarDireccionFacturacionElegida() {
        Direccion direccionFacturacion = Common.clienteSeleccionado.getDireccionFacturacionElegida();
        if (direccionFacturacion != null) {
            for (Direccion d : Common.clienteSeleccionado.getDirecciones()) {
                if (direccionFacturacion.getId() == d.getId()) {
                    Common.clienteSeleccionado.setDireccionFacturacionElegida(d);
                    break;
                }
            }
        }
    }

    /**
     * Same id lookup, applied to the customer's single billing address.
     */
    private void reasignarDireccionFacturacionUnica() {
        Direccion direccionFacturacionUnica = Common.clienteSeleccionado.getDireccionFacturacionUnica();
        if (direccionFacturacionUnica != null) {
            for (Direccion d : Common.clienteSeleccionado.getDirecciones()) {
                if (direccionFacturacionUnica.getId() == d.getId()) {
                    Common.clienteSeleccionado.setDireccionFacturacionUnica(d);
                    break;
                }
            }
        }
    }

    //Función para mostrar el dialog si el usuario que se identifica no tiene una dirección de entrega
    public void mostrarDialogConfirmarCrearDireccion() {
        // Not cancelable and with only a positive button, so back or an outside tap won't dismiss
        // it; the only way out is to create an address.
        new AlertDialog.Builder(ElegirDireccionActivity.this)
                .setMessage(R.string.crear_direccion_entrega_pedido)
                .setPositiveButton(R.string.crear_direccion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ElegirDireccionActivity.this,
                                AnadirEditarDireccionActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CREAR_DIRECCION);
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Sends all the customer's address ids in one request and looks for an address_type element
     * whose type is invoice; that element's id_address becomes the billing address.
     */
    private void obtenerDireccionFacturacion(final List<Direccion> listaDirecciones) {
        List<Integer> listaIdsDirecciones = new ArrayList<>();
        if (listaDirecciones != null && listaDirecciones.size() > 0) {
            for (Direccion d : listaDirecciones) {
                listaIdsDirecciones.add(d.getId());
            }
        }
        //Realizamos la petición si en las direcciones obtenidas del cliente realmente tiene alguna.
        if (listaIdsDirecciones.size() > 0) {
            String url = BuilderUrlsDireccionPrestashop.construirURLObtenerTiposDirecciones(listaIdsDirecciones);

            // The API key is sent as both the user name and the password of HTTP basic
            // authentication.
            Ion.with(getApplicationContext())
                    .load(url)
                    .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            boolean esDireccionFacturacion = false;
                            // A null result, such as on a connection failure, or any status other
                            // than 200 leads to the retry dialog.
                            if (result != null && result.getHeaders().code() == 200) {
                                int idDireccionFacturacion = 0;
                                String xml = result.getResult();
                                try {
                                    ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                    dbf.setExpandEntityReferences(false);
                                    DocumentBuilder db = dbf.newDocumentBuilder();
                                    org.w3c.dom.Document doc = db.parse(input);
                                    NodeList addressTipoNodes = doc.getElementsByTagName("address_type");
                                    Element addressTipoNode = null;
                                    for (int i = 0; i < addressTipoNodes.getLength(); i++) {
                                        addressTipoNode = (Element) addressTipoNodes.item(i);
                                        // Matching ignores case and surrounding spaces, and the
                                        // loop stops at the first invoice entry. Example: types
                                        // delivery, invoice and invoice for ids 3, 7 and 9 give
                                        // billing id 7.
                                        if (addressTipoNode.getElementsByTagName("type").item(0).getTextContent().trim().equalsIgnoreCase("invoice")) {
                                            esDireccionFacturacion = true;
                                            idDireccionFacturacion = Integer.parseInt(((Element) addressTipoNode.getElementsByTagName("id_address").item(0)).getTextContent().trim());
                                            break;
                                        }
                                    }

                                    // If found, the customer's flag is set and the list is split.
                                    // If not, the flag is cleared and the user is asked to create
                                    // a billing address, which comes back through
                                    // onActivityResult.
                                    if (esDireccionFacturacion) {
                                        Common.clienteSeleccionado.setTieneDireccionFacturacionUnica(true);
                                        procesarDireccionFacturacion(idDireccionFacturacion);
                                    } else {
                                        Common.clienteSeleccionado.setTieneDireccionFacturacionUnica(false);
                                        mostrarDialogConfirmarCrearDireccionFacturacion();
                                        lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
                                    }
                                } catch (ParserConfigurationException | IOException | SAXException ex) {
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                    mostrarErrorObtenerDireccionFacturacion(listaDirecciones);
                                }
                            } else {
                                mostrarErrorObtenerDireccionFacturacion(listaDirecciones);
                            }
                        }
                    });
        }
    }

    /**
     * Without the address types the billing address can't be found: accept asks for them again,
     * cancel closes this screen, as when the addresses themselves fail.
     */
    private void mostrarErrorObtenerDireccionFacturacion(final List<Direccion> listaDirecciones) {
        DialogUtils.crearAlertDialogGenericoAceptarCancelar(ElegirDireccionActivity.this,
                getString(R.string.error_obtener_direcciones), new IDialogAceptarCancelarCallBack() {
                    @Override
                    public void aceptarDialog() {
                        obtenerDireccionFacturacion(listaDirecciones);
                    }

                    @Override
                    public void cancelarDialog() {
                        finish();
                    }
                });
    }

    /**
     * Splits the customer's list by id. The matching address goes alone to the billing tab and
     * becomes both the single billing address and the chosen one; every other address goes to the
     * delivery tab. Example: ids 3, 7 and 9 with billing id 7 give delivery [3, 9] and billing
     * [7]. If no id matches, billing gets an empty list and the customer's billing fields keep
     * their earlier values.
     */
    private void procesarDireccionFacturacion(int idDireccionFacturacion) {
        //Reasignamos las direcciones al fragmento de direcciones de entrega excluyendo la de facturacion.
        List<Direccion> direccionesEntrega = new ArrayList<>();
        List<Direccion> direccionFacturacion = new ArrayList<>();
        for (Direccion d : Common.clienteSeleccionado.getDirecciones()) {
            if (d.getId() == idDireccionFacturacion) {
                direccionFacturacion.add(d);
                Common.clienteSeleccionado.setDireccionFacturacionUnica(d);
                Common.clienteSeleccionado.setDireccionFacturacionElegida(d);
            } else {
                direccionesEntrega.add(d);
            }
        }
        fragmentDireccionesEntrega.getAdapter().setDirecciones(direccionesEntrega);
        fragmentDireccionesEntrega.getAdapter().notifyDataSetChanged();
        fragmentDireccionesFacturacion.getAdapter().setDirecciones(direccionFacturacion);
        fragmentDireccionesFacturacion.getAdapter().notifyDataSetChanged();
        lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
    }

    //Función para mostrar el dialog si el usuario que se identifica no tiene una dirección de facturación
    public void mostrarDialogConfirmarCrearDireccionFacturacion() {
        // Same non-cancelable dialog as for delivery; the new address also comes back under
        // REQUEST_CODE_CREAR_DIRECCION.
        new AlertDialog.Builder(ElegirDireccionActivity.this)
                .setMessage(R.string.crear_direccion_facturacion_pedido)
                .setPositiveButton(R.string.crear_direccion, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(ElegirDireccionActivity.this,
                                AnadirEditarDireccionActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_CREAR_DIRECCION);
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Marks which cart products are tax exempt for the delivery location, then opens the carrier
     * screen. One request asks for the tax rules of every cart product's rule group in the given
     * country and state. A rule whose id_tax is 0 marks its group as untaxed, and each product in
     * that group is flagged exempt.
     */
    public void comprobarIVAProductosPedidoSegunDireccionElegida(int idPais, int idProvincia) {

        lyContenedorProgressBarDirecciones.setVisibility(View.VISIBLE);

        // Every exemption flag is cleared first, so a result from an earlier address or attempt
        // doesn't carry over.
        resetearProductosExentosImpuestos();

        final List<String> listaIdsGruposReglasImpuestosEncontrados = new ArrayList<>();

        final List<String> listaIdsGruposReglasImpuestosSinImpuestos = new ArrayList<>();

        // Adds one id per cart line, so a group shared by several products appears more than once
        // in the request.
        for (LineaCarritoCompra linea : Common.lineasCarrito) {
            listaIdsGruposReglasImpuestosEncontrados.add(linea.getProducto().getIdGrupoReglaImpuestos());
        }

        String url = BuilderUrlsReglasImpuestosPrestashop.construirUrlReglaImpuesto(listaIdsGruposReglasImpuestosEncontrados, String.valueOf(idPais), String.valueOf(idProvincia));
        Ion.with(this)
                .load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // On failure the overlay is removed and a toast is shown; the user stays
                        // here and can confirm again.
                        if (result == null || result.getHeaders().code() != 200) {
                            lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
                            Toast.makeText(ElegirDireccionActivity.this, R.string.error_obtener_reglas_impuestos, Toast.LENGTH_LONG).show();
                        } else {
                            String xml = result.getResult();
                            try {
                                ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
                                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                dbf.setExpandEntityReferences(false);
                                DocumentBuilder db = dbf.newDocumentBuilder();
                                org.w3c.dom.Document doc = db.parse(input);

                                NodeList reglasImpuestos = doc.getElementsByTagName("tax_rule");

                                if(reglasImpuestos.getLength() == 0){
                                    //Si no hay reglas de impuestos procedemos de la siguiente forma:
                                    //1º- Si se ha indicado provincia se vuelve a consultar solo por el país.
                                    //2º- Si no, se excluyen todos los productos de impuestos ya que no va a contemplar ninguna regla.
                                    if(idProvincia != 0){
                                        // Example: country 6 with state 12 and no rules retries as
                                        // country 6, state 0; if that also finds none, every
                                        // product is flagged exempt. Each retry clears the flags
                                        // again and shows the overlay.
                                        comprobarIVAProductosPedidoSegunDireccionElegida(idPais,0);
                                    } else{
                                        //Si no encontramos ninguna regla para el ese id de país o provincia simplemente excluimos los productos de IVA ya que no considera ninguna regla.
                                        for (LineaCarritoCompra linea: Common.lineasCarrito) {
                                            linea.getProducto().setEstaExentoDeImpuestos(true);
                                        }
                                        lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
                                        navegarASiguientePantalla();
                                    }
                                } else{
                                    Element reglaImpuestoNode = null;
                                    for (int i = 0; i < reglasImpuestos.getLength(); i++) {

                                        reglaImpuestoNode = (Element) reglasImpuestos.item(i);

                                        String idGrupoReglaImpuestos = reglaImpuestoNode.getElementsByTagName("id_tax_rules_group").item(0).getTextContent();

                                        // id_tax is compared as text, so only the exact string 0
                                        // counts; a group listed twice is harmless because it is
                                        // only checked with contains.
                                        if (reglaImpuestoNode.getElementsByTagName("id_tax").item(0).getTextContent().equals("0")) {
                                            listaIdsGruposReglasImpuestosSinImpuestos.add(idGrupoReglaImpuestos);
                                        }
                                    }

                                    // Products whose group has no 0 rule keep the false flag set
                                    // at the start. Example: lines in groups 1 and 2, with rules 1
                                    // to id_tax 0 and 2 to id_tax 5, flag only the group 1
                                    // product.
                                    if (listaIdsGruposReglasImpuestosSinImpuestos.size() > 0) {
                                        for (LineaCarritoCompra linea : Common.lineasCarrito) {
                                            Producto productoLinea = linea.getProducto();
                                            if (listaIdsGruposReglasImpuestosSinImpuestos.contains(productoLinea.getIdGrupoReglaImpuestos())) {
                                                productoLinea.setEstaExentoDeImpuestos(true);
                                            }
                                        }
                                    }
                                    lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
                                    navegarASiguientePantalla();
                                }
                            } catch (IOException | ParserConfigurationException | SAXException ex) {
                                // After a parse failure the user stays here, as with a failed
                                // request, and nothing is flagged beyond the reset.
                                lyContenedorProgressBarDirecciones.setVisibility(View.GONE);
                                Toast.makeText(ElegirDireccionActivity.this, R.string.error_obtener_reglas_impuestos, Toast.LENGTH_LONG).show();
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    }
                });
    }

    private void resetearProductosExentosImpuestos() {
        for (LineaCarritoCompra linea: Common.lineasCarrito) {
            linea.getProducto().setEstaExentoDeImpuestos(false);
        }
    }

    private void navegarASiguientePantalla() {
        // Starts the carrier screen without finishing this one, so back navigation returns here.
        Intent intent = new Intent(this, ElegirTransportistaActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Plain back navigation; unlike the toolbar arrow, it doesn't clear the chosen addresses
        // first.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as leaving the form, leaves the list as it was.
        if (requestCode == REQUEST_CODE_CREAR_DIRECCION) {
            if (resultCode == RESULT_OK) {
                obtenerDirecciones(Common.clienteSeleccionado);
            }
        } else if (requestCode == REQUEST_CODE_ACTUALIZAR_DIRECCION) {
            if (resultCode == RESULT_OK) {
                obtenerDirecciones(Common.clienteSeleccionado);
            }
        }
    }

    private void obtenerDirecciones(final Cliente cliente) {
        // Stores the reloaded list on the customer before reprocessing, because the create-icon
        // check and the re-pointing in procesarDireccionesCliente both read the customer's list.
        // On failure, accept retries and cancel closes this screen.
        ClienteRepository.obtenerDireccionesCliente(cliente.getId(), ElegirDireccionActivity.this, new IObtenerDireccionesCallback() {
            @Override
            public void callbackObtenerDireccionesOK(List<Direccion> direccionesObtenidas) {
                cliente.setDirecciones(direccionesObtenidas);
                setVisibilidadIconoCrearDireccion();
                procesarDireccionesCliente(direccionesObtenidas);
            }

            @Override
            public void callbackObtenerDireccionesKO() {
                DialogUtils.crearAlertDialogGenericoAceptarCancelar(ElegirDireccionActivity.this,
                        getString(R.string.error_obtener_direcciones), new IDialogAceptarCancelarCallBack() {
                            @Override
                            public void aceptarDialog() {
                                obtenerDirecciones(cliente);
                            }

                            @Override
                            public void cancelarDialog() {
                                finish();
                            }
                        });
            }
        });
    }

    public enum ModoEdicionDireccion {
        EDICION_DIRECCION_ENTREGA,
        EDICION_DIRECCION_FACTURACION;
    }

    /**
     * Recibe la instancia de la Dirección de entrega seleccionada y, si no está activada la
     * dirección de facturación única y el cliente tiene direcciones, la establece también como
     * dirección de facturación
     *
     * @param direccionEntregaElegida dirección de entrega elegida
     */
    @Override
    public void seleccionarMismaDireccionFacturacionQueEntrega(Direccion direccionEntregaElegida) {
        // The saved id is the value estaGuardadaMismaDireccionEntregaFacturacion compares with the
        // saved delivery id the next time this screen opens, which decides whether the combined
        // tab is shown.
        if (!ConfiguracionTiendaPrestashop.tieneDireccionFacturacionUnicaActivada(this.sp) && Common.clienteSeleccionado.getDirecciones().size() > 0 && direccionEntregaElegida != null) {
            SharedPreferences.Editor editor = sp.edit();
            //Guardamos el id de la dirección de entrega elegida como dirección de facturación en las SharedPreferences
            editor.putInt("idDireccionFacturacionElegida", direccionEntregaElegida.getId());
            editor.apply();
            fragmentDireccionesFacturacion.getAdapter().seleccionarDireccionFacturacion(direccionEntregaElegida.getId());
            Common.clienteSeleccionado.setDireccionFacturacionElegida(direccionEntregaElegida);
        }
    }

    @Override
    public boolean estaMarcadoCheckBoxMismaDireccionEntregaFacturacion() {
        // Reports the checkbox's current state to the fragments through the listener interface.
        return cbMismaDireccion.isChecked();
    }

}
