/*
 * Shows a paged, sortable and searchable list of the customers the selected employee may choose,
 * with buttons to register a customer and open the order history. Every load path ends in
 * procesarClientes or procesarErrorObtencionClientes. These share the paging state: offsets, the
 * loading flag, the all-loaded flag and the first-load flag. A full list goes through
 * obtenerClientesSegunTipoDeEmpleado, which fetches one page of either every customer or only the
 * employee's assigned ids. A search chains three requests (first name, last name, email), merges
 * and deduplicates them, and then hands the result to the same procesarClientes step.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.ClientesAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.CallBackObtencionClientes;
import com.app.sdi.prestashopapp.interfaces.CallBackObtencionIdsClientesEmpleado;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.Empleado;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.app.sdi.prestashopapp.models.usuario.SortClienteByNombre;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsClientePrestashop;
import com.google.android.material.button.MaterialButton;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ListadoClientesActivity extends AppCompatActivity {

    /**
     * Sort direction for every request; getOrden supplies the "ASC" or "DESC" text that goes to
     * the URL builders as the direction argument.
     */
    private enum OrdenListadoClientes {ASCENDENTE("ASC"), DESCENDENTE("DESC");

        OrdenListadoClientes(String ordenClientes) {
            this.orden = ordenClientes;
        }

        private final String orden;

        public String getOrden() {
            return orden;
        }
    }

    private Toolbar toolbar;
    private ImageView ivToolbarLogo;
    private TextView tvEncabezadoSeleccionarCliente;
    private RecyclerView rvClientes; // Recycler View para los clientes
    private ClientesAdapter adapterClientes;
    private LinearLayoutManager layoutManager;
    private ImageView ivOrdenListadoClientes;

    /**
     * Backing list for the adapter; it is only cleared or appended to in place, never reassigned
     * after inicializarAtributos, followed each time by notifyDataSetChanged.
     */
    private List<Cliente> clientes;
    private OrdenListadoClientes ordenListadoClientes;
    private MaterialButton bCrearCliente;
    private SearchView svBusquedaClientes;
    private SwipeRefreshLayout srlListadoClientes;
    private TextView tvNoExistenClientes;
    private ConstraintLayout lyBotonHistPedidos;
    private ImageView ivBotonHistPedidos;

    private ProgressBar pbScrollListadoClientes;
    private View lyProgressBarListadoClientes;

    private Drawable iconoOrdenAscendenteListadoClientes;
    private Drawable iconoOrdenDescendenteListadoClientes;

    /**
     * Decides which spinner a load shows and hides: the full-screen layout when true, the bottom
     * scroll bar when false. An empty first result also shows the no-customers view.
     */
    private boolean esPrimeraCargaDeClientes;
    /**
     * Set when a request starts and cleared in procesarClientes or procesarErrorObtencionClientes,
     * so the scroll listener never starts a second page while one is pending.
     */
    private boolean estaCargandoClientes;
    /**
     * Set by the first empty page and cleared by every reset; while true, scrolling fetches
     * nothing more.
     */
    private boolean obtenidosTodosLosClientes;
    /**
     * Count of customers received for the list so far, including those procesarClientes leaves
     * out, used as the offset of the next non-search page.
     */
    private int offsetClientes;
    /**
     * Each search field pages on its own: these advance by the raw size of that field's own
     * result, before merging, so the next page of each query starts where it stopped.
     */
    private int offsetClientesBuscadosPorNombre;
    private int offsetClientesBuscadosPorApellidos;
    private int offsetClientesBuscadosPorEmail;
    // Campo utilizado para ordenar los clientes
    private String campoOrdenamientoListadoClientes;
    /**
     * Page size sent with every request.
     */
    private final int MAX_NUMERO_CLIENTES_A_OBTENER = 30;

    /**
     * Order matters here: the list must exist before the adapter is built, the sort drawables
     * before the sort icon is shown, and the RecyclerView and its layoutManager before the scroll
     * listener is attached. The first load runs last, once every view and listener is ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_clientes);
        inicializarViews();
        inicializarAtributos();
        mostrarToolbar();
        getDrawablesIconosOrdenamientoClientes();
        mostrarIconoEncabezadoSeleccionarCliente();
        mostrarIconoOrdenamientoListadoClientes(ordenListadoClientes);
        mostrarIconoBotonCrearCliente();
        mostrarIconoBotonHistoricoPedidos();
        setColorSwpeRefresh();
        setRecyclerViewListadoClientes();
        gestionarEventos();
        obtenerClientesSegunTipoDeEmpleado();
    }

    private void inicializarViews() {
        toolbar = findViewById(R.id.toolbarElegirClienteActivity);
        ivToolbarLogo = findViewById(R.id.ivToolbarLogo);
        tvEncabezadoSeleccionarCliente = findViewById(R.id.tvEncabezadoElegirCliente);
        svBusquedaClientes = findViewById(R.id.svBusquedaClientes);
        ivOrdenListadoClientes = findViewById(R.id.ivOrdenListadoClientes);
        bCrearCliente = findViewById(R.id.bCrearCliente);
        rvClientes = findViewById(R.id.rvClientes);
        srlListadoClientes = findViewById(R.id.srlListadoClientes);
        tvNoExistenClientes = findViewById(R.id.tvNoExistenClientes);
        lyBotonHistPedidos = findViewById(R.id.lyHistPedidos);
        ivBotonHistPedidos = findViewById(R.id.ivHistPedidos);
        pbScrollListadoClientes = findViewById(R.id.pbScrollListadoClientes);
        lyProgressBarListadoClientes = findViewById(R.id.lyProgressBarListadoClientes);
    }

    private void inicializarAtributos() {
        clientes = new ArrayList<>();
        ordenListadoClientes = OrdenListadoClientes.ASCENDENTE;
        esPrimeraCargaDeClientes = true;
        campoOrdenamientoListadoClientes = "firstname";
    }

    private void mostrarToolbar() {
        // A non-empty "colorPrimario" preference overrides the toolbar colour; it must be a string
        // Color.parseColor accepts, such as "#RRGGBB".
        SharedPreferences preferences = getSharedPreferences("SymPrestapp",  Context.MODE_PRIVATE);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        if (!preferences.getString("colorPrimario", "").equals("")) {
            toolbar.setBackground(new ColorDrawable(Color.parseColor(preferences.getString("colorPrimario", ""))));

        }
        Common.mostrarLogoToolbar(this, ivToolbarLogo);
    }

    private void getDrawablesIconosOrdenamientoClientes() {
        // Both sort icons are built once here, so mostrarIconoOrdenamientoListadoClientes only
        // swaps between them.
        iconoOrdenAscendenteListadoClientes = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_sort_alpha_up) //
                .size(IconicsSize.dp(24))
                .color(IconicsColor.colorInt(ContextCompat.getColor(this,R.color.azul_orden)));

        iconoOrdenDescendenteListadoClientes = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_sort_alpha_down_alt) //
                .size(IconicsSize.dp(24))
                .color(IconicsColor.colorInt(ContextCompat.getColor(this, R.color.azul_orden)));
    }

    private void mostrarIconoEncabezadoSeleccionarCliente() {
        Drawable iconoUsuarioCirculr = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_user_circle1) //
                .size(IconicsSize.dp(24))
                .color(IconicsColor.colorInt(ContextCompat.getColor(this, R.color.blue)));
        tvEncabezadoSeleccionarCliente.setCompoundDrawablesWithIntrinsicBounds(iconoUsuarioCirculr, null, null, null);
        tvEncabezadoSeleccionarCliente.setCompoundDrawablePadding(Common.convertirDpAPx(18, this));
    }

    /**
     * The parameter, not the field, decides which icon is shown; callers pass the field after it
     * has been toggled.
     */
    private void mostrarIconoOrdenamientoListadoClientes(OrdenListadoClientes ordenListadoClientes) {
        if (ordenListadoClientes == OrdenListadoClientes.ASCENDENTE) {
            ivOrdenListadoClientes.setImageDrawable(iconoOrdenAscendenteListadoClientes);
        }
        else {
            ivOrdenListadoClientes.setImageDrawable(iconoOrdenDescendenteListadoClientes);
        }
    }

    private void mostrarIconoBotonCrearCliente() {
        Drawable iconoMas = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_plus) //
                .size(IconicsSize.dp(12))
                .color(IconicsColor.colorInt(ContextCompat.getColor(this, R.color.white)));
        bCrearCliente.setIcon(iconoMas);
        bCrearCliente.setIconGravity(MaterialButton.ICON_GRAVITY_START);
        bCrearCliente.setIconPadding(Common.convertirDpAPx(16, this));
    }

    private void mostrarIconoBotonHistoricoPedidos() {
        IconicsDrawable iconoHistoricoPedidos = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_clipboard_list);
        ivBotonHistPedidos.setImageDrawable(iconoHistoricoPedidos);
    }

    private void setColorSwpeRefresh() {
        srlListadoClientes.setColorSchemeResources(R.color.morado);
    }

    /**
     * Looks up rvClientes again and gives the adapter the clientes list that every load fills.
     */
    public void setRecyclerViewListadoClientes() {
        rvClientes = findViewById(R.id.rvClientes);
        layoutManager = new LinearLayoutManager(this);
        adapterClientes = new ClientesAdapter(clientes, this);
        rvClientes.setAdapter(adapterClientes);
        rvClientes.setLayoutManager(layoutManager);
    }

    private void gestionarEventos() {
        gestionarEventoClickInfoToolbar();
        gestionarEventoBusquedaClientes();
        gestionarEventoClickIconoOrdenClientes();
        gestionarEventoClickBotonCrearCliente();
        gestionarEventoScrollListadoClientes();
        gestonarEventoSwipeRefreshListadoClientes();
        gestionarEventoClickBotonHistoricoPedidos();
    }

    private void gestionarEventoClickInfoToolbar() {
        Common.gestionarEventoClickContactoToolbar(this);
    }

    private void gestionarEventoBusquedaClientes() {
        svBusquedaClientes.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // The timer is replaced on each keystroke, so only the last change within 800 ms
            // triggers a load. Typing "ana" quickly cancels the tasks for "a" and "an" and runs
            // one search for "ana".
            private Timer timer = new Timer();

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit action to the SearchView; loading happens only
                // through text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the timer's background thread, so the reset and the
                        // request are moved to the UI thread that owns the views and the list.
                        runOnUiThread(() -> {
                            // A new query restarts paging from scratch: the offsets go to zero,
                            // the list is emptied, and the first-load spinner and empty-view logic
                            // apply again.
                            offsetClientes = 0;
                            esPrimeraCargaDeClientes = true;
                            obtenidosTodosLosClientes = false;
                            resetearListadoClientes();
                            adapterClientes.notifyDataSetChanged();
                            // Whitespace-only text counts as empty, so clearing the field or
                            // typing spaces reloads the full list instead of searching.
                            if (!isVacioCampoBusquedaClientes()) {
                                buscarClientes(getTextoCampoBusquedaClientes());
                            }
                            else {
                                obtenerClientesSegunTipoDeEmpleado();
                            }
                        });
                    }
                }, 800);
                return true;
            }
        });
    }

    private void gestionarEventoClickIconoOrdenClientes() {
        ivOrdenListadoClientes.setOnClickListener((view) -> {
            // The field is toggled first so the icon and the next request both use the new
            // direction.
            invertirOrdenacionListadoClientes(ordenListadoClientes);
            mostrarIconoOrdenamientoListadoClientes(ordenListadoClientes);
            esPrimeraCargaDeClientes = true;
            obtenidosTodosLosClientes = false;
            resetearListadoClientes();
            adapterClientes.notifyDataSetChanged();
            // With search text, only the three search offsets are reset, through
            // resetearListadoClientes; offsetClientes keeps its value on this branch.
            if (!isVacioCampoBusquedaClientes()) {
                buscarClientes(getTextoCampoBusquedaClientes());
            }
            else {
                offsetClientes = 0;
                obtenerClientesSegunTipoDeEmpleado();
            }
        });
    }

    /**
     * Writes the opposite of the given direction into the field; the parameter shadows the field,
     * hence the explicit this.
     */
    private void invertirOrdenacionListadoClientes(OrdenListadoClientes ordenListadoClientes) {
        if (ordenListadoClientes == OrdenListadoClientes.ASCENDENTE) {
            this.ordenListadoClientes = OrdenListadoClientes.DESCENDENTE;
        }
        else {
            this.ordenListadoClientes = OrdenListadoClientes.ASCENDENTE;
        }
    }

    private void gestionarEventoClickBotonCrearCliente() {
        bCrearCliente.setOnClickListener(view -> {
            Intent siguienteActividad = new Intent(this, RegistroClienteActivity.class);
            startActivity(siguienteActividad);
        });
    }

    private void gestionarEventoScrollListadoClientes() {
        rvClientes.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // visibleItemCount + firstVisibleItemPosition >= totalItemCount means the last row
                // is on screen: 10 rows shown from position 20 of 30 gives 30 >= 30.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls (dy > 0) can load, and only when no request is pending and
                // the last page has not yet come back empty.
                if (dy > 0 && !estaCargandoClientes && !obtenidosTodosLosClientes) {
                    // With 30 received and 28 kept, 30 >= 30 - 28 passes; at the start, with 0
                    // received and nothing listed, 0 >= 30 fails, so nothing loads before the
                    // first page.
                    if (offsetClientes >= MAX_NUMERO_CLIENTES_A_OBTENER - clientes.size() && (visibleItemCount + firstVisibleItemPosition >= totalItemCount)) {
                        // The bottom spinner appears here; procesarClientes or the error handler
                        // hides it because esPrimeraCargaDeClientes is false by then.
                        pbScrollListadoClientes.setVisibility(View.VISIBLE);
                        if (!isVacioCampoBusquedaClientes()) {
                            buscarClientes(getTextoCampoBusquedaClientes());
                        }
                        else {
                            obtenerClientesSegunTipoDeEmpleado();
                        }
                    }
                }
            }
        });
    }

    private void gestonarEventoSwipeRefreshListadoClientes() {
        // A pull-to-refresh does the same full reset as a new query. The swipe spinner stays on
        // until procesarClientes or the error handler stops it, and the full-screen spinner is not
        // shown while it is refreshing.
        srlListadoClientes.setOnRefreshListener(() -> {
            esPrimeraCargaDeClientes = true;
            obtenidosTodosLosClientes = false;
            resetearListadoClientes();
            adapterClientes.notifyDataSetChanged();
            offsetClientes = 0;
            if (!isVacioCampoBusquedaClientes()) {
                buscarClientes(getTextoCampoBusquedaClientes());
            }
            else {
                obtenerClientesSegunTipoDeEmpleado();
            }
        });
    }

    private void gestionarEventoClickBotonHistoricoPedidos() {
        lyBotonHistPedidos.setOnClickListener((view) -> {
            Intent siguienteActividad = new Intent(this, HistoricoPedidosActivity.class);
            // The history screen is opened with the "cliente" extra set to false.
            siguienteActividad.putExtra("cliente", false);
            startActivity(siguienteActividad);
        });
    }


    private void resetearListadoClientes() {
        // The search offsets are reset even when the list is empty, because a search may have
        // received only customers that the list leaves out.
        if (clientes != null && !clientes.isEmpty()) {
            clientes.clear();
        }
        offsetClientesBuscadosPorNombre = 0;
        offsetClientesBuscadosPorApellidos = 0;
        offsetClientesBuscadosPorEmail = 0;
    }

    /**
     *   El empleado en Prestashop puede ser de tipo "Admin" o "Vendedor", de forma que el
     *   comportamiento de la App está en parte adaptado a sus permisos, de forma que un Admin
     *   tendrá acceso a todos los clientes y un Vendedor sólo podrá ver los clientes que tiene
     *   asignado.
     */
    private void obtenerClientesSegunTipoDeEmpleado() {
        // Set before any branch so the scroll listener cannot start a parallel page while this one
        // is pending.
        estaCargandoClientes = true;

        if (tvNoExistenClientes.getVisibility() == View.VISIBLE) {
            ocultarViewNoExistenClientes();
        }
        // The full-screen spinner is shown only for a first load that is not a pull-to-refresh,
        // whose own spinner is already visible.
        if (!srlListadoClientes.isRefreshing() && esPrimeraCargaDeClientes) {
            lyProgressBarListadoClientes.setVisibility(View.VISIBLE);
        }
        // Common.empleadoSeleccionado is shared static state; a VENDEDOR gets only assigned
        // customers, and every other type gets the unrestricted query.
        if (Common.empleadoSeleccionado.getTipoEmpleado() == Empleado.TipoEmpleado.VENDEDOR) {
            obtenerClientesAsignadosAVendedor();
        }
        else {
            obtenerTodosLosClientes();
        }
    }

    private void obtenerClientesAsignadosAVendedor() {
        // Si el empleado no tiene aún los ids de sus clientes asignados, serán obtenidos
        if (Common.empleadoSeleccionado.getIdsClientesAsignados().isEmpty()) {
            // The id callback carries no data, so the following request reads the ids again from
            // Common.empleadoSeleccionado; only the first load pays for this extra request.
            ClienteRepository.obtenerIdsClientesAsignadosAEmpleado(
                    BuilderUrlsClientePrestashop.getUrlClientesAsignadosAEmpleado(Common.empleadoSeleccionado.getEmail()),
                    this, new CallBackObtencionIdsClientesEmpleado() {
                        @Override
                        public void procesarRespuestaOK() {
                            // The offset is offsetClientes, every customer received so far,
                            // including those procesarClientes leaves out.
                            ClienteRepository.obtenerClientes(
                                    BuilderUrlsClientePrestashop.getURLObtencionClientesPorId(Common.empleadoSeleccionado.getIdsClientesAsignados(),
                                    MAX_NUMERO_CLIENTES_A_OBTENER, offsetClientes, campoOrdenamientoListadoClientes, ordenListadoClientes.getOrden()),
                                    ListadoClientesActivity.this, new CallBackObtencionClientes() {
                                @Override
                                public void procesarRespuestaOK(List<Cliente> clientes) {
                                    procesarClientes(clientes);
                                }

                                @Override
                                public void procesarError() {
                                    procesarErrorObtencionClientes();
                                }
                            });
                        }

                        @Override
                        public void procesarError() {
                            procesarErrorObtencionClientes();
                        }
                    });
        }
        else {
            // Ids already known: one request, paged by offsetClientes like the unrestricted list.
            ClienteRepository.obtenerClientes(
                    BuilderUrlsClientePrestashop.getURLObtencionClientesPorId(Common.empleadoSeleccionado.getIdsClientesAsignados(),
                            MAX_NUMERO_CLIENTES_A_OBTENER, offsetClientes, campoOrdenamientoListadoClientes, ordenListadoClientes.getOrden()),
                    ListadoClientesActivity.this, new CallBackObtencionClientes() {
                        @Override
                        public void procesarRespuestaOK(List<Cliente> clientes) {
                            procesarClientes(clientes);
                        }

                        @Override
                        public void procesarError() {
                            procesarErrorObtencionClientes();
                        }
                    });
        }
    }

    private void obtenerTodosLosClientes() {
        // Unrestricted page of MAX_NUMERO_CLIENTES_A_OBTENER customers starting at offsetClientes,
        // sorted by campoOrdenamientoListadoClientes in the current direction.
        ClienteRepository.obtenerClientes(BuilderUrlsClientePrestashop.getURLObtencionClientes(MAX_NUMERO_CLIENTES_A_OBTENER, offsetClientes,
                campoOrdenamientoListadoClientes, ordenListadoClientes.getOrden()), this, new CallBackObtencionClientes() {
            @Override
            public void procesarRespuestaOK(List<Cliente> clientes) {
                procesarClientes(clientes);
            }

            @Override
            public void procesarError() {
                procesarErrorObtencionClientes();
            }
        });
    }

    /**
     *  Se buscan los clientes cuyo nombre, apellidos o email coinciden con el texto introducido
     *  en la búsqueda de clientes. Se obtienen los clientes en grupos de 30. Si hay muchos clientes
     *  que coinciden se cargan progresivamente: al iniciar la búsqueda se carga el primer grupo y
     *  se cargan los siguientes cada vez que se realiza el scroll al final de la lista.
     *
     * @param textoBusquedaClientes El texto introducido en la búsqueda de clientes
     */
    public void buscarClientes(String textoBusquedaClientes) {
        // Si el empleado es de tipo vendedor y no tiene clientes asignados, no existen búsquedas que mostrar
        if (Common.empleadoSeleccionado.getTipoEmpleado() == Empleado.TipoEmpleado.VENDEDOR && Common.empleadoSeleccionado.getIdsClientesAsignados().isEmpty()) {
            // No request is made on this path, so estaCargandoClientes stays false and the empty
            // view is shown at once.
            mostrarViewNoExistenClientes();
            if (srlListadoClientes.isRefreshing()) {
                srlListadoClientes.setRefreshing(false);
            }
            Common.esconderTeclado(this);
        }
        else {
            // Same loading setup as obtenerClientesSegunTipoDeEmpleado; the chain started below
            // ends in procesarClientes or procesarErrorObtencionClientes.
            estaCargandoClientes = true;

            if (tvNoExistenClientes.getVisibility() == View.VISIBLE) {
                ocultarViewNoExistenClientes();
            }
            if (!srlListadoClientes.isRefreshing() && esPrimeraCargaDeClientes) {
                lyProgressBarListadoClientes.setVisibility(View.VISIBLE);
            }

            buscarClientesPorNombre(textoBusquedaClientes);
        }
    }

    /**
     * Esta primera búsqueda filtrará los clientes por el campo nombre, y mientras que en la segunda
     * buscará en el campo apellidos y la tercera en el campo email.
     */
    private void buscarClientesPorNombre(String textoBusquedaClientes) {
        // El empleado en Prestashop puede ser de tipo Admin o Vendedor, de forma que el
        // comportamiento de la App está adaptado a sus permisos, de forma que un Admin tendrá
        // acceso a todos los clientes y un Vendedor sólo podrá ver los clientes que tiene asignado
        ClienteRepository.obtenerClientes(Common.empleadoSeleccionado.getTipoEmpleado() == Empleado.TipoEmpleado.VENDEDOR ?
                        BuilderUrlsClientePrestashop.getURLBusquedaClientesPorIds("firstname", textoBusquedaClientes,
                                Common.empleadoSeleccionado.getIdsClientesAsignados(),MAX_NUMERO_CLIENTES_A_OBTENER,
                                offsetClientesBuscadosPorNombre, campoOrdenamientoListadoClientes, ordenListadoClientes.getOrden())
                        : BuilderUrlsClientePrestashop.getURLBusquedaClientes("firstname", textoBusquedaClientes,
                        MAX_NUMERO_CLIENTES_A_OBTENER,offsetClientesBuscadosPorNombre, campoOrdenamientoListadoClientes,
                        ordenListadoClientes.getOrden()), this, new CallBackObtencionClientes() {
            // Each step starts the next only on success and passes along the lists received so
            // far. A failure in any of the three ends the chain without touching the search
            // offsets, so a retry asks for the same page.
            @Override
            public void procesarRespuestaOK(List<Cliente> clientesBuscadosPorNombre) {
               buscarClientesPorApellidos(textoBusquedaClientes, clientesBuscadosPorNombre);
            }

            @Override
            public void procesarError() {
                procesarErrorObtencionClientes();
            }
        });
    }

    private void buscarClientesPorApellidos(String textoBusquedaClientes, List<Cliente> clientesBuscadosPorNombre) {
        // Same shape as the first-name query, on the "lastname" field with its own offset.
        ClienteRepository.obtenerClientes(Common.empleadoSeleccionado.getTipoEmpleado() == Empleado.TipoEmpleado.VENDEDOR ?
            BuilderUrlsClientePrestashop.getURLBusquedaClientesPorIds("lastname", textoBusquedaClientes,
                    Common.empleadoSeleccionado.getIdsClientesAsignados(),MAX_NUMERO_CLIENTES_A_OBTENER,
                    offsetClientesBuscadosPorApellidos, campoOrdenamientoListadoClientes, ordenListadoClientes.getOrden())
            : BuilderUrlsClientePrestashop.getURLBusquedaClientes("lastname", textoBusquedaClientes,
            MAX_NUMERO_CLIENTES_A_OBTENER,offsetClientesBuscadosPorApellidos, campoOrdenamientoListadoClientes,
            ordenListadoClientes.getOrden()), this,  new CallBackObtencionClientes() {
        @Override
        public void procesarRespuestaOK(List<Cliente> clientesBuscadoPorApellidos) {
            buscarClientesPorEmail(textoBusquedaClientes, clientesBuscadosPorNombre, clientesBuscadoPorApellidos);
        }

        @Override
        public void procesarError() {
            procesarErrorObtencionClientes();
        }
    });
    }

    private void buscarClientesPorEmail(String textoBusquedaClientes, List<Cliente> clientesBuscadosPorNombre,
                                        List<Cliente> clientesBuscadoPorApellidos) {
        // Last query of the chain, on "email"; its callback is the only place where the three
        // result lists are combined.
        ClienteRepository.obtenerClientes(Common.empleadoSeleccionado.getTipoEmpleado() == Empleado.TipoEmpleado.VENDEDOR ?
                        BuilderUrlsClientePrestashop.getURLBusquedaClientesPorIds("email", textoBusquedaClientes,
                                Common.empleadoSeleccionado.getIdsClientesAsignados(),MAX_NUMERO_CLIENTES_A_OBTENER,
                                offsetClientesBuscadosPorEmail, campoOrdenamientoListadoClientes, ordenListadoClientes.getOrden())
                        : BuilderUrlsClientePrestashop.getURLBusquedaClientes("email", textoBusquedaClientes,
                        MAX_NUMERO_CLIENTES_A_OBTENER,offsetClientesBuscadosPorEmail, campoOrdenamientoListadoClientes,
                        ordenListadoClientes.getOrden()), this,  new CallBackObtencionClientes() {
                    @Override
                    public void procesarRespuestaOK(List<Cliente> clientesBuscadoPorEmail) {
                        // Se actualizan los offfset de las consultas
                        offsetClientesBuscadosPorNombre += clientesBuscadosPorNombre.size();
                        // Offsets advance by what each query returned, not by what survives
                        // deduplication: 30 by name, 12 by last name and 0 by email move them to
                        // 30, 12 and 0 on the first page.
                        offsetClientesBuscadosPorApellidos += clientesBuscadoPorApellidos.size();
                        offsetClientesBuscadosPorEmail += clientesBuscadoPorEmail.size();

                        // Se añaden los clientes a una LinkedHashSet para evitar que se repitan en caso de que aparezcan en más de una búsqueda
                        Set<Cliente> clientesBusqueda = new LinkedHashSet<>();
                        // LinkedHashSet keeps first-seen order, so name matches come first, then
                        // last name, then email. Name [A,B], last name [B,C] and email [A] give
                        // {A,B,C}. Duplicates follow Cliente's equals and hashCode.
                        clientesBusqueda.addAll(clientesBuscadosPorNombre);
                        clientesBusqueda.addAll(clientesBuscadoPorApellidos);
                        clientesBusqueda.addAll(clientesBuscadoPorEmail);
                        // Evitamos añadir clientes ya obtenidos a la lista de visualización
                        clientesBusqueda.removeAll(new HashSet<>(clientes));
                        if (ordenListadoClientes.getOrden() == "DESC"){
                            // For descending order, the merged results are sorted with SortClienteByNombre.
                            // The set is cleared and refilled so it iterates in that sorted order.
                            ArrayList<Cliente> listaOrdenada = new ArrayList<>(clientesBusqueda);
                            Collections.sort(listaOrdenada,new SortClienteByNombre());
                            clientesBusqueda.clear();
                            clientesBusqueda.addAll(listaOrdenada);
                        }

                        // If every merged customer was already listed, an empty list arrives there
                        // and ends the paging just as an empty page would.
                        procesarClientes(new ArrayList<>(clientesBusqueda));
                    }

                    @Override
                    public void procesarError() {
                        procesarErrorObtencionClientes();
                    }
                });
    }

    /**
     *  En este punto el cliente es susceptible de aparecer en el listado, pero las condiciones
     *  de pago pueden no estar negociadas. De ser así no se añadirá a la lista
     *  para que no pueda ser escogido.
     */
    public void procesarClientes(List<Cliente> clientesObtenidos) {
        // An empty page means the end of the data; a non-empty one is added and paging stays open.
        if (!clientesObtenidos.isEmpty()) {
            // The offset counts every customer received, including those rejected below, so the
            // next page does not fetch them again.
            offsetClientes += clientesObtenidos.size();
            for (Cliente clienteCandidato : clientesObtenidos) {
                // Si las condiciones de pago del cliente no están negociadas no se añade a la lista
                if (clienteCandidato.isCondicionesPagoNegociadas()) {
                    // Se obtendrá el grupo del cliente cuando sea seleccionado.
                    // Mientras tanto se le asigna un grupo cliente por defecto
                    GrupoCliente grupoCliente = new GrupoCliente();
                    clienteCandidato.setGrupoCliente(grupoCliente);
                    // Appends to the list the adapter was given; the single notifyDataSetChanged
                    // after the loop redraws once per page.
                    clientes.add(clienteCandidato);
                }
            }
            adapterClientes.notifyDataSetChanged();
            // First page: clear the flag so later pages use the bottom spinner instead of the
            // full-screen one.
            if (esPrimeraCargaDeClientes) {
                esPrimeraCargaDeClientes = false;
                lyProgressBarListadoClientes.setVisibility(View.GONE);
            } else {
                pbScrollListadoClientes.setVisibility(View.GONE);
            }
            ocultarViewNoExistenClientes();
        } else {
            // Stops the scroll listener from asking for more until a reset clears the flag.
            obtenidosTodosLosClientes = true;
            // Si en la primera consulta no se obtienen clientes, no existen clientes que mostrar
            if (esPrimeraCargaDeClientes) {
                esPrimeraCargaDeClientes = false;
                lyProgressBarListadoClientes.setVisibility(View.GONE);
                mostrarViewNoExistenClientes();
            } else {
                pbScrollListadoClientes.setVisibility(View.GONE);
            }
        }
        // Runs for both outcomes so a pull-to-refresh spinner always stops once a response has
        // been handled.
        if (srlListadoClientes.isRefreshing()) {
            srlListadoClientes.setRefreshing(false);
        }
        // Cleared last, after the UI is updated, so the scroll listener may start the next page.
        estaCargandoClientes = false;
        Common.esconderTeclado(this);
    }

    /**
     * Undoes the loading UI like procesarClientes but leaves the list, offsets and
     * obtenidosTodosLosClientes as they were, so scrolling or refreshing can retry the same page.
     */
    public void procesarErrorObtencionClientes() {
        Toast.makeText(this, R.string.problema_al_obtener_clientes, Toast.LENGTH_LONG).show();
        // Hides whichever spinner the request showed, chosen by the same first-load flag.
        if (esPrimeraCargaDeClientes) { lyProgressBarListadoClientes.setVisibility(View.GONE); }
        else { pbScrollListadoClientes.setVisibility(View.GONE); }
        if (srlListadoClientes.isRefreshing()) { srlListadoClientes.setRefreshing(false); }
        estaCargandoClientes = false;
        Common.esconderTeclado(this);
    }

    private void mostrarViewNoExistenClientes() {
        // The message depends on whether a search is active: no customers at all versus no matches
        // for the text.
        if (isVacioCampoBusquedaClientes()) {
            tvNoExistenClientes.setText(getString(R.string.no_clientes_listado_clientes));
        } else {
            tvNoExistenClientes.setText(getString(R.string.no_clientes_busqueda_listado_clientes));
        }
        tvNoExistenClientes.setVisibility(View.VISIBLE);
    }

    private void ocultarViewNoExistenClientes() {
        if (tvNoExistenClientes.getVisibility() == View.VISIBLE) {
            tvNoExistenClientes.setVisibility(View.GONE);
        }
    }

    private boolean isVacioCampoBusquedaClientes() {
        // Trims before comparing, so text of only spaces counts as empty.
        return svBusquedaClientes.getQuery().toString().trim().equals("");
    }

    private String getTextoCampoBusquedaClientes() {
        // Searches use trimmed, lower-cased text; "  Ana " is sent as "ana".
        return svBusquedaClientes.getQuery().toString().trim().toLowerCase();
    }

}
