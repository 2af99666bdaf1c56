package com.app.sdi.prestashopapp.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.InfoActivity;
import com.app.sdi.prestashopapp.activities.MenuActivity;
import com.app.sdi.prestashopapp.models.Categoria;
import com.app.sdi.prestashopapp.models.ReglaCarrito;
import com.app.sdi.prestashopapp.models.Transportista;
import com.app.sdi.prestashopapp.models.carritocompra.CarritoCompraUtils;
import com.app.sdi.prestashopapp.models.carritocompra.LineaCarritoCompra;
import com.app.sdi.prestashopapp.models.pedido.EstadoPedido;
import com.app.sdi.prestashopapp.models.pedido.Pedido;
import com.app.sdi.prestashopapp.models.producto.Producto;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.app.sdi.prestashopapp.models.usuario.Empleado;
import com.app.sdi.prestashopapp.models.usuario.GrupoCliente;
import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Estado compartido de la app (tienda, usuario, carrito y pedido en curso), las direcciones de los
 * servidores y utilidades comunes a las pantallas.
 */
public class Common {

    //region SERVIDORES
    /** Dirección base del middleware que configura la instancia de la tienda. */
    public static String urlAPIMiddleware = "http://localhost:8091/";
    /** Valor de la cabecera Authorization en las llamadas al middleware. */
    public static String token = "Bearer app-tienda-android";

    public static String urlExisteTienda = urlAPIMiddleware + "api/tienda/existe";
    public static String urlParametrosTienda = urlAPIMiddleware + "api/tienda/parametros";
    public static String urlEnlacesMenuAPP = urlAPIMiddleware + "api/tienda/enlaces-menu/";
    public static String urlCaracteristicasProductoOcultas = urlAPIMiddleware + "api/tienda/caracteristicas-ocultas/";
    public static String urlEnlacesCondicionesRegistroCliente = urlAPIMiddleware + "api/tienda/condiciones-registro/";
    public static String urlObservacionesExtra = urlAPIMiddleware + "api/tienda/observaciones-extra/";
    public static String urlParametrosEmpresa = urlAPIMiddleware + "api/empresa/parametros";
    public static String urlDatosBancarios = urlAPIMiddleware + "api/empresa/datos-bancarios";
    public static String urlCreateCustomer = urlAPIMiddleware + "api/clientes/crear";
    public static String urlCreateAddress = urlAPIMiddleware + "api/direcciones/crear";
    public static String urlUpdateAddress = urlAPIMiddleware + "api/direcciones/actualizar";
    public static String urlCrearCarrito = urlAPIMiddleware + "api/carritos/crear";
    public static String urlInsertarPedido = urlAPIMiddleware + "api/pedidos/crear";
    public static String urlGuardarPedido = urlAPIMiddleware + "api/pedidos/guardar";
    public static String urlCancelarPedido = urlAPIMiddleware + "api/pedidos/cancelar";
    public static String urlLogotipo = "imagenes/logotipos/";
    public static String urlBanner = "imagenes/banners/";

    /** Tienda: se rellenan al arrancar con los parámetros de la instancia. */
    public static String urlPS = "";
    public static String urlAPIPrestashop = "";
    public static String apiKey = "";
    public static String cookieKey = "";
    public static String urlPrestashopCaracteristicasProductos = "product_features?display=full";
    public static String urlPrestashopValoresCaracteristicasProductos = "product_feature_values?display=full";
    //endregion

    //region DATOS DE LA TIENDA
    public static ArrayList<Categoria> categorias = new ArrayList<>();
    public static List<String> frases = new ArrayList<>();
    public static HashMap<Integer, String> caracteristicasProductosEnPrestashop = new HashMap<>();
    public static HashMap<Integer, String> valoresCaracteristicasProductosEnPrestashop = new HashMap<>();
    public static List<Integer> idsCaracteristicasProductoOcultas = new ArrayList<>();
    public static List<EstadoPedido> estadosPedido = new ArrayList<>();
    public static List<String> idsEstadosPedidosPendientes = new ArrayList<>();
    //endregion

    //region USUARIO Y PEDIDO EN CURSO
    public static Cliente clienteSeleccionado;
    public static Empleado empleadoSeleccionado;
    public static Pedido pedidoSeleccionado;

    public static List<LineaCarritoCompra> lineasCarrito = new ArrayList<>();
    public static List<ReglaCarrito> reglasDeCarrito = new ArrayList<>();
    public static List<ReglaCarrito> reglasDeCarritoAlPedido = new ArrayList<>();
    public static float totDesc = 0;
    public static float priceCarrierConImpuestos = 0;
    public static float priceCarrierSinImpuestos = 0;
    public static boolean checkEnvioStock = false;
    public static String obsPedido = "";
    //endregion

    //region TOOLBAR
    /**
     * Muestra en el contador del carrito las unidades que contiene; sin unidades, lo oculta.
     */
    public static void actualizarIconCart(TextView contadorCart) {
        int unidades = 0;
        for (LineaCarritoCompra linea : lineasCarrito) {
            unidades += linea.getEntregados();
        }
        contadorCart.setText(String.valueOf(unidades));
        contadorCart.setVisibility(unidades > 0 ? View.VISIBLE : View.GONE);
    }

    public static void mostrarLogoToolbar(Activity activity, ImageView logoToolbar) {
        SharedPreferences sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        String logotipo = sp.getString("nombreFicheroImagenLogo", "");
        if (!logotipo.isEmpty()) {
            Glide.with(activity).load(urlAPIMiddleware + urlLogotipo + logotipo).into(logoToolbar);
        }
    }

    public static void mostrarMenu(Activity activity) {
        activity.startActivity(new Intent(activity, MenuActivity.class));
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * El icono de información (lyInfo) de la toolbar abre la pantalla de información y contacto.
     */
    public static void gestionarEventoClickContactoToolbar(Activity activity) {
        View lyInfo = activity.findViewById(R.id.lyInfo);
        if (lyInfo != null) {
            lyInfo.setOnClickListener(v -> activity.startActivity(new Intent(activity, InfoActivity.class)));
        }
    }
    //endregion

    //region VISTAS
    public static int convertirDpAPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void esconderTeclado(Activity activity) {
        View vista = activity.getCurrentFocus();
        if (vista != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vista.getWindowToken(), 0);
        }
    }

    /**
     * Negro o blanco: el que se lee mejor sobre el color dado.
     */
    public static int getColorContraste(int color, Context context) {
        double luminancia = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return ContextCompat.getColor(context, luminancia > 0.6 ? R.color.black : R.color.white);
    }

    /**
     * El color secundario de la tienda o, si la tienda no tiene, el azul de la app.
     */
    public static int getColorSecundario(Context context, SharedPreferences sp) {
        String colorSecundario = sp.getString("colorSecundario", "");
        return !colorSecundario.equals("") ? Color.parseColor(colorSecundario) : ContextCompat.getColor(context, R.color.blue);
    }

    /**
     * Despliega la vista hasta su altura natural en la duración dada (0, sin animación).
     */
    public static void expandirView(View view, int duracion) {
        view.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (duracion <= 0) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            view.requestLayout();
            return;
        }
        View padre = (View) view.getParent();
        view.measure(View.MeasureSpec.makeMeasureSpec(padre.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animarAltura(view, 0, view.getMeasuredHeight(), duracion, View.VISIBLE);
    }

    /**
     * Pliega la vista hasta ocultarla.
     */
    public static void contraerView(View view) {
        animarAltura(view, view.getHeight(), 0, 330, View.GONE);
    }

    private static void animarAltura(View view, int desde, int hasta, int duracion, int visibilidadFinal) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        ValueAnimator animador = ValueAnimator.ofInt(desde, hasta);
        animador.addUpdateListener(a -> {
            lp.height = (int) a.getAnimatedValue();
            view.requestLayout();
        });
        animador.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setVisibility(visibilidadFinal);
                view.requestLayout();
            }
        });
        animador.setDuration(duracion);
        animador.start();
    }
    //endregion

    //region FORMATOS
    public static Locale getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Importe en euros con los decimales dados, p. ej. "12,50 €".
     */
    public static String getFormattedMoneyValue(float importe, int decimales) {
        NumberFormat formato = NumberFormat.getCurrencyInstance(new Locale("es", "ES"));
        formato.setMinimumFractionDigits(decimales);
        formato.setMaximumFractionDigits(decimales);
        return formato.format(round(importe, decimales));
    }

    /**
     * Redondea al número de decimales dado, la mitad hacia arriba: 2,345 da 2,35.
     */
    public static BigDecimal round(float valor, int decimales) {
        return new BigDecimal(Float.toString(valor)).setScale(decimales, RoundingMode.HALF_UP);
    }

    /**
     * Corta al número de decimales dado: 2,349 da 2,34.
     */
    public static BigDecimal truncate(float valor, int decimales) {
        return new BigDecimal(Float.toString(valor)).setScale(decimales, RoundingMode.DOWN);
    }

    /**
     * Completa el texto con ceros a la derecha hasta la longitud dada: ("12", 8) da "12000000".
     */
    public static String rightPadZeros(String texto, int longitud) {
        StringBuilder sb = new StringBuilder(texto);
        while (sb.length() < longitud) {
            sb.append('0');
        }
        return sb.toString();
    }

    public static boolean esMultiplo(int cantidad, int base) {
        return base == 0 || cantidad % base == 0;
    }

    /**
     * La fecha del texto con el patrón dado; un texto vacío o que no la contiene da null.
     */
    public static Calendar getCalendarFormatedDate(String fecha, String patron, Context context) {
        if (fecha == null || fecha.isEmpty()) return null;
        try {
            Calendar calendar = Calendar.getInstance(getCurrentLocale(context));
            calendar.setTime(new SimpleDateFormat(patron, getCurrentLocale(context)).parse(fecha));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }
    //endregion

    //region IMPORTES DEL PEDIDO
    /**
     * Con esImporteAPagar, lo que el cliente paga: productos y envío (salvo envío gratuito) sin
     * impuestos, más los impuestos, menos los descuentos con impuestos de las reglas de carrito
     * (totDesc). Sin él,
     * el importe de los productos sin impuestos, que es el que se compara con el importe mínimo de
     * una regla de carrito.
     */
    public static float totalPedido(boolean esImporteAPagar) {
        float productos = CarritoCompraUtils.obtenerImporteCarritoCompra(false);
        if (!esImporteAPagar) return productos;
        Transportista transportista = clienteSeleccionado != null ? clienteSeleccionado.getTransportistaElegido() : null;
        float envio = transportista == null || isEnvioGratisPedido() ? 0 : transportista.getPrecioSinImpuestos();
        return round(productos + envio + totalPedidoImpuestos(transportista, lineasCarrito) - totDesc, 2).floatValue();
    }

    /**
     * Los impuestos del pedido: los de cada línea (salvo productos exentos) y los del envío, si no
     * es gratuito.
     */
    public static float totalPedidoImpuestos(Transportista transportista, List<LineaCarritoCompra> lineas) {
        float impuestos = 0;
        for (LineaCarritoCompra linea : lineas) {
            Producto producto = linea.getProducto();
            if (!producto.isEstaExentoDeImpuestos()) {
                impuestos += linea.getEntregados() * producto.getPrecio() * producto.getIva() / 100f;
            }
        }
        if (transportista != null && !isEnvioGratisPedido()) {
            impuestos += transportista.getPrecioConImpuestos() - transportista.getPrecioSinImpuestos();
        }
        return round(impuestos, 2).floatValue();
    }

    /**
     * El importe de los productos con impuestos, antes de los descuentos de las reglas de carrito:
     * la base de la comisión del contrarreembolso.
     */
    public static float totalPedidoSinDescuentoReglasCarrito() {
        float total = 0;
        for (LineaCarritoCompra linea : lineasCarrito) {
            Producto producto = linea.getProducto();
            total += linea.getEntregados() * (producto.isEstaExentoDeImpuestos() ? producto.getPrecio() : producto.getPrecioProductoConIva());
        }
        return round(total, 2).floatValue();
    }

    public static boolean isEnvioGratisPedido() {
        for (ReglaCarrito reglaCarrito : reglasDeCarritoAlPedido) {
            if (reglaCarrito.isEnvioGratis()) return true;
        }
        return false;
    }

    /**
     * El descuento de una regla de carrito, con impuestos, sobre los productos a los que se aplica
     * (reduction_product: 0 el pedido, -1 la unidad más barata, -2 los productos o categorías de la
     * regla, otro valor el producto con ese id): un porcentaje de su importe, o un importe fijo que no
     * lo supera. Con impuestosExcluidosEnDescuento el importe fijo ya incluye los impuestos; si no,
     * se le suman los del producto.
     */
    public static float returnDesc(ReglaCarrito reglaCarrito) {
        int tipo = (int) reglaCarrito.getTipoDescuentoAplicado();
        List<LineaCarritoCompra> lineas = new ArrayList<>();
        for (LineaCarritoCompra linea : lineasCarrito) {
            Producto producto = linea.getProducto();
            boolean deLaRegla = reglaCarrito.getProductosAdmitidos().contains(producto.getId())
                    || (producto.getCategoria() != null && reglaCarrito.getCategoriasAdmitidas().contains(producto.getCategoria().getId()));
            if (tipo == 0 || tipo == -1 || (tipo == -2 && deLaRegla) || tipo == producto.getId()) {
                lineas.add(linea);
            }
        }
        if (lineas.isEmpty()) return 0;
        if (tipo == -1) {
            lineas = Collections.singletonList(Collections.min(lineas, (a, b) -> Float.compare(a.getProducto().getPrecio(), b.getProducto().getPrecio())));
        }

        float base = 0;
        for (LineaCarritoCompra linea : lineas) {
            base += (tipo == -1 ? 1 : linea.getEntregados()) * linea.getProducto().getPrecio() * factorImpuestos(linea.getProducto());
        }
        float descuento;
        if (reglaCarrito.getDescuentoPorcentaje() > 0) {
            descuento = base * reglaCarrito.getDescuentoPorcentaje() / 100f;
        } else {
            float importe = reglaCarrito.getDescuentoImporte();
            if (!reglaCarrito.isImpuestosExcluidosEnDescuento()) {
                importe = importe * factorImpuestos(lineas.get(0).getProducto());
            }
            descuento = Math.min(importe, base);
        }
        if (tipo == -1) {
            lineas.get(0).setDescuentoLineaMasBarata(descuento / factorImpuestos(lineas.get(0).getProducto()));
        }
        return round(descuento, 2).floatValue();
    }

    private static float factorImpuestos(Producto producto) {
        return producto.isEstaExentoDeImpuestos() ? 1 : 1 + producto.getIva() / 100f;
    }

    /**
     * Las líneas del pedido para el middleware: id, cantidad, combinación y precio sin impuestos
     * de cada línea, con el índice de la línea en el nombre.
     */
    public static JsonArray obtenerJsonLineasPedido(List<LineaCarritoCompra> lineas) {
        JsonArray pedido = new JsonArray();
        for (int i = 0; i < lineas.size(); i++) {
            LineaCarritoCompra linea = lineas.get(i);
            JsonObject jsonLinea = new JsonObject();
            jsonLinea.addProperty("id" + i, linea.getProducto().getId());
            jsonLinea.addProperty("quantity" + i, linea.getEntregados());
            jsonLinea.addProperty("product_attr" + i, linea.getCombinacionElegida() != null ? linea.getCombinacionElegida().getId() : 0);
            jsonLinea.addProperty("price" + i, linea.getProducto().getPrecio() - linea.getDescuentoLineaMasBarata());
            pedido.add(jsonLinea);
        }
        return pedido;
    }

    /**
     * Vacía el pedido en curso: líneas, reglas de carrito, descuentos, transportista y observaciones.
     */
    public static void limpiarPedido() {
        lineasCarrito.clear();
        reglasDeCarrito.clear();
        reglasDeCarritoAlPedido.clear();
        totDesc = 0;
        priceCarrierConImpuestos = 0;
        priceCarrierSinImpuestos = 0;
        checkEnvioStock = false;
        obsPedido = "";
        if (clienteSeleccionado != null) {
            clienteSeleccionado.setTransportistaElegido(null);
        }
    }
    //endregion

    /**
     * Cierra la sesión: olvida las credenciales guardadas, el empleado y el pedido en curso, y
     * vuelve a ser un visitante, con el grupo y el modo de precios guardados al arrancar.
     */
    public static void borrarDatosAlmacenados(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        sp.edit().putBoolean("loginCorrecto", false).remove("emailCliente").remove("passCliente").apply();
        limpiarPedido();
        empleadoSeleccionado = null;
        pedidoSeleccionado = null;
        String idGrupoVisitante = sp.getString("idGroupVisitor", "");
        GrupoCliente grupoVisitante = new GrupoCliente(Integer.parseInt(idGrupoVisitante), "Visitante", 0,
                GrupoCliente.getTipoModoVisualizacionPrecios(sp.getInt("modoVisualizacionPreciosUsuarioVisitante", 0)), true);
        clienteSeleccionado = new Cliente.ClienteBuilder()
                .setId(0)
                .setNombre("Visitante")
                .setApellidos("Visitante")
                .setIdGroupDefault(Integer.parseInt(idGrupoVisitante))
                .setIdIdioma(sp.getString("idLangDefault", ""))
                .setIdsGrupos(new ArrayList<>(Collections.singletonList(Integer.valueOf(idGrupoVisitante))))
                .crearCliente();
        clienteSeleccionado.setGrupoCliente(grupoVisitante);
    }
}
