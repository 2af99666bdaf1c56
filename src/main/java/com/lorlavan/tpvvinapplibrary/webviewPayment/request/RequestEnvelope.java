/*
 * The top-level JSON object sent to the gateway: the payment parameters under "parametros", plus
 * terminal, merchant code, app bundle and fixed "so" and "version" values.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.request;

import com.google.gson.annotations.SerializedName;

public class RequestEnvelope {
    @SerializedName("parametros")
    public PaymentRequest parameters;
    @SerializedName("terminal")
    public String terminal;
    @SerializedName("fuc")
    public String fuc;
    @SerializedName("so")
    private String os="Android";
    @SerializedName("bundle")
    public String bundle;
    @SerializedName("version")
    private String version="2.0.5";


}
