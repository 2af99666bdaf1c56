/*
 * Carries the merchant payment parameters that PaymentHandler fills in and nests inside
 * RequestEnvelope. Each @SerializedName gives the JSON key used when Gson maps the object. The
 * required fields are set on every request, while the optional ones stay null unless
 * TPVVConfiguration supplies a value. Every value is a string, including the amount and the
 * directPayment flag.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.request;

import com.google.gson.annotations.SerializedName;

public final class PaymentRequest {
    @SerializedName("Ds_Merchant_Amount")
    public String amount;
    @SerializedName("Ds_Merchant_Currency")
    public String currency;
    @SerializedName("Ds_Merchant_MerchantCode")
    public String merchantCode;
    @SerializedName("Ds_Merchant_TransactionType")
    public String transactionType;
    @SerializedName("Ds_Merchant_Terminal")
    public String terminal;
    @SerializedName("Ds_Merchant_Order")
    public String order;
    @SerializedName("Ds_Merchant_UrlOK")
    public String urlOk;
    @SerializedName("Ds_Merchant_UrlKO")
    public String urlKo;
    @SerializedName("Ds_Merchant_DirectPayment")
    public String directPayment;
    @SerializedName("Ds_Merchant_ConsumerLanguage")
    public String consumerLanguage;
    @SerializedName("Ds_Merchant_MerchantData")
    public String merchantData;
    @SerializedName("Ds_Merchant_Titular")
    public String titular;
    @SerializedName("Ds_Merchant_ProductDescription")
    public String productDescription;
    @SerializedName("Ds_Merchant_MerchantURL")
    public String merchantUrl;
    /**
     * This key is spelled with a lowercase "merchant", unlike its neighbours. The annotation text
     * is the key written to the JSON, so changing it changes what the gateway receives.
     */
    @SerializedName("Ds_merchant_MerchantDescriptor")
    public String merchantDescriptor;
    @SerializedName("Ds_Merchant_Group")
    public String group;
    @SerializedName("Ds_Merchant_Identifier")
    public String identifier;
    @SerializedName("Ds_Merchant_PayMethods")
    public String payMethods;
    @SerializedName("Ds_Merchant_MerchantName")
    public String merchantName;
    /**
     * Private, with a fixed initial value and no setter, so every request carries the same module
     * value.
     */
    @SerializedName("Ds_Merchant_Module")
    private String module="PSis_Android";


}
