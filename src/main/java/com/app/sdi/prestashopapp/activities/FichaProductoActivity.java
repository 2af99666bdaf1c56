package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.AtributosProductoSpinnerArrayAdapter;
import com.app.sdi.prestashopapp.adapters.PreciosEspecificosAdapter;
import com.app.sdi.prestashopapp.adapters.ViewPagerAdapter;
import com.app.sdi.prestashopapp.helpers.AnimacionesHelper;
import com.app.sdi.prestashopapp.helpers.CarritoHelper;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.helpers.PedidoHelper;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCallBack;
import com.app.sdi.prestashopapp.interfaces.IProcesableLimitesCantidadesProducto;
import com.app.sdi.prestashopapp.interfaces.IStockProductoCallback;
import com.app.sdi.prestashopapp.models.producto.CondicionesLimitesCantidades;
import com.app.sdi.prestashopapp.models.producto.PrecioEspecifico;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.producto.ProductoUtils;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ItemCombinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ValorAtributo;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.robohorse.pagerbullet.PagerBullet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import mehdi.sakout.fancybuttons.FancyButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FichaProductoActivity extends AppCompatActivity {

    //Toolbar y menu
    private Toolbar toolbar;
    private LinearLayout lyMenu;
    private ImageView logoToolbar;
    private LinearLayout layoutBusquedaProductos;
    private RelativeLayout ivCarritoToolbar;
    private TextView tvContadorCart;

    //Flecha para navegar atras en toolbar secundario
    private ImageView flechaNavegacionAtras;

    //Progress bar
    private LinearLayout lyProgressBar;
    private ImageView gifCargaDatosProducto;
    private TextView tvCargandoProducto;

    //Layout raiz de los datos del producto
    private ConstraintLayout lyRaizDatosProducto;

    //Slider imagenes producto
    private ViewPagerAdapter viewPagerAdapterSliderImagenes;
    private PagerBullet viewPagerSliderImagenes;

    //Contenedor nombre producto
    private TextView tvNombreProducto;

    //Contenedor referencia producto
    private TextView tvReferenciaProducto;

    //Contenedor unidades producto
    private ConstraintLayout lyUnidadesFichaProducto;
    private TextView tvUnidadCantidadProducto;

    //Contenedor descripcion producto
    private TextView tvDescripcionProducto;

    //Contenedor tabla caracteristicas producto
    private TextView tvTituloCaracteristicasProducto;
    private TableLayout lyTablaCaracteristicasProducto;

    //Contenedor precio y añadir a carrito
    private TextView tvStockProducto;
    private TextView tvPrecioProducto;
    private TextView tvImpuestosExcluidosIncluidos;
    private EditText etUnidadesProductoAnadirACarrito;
    private ImageView ivDecrementoUnidadesProducto;
    private ImageView ivIncrementoUnidadesProducto;

    //Atributos (Combinaciones) producto
    private ConstraintLayout lyAbtributoUnoCombinacion, lyAtributoDosCombinacion;
    private TextView tvNombreAtributoUnoCombinacion, tvNombreAtributoDosCombinacion;
    private Spinner spinnerAtributoUno;
    private Spinner spinnerAtributoDos;

    //Contenedor precio anterior y descuento
    private TextView tvPrecioAnterior;
    private TextView tvDescuento;

    //Contenedor vista(s) precios especificos producto
    private ViewGroup lyPreciosEspecificos;
    private PreciosEspecificosAdapter preciosEspecificosAdapter;

    private AlertDialog alertDialogPreciosEspecificos;

    //Contenedor boton añadir carrito
    private FancyButton btAnadirCarrito;

    //Producto mostrado en ficha
    private Producto producto;

    //Datos auxiliares
    private SharedPreferences sharedPreferences;
    private CarritoHelper carritoHelper;
    private List<ValorAtributo> valoresAtributosSpinnerUno;
    private List<ValorAtributo> valoresAtributosSpinnerDos;

    private HashMap<Integer, List<ValorAtributo>> valoresAtributosPorGrupo;
    private AtributosProductoSpinnerArrayAdapter adapterAtributoUno;
    private AtributosProductoSpinnerArrayAdapter adapterAtributoDos;

    private float valPrecioPro;
    private Combinacion combinacionElegida;
    private LayoutInflater inflater;

    //Vistas precio especifico unico(1) y multiple(+1)
    private View layoutBotonPreciosEspecificos;
    private View layoutTextViewPrecioEspecifico;
    private TextView txtViewPrecioEspecificoUnico;

    /**
     * The order of the steps matters. buscarViews must run first, and deserializarDatosProducto
     * must run before anything that reads producto. The specific-price views are inflated before
     * cargarCombinaciones can add them, and carritoHelper exists before any click handler uses it.
     * obtenerDatosProducto goes last because its callbacks write to views and adapters set up by
     * the earlier steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ficha_producto);

        // These are the same preferences that the helpers read through the sharedPreferences
        // passed to them. Colors, catalog mode and display flags all come from here.
        sharedPreferences = this.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

        buscarViews();

        //Obtener datos producto seleccionado
        deserializarDatosProducto();

        //Mostrar el toolbar
        mostrarToolbar();

        //Configurar Progress bar
        configurarProgressBar();

        //Configurar view pager slider de imagenes de producto
        construirAdapterSliderImagenes();

        //Configurar unidades
        setVisibilidadUnidades();

        //Mostrar nombre producto
        mostrarNombreProducto();

        //Mostrar la referencia del producto
        mostrarReferenciaProducto();

        //Mostrar descripcion producto
        mostrarDescripcionProducto();

        //Mostrar Unidad cantidad
        mostrarUnidadCantidad();

        //Crear map con atributos de combinaciones para spinners
        construirAtributosProducto(producto);

        //Mostrar botón añadir a carrito en función del Modo catálogo y disponibilidad del producto
        configurarBotonAnadirCarrito();

        //Comprobar y construir la(s) vista con el/los precio(s) especifico(s)
        comprobarConstruirViewPreciosEspecificosProducto();

        //Inicializar elementos del carrito
        inicializarCarrito();

        //Registrar los eventos de la IU
        gestionarEventos();

        //Configurar el estilo botones cantidad a partir de los colores de la tienda
        configurarEstiloBotonesCantidad();

        //Obtener URLs imagenes productos desde Prestashop
        obtenerImagenesProducto();

        //Obtener datos faltantes producto  seleccionado
        obtenerDatosProducto();
    }

    //region IU
    private void buscarViews() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        lyMenu = (LinearLayout)findViewById(R.id.lyMenu);
        logoToolbar = (ImageView)findViewById(R.id.ivToolbarLogo);
        layoutBusquedaProductos = (LinearLayout)findViewById(R.id.layoutSearch);
        ivCarritoToolbar = (RelativeLayout)findViewById(R.id.goCart);
        tvContadorCart = (TextView)findViewById(R.id.contadorCart);
        flechaNavegacionAtras = (ImageView)findViewById(R.id.arrow);
        
        lyProgressBar = (LinearLayout)findViewById(R.id.progressBar_cyclic);
        gifCargaDatosProducto = (ImageView)findViewById(R.id.gifCarga);
        tvCargandoProducto = (TextView)findViewById(R.id.tvCargandoFichaProducto);

        lyRaizDatosProducto = (ConstraintLayout)findViewById(R.id.lyRaizDatosProducto);

        viewPagerSliderImagenes = (PagerBullet)findViewById(R.id.viewPagerSliderImagenesProducto);

        tvNombreProducto = (TextView)findViewById(R.id.tvNombreProductoFichaProducto);
        tvReferenciaProducto = (TextView)findViewById(R.id.tvReferenciaProducto);

        lyUnidadesFichaProducto = (ConstraintLayout)findViewById(R.id.lyUnidadesFichaProducto);
        tvUnidadCantidadProducto = (TextView)findViewById(R.id.tvUnidadCantidadProducto);
        tvDescripcionProducto = (TextView)findViewById(R.id.tvDescripcionProducto);
        tvTituloCaracteristicasProducto = (TextView)findViewById(R.id.tvTituloCaracteristicasProducto);
        lyTablaCaracteristicasProducto = (TableLayout)findViewById(R.id.lyTablaCaracteristicasProducto);

        tvStockProducto = (TextView)findViewById(R.id.tvStockProducto);
        tvPrecioProducto = (TextView)findViewById(R.id.tvPrecioProducto);
        tvImpuestosExcluidosIncluidos = (TextView)findViewById(R.id.tvImpuestosExcluidosIncluidos);
        etUnidadesProductoAnadirACarrito = (EditText)findViewById(R.id.etUnidadesProductoAnadirACarrito);
        ivDecrementoUnidadesProducto = (ImageView)findViewById(R.id.ivDecrementoUnidadesProducto);
        ivIncrementoUnidadesProducto = (ImageView)findViewById(R.id.ivIncrementoUnidadesProducto);

        lyAbtributoUnoCombinacion = (ConstraintLayout)findViewById(R.id.lyAbtributoUnoCombinacion);
        lyAtributoDosCombinacion = (ConstraintLayout)findViewById(R.id.lyAtributoDosCombinacion);
        tvNombreAtributoUnoCombinacion = (TextView)findViewById(R.id.tvNombreAtributoUnoCombinacion);
        tvNombreAtributoDosCombinacion = (TextView)findViewById(R.id.tvNombreAtributoDosCombinacion);
        spinnerAtributoUno = (Spinner)findViewById(R.id.spinnerAtributoUno);
        spinnerAtributoDos = (Spinner)findViewById(R.id.spinnerAtributoDos);

        tvPrecioAnterior = (TextView)findViewById(R.id.tvPrecioAnterior);
        tvDescuento = (TextView)findViewById(R.id.tvDescuentoFichaProducto);
        lyPreciosEspecificos = (ViewGroup)findViewById(R.id.lyPreciosEspecificos);
        btAnadirCarrito = (FancyButton)findViewById(R.id.btAnadirCarrito);
    }

    private void deserializarDatosProducto() {
        Gson gson = new Gson();
        // The product arrives as JSON under the "producto" extra. Every later step reads producto.
        String productoSerializado = getIntent().getStringExtra("producto");
        producto = gson.fromJson(productoSerializado, Producto.class);
    }

    private void mostrarToolbar() {
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        lyMenu.setOnClickListener(view -> Common.mostrarMenu(FichaProductoActivity.this));
        Common.mostrarLogoToolbar(this, logoToolbar);

        // colorPrimario is applied only when set, so the layout's own background is kept
        // otherwise.
        if(!sharedPreferences.getString("colorPrimario", "").equals(""))
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sharedPreferences.getString("colorPrimario", ""))));
        tvContadorCart.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sharedPreferences.getString("color3", ""))));
        Common.gestionarEventoClickContactoToolbar(FichaProductoActivity.this);
    }

    private void configurarProgressBar() {
        //Configuración de la Progress Bar
        Glide.with(this)
                .load(R.drawable.gif_carga)
                .into(gifCargaDatosProducto);

        if(Common.frases != null && Common.frases.size() > 0) {
            // Random.nextInt(size) returns 0 to size-1. The size > 0 guard avoids nextInt(0),
            // which throws.
            int indice = new Random().nextInt(Common.frases.size());
            String fraseAleatoria = Common.frases.get(indice);
            tvCargandoProducto.setText(fraseAleatoria);
        }
        else
            tvCargandoProducto.setText(R.string.cargandoProducto);
    }

    private void construirAdapterSliderImagenes() {
        //Crear view Pager de imagenes del producto
        viewPagerAdapterSliderImagenes = new ViewPagerAdapter(this);
        viewPagerSliderImagenes.setAdapter(viewPagerAdapterSliderImagenes);
    }

    private void setVisibilidadUnidades() {
        if (ConfiguracionTiendaPrestashop.esTiendaEnModoCatalogo(sharedPreferences))
            lyUnidadesFichaProducto.setVisibility(View.GONE);
        else
            lyUnidadesFichaProducto.setVisibility(View.VISIBLE);
    }

    private void mostrarNombreProducto() {
        tvNombreProducto.setText(producto.getNombre());
    }

    private void mostrarReferenciaProducto() {
        if (ParametrosTiendaEnMiddleware.seDebeMostrarReferencia(sharedPreferences))
            tvReferenciaProducto.setText(getString(R.string.CodigoReferenciaProducto, producto.getReferencia()));
    }

    private void mostrarDescripcionProducto() {
        // An empty description hides the view instead of showing blank space.
        if (producto.getDescripcion().equals(""))
            tvDescripcionProducto.setVisibility(View.GONE);
        else {
            tvDescripcionProducto.setVisibility(View.VISIBLE);
            // The flags form of Html.fromHtml exists from API 24 (N). Older versions use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                tvDescripcionProducto.setText(Html.fromHtml(producto.getDescripcion(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST | Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV | Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH));
            else
                //noinspection deprecation
                tvDescripcionProducto.setText(Html.fromHtml(producto.getDescripcion()));
        }
    }

    private void mostrarUnidadCantidad() {
        if(ConfiguracionTiendaPrestashop.esTiendaSanMarcoFoods())
            tvUnidadCantidadProducto.setVisibility(View.VISIBLE);
    }

    /**
     * Builds group id → distinct values across all combinations. A value seen again in the same
     * group is skipped, and first-seen order is kept within each group. A product with no
     * combinations leaves the map empty, which later hides the first spinner row.
     */
    private void construirAtributosProducto(Producto productoAtributos) {
        //Agrupar todos los atributos y sus respectivos grupos en un map
        valoresAtributosPorGrupo = new HashMap<>();

        //Recorrer todas las combinaciones del producto
        for (Combinacion combi : productoAtributos.getCombinaciones()) {
            //Recorrer los items(atributos) de la combinacion
            for (ItemCombinacion item : combi.getItems()) {
                //Obtener el Grupo del atributo
                int idGrupo = item.getGrupoAtributo().getId();
                //Obtener el valor del Atributo
                ValorAtributo atributo = item.getValorAtributo();
                //SI el grupo del item YA existe, comprobar si la lista de atributos del grupo ya contiene el atributo
                if (valoresAtributosPorGrupo.containsKey(idGrupo)) {
                    //SI la lista no contiene el atributo, añadirlo
                    //En caso contrario omitir el atributo (No añadir un atributo repetido al mismo grupo)
                    if (!valoresAtributosPorGrupo.get(idGrupo).contains(atributo))
                        valoresAtributosPorGrupo.get(idGrupo).add(atributo);
                }
                //SI el grupo del item NO existe, añadirlo y crear la lista de valores
                else {
                    List<ValorAtributo> atributos = new ArrayList<>();
                    atributos.add(atributo);
                    valoresAtributosPorGrupo.put(idGrupo, atributos);
                }
            }
        }
    }

    private void configurarBotonAnadirCarrito() {
        if (ConfiguracionTiendaPrestashop.esTiendaEnModoCatalogo(sharedPreferences))
            btAnadirCarrito.setVisibility(View.GONE);
        else {
            btAnadirCarrito.setVisibility(View.VISIBLE);

            // Outside catalog mode, the button is shown either way. An unavailable product gets
            // the disabled color and a "not available" text instead.
            if (producto.estaDisponibleParaVenta()) {
                activarBotonAnadirACarrito();
                btAnadirCarrito.setText(getString(R.string.addCart, PedidoHelper.getNomenclaturaPedido(this, sharedPreferences)));
            } else {
                desactivarBotonAnadirACarrito();
                btAnadirCarrito.setText(getString(R.string.botonProductoNoDisponible));
            }
        }
    }

    private void activarBotonAnadirACarrito() {
        // The activated state and the color mark the button as usable. The fallback blue is used
        // when colorSecundario is unset.
        btAnadirCarrito.setActivated(true);

        if(!sharedPreferences.getString("colorSecundario", "").equals(""))
            btAnadirCarrito.setBackgroundColor(Color.parseColor(sharedPreferences.getString("colorSecundario", "")));
        else
            btAnadirCarrito.setBackgroundColor(ContextCompat.getColor(this, R.color.blue));
    }

    private void desactivarBotonAnadirACarrito() {
        btAnadirCarrito.setActivated(false);
        btAnadirCarrito.setBackgroundColor(ContextCompat.getColor(this, R.color.botonDesactivado));
    }

    private void comprobarConstruirViewPreciosEspecificosProducto() {
        // The specific-price views are inflated only when this flag is on. Every method that adds
        // them checks the same flag.
        if (sharedPreferences.getBoolean("mostrarPreciosEspecificosEnFichaProducto", false))
            construirViewsPreciosEspecificos();
    }

    //region Views anuncio Precios especificos
    private void construirViewsPreciosEspecificos() {
        modificarVistaPrecioEspecificoUnico();
        modificarVistaPreciosEspecificosMultiples();
    }

    private void modificarVistaPrecioEspecificoUnico() {
        if (inflater == null)
            inflater = getLayoutInflater();
        // Inflated without a parent so the view can be added to lyPreciosEspecificos later, and
        // removed and added again.
        layoutTextViewPrecioEspecifico = inflater.inflate(R.layout.precio_especifico_unico_ficha_producto, null);
        txtViewPrecioEspecificoUnico = layoutTextViewPrecioEspecifico.findViewById(R.id.txtViewPrecioEspecificoUnico);

        //Applicar color3 al TextView precio especifico unico
        txtViewPrecioEspecificoUnico.setTextColor(Color.parseColor(sharedPreferences.getString("color3", "")));
    }

    private void modificarVistaPreciosEspecificosMultiples() {
        if (inflater == null)
            inflater = getLayoutInflater();

        layoutBotonPreciosEspecificos = inflater.inflate(R.layout.button_precios_especificos_ficha_producto, null);
        View layout = inflater.inflate(R.layout.listado_precios_especificos_ficha_producto, null);

        //Crear alertDialog con listado de precios
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setView(layout);
        alertDialogPreciosEspecificos = alertDialogBuilder.create();
        // The dialog window is transparent, so only the inflated layout's own background shows.
        alertDialogPreciosEspecificos.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //Configurar click button Precios
        FancyButton btPreciosEspecificos = layoutBotonPreciosEspecificos.findViewById(R.id.btPreciosEspecificos);
        btPreciosEspecificos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Mostrar AlertDialog con los precios especificos
                alertDialogPreciosEspecificos.show();
            }
        });

        //Preparar RecyclerView con listado de precios especificos
        RecyclerView recyclerViewPreciosEspecificos = layout.findViewById(R.id.recyclerViewPreciosEspecificos);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewPreciosEspecificos.setLayoutManager(linearLayoutManager);
        // The adapter starts with the whole product. mostrarMultiplesPreciosEspecificos later
        // replaces its list with the useful prices of the current combination.
        preciosEspecificosAdapter = new PreciosEspecificosAdapter(this, producto);
        recyclerViewPreciosEspecificos.setAdapter(preciosEspecificosAdapter);
        recyclerViewPreciosEspecificos.addItemDecoration(new DividerItemDecoration(recyclerViewPreciosEspecificos.getContext(),
                linearLayoutManager.getOrientation()));

        //Configurar el alertDialog de precios especificos
        //Configurar click boton de cerrar
        ImageView icClosePreciosEspecificos = layout.findViewById(R.id.icClosePreciosEspecificos);
        icClosePreciosEspecificos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Ocultar AlertDialog con los precios especificos
                alertDialogPreciosEspecificos.dismiss();
            }
        });
    }
    //endregion

    private void inicializarCarrito() {
        // The helper updates tvContadorCart, so it needs that view from buscarViews.
        carritoHelper = new CarritoHelper(this, sharedPreferences, tvContadorCart);
    }

    private void gestionarEventos() {
        manejarEventoClickLogoToolbar();
        manejarEventoClickCarritoToolbar();
        manejarEventoClickBusquedaToolbar();
        manejarEventoClickFlechaNavegarAtras();
        registrarEventoCambioUnidadesProducto();
        registrarEventoItemSelectedSpinnerAtributonUno();
        registrarEventoItemSelectedSpinnerAtributonDos();
        registrarEventoClickDecrementoUnidades();
        registrarEventoClickIncrementoUnidades();
        registrarEventoBtAnadirCarrito();
    }

    private void configurarEstiloBotonesCantidad() {
        // Both quantity buttons are tinted with colorSecundario.
        int colorSecundario = Common.getColorSecundario(this, sharedPreferences);
        ivDecrementoUnidadesProducto.setColorFilter(colorSecundario);
        ivIncrementoUnidadesProducto.setColorFilter(colorSecundario);
    }

    private void manejarEventoClickLogoToolbar() {
        logoToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FichaProductoActivity.this, HomeActivity.class);
                startActivity(intent);
                // The home screen opens and this screen is finished, so it is not left on the back
                // stack.
                finish();
            }
        });
    }

    private void manejarEventoClickCarritoToolbar() {
        ivCarritoToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carritoHelper.ocultarToasts();

                if(Common.lineasCarrito.size() > 0) {
                    Intent i = new Intent(FichaProductoActivity.this, CarritoCompraActivity.class);
                    // CLEAR_TOP brings back an existing cart screen and drops screens above it,
                    // instead of stacking a second one.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    FichaProductoActivity.this.startActivity(i);
                }
                else {
                    Toast toastMessage = Toast.makeText(FichaProductoActivity.this,
                            getString(R.string.carrito_sin_productos, PedidoHelper.getNomenclaturaPedido(FichaProductoActivity.this, sharedPreferences)), Toast.LENGTH_SHORT);
                    // The toast is raised 200 px above the bottom so it is not drawn over the
                    // bottom of the screen.
                    toastMessage.setGravity(Gravity.BOTTOM, 0, 200);
                    toastMessage.show();
                }
            }
        });
    }

    private void manejarEventoClickBusquedaToolbar() {
        layoutBusquedaProductos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FichaProductoActivity.this, BusquedaProductosActivity.class);
                startActivity(intent);
            }
        });
    }

    private void manejarEventoClickFlechaNavegarAtras() {
        flechaNavegacionAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FichaProductoActivity.this.onBackPressed();
            }
        });
    }

    private void registrarEventoCambioUnidadesProducto() {
        //region CAMBIO UNIDADES
        etUnidadesProductoAnadirACarrito.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.i("A", String.valueOf(start));
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editText) {
                if(!editText.toString().equals(""))
                {
                    // Every non-empty change, including the setText calls made by the +/- buttons
                    // and mostrarNumUnidadesCantidadMinima, reaches this point and re-prices.
                    int numUnidades = Integer.parseInt(editText.toString());

                    // A typed 0 clears the field. The clear fires this watcher again with "",
                    // which is ignored, so the price stays as it was for the last non-zero
                    // quantity.
                    if(numUnidades == 0)
                        editText.clear();
                    else {
                        //Mostrar precio anterior y descuento para la cantidad introducida a partir del precio especifico aplicado
                        mostrarPrecioAnteriorYDescuento(combinacionElegida, numUnidades);
                        alterarCantidad(numUnidades);
                    }
                }
            }
        });
        //endregion
    }

    private void registrarEventoItemSelectedSpinnerAtributonUno() {
        //region SPINNER ATRIBUTOS COMBINACION (1)
        spinnerAtributoUno.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // valoresAtributosSpinnerDos is null only when the product has a single attribute
                // group. In that case spinner one just gets all combinations as valid.
                if (valoresAtributosSpinnerDos == null)
                    adapterAtributoUno.anadirCombinacionesValidas(producto.getCombinaciones());
                else {
                    // With two groups, spinner two is narrowed to the combinations that contain
                    // the value picked here. The pair is then checked against the value spinner
                    // two currently shows.
                    ValorAtributo atributoSeleccionado = valoresAtributosSpinnerUno.get(position);
                    List<Combinacion> combinacionesConDichoValorAtributo = obtenerCombinacionesConAtributo(atributoSeleccionado);

                    adapterAtributoDos.anadirCombinacionesValidas(combinacionesConDichoValorAtributo);

                    //Comprobar si la combinacion de los atributos es valida
                    ValorAtributo atributoSeleccionadoDos = (ValorAtributo)spinnerAtributoDos.getSelectedItem();
                    // A null result means the pair exists in no combination. Both selected texts
                    // turn red and a toast is shown, but actionComboUno still runs and clears the
                    // selection state.
                    Combinacion combinacionSeleccionada = producto.existeCombinacion(atributoSeleccionado, atributoSeleccionadoDos);

                    //SI NO ES UNA COMBINACION VALIDA, mostrar Toast y poner atributos en rojo
                    if (combinacionSeleccionada == null) {
                        setColorAtributosCombinacionInvalida();

                        Toast toast = Toast.makeText(FichaProductoActivity.this, R.string.combinacion_no_valida, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    //SI es UNA COMBINACION VALIDA, poner atributos en negro
                    else
                        setColorAtributosCombinacionValida();
                }

                actionComboUno(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        //endregion
    }

    private void registrarEventoItemSelectedSpinnerAtributonDos() {
        //region SPINNER ATRIBUTOS COMBINACION (2)
        spinnerAtributoDos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This listener fires only after cargarCombinaciones gave spinner two an adapter,
                // which happens only with two or more groups. valoresAtributosSpinnerDos is
                // therefore set whenever it runs.
                ValorAtributo atributoSeleccionado = valoresAtributosSpinnerDos.get(position);
                List<Combinacion> combinacionesConDichoValorAtributo = obtenerCombinacionesConAtributo(atributoSeleccionado);

                adapterAtributoUno.anadirCombinacionesValidas(combinacionesConDichoValorAtributo);

                //Comprobar si la combinacion de los atributos es valida
                ValorAtributo atributoSeleccionadoUno = (ValorAtributo)spinnerAtributoUno.getSelectedItem();
                Combinacion combinacionSeleccionada = producto.existeCombinacion(atributoSeleccionadoUno, atributoSeleccionado);

                //SI NO ES UNA COMBINACION VALIDA, mostrar Toast y poner atributos en rojo
                if (combinacionSeleccionada == null) {
                    setColorAtributosCombinacionInvalida();

                    Toast toast = Toast.makeText(FichaProductoActivity.this, R.string.combinacion_no_valida, Toast.LENGTH_SHORT);
                    toast.show();
                }
                //SI es UNA COMBINACION VALIDA, poner atributos en negro
                else
                    setColorAtributosCombinacionValida();

                actionComboDos(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //endregion
    }

    /**
     * Matches by value id across every item of every combination. The result lists the
     * combinations in producto order.
     */
    private List<Combinacion> obtenerCombinacionesConAtributo(ValorAtributo atributoSeleccionado) {
        List<Combinacion> combinacionesConDichoValorAtributo = new ArrayList<>();
        //Se buscan todas combinaciones que contienen el atributo seleccionado
        for (Combinacion combi : producto.getCombinaciones()) {
            for (ItemCombinacion item : combi.getItems()) {
                if (item.getValorAtributo().getId() == atributoSeleccionado.getId())
                    combinacionesConDichoValorAtributo.add(combi);
            }
        }

        return combinacionesConDichoValorAtributo;
    }

    private void setColorAtributosCombinacionInvalida() {
        //Poner mensaje en rojo de combinacion inválida
        TextView atributoPrimeroView = (TextView) spinnerAtributoUno.getSelectedView();
        atributoPrimeroView.setTextColor(ContextCompat.getColor(FichaProductoActivity.this,
                R.color.atributoInvalidoFichaProducto));
        TextView atributoSegundoView = (TextView) spinnerAtributoDos.getSelectedView();
        atributoSegundoView.setTextColor(ContextCompat.getColor(FichaProductoActivity.this,
                R.color.atributoInvalidoFichaProducto));
    }

    private void setColorAtributosCombinacionValida() {
        //Poner mensaje en color negro de combinacion válida
        TextView atributoPrimeroView = (TextView) spinnerAtributoUno.getSelectedView();
        atributoPrimeroView.setTextColor(ContextCompat.getColor(FichaProductoActivity.this,
                R.color.black));
        TextView atributoSegundoView = (TextView) spinnerAtributoDos.getSelectedView();
        atributoSegundoView.setTextColor(ContextCompat.getColor(FichaProductoActivity.this,
                R.color.black));
    }

    private void registrarEventoClickDecrementoUnidades() {
        //region DECREMENTO UNIDADES
        ivDecrementoUnidadesProducto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carritoHelper.ocultarToasts();
                int cantidadMinima = producto.getNumUnidadesCantidadMinima(combinacionElegida);

                if (etUnidadesProductoAnadirACarrito.getText().toString().equals("")) {
                    carritoHelper.mostrarToastCantidadVaciaProducto();
                    etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                } else {
                    // Decrement rules. Example without multiples, minimum 6: 10 becomes 9, 7
                    // becomes 6, and a typed 4 jumps up to 6 with a toast. At exactly 6, the step
                    // to 5 matches no branch and the field stays at 6. With multiples on, the step
                    // is the minimum, so 18 becomes 12.
                    int cantidadInicial = Integer.parseInt(etUnidadesProductoAnadirACarrito.getText().toString());
                    int cantidadActual;

                    //SI los múltiplos están activos, decrementar en la cantidad mínima del producto
                    if (sharedPreferences.getBoolean("multiplosUnidadesDeProductos", false)) {
                        cantidadActual = Integer.parseInt(etUnidadesProductoAnadirACarrito.getText().toString()) - cantidadMinima;
                    } else {
                        //En caso contrario, decrementar en una unidad
                        cantidadActual = Integer.parseInt(etUnidadesProductoAnadirACarrito.getText().toString()) - 1;
                    }

                    //SI el valor inicial es distinto al mínimo y al decrementar disminuimos la cantidad del valor mínimo
                    if (cantidadInicial != cantidadMinima && cantidadActual < cantidadMinima) {
                        // Only applies when the field did not already hold the minimum, so a click
                        // at the minimum does not show the minimum-quantity toast.
                        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                        carritoHelper.mostrarToastCantidadMinimaProducto(cantidadMinima);

                    } else if (sharedPreferences.getBoolean("multiplosUnidadesDeProductos", false) &&
                            !Common.esMultiplo(cantidadActual, cantidadMinima)) {
                        //En caso de estar activa la configuración de multiplos unidades productos
                        //SI el decrementar la cantidad actual y este NO es multiplo de la cantidad mínima, entonces mostrar toast
                        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                        carritoHelper.mostrarToastCantidadNoMultiplo(cantidadMinima);
                    } else if (cantidadActual >= cantidadMinima) {
                        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadActual));
                        alterarCantidad(cantidadActual);
                    }
                }
            }
        });
        //endregion
    }

    private void registrarEventoClickIncrementoUnidades() {
        //region INCREMENTO UNIDADES
        ivIncrementoUnidadesProducto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carritoHelper.ocultarToasts();
                int cantidadMinima = producto.getNumUnidadesCantidadMinima(combinacionElegida);
                int cantidadActual;
                boolean esValido;

                if (etUnidadesProductoAnadirACarrito.getText().toString().equals("")) {
                    carritoHelper.mostrarToastCantidadVaciaProducto();
                    etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                } else {
                    // Increment rules. Example without multiples, minimum 6: a typed 3 becomes 4,
                    // which is still below 6, so the field is set to 6 with a toast. 6 becomes 7.
                    // With multiples on, 12 becomes 18, and a result that Common.esMultiplo
                    // rejects resets the field to the minimum.
                    int cantidadInicial = Integer.parseInt(etUnidadesProductoAnadirACarrito.getText().toString());
                    //SI los múltiplos están activos, incrementar en la cantidad mínima del producto
                    if (sharedPreferences.getBoolean("multiplosUnidadesDeProductos", false)) {
                        cantidadActual = cantidadInicial + cantidadMinima;
                    } else {
                        //En caso contrario, incrementar en una unidad
                        cantidadActual = cantidadInicial + 1;
                    }

                    //SI el valor inicial es menor al mínimo y al incrementar sigue siendo menor, se estable el mínimo
                    if (cantidadActual < cantidadMinima) {
                        carritoHelper.mostrarToastCantidadMinimaProducto(cantidadMinima);
                        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                        esValido = false;
                    }
                    //En caso de estar activa la configuración de multiplos unidades productos
                    //SI al incrementar la cantidad actual esta NO es multiplo de la cantidad mínima, entonces mostrar toast
                    else if (sharedPreferences.getBoolean("multiplosUnidadesDeProductos", false) && cantidadActual > cantidadMinima
                            && !Common.esMultiplo(cantidadActual, cantidadMinima)) {
                        carritoHelper.mostrarToastCantidadNoMultiplo(cantidadMinima);
                        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                        esValido = false;
                    } else
                        esValido = true;

                    // Writing the field already re-prices through the watcher. alterarCantidad
                    // then runs again with the same quantity.
                    if(esValido) {
                        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadActual));
                        alterarCantidad(cantidadActual);
                    }
                }
            }
        });
        //endregion
    }

    private void registrarEventoBtAnadirCarrito() {
        //region BOTON ANADIR CARRITO
        btAnadirCarrito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on every click, before any check. anadirACarrito later receives only the
                // quantity, so the helper works with the product, valPrecioPro and
                // combinacionElegida handed over here.
                carritoHelper.anadirDatosProducto(producto, valPrecioPro, producto.getCombinaciones(), combinacionElegida);
                int cantidadMinima = producto.getNumUnidadesCantidadMinima(combinacionElegida);

                if (etUnidadesProductoAnadirACarrito.getText().toString().equals("")) {
                    carritoHelper.mostrarToastCantidadVaciaProducto();
                    etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                } else {
                    // With multiples on, the typed quantity must pass Common.esMultiplo against
                    // the minimum. Otherwise the field is reset to the minimum and nothing is
                    // added.
                    int cantidad = Integer.parseInt(etUnidadesProductoAnadirACarrito.getText().toString());

                    //SI los múltiplos están activos, comprobar que la cantidad anadida es multiplo de la cantidad mínima del producto
                    if (sharedPreferences.getBoolean("multiplosUnidadesDeProductos", false) && !Common.esMultiplo(cantidad, cantidadMinima)) {
                        carritoHelper.mostrarToastCantidadNoMultiplo(cantidadMinima);
                        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
                    }
                    else if (carritoHelper.sePuedeAnadirACarrito(cantidad, cantidadMinima)) {
                        // The animations run only after carritoHelper.sePuedeAnadirACarrito
                        // accepted the quantity.
                        carritoHelper.anadirACarrito(cantidad);

                        //Animación icono carrito compra
                        //Animación de la cantidad de productos anadida
                        AnimacionesHelper animacionesHelper = new AnimacionesHelper();
                        animacionesHelper.animarViewCarritoCompra(ivCarritoToolbar, FichaProductoActivity.this);
                        animacionesHelper.animarTextoCantidadProducto(etUnidadesProductoAnadirACarrito);
                    }
                }
            }
        });
        //endregion
    }

    private void obtenerImagenesProducto() {
        // Image URLs are fetched only when none came with the product.
        if (producto.getUrlsImagenes().size() == 0)
            producto.obtenerURLsImagenesProducto(FichaProductoActivity.this);
    }

    private void obtenerDatosProducto() {
        //SI no es necesario obtener las características del producto directamente empezar a obtener el stock del producto
        if (!esNecesarioObtenerCaracteristicasProducto())
            comprobarObtenerStockProducto();
        else {
            // The third argument is passed as a fixed "0". The customer's language and group ids
            // come from Common.clienteSeleccionado, and the shop id is added for multistore URLs.
            String urlPeticionCaracteristicas =
                    BuilderUrlsProductosPrestahop.construirURLObtenerProductoPorId(
                            producto.getId(), //idProducto
                            sharedPreferences.getString("idCountryDefault", ""), //idPais
                            "0",
                            Common.clienteSeleccionado.getIdIdioma(), //idIdioma
                            Common.clienteSeleccionado.getIdsGrupos(),
                            ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sharedPreferences)); //Identificador de una tienda Prestashop para una URL de una tienda Prestashop multitienda
            Ion.with(FichaProductoActivity.this)
                    .load(urlPeticionCaracteristicas)
                    .basicAuthentication(Common.apiKey, Common.apiKey)
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // A failed request or any status other than 200 shows the error toast,
                            // and the stock and limits are still checked, so the product is shown
                            // without features.
                            if (result == null || result.getHeaders().code() != 200) {
                                mostrarErrorObtencionCaracteristicasProducto();
                                comprobarObtenerStockProducto();
                            } else {
                                InputStream inputStream = null;

                                try {
                                    //Instanciar el lector de XML
                                    inputStream = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));
                                    //Parsear el XML
                                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                    //No expandir las referencias a entidades del XML recibido
                                    dbFactory.setExpandEntityReferences(false);
                                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                    Document doc = dBuilder.parse(inputStream);

                                    // Every <product_feature> element is read from the response.
                                    // With none, the table stays hidden and only the stock check
                                    // below runs.
                                    NodeList product_features_store = doc.getElementsByTagName("product_feature");
                                    if (product_features_store.getLength() > 0) {
                                        // Feature id → value ids. A HashMap does not keep response
                                        // order, so rows may come out in any order.
                                        Map<Integer, ArrayList<Integer>> mapCaracteristicas = new HashMap<>();
                                        ArrayList<Integer> listaValoresCaracteristicas = new ArrayList<>();

                                        //Recorrer todas las características del producto
                                        for (int i = 0; i < product_features_store.getLength(); i++) {
                                            // Each feature needs an "id" and an "id_feature_value"
                                            // child with an integer text. Surrounding whitespace
                                            // is trimmed before parsing.
                                            Element productFeatureElement = (Element) product_features_store.item(i);
                                            //Obtener idFeatureProducto
                                            int idFeatureProducto = Integer.parseInt(productFeatureElement.getElementsByTagName("id")
                                                    .item(0).getTextContent().trim());
                                            // Obtener idFeatureValue
                                            int idFeatureValue = Integer.parseInt(productFeatureElement.getElementsByTagName("id_feature_value")
                                                    .item(0).getTextContent().trim());

                                            //SI el id de la característica del producto NO es un id oculto lo procesamos
                                            if (!Common.idsCaracteristicasProductoOcultas.contains(idFeatureProducto)) {
                                                //SI ya existe el idFeatureProducto en el map, añadir el idFeatureValue
                                                if (mapCaracteristicas.containsKey(idFeatureProducto)) {
                                                    // The working list is reused for every element and
                                                    // cleared at the end of each pass, so the map must
                                                    // always get a clone. Without the clone, the stored
                                                    // list would be the one that gets cleared and the
                                                    // row would come out empty. Example: feature 5 with
                                                    // values 10 and 11. The first pass stores [10]. The
                                                    // second pass takes that stored [10], appends 11,
                                                    // stores a clone [10, 11], then clears the old list.
                                                    listaValoresCaracteristicas = mapCaracteristicas.get(idFeatureProducto);
                                                    listaValoresCaracteristicas.add(idFeatureValue);

                                                    //IMPORTANTE clonar el listado en el map, para que se mantengan todos los valores
                                                    //(En el caso de que un mismo id de producto tenga más de un idFeatureValue)
                                                    mapCaracteristicas.put(idFeatureProducto, (ArrayList<Integer>) listaValoresCaracteristicas.clone());
                                                } else {
                                                    // Here the working list is always empty, because the
                                                    // previous pass cleared it. The map gets a one-value
                                                    // clone, so each list in the map has at least one
                                                    // value.
                                                    listaValoresCaracteristicas.add(idFeatureValue);
                                                    mapCaracteristicas.put(idFeatureProducto, (ArrayList<Integer>) listaValoresCaracteristicas.clone());
                                                }

                                                //IMPORTANTE limpiar el listado para la siguiente iteración
                                                listaValoresCaracteristicas.clear();
                                            }
                                        }

                                        //Mostrar las características del producto
                                        mostrarCaracteristicasProducto(mapCaracteristicas);
                                    }
                                } catch (SAXException | IOException |
                                        ParserConfigurationException ex) {
                                    //Mostrar error
                                    mostrarErrorObtencionCaracteristicasProducto();
                                    //Informar incidencia
                                    FirebaseCrashlytics.getInstance().recordException(ex);
                                } finally {
                                    //Obtener el stock y los límites de cantidades del producto para mostrar su información
                                    comprobarObtenerStockProducto();

                                    // The stock and limits check runs in finally, so a parse
                                    // failure still leads to cargarCombinaciones and the product
                                    // is shown without features.
                                    try {
                                        if(inputStream != null)
                                            inputStream.close();
                                    } catch (IOException ioException) {
                                        //Mostrar error
                                        mostrarErrorObtencionCaracteristicasProducto();
                                        //Informar incidencia
                                        FirebaseCrashlytics.getInstance().recordException(ioException);
                                    }
                                }
                            }
                        }
                    });
        }
    }

    /**
     * The request is needed only when the global feature names and value names are both loaded and
     * not every feature id is hidden. Example: 5 features and 5 hidden ids mean no request. Equal
     * counts are taken as all hidden.
     */
    private boolean esNecesarioObtenerCaracteristicasProducto() {
        //Condiciones:
        //- SI la lista de las características globales del producto se ha obtenido de Prestashop
        //- SI la lista de los valores de las características globales del producto se ha obtenido de Prestashop
        //- SI no todas las características de producto en Prestashop son "ocultas"
        return Common.caracteristicasProductosEnPrestashop.size() != 0 &&
                Common.valoresCaracteristicasProductosEnPrestashop.size() != 0 &&
                Common.caracteristicasProductosEnPrestashop.keySet().size() != Common.idsCaracteristicasProductoOcultas.size();
    }

    private void mostrarErrorObtencionCaracteristicasProducto() {
        Toast.makeText(FichaProductoActivity.this, R.string.error_obtencion_caracteristicas_producto, Toast.LENGTH_LONG).show();
    }

    /**
     * Appends rows to the table and makes the features title visible. Each row shows the feature
     * name, then every value name, one per line.
     */
    private void mostrarCaracteristicasProducto(Map<Integer, ArrayList<Integer>> mapCaracteristicas) {
        //SI se van a mostrar las características del producto
        tvTituloCaracteristicasProducto.setVisibility(View.VISIBLE);

        ArrayList<Integer> listaValoresAMostrar = new ArrayList<>();
        // Used to shade alternating rows. Rows 0, 2, 4… get the even-row color, so the first row
        // is shaded.
        int cont = 0;

        //Recorrer todas las características del producto
        for(Map.Entry<Integer, ArrayList<Integer>> entry : mapCaracteristicas.entrySet()) {
            //Crear nueva fila tabla de características
            TableRow fila = new TableRow(this);
            fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            // 4 dp of padding on each side, converted to pixels for this screen's density.
            fila.setPadding(Common.convertirDpAPx(4, this), Common.convertirDpAPx(4, this),
                    Common.convertirDpAPx(4, this), Common.convertirDpAPx(4, this));

            //Añadir la fila a la tabla
            lyTablaCaracteristicasProducto.addView(fila);

            //Aplicar color de fondo a las filas pares
            if (cont % 2 == 0)
                fila.setBackgroundColor(ContextCompat.getColor(this, R.color.filaParTablaCaracteristicasProducto));

            //Incremento el contador
            cont++;

            //Obtener el valor idFeatureGLOBAL del map
            int idFeatureProducto = entry.getKey();
            //Obtener la lista de valores con este idFeatureGLOBAL
            listaValoresAMostrar = entry.getValue();

            //Crear celdas
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);

            //Crear celda de característica
            TextView tvCaracteristica = new TextView(this);
            tvCaracteristica.setLayoutParams(params);
            tvCaracteristica.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvCaracteristica.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_semibold));
            tvCaracteristica.setText(Common.caracteristicasProductosEnPrestashop.get(idFeatureProducto)); //Obtener nombre de la característica

            //Añadir celda de caracteristica a la fila
            fila.addView(tvCaracteristica);

            //Crear celda de valor de la característica
            TextView tvValorCaracteristica = new TextView(this);
            tvValorCaracteristica.setLayoutParams(params);
            tvValorCaracteristica.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tvValorCaracteristica.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat));
            String valorCaracteristica = "";

            //Obtener los nombres de todos los valores de la característica del producto
            for(int idFeatureValue : listaValoresAMostrar) {
                // Each value name is followed by "\n", and the trailing one is cut after the loop.
                // This is valid because every list in the map holds at least one id. Example: ids
                // for "Red" and "Blue" give "Red\nBlue\n", which is shown as "Red\nBlue".
                valorCaracteristica += (
                        Common.valoresCaracteristicasProductosEnPrestashop.get(idFeatureValue) + "\n");
            }

            //Quitar el ultimo salto de linea
            valorCaracteristica = valorCaracteristica.substring(0, valorCaracteristica.length() - 1);

            //Poner el texto compuesto (uno o varios valores para la misma característica)
            tvValorCaracteristica.setText(valorCaracteristica);

            //Añadir celda de caracteristica a la fila
            fila.addView(tvValorCaracteristica);
        }
    }

    private void comprobarObtenerStockProducto() {
        // Both paths end in the quantity-limits request and cargarCombinaciones. When stock is to
        // be shown, stock is fetched first and the limits only after it succeeds.
        if (ProductoUtils.esNecesarioMostrarStockProducto(sharedPreferences))
            obtenerStockProducto(producto);
        else
            ProductoRepository.obtenerLimitesCantidadProducto(producto.getId(), FichaProductoActivity.this, new IProcesableLimitesCantidadesProducto() {
                @Override
                public void callbackLimitesCantidadesProducto(List<CondicionesLimitesCantidades> condiciones) {
                    producto.buscarLimiteCantidadesProducto(condiciones, FichaProductoActivity.this);
                    cargarCombinaciones();
                }
            });
    }

    private void obtenerStockProducto(Producto producto) {
        // Stock is requested for this single product.
        ProductoRepository.obtenerStockProductos(this, Collections.singletonList(producto), new IStockProductoCallback() {
            @Override
            public void procesarResultadoOKStock() {
                ProductoRepository.obtenerLimitesCantidadProducto(producto.getId(),
                        FichaProductoActivity.this, new IProcesableLimitesCantidadesProducto() {
                            @Override
                            public void callbackLimitesCantidadesProducto(List<CondicionesLimitesCantidades> condiciones) {
                                producto.buscarLimiteCantidadesProducto(condiciones, FichaProductoActivity.this);
                                cargarCombinaciones();
                            }
                        });
            }

            @Override
            public void procesarResultadoKOStock() {
                DialogUtils.crearAlertDialogGenericoAceptar(FichaProductoActivity.this, getString(R.string.errorObtencionStockProducto),
                        ContextCompat.getColor(FichaProductoActivity.this, R.color.rojo),
                        ContextCompat.getColor(FichaProductoActivity.this, R.color.gray), new IDialogAceptarCallBack() {
                            @Override
                            public void aceptarDialog() {
                                // If stock cannot be loaded, the screen closes once the user
                                // accepts the dialog.
                                finish();
                            }
                        });
            }
        });
    }

    private void mostrarNumUnidadesCantidadMinima(int cantidadMinima) {
        // setText fires the TextWatcher on the units field. For a value other than 0, that also
        // runs mostrarPrecioAnteriorYDescuento and alterarCantidad. Writing the minimum here
        // therefore re-prices the product for that quantity. Example: a minimum of 6 re-prices as
        // if 6 units were typed.
        etUnidadesProductoAnadirACarrito.setText(String.valueOf(cantidadMinima));
    }

    /**
     * Called with a spinner position, not an attribute id. With no second group, the combination
     * is found from this value alone. With two groups, it is found from both spinners' current
     * values.
     */
    private void actionComboUno(int idAtributo) {
        ValorAtributo atributoSeleccionado = valoresAtributosSpinnerUno.get(idAtributo);

        if (valoresAtributosSpinnerDos == null || valoresAtributosSpinnerDos.size() == 0) {
            combinacionElegida = producto.existeCombinacion(atributoSeleccionado, null);

            if (haySeleccionadaCombinacionValida()) {
                combinacionElegida.setNombre(atributoSeleccionado.getValor());
                combinacionElegida.addItemSelected(new ItemCombinacion(atributoSeleccionado.getGrupoAtributo(), atributoSeleccionado));
            }

        } else {
            ValorAtributo atributoSeleccionadoDos = (ValorAtributo) spinnerAtributoDos.getSelectedItem();
            combinacionElegida = producto.existeCombinacion(atributoSeleccionado, atributoSeleccionadoDos);

            if (haySeleccionadaCombinacionValida()) {
                // Display name joins both values. Example: "Red" and "XL" give "Red - XL".
                combinacionElegida.setNombre(atributoSeleccionado.getValor() + " - " + atributoSeleccionadoDos.getValor());
                combinacionElegida.addItemSelected(new ItemCombinacion(atributoSeleccionado.getGrupoAtributo(), atributoSeleccionado));
                combinacionElegida.addItemSelected(new ItemCombinacion(atributoSeleccionadoDos.getGrupoAtributo(), atributoSeleccionadoDos));
            }
        }

        // A null combinacionElegida means the two values form no combination. The reference is
        // then blanked and the specific-price area is emptied and hidden.
        if (haySeleccionadaCombinacionValida()) {
            if(ParametrosTiendaEnMiddleware.seDebeMostrarReferencia(sharedPreferences)) {
                if (!combinacionElegida.getReferencia().equals(""))
                    tvReferenciaProducto.setText(String.format("Cod: %s", combinacionElegida.getReferencia()));
                else
                    tvReferenciaProducto.setText("");
            }

            //Mostrar el/los precio(s) especifico(s) del producto para la combinacion seleccionada
            mostrarPreciosEspecificosDeCombinacion(combinacionElegida);

            //Actualizar parametros a mostrar en IU
            actionCombo(combinacionElegida);
        } else {
            tvReferenciaProducto.setText("");

            //Ocultar area contenedora de todos los precios especificos
            if(lyPreciosEspecificos != null) {
                lyPreciosEspecificos.removeAllViews();
                lyPreciosEspecificos.setVisibility(View.GONE);
            }
        }

        // Stock and the minimum units are refreshed in both cases. getNumUnidadesCantidadMinima is
        // given a null combination when the pair is invalid.
        mostrarStockProducto();
        mostrarNumUnidadesCantidadMinima(producto.getNumUnidadesCantidadMinima(combinacionElegida));
    }

    private void actionComboDos(int idAtributo) {
        ValorAtributo atributoSeleccionado = valoresAtributosSpinnerDos.get(idAtributo);

        // Mirrors actionComboUno, starting from the second spinner's value. The combination's name
        // is not changed here.
        if (valoresAtributosSpinnerUno == null || valoresAtributosSpinnerUno.size() == 0) {
            combinacionElegida = producto.existeCombinacion(atributoSeleccionado, null);
            if (haySeleccionadaCombinacionValida())
                combinacionElegida.addItemSelected(new ItemCombinacion(atributoSeleccionado.getGrupoAtributo(), atributoSeleccionado));

        } else {
            ValorAtributo atributoSeleccionadoUno = (ValorAtributo) spinnerAtributoUno.getSelectedItem();
            combinacionElegida = producto.existeCombinacion(atributoSeleccionado, atributoSeleccionadoUno);

            if (haySeleccionadaCombinacionValida()) {
                combinacionElegida.addItemSelected(new ItemCombinacion(atributoSeleccionado.getGrupoAtributo(), atributoSeleccionado));
                combinacionElegida.addItemSelected(new ItemCombinacion(atributoSeleccionadoUno.getGrupoAtributo(), atributoSeleccionadoUno));
            }
        }

        if (haySeleccionadaCombinacionValida()) {
            if(ParametrosTiendaEnMiddleware.seDebeMostrarReferencia(sharedPreferences)) {
                if (!combinacionElegida.getReferencia().equals(""))
                    tvReferenciaProducto.setText(String.format("Cod: %s", combinacionElegida.getReferencia()));
                else
                    tvReferenciaProducto.setText("");
            }

            //Mostrar el/los precio(s) especifico(s) del producto para la combinacion seleccionada
            mostrarPreciosEspecificosDeCombinacion(combinacionElegida);

            //Actualizar parametros a mostrar en IU
            actionCombo(combinacionElegida);
        } else {
            tvReferenciaProducto.setText("");

            //Ocultar area contenedora de todos los precios especificos
            if(lyPreciosEspecificos != null) {
                lyPreciosEspecificos.removeAllViews();
                lyPreciosEspecificos.setVisibility(View.GONE);
            }
        }

        mostrarStockProducto();
        mostrarNumUnidadesCantidadMinima(producto.getNumUnidadesCantidadMinima(combinacionElegida));
    }

    /**
     * Actualizar el precio a mostrar cuando se ha seleccionado una combinacion valida
     * @param combinacionSeleccionada Combinacion seleccionada
     */
    private void actionCombo(Combinacion combinacionSeleccionada) {
        // The combination price replaces the display only when the product itself has price 0 and
        // no specific price. Otherwise the product price set by actualizarPrecio stands.
        if (producto.getPrecio() == 0.0f && !producto.isTienePrecioEspecifico()) {
            mostrarPrecioProducto(combinacionElegida.getPrecio());
            valPrecioPro = combinacionElegida.getPrecio();
        }

        // The price is recalculated for the quantity that producto.cantidadByCombi gives for this
        // combination.
        int cantidad = producto.cantidadByCombi(combinacionSeleccionada);
        alterarCantidad(cantidad);
    }

    /**
     * Valid means the spinner values matched an existing combination.
     */
    private boolean haySeleccionadaCombinacionValida() {
        return combinacionElegida != null;
    }

    /**
     * Mostrar el precio anterior del producto y el descuento aplicado
     * Si hay algún precio específico aplicado en función de la cantidad introducida
     * @param combinacion Combinación seleccionada
     * @param cantidad Cantidad introducida
     */
    private void mostrarPrecioAnteriorYDescuento(Combinacion combinacion, int cantidad) {
        //Se comprueba que la combinación seleccionada es no nulo y que el producto tenga combinaciones.
        //Es necesario comprobar que la combinación no sea nula, dado que si no se selecciona ningún atributo de las combinaciones,
        //el valor del atributo es nulo
        //El sistema es válido, si el producto no tiene combinaciones
        if(combinacion == null && producto.getCombinaciones().size() > 0) {
            // With combinations present but none selected, there is nothing to look up, so both
            // labels are hidden. A product without combinations goes on to the lookup with a null
            // combination.
            tvDescuento.setVisibility(View.GONE);
            tvPrecioAnterior.setVisibility(View.GONE);
        } else {
            // For a percentage discount, getDescuento() is a fraction, shown rounded times 100.
            // Example: 0.15 is shown as "15%". An amount discount is shown as money, using the
            // product's VAT.
            PrecioEspecifico precioEspecificoAplicado = producto.buscarPrecioEspecificoAplicado(combinacion, cantidad);

            //SI el producto tiene un precio especifico aplicado
            if (precioEspecificoAplicado != null) {
                //SI el precio específico tiene precio base, se usa para calcular el descuento
                //En caso contrario, si la combinación tiene precio, se usa el precio de la combinación
                //En caso contrario, el precio base para calcular el descuento es el precio base del producto
                float precioBaseCalcularDescuento;
                // Base price for the struck-through "before" price. The specific price's own base
                // is used first, then the combination's price if above 0, then the product's base
                // price.
                if (precioEspecificoAplicado.getPrecioBase() > 0.0f)
                    precioBaseCalcularDescuento = (float)precioEspecificoAplicado.getPrecioBase();
                else if (combinacion != null && combinacion.getPrecio() > 0.0f)
                    precioBaseCalcularDescuento = combinacion.getPrecio();
                else
                    precioBaseCalcularDescuento = producto.getPrecioBase();

                //SI el precio especifico tiene descuento lo mostramos
                if (precioEspecificoAplicado.getDescuento() > 0f) {
                    //Mostrar el precio anterior = precio al cual se le aplica el descuento + encima del precio actual del producto
                    tvPrecioAnterior.setText(Common.getFormattedMoneyValue(producto.getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado,
                            precioBaseCalcularDescuento), 2));
                    // The old price is struck through and drawn in color5. Labels and the
                    // specific-price area are shown only when the applied price has a discount
                    // above 0.
                    tvPrecioAnterior.setPaintFlags(tvPrecioAnterior.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tvPrecioAnterior.setTextColor(Color.parseColor(sharedPreferences.getString("color5", "")));

                    //Mostrar el descuento aplicado en función del tipo de precio específico
                    if (precioEspecificoAplicado.getTipoDescuento() == PrecioEspecifico.TipoDescuento.PORCENTAJE) {
                        //Mostrar el porcentaje de descuento aplicado correspondiente al precio especifico aplicado
                        tvDescuento.setText(getString(R.string.descuento_aplicado_ficha_producto, String.format("%s%%", Math.round(
                                precioEspecificoAplicado.getDescuento() * 100))));
                    } else if(precioEspecificoAplicado.getTipoDescuento() == PrecioEspecifico.TipoDescuento.IMPORTE) {
                        //Mostrar el importe de descuento aplicado correspondiente al precio especifico aplicado
                        tvDescuento.setText(getString(R.string.descuento_aplicado_ficha_producto, Common.getFormattedMoneyValue(
                                precioEspecificoAplicado.obtenerImporteDescuentoAMostrarSegunTipoImpuestos(producto.getIva()), 2)));
                    }

                    //Poner descuento en el color3
                    int colorDescuento = Color.parseColor(sharedPreferences.getString("color3", ""));
                    tvDescuento.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sharedPreferences.getString("color3", ""))));
                    tvDescuento.setTextColor(Common.getColorContraste(colorDescuento, this));

                    lyPreciosEspecificos.setVisibility(View.VISIBLE);
                    tvDescuento.setVisibility(View.VISIBLE);
                    tvPrecioAnterior.setVisibility(View.VISIBLE);
                } else {
                    lyPreciosEspecificos.setVisibility(View.GONE);
                    tvDescuento.setVisibility(View.GONE);
                    tvPrecioAnterior.setVisibility(View.GONE);
                }
            } else {
                tvDescuento.setVisibility(View.GONE);
                tvPrecioAnterior.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Specific prices are looked up by combination id. A missing list, or one with no discount
     * above 0, empties and hides the area. One useful price is shown as text, and several are
     * shown behind a button.
     */
    private void mostrarPreciosEspecificosDeCombinacion(Combinacion combinacion) {
        //SI NO se muestran los precios especificos de la tienda NO mostrar el precio especifico único
        if(!sharedPreferences.getBoolean("mostrarPreciosEspecificosEnFichaProducto", false))
            return;

        //SI el Map de precios especificos por combinación no es nulo
        if(producto.getPreciosEspecificosPorCombinacion() != null) {
            //Obtener la lista de precios especificos de la combinación seleccionada
            List<PrecioEspecifico> preciosEspecificos = producto.getPreciosEspecificosPorCombinacion().get(combinacion.getId());

            //SI NO hay precios específicos para la combinación elegida, ocultar el area contenedora de todos los precios especificos
            if (preciosEspecificos == null) {
                // No list for this combination id means no specific price for it.
                lyPreciosEspecificos.removeAllViews();
                lyPreciosEspecificos.setVisibility(View.GONE);
            }
            else {
                //Eliminar precios especificos en los que su descuento es cero (no son útiles)
                List<PrecioEspecifico> preciosEspecificosUtiles = eliminarPreciosEspecificoConDtoCero(preciosEspecificos);

                //Modificar vista del area contendor precios especificos
                //SI NO hay precios especificos útiles (que apliquen descuento)
                if(preciosEspecificosUtiles.size() == 0) {
                    //Ocultar area contenedora de todos los precios especificos
                    lyPreciosEspecificos.removeAllViews();
                    lyPreciosEspecificos.setVisibility(View.GONE);
                }
                else if (preciosEspecificosUtiles.size() == 1) {
                    //Mostrar el unico precio especifico útil del producto
                    mostrarPrecioEspecificoUnico(preciosEspecificosUtiles.get(0));
                }
                else if (preciosEspecificosUtiles.size() > 1) {
                    //Mostrar multiples precios especificos útiles del producto para la combinación seleccionada
                    mostrarMultiplesPreciosEspecificos(preciosEspecificosUtiles);
                }
            }
        }
    }

    /**
     * layoutTextViewPrecioEspecifico exists only when construirViewsPreciosEspecificos ran, which
     * happens only when the same preference is true. That is why the method returns early on the
     * flag. An Android view can have only one parent, so the container is emptied before the view
     * is added again.
     */
    private void mostrarPrecioEspecificoUnico(PrecioEspecifico precioEspecifico) {
        //SI NO se muestran los precios especificos de la tienda NO mostrar el precio especifico único
        if(!sharedPreferences.getBoolean("mostrarPreciosEspecificosEnFichaProducto", false))
            return;

        //Eliminar la vista de los botones para mostrar el listado de precios en caso de estar configurada
        lyPreciosEspecificos.removeAllViews();
        lyPreciosEspecificos.setVisibility(View.VISIBLE);

        //Añadir el TextView con el precio especifico unico
        lyPreciosEspecificos.addView(layoutTextViewPrecioEspecifico);

        // Set only by modificarVistaPrecioEspecificoUnico.
        if(txtViewPrecioEspecificoUnico != null) {
            //Se muestra la información específica del precio según su tipo de descuento
            if (precioEspecifico.getTipoDescuento() == PrecioEspecifico.TipoDescuento.PORCENTAJE) {
                // The plural form is chosen by the starting unit count. The arguments are the
                // discount text, then that count. Example: a 0.2 percentage discount from 10 units
                // formats as "20%" with 10.
                txtViewPrecioEspecificoUnico.setText(getResources().getQuantityString(R.plurals.unidadesProducto,
                        precioEspecifico.getCantidadUnidadesDesde(), String.format("%s%%", Math.round(
                                precioEspecifico.getDescuento() * 100)), precioEspecifico.getCantidadUnidadesDesde()));
            } else if (precioEspecifico.getTipoDescuento() == PrecioEspecifico.TipoDescuento.IMPORTE) {
                txtViewPrecioEspecificoUnico.setText(getResources().getQuantityString(R.plurals.unidadesProducto,
                        precioEspecifico.getCantidadUnidadesDesde(), String.format("%s", Common.getFormattedMoneyValue(
                                precioEspecifico.obtenerImporteDescuentoAMostrarSegunTipoImpuestos(producto.getIva()),
                                2)), precioEspecifico.getCantidadUnidadesDesde()));
            }
        }
    }

    /**
     * The sort works in place on the list it receives. Callers pass the new list from
     * eliminarPreciosEspecificoConDtoCero, so the lists held by producto keep their order. The
     * button view is reused, so the container is emptied before re-adding it.
     */
    private void mostrarMultiplesPreciosEspecificos(List<PrecioEspecifico> preciosEspecificos) {
        //SI NO se muestran los precios especificos de la tienda NO mostrar los precios especificos
        if(!sharedPreferences.getBoolean("mostrarPreciosEspecificosEnFichaProducto", false))
            return;

        //Ocultar el precio especifico unico en caso de estar activo
        lyPreciosEspecificos.removeAllViews();
        lyPreciosEspecificos.setVisibility(View.VISIBLE);

        //Añadir el botón
        lyPreciosEspecificos.addView(layoutBotonPreciosEspecificos);

        //Ordenar listado de precios por cantidad minima de unidades de menor a mayor
        Collections.sort(preciosEspecificos, new Comparator<PrecioEspecifico>() {
            @Override
            public int compare(PrecioEspecifico o1, PrecioEspecifico o2) {
                // Orders by getCantidadUnidadesDesde, lowest first. Example: tiers from 10, 5 and
                // 20 units are listed as 5, 10, 20.
                return o1.getCantidadUnidadesDesde() - o2.getCantidadUnidadesDesde();
            }
        });

        //Vaciar y actualizar el RecyclerView con el listado de precios especificos del producto
        preciosEspecificosAdapter.setPreciosEspecificos(preciosEspecificos);
        preciosEspecificosAdapter.notifyDataSetChanged();
    }

    /**
     * Returns a new list and leaves the input as it is. Only a discount strictly above 0 is kept.
     * Example: discounts 0, 0.1 and 5 keep the last two.
     */
    private List<PrecioEspecifico> eliminarPreciosEspecificoConDtoCero(List<PrecioEspecifico> preciosEspecificos) {
        List<PrecioEspecifico> preciosEspecificosUtiles = new ArrayList<>();

        //Recorrer listado de precios especificos para comprobar su descuento
        for (PrecioEspecifico precioEspecifico : preciosEspecificos) {
            //SI el precio especifico tiene un descuento mayor que cero, añadirlo a los precios útiles
            if (precioEspecifico.getDescuento() > 0f)
                preciosEspecificosUtiles.add(precioEspecifico);
        }

        return preciosEspecificosUtiles;
    }

    private void alterarCantidad(int cantidad) {
        // actualizarPrecio must run first. The prices read below are the ones it has just updated
        // for this combination and quantity.
        producto.actualizarPrecio(combinacionElegida, cantidad);

        // The combination's own price is used only when it is above 0 and the product has no
        // specific price. In every other case, including no combination selected, the product
        // price is shown and kept in valPrecioPro.
        if (haySeleccionadaCombinacionValida() && !producto.isTienePrecioEspecifico()) {
            if (combinacionElegida.getPrecio() > 0) {
                mostrarPrecioProducto(combinacionElegida.getPrecio());
                valPrecioPro = combinacionElegida.getPrecio();
            } else {
                mostrarPrecioProducto(producto.getPrecio());
                valPrecioPro = producto.getPrecio();
            }
        }
        else {
            mostrarPrecioProducto(producto.getPrecio());
            valPrecioPro = producto.getPrecio();
        }
    }

    private void mostrarStockProducto() {
        //SI se debe mostrar el stock del producto
        if(ProductoUtils.esNecesarioMostrarStockProducto(sharedPreferences)) {
            // A product with combinations shows stock only for a selected combination. Without
            // combinations, the product's own stock is shown.
            if(producto.getCombinaciones() != null && producto.getCombinaciones().size() > 0) {
                //SI no hay combinación seleccionada no mostrar el stock del producto
                if (combinacionElegida == null)
                    tvStockProducto.setVisibility(View.GONE);
                else {
                    tvStockProducto.setVisibility(View.VISIBLE);

                    // The plural form follows the stock count. Example: 1 and 5 units use
                    // different plural strings.
                    if (combinacionElegida.getStock() > 0) {
                        tvStockProducto.setText(getResources().getQuantityString(R.plurals.conStockDisponibleFichaProducto,
                                combinacionElegida.getStock(), combinacionElegida.getStock()));
                        tvStockProducto.setTextColor(ContextCompat.getColor(this, R.color.conStockDisponibleFichaProducto));
                    } else {
                        tvStockProducto.setText(getString(R.string.sinStockDisponibleFichaProducto));
                        tvStockProducto.setTextColor(ContextCompat.getColor(this, R.color.sinStockDisponibleFichaProducto));
                    }
                }
            }
            //SI el producto no tiene combinaciones, mostrar el stock del producto sin tenerlas en cuenta
            else {
                tvStockProducto.setVisibility(View.VISIBLE);

                if(producto.getStock() > 0) {
                    tvStockProducto.setText(getResources().getQuantityString(R.plurals.conStockDisponibleFichaProducto,
                            producto.getStock(), producto.getStock()));
                    tvStockProducto.setTextColor(ContextCompat.getColor(this, R.color.conStockDisponibleFichaProducto));
                }
                else {
                    tvStockProducto.setText(getString(R.string.sinStockDisponibleFichaProducto));
                    tvStockProducto.setTextColor(ContextCompat.getColor(this, R.color.sinStockDisponibleFichaProducto));
                }
            }
        }
    }

    /**
     * This is reached only from the quantity-limits callback, so stock and limits are already
     * loaded when it runs. It is also the only place that hides the loading view and shows the
     * product layout.
     */
    private void cargarCombinaciones()
    {
        //SI el producto NO tiene combinaciones
        if ((producto.getCombinaciones() == null || producto.getCombinaciones().size() == 0)) {
            //SI el producto tiene algún precio especifico / SI existe en la clave nula su valor es NO nulo (La clave '0' para el precio especifico permite buscarlo)
            if (producto.getPreciosEspecificosPorCombinacion() != null &&
                    producto.getPreciosEspecificosPorCombinacion().containsKey(0)) {
                //Obtener lista de precios especificos de la combinacion en su defecto "Sin combinación - Producto sin combinaciones"
                List<PrecioEspecifico> preciosEspecificos = producto.getPreciosEspecificosPorCombinacion().get(0);

                //Comprobar y mostrar el/los precios especificos si la combinación es valida
                if (preciosEspecificos != null) {
                    //Eliminar precios especificos en los que su descuento es cero (no son útiles)
                    List<PrecioEspecifico> preciosEspecificosUtiles = eliminarPreciosEspecificoConDtoCero(preciosEspecificos);

                    //SI hay más de un precio especifico mostramos el botón con el listado de precios elegible por el usuario
                    if(preciosEspecificosUtiles.size() == 1)
                        mostrarPrecioEspecificoUnico(preciosEspecificosUtiles.get(0));
                    else if(preciosEspecificosUtiles.size() > 1)
                        mostrarMultiplesPreciosEspecificos(preciosEspecificosUtiles);
                }
            }

            //Configurar el número mínimo de unidades para el producto si no tiene combinaciones
            int numUnidadesCantidadMinima = producto.getNumUnidadesCantidadMinima(combinacionElegida);
            // With no combinations, combinacionElegida is null here, so the minimum comes from the
            // product itself.
            mostrarNumUnidadesCantidadMinima(numUnidadesCantidadMinima);
            
            //Mostrar el stock del producto (en cualquier caso)
            mostrarStockProducto();

            //Actualizar el precio según la cantidad mínima de unidades para el producto si no tiene combinaciones
            producto.actualizarPrecio(null, numUnidadesCantidadMinima);
        }

        //Configurar dos atributos de combinacion máximo, por lo que se mostrarán (o no) los Spinners de atributos como corresponda
        if(valoresAtributosPorGrupo.size() == 0)
            lyAbtributoUnoCombinacion.setVisibility(View.GONE);
        else {
            //Configurar el Spinner del primer grupo de atributos
            valoresAtributosSpinnerUno = valoresAtributosPorGrupo.get(valoresAtributosPorGrupo.keySet().toArray()[0]);
            adapterAtributoUno = new AtributosProductoSpinnerArrayAdapter(
                    this, android.R.layout.simple_spinner_item, valoresAtributosSpinnerUno);
            adapterAtributoUno.setDropDownViewResource(R.layout.dropdown_view_spinner_atributo_producto);
            spinnerAtributoUno.setAdapter(adapterAtributoUno);
            tvNombreAtributoUnoCombinacion.setText(String.format("%s:",
                    valoresAtributosSpinnerUno.get(0).getGrupoAtributo().getNombre()));

            //SI el producto tiene más de un grupo de valores de atributos, se debe de mostrar el segundo spinner
            if (valoresAtributosPorGrupo.keySet().size() > 1) {
                // Only the first two keys of valoresAtributosPorGrupo get a spinner, and any
                // further group is never offered. The keys come from a HashMap, so which group
                // lands in spinner one or two follows the map's iteration order, not the order of
                // the combinations.
                lyAtributoDosCombinacion.setVisibility(View.VISIBLE);

                //Configurar el Spinner del segundo grupo de atributos
                valoresAtributosSpinnerDos = valoresAtributosPorGrupo.get(valoresAtributosPorGrupo.keySet().toArray()[1]);
                adapterAtributoDos=new AtributosProductoSpinnerArrayAdapter(
                        this, android.R.layout.simple_spinner_item, valoresAtributosSpinnerDos);
                adapterAtributoDos.setDropDownViewResource(R.layout.dropdown_view_spinner_atributo_producto);
                spinnerAtributoDos.setAdapter(adapterAtributoDos);

                lyAtributoDosCombinacion.setVisibility(View.VISIBLE);
                tvNombreAtributoDosCombinacion.setText(String.format("%s:",
                        valoresAtributosSpinnerDos.get(0).getGrupoAtributo().getNombre()));
            } else
                spinnerAtributoDos.setVisibility(View.GONE);

            //Actualizar la combinación por defecto y sus campos asociados.
            actionComboUno(spinnerAtributoUno.getSelectedItemPosition());
        }

        //Mostrar el slider de imagenes del producto
        mostrarSliderImagenesProducto();

        //Poner color4 al TextView precio del producto
        tvPrecioProducto.setTextColor(Color.parseColor(sharedPreferences.getString("color4", "")));

        //Mostrar el precio del producto
        mostrarPrecioProducto(producto.getPrecio());
        // This runs after actionComboUno. At this point the shown price and valPrecioPro end as
        // producto.getPrecio(), whatever the default combination set just before.
        valPrecioPro = producto.getPrecio();

        //Mostrar impuestos excluidos o incluidos según el modo de grupo del cliente
        mostrarModoVisualizacionPrecio(Common.clienteSeleccionado);

        //Ocultar la Progress Bar
        lyProgressBar.setVisibility(View.GONE);
        //Mostrar el layout que contiene los datos del producto
        lyRaizDatosProducto.setVisibility(View.VISIBLE);
    }

    /**
     * The taxes label follows the selected customer's group display mode. Any mode other than
     * taxes-excluded shows the taxes-included label.
     */
    private void mostrarModoVisualizacionPrecio(Cliente cliente) {
        if(cliente.getGrupoCliente().getModoVisualizacionPrecios() == GrupoCliente.ModoVisualizacionPrecios.MODO_VISUALIZACION_IMPUESTOS_EXCLUIDOS)
            tvImpuestosExcluidosIncluidos.setText(getString(R.string.tvImpuestosExcluidos));
        else
            tvImpuestosExcluidosIncluidos.setText(getString(R.string.tvImpuestosIncluidos));
    }

    private void mostrarSliderImagenesProducto() {
        List<String> urlsImagenes;

        // A product with no image URLs falls back to its default image, so the slider always gets
        // at least one page. The indicator is hidden when there is a single page.
        if (producto.getUrlsImagenes().size() == 0) {
            urlsImagenes = Collections.singletonList(producto.getImagenPorDefecto());
        }
        else
            urlsImagenes = producto.getUrlsImagenes();

        //Configurar el color de los pager bullets según los colores de la tienda
        configurarColorSliderImagenesProducto();

        //Iniciar el recuento de imagenes del producto
        if(urlsImagenes.size() == 1)
            viewPagerSliderImagenes.setIndicatorVisibility(false);
        else
            viewPagerSliderImagenes.setIndicatorVisibility(true);

        //Indicar las imagenes en el View Pager (Es válida, ya que tiene una por defecto en el caso de no tener imagenes el producto)
        viewPagerAdapterSliderImagenes.setUrlImagenesProducto(urlsImagenes);
        //Notificar al Adapter de los cambios aplicados (al View Pager)
        viewPagerAdapterSliderImagenes.notifyDataSetChanged();
        //Indicar el cambio de los bullets al Indicator
        viewPagerSliderImagenes.invalidateBullets();
    }

    private void configurarColorSliderImagenesProducto() {
        // Active bullets use colorPrimario, or gray (82, 82, 82) when it is unset. Inactive
        // bullets are black with alpha 36 out of 255, about 14% opacity.
        if(!sharedPreferences.getString("colorPrimario", "").equals(""))
            viewPagerSliderImagenes.setIndicatorTintColorScheme(Color.parseColor(sharedPreferences.getString("colorPrimario", "")),
                    Color.HSVToColor(36, new float[]{0, 0, 0}));
        else
            viewPagerSliderImagenes.setIndicatorTintColorScheme(Color.rgb(82, 82, 82),
                    Color.HSVToColor(36, new float[]{0, 0, 0}));
    }

    private void mostrarPrecioProducto(float precioProducto) {
        // One store check appends "/Kg" to the formatted price, giving "<price>/Kg". Other stores
        // show the formatted price alone.
        if(ConfiguracionTiendaPrestashop.esTiendaSanMarcoFoods())
            tvPrecioProducto.setText(String.format("%s/%s",
                    Common.getFormattedMoneyValue(producto.getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado,
                            precioProducto), 2), "Kg"));
        else
            tvPrecioProducto.setText(Common.getFormattedMoneyValue(producto.getPrecioProductoAMostrarSegunImpuestos(Common.clienteSeleccionado,
                    precioProducto), 2));
    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();
        // The cart can change on other screens through Common.lineasCarrito, so the counter is
        // refreshed each time this screen returns to the front.
        Common.actualizarIconCart(tvContadorCart);
    }

    @Override
    protected void onRestart() {
        // Coming back to this screen resets the units field to the minimum for the current
        // combination. Through the watcher, that also re-prices.
        super.onRestart();

        //Configurar de nuevo la cantidad mínima del producto para la combinación elegida
        mostrarNumUnidadesCantidadMinima(producto.getNumUnidadesCantidadMinima(combinacionElegida));
    }
}
