/*
 * Plain mutable holder for the result of an authorised payment. It has twenty string fields, each
 * with a getter and a setter. Nothing is validated or converted, so every value stays as text and
 * reads as null until it is set. Instances reach the merchant through TPVVManager.deliverOK and
 * IPaymentResult.paymentResultOK.
 */
package com.lorlavan.tpvvinapplibrary;

/**
 * The data of an authorised payment, as the gateway returned it.
 */
public class ResultResponse {

    /**
     * Kept as text, so a code with leading zeros, such as "0000", keeps them.
     */
    private String responseCode;
    /**
     * No conversion is done here. TPVV.doWebViewPayment sends amounts as whole cents, so turning a
     * value such as "1250" into currency units, 12,50, is left to whoever reads it.
     */
    private String amount;
    private String currency;
    /**
     * Order reference as text, which can be compared with the order passed to
     * TPVV.doWebViewPayment to match a result to its payment.
     */
    private String order;
    /**
     * Stored as given; nothing in this class checks it.
     */
    private String signature;
    private String merchantCode;
    private String terminal;
    private String authorisationCode;
    private String transactionType;
    private String securePayment;
    private String language;
    /**
     * Stored exactly as set, with no masking applied here.
     */
    private String cardNumber;
    private String cardType;
    private String cardCountry;
    /**
     * Date and hour are two separate strings that are never parsed, so they must be combined
     * before any comparison by time.
     */
    private String date;
    private String hour;
    private String identifier;
    private String merchantData;
    private String expiryDate;
    private String cardBrand;

    /**
     * Every accessor below only reads or writes its matching field, with no defaults, so any
     * getter returns null for a value that was never set.
     */
    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getTerminal() {
        return terminal;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public void setAuthorisationCode(String authorisationCode) {
        this.authorisationCode = authorisationCode;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getSecurePayment() {
        return securePayment;
    }

    public void setSecurePayment(String securePayment) {
        this.securePayment = securePayment;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    public void setCardCountry(String cardCountry) {
        this.cardCountry = cardCountry;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getHour() {
        return hour;
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getMerchantData() {
        return merchantData;
    }

    public void setMerchantData(String merchantData) {
        this.merchantData = merchantData;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }
}
