package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.FichaProductoAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ConfiguracionTiendaPrestashop;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.interfaces.CallBackProducto;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;
import com.app.sdi.prestashopapp.interfaces.IStockProductoCallback;
import com.app.sdi.prestashopapp.models.FiltrosBusquedaProductos;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Actividad de búsqueda de productos.
 */
public class BusquedaProductosActivity extends AppCompatActivity {

    // Número máximo de productos que se obtienen en cada petición
    private final int MAX_NUMERO_PRODUCTOS_A_OBTENER = 30;
    /**
     * This is the adapter's backing list. It is changed in place and followed by
     * notifyDataSetChanged, never replaced.
     */
    private List<Producto> productosMostrados;
    private SharedPreferences sharedPreferences;
    private ImageView flechaAtras;
    private RelativeLayout goCart;
    private SearchView searchView;
    private Toolbar toolbar;
    private TextView tvTextoBuscado;
    private TextView tvNoExistenProductos;
    private TextView contadorCart;
    // Progressbar que se muestra al cargar más productos con el scroll
    private ProgressBar progressbarScrollListadoBusquedaProductos;
    private RecyclerView recyclerViewListadoProductosBuscados;
    private LinearLayout contenedorRecyclerView;
    private LinearLayout lyContenedorProgressBarBusquedaProductos;
    private GridLayoutManager layoutManagerListadoProductos;
    private FichaProductoAdapter adapterProducto;

    private String textoBusquedaProducto;
    // Offset de los productos que se están buscando
    private int offsetProductosBuscados;
    /**
     * This is true from request start until results and any stock lookup have finished.
     */
    private boolean cargandoProductos;
    private FiltrosBusquedaProductos filtrosBusquedaProductos;
    /**
     * This is set only when the service returns null for a page.
     */
    private boolean noExistenMasProductos;
    /**
     * Numbers each products request, so only the answers to the latest one count.
     */
    private int peticionesProductos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busqueda_productos);

        // Colors, country, shop id and stock settings read below all come from this preferences
        // file.
        sharedPreferences = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

        // Singleton que almacena los filtros para la búsqueda de productos
        filtrosBusquedaProductos = FiltrosBusquedaProductos.getInstancia();

        productosMostrados = new ArrayList<>();

        // Inicializar views
        inicializarViews();

        // Mostrar toolbar con los iconos en su sitio
        mostrarToolbar();

        // Inicializar recyclerView para mostrar el listado de productos
        setRecyclerViewAdapterListadoProductos();

        // Gestionar los eventos de la actividad
        gestionarEventos();
    }


    /**
     * Inicializa todas las views de la actividad.
     */
    private void inicializarViews() {
        toolbar = findViewById(R.id.toolbar);
        searchView = findViewById(R.id.searchView);
        goCart = findViewById(R.id.goCart);
        contadorCart = findViewById(R.id.contadorCart);
        flechaAtras = findViewById(R.id.arrow);
        tvTextoBuscado = findViewById(R.id.textoBuscado);
        tvNoExistenProductos = findViewById(R.id.txtviewNoExistenProductos);
        progressbarScrollListadoBusquedaProductos = findViewById(R.id.progressbarScrollListadoBusquedaProductos);
        lyContenedorProgressBarBusquedaProductos = findViewById(R.id.lyContenedorProgressBarBusquedaProductos);
        contenedorRecyclerView = findViewById(R.id.contenedorRecyclerViewProductosBuscados);
        recyclerViewListadoProductosBuscados = findViewById(R.id.listadoBusqueda);
    }


    /**
     * Muestra el toolbar con los iconos adaptados a donde tiene que estar.
     */
    private void mostrarToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        try {
            // Colors apply only when colorPrimario is stored. Color.parseColor throws
            // IllegalArgumentException on a malformed or empty string, including color3. That is
            // recorded, and the toolbar may already be recolored when the counter tint fails.
            if (!sharedPreferences.getString("colorPrimario", "").equals("")) {
                toolbar.setBackground(new ColorDrawable(Color.parseColor(sharedPreferences.getString("colorPrimario", ""))));
                contadorCart.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sharedPreferences.getString("color3", ""))));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        configurarSearchView();
        Common.actualizarIconCart(contadorCart);
    }


    /**
     * Establece la fuente del campo de texto del searchView.
     */
    private void configurarSearchView() {
        // The search text field is an internal platform view found by resource name. If the lookup
        // fails, searchTextView is null and the default font stays.
        int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = searchView.findViewById(id);
        if (searchTextView != null) {
            searchTextView.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat));
        }
    }


    /**
     * Inicializa el recyclerView del listado de productos con su adaptador y su layoutManager.
     */
    private void setRecyclerViewAdapterListadoProductos() {
        // The grid shows two products per row.
        layoutManagerListadoProductos = new GridLayoutManager(this, 2);

        // Establecer el adaptador y el layoutManager al recyclerView del listado de productos
        adapterProducto = new FichaProductoAdapter(productosMostrados, BusquedaProductosActivity.this, Glide.with(this));
        recyclerViewListadoProductosBuscados.setAdapter(adapterProducto);
        recyclerViewListadoProductosBuscados.setLayoutManager(layoutManagerListadoProductos);
    }


    /**
     * Gestiona los eventos de la actividad
     */
    private void gestionarEventos() {
        // Gestionar el evento de click en flecha atrás
        manejarEventoClickFlechaAtras();

        // Gestionar el evento del click en el searchView
        manejarEventoSearchView();

        // Gestionar el evento de click en el icono del carrito
        manejarEventoClickCarrito();

        // Gestionar el evento del scroll para cargar otra tanda de productos
        manejarEventoScrollProductos();
    }


    /**
     * Gestiona el evento de click en flecha atrás.
     */
    private void manejarEventoClickFlechaAtras() {
        flechaAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Volver atrás
                onBackPressed();
            }
        });
    }


    /**
     * Gestiona el evento searchView.
     */
    private void manejarEventoSearchView() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            private Timer timer = new Timer();

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling. Searches
                // start only from text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Cancelar cualquier búsqueda pendiente y reiniciar el timer
                timer.cancel();
                // A cancelled java.util.Timer cannot schedule tasks again, so each keystroke
                // replaces it with a new one. Any search still waiting for the previous text is
                // dropped.
                timer = new Timer();

                // Only trimmed text of 3 or more characters schedules a search. Shorter text just
                // shows the hint, and since the timer was already cancelled, no earlier pending
                // search runs either.
                if (s.trim().length() >= 3) {
                    // This is an 800 ms debounce. Typing "lamp" quickly sends one request, 800 ms
                    // after the last key, not one per letter.
                    long delay = 800;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the Timer's own thread, so views, the adapter list
                            // and the paging fields must be touched on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                // Ocultar el texto cuando se empiecen a buscar productos
                                if (tvNoExistenProductos.getVisibility() == View.VISIBLE) {
                                    tvNoExistenProductos.setVisibility(View.GONE);
                                }

                                // Mostrar el progressBar por si se tarda en cargar la información
                                lyContenedorProgressBarBusquedaProductos.setVisibility(View.VISIBLE);

                                // Se resetean los parámetros de control del scroll porque se van a volver a cargar los productos
                                noExistenMasProductos = false;
                                // A new text restarts paging from the first product. Re-enabling
                                // noExistenMasProductos lets scrolling load further pages again.
                                offsetProductosBuscados = 0;

                                // Limpiar la lista mostrada previamente y notificar al adaptador
                                if (productosMostrados.size() > 0) {
                                    productosMostrados.clear();
                                    adapterProducto.notifyDataSetChanged();
                                }

                                // The filter gets the trimmed, lower-cased text, while the label
                                // below shows the text as typed.
                                textoBusquedaProducto = s.trim().toLowerCase();

                                tvTextoBuscado.setText(s);

                                // Solo se actualizan los filtros para la búsqueda de productos si el texto no está vacío
                                if (!textoBusquedaProducto.equals("")) {
                                    // This mutates the shared filter instance, so the text stays
                                    // set on it after this screen.
                                    filtrosBusquedaProductos.setTextoBusqueda(textoBusquedaProducto);
                                    filtrosBusquedaProductos.setTieneTextoBusqueda(true);

                                    // Lanzar la búsqueda de productos con los filtros elegidos
                                    buscarProductos(filtrosBusquedaProductos);
                                }
                            }
                        });
                    }
                }, delay);
            } else {
                tvTextoBuscado.setText(R.string.labelTresCaracteres);
            }
            // Returning true marks every text change as handled here.
            return true;
        }
    });
    }


    /**
     * Gestiona el evento de click sobre el icono del carrito.
     */
    private void manejarEventoClickCarrito() {
        goCart.setOnClickListener(v -> {
            // The cart opens only when it has at least one line. Otherwise a short toast is shown.
            if (Common.lineasCarrito.size() > 0) {
                Intent intent = new Intent(this, CarritoCompraActivity.class);
                // If the cart activity is already in the back stack, the activities above it are
                // finished and it is brought forward instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Toast.makeText(this, "No hay ningún producto añadido", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Gestiona el evento de scroll.
     */
    private void manejarEventoScrollProductos() {
        recyclerViewListadoProductosBuscados.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = layoutManagerListadoProductos.getChildCount();
                int totalItemCount = layoutManagerListadoProductos.getItemCount();
                int pastVisibleItems = layoutManagerListadoProductos.findFirstVisibleItemPosition();

                // Only downward scrolls count, and never while a request is running or after the
                // end has been reached.
                if (dy > 0 && !cargandoProductos && !noExistenMasProductos &&
                        // Solo se cargan más productos si ya se ha obtenido al menos una tanda completa
                        offsetProductosBuscados >= MAX_NUMERO_PRODUCTOS_A_OBTENER) {

                    // Si el número de elementos visibles más el primer elemento visible es mayor o igual que el total de elementos, entonces se carga
                    if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                        progressbarScrollListadoBusquedaProductos.setVisibility(View.VISIBLE);

                        buscarProductos(filtrosBusquedaProductos);
                    }
                }
            }
        });
    }


    /**
     * Busca productos en Prestashop.
     *
     * @param filtrosBusquedaProductos filtros para la búsqueda de productos.
     */
    public void buscarProductos(FiltrosBusquedaProductos filtrosBusquedaProductos) {
        String orderBy, orderWay;

        // Establecer el orden de búsqueda de productos
        if (ConfiguracionTiendaPrestashop.esTiendaDistribucionesRioja()) {
            orderBy = "name";
            orderWay = "ASC";
        } else {
            orderBy = "id_product";
            orderWay = "DESC";
        }

        // This reads Common.clienteSeleccionado, so a selected client must already be set when a
        // search runs.
        String urlSolicitud = BuilderUrlsProductosPrestahop.construirURLBusquedaProductos(
                BusquedaProductosActivity.this,
                filtrosBusquedaProductos,
                sharedPreferences.getString("idCountryDefault", ""),
                "0",
                Common.clienteSeleccionado.getIdIdioma(),
                MAX_NUMERO_PRODUCTOS_A_OBTENER,
                offsetProductosBuscados,
                orderBy,
                orderWay,
                Common.clienteSeleccionado.getIdsGrupos(),
                sharedPreferences.getInt("idShop", 1));
        // This is set before the request so the scroll listener cannot start a second request for
        // the same offset. It is cleared on a null result, on an error, when no stock lookup is
        // needed, or after a successful stock lookup. It stays true while the stock retry dialog
        // is open.
        cargandoProductos = true;
        // Mostrar el progressbar de carga de productos (de scroll si ya hay productos cargados, o el de carga inicial si el listado está vacío)
        mostrarProgressBarCargaProductos();
        final int peticion = ++peticionesProductos;
        ProductoRepository.obtenerProductos(urlSolicitud, this, new CallBackProducto() {
            @Override
            public void procesarObtencionProductosOK(List<Producto> productosServicio) {
                // An answer for an earlier text, or a page of it, is dropped.
                if (peticion != peticionesProductos) return;
                // Paging ends only on a null result. A non-null list advances the offset by its
                // size, so an empty list leaves paging enabled.
                if (productosServicio != null) {
                    // Añadir los productos obtenidos a la lista de productos mostrados
                    productosMostrados.addAll(productosServicio);
                    // The offset grows by the number received. For example, two full pages give
                    // 60, and a third page of 12 gives 72, which becomes the next request's
                    // offset.
                    offsetProductosBuscados += productosServicio.size();

                    // Notificar al adaptador para que se actualice la lista de productos que se está mostrando
                    adapterProducto.notifyDataSetChanged();

                    // Solicitar el stock de los productos que no tengan combinaciones
                    comprobarObtenerStockProductos(productosServicio);
                } else {
                        // No hay más productos que obtener
                        noExistenMasProductos = true;
                        cargandoProductos = false;

                        // Ocultar el progressbar de carga de productos
                        ocultarProgressBarCargaProductos();

                        // This is checked after a null result, so an empty list here means the
                        // current text matched nothing at all.
                        if (esPrimeraObtencionDeProductos()) {
                            tvNoExistenProductos.setVisibility(View.VISIBLE);
                        }
                    }
            }

            @Override
            public void procesarObtencionProductosError() {
                if (peticion != peticionesProductos) return;
                cargandoProductos = false;

                // Ocultar el progressbar de carga de productos
                ocultarProgressBarCargaProductos();

                mostrarErrorObtencionProductos();
            }
        });
    }

    /**
     * Comprueba si es necesario obtener el stock de los productos obtenidos mediante prestashop.
     *
     * @param productosServicio productos obtenidos al llamar al servicio web.
     */
    private void comprobarObtenerStockProductos(List<Producto> productosServicio) {
        // Productos sin combinaciones a los que se les va a actualizar el stock
        List<Producto> productosCombinacion = new ArrayList<>();

        for (Producto producto : productosServicio) {
            // Stock is requested only for products without combinations, despite the list's name.
            if (!producto.tieneCombinaciones()) {
                productosCombinacion.add(producto);
            }
        }

        // Obtener el stock de los productos sin combinaciones si la tienda gestiona el stock en prestashop y si hay productos a los cuales actualizar el stock
        if (ConfiguracionTiendaPrestashop.esTiendaConGestionDeStockEnPrestashop(sharedPreferences) && productosCombinacion.size() > 0) {
            obtenerStockProductos(productosCombinacion);
        } else {
            cargandoProductos = false;
            ocultarProgressBarCargaProductos();
            contenedorRecyclerView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Obtiene el stock de los productos con el servicio web. Si falla, se pregunta al usuario si quiere reintentarlo.
     * @param productos Productos a solicitar su stock a Prestashop
     */
    private void obtenerStockProductos(List<Producto> productos) {
        final int peticion = peticionesProductos;
        ProductoRepository.obtenerStockProductos(this, productos, new IStockProductoCallback() {
            @Override
            public void procesarResultadoOKStock() {
                // The stock of an earlier search's products no longer ends the loading.
                if (peticion != peticionesProductos) return;
                cargandoProductos = false;
                ocultarProgressBarCargaProductos();
                contenedorRecyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void procesarResultadoKOStock() {
                if (peticion != peticionesProductos) return;
                // Accept repeats the lookup with the same products. Cancel closes the whole search
                // screen.
                DialogUtils.crearAlertDialogGenericoAceptarCancelar(BusquedaProductosActivity.this, getString(R.string.reobtenerStockProducto), new IDialogAceptarCancelarCallBack() {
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
     * Muestra el progressbar de carga de productos. Si el listado está vacío se muestra el progressbar de carga inicial
     * y se oculta el listado; si no, se muestra el progressbar que aparece al final del listado de productos.
     */
    private void mostrarProgressBarCargaProductos() {
        // An empty list gets the full-screen loader and the list is hidden. The list is shown
        // again only by the stock-completion paths.
        if (productosMostrados.size() == 0) {
            lyContenedorProgressBarBusquedaProductos.setVisibility(View.VISIBLE);
            contenedorRecyclerView.setVisibility(View.GONE);
        } else {
            progressbarScrollListadoBusquedaProductos.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Oculta el progressbar de carga de productos.
     */
    private void ocultarProgressBarCargaProductos() {
        // This hides at most one bar. The full-screen container takes precedence over the bottom
        // scroll bar.
        if (lyContenedorProgressBarBusquedaProductos.getVisibility() == View.VISIBLE) {
            lyContenedorProgressBarBusquedaProductos.setVisibility(View.GONE);
        } else if (progressbarScrollListadoBusquedaProductos.getVisibility() == View.VISIBLE) {
            progressbarScrollListadoBusquedaProductos.setVisibility(View.GONE);
        }
    }

    /**
     * Muestra un mensaje indicando que ha ocurrido un error en la obtención de productos.
     */
    private void mostrarErrorObtencionProductos() {
        Toast.makeText(this, R.string.error_busqueda_productos, Toast.LENGTH_LONG).show();
    }

    /**
     * Indica si es la primera vez (al buscar o aplicar filtros) que se obtienen los productos.
     */
    private boolean esPrimeraObtencionDeProductos() {
        return productosMostrados.size() == 0;
    }

    /**
     * Actualiza la vista cuando se vuelve a la pantalla de búsqueda.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Actualizar el contador del carrito de compra
        Common.actualizarIconCart(contadorCart);

        // Notificar al adaptador que ha habido un cambio en el carrito para que se le muestre al usuario
        adapterProducto.notifyDataSetChanged();
    }

}
