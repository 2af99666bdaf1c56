/*
 * Hosts the payment gateway page in a web view and serves as the View side of the payment
 * contract. On creation it builds a presenter from a repository, a payment handler and the
 * manager, picks the gateway URL from the configured environment code, and asks the presenter to
 * start. The presenter gets this activity as its view, so the view methods below are how it
 * updates the screen. Back presses and the error action both go to cancelPayment instead of
 * closing the screen directly.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.lorlavan.tpvvinapplibrary.R;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.TPVVManager;
import com.lorlavan.tpvvinapplibrary.data.ServiceProvider;
import com.lorlavan.tpvvinapplibrary.data.remote.VolleyRemoteService;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.PaymentHandler;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.data.PaymentRepository;

/**
 * The activity that invokes the payment gateway
 **/
public class WebViewPaymentActivity extends AppCompatActivity implements PaymentContract.View {

    private PaymentContract.Presenter presenter;
    private WebView webView;
    private ProgressBar progressBar;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_payment);
        webView = findViewById(R.id.wv_webviewPayment);
        progressBar = findViewById(R.id.pb_progressbar);

        // Get repository instances
        ServiceProvider dataSource = ServiceProvider.getInstance(VolleyRemoteService.getInstance(this));

        presenter = new WebViewPaymentPresenter(
                this,
                new PaymentRepository(),
                new PaymentHandler(dataSource),
                TPVVManager.getInstance());

        String environment = TPVVConfiguration.getEnvironment();
        // Stays empty when the environment code is not one of "0" to "3", and that empty URL is
        // still passed to startPayment.
        String url = "";
        // Putting the literal first keeps a null environment from throwing. For example, "1"
        // selects the integration host.
        if ("3".equals(environment)) {
            url = "https://test.gateway.example:25443/sis/realizarPago";
        } else if ("2".equals(environment)) {
            url = "https://gateway.example/sis/realizarPago";
        } else if ("1".equals(environment)) {
            url = "https://integration.gateway.example:25443/sis/realizarPago";
        } else if ("0".equals(environment)) {
            url = "https://dev.gateway.example:25443/sis/realizarPago";
        }

        presenter.startPayment(url);

        // The configured colour must be a string that Color.parseColor accepts, such as "#FF0000",
        // or it throws. MULTIPLY tints the indeterminate spinner with it.
        if (TPVVConfiguration.getProgressBarColor() != null) {
            progressBar.getIndeterminateDrawable()
                    .setColorFilter(Color.parseColor(TPVVConfiguration.getProgressBarColor()), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Back does not finish the activity here; closing is left to cancelPayment, and finish only
     * runs through close().
     */
    @Override public void onBackPressed() {
        presenter.cancelPayment();
    }


    @Override public final void close() {
        finish();
    }

    /**
     * JavaScript and DOM storage are turned on and the client is set before postUrl, so the
     * callback sees page events from the first request. postData becomes the body of a POST to
     * baseUrl.
     */
    @Override public final void loadPaymentForm(TPVVWebViewClient.PaymentCallback callback, String baseUrl, byte[] postData) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Draw the scrollbars over the content at the edge of the web view
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new TPVVWebViewClient(callback, this));
        webView.postUrl(baseUrl, postData);
    }

    @Override public final void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override public final void hideProgress() {
        // INVISIBLE keeps the bar's space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override public final void showWebView() {
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * The snackbar stays until its action is tapped, and tapping runs onBackPressed, so acting on
     * an error cancels the payment.
     */
    @Override public final void showError(String actionText, String error, int actionTextColor) {
        Snackbar.make(this.findViewById(android.R.id.content), error, Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(actionTextColor)
                .setAction(actionText, new View.OnClickListener() {
                    @Override public final void onClick(View v) {
                        WebViewPaymentActivity.this.onBackPressed();
                    }
                }).show();
    }

    /**
     * Loads path as a GET in the same web view, which keeps any client set by loadPaymentForm.
     */
    @Override public final void loadUrl(String path) {
        webView.loadUrl(path);
    }
}
