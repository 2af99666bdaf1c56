/*
 * Drives WebViewPaymentPresenter through a fake view and the library's payment callback. Both
 * write into the shared field resultado, so each check reads whichever of them wrote last.
 * presentador() clears that field and the closed flag before building a presenter, which lets one
 * test run several cases in turn. onPaymentOK is fed Base64 JSON built by parametros, while
 * startPayment runs against the servers from PruebaConServidores and the test waits for its
 * answer. The last test checks that ThreadScheduler runs three blocked background tasks to the end
 * once they are released.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.app.sdi.prestashopapp.PruebaConServidores;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVManager;
import com.lorlavan.tpvvinapplibrary.data.ServiceProvider;
import com.lorlavan.tpvvinapplibrary.data.remote.VolleyRemoteService;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.PaymentHandler;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.data.PaymentRepository;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/** La firma del formulario de pago y la lectura del resultado de la página de pago, rama a rama. */
public class WebViewPaymentPresenterTest extends PruebaConServidores {

    /**
     * Holds either the base URL handed to loadPaymentForm or the ResultResponse or ErrorResponse
     * given to TPVV.mCallback; each test casts it to the type it expects.
     */
    private Object resultado;
    private boolean cerrada;

    /**
     * Only close() and loadPaymentForm() record anything; progress, errors and plain URLs are
     * ignored.
     */
    private final PaymentContract.View pantalla = new PaymentContract.View() {
        @Override public void close() { cerrada = true; }
        @Override public void showProgress() { }
        @Override public void hideProgress() { }
        @Override public void showWebView() { }
        @Override public void showError(String actionText, String error, int actionTextColor) { }
        @Override public void loadPaymentForm(TPVVWebViewClient.PaymentCallback callback, String baseUrl, byte[] postData) {
            resultado = baseUrl;
        }
        @Override public void loadUrl(String path) { }
    };

    @Before
    public void comercio() {
        comercioDePruebas();
        // TPVV.mCallback is a static field, so it is set again before each test to point back at
        // this instance's resultado.
        TPVV.mCallback = new IPaymentResult() {
            @Override public void paymentResultOK(ResultResponse resultResponse) { resultado = resultResponse; }
            @Override public void paymentResultKO(ErrorResponse errorResponse) { resultado = errorResponse; }
        };
    }

    private WebViewPaymentPresenter presentador() {
        cerrada = false;
        resultado = null;
        // Each case gets a new presenter, with the ServiceProvider over Volley in the Robolectric
        // application and the TPVVManager instance.
        return new WebViewPaymentPresenter(pantalla, new PaymentRepository(),
                new PaymentHandler(ServiceProvider.getInstance(VolleyRemoteService.getInstance(RuntimeEnvironment.getApplication()))),
                TPVVManager.getInstance());
    }

    /**
     * URL-safe Base64 without line breaks, the encoding these tests feed to onPaymentOK.
     */
    private static String parametros(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void elResultadoIlegibleEsErrorDeMapeoElDenegadoErrorYElAutorizadoPago() {
        // Text that is neither Base64 nor JSON must end as an ErrorResponse described as
        // MAPPING_ERROR, and the view must still close.
        presentador().onPaymentOK("no es base64 ni json");
        assertEquals("MAPPING_ERROR", ((ErrorResponse) resultado).getDesc());
        assertTrue(cerrada);

        // A Ds_Response other than 0000 comes back as an ErrorResponse carrying that same code.
        presentador().onPaymentOK(parametros("{\"Ds_Response\":\"0190\"}"));
        assertEquals("0190", ((ErrorResponse) resultado).getCode());

        // 0000 with an authorisation code gives a ResultResponse with the order number, and the
        // view closes.
        presentador().onPaymentOK(parametros("{\"Ds_Response\":\"0000\",\"Ds_AuthorisationCode\":\"123456\",\"Ds_Order\":\"000000421530\"}"));
        assertEquals("000000421530", ((ResultResponse) resultado).getOrder());
        assertTrue(cerrada);
    }

    @Test
    public void laPasarelaFirmaElFormularioDelComercioYRechazaElDeOtraLicencia() {
        // El entorno, como lo da un ajuste leído en tiempo de ejecución.
        TPVVConfiguration.setEnvironment(String.valueOf(2));
        presentador().startPayment("https://gateway.example/sis/realizarPago");
        // resultado is null after presentador(), so this waits until the signed form's base URL
        // reaches loadPaymentForm, or until a callback result arrives.
        esperar(() -> resultado != null);
        assertTrue("el formulario firmado va a la página de pago", ((String) resultado).endsWith("/sis/realizarPago"));

        // With a different licence, the same request must end as an ErrorResponse with code 9041
        // instead of a form.
        TPVVConfiguration.setLicense("otra-licencia");
        presentador().startPayment("https://gateway.example/sis/realizarPago");
        esperar(() -> resultado != null);
        assertEquals("9041", ((ErrorResponse) resultado).getCode());
    }

    @Test
    public void tresOperacionesSeguidasEsperanSuTurno() {
        com.lorlavan.tpvvinapplibrary.ThreadScheduler planificador = new com.lorlavan.tpvvinapplibrary.ThreadScheduler();
        // Each task blocks on this latch until countDown below, so all three are handed to the
        // scheduler before any of them can finish.
        java.util.concurrent.CountDownLatch ocupado = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.atomic.AtomicInteger hechas = new java.util.concurrent.atomic.AtomicInteger();
        for (int i = 0; i < 3; i++) {
            planificador.runInBackground(() -> {
                try {
                    ocupado.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the task still counts itself as done.
                    Thread.currentThread().interrupt();
                }
                hechas.incrementAndGet();
            });
        }
        ocupado.countDown();
        // Passes only once all three tasks have run after the latch opened.
        esperar(() -> hechas.get() == 3);
    }
}
