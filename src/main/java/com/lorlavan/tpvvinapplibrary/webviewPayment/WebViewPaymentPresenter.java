/*
 * Drives a card payment shown in a web view and reports a single outcome to the TPVVManager.
 * startPayment shows progress and runs the PaymentHandler through UseCaseRunner. On success it
 * loads the signed form into the view, with this presenter as the page callback. The page then
 * reports back through onPaymentOK, onPaymentKO or onPageError. Every delivery first checks the
 * finished flag, so once deliverOK or deliverKO and view.close have run, later results and cancels
 * do nothing.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment;

import android.graphics.Color;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVVManager;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.UseCaseRunner;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.PaymentHandler;
import com.lorlavan.tpvvinapplibrary.webviewPayment.payment.data.PaymentRepository;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.ResponseData;

/**
 * Runs a web view payment: asks the gateway to sign the payment form, shows the payment page with
 * it, and hands the page's result (or the user's cancel) to the merchant once.
 */
public final class WebViewPaymentPresenter implements PaymentContract.Presenter, TPVVWebViewClient.PaymentCallback {

    /**
     * Used as both the code and the description of the error delivered when the user cancels.
     */
    private static final String CANCELLED = "9915";

    private final PaymentContract.View view;
    private final PaymentRepository repository;
    private final PaymentHandler handler;
    private final TPVVManager manager;
    /**
     * Set by the first delivery and never cleared, so each presenter reports at most one outcome.
     */
    private boolean finished;

    public WebViewPaymentPresenter(PaymentContract.View view, PaymentRepository repository, PaymentHandler handler, TPVVManager manager) {
        this.view = view;
        this.repository = repository;
        this.handler = handler;
        this.manager = manager;
    }

    @Override
    public void startPayment(final String url) {
        view.showProgress();
        // The result comes back through this callback, and both branches cast it to PaymentResult:
        // they read data on success and error on failure.
        UseCaseRunner.getInstance().execute(handler, new PaymentHandler.PaymentInput(), new UseCase.Callback() {
            @Override
            public void onSuccess(Object result) {
                view.hideProgress();
                view.showWebView();
                view.loadPaymentForm(WebViewPaymentPresenter.this, manager.gatewayUrl(url), ((PaymentHandler.PaymentResult) result).data);
            }

            @Override
            public void onError(Object result) {
                view.hideProgress();
                // Progress is hidden even when finishKO then does nothing because an outcome was
                // already delivered.
                finishKO(((PaymentHandler.PaymentResult) result).error);
            }
        });
    }

    @Override
    public void cancelPayment() {
        finishKO(new ErrorResponse(CANCELLED, CANCELLED));
    }

    @Override
    public void onPaymentOK(String merchantParameters) {
        ResponseData responseData = repository.readResponse(merchantParameters);
        // Missing or unreadable parameters are reported as a mapping error, not as a success.
        if (responseData == null) {
            finishKO(new ErrorResponse("5548", "MAPPING_ERROR"));
        } else if (isAuthorised(responseData.responseCode)) {
            // The OK path does not go through finishKO, so it checks and sets finished itself.
            if (finished) return;
            finished = true;
            manager.deliverOK(repository.toResultResponse(responseData));
            view.close();
        } else {
            // A readable but unauthorised code, such as "0190" (parsed as 190), is delivered as KO
            // with that code as both code and description.
            finishKO(new ErrorResponse(responseData.responseCode, responseData.responseCode));
        }
    }

    @Override
    public void onPaymentKO(String merchantParameters) {
        ResponseData responseData = repository.readResponse(merchantParameters);
        // Unlike onPaymentOK, this method does not check the code, so even a code from 0 to 99 is
        // delivered as KO.
        finishKO(responseData == null ? new ErrorResponse("5548", "MAPPING_ERROR")
                : new ErrorResponse(responseData.responseCode, responseData.responseCode));
    }

    @Override
    public void onPageError(String description) {
        // Only shows the error: nothing is delivered and finished stays as it was, so the payment
        // can still end later.
        view.showError("Cancelar", description, Color.YELLOW);
    }

    private void finishKO(ErrorResponse errorResponse) {
        if (finished) return;
        finished = true;
        manager.deliverKO(errorResponse);
        view.close();
    }

    /**
     * Response codes 0 to 99 are authorisations.
     */
    private static boolean isAuthorised(String responseCode) {
        try {
            // "0000" and "99" pass. "0100" parses to 100 and fails. Null or non-numeric text
            // throws, which yields false.
            int code = Integer.parseInt(responseCode);
            return code >= 0 && code <= 99;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
