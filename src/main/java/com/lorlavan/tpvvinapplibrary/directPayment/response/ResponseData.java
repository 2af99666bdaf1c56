/*
 * Payment result fields that Gson reads from the "datosRespuesta" object of the reply.
 * DirectPaymentService checks responseCode, authorisationCode and response to decide between
 * success and error. PaymentOperation copies most of the public fields into the ResultResponse
 * handed to the host app.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.response;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public final class ResponseData {

    @SerializedName("Ds_Amount")
    public String amount;

    @SerializedName("Ds_Currency")
    public String currency;

    @SerializedName("Ds_Order")
    public String order;

    @SerializedName("Ds_MerchantCode")
    public String merchantCode;

    @SerializedName("Ds_Terminal")
    public String terminal;

    /**
     * Counts as success only if it parses to an integer from 0 to 99 and authorisationCode is
     * non-empty; for example, "0000" parses to 0 and passes, while "0190" parses to 190 and fails.
     */
    @SerializedName("Ds_Response")
    public String responseCode;

    @SerializedName("Ds_AuthorisationCode")
    public String authorisationCode;

    @SerializedName("Ds_TransactionType")
    public String transactionType;

    @SerializedName("Ds_SecurePayment")
    public String securePayment;

    @SerializedName("Ds_Language")    
    public String language;

    @SerializedName("Ds_Card_Brand")
    public String cardBrand;

    @SerializedName("Ds_Card_Type")
    public String cardType;

    @SerializedName("Ds_MerchantData")
    public String merchantData;

    @SerializedName("Ds_Card_Country")
    public String cardCountry;

    @SerializedName("Ds_Date")
    public String date;

    @SerializedName("Ds_Hour")
    public String hour;

    @SerializedName("Ds_Merchant_Identifier")
    public String identifier;

    /**
     * Private, so in this code it is read only by toString.
     */
    @SerializedName("Ds_Nsu")
    private String nsu;

    @SerializedName("Ds_Signature")
    public String signature;

    /**
     * Has no SerializedName, so Gson matches it against the JSON key "mapResponse".
     */
    private Map<String, String> mapResponse;

    @SerializedName("Ds_CardNumber")
    public String cardNumber;

    @SerializedName("Ds_ExpiryDate")
    public String expiryDate;

    /**
     * Has no annotation, so Gson reads it from the key "response". DirectPaymentService tests this
     * field, not responseCode, when it picks error code "78".
     */
    public String response;

    /**
     * Prints every field, including card number, expiry date and signature.
     */
    @Override
    public final String toString() {
        return "DatosRespuestaWVPayment{" +
                "responseAmount='" + amount + '\'' +
                ", responseCurrency='" + currency + '\'' +
                ", responseOrder='" + order + '\'' +
                ", responseMerchantCode='" + merchantCode + '\'' +
                ", responseTerminal='" + terminal + '\'' +
                ", responseResponse='" + responseCode + '\'' +
                ", responseAuthorisationCode='" + authorisationCode + '\'' +
                ", responseTransactionType='" + transactionType + '\'' +
                ", responseSecurePayment='" + securePayment + '\'' +
                ", responseLanguage='" + language + '\'' +
                ", responseCardBrand='" + cardBrand + '\'' +
                ", responseCardType='" + cardType + '\'' +
                ", responseMerchantData='" + merchantData + '\'' +
                ", responseCardCountry='" + cardCountry + '\'' +
                ", responseDate='" + date + '\'' +
                ", responseHour='" + hour + '\'' +
                ", responseIdentifier='" + identifier + '\'' +
                ", responseNSU='" + nsu + '\'' +
                ", responseSignature='" + signature + '\'' +
                ", mapResponse=" + mapResponse +
                ", response='" + response + '\'' +
                '}';
    }

}
