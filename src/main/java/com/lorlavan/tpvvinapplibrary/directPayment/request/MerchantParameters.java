/*
 * Request parameters that Gson writes as JSON, with each field mapped to the exact key in its
 * SerializedName annotation. DirectPaymentService creates one instance per payment, fills it from
 * TPVVConfiguration and the entered card data, and nests it in a RequestEnvelope.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.request;

import com.google.gson.annotations.SerializedName;

/**
 * Entity
 */
public final class MerchantParameters {

    /**
     * Filled from TPVVConfiguration.getFuc().
     */
    @SerializedName("DS_MERCHANT_MERCHANTCODE")
    public String merchantCode;

    @SerializedName("DS_MERCHANT_TERMINAL")
    public String terminal;

    @SerializedName("DS_MERCHANT_ORDER")
    public String order;

    @SerializedName("DS_MERCHANT_TRANSACTIONTYPE")
    public String transactionType;

    /**
     * The pan, expiry date and CVV2 are set only when the configured identifier is null or exactly
     * "REQUIRED"; otherwise all three stay null.
     */
    @SerializedName("DS_MERCHANT_PAN")
    public String pan;

    @SerializedName("DS_MERCHANT_EXPIRYDATE")
    public String expiryDate;

    @SerializedName("DS_MERCHANT_CVV2")
    public String cvv2;

    @SerializedName("DS_MERCHANT_AMOUNT")
    public String amount;

    @SerializedName("DS_MERCHANT_PRODUCTDESCRIPTION")
    public String productDescription;

    @SerializedName("DS_MERCHANT_GROUP")
    public String group;

    /**
     * Carries the configured identifier as is, including the literal "REQUIRED".
     */
    @SerializedName("DS_MERCHANT_IDENTIFIER")
    public String identifier;

    @SerializedName("DS_MERCHANT_CURRENCY")
    public String currency;

    /**
     * DirectPaymentService always sets this to the string "true".
     */
    @SerializedName("DS_MERCHANT_DIRECTPAYMENT")
    public String directPayment;

    @SerializedName("DS_MERCHANT_ACCOUNTTYPE")
    public String accountType;

    @SerializedName("DS_MERCHANT_MERCHANTURL")
    public String merchantUrl;

    @SerializedName("DS_MERCHANT_URL_OK")
    public String urlOk;

    @SerializedName("DS_MERCHANT_URL_KO")
    public String urlKo;

    //Idioma
    @SerializedName("DS_CONSUMERLANGUAGE")
    public String language;

    //Métodos de pago
    @SerializedName("Ds_Merchant_PayMethods")
    public String payMethods;

    /**
     * Keys from here on mix upper and lower case, and JSON keys are matched exactly, so their
     * spelling must be kept as written.
     */
    @SerializedName("Ds_Merchant_MerchantName")
    public String merchantName;

    @SerializedName("Ds_Merchant_Titular")
    public String titular;

    @SerializedName("Ds_merchant_MerchantDescriptor")
    public String merchantDescriptor;

    @SerializedName("Ds_Merchant_Module")
    public String module;

    @SerializedName("DS_MERCHANT_MERCHANTDATA")
    public String merchantData;

    @SerializedName("DS_MERCHANT_PREPAIDCARD")
    public String prepaidCard;

    @SerializedName("DS_MERCHANT_PARTIALPAYMENT")
    public String partialPayment;

    @SerializedName("DS_MERCHANT_SUMTOTAL")
    public String sumTotal;

    @SerializedName("Ds_Merchant_ShippingAddressPyp")
    public String shippingAddress;

    @SerializedName("Ds_Merchant_Tax_Reference")
    public String taxReference;

}
