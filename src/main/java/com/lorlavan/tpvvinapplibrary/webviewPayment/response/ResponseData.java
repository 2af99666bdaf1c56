/*
 * Models the transaction details a gateway response can carry, with each @SerializedName giving
 * the JSON key Gson fills the field from. Every annotated value is kept as a string, including
 * amount, date and hour, so no parsing or validation happens here. toString is the only member
 * with behaviour: it joins all fields into one line and prints "null" for absent ones.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.response;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ResponseData {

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
    @SerializedName("Ds_Response")
    public String responseCode;
    @SerializedName("Ds_AuthorisationCode")
    public String authorisationCode;
    @SerializedName("Ds_TransactionType")
    public String transactionType;
    @SerializedName("Ds_SecurePayment")
    public String securePayment;
    @SerializedName("Ds_Card_Number")
    public String cardNumber;

    /**
     * cardType and nsu are private with no accessors in this class, so toString is the only place
     * here that reads them.
     */
    @SerializedName("Ds_Card_Type")
    private String cardType;

    @SerializedName("Ds_MerchantData")
    public String merchantData;

    @SerializedName("Ds_Card_Country")
    public String cardCountry;

    @SerializedName("Ds_Date")
    public String date;

    @SerializedName("Ds_Hour")
    public String hour;

    @SerializedName("Ds_Merchant_Identifier")
    public String merchantIdentifier;

    @SerializedName("Ds_Nsu")
    private String nsu;

    @SerializedName("Ds_Signature")
    public String signature;

    @SerializedName("Ds_Card_Brand")
    public String cardBrand;

    @SerializedName("Ds_ExpiryDate")
    public String expiryDate;

    private Map<String, String> mapResponse;

    @SerializedName("Ds_ConsumerLanguage")
    public String consumerLanguage;

    private String response;


    @Override
    public String toString() {
        // The labels differ from the JSON keys, for example responseResponse for Ds_Response and
        // responseLanguage for Ds_ConsumerLanguage. The label order does not follow the field
        // order, and mapResponse is printed through Map.toString without quotes.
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
                ", responseLanguage='" + consumerLanguage + '\'' +
                ", responseCardNumber='" + cardNumber + '\'' +
                ", responseCardType='" + cardType + '\'' +
                ", responseMerchantData='" + merchantData + '\'' +
                ", responseCardCountry='" + cardCountry + '\'' +
                ", responseDate='" + date + '\'' +
                ", responseHour='" + hour + '\'' +
                ", responseIdentifier='" + merchantIdentifier + '\'' +
                ", responseNSU='" + nsu + '\'' +
                ", responseSignature='" + signature + '\'' +
                ", responseCardBrand='" + cardBrand + '\'' +
                ", responseExpiryDate='" + expiryDate + '\'' +
                ", mapResponse=" + mapResponse +
                ", response='" + response + '\'' +
                '}';
    }
}
