/*
 * Robolectric tests for three payment paths that must not end in a paid order: card on the payment
 * web page, PayPal, and direct card payment through the payment library. They build on
 * PruebaCompra, whose hastaElPago and elegirMetodo helpers bring the flow to the payment-method
 * screen. The card and PayPal tests compare the size of the orders table in the server records
 * before and after. The WebView shadow registered with @Config records the URL and form body the
 * app posts. The card test then sends that form itself and hands the redirect back to the page's
 * WebViewClient.
 */
package com.app.sdi.prestashopapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.app.sdi.prestashopapp.R;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.UseCaseRunner;
import com.lorlavan.tpvvinapplibrary.data.ServiceProvider;
import com.lorlavan.tpvvinapplibrary.data.remote.VolleyRemoteService;
import com.lorlavan.tpvvinapplibrary.directPayment.PaymentContract;
import com.lorlavan.tpvvinapplibrary.directPayment.PaymentOperation;
import com.lorlavan.tpvvinapplibrary.directPayment.service.DirectPaymentService;
import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;
import com.paypal.android.sdk.payments.PaymentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** K9–K11: pago con tarjeta en la web de la pasarela, con PayPal y pago directo; ninguno queda pagado. */
@Config(shadows = PagoTest.WebViewQueEnviaFormularios.class)
public class PagoTest extends PruebaCompra {

    /** La web de pruebas guarda el formulario que la app le manda enviar, para que la prueba haga de navegador. */
    @Implements(WebView.class)
    public static class WebViewQueEnviaFormularios extends ShadowWebView {
        /**
         * Target and body of the last postUrl call; they stay null until the app posts, and the
         * card test waits on that.
         */
        String url;
        byte[] formulario;

        /**
         * Replaces WebView.postUrl, so nothing is loaded and the call is only recorded for the
         * test to replay.
         */
        @Implementation
        protected void postUrl(String url, byte[] formulario) {
            this.url = url;
            this.formulario = formulario;
        }
    }

    /**
     * Row count of the orders table in the server records, used to show that no order was created.
     */
    private int pedidos() {
        return servidor.registros.tabla("orders").size();
    }

    @Test
    public void elPagoConTarjetaDenegadoOCanceladoNoHaceElPedido() throws Exception {
        ElegirMetodoDePagoActivity pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas");
        int antes = pedidos();
        elegirMetodo(pago, "Pago con tarjeta");
        pago.findViewById(R.id.btConfirmarPedido).performClick();
        WebViewPaymentActivity tpv = abrir(WebViewPaymentActivity.class);
        WebView web = tpv.findViewById(R.id.wv_webviewPayment);
        WebViewQueEnviaFormularios navegador = (WebViewQueEnviaFormularios) shadowOf(web);
        // The form is posted some time after the payment activity opens, so the test waits for it
        // before reading url.
        esperar(() -> navegador.formulario != null);

        // La página de pago devuelve al comercio con el pago denegado.
        HttpURLConnection conexion = (HttpURLConnection) new URL(navegador.url).openConnection();
        // Redirects are not followed, so the 302 status and its Location header can be read and
        // passed on as a browser navigation.
        conexion.setInstanceFollowRedirects(false);
        conexion.setDoOutput(true);
        try (OutputStream salida = conexion.getOutputStream()) {
            salida.write(navegador.formulario);
        }
        assertEquals(302, conexion.getResponseCode());
        // Handing the Location to shouldOverrideUrlLoading is how the app learns the outcome; it
        // then toasts and finishes the payment activity.
        navegador.getWebViewClient().shouldOverrideUrlLoading(web, conexion.getHeaderField("Location"));
        esperar(() -> "El pago con tarjeta no se ha realizado".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(tpv.isFinishing());

        // Otra vez, y el cliente vuelve atrás en la página de pago.
        pago.findViewById(R.id.btConfirmarPedido).performClick();
        // A second attempt opens a fresh payment activity; backing out of it is reported as
        // cancelled. The order count is checked once, after both attempts.
        WebViewPaymentActivity otro = abrir(WebViewPaymentActivity.class);
        otro.onBackPressed();
        esperar(() -> "Pago cancelado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(antes, pedidos());
    }

    @Test
    public void elPagoConPayPalCanceladoNoHaceElPedido() {
        ElegirMetodoDePagoActivity pago = hastaElPago("ana@cliente.example", "ana12345", "Mensajería 24 h", "Regleta 6 tomas");
        int antes = pedidos();
        elegirMetodo(pago, "PayPal");
        // Una moneda que la tienda no devuelve se paga en euros.
        servidor.registros.borrar("currencies", 1);
        pago.findViewById(R.id.btConfirmarPedido).performClick();
        android.content.Intent paypal = siguientePantalla();
        assertEquals(PaymentActivity.class.getName(), paypal.getComponent().getClassName());
        // receiveResult simulates PayPal returning RESULT_CANCELED with no data, which the screen
        // turns into a toast and no new order.
        shadowOf(pago).receiveResult(paypal, Activity.RESULT_CANCELED, null);
        assertEquals("Pago con PayPal cancelado", ShadowToast.getTextOfLatestToast());
        assertEquals(antes, pedidos());
    }

    @Test
    public void elPagoDirectoDenegadoLlegaComoErrorAlComercio() {
        // comercioDePruebas() runs before the operation is built, so the payment library has a
        // merchant configuration.
        comercioDePruebas();
        // A one-element array lets the anonymous callback hand the error back to the test method.
        ErrorResponse[] error = new ErrorResponse[1];
        // The library reports through the static TPVV.mCallback: an OK result fails the test at
        // once, and a KO result is stored for the assertions.
        TPVV.mCallback = new IPaymentResult() {
            @Override
            public void paymentResultOK(ResultResponse resultResponse) {
                throw new AssertionError("La pasarela de pruebas no cobra");
            }

            @Override
            public void paymentResultKO(ErrorResponse errorResponse) {
                error[0] = errorResponse;
            }
        };
        // Tracks the loading indicator, so the wait below ends only after hideLoading and not at
        // the moment the error arrives.
        boolean[] cargando = new boolean[1];
        new PaymentOperation(UseCaseRunner.getInstance(), new PaymentContract.PaymentView() {
            @Override
            public void showLoading() {
                cargando[0] = true;
            }

            @Override
            public void hideLoading() {
                cargando[0] = false;
            }
        }, new DirectPaymentService(ServiceProvider.getInstance(VolleyRemoteService.getInstance(RuntimeEnvironment.getApplication()))),
                RuntimeEnvironment.getApplication()).submitPayment("4548812049400004", "3412", "123");
        // The error's code and description are then compared exactly as returned.
        esperar(() -> error[0] != null && !cargando[0]);
        assertEquals("78", error[0].getCode());
        assertEquals("0190", error[0].getDesc());
    }
}
