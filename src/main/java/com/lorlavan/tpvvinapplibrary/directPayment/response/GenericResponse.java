/*
 * Top-level payment reply as Gson reads it: a status code, a description and an optional
 * ResponseData. DirectPaymentService treats code "0" with a non-null responseData as a possible
 * success, and otherwise passes code and description on as the error.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.response;

import com.google.gson.annotations.SerializedName;

public class GenericResponse {

    @SerializedName("code")
    public String code;

    @SerializedName("desc")
    public String description;

    @SerializedName("datosRespuesta")
    public ResponseData responseData;

    @Override
    public String toString() {
        return "GenericResponseDP{" +
                "code='" + code + '\'' +
                ", desc='" + description + '\'' +
                ", datosRespuesta=" + responseData +
                '}';
    }
}
