package com.lorlavan.tpvvinapplibrary.webviewPayment.response;

import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The gateway's answer to the signing request: code "0" and the signed form that the web view
 * posts to the payment page, or an error code and description.
 */
public final class WebviewPaymentResponse {

    @SerializedName("code")
    public String code;

    @SerializedName("desc")
    public String description;

    @SerializedName("datosRespuesta")
    public SignedForm result;

    /**
     * The signed payment form: its fields go to the payment page as a form POST body.
     */
    public static final class SignedForm {

        @SerializedName("Ds_SignatureVersion")
        public String signatureVersion;

        @SerializedName("Ds_MerchantParameters")
        public String merchantParameters;

        @SerializedName("Ds_Signature")
        public String signature;

        public byte[] toBytes() {
            try {
                String body = "Ds_SignatureVersion=" + URLEncoder.encode(signatureVersion, "UTF-8")
                        + "&Ds_MerchantParameters=" + URLEncoder.encode(merchantParameters, "UTF-8")
                        + "&Ds_Signature=" + URLEncoder.encode(signature, "UTF-8");
                return body.getBytes(StandardCharsets.UTF_8);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
