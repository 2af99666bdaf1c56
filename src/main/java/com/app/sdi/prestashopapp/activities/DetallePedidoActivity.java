/*
 * Shows one placed order taken from Common.pedidoSeleccionado: its lines in a list, its money
 * totals, a delivery date fetched through PedidoRepository, and, for employee sessions, buttons to
 * repeat, confirm or cancel it. onCreate reads the order and its client, wires the views, and last
 * starts obtenerProductosPedido. That method refetches current product data by id, swaps it into
 * each line, and fills lineasPedidoAnadiblesACarrito, which is the only source the repeat button
 * adds to the cart from. Confirm and cancel share accionPedido, which POSTs the order with a new
 * state id and closes the screen with RESULT_OK on HTTP 200.
 */
package com.app.sdi.prestashopapp.activities;

import android.app.Activity;
import android.content.Context;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.adapters.LineaPedidoAdapter;
import com.app.sdi.prestashopapp.helpers.CarritoHelper;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.helpers.PedidoHelper;
import com.app.sdi.prestashopapp.interfaces.CallBackProducto;
import com.app.sdi.prestashopapp.interfaces.CallbackFechaEntrega;
import com.app.sdi.prestashopapp.interfaces.IObtenerDireccionesCallback;
import com.app.sdi.prestashopapp.interfaces.IProductosFavoritosCallback;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.producto.ProductoFavorito;
import com.app.sdi.prestashopapp.models.producto.ProductoRepository;
import com.app.sdi.prestashopapp.models.producto.combinacion.Combinacion;
import com.app.sdi.prestashopapp.models.producto.combinacion.ItemCombinacion;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.repository.ClienteRepository;
import com.app.sdi.prestashopapp.repository.PedidoRepository;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsProductosPrestahop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.commons.collections4.IterableUtils;

public class DetallePedidoActivity extends AppCompatActivity
{
	private Toolbar toolbar;
	private LinearLayout lyRaizPedido, lyContenedorIconoBusquedaProductos;
	private ConstraintLayout lyFechaEntrega;
	private LinearLayout lyMenu, lyBotonesOpciones, lyMostrarOpciones;
    private RecyclerView rvLineasPedido;
    private ImageView ivIconoVolverAtras, ivLogoToolbar, ivFlechaOpciones, btObservacionesPedido;
    private TextView tvTitleNumPedido,  tvFechaEntrega, tvPrecioTotal, tvTotalProductos, tvTotalImpuestos, tvTotalDescuentos, tvGastosEnvio;
    TextView tvContadorCart;
	private LineaPedidoAdapter adapter;
    private FancyButton btRepetirPedido, btConfirmarPedido, btCancelarPedido, btMostrarOpciones;
    private RelativeLayout lyTotalProductos, lyTotalDescuentos, lyTotalImpuestos, lyGastosEnvio;
	/**
	 * The same list object is handed to LineaPedidoAdapter, and obtenerProductosPedido updates its
	 * elements in place by replacing their product and chosen combination.
	 */
	private List<LineaCarritoCompra> lineasPedido;
	SharedPreferences sp;
	private LinearLayout lyProgressBarPedido;
	private Cliente cliente;
	/**
	 * Lines whose product, and chosen combination if any, came back from the product refetch. It
	 * is created empty just before the request, so it is never null after onCreate and stays empty
	 * until the success callback fills it.
	 */
	List<LineaCarritoCompra> lineasPedidoAnadiblesACarrito;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		sp= getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
		// Common.pedidoSeleccionado must be set before this activity starts; every method here
		// reads it again rather than keeping a copy.
		lineasPedido = Common.pedidoSeleccionado.getLineas();
		cliente = Common.pedidoSeleccionado.getCliente();
		setContentView(R.layout.activity_detalle_pedido);
		buscarViews();
		configurarToolbar();
		Common.actualizarIconCart(tvContadorCart);
		mostrarNumPedido();
		configurarLayoutMostrarOpciones();
		configVisibilidadBotonConfirmarPedido();
		configVisibilidadBotonCancelarPedido();
		configurarColorTextoImporteTotal();
		// The adapter is attached before obtenerProductosPedido hides the root layout, so the
		// lines it shows are the ones that later get their products swapped.
		setAdapter();
		mostrarFechaEntrega();
		mostrarImportePedido();
		gestionarEventos();
		establecerColores();
		obtenerProductosPedido();
    }

	private void buscarViews(){
		toolbar=findViewById(R.id.toolbar);
		lyMenu = findViewById(R.id.lyMenu);
		ivLogoToolbar = findViewById(R.id.ivToolbarLogo);
		lyRaizPedido = findViewById(R.id.lyRaizPedido);
		tvContadorCart=findViewById(R.id.contadorCart);
		lyContenedorIconoBusquedaProductos=findViewById(R.id.layoutSearch);
		ivIconoVolverAtras =findViewById(R.id.arrow);
		tvTitleNumPedido=findViewById(R.id.tvTitleNumPedido);
		btObservacionesPedido = findViewById(R.id.btnObsPedido);
		lyFechaEntrega = findViewById(R.id.lyFechaEntrega);
		tvFechaEntrega = findViewById(R.id.tvFechaEntrega);
		rvLineasPedido = findViewById(R.id.listado);
		lyMostrarOpciones = findViewById(R.id.lyMostrarOpciones);
		ivFlechaOpciones = findViewById(R.id.ivFlechaOpciones);
		btMostrarOpciones = findViewById(R.id.btMostrarOpciones);
		lyTotalProductos = findViewById(R.id.lyTotalProductos);
		tvTotalProductos = findViewById(R.id.tvTotalProductos);
		lyTotalDescuentos = findViewById(R.id.lyTotalDescuentos);
		tvTotalDescuentos = findViewById(R.id.tvTotalDescuentos);
		lyGastosEnvio = findViewById(R.id.lyGastosEnvio);
		tvGastosEnvio = findViewById(R.id.tvGastosEnvio);
		lyTotalImpuestos = findViewById(R.id.lyTotalImpuestos);
		tvTotalImpuestos = findViewById(R.id.tvTotalImpuestos);
		tvPrecioTotal = findViewById(R.id.tvPrecioTotal);
		lyBotonesOpciones = findViewById(R.id.lyBotonesOpciones);
		btRepetirPedido = findViewById(R.id.btRepetirPedido);
		btConfirmarPedido = findViewById(R.id.btConfirmarPedido);
		btCancelarPedido = findViewById(R.id.btCancelarPedido);
		lyProgressBarPedido = findViewById(R.id.lyProgressBarPedido);
	}

	private void configurarToolbar(){
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		try
		{
			// Colours are applied only when colorPrimario is non-empty. An invalid value in either
			// key throws, and the error goes to Crashlytics. If only color3 is bad, the toolbar
			// background has already changed when it throws.
			if(!sp.getString("colorPrimario","").equals(""))
			{
				toolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario",""))));
				tvContadorCart.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(sp.getString("color3", ""))));
			}
		}
		catch (Exception e){
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		lyMenu.setOnClickListener(view -> Common.mostrarMenu(DetallePedidoActivity.this));

		Common.mostrarLogoToolbar(DetallePedidoActivity.this, ivLogoToolbar);

		Common.gestionarEventoClickContactoToolbar(DetallePedidoActivity.this);
	}

	private void mostrarNumPedido(){
		tvTitleNumPedido.setText(String.format("Pedido %s", Common.pedidoSeleccionado.getId()));
	}

	/**
	 * The options panel exists only when an employee is selected. It starts collapsed, and each
	 * tap toggles it by its measured height: a height below 1 px counts as collapsed and expands
	 * it.
	 */
	private void configurarLayoutMostrarOpciones(){
		if(Common.empleadoSeleccionado == null){
			lyMostrarOpciones.setVisibility(View.GONE);
		}
		else {
			contraerOpciones();
			lyMostrarOpciones.setOnClickListener(view ->{
				if(lyBotonesOpciones.getHeight() < 1){
					expandirOpciones();
				}
				else{
					contraerOpciones();
				}
			});
		}
	}

	private void mostrarFlecha(FontAwesome.Icon unaFlecha){
		IconicsDrawable iconoFlecha = new IconicsDrawable(this).icon(unaFlecha);
		ivFlechaOpciones.setImageDrawable(iconoFlecha);
	}

	private void expandirOpciones(){
		Common.expandirView(lyBotonesOpciones, 330);
		mostrarFlecha(FontAwesome.Icon.faw_chevron_down);
		btMostrarOpciones.setText(getResources().getString(R.string.ocultar_opciones));
	}

	private void contraerOpciones(){
		Common.contraerView(lyBotonesOpciones);
		mostrarFlecha(FontAwesome.Icon.faw_chevron_up);
		btMostrarOpciones.setText(getResources().getString(R.string.mostrar_opciones));
	}

	/**
	 * Confirm shows only when an employee is selected and the order is in the pending state. The
	 * cancel button below uses the same rule. accionPedido relies on this, because it reads the
	 * employee's email without a null check.
	 */
	private void configVisibilidadBotonConfirmarPedido(){
		if(Common.empleadoSeleccionado == null){
			btConfirmarPedido.setVisibility(View.GONE);
		}else{
			if(isPedidoPendiente()){
				btConfirmarPedido.setVisibility(View.VISIBLE);
			}
			else{
				btConfirmarPedido.setVisibility(View.GONE);
			}
		}
	}

	private void configVisibilidadBotonCancelarPedido(){
		if(Common.empleadoSeleccionado == null){
			btCancelarPedido.setVisibility(View.GONE);
		}else{
			if(isPedidoPendiente()){
				btCancelarPedido.setVisibility(View.VISIBLE);
			}
			else{
				btCancelarPedido.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPedidoPendiente(){
		// The pending state id comes from preferences and defaults to 0. If the key was never
		// stored, only an order whose state id is 0 counts as pending.
		return Common.pedidoSeleccionado.getEstado().getId() == sp.getInt("idEstadoPedidoPendiente", 0);
	}

	private void configurarColorTextoImporteTotal(){
		// An empty colorSecundario falls back to the blue colour resource.
		String colorSecundario = sp.getString("colorSecundario","");
		if(!colorSecundario.equals(""))
			tvPrecioTotal.setTextColor(Color.parseColor(colorSecundario));
		else
			tvPrecioTotal.setTextColor(getResources().getColor(R.color.blue));
	}

	private void setAdapter(){
	    adapter = new LineaPedidoAdapter(lineasPedido, DetallePedidoActivity.this);
		rvLineasPedido.setAdapter(adapter);
        rvLineasPedido.setLayoutManager(new LinearLayoutManager(DetallePedidoActivity.this));
	}

	private void mostrarFechaEntrega(){
		// The date arrives asynchronously. A blank or whitespace-only date and a request error
		// both hide the whole date row instead of showing an empty value.
		PedidoRepository.obtenerFechaEntregaPedido(DetallePedidoActivity.this, Integer.toString(Common.pedidoSeleccionado.getId()), new CallbackFechaEntrega()
		{
			@Override
			public void procesarObtencionFechaEntregaOK(String fechaEntrega)
			{
				if(!fechaEntrega.trim().isEmpty())
					tvFechaEntrega.setText(fechaEntrega);
				else
					lyFechaEntrega.setVisibility(View.GONE);
			}

			@Override
			public void procesarObtencionFechaEntregaError(){
				lyFechaEntrega.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The products row and the shipping row are always made visible. Discount and tax rows are
	 * shown only for amounts above zero. Every amount is formatted with 2 decimals.
	 */
	private void mostrarImportePedido(){
		lyTotalProductos.setVisibility(View.VISIBLE);
		tvTotalProductos.setText(Common.getFormattedMoneyValue(Common.pedidoSeleccionado.getTotalProductos(),2));
		mostrarDescuentos();
		mostrarGastosDeEnvio();
		mostrarImpuestos();
		tvPrecioTotal.setText(Common.getFormattedMoneyValue(Common.pedidoSeleccionado.getPrecioTotal(), 2));
	}

	private void mostrarDescuentos(){
		float totalDescuentos = Common.pedidoSeleccionado.getTotalDescuentos();
		if(totalDescuentos > 0){
			lyTotalDescuentos.setVisibility(View.VISIBLE);
			tvTotalDescuentos.setText(Common.getFormattedMoneyValue(totalDescuentos,2));
		}
	}

	private void mostrarGastosDeEnvio(){
		float totalGastosEnvio = Common.pedidoSeleccionado.getTotalGastosEnvio();
		lyGastosEnvio.setVisibility(View.VISIBLE);
		// Zero shipping is shown as text instead of a price. B2B shops show the
		// negotiated-conditions string and others show free shipping. For example, 0 in a B2B shop
		// gives gastosEnvioCondicionesNegociadas, while 4.5 gives the formatted money value.
		if(totalGastosEnvio == 0){
			if(ParametrosTiendaEnMiddleware.esTiendaB2B(sp)){
				tvGastosEnvio.setText(R.string.gastosEnvioCondicionesNegociadas);
			}else{
				tvGastosEnvio.setText(R.string.gastosEnvioGratuitos);
			}
		}
		else{
			tvGastosEnvio.setText(Common.getFormattedMoneyValue(totalGastosEnvio, 2));
		}
	}

	private void mostrarImpuestos(){
		float totalImpuestos = Common.pedidoSeleccionado.getTotalImpuestos();
		if(totalImpuestos > 0)
		{
			lyTotalImpuestos.setVisibility(View.VISIBLE);
			tvTotalImpuestos.setText(Common.getFormattedMoneyValue(totalImpuestos, 2));
		}
	}

    private void gestionarEventos(){
		manejarEventoClickLogoToolbar();
    	manejarEventoClickIconoBusquedaProductos();
		manejarEventoClickIconoVolverAtras();
		manejarEventoClickBotonObservacionesPedido();
    	manejarEventoClickBotonRepetirPedido();
		manejarEventoClickBotonConfirmarPedido();
		manejarEventoClickBotonCancelarPedido();
    }

	private void manejarEventoClickBotonObservacionesPedido(){
		btObservacionesPedido.setOnClickListener(view -> {
			Intent i = new Intent(DetallePedidoActivity.this, ObservacionesPedidoActivity.class);
			i.putExtra("soloLectura", true);
			startActivity(i);
		});
	}

    private void manejarEventoClickIconoVolverAtras(){
        ivIconoVolverAtras.setOnClickListener(view -> onBackPressed());
    }

	private void manejarEventoClickLogoToolbar(){
		ivLogoToolbar.setOnClickListener(view -> {
			// The logo opens Home and finishes this screen. The search icon below leaves it on the
			// back stack.
			startActivity(new Intent(DetallePedidoActivity.this, HomeActivity.class));
			finish();
		});
	}

    private void manejarEventoClickIconoBusquedaProductos(){
        lyContenedorIconoBusquedaProductos.setOnClickListener(view -> {
			startActivity(new Intent(DetallePedidoActivity.this ,BusquedaProductosActivity.class));
		});
    }

    private void manejarEventoClickBotonRepetirPedido(){
        btRepetirPedido.setOnClickListener(view -> {
			// The list is empty while products are still loading, after a load error, or when none
			// of the order's products came back. In each of these cases only the toast appears.
			if(!sePuedeRepetirPedido()){
				Toast.makeText(DetallePedidoActivity.this, R.string.toast_repetir_pedido_no_permitido, Toast.LENGTH_SHORT).show();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(DetallePedidoActivity.this);
				builder.setMessage(getString(R.string.desea_repetir_pedido, PedidoHelper.getNomenclaturaPedido(DetallePedidoActivity.this, sp))).setCancelable(true)
						.setPositiveButton(R.string.si, (dialogInterface, i) -> {
							// The current order is cleared and this order's client becomes the
							// selected client. Its addresses and then its favourites are loaded in
							// sequence. If either call fails, error_datos_cliente is shown and no
							// line is added.
							Common.limpiarPedido();
							Common.clienteSeleccionado = cliente;
							ClienteRepository.obtenerDireccionesCliente(Common.clienteSeleccionado.getId(), DetallePedidoActivity.this, new IObtenerDireccionesCallback(){
								@Override
								public void callbackObtenerDireccionesOK(List<Direccion> direccionesCliente) {
									Common.clienteSeleccionado.setDirecciones(direccionesCliente);
									ProductoRepository.obtenerProductosFavoritos(getBaseContext(), new IProductosFavoritosCallback() {
										@Override
										public void callbackOK(List<ProductoFavorito> productosFavoritos) {
											Common.clienteSeleccionado.setProductosFavoritos(productosFavoritos);
											for(LineaCarritoCompra unaLineaPedido : lineasPedidoAnadiblesACarrito){
												// The line's stored price is passed on, not a price
												// from the refreshed product.
												float precioTotal = unaLineaPedido.getPrice();
												CarritoHelper carritoHelper = new CarritoHelper(DetallePedidoActivity.this, sp,tvContadorCart, unaLineaPedido.getProducto(), precioTotal, unaLineaPedido.getProducto().getCombinaciones(), unaLineaPedido.getCombinacionElegida());
												// The quantity re-added is the line's delivered
												// count. A line that fails sePuedeAnadirACarrito
												// against the product's minimum units is skipped
												// without any message.
												int cantidadAAnadir = unaLineaPedido.getEntregados();
												if(carritoHelper.sePuedeAnadirACarrito(cantidadAAnadir, unaLineaPedido.getProducto().getNumUnidadesCantidadMinima(null))) {
													carritoHelper.anadirACarrito(cantidadAAnadir);
												}
											}
											Intent intent = new Intent(getBaseContext(), HomeActivity.class);
											// NEW_TASK with CLEAR_TASK empties the back stack,
											// including this screen. The cart is then started on
											// top of Home, so going back from the cart lands on
											// Home.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
											startActivity(intent);
											Intent intent2 = new Intent(getBaseContext(), CarritoCompraActivity.class);
											startActivity(intent2);
										}

										@Override
										public void callbackKO() {
											Toast.makeText(getBaseContext(), R.string.error_datos_cliente, Toast.LENGTH_SHORT).show();
										}
									});
								}

								@Override
								public void callbackObtenerDireccionesKO() {
									Toast.makeText(getBaseContext(), R.string.error_datos_cliente, Toast.LENGTH_SHORT).show();
								}
							});
						})
						.setNegativeButton(R.string.no, null).show();
			}
		});
    }

	private boolean sePuedeRepetirPedido(){
		return lineasPedidoAnadiblesACarrito.size() > 0;
	}

	private void manejarEventoClickBotonConfirmarPedido(){
		// Confirm and cancel differ only in URL, target state id and texts. Both state ids come
		// from preferences with 0 as the default.
		accionPedido(btConfirmarPedido, Common.urlGuardarPedido, sp.getInt("idEstadoPedidoConfirmado", 0),
				getString(R.string.desea_confirmar_pedido), getResources().getString(R.string.confirmando_pedido),
				getString(R.string.error_confirmar_pedido));
	}

	private void manejarEventoClickBotonCancelarPedido(){
		int idEstadoPedidoCancelado = sp.getInt("idEstadoPedidoCancelado", 0);
		accionPedido(btCancelarPedido, Common.urlCancelarPedido, idEstadoPedidoCancelado, getString(R.string.desea_cancelar_pedido),
		getResources().getString(R.string.cancelando_pedido), getString(R.string.error_cancelar_pedido));
	}

	private void establecerColores(){
		btObservacionesPedido.setColorFilter(Common.getColorSecundario(this, sp));
		int color3 = Color.parseColor(sp.getString("color3",""));
		btRepetirPedido.setBorderColor(color3);
		btRepetirPedido.setIconColor(color3);
		btRepetirPedido.setTextColor(color3);
	}

	/**
	 * Only registers the click handler. The request runs after the user accepts the dialog, and
	 * the dialog's No button does nothing.
	 */
	private void accionPedido(FancyButton botonPedido, String urlRequest, int idNuevoEstado, String textoAdvertencia, String textoProgresBar, String textoError){
		botonPedido.setOnClickListener(view -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(DetallePedidoActivity.this);
			builder.setMessage(textoAdvertencia).setCancelable(true)
					.setPositiveButton(R.string.si, (dialogInterface, i) -> {
						// The progress overlay also makes the window ignore touches, so no second
						// request can be sent while one is in flight.
						mostrarProgressBarPedido(textoProgresBar);
						JsonObject jsonBody = new JsonObject();
						jsonBody.addProperty("idEmpresa", sp.getInt("idEmpresaRepresentantes" ,0));
						jsonBody.addProperty("idCustomer", cliente.getId());
						jsonBody.addProperty("idAddress", Common.pedidoSeleccionado.getIdDireccion());
						// Currency, language and carrier ids are sent as strings, while company,
						// state and order ids are sent as numbers.
						jsonBody.addProperty("idCurrency", Integer.toString(Common.pedidoSeleccionado.getIdMoneda()));
						jsonBody.addProperty("idLang", Integer.toString(Common.pedidoSeleccionado.getIdIdioma()));
						jsonBody.addProperty("idCarrier", Integer.toString(Common.pedidoSeleccionado.getIdTransportista()));
						jsonBody.addProperty("payment", Common.pedidoSeleccionado.getFormaDePago());
						jsonBody.addProperty("emailEmployee", Common.empleadoSeleccionado.getEmail());
						jsonBody.addProperty("totalPaid", Common.pedidoSeleccionado.getPrecioTotal());
						jsonBody.addProperty("nuevoEstado", idNuevoEstado);
						jsonBody.addProperty("idOrder", Common.pedidoSeleccionado.getId());
						// obsPedido is omitted when the observations are null or empty.
						if(Common.pedidoSeleccionado.getObservaciones() != null && !Common.pedidoSeleccionado.getObservaciones().equals("")){
							jsonBody.addProperty("obsPedido" , Common.pedidoSeleccionado.getObservaciones());
						}
						Ion.with(getApplicationContext())
								.load("POST", urlRequest)
								.setHeader("Authorization", Common.token)
								.setJsonObjectBody(jsonBody)
								.asString()
								.withResponse()
								.setCallback((error, response) -> {
									// A null response covers transport errors. Any status other
									// than 200 is treated as failure: the overlay is removed,
									// touch is restored and the error text is shown.
									if (response == null || response.getHeaders().code() != 200) {
										ocultarProgressBarPedido();
										Toast.makeText(DetallePedidoActivity.this, textoError, Toast.LENGTH_LONG).show();
									} else {
										// On success the overlay is not removed, because the
										// activity finishes. The caller receives RESULT_OK, and
										// the intent only names HistoricoPedidosActivity as its
										// component.
										setResult(Activity.RESULT_OK, new Intent(DetallePedidoActivity.this, HistoricoPedidosActivity.class));
										finish();
									}
								});
					})
					.setNegativeButton(R.string.no, null).show();
		});
	}

	private void obtenerProductosPedido(){
		// The content stays hidden behind the progress layout until either product callback runs.
		// The progress text is not set on this path.
		lyRaizPedido.setVisibility(View.GONE);
		lyProgressBarPedido.setVisibility(View.VISIBLE);
		//Obtenemos el listado de productos
		List<Integer> idsProductosPedido = new ArrayList<>();
		// Ids are collected in line order. The request page size equals the id count and starts at
		// offset 0, so all of them fit in one page. A product that appears in two lines is sent
		// twice.
		for(LineaCarritoCompra lineaPedido : lineasPedido){
			idsProductosPedido.add(lineaPedido.getProducto().getId());
		}
		String urlObtenerProductosPorIds = BuilderUrlsProductosPrestahop.construirURLObtenerProductosPorIds(this,  idsProductosPedido, sp.getString("idCountryDefault", ""), "0", cliente.getIdIdioma(), idsProductosPedido.size(),
				0, "id_product", "DESC", cliente.getIdsGrupos(), ParametrosTiendaEnMiddleware.getIdTiendaPrestashop(sp));
		lineasPedidoAnadiblesACarrito = new ArrayList<>();
		ProductoRepository.obtenerProductos(urlObtenerProductosPorIds, this, new CallBackProducto()
		{
			@Override
			public void procesarObtencionProductosOK(List<Producto> productos)
			{
				for(LineaCarritoCompra lineaPedido : lineasPedido){
					// Products are matched by id. A line whose product is missing from the
					// response keeps its old product and is left out of the repeat list. For
					// example, lines for products 5, 7 and 9 with a response holding 5 and 9 give
					// a repeat list of two lines.
					Producto producto = IterableUtils.find(productos, p -> p.getId() == lineaPedido.getProducto().getId());
					if(producto != null){
						lineaPedido.setProducto(producto);
						// The line is added before its combination is checked, which is why a
						// missing combination has to remove it again below.
						lineasPedidoAnadiblesACarrito.add(lineaPedido);
						if(lineaPedido.getCombinacionElegida() != null){
							Combinacion combinacion = IterableUtils.find(producto.getCombinaciones(), c -> c.getId() == lineaPedido.getCombinacionElegida().getId());
							// A combination the product no longer has is skipped on repeat, as a
							// product that is no longer returned is.
							if(combinacion == null){
								lineasPedidoAnadiblesACarrito.remove(lineaPedido);
								continue;
							}
							// Every item of the fresh combination is marked as selected, and the
							// fresh combination then replaces the one stored on the line.
							for(ItemCombinacion itemCombinacion : combinacion.getItems()){
								combinacion.addItemSelected(itemCombinacion);
							}
							lineaPedido.setCombinacionElegida(combinacion);
						}
					}
				}
				// The content is revealed whether or not any product matched.
				lyRaizPedido.setVisibility(View.VISIBLE);
				lyProgressBarPedido.setVisibility(View.GONE);
			}

			@Override
			public void procesarObtencionProductosError(){
				// After an error the repeat list stays empty, so the repeat button only shows its
				// not-allowed toast.
				lyRaizPedido.setVisibility(View.VISIBLE);
				lyProgressBarPedido.setVisibility(View.GONE);
				Toast.makeText(DetallePedidoActivity.this , getString(R.string.error_obtencion_productos_pedido), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void mostrarProgressBarPedido(String texto){
		// The content is dimmed to 0.1 alpha rather than hidden. FLAG_NOT_TOUCHABLE stays set
		// until ocultarProgressBarPedido clears it.
		lyRaizPedido.setAlpha((float) 0.1);
		lyProgressBarPedido.setVisibility(View.VISIBLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		TextView tvProgressBarPedido = findViewById(R.id.tvProgressBarPedido);
		tvProgressBarPedido.setText(texto);
	}

	private void ocultarProgressBarPedido(){
		lyRaizPedido.setAlpha(1);
		lyProgressBarPedido.setVisibility(View.GONE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from another screen, such as the cart or search, may have changed the cart
		// count, so the badge is refreshed.
		Common.actualizarIconCart(tvContadorCart);
	}
}
