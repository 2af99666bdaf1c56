/*
 * Shows a paged list of orders, either one client's history when the "cliente" extra is true or
 * the general history otherwise, and lets an employee confirm every pending order at once.
 * obtenerPedidos asks PedidoRepository for one page from offset numPedidosCargados, passing this
 * activity as the IPedidoProcesable. Orders arrive through insertarNuevoPedido into the
 * nuevosPedidos buffer, and procesarPedidos merges that buffer into the adapter's list. Scrolling
 * to the end asks for the next page, guarded by the cargandoPedidos and noExistenMasPedidos flags.
 * The filter screen's result and the end of a batch confirmation both call recargarPedidos, which
 * clears the list and starts again from offset 0.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.PedidosAdapter;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.SortPedidoById;
import com.app.sdi.prestashopapp.helpers.UIEmpleadoUtils;
import com.app.sdi.prestashopapp.interfaces.IPedidoProcesable;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.pedido.FiltrosBusquedaPedidos;
import com.app.sdi.prestashopapp.models.pedido.Pedido;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.repository.PedidoRepository;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.collections4.IterableUtils;

public class HistoricoPedidosActivity extends AppCompatActivity implements IPedidoProcesable {
    private SharedPreferences sp;
    /**
     * True while a page request is in flight, so scrolling cannot start a second request; set in
     * obtenerPedidos and cleared by procesarPedidos or procesarErrorAlObtenerPedidos.
     */
    private boolean cargandoPedidos;
    /**
     * Set when a page brings no new orders, which stops scroll loading; procesarPedidos clears it
     * again when a later page does bring orders.
     */
    private boolean noExistenMasPedidos;
    /**
     * Page size sent to the repository; onCreate overwrites the constructor's value with 30 for a
     * client's history or 15 otherwise.
     */
    private int maxNumPedidosAObtener;
    /**
     * Offset of the next page, grown by each page's size and reset to 0 by recargarPedidos.
     */
    private int numPedidosCargados;
    private PedidosAdapter adapter;
    /**
     * The same list object is handed to the adapter, so it is only changed in place (addAll,
     * clear), never reassigned.
     */
    private List<Pedido> pedidos;
    /**
     * Staging buffer filled by insertarNuevoPedido and emptied by procesarPedidos after merging.
     */
    private List<Pedido> nuevosPedidos;
    private LinearLayoutManager layoutManager;
    private boolean isHistCliente;
    /**
     * Null until the filter screen returns filters; passed both to that screen and to each
     * repository call.
     */
    private FiltrosBusquedaPedidos filtrosBusquedaPedidos;
    private FancyButton btConfirmarPedidos;
    /**
     * Request code for screens whose RESULT_OK should reload the list.
     */
    public static final int REQUEST_CODE_RECARGAR = 1;


    //Views
    private ConstraintLayout lyRaiz;
    private LinearLayout layoutAppBar;
    private MaterialButton bClienteSeleccionado;
    private TextView contadorCart;
    private LinearLayout lyProgressBar;
    private ImageView logoToolbar;
    private ImageView ivFlechaVolverAtras;
    private ImageView ivMostrarFiltros;
    private LinearLayout lyProgresoPrimeraCargaPedidos;
    private ImageView ivProgresoPrimeraCargaPedidos;
    private TextView tvMensajeProgresoPrimeraCargaPedidos;

    private LinearLayout lyContenedosListadoPedidos;
    private RecyclerView rvListadoPedidos;
    private ImageView ivProgresoScrollPedidos;
    private TextView tvNoHayPedidos;

    public HistoricoPedidosActivity(){
        this.maxNumPedidosAObtener = 30;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Preferences under "SymPrestapp" hold the theme colors and the order state and company
        // ids read below.
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("SymPrestapp", MODE_PRIVATE);
        // Defaults to false, so without the extra the general history with 15 orders per page is
        // shown.
        isHistCliente = getIntent().getBooleanExtra("cliente",false);
        if(isHistCliente)
            maxNumPedidosAObtener = 30;
        else
            maxNumPedidosAObtener = 15;
        // Both lists must exist before setRecyclerView gives pedidos to the adapter.
        this.pedidos = new ArrayList<>();
        this.nuevosPedidos = new ArrayList<>();

        // The layout must be set before inicializarViews, since findViewById searches this
        // content.
        setContentView(R.layout.activity_historico_pedidos);
        inicializarViews();

        configurarToolbar();
        mostrarClienteElegido();
        // setRecyclerView must run before the scroll listener, which reads layoutManager, and
        // before the first obtenerPedidos fills the list.
        setRecyclerView();
        gestionarEventoClickIconoFlechaAtras();
        configurarIconoFiltros();
        gestionarEventoScrollListadoPedidos();
        obtenerPedidos();
    }

    private void inicializarViews(){
        lyRaiz = findViewById(R.id.lyRaiz);
        layoutAppBar = findViewById(R.id.layoutAppBarHistoricoPedidos);
        bClienteSeleccionado = findViewById(R.id.bClienteSeleccionado);
        ivFlechaVolverAtras = findViewById(R.id.ivVolverAtrasHistoricoPedidos);
        ivMostrarFiltros = findViewById(R.id.ivMostrarFiltrosHistoricoPedidos);
        lyProgresoPrimeraCargaPedidos = findViewById(R.id.lyProgresoPrimeraCargaHistoricoPedidos);
        ivProgresoPrimeraCargaPedidos = findViewById(R.id.ivProgresoPrimeraCargaHistoricoPedidos);
        tvMensajeProgresoPrimeraCargaPedidos = findViewById(R.id.tvMensajeProgresoPrimeraCargaHistoricoPedidos);
        lyContenedosListadoPedidos = findViewById(R.id.lyContenedorListadoPedidosHistoricoPedidos);
        rvListadoPedidos = findViewById(R.id.rvListadoPedidosHistoricoPedidos);
        ivProgresoScrollPedidos = findViewById(R.id.ivProgresoScrollPedidosHistoricoPedidos);
        tvNoHayPedidos = findViewById(R.id.tvNoHayPedidosHistoricoPedidos);
        btConfirmarPedidos = findViewById(R.id.btConfirmarPedidos);
        lyProgressBar = findViewById(R.id.lyProgressBar);
    }

    private void configurarToolbar(){
        View layoutToolbar;
        Toolbar toolbar;

        // With a selected client the full toolbar is used, with menu, logo, search and cart;
        // otherwise a toolbar without cart or search is inflated and contadorCart stays null,
        // which onRestart and the color code check.
        if(Common.clienteSeleccionado != null){
            layoutToolbar = getLayoutInflater().inflate(R.layout.app_bar_completa, null);
            layoutAppBar.addView(layoutToolbar);

            // Found through the activity rather than layoutToolbar; this works because the
            // inflated toolbar was already added to layoutAppBar.
            LinearLayout lyMenu = findViewById(R.id.lyMenu);
            lyMenu.setOnClickListener(view -> Common.mostrarMenu(HistoricoPedidosActivity.this));

            //Establecer toolbar como action bar
            toolbar = layoutToolbar.findViewById(R.id.toolbar);

            logoToolbar = findViewById(R.id.ivToolbarLogo);
            Common.mostrarLogoToolbar(this,logoToolbar);
            gestionarEventoClickLogoToolbar();

            LinearLayout lyBusqueda = findViewById(R.id.layoutSearch);
            lyBusqueda.setVisibility(View.VISIBLE);
            lyBusqueda.setOnClickListener(view -> {
                Intent intent = new Intent(HistoricoPedidosActivity.this,BusquedaProductosActivity.class);
                startActivity(intent);
            });

            //CARRITO
            RelativeLayout goCart = layoutToolbar.findViewById(R.id.goCart);
            goCart.setOnClickListener(view -> {
                // The cart screen opens only when it has at least one line; an empty cart shows a
                // toast instead.
                if(Common.lineasCarrito.size() > 0){
                    Intent intent = new Intent(HistoricoPedidosActivity.this,CarritoCompraActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else
                    Toast.makeText(HistoricoPedidosActivity.this,"No hay ningún producto añadido",Toast.LENGTH_SHORT).show();
            });

            contadorCart = layoutToolbar.findViewById(R.id.contadorCart);
            Common.actualizarIconCart(contadorCart);
        }
        else{
            //Establecer toolbar como action bar, sin carrito ni cliente y bCliente
            layoutToolbar = getLayoutInflater().inflate(R.layout.app_bar_sin_carrito_y_busqueda, null);
            layoutAppBar.addView(layoutToolbar);
            toolbar = layoutToolbar.findViewById(R.id.toolbarSinCarritoNiLogo);
            this.contadorCart = null;
        }

        LinearLayout lyInfo = layoutToolbar.findViewById(R.id.lyInfo);
        lyInfo.setOnClickListener(view -> {
            Intent intent = new Intent(HistoricoPedidosActivity.this,InfoActivity.class);
            startActivity(intent);
        });

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toolbar, and the cart badge when present, are recolored only when a primary color is
        // stored.
        if(!sp.getString("colorPrimario", "").equals("")){
            toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
            if(contadorCart != null)
                contadorCart.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sp.getString("color3", ""))));
        }

    }

    private void mostrarClienteElegido(){
        // The selected-client button is configured only when an employee is selected and this is a
        // client's history.
        if(Common.empleadoSeleccionado != null && isHistCliente)
            UIEmpleadoUtils.configurarBotonClienteElegido(bClienteSeleccionado,Common.clienteSeleccionado,this);
    }

    private void setRecyclerView(){
        rvListadoPedidos = findViewById(R.id.rvListadoPedidosHistoricoPedidos);
        layoutManager = new LinearLayoutManager(this);
        // The adapter receives this activity as well as the shared pedidos list.
        adapter = new PedidosAdapter(pedidos,this);
        rvListadoPedidos.setAdapter(adapter);
        rvListadoPedidos.setLayoutManager(layoutManager);

    }

    private void gestionarEventoClickLogoToolbar(){
        // The logo returns to HomeActivity and finishes this screen.
        logoToolbar.setOnClickListener(view -> {
            startActivity(new Intent(HistoricoPedidosActivity.this, HomeActivity.class));
            finish();
        });
    }

    private void gestionarEventoClickIconoFlechaAtras(){
        ivFlechaVolverAtras.setOnClickListener(view -> onBackPressed());
    }

    private void configurarIconoFiltros(){
        // The filter icon takes the secondary theme color; tapping it opens the filter screen with
        // the current filters and waits for a result under REQUEST_CODE_RECARGAR.
        ivMostrarFiltros.setColorFilter(Common.getColorSecundario(this, sp));
        ivMostrarFiltros.setOnClickListener(view -> {
            Intent intent = new Intent(HistoricoPedidosActivity.this, FiltrosPedidosActivity.class);
            intent.putExtra("filtrosBusquedaPedidos", filtrosBusquedaPedidos);
            startActivityForResult(intent,REQUEST_CODE_RECARGAR);
            overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
        });
    }

    private void gestionarEventoScrollListadoPedidos(){
        rvListadoPedidos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // End-of-list test: with 10 rows on screen, the first visible at position 20 and
                // 30 items in all, 10 + 20 >= 30 triggers the next page.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItem = layoutManager.findFirstVisibleItemPosition();

                // Only downward scrolls count, and only when no load is running and the last page
                // was not empty.
                if(dy > 0){
                    //Scroll hacia abajo
                    if(!cargandoPedidos){
                        if(!noExistenMasPedidos){
                            if( (visibleItemCount + pastVisiblesItem) >= totalItemCount ){
                                //Final de la lista
                                cargarImagenScrollListadoPedidos();
                                ivProgresoScrollPedidos.setVisibility(View.VISIBLE);
                                obtenerPedidos();
                            }
                        }
                    }
                }
            }
        });
    }

    private void cargarImagenScrollListadoPedidos(){
        // The animated loading image is loaded with Glide only when the view has no background.
        if(ivProgresoScrollPedidos.getBackground() == null){
            Glide.with(HistoricoPedidosActivity.this).load(R.drawable.gif_carga).into(ivProgresoScrollPedidos);
        }
    }

    private void registrarEventoConfirmarPedidos(){
        // The pending state of the employee's orders. When the key is absent the value is 0.
        int idEstadoActual = sp.getInt("idEstadoPedidoPendiente", 0);
        if(Common.empleadoSeleccionado != null){
            // The button gets a listener only when at least one loaded order is in the state
            // stored as "idEstadoPedidoPendiente". Otherwise it is shown but disabled. Each new page
            // re-runs this check, enabling or disabling the button again, and setOnClickListener
            // replaces the earlier listener.
            if(IterableUtils.matchesAny(pedidos, p -> p.getEstado().getId() == idEstadoActual)){
                btConfirmarPedidos.setOnClickListener(view -> {
                    AlertDialog.Builder dialogo = new AlertDialog.Builder(HistoricoPedidosActivity.this);
                    dialogo.setMessage(getString(R.string.desea_confirmar_todos_pedidos));
                    dialogo.setCancelable(true);
                    dialogo.setPositiveButton(R.string.si, (dialogInterface, id) -> {

                        // A one-element array lets the response lambdas set a flag that all of
                        // them share, since captured locals must be effectively final.
                        boolean[] errorAlConfirmar = {false};

                        // Each order in the pending state gets its own POST, all in the Ion group
                        // "confirmar-pedidos" so the callback can tell when the batch is done.
                        for (Pedido pedido:pedidos) {
                            if(pedido.getEstado().getId() == idEstadoActual){
                                // The overlay text is set once for each pending order; each call
                                // also blocks touches on the window.
                                mostrarProgressBar(getResources().getString(R.string.confirmando_todos_pedidos));

                                JsonObject json = new JsonObject();
                                // The company id comes from preferences and defaults to 0 when the
                                // key is absent.
                                int idEmpresaRepresentantes = sp.getInt("idEmpresaRepresentantes", 0);
                                json.addProperty("idEmpresa",  idEmpresaRepresentantes);
                                json.addProperty("idCustomer", pedido.getCliente().getId());
                                json.addProperty("idAddress",  pedido.getIdDireccion());
                                // Currency, language and carrier are sent as strings, while the
                                // customer, address and order ids stay numeric.
                                json.addProperty("idCurrency", Integer.toString(pedido.getIdMoneda()));
                                json.addProperty("idLang",     Integer.toString(pedido.getIdIdioma()));
                                json.addProperty("idCarrier",  Integer.toString(pedido.getIdTransportista()));
                                json.addProperty("payment",    pedido.getFormaDePago());
                                json.addProperty("emailEmployee", Common.empleadoSeleccionado.getEmail());
                                // The amount paid is recomputed from the order's lines and its
                                // client through the cart helper, which takes taxes into account.
                                json.addProperty("totalPaid",  CarritoCompraUtils.getPrecioCarritoAMostrarSegunImpuestos(pedido.getCliente(),pedido.getLineas()));
                                //Nuevo estado
                                int idEstadoPedidoConfirmado = sp.getInt("idEstadoPedidoConfirmado", 0);
                                json.addProperty("nuevoEstado", idEstadoPedidoConfirmado);
                                json.addProperty("idOrder", pedido.getId());
                                // Observations are sent only when they are neither null nor empty.
                                if(pedido.getObservaciones() != null)
                                    if(!pedido.getObservaciones().equals(""))
                                        json.addProperty("obsPedido", pedido.getObservaciones());

                                // The cast to Builders.Any.B gives access to setHeader and
                                // setJsonObjectBody on the POST request.
                                Builders.Any.B builder = (Builders.Any.B)Ion.with(getApplicationContext())
                                        .load("POST", Common.urlGuardarPedido);
                                // Common.token is sent as the Authorization header.
                                builder.setHeader("Authorization", Common.token);
                                builder.setJsonObjectBody(json);
                                builder.group("confirmar-pedidos")
                                        .asString()
                                        .withResponse()
                                        .setCallback((e, result) -> {
                                            ocultarProgressBar();
                                            // A request that got no answer counts as failed.
                                            int responseCode = result != null ? result.getHeaders().code() : 0;
                                            if(responseCode != 200)
                                                errorAlConfirmar[0] = true;
                                            // Each response checks the group's pending count; the
                                            // one that sees 0 shows a single error toast if any
                                            // request failed and reloads the list once. With 3
                                            // pending orders and the second answering 500, the
                                            // flag turns true and the last callback shows the
                                            // toast and reloads.
                                            if(Ion.getDefault(HistoricoPedidosActivity.this).getPendingRequestCount("confirmar-pedidos") == 0){
                                                //Acabaron todas las peticiones
                                                if(errorAlConfirmar[0])
                                                    Toast.makeText(HistoricoPedidosActivity.this, getString(R.string.error_confirmar_todos_pedidos), Toast.LENGTH_LONG).show();
                                                recargarPedidos();
                                            }
                                        });
                            }
                        }
                    });

                    dialogo.setNegativeButton(R.string.no, null);
                    dialogo.show();
                });
                // The listener is set before the button is shown and enabled.
                btConfirmarPedidos.setVisibility(View.VISIBLE);
                btConfirmarPedidos.setEnabled(true);
            }
            else{
                btConfirmarPedidos.setVisibility(View.VISIBLE);
                btConfirmarPedidos.setEnabled(false);
            }
        }
    }

    private void mostrarProgressBar(String texto){
        // Dims the root layout and makes the window ignore touches until ocultarProgressBar clears
        // the flag.
        lyRaiz.setAlpha(0.1f);
        lyProgressBar.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        TextView tvTexto = findViewById(R.id.tvProgressBar);
        tvTexto.setText(texto);
    }

    private void ocultarProgressBar(){
        // Restores full opacity and removes FLAG_NOT_TOUCHABLE so the screen takes touches again.
        lyRaiz.setAlpha(1);
        lyProgressBar.setVisibility(View.GONE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Fetches one page of up to maxNumPedidosAObtener orders starting at numPedidosCargados, using
     * filtrosBusquedaPedidos and isHistCliente. The order states are fetched first when
     * Common.estadosPedido is empty. The pending-state ids are fetched first when that list is
     * empty and the filter asks only for pending orders. Otherwise only the list is requested.
     */
    private void obtenerPedidos(){
        this.cargandoPedidos = true;
        // The full-screen loading panel appears only for the first page; later pages use the small
        // image under the list.
        if(this.numPedidosCargados == 0){
            cargarImagenPrimeraCargaPedidos();
            tvMensajeProgresoPrimeraCargaPedidos.setText(getResources().getString(R.string.cargando_pedidos));
            lyProgresoPrimeraCargaPedidos.setVisibility(View.VISIBLE);
        }

        if(Common.estadosPedido.isEmpty())
            PedidoRepository.obtenerEstadosyListaPedidos(this,this,this.numPedidosCargados,this.maxNumPedidosAObtener,this.filtrosBusquedaPedidos,this.isHistCliente);
        else{
            if(Common.idsEstadosPedidosPendientes.isEmpty() && this.filtrosBusquedaPedidos != null && this.filtrosBusquedaPedidos.isSoloPendientes())
                PedidoRepository.obtenerEstadosPendientesYListaPedidos(this,this,this.numPedidosCargados,this.maxNumPedidosAObtener,this.filtrosBusquedaPedidos,this.isHistCliente);
            else
                PedidoRepository.obtenerListaPedidos(this,this,this.numPedidosCargados,this.maxNumPedidosAObtener,this.filtrosBusquedaPedidos,this.isHistCliente);
        }
    }

    private void cargarImagenPrimeraCargaPedidos(){
        if(ivProgresoPrimeraCargaPedidos.getBackground() == null){
            Glide.with(HistoricoPedidosActivity.this).load(R.drawable.gif_carga).into(ivProgresoPrimeraCargaPedidos);
        }
    }

    /**
     * Merges the buffered page into the list. With 15 orders loaded and 15 new ones,
     * numPedidosCargados becomes 30 and the next request starts at offset 30. An empty buffer
     * marks that no more orders exist.
     */
    @Override
    public void procesarPedidos() {
        this.rvListadoPedidos.setVisibility(View.VISIBLE);
        this.tvNoHayPedidos.setVisibility(View.GONE);

        if(this.nuevosPedidos != null && this.nuevosPedidos.size() > 0){
            this.noExistenMasPedidos = false;
            this.numPedidosCargados += this.nuevosPedidos.size();
            this.pedidos.addAll(this.nuevosPedidos);
            // The whole list is re-sorted with SortPedidoById after each merge, so rows loaded
            // earlier can move.
            Collections.sort(this.pedidos, new SortPedidoById());
            // Clearing the buffer keeps the next page from adding these orders twice.
            this.nuevosPedidos.clear();
            this.adapter.notifyDataSetChanged();
        }
        else
            this.noExistenMasPedidos = true;

        this.lyProgresoPrimeraCargaPedidos.setVisibility(View.GONE);
        this.cargandoPedidos = false;
        this.ivProgresoScrollPedidos.setVisibility(View.GONE);
        this.lyContenedosListadoPedidos.setVisibility(View.VISIBLE);

        // Re-evaluated on every page, since a newly loaded page may contain the first pending
        // order.
        registrarEventoConfirmarPedidos();
    }

    @Override
    public void procesarListaPedidosVacia() {
        // Replaces the list with the no-orders message and hides the confirm button.
        this.rvListadoPedidos.setVisibility(View.GONE);
        this.tvNoHayPedidos.setVisibility(View.VISIBLE);
        this.lyProgresoPrimeraCargaPedidos.setVisibility(View.GONE);
        this.btConfirmarPedidos.setVisibility(View.GONE);
    }

    @Override
    public void procesarErrorAlObtenerPedidos() {
        // Clearing cargandoPedidos lets a later scroll retry the same offset, since
        // numPedidosCargados has not changed.
        Toast.makeText(this,R.string.problema_al_obtener_pedidos,Toast.LENGTH_SHORT).show();
        this.lyProgresoPrimeraCargaPedidos.setVisibility(View.GONE);
        this.cargandoPedidos = false;
        this.btConfirmarPedidos.setVisibility(View.GONE);
    }

    @Override
    public void insertarNuevoPedido(Pedido pedido, @Nullable Cliente cliente) {
        // The client may be null; the order waits in the buffer and is not shown until
        // procesarPedidos runs.
        pedido.setCliente(cliente);
        this.nuevosPedidos.add(pedido);
    }

    public boolean isHistCliente() {
        return isHistCliente;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the cart badge when coming back to this screen, only when the full toolbar was
        // built.
        if(contadorCart != null)
            Common.actualizarIconCart(contadorCart);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Filters replace the current ones only when the filter screen returns RESULT_OK, and the
        // list then reloads from the start. The order detail returns RESULT_OK under the same code
        // after confirming or cancelling, without filters, and the current ones stay.
        if(requestCode == REQUEST_CODE_RECARGAR)
            if (resultCode == RESULT_OK) {
                // The filters are replaced only when the result carries them; otherwise the
                // current ones are kept for the reload.
                if(data.hasExtra("filtrosBusquedaPedidos"))
                    this.filtrosBusquedaPedidos = data.getParcelableExtra("filtrosBusquedaPedidos");
                recargarPedidos();
            }
    }

    private void recargarPedidos(){
        // Resets only a non-empty list, clearing it in place so the adapter keeps the same object,
        // and restarts paging at offset 0 before fetching again.
        if(this.pedidos != null)
            if(this.pedidos.size() > 0){
                this.pedidos.clear();
                this.nuevosPedidos.clear();
                this.adapter.notifyDataSetChanged();
                this.numPedidosCargados = 0;
            }
        obtenerPedidos();

    }
}
