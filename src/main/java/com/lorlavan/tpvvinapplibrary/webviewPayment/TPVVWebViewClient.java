/*
 * Follows the WebView's navigation so the payment result is caught when the page heads to the OK
 * or KO address. Both shouldOverrideUrlLoading and onPageStarted pass the address to checkResult,
 * which reads Ds_MerchantParameters from the query and calls the matching callback. Main-frame
 * load errors go to onPageError. Once the activity is finishing, nothing is reported.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;

/**
 * Watches the payment page: when it returns to the merchant's OK or KO address (the placeholders
 * REDIR_URL_OK / REDIR_URL_KO when the merchant gives none), the result parameters go to the
 * callback instead of being loaded.
 */
public final class TPVVWebViewClient extends WebViewClient {

    public interface PaymentCallback {

        void onPaymentOK(String merchantParameters);

        void onPaymentKO(String merchantParameters);

        void onPageError(String description);
    }

    private final PaymentCallback callback;
    private final Activity activity;

    public TPVVWebViewClient(PaymentCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading an address that matched.
        return checkResult(url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // A load that reaches the page-start stage without being intercepted is caught here as
        // well, and is stopped.
        if (checkResult(url)) {
            view.stopLoading();
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors in subresources are ignored; only a failure of the main page is reported.
        if (request.isForMainFrame() && !activity.isFinishing()) {
            callback.onPageError(String.valueOf(error.getDescription()));
        }
    }

    private boolean checkResult(String url) {
        if (activity.isFinishing()) return false;
        String urlOk = TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK";
        String urlKo = TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO";
        String parameters = Uri.parse(url).getQueryParameter("Ds_MerchantParameters");
        if (url.contains(urlOk)) {
            callback.onPaymentOK(parameters);
            return true;
        }
        if (url.contains(urlKo)) {
            callback.onPaymentKO(parameters);
            return true;
        }
        return false;
    }
}
