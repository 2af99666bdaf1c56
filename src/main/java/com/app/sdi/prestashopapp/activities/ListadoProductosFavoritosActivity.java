package com.app.sdi.prestashopapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.FichaProductoAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.interfaces.CallBackProducto;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.IStockProductoCallback;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.ProductoFavorito;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;

import java.util.ArrayList;
import java.util.List;

public class ListadoProductosFavoritosActivity extends AppCompatActivity {

    private RelativeLayout lyCarritoToolbar;
    private ImageView ivLogoToolbar, ivFlechaVolverAtras;

    /***
     * Adapter para el RecyclerView del listado de productos
     */
    private FichaProductoAdapter adapterListadoProductos;

    /**
     * Listado con todos los productos obtenidos
     * Siempre que se obtengan más productos, todos se añadirán a este array
     */
    private List<Producto> productosObtenidos;

    /**
     * This is the page size sent as the request limit for each load.
     */
    private static final int MAX_NUMERO_PRODUCTOS_A_OBTENER = 30;

    /**
     * Número de productos obtenidos
     * Se usa como posición de inicio de la siguiente petición, de modo que el scroll infinito
     * continúe la obtención de productos a partir de los que ya se han obtenido.
     */
    private int numProductosObtenidos;

    private boolean cargandoProductos;

    private boolean noExistenMasProductos;

    private SharedPreferences sp;



    private ArrayList<Faceta> facetas;

    private TextView tvContadorCarrito;
    private LinearLayout lyMenu;
    private LinearLayout layoutBusquedaProductos;
    private ImageView ivMostrarFiltrosProductos;
    private ImageView ivGifCarga;
    private ImageView ivProgressBarScrollListadoProductos;
    private TextView tvTituloListadoProductos;

    private RecyclerView recyclerViewListadoProductos;

    /***
     * Layout manager para el RecyclerView
     */
    private GridLayoutManager layoutManagerRecyclerView;

    /**
     * Contenedor con los productos
     */
    private LinearLayout lyContenedorProductosListado;

    /**
     * Contenedor con el GIF de carga
     */
    private LinearLayout lyContenedorProgressBarListadoProductos;

    /**
     * Toolbar
     */
    private Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado_productos);

        // Accedemos a las preferencias
        sp = getSharedPreferences("SymPrestapp", MODE_PRIVATE);

        // Both lists must exist before setRecyclerView, since the adapter is built over
        // productosObtenidos.
        productosObtenidos = new ArrayList<>();
        facetas = new ArrayList<>();


        // The views must be looked up first. Every step below uses them.
        inicializarViews();

        mostrarToolbar();

        // Cargamos el GIF de carga
        cargarGifPrimeraCargaProductos();

        // Cargamos el GIF de carga para el scroll
        cargarGifScrollCargaProductos();

        // Mostramos el título
        mostrarTituloListadoProductosFavoritos();

        // Ocultamos el botón de los filtros para productos
        ocultarBotonFiltros();

        setRecyclerView();

        // This must run after setRecyclerView, because the preloader takes the adapter created
        // there.
        setRecyclerViewPreloaderGlide();

        gestionarEventos();

        // The first load runs last, once the scroll listener and the progress views are ready.
        obtenerDatosProductosFavoritos();
    }

    public void inicializarViews()
    {
        lyMenu = (LinearLayout) findViewById(R.id.lyMenu);
        lyCarritoToolbar = findViewById(R.id.goCart);
        tvContadorCarrito = (TextView) findViewById(R.id.contadorCart);

        ivLogoToolbar = (ImageView) findViewById(R.id.ivToolbarLogo);

        toolbar = findViewById(R.id.toolbar);

        ivFlechaVolverAtras = (ImageView) findViewById(R.id.ivFlechaVolverAtras);
        ivMostrarFiltrosProductos = (ImageView) findViewById(R.id.ivMostrarFiltrosProductos);

        ivGifCarga = (ImageView) findViewById(R.id.ivGifCarga);

        layoutBusquedaProductos = (LinearLayout) findViewById(R.id.layoutSearch);

        tvTituloListadoProductos = (TextView) findViewById(R.id.tvTituloListadoProductos);

        recyclerViewListadoProductos = findViewById(R.id.rvProductosListado);
        lyContenedorProductosListado = findViewById(R.id.lyContenedorProductosListado);
        lyContenedorProgressBarListadoProductos = findViewById(R.id.lyContenedorProgressBarListadoProductos);
        ivProgressBarScrollListadoProductos = findViewById(R.id.ivProgressBarScrollListadoProductos);
    }


    /**
     * Cargamos el GIF en la ImageView usando la librería Glide
     */
    private void cargarGifPrimeraCargaProductos()
    {
        Glide.with(this).load(R.drawable.gif_carga).into(ivGifCarga);
    }

    /**
     * Cargamos el GIF en la ImageView usando la librería Glide
     */
    private void cargarGifScrollCargaProductos()
    {
        Glide.with(this).load(R.drawable.gif_carga).into(ivProgressBarScrollListadoProductos);
    }

    /***
     * Establecemos la Toolbar como action bar sin mostrar su título
     */
    private void mostrarToolbar()
    {
        // Establecemos la Toolbar como action bar
        setSupportActionBar(toolbar);


        // Ocultamos el título
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Both the toolbar colour and the cart counter tint are applied only when colorPrimario is
        // stored. color3 is read under that same condition.
        if(!sp.getString("colorPrimario", "" ).equals(""))
        {
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", "" ))));

            tvContadorCarrito.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sp.getString("color3", "" ))));
        }

        lyMenu.setOnClickListener(v -> {
            Common.mostrarMenu(this);
        });

        Common.mostrarLogoToolbar(this, ivLogoToolbar);

        Common.actualizarIconCart(tvContadorCarrito);

        Common.gestionarEventoClickContactoToolbar(this);
    }

    /**
     * Mostramos el título
     */
    private void mostrarTituloListadoProductosFavoritos()
    {
        tvTituloListadoProductos.setText(getString(R.string.favoritos));
    }

    /**
     * Ocultamos el botón de los filtros para productos
     */
    private void ocultarBotonFiltros()
    {
        ivMostrarFiltrosProductos.setVisibility(View.GONE);
    }

    /***
     * Establecemos los parámetros del RecyclerView
     */
    public void setRecyclerView()
    {
        // A grid of two columns.
        layoutManagerRecyclerView = new GridLayoutManager(this, 2);

        // Inicializamos el adapter
        adapterListadoProductos = new FichaProductoAdapter(this.productosObtenidos, this, Glide.with(this));

        // Establecemos el adapter al recyclerView
        recyclerViewListadoProductos.setAdapter(adapterListadoProductos);

        // Establecemos el layoutManager al recyclerview
        recyclerViewListadoProductos.setLayoutManager(layoutManagerRecyclerView);
    }

    public void setRecyclerViewPreloaderGlide()
    {
        // Código para activar el precargado de imágenes
        ViewPreloadSizeProvider sizeProvider = new ViewPreloadSizeProvider<>();
        // Glide preloads images for the next 12 items in the scroll direction.
        RecyclerViewPreloader preloader =
                new RecyclerViewPreloader<>(Glide.with(this), adapterListadoProductos, sizeProvider, 12/*number of items to preload*/);
        recyclerViewListadoProductos.addOnScrollListener(preloader);
    }

    private void gestionarEventos()
    {
        manejarEventoClickLogoToolbar();

        manejarEventoClickCarritoCompra();

        manejarEventoClickBusquedaProductos();

        manejarEventoClickFlechaNavegarAtras();

        manejarEventoScrollListadoProductos();
    }

    /**
     * Manejamos el evento click en el logo del Toolbar
     * Al pulsar en él, volveremos al Home
     */
    private void manejarEventoClickLogoToolbar()
    {
        this.ivLogoToolbar.setOnClickListener(v -> {

            startActivity(new Intent(this, HomeActivity.class));
            // The activity is finished so that this list is not left behind Home in the back
            // stack.
            finish();
        });
    }

    /**
     * Capturamos el evento clic en el layout para acceder al carrito.
     * Si el carrito está vacío, se avisa al usuario
     */
    private void manejarEventoClickCarritoCompra()
    {
        lyCarritoToolbar.setOnClickListener(v -> {

            // The cart screen only opens when Common.lineasCarrito has lines.
            if (Common.lineasCarrito.size() > 0) {

                Intent i = new Intent(ListadoProductosFavoritosActivity.this, CarritoCompraActivity.class);
                // If CarritoCompraActivity is already in the task, the activities above it are
                // cleared instead of stacking a new copy.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                Toast.makeText(ListadoProductosFavoritosActivity.this, "No hay ningún producto añadido", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Evento click en el layout de búsqueda
     */
    private void manejarEventoClickBusquedaProductos()
    {
        layoutBusquedaProductos.setOnClickListener(v -> {

            Intent i = new Intent(ListadoProductosFavoritosActivity.this, BusquedaProductosActivity.class);
            startActivity(i);
        });
    }

    /***
     * Evento en la flecha sita en la parte superior izquierda
     * Haremos que al clickar en ella, se navegue hasta la Activity anterior en la pila de Activities (finish())
     */
    private void manejarEventoClickFlechaNavegarAtras()
    {
        ivFlechaVolverAtras.setOnClickListener(v -> {

            // This returns to the previous activity in the stack instead of opening one.
            finish();

        });
    }

    /**
     * Controlamos el evento scroll del listado de productos
     */
    private void manejarEventoScrollListadoProductos()
    {
        recyclerViewListadoProductos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManagerRecyclerView.getChildCount();
                int totalItemCount = layoutManagerRecyclerView.getItemCount();
                int pastVisibleItem = layoutManagerRecyclerView.findFirstVisibleItemPosition();

                // Comprobamos que hayamos avanzado en la lista
                if (dy > 0) {

                    // Ya no estamos cargando
                    if (!cargandoProductos){

                        // Aún quedan productos por obtener
                        if (!noExistenMasProductos){

                            // Hemos llegado al final
                            if ((visibleItemCount + pastVisibleItem) >= totalItemCount){

                                // Worked example: with 6 visible children, the first visible at
                                // position 24 and 30 items loaded, 6 + 24 >= 30 requests the next
                                // page.
                                obtenerDatosProductosFavoritos();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Obtenemos los productos favoritos del cliente seleccionado.
     * -
     * Esta función se podrá ejecutar al abrir la Activity y para hacer el scroll infinito en el listado de productos.
     */
    private void obtenerDatosProductosFavoritos() {

        // This is called both from onCreate and from the scroll listener.
        // Common.clienteSeleccionado must be set before this activity starts.
        List<ProductoFavorito> productosFavoritos = Common.clienteSeleccionado.getProductosFavoritos();

        if (productosFavoritos != null && productosFavoritos.size() != 0)
        {
            List<Integer> idsProductosFavoritos = new ArrayList<>();

            for (ProductoFavorito prod : Common.clienteSeleccionado.getProductosFavoritos())
            {
                idsProductosFavoritos.add(prod.getIdProducto());
            }

            // Obtenemos la URL
            String url = BuilderUrlsProductosPrestahop.construirURLObtenerProductosPorIds(this, idsProductosFavoritos,
                    sp.getString("idCountryDefault", ""),
                    "0",
                    Common.clienteSeleccionado.getIdIdioma(),
                    MAX_NUMERO_PRODUCTOS_A_OBTENER,
                    numProductosObtenidos, "id_product", "DESC",
                    Common.clienteSeleccionado.getIdsGrupos(),
                    ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sp));

            // The flag is raised before the request is sent. The scroll listener checks it, so no
            // second page is requested while this one, or its stock lookup, is still pending.
            this.cargandoProductos = true;

            // Hacemos visible la ProgressBar para que se muestre al usuario al cargar los datos
            mostrarProgressBarCargaProductos();

            ProductoRepository.obtenerProductos(url, this, new CallBackProducto() {
                @Override
                public void procesarObtencionProductosOK(List<Producto> productos) {

                    if (productos != null){

                        // Incrementamos el número de productos obtenidos
                        numProductosObtenidos += productos.size();

                        // Añadimos todos los productos obtenidos al array general
                        productosObtenidos.addAll(productos);

                        // Notificamos al adapter
                        adapterListadoProductos.notifyDataSetChanged();

                        // Loading counts as finished only after this step, which either resolves
                        // stock or clears the flag itself.
                        comprobarObtenerStockProductos(productos);
                    }
                    else{

                        // A null list is what marks the end. From here on the scroll listener
                        // never asks for more.
                        noExistenMasProductos = true;
                        cargandoProductos = false;

                        // Ocultamos la ProgressBar mostrada para cargar datos
                        ocultarProgressBarCargaProductos();
                    }
                }

                // An error clears the loading flag without setting noExistenMasProductos. A later
                // downward scroll at the end of the list asks for the same offset again.
                @Override
                public void procesarObtencionProductosError() {

                    // Indicamos que el proceso de carga ha finalizado
                    cargandoProductos = false;

                    // Ocultamos la ProgressBar mostrada para cargar datos
                    ocultarProgressBarCargaProductos();

                    mostrarErrorObtencionProductos();
                }
            });
        }
        else{
            // With no favourites, no request is made and the flags are left untouched. Scrolling
            // would land here again and show this toast again.
            Toast.makeText(this, getString(R.string.no_productos_favoritos), Toast.LENGTH_LONG).show();
        }
    }

    private void comprobarObtenerStockProductos(List<Producto> productos)
    {
        List<Producto> productosSinCombinaciones = new ArrayList<>();

        for (Producto prod : productos) {

            // Stock is only requested for products without combinations.
            if (!prod.tieneCombinaciones())
            {
                productosSinCombinaciones.add(prod);
            }
        }

        // Si la tienda tiene activo el gestionar stocks
        if (ConfiguracionTiendaPrestashop.esTiendaConGestionDeStockEnPrestashop(sp) && productosSinCombinaciones.size() > 0)
        {
            obtenerStockProductos(productosSinCombinaciones);
        }
        else{

            // Indicamos que el proceso de carga ha finalizado
            cargandoProductos = false;

            // Ocultamos la ProgressBar mostrada para cargar datos
            ocultarProgressBarCargaProductos();

            // The product container is made visible after the first page arrives, so later pages
            // leave it as it is.
            if (lyContenedorProductosListado.getVisibility() == View.GONE)
            {
                lyContenedorProductosListado.setVisibility(View.VISIBLE);
            }
        }
    }

    private void obtenerStockProductos(List<Producto> productos) {

        ProductoRepository.obtenerStockProductos(this, productos, new IStockProductoCallback() {
            @Override
            public void procesarResultadoOKStock() {

                // Indicamos que el proceso de carga ha finalizado
                cargandoProductos = false;

                // Ocultamos la ProgressBar mostrada para cargar datos
                ocultarProgressBarCargaProductos();

                if (lyContenedorProductosListado.getVisibility() == View.GONE)
                {
                    lyContenedorProductosListado.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void procesarResultadoKOStock() {

                // On a stock failure cargandoProductos stays true, which blocks further paging.
                // Accept retries the same products. Cancel closes the activity.
                DialogUtils.crearAlertDialogGenericoAceptarCancelar(ListadoProductosFavoritosActivity.this, getString(R.string.reobtenerStockProducto), new IDialogAceptarCancelarCallBack() {
                    @Override
                    public void aceptarDialog() {
                        obtenerStockProductos(productos);
                    }

                    @Override
                    public void cancelarDialog() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Mostramos la ProgressBar
     * La cual permanecerá visible mientras estemos cargando el listado de productos
     * -
     * Tendrá dos posibilidades, o mostrar en el centro un loading dialog para cuando se vaya a mostrar el listado de productos
     * o para cuando se haga scroll en el mismo
     */
    private void mostrarProgressBarCargaProductos()
    {
        // Si no hay productos, es que es la primera vez que se obtienen
        if (this.productosObtenidos.size() == 0)
        {
            // La mostramos
            lyContenedorProgressBarListadoProductos.setVisibility(View.VISIBLE);
        }
        else {

            // Si no, es porque es el scroll el que ha mostrado más productos
            ivProgressBarScrollListadoProductos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ocultamos la ProgressBar
     * Cuando hayamos finalizado de obtener los productos, entonces podremos ocultar el loading Dialog
     * -
     * Este podrá representarse de dos maneras, o mediante GIF
     * en el centro del listado, o por el final del listado cuando se realice el scroll.
     * Por tanto, habrán dos formas de ocultarlo
     */
    private void ocultarProgressBarCargaProductos()
    {
        // Si el contenedor de la imagen del GIF está visible
        if (lyContenedorProgressBarListadoProductos.getVisibility() == View.VISIBLE)
        {
            // Ocultamos el contenedor del GIF de carga
            lyContenedorProgressBarListadoProductos.setVisibility(View.GONE);
        }
        else{

            // Si se realiza el scroll, se añadirán datos
            if (ivProgressBarScrollListadoProductos.getVisibility() == View.VISIBLE)
            {
                ivProgressBarScrollListadoProductos.setVisibility(View.GONE);
            }
        }
    }

    private void mostrarErrorObtencionProductos() {
        Toast.makeText(this, R.string.error_obtencion_productos_favoritos, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The cart counter is refreshed on every return, since other screens can change
        // Common.lineasCarrito.
        Common.actualizarIconCart(tvContadorCarrito);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // The visible items are redrawn when coming back from another activity, without fetching
        // the products again.
        adapterListadoProductos.notifyDataSetChanged();
    }

}
