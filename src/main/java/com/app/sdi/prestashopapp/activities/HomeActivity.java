/*
 * Drives the shop's home screen. It sets up the toolbar, the banner and a two-column product grid,
 * then fills the grid page by page from the shop's web service. Each page is requested through
 * ProductoRepository with an offset kept in numProductosCargados, and scrolling to the end asks
 * for the next page until a cap is hit or the service returns no list. The cargandoProductos flag
 * is set before each request and cleared only when the page and any stock lookup finish, so
 * scrolling cannot start a second load. Categories are fetched recursively into Common.categorias,
 * and filter facets chosen on another screen come back through onActivityResult, which restarts
 * paging.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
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
import com.app.sdi.prestashopapp.helpers.UIEmpleadoUtils;
import com.app.sdi.prestashopapp.interfaces.CallBackProducto;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.IStockProductoCallback;
import com.app.sdi.prestashopapp.models.Categoria;
import com.app.sdi.prestashopapp.models.producto.ProcesadorXMLProducto;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.producto.filtro.Faceta;
import com.app.sdi.prestashopapp.models.producto.filtro.FiltroProducto;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsCategoriasPrestashop;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections4.IterableUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every network callback here writes to the fields below and to the shared Common state, so the
 * fields hold the paging state for the whole life of the screen.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise results from the filters screen.
     */
    public static final int REQUEST_CODE_FILTROS_BUSQUEDA_PRODUCTOS = 1;
    /**
     * Page size sent as the request limit, so each call to obtenerProductos asks for at most 30
     * products.
     */
    private final int MAX_NUMERO_PRODUCTOS_A_OBTENER = 30;
    private LinearLayout lyMenu;
    private Toolbar toolbar;
    private RelativeLayout goCart;
    private TextView contadorCart;
    private ImageView logoToolbar;
    private LinearLayout layoutSearch;
    private MaterialButton bClienteSeleccionado;
    private RecyclerView recyclerView;
    private ImageView gifCarga;
    private ImageView banner;
    private FichaProductoAdapter adapter;
    private SharedPreferences sp;
    /**
     * Offset of the next page. It grows by each page's size and goes back to zero only when new
     * filters clear the list.
     */
    private int numProductosCargados;
    /**
     * Scroll loading stops once the offset reaches this cap. With pages of 30 that is 14 full
     * pages, for example offsets 0, 30, … 390, after which 420 is no longer below the cap.
     */
    private final int MAX_NUMERO_PRODUCTOS_A_CARGAR = 420;
    private GridLayoutManager layoutManager;
    /**
     * Filter state passed to and returned from the filters screen. Its last element is read as the
     * sort facet in obtenerProductos.
     */
    private ArrayList<Faceta> facetas;
    /**
     * True from the moment a page request starts until that page, and any stock lookup for it, has
     * ended. The scroll listener checks it so it does not issue overlapping requests.
     */
    private boolean cargandoProductos;
    /**
     * Set when the repository hands back a null list. It stops further scroll loads until
     * onActivityResult clears it for a new filtered listing.
     */
    private boolean noExistenMasProductos;
    /**
     * The same list instance is given to the adapter, so pages are appended to it in place and the
     * adapter is told to refresh instead of being replaced.
     */
    private List<Producto> productosMostrados;
    private TextView tvTituloListadoProductosHome;
    private LinearLayout lyProgressBarPrimerCargaProductos;
    private ImageView ivProgressBarScrollProductosHome;
    private LinearLayout lyContenedorListadoProductosHome;
    private ImageView ivMostrarFiltrosProductos;

    /**
     * Chooses what a tap on the banner opens. It is built from the stored banner type in
     * getTipoAccionBanner.
     */
    public enum AccionBannerHome {
        MOSTRAR_FICHA_PRODUCTO,
        MOSTRAR_PRODUCTOS_CATEGORIA
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Shop configuration such as colours, banner data, titles and store ids is read from this
        // private preferences file throughout the class.
        sp = getSharedPreferences("SymPrestapp", MODE_PRIVATE);

        facetas = new ArrayList<>();

        // Views must be looked up before the methods below use them. Otherwise they would find
        // null fields.
        inicializarViews();

        mostrarClienteElegido();

        mostrarTituloListadoProductos();

        // Must exist before setRecyclerView hands it to the adapter and before the first
        // obtenerProductos appends to it.
        productosMostrados = new ArrayList<>();

        goCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart screen opens only when the shared cart has lines. Otherwise a short
                // message is shown instead.
                if (Common.lineasCarrito.size() > 0) {
                    Intent i = new Intent(HomeActivity.this, CarritoCompraActivity.class);
                    // CLEAR_TOP reuses an existing cart screen in the back stack rather than
                    // stacking another copy on top of it.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } else {
                    Toast.makeText(HomeActivity.this, "No hay ningún producto añadido", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mostrarToolbar();

        // The animated loading resource is bound as the thumbnail request of gifCarga, with a
        // cross-fade when the drawable appears.
        Glide.with(getApplicationContext())
                .load("")
                .thumbnail(Glide.with(getApplicationContext())
                        .load(R.drawable.gif_carga))
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(gifCarga);

        mostrarBanner();
        asociarComportamientoClickBanner();

        configurarFiltros();

        Common.gestionarEventoClickContactoToolbar(this);

        // A null argument makes obtenerCategorias start from the root level and rebuild
        // Common.categorias from scratch.
        obtenerCategorias(null);

        lyMenu.setOnClickListener(view -> {
            Common.mostrarMenu(this);
        });

        // Cargar los productos de la categoría especificada
        setRecyclerView();
        // Must run after setRecyclerView, because the preloader needs the adapter created there.
        setRecyclerViewPreloaderGlide();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Child count plus first visible position gives the index just past the last
                // visible card. For example, 6 visible cards starting at 24 gives 30, which meets
                // a total of 30, so the next page is requested.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // All four checks must hold: below the cap, scrolling downward, no load in flight,
                // and more products still available.
                if (numProductosCargados < MAX_NUMERO_PRODUCTOS_A_CARGAR) {
                    // Nos desplazamos hacia abajo
                    if (dy > 0) {
                        if (!cargandoProductos && !noExistenMasProductos) {
                            if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                                obtenerProductos();
                            }
                        }
                    }
                }
            }
        });

        // First page request. numProductosCargados is still zero here, so it starts at offset 0.
        obtenerProductos();
    }

    private void inicializarViews() {
        lyMenu = findViewById(R.id.lyMenu);
        goCart = findViewById(R.id.goCart);
        contadorCart = findViewById(R.id.contadorCart);
        logoToolbar = findViewById(R.id.ivToolbarLogo);
        layoutSearch = findViewById(R.id.layoutSearch);
        toolbar = findViewById(R.id.toolbarHome);
        bClienteSeleccionado = findViewById(R.id.bClienteSeleccionado);
        tvTituloListadoProductosHome = findViewById(R.id.tvTituloListadoProductosHome);
        ivMostrarFiltrosProductos = findViewById(R.id.ivMostrarFiltrosProductos);

        gifCarga = findViewById(R.id.gifCarga);
        banner = findViewById(R.id.banner);

        lyProgressBarPrimerCargaProductos = findViewById(R.id.lyProgressBarPrimerCargaProductosHome);
        ivProgressBarScrollProductosHome = findViewById(R.id.ivProgressBarScrollProductosHome);

        lyContenedorListadoProductosHome = findViewById(R.id.lyContenedorListadoProductosHome);

        // The same loading animation is placed in the small indicator shown while later pages load
        // during scrolling.
        Glide.with(this)
                .load("")
                .thumbnail(Glide.with(this)
                        .load(R.drawable.gif_carga))
                .fitCenter()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(ivProgressBarScrollProductosHome);

    }

    private void mostrarToolbar() {
        Common.actualizarIconCart(contadorCart);
        Common.mostrarLogoToolbar(this, logoToolbar);

        layoutSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, BusquedaProductosActivity.class);
                startActivity(intent);
            }
        });

        // The toolbar becomes the action bar so the activity manages it. Its default title is
        // hidden because the logo is shown instead.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        try {
            // Colours apply only when a primary colour is stored. An unparsable value throws from
            // Color.parseColor, and the catch logs it instead of crashing. The toolbar background
            // is set before the badge tint, so a bad color3 value still leaves the toolbar
            // coloured.
            if (!sp.getString("colorPrimario", "").equals("")) {
                toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
                contadorCart.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sp.getString("color3", ""))));
            }
        } catch (Exception ex) {
            Log.e("ColorInvalido", ex.getMessage());
        }
    }

    private void mostrarBanner() {
        // The banner image loads only when a file name is stored. Its URL is the middleware base,
        // the banner path and that file name joined together.
        if (!sp.getString("nombreFicheroImagenBanner", "").equals("")) {
            String urlBanner = Common.urlAPIMiddleware + Common.urlBanner + sp.getString("nombreFicheroImagenBanner", "");
            Glide.with(getApplicationContext())
                    .load(urlBanner)
                    .fitCenter()
                    .into(banner);
        }
    }

    private void asociarComportamientoClickBanner() {
        // The click handler is attached only when there is both a banner image and a non-zero link
        // id. Otherwise tapping the banner does nothing.
        if (!sp.getString("nombreFicheroImagenBanner", "").equals("") && sp.getInt("idEnlaceBanner", 0) != 0) {
            // The action type is resolved once, when the listener is attached, while the link id
            // is read again from preferences on each tap.
            AccionBannerHome accionBannerHome = getTipoAccionBanner(sp.getString("tipoBanner", ""));
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A product link first fetches the product and opens its sheet from the
                    // callback. A category link opens the category listing straight away with the
                    // stored id as idCat.
                    switch (accionBannerHome) {
                        case MOSTRAR_FICHA_PRODUCTO:
                            int idProducto = sp.getInt("idEnlaceBanner", 0);
                            if (idProducto != 0) {
                                obtenerDatosProductoBanner(idProducto);
                            }
                            break;
                        case MOSTRAR_PRODUCTOS_CATEGORIA:
                            Intent i = new Intent(HomeActivity.this, ListadoProductosCategoriaActivity.class);
                            i.putExtra("idCat", sp.getInt("idEnlaceBanner", 0));
                            startActivity(i);
                            break;
                    }
                }
            });
        }
    }

    private AccionBannerHome getTipoAccionBanner(String tipoBanner) {
        // Only "producto", in any letter case, maps to the product sheet. Every other value,
        // including an empty one, opens a category.
        if (tipoBanner.equalsIgnoreCase("producto")) {
            return AccionBannerHome.MOSTRAR_FICHA_PRODUCTO;
        } else {
            return AccionBannerHome.MOSTRAR_PRODUCTOS_CATEGORIA;
        }
    }

    /**
     * The filter icon is tinted with the secondary colour. Tapping it sends the featured category
     * id and the current facets to the filters screen, whose result comes back in onActivityResult
     * under REQUEST_CODE_FILTROS_BUSQUEDA_PRODUCTOS.
     */
    private void configurarFiltros() {
        ivMostrarFiltrosProductos.setColorFilter(Common.getColorSecundario(this, sp));
        ivMostrarFiltrosProductos.setOnClickListener(view -> {
            Intent intent = new Intent(this, FiltrosProductosActivity.class);
            intent.putExtra("idCat", ParametrosTiendaEnMiddleware.getIdCategoriaProductosDestacados(sp));
            intent.putParcelableArrayListExtra("facetas", facetas);
            startActivityForResult(intent, REQUEST_CODE_FILTROS_BUSQUEDA_PRODUCTOS);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    /**
     * Shows the filter icon only when the store has a featured-products category, and hides it
     * otherwise.
     */
    private void setVisibilityFiltros() {
        if(ParametrosTiendaEnMiddleware.tieneCategoriaProductosDestacados(sp)) {
            ivMostrarFiltrosProductos.setVisibility(View.VISIBLE);
        } else {
            ivMostrarFiltrosProductos.setVisibility(View.GONE);
        }
    }

    private void mostrarClienteElegido() {
        // The selected-client button is configured only when both an employee and a client are
        // selected in Common. Otherwise it keeps its layout defaults.
        if (Common.empleadoSeleccionado != null && Common.clienteSeleccionado != null) {
            UIEmpleadoUtils.configurarBotonClienteElegido(bClienteSeleccionado, Common.clienteSeleccionado, this);
        }
    }

    private void obtenerDatosProductoBanner(int idProducto) {
        // The query uses the stored default country and the selected client's language and groups,
        // so prices and texts match that client.
        String url = BuilderUrlsProductosPrestahop.construirURLObtenerProductoPorId(idProducto, sp.getString("idCountryDefault", ""),
                "0", Common.clienteSeleccionado.getIdIdioma(), Common.clienteSeleccionado.getIdsGrupos(), ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sp));

        Ion.with(this)
                .load(url)
                .basicAuthentication(Common.apiKey, Common.apiKey)
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Only an HTTP 200 response is processed. A null result or any other
                        // status ends silently without opening anything.
                        if (result != null && result.getHeaders().code() == 200) {
                            InputStream is = null;
                            try {
                                is = new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8));

                                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                                Document xmlDoc = dBuilder.parse(is);

                                List<Producto> multiplesProductos = ProcesadorXMLProducto.procesarXMLProductos(xmlDoc);
                                // Only the first parsed product is used. It is turned into a JSON
                                // string with Gson and passed to the product sheet under the
                                // "producto" extra.
                                if(multiplesProductos != null && multiplesProductos.size() > 0) {
                                    Producto productoBanner = multiplesProductos.get(0);
                                    Gson gson = new Gson();
                                    String productoBannerSerializable = gson.toJson(productoBanner);
                                    Intent i = new Intent(HomeActivity.this, FichaProductoActivity.class);
                                    i.putExtra("producto", productoBannerSerializable);
                                    startActivity(i);
                                }
                            } catch (SAXException | IOException | ParserConfigurationException ex) {
                                // Parse and I/O failures are recorded in Crashlytics, and no
                                // screen is opened.
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            } finally {
                                // The stream is closed whether parsing succeeded or not, and a
                                // failure to close is recorded as well.
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    private void mostrarTituloListadoProductos() {
        // The stored title wins when it is not empty. Otherwise the string resource is used.
        String tituloListadoProductosPrincipal = sp.getString("tituloListadoProductosPrincipal", "");
        if(!tituloListadoProductosPrincipal.equalsIgnoreCase("")) {
            tvTituloListadoProductosHome.setText(tituloListadoProductosPrincipal);
        } else {
            tvTituloListadoProductosHome.setText(getString(R.string.titulo_listado_productos_principal));
        }
    }

    // Configura el listado de productos en una cuadrícula de dos columnas
    public void setRecyclerView() {
        recyclerView = findViewById(R.id.rvProductosHome);
        layoutManager = new GridLayoutManager(this, 2);
        // The adapter receives productosMostrados itself, so later addAll and clear calls on that
        // list show up after notifyDataSetChanged.
        adapter = new FichaProductoAdapter(productosMostrados, this, Glide.with(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setRecyclerViewPreloaderGlide() {
        // The size provider takes its target size from the card views it sees, and the preloader
        // fetches images for up to 12 items ahead of the scroll position. For this to work, the
        // adapter has to act as Glide's preload model provider.
        ViewPreloadSizeProvider sizeProvider = new ViewPreloadSizeProvider<Producto>();
        RecyclerViewPreloader<Producto> preloader = new RecyclerViewPreloader<Producto>(Glide.with(this),
                adapter, sizeProvider, 12);

        recyclerView.addOnScrollListener(preloader);
    }

    private void obtenerCategorias(Categoria categoria) {
        // A null category means a root load, which clears Common.categorias. A non-null category
        // means loading that category's children into it.
        boolean insertarRaiz = categoria == null ? true : false;
        try {

            String url = "";
            if (insertarRaiz) {
                Common.categorias.clear();
                // The root request asks for categories at the stored level. A stored 0 shows an
                // error toast, but the request is still built and sent with that level.
                int nivelCategoriasPadreProductos = sp.getInt("nivelCategoriaPadreProducto", 0);
                if (nivelCategoriasPadreProductos == 0) {
                    Toast.makeText(this, "Hubo algún problema al intentar obtener las categorías de productos", Toast.LENGTH_SHORT).show();
                }
                url = BuilderUrlsCategoriasPrestashop.construirURLObtenerCategoriaPorNivel(String.valueOf(nivelCategoriasPadreProductos), "name", "ASC");
            } else {
                // Child requests pass true and sort by name ascending, just as the root request
                // sorts by name.
                url = BuilderUrlsCategoriasPrestashop.construirURLObtenerCategoriasHijas(categoria.getId(), true, "name", "ASC");
            }
            // The lambda needs an effectively final copy of the flag to know where to store each
            // parsed category.
            final boolean insertarRaizFinal = insertarRaiz;


            // Each request finishes asynchronously, so the tree in Common.categorias fills in
            // gradually as the nested child responses arrive.
            Ion.with(getApplicationContext())
                    .load(url)
                    .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                    .asString()
                    .setCallback((e, result) -> {
                        // Procesar el resultado en formato XML
                        try {
                            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                            // A null response makes getBytes throw. The outer catch below logs
                            // that like any parse failure.
                            InputStream is = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                            Document xmlDoc = builder.parse(is);
                            int numEtiquetasCategory = xmlDoc.getElementsByTagName("category").getLength();

                            // result contiene la respuesta en formato XML como una cadena de texto
                            if (numEtiquetasCategory > 0) {
                                // Categories are parsed only when the response has at least one
                                // category tag and at least one name tag.
                                int numEtiquetasNombre = numEtiquetasCategory > 0 ? xmlDoc.getElementsByTagName("name").getLength() : 0;
                                if (numEtiquetasNombre > 0) {
                                    // Se encontró la etiqueta "<category>"
                                    NodeList listaCategorias = xmlDoc.getElementsByTagName("category");
                                    for (int i = 0; i < listaCategorias.getLength(); i ++) {
                                        Node nodo = listaCategorias.item(i);
                                        if (nodo.getNodeType() == Node.ELEMENT_NODE) {
                                            Element elementoCategoria = (Element) nodo;
                                            // The id is taken from the first id element inside
                                            // each category element.
                                            int id = Integer.parseInt(elementoCategoria.getElementsByTagName("id").item(0).getTextContent());
                                            try {
                                                Element elementoNombreCategoria = (Element) elementoCategoria.getElementsByTagName("name").item(0);
                                                // The name is the text of the first language entry
                                                // under name. A missing name element gives an empty
                                                // name, which skips the category.
                                                String nombreCategoria = elementoNombreCategoria != null ? elementoNombreCategoria.getElementsByTagName("language").item(0).getTextContent() : "";
                                                if(!nombreCategoria.equals("")) {
                                                    Element elementoHijosCategoria = (Element) elementoCategoria.getElementsByTagName("categories").item(0);
                                                    // A category counts as having children when its
                                                    // nested categories element contains category
                                                    // entries. Such a category triggers its own child
                                                    // request with this Categoria as the target.
                                                    boolean tieneHijos = elementoHijosCategoria != null && elementoHijosCategoria.getElementsByTagName("category").getLength() > 0;
                                                    Categoria cat = new Categoria(id, nombreCategoria, tieneHijos);
                                                    // Procesar el resto de los nodos recursivamente
                                                    if (tieneHijos) {
                                                        obtenerCategorias(cat);
                                                    } else {
                                                        // Si la categoría no tiene hijas, entonces obtener el número de productos que contiene
                                                        Element productosElement = (Element) elementoCategoria.getElementsByTagName("products").item(0);
                                                        if (productosElement != null) {
                                                            NodeList productosList = productosElement.getElementsByTagName("product");
                                                            cat.setNumProductos(productosList.getLength());
                                                        }
                                                    }
                                                    // Root results go into the shared list, and child
                                                    // results are attached to the parent passed into
                                                    // this call.
                                                    if (insertarRaizFinal) {
                                                        Common.categorias.add(cat);
                                                    } else {
                                                        categoria.anadirCategoriaHija(cat);
                                                    }
                                                }
                                            } catch (NullPointerException ex) {
                                                // A null pointer while reading one category skips
                                                // only that category. The loop carries on with the
                                                // rest.
                                                Log.e("NullPointerExCAT", ex.toString());
                                            }

                                        }
                                    }
                                }
                            }

                        } catch (Exception ex) {
                            Log.e("ERROR Categorias", ex.toString());
                        }
                    });

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void obtenerProductos() {
        // Sort defaults stay null unless the store-specific check below holds, which sets name
        // ascending.
        String tipoOrdenacion = null;
        String ordenacion = null;
        if(ConfiguracionTiendaPrestashop.esTiendaDistribucionesRioja()) {
            tipoOrdenacion = "name";
            ordenacion = "ASC";
        }

        String url;
        if(ParametrosTiendaEnMiddleware.tieneCategoriaProductosDestacados(sp)) {
            int idCategoriaProductosDestacados = ParametrosTiendaEnMiddleware.getIdCategoriaProductosDestacados(sp);
            // Obtener tipo ordenación desde las facetas
            if(facetas.size() > 0) {
                // The selected filter of the last facet decides the sort. Ids 1 and 2 give name
                // ascending and descending, and ids 3 and 4 give price ascending and descending.
                // Any other id keeps the defaults set above.
                FiltroProducto filtro = IterableUtils.find(facetas.get(facetas.size() - 1).getFiltros(), FiltroProducto::isSeleccionado);
                switch (filtro.getId()) {
                    case "1":
                        tipoOrdenacion = "name";
                        ordenacion = "ASC";
                        break;
                    case "2":
                        tipoOrdenacion = "name";
                        ordenacion = "DESC";
                        break;
                    case "3":
                        tipoOrdenacion = "price";
                        ordenacion = "ASC";
                        break;
                    case "4":
                        tipoOrdenacion = "price";
                        ordenacion = "DESC";
                        break;
                }
            }
            // The featured-category request sends the page size as the limit and
            // numProductosCargados as the offset. It also sends the facets so the service applies
            // the chosen filters.
            url = BuilderUrlsProductosPrestahop.construirURLObtenerProductoDeCategoria(this, idCategoriaProductosDestacados,
                    sp.getString("idCountryDefault", ""),
                    "0",
                    Common.clienteSeleccionado.getIdIdioma(),
                    MAX_NUMERO_PRODUCTOS_A_OBTENER,
                    numProductosCargados,
                    tipoOrdenacion,
                    ordenacion,
                    Common.clienteSeleccionado.getIdsGrupos(),
                    facetas,
                    ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sp));
        } else {
            // Si no existe categoría de productos destacados, entonces obtener todos los productos de la tienda
            if(ordenacion == null) {
                // When no sort was set above, all products come back newest id first.
                tipoOrdenacion = "id_product";
                ordenacion = "DESC";
            }

            url = BuilderUrlsProductosPrestahop.construirURLObtenerTodosLosProductos(this, sp.getString("idCountryDefault", ""),
                    "0",
                    Common.clienteSeleccionado.getIdIdioma(),
                    MAX_NUMERO_PRODUCTOS_A_OBTENER,
                    numProductosCargados,
                    tipoOrdenacion,
                    ordenacion,
                    Common.clienteSeleccionado.getIdsGrupos(),
                    ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sp));
        }


        // The flag and the progress indicator are set before the asynchronous request, so scroll
        // events during the wait do not request the same page again.
        cargandoProductos = true;
        mostrarProgressBarCargaProductos();

        ProductoRepository.obtenerProductos(url, this, new CallBackProducto() {
            @Override
            public void procesarObtencionProductosOK(List<Producto> nuevosProductos) {
                if (nuevosProductos != null) {
                    // The offset grows by the number actually received. For example, a first page
                    // of 30 makes the next request start at 30.
                    numProductosCargados += nuevosProductos.size();
                    productosMostrados.addAll(nuevosProductos);
                    adapter.notifyDataSetChanged();
                    // The loading flag stays set here. It is cleared only after the stock step
                    // finishes.
                    comprobarObtenerStockProductos(nuevosProductos);
                } else {
                    // A null list is taken as the end of the listing, and further scroll loads are
                    // stopped.
                    noExistenMasProductos = true;
                    cargandoProductos = false;
                    ocultarProgressBarCargaProductos();
                }
            }

            @Override
            public void procesarObtencionProductosError() {
                // On error the loading flag is cleared but the offset is left unchanged, so a
                // later scroll asks for the same page again.
                cargandoProductos = false;
                ocultarProgressBarCargaProductos();
                mostrarErrorObtencionProductos();
            }
        });
    }

    private void comprobarObtenerStockProductos(List<Producto> nuevosProductos) {
        // Only products without combinations are sent for stock lookup.
        List<Producto> productosSinCombinaciones = new ArrayList<>();
        for (Producto p : nuevosProductos) {
            if(!p.tieneCombinaciones()) {
                productosSinCombinaciones.add(p);
            }
        }

        // Stock is fetched only when the shop manages stock and at least one product qualifies.
        // Otherwise loading ends here, and the listing container is shown if it was still hidden.
        if (ConfiguracionTiendaPrestashop.esTiendaConGestionDeStockEnPrestashop(sp)) {
            if(productosSinCombinaciones.size() > 0) {
                obtenerStockProductos(productosSinCombinaciones);
            } else {
                cargandoProductos = false;
                ocultarProgressBarCargaProductos();
                if(lyContenedorListadoProductosHome.getVisibility() == View.GONE) {
                    lyContenedorListadoProductosHome.setVisibility(View.VISIBLE);
                }
            }
        } else {
            cargandoProductos = false;
            ocultarProgressBarCargaProductos();
            if(lyContenedorListadoProductosHome.getVisibility() == View.GONE) {
                lyContenedorListadoProductosHome.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * On success, loading ends and the listing becomes visible. On failure, a dialog lets the user
     * retry with the same products or close the screen, and cargandoProductos stays true while the
     * dialog is open.
     */
    private void obtenerStockProductos(List<Producto> nuevosProductos) {
        ProductoRepository.obtenerStockProductos(this, nuevosProductos, new IStockProductoCallback() {
            @Override
            public void procesarResultadoOKStock() {
                cargandoProductos = false;
                ocultarProgressBarCargaProductos();
                if(lyContenedorListadoProductosHome.getVisibility() == View.GONE) {
                    lyContenedorListadoProductosHome.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void procesarResultadoKOStock() {
                DialogUtils.crearAlertDialogGenericoAceptarCancelar(HomeActivity.this, getString(R.string.reobtenerStockProducto), new IDialogAceptarCancelarCallBack() {
                    @Override
                    public void aceptarDialog() {
                        // Intentar de nuevo obtener el stock de los productos
                        obtenerStockProductos(nuevosProductos);
                    }

                    @Override
                    public void cancelarDialog() {
                        // Cerrar activity
                        finish();
                    }
                } );
            }
        });
    }

    private void mostrarProgressBarCargaProductos() {
        // An empty list means the first load, so the full loading panel is shown. Later pages use
        // the small indicator.
        if(productosMostrados.size() == 0) {
            lyProgressBarPrimerCargaProductos.setVisibility(View.VISIBLE);
        } else {
            ivProgressBarScrollProductosHome.setVisibility(View.VISIBLE);
        }
    }

    private void ocultarProgressBarCargaProductos() {
        // Whichever indicator is visible is hidden, with the first-load panel checked first.
        if(lyProgressBarPrimerCargaProductos.getVisibility() == View.VISIBLE) {
            lyProgressBarPrimerCargaProductos.setVisibility(View.GONE);
        } else {
            if(ivProgressBarScrollProductosHome.getVisibility() == View.VISIBLE) {
                ivProgressBarScrollProductosHome.setVisibility(View.GONE);
            }
        }
    }

    private void mostrarErrorObtencionProductos() {
        Toast.makeText(this, R.string.problema_al_obtener_productos, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen refreshes the cart badge and redraws the cards from the current
        // shared state.
        Common.actualizarIconCart(contadorCart);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply from the filters screen is handled. A cancel leaves the current
        // list and facets unchanged.
        if (requestCode == REQUEST_CODE_FILTROS_BUSQUEDA_PRODUCTOS) {
            // Comprueba si la pantalla de filtros envió un resultado exitoso
            if (resultCode == RESULT_OK) {
                // Recibe las facetas devueltas por la pantalla de filtros
                facetas = data.getParcelableArrayListExtra("facetas");
                // An existing list is emptied and the offset reset so the filtered listing starts
                // again from offset 0.
                if (productosMostrados != null && productosMostrados.size() > 0) {
                    productosMostrados.clear();
                    adapter.notifyDataSetChanged();
                    numProductosCargados = 0;
                }
                // The filtered list is paged from its start again.
                noExistenMasProductos = false;
                // The reload shows the first-load panel again, because the list is now empty.
                obtenerProductos();
            }
        }
    }
}
