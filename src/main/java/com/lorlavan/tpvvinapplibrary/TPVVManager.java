package com.lorlavan.tpvvinapplibrary;

import android.content.Context;
import android.net.Uri;

/**
 * Hands the outcome of a payment to the merchant's callback (TPVV.mCallback), and resolves the
 * gateway addresses: when the app's setting url_pasarela_pago is given, the gateway is reached
 * there, keeping the path of each address.
 */
public final class TPVVManager {

    private static TPVVManager instance;
    private Context context;

    private TPVVManager() {
    }

    public static TPVVManager getInstance() {
        if (instance == null) {
            instance = new TPVVManager();
        }
        return instance;
    }

    void init(Context context) {
        this.context = context;
    }

    public String gatewayUrl(String url) {
        return gatewayUrl(context, url);
    }

    public static String gatewayUrl(Context context, String url) {
        String pasarela = context == null ? "" : context.getString(R.string.url_pasarela_pago);
        if (pasarela.isEmpty() || url.isEmpty()) {
            return url;
        }
        Uri uri = Uri.parse(url);
        return Uri.parse(pasarela).buildUpon().encodedPath(uri.getEncodedPath()).encodedQuery(uri.getEncodedQuery()).build().toString();
    }

    public void deliverOK(ResultResponse resultResponse) {
        if (TPVV.mCallback != null) {
            TPVV.mCallback.paymentResultOK(resultResponse);
        }
    }

    public void deliverKO(ErrorResponse errorResponse) {
        if (TPVV.mCallback != null) {
            TPVV.mCallback.paymentResultKO(errorResponse);
        }
    }
}
