/*
 * Outer request object: it nests MerchantParameters under "datosPeticion", adds fixed version and
 * platform strings and carries the app package name that DirectPaymentService sets as the bundle.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.request;

import com.google.gson.annotations.SerializedName;

public class RequestEnvelope {

    @SerializedName("datosPeticion")
    public MerchantParameters requestData;

    @SerializedName("version")
    private String version = "2.0.5";

    @SerializedName("bundle")
    public String bundle;

    @SerializedName("so")
    private String platform = "Android";

}
