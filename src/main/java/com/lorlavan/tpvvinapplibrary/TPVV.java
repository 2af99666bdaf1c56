package com.lorlavan.tpvvinapplibrary;

import android.app.Activity;
import android.content.Intent;

import com.lorlavan.tpvvinapplibrary.webviewPayment.WebViewPaymentActivity;

/**
 * The library's entry point: a card payment in the gateway's web form.
 */
public final class TPVV {

    /** The merchant's callback for the payment in progress. */
    public static IPaymentResult mCallback;

    /**
     * Opens the gateway's payment form for the order.
     *
     * @param amount        amount in cents, e.g. 1250.0 for 12,50
     * @param operationType gateway transaction type ("0", authorisation)
     * @param identifier    card reference, or null
     * @param description   product description shown by the gateway
     */
    public static void doWebViewPayment(Activity activity, String order, double amount, String operationType,
                                        String identifier, String description, IPaymentResult callback) {
        TPVVConfiguration.setOrder(order);
        TPVVConfiguration.setAmount(String.valueOf(Math.round(amount)));
        TPVVConfiguration.setOperationType(operationType);
        TPVVConfiguration.setIdentifier(identifier);
        TPVVConfiguration.setDescription(description);
        TPVVConfiguration.setPackageName(activity.getPackageName());
        mCallback = callback;
        TPVVManager.getInstance().init(activity.getApplicationContext());
        activity.startActivity(new Intent(activity, WebViewPaymentActivity.class));
    }
}
