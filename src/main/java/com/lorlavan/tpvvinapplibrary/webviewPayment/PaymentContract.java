/*
 * Defines the two sides of the web view payment screen: a View that shows progress, errors and the
 * gateway form, and a Presenter that starts or cancels the payment.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import com.lorlavan.tpvvinapplibrary.BaseView;

public interface PaymentContract {

    interface View extends BaseView {

        void showProgress();

        void hideProgress();

        void showWebView();

        void showError(String actionText, String error, int actionTextColor);

        void loadPaymentForm(TPVVWebViewClient.PaymentCallback callback, String baseUrl, byte[] postData);

        void loadUrl(String path);
    }

    interface Presenter {

        void startPayment(String url);

        void cancelPayment();
    }

}
