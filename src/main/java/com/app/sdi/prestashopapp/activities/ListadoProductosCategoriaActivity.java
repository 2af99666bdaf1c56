/*
 * Shows the products of one category as a two-column grid, loaded 30 at a time from a URL built by
 * BuilderUrlsProductosPrestahop and fetched through ProductoRepository. onCreate reads the
 * category id and name from the intent extras, sets up views and listeners, and requests the first
 * page. Scrolling down to the end requests the next page, with numProductosCargados as the offset.
 * The flags cargandoProductos and noExistenMasProductos stop overlapping requests and requests
 * past the last page. After each page, stock is fetched for products without combinations when the
 * store manages stock, and only then does the load count as finished. Filters chosen in
 * FiltrosProductosActivity come back as facets, which clear the list, restart paging and set the
 * sort order.
 */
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

import androidx.annotation.NonNull;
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
import com.app.sdi.prestashopapp.helpers.UIEmpleadoUtils;
import com.app.sdi.prestashopapp.interfaces.CallBackProducto;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.IStockProductoCallback;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.IterableUtils;

public class ListadoProductosCategoriaActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private LinearLayout lyMenu;
    private ImageView ivLogoToolbar;
    private RelativeLayout lyCarritoToolbar;
    private TextView tvContadorCarrito;
    private MaterialButton bClienteSeleccionado;
    private LinearLayout layoutBusquedaProductos;
    private ImageView ivFlechaVolverAtras;
    /**
     * Category id read from the "idCat" extra, sent both to every page request and to the filters
     * screen.
     */
    private int idCategoriaProductoElegida;
    private TextView tvNombreCategoriaListadoProductos;
    private RecyclerView recyclerViewListadoProductos;
    private GridLayoutManager layoutManagerRecyclerView;
    private FichaProductoAdapter adapterListadoProductos;
    /**
     * The same list instance is handed to the adapter in setRecyclerView and is only appended to
     * or cleared in place, never reassigned.
     */
    private List<Producto> productosMostrados;
    private ImageView ivGifCarga;
    private LinearLayout lyContenedorProductosListado;
    private SharedPreferences sp;
    /**
     * True from the start of a page request until that page and any stock lookup end; the scroll
     * listener starts no request while it is set.
     */
    private boolean cargandoProductos;
    /**
     * Offset for the next page, grown by each page's size; after two full pages of 30 it is 60.
     */
    private int numProductosCargados;
    /**
     * Set when the repository returns a null list; stops further scroll loads until a filter
     * result resets it.
     */
    private boolean noExistenMasProductos;
    private LinearLayout lyContenedorProgressBarListadoProductos;
    private ImageView ivProgressBarScrollListadoProductos;
    private ImageView ivMostrarFiltrosProductos;
    /**
     * Facets from the filters screen; empty until that screen returns, then sent to it again and
     * into every page URL.
     */
    private ArrayList<Faceta> facetas;
    /**
     * Matched in onActivityResult to recognise the result of the filters screen.
     */
    public static final int REQUEST_CODE_FILTROS_BUSQUEDA_PRODUCTOS = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listado_productos);

        // Preferences holding the colours, default country and store settings read throughout this
        // activity.
        sp = getSharedPreferences("SymPrestapp", MODE_PRIVATE);

        productosMostrados = new ArrayList<>();
        // requireNonNull makes the activity fail at start when it is launched without extras; a
        // missing "idCat" key gives 0 from getInt.
        idCategoriaProductoElegida = Objects.requireNonNull(getIntent().getExtras()).getInt("idCat");
        facetas = new ArrayList<>();

        inicializarViews();
        mostrarToolbar();
        mostrarClienteElegido();
        mostrarNombreCategoriaProducto();
        cargarGifPrimeraCargaProductos();
        cargarGifScrollCargaProductos();
        // Must run before setRecyclerViewPreloaderGlide, which uses the adapter created here, and
        // before the first load, which notifies it.
        setRecyclerView();
        setRecyclerViewPreloaderGlide();
        configurarEstiloBotonFiltros();
        gestionarEventos();
        // First page: offset 0 and no facets, so only the default sort order applies.
        obtenerProductosCategoria(idCategoriaProductoElegida);
    }

    public void inicializarViews(){
        toolbar = findViewById(R.id.toolbar);
        lyMenu = findViewById(R.id.lyMenu);
        ivLogoToolbar = findViewById(R.id.ivToolbarLogo);
        layoutBusquedaProductos = findViewById(R.id.layoutSearch);
        lyCarritoToolbar = findViewById(R.id.goCart);
        tvContadorCarrito = findViewById(R.id.contadorCart);
        bClienteSeleccionado = findViewById(R.id.bClienteSeleccionado);
        ivFlechaVolverAtras = findViewById(R.id.ivFlechaVolverAtras);
        ivMostrarFiltrosProductos = findViewById(R.id.ivMostrarFiltrosProductos);
        ivGifCarga = findViewById(R.id.ivGifCarga);
        tvNombreCategoriaListadoProductos = findViewById(R.id.tvTituloListadoProductos);
        recyclerViewListadoProductos = findViewById(R.id.rvProductosListado);
        lyContenedorProductosListado = findViewById(R.id.lyContenedorProductosListado);
        lyContenedorProgressBarListadoProductos = findViewById(R.id.lyContenedorProgressBarListadoProductos);
        ivProgressBarScrollListadoProductos = findViewById(R.id.ivProgressBarScrollListadoProductos);
    }

    private void mostrarToolbar(){
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        // Custom colours apply only when a primary colour is stored; in that case the cart counter
        // tint comes from "color3".
        if (!sp.getString("colorPrimario", "").equals("")){
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
            tvContadorCarrito.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sp.getString("color3", ""))));
        }

        lyMenu.setOnClickListener(v -> Common.mostrarMenu(this));

        Common.mostrarLogoToolbar(this, ivLogoToolbar);
        Common.actualizarIconCart(tvContadorCarrito);
        Common.gestionarEventoClickContactoToolbar(this);
    }

    private void mostrarClienteElegido(){
        // The chosen-client button is set up only when Common holds both a selected employee and a
        // selected client.
        if (Common.empleadoSeleccionado != null && Common.clienteSeleccionado != null) {
            UIEmpleadoUtils.configurarBotonClienteElegido(bClienteSeleccionado, Common.clienteSeleccionado,this);
        }
    }

    private void cargarGifPrimeraCargaProductos(){
        Glide.with(this).load(R.drawable.gif_carga).into(ivGifCarga);
    }

    private void cargarGifScrollCargaProductos(){
        Glide.with(this).load(R.drawable.gif_carga).into(ivProgressBarScrollListadoProductos);
    }

    private void mostrarNombreCategoriaProducto(){
        String nombreCategoria = Objects.requireNonNull(getIntent().getExtras()).getString("nombreCategoria");
        tvNombreCategoriaListadoProductos.setText(nombreCategoria);
    }

    public void setRecyclerView(){
        // Two products per row; the scroll listener reads positions from this same manager.
        layoutManagerRecyclerView = new GridLayoutManager(this,2);
        adapterListadoProductos = new FichaProductoAdapter(productosMostrados,this, Glide.with(this));
        recyclerViewListadoProductos.setAdapter(adapterListadoProductos);
        recyclerViewListadoProductos.setLayoutManager(layoutManagerRecyclerView);
    }

    public void setRecyclerViewPreloaderGlide(){

        ViewPreloadSizeProvider sizeProvider = new ViewPreloadSizeProvider();

        // Glide preloads images for up to 12 items ahead of the scroll position, with sizes
        // supplied by the ViewPreloadSizeProvider.
        RecyclerViewPreloader preloader = new RecyclerViewPreloader<>(
                Glide.with(this), adapterListadoProductos, sizeProvider, 12);

        recyclerViewListadoProductos.addOnScrollListener(preloader);
    }

    private void configurarEstiloBotonFiltros(){
        ivMostrarFiltrosProductos.setColorFilter(Common.getColorSecundario(this, sp));
    }

    private void gestionarEventos(){
        manejarEventoClickLogoToolbar();
        manejarEventoClickCarritoCompra();
        manejarEventoClickBusquedaProductos();
        manejarEventoClickFlechaNavegarAtras();
        manejarEventoClickFiltros();
        manejarEventoScrollListadoProductos();
    }

    private void manejarEventoClickLogoToolbar(){
        ivLogoToolbar.setOnClickListener(v -> {
            startActivity(new Intent(this, HomeActivity.class));
            // finish drops this listing from the back stack once the home screen is opened.
            finish();
        });
    }

    private void manejarEventoClickCarritoCompra(){
        lyCarritoToolbar.setOnClickListener(v -> {
            // The cart opens only when Common.lineasCarrito holds lines; FLAG_ACTIVITY_CLEAR_TOP
            // brings an existing cart activity forward and closes the activities above it.
            if (Common.lineasCarrito.size()>0){
                Intent intentcar = new Intent(ListadoProductosCategoriaActivity.this, CarritoCompraActivity.class);
                intentcar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentcar);
            }else{
                Toast.makeText(ListadoProductosCategoriaActivity.this, "No hay ningún producto añadido", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void manejarEventoClickBusquedaProductos(){
        layoutBusquedaProductos.setOnClickListener(v -> {
            Intent intentBusqueda = new Intent(this, BusquedaProductosActivity.class);
            startActivity(intentBusqueda);
        });
    }

    private void manejarEventoClickFlechaNavegarAtras(){
        ivFlechaVolverAtras.setOnClickListener(v -> finish());
    }

    private void manejarEventoClickFiltros(){
        ivMostrarFiltrosProductos.setOnClickListener(v -> {
            Intent intentBusqueda = new Intent(this, FiltrosProductosActivity.class);
            intentBusqueda.putExtra("idCat",idCategoriaProductoElegida);
            // The current facets are passed along; the chosen ones come back in onActivityResult
            // under this request code.
            intentBusqueda.putParcelableArrayListExtra("facetas", facetas);
            startActivityForResult(intentBusqueda, REQUEST_CODE_FILTROS_BUSQUEDA_PRODUCTOS);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }


    private void manejarEventoScrollListadoProductos(){

        recyclerViewListadoProductos.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // If the count of visible children plus the first visible position reaches the
                // item total, the last item is on screen; e.g. 30 loaded, first visible 26, 4
                // visible gives 30 >= 30 and loads the next page.
                int visibleItemCount = layoutManagerRecyclerView.getChildCount();
                int totalItemCount = layoutManagerRecyclerView.getItemCount();
                int pastVisibleItems = layoutManagerRecyclerView.findFirstVisibleItemPosition();

                // Only downward scrolls load more, so upward scrolls and zero-delta layout
                // callbacks never trigger a request.
                if (dy > 0) {
                    if ((!cargandoProductos) && (!noExistenMasProductos)&&(visibleItemCount + pastVisibleItems) >= totalItemCount) {

                        obtenerProductosCategoria(idCategoriaProductoElegida);
                    }
                }
            }
        });

    }

    /**
     * Builds the URL for the next page from the current offset, sort order and facets, then starts
     * the asynchronous request; the parameter is used as the category id.
     */
    private void obtenerProductosCategoria(int posicionMenuCategoria) {
        String nombreCampoOrden = null;
        String sentidoOrden = null;

        // One store configuration defaults to name ascending; a sort filter below overrides it,
        // and without either both stay null.
        if (ConfiguracionTiendaPrestashop.esTiendaDistribucionesRioja()){
            nombreCampoOrden = "name";
            sentidoOrden = "ASC";
        }

        if (facetas.size() > 0){

            //El criterio de ordenación es el filtro seleccionado en la última faceta
            Faceta ultimaFacetaSelecciona = facetas.get(facetas.size()-1);
            // The last facet's selected filter decides the order: ids "1" to "4" map to name or
            // price, ascending or descending; any other id keeps the order set above.
            FiltroProducto filtroProductoSeleccionado = IterableUtils.find(ultimaFacetaSelecciona.getFiltros(), FiltroProducto::isSeleccionado);
            switch (filtroProductoSeleccionado.getId()){
                case "1": //Ordenar por nombre de A a Z
                    nombreCampoOrden = "name";
                    sentidoOrden = "ASC";
                    break;
                case "2": //Ordenar por nombre de Z a A
                    nombreCampoOrden = "name";
                    sentidoOrden = "DESC";
                    break;
                case "3": //Ordenar por precio de menor a mayor
                    nombreCampoOrden = "price";
                    sentidoOrden = "ASC";
                    break;
                case "4": //Ordenar por precio de mayor a menor
                    nombreCampoOrden = "price";
                    sentidoOrden = "DESC";
                    break;
            }
        }

        // Arguments in order: category id, default country, "0", the client's language, page size
        // 30, offset, sort field and direction, the client's group ids, the facets and the store
        // id.
        String url = BuilderUrlsProductosPrestahop.construirURLObtenerProductoDeCategoria(this, posicionMenuCategoria,
                sp.getString("idCountryDefault", ""),"0",
                Common.clienteSeleccionado.getIdIdioma(),30, numProductosCargados, nombreCampoOrden,sentidoOrden,
                Common.clienteSeleccionado.getIdsGrupos(), facetas,
                ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sp));

        // Set before the request so scroll events during the network call cannot start a second
        // request with the same offset.
        cargandoProductos = true;
        // Shows the large or the small indicator depending on whether any product is displayed
        // yet.
        mostrarProgressBarCargaProductos();

        ProductoRepository.obtenerProductos(url, this, new  CallBackProducto() {
            @Override
            public void procesarObtencionProductosOK(List<Producto> productosObtenidos) {
                if (productosObtenidos != null) {
                    // The offset grows by the count received, so a short last page still leaves it
                    // right; an empty non-null list adds nothing and does not end paging.
                    numProductosCargados += productosObtenidos.size();

                    productosMostrados.addAll(productosObtenidos);
                    adapterListadoProductos.notifyDataSetChanged();

                    // The loading flag and indicator are cleared by this stock step, so the next
                    // page waits until stock is known.
                    comprobarObtenerStockProductos(productosObtenidos);

                } else {
                    // A null result ends paging; the no-products toast shows only if nothing has
                    // been displayed at all.
                    if(productosMostrados.size() == 0){
                        Toast.makeText(ListadoProductosCategoriaActivity.this, R.string.no_productos_categoria, Toast.LENGTH_LONG).show();
                    }
                    noExistenMasProductos = true;
                    cargandoProductos = false;
                    ocultarProgressBarCargaProductos();
                }
            }

            @Override
            public void procesarObtencionProductosError() {
                // Paging stays enabled after an error, so the next downward scroll at the end asks
                // for the same offset again.
                cargandoProductos = false;
                ocultarProgressBarCargaProductos();
                mostrarErrorObtencionProductos();
            }
        });
    }

    /**
     * Selects the products without combinations and either fetches their stock or ends the load at
     * once; e.g. of 30 products with 5 having combinations, 25 are queried, and if all 30 have
     * combinations no stock request is made.
     */
    private void comprobarObtenerStockProductos(List<Producto> productosObtenidos){
        //Solo obtenemos el stock de los productos que no tienen combinaciones
        List<Producto> productosObtenerStock = new ArrayList<>();
        for (Producto p : productosObtenidos){
            if (!p.tieneCombinaciones()){
                productosObtenerStock.add(p);
            }
        }

        if (ConfiguracionTiendaPrestashop.esTiendaConGestionDeStockEnPrestashop(sp) && productosObtenerStock.size()>0){
            obtenerStockProductos(productosObtenerStock);
        }else{
            cargandoProductos = false;
            ocultarProgressBarCargaProductos();
            // Shows the product container if it is still hidden; later loads find it visible and
            // skip this.
            if (lyContenedorProductosListado.getVisibility() == View.GONE){
                lyContenedorProductosListado.setVisibility(View.VISIBLE);
            }
        }
    }

    private void obtenerStockProductos(List<Producto> productos){
        // On success the load ends as in the branch above; on failure a dialog offers to retry the
        // same products or close the activity, and cargandoProductos stays true meanwhile, so
        // scrolling loads nothing.
        ProductoRepository.obtenerStockProductos(this, productos, new IStockProductoCallback() {
            @Override
            public void procesarResultadoOKStock() {
                cargandoProductos = false;
                ocultarProgressBarCargaProductos();
                if (lyContenedorProductosListado.getVisibility() == View.GONE){
                    lyContenedorProductosListado.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void procesarResultadoKOStock() {
                DialogUtils.crearAlertDialogGenericoAceptarCancelar(ListadoProductosCategoriaActivity.this,
                        getString(R.string.reobtenerStockProducto), new IDialogAceptarCancelarCallBack() {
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

    private void mostrarProgressBarCargaProductos(){
        // An empty list means the first load, so the full-size container is shown; otherwise the
        // small indicator for scroll loads.
        if (productosMostrados.size() == 0){
            //Mostrar gif carga grande
            lyContenedorProgressBarListadoProductos.setVisibility(View.VISIBLE);
        }else{
            //Mostrar gif scroll
            ivProgressBarScrollListadoProductos.setVisibility(View.VISIBLE);
        }
    }

    private void ocultarProgressBarCargaProductos(){
        // Hides whichever indicator is visible, checking the full-size one first.
        if (lyContenedorProgressBarListadoProductos.getVisibility() == View.VISIBLE){
            //Ocultar gif carga grande
            lyContenedorProgressBarListadoProductos.setVisibility(View.GONE);
        }else{
            //Ocultar gif scroll
            if (ivProgressBarScrollListadoProductos.getVisibility() == View.VISIBLE){
                ivProgressBarScrollListadoProductos.setVisibility(View.GONE);
            }
        }
    }

    private void mostrarErrorObtencionProductos() {
        Toast.makeText(this, R.string.problema_al_obtener_productos, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the cart counter from shared state each time the activity comes to the
        // foreground.
        Common.actualizarIconCart(tvContadorCarrito);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Redraws the items from the same list when the activity is restarted.
        adapterListadoProductos.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_FILTROS_BUSQUEDA_PRODUCTOS:
                if (resultCode == AppCompatActivity.RESULT_OK) {
                    // Replaces the facets with the returned list, which then drives both the sort
                    // order and the filters in the URL.
                    facetas = data.getParcelableArrayListExtra("facetas");
                    //Limpiar los productos mostrados y obtener los nuevos relacionados con los filtros seleccionados
                    if (productosMostrados != null && productosMostrados.size()>0) {
                        productosMostrados.clear();
                        adapterListadoProductos.notifyDataSetChanged();
                        numProductosCargados = 0;
                    }
                    // The filtered list is paged from its start again.
                    noExistenMasProductos = false;
                    obtenerProductosCategoria(idCategoriaProductoElegida);
                }
                break;
        }
    }
}
