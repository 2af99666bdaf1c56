/*
 * Keeps every payment setting in static fields, so one set of values is shared by the whole
 * process and read by the rest of the library through static getters. The app sets the merchant
 * fields through the public setters. TPVV.doWebViewPayment then overwrites the order, amount,
 * operation type, identifier, description and package name before it opens the payment screen, so
 * starting a second payment replaces the first one's values. Nothing is synchronised or validated.
 */
package com.lorlavan.tpvvinapplibrary;

/**
 * The payment settings: the merchant's (licence, environment, FUC, terminal, currency...), set by
 * the app, and the operation's (order, amount in cents, type...), set by TPVV for each payment.
 * Settings the app does not give stay null and are left out of the requests.
 */
public final class TPVVConfiguration {

    private static String license;
    private static String environment;
    private static String fuc;
    private static String terminal;
    private static String currency;
    private static String titular;
    private static String merchantUrl;
    private static String order;
    /**
     * Whole cents as text. TPVV.doWebViewPayment rounds the double it gets, so 1250.4 becomes 1250
     * and is stored as "1250"; fractions of a cent are lost.
     */
    private static String amount;
    private static String operationType;
    private static String identifier;
    private static String description;
    private static String packageName;
    /**
     * From here down, the fields have only getters and no method in this class assigns them, so
     * they read as null by default. A null urlOK or urlKO makes TPVVWebViewClient watch
     * REDIR_URL_OK or REDIR_URL_KO instead.
     */
    private static String accountType;
    private static String group;
    private static String urlOK;
    private static String urlKO;
    private static String language;
    private static String paymentMethods;
    private static String merchantName;
    private static String merchantDescriptor;
    private static String module;
    private static String merchantData;
    private static String prepaidCard;
    private static String partialPayment;
    private static String sumTotal;
    private static String shippingAddressPyp;
    private static String taxReference;
    private static String progressBarColor;

    public static String getLicense() {
        return license;
    }

    public static void setLicense(String license) {
        TPVVConfiguration.license = license;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setEnvironment(String environment) {
        TPVVConfiguration.environment = environment;
    }

    public static String getFuc() {
        return fuc;
    }

    public static void setFuc(String fuc) {
        TPVVConfiguration.fuc = fuc;
    }

    public static String getTerminal() {
        return terminal;
    }

    public static void setTerminal(String terminal) {
        TPVVConfiguration.terminal = terminal;
    }

    public static String getCurrency() {
        return currency;
    }

    public static void setCurrency(String currency) {
        TPVVConfiguration.currency = currency;
    }

    public static String getTitular() {
        return titular;
    }

    public static void setTitular(String titular) {
        TPVVConfiguration.titular = titular;
    }

    public static String getMerchantUrl() {
        return merchantUrl;
    }

    public static void setMerchantUrl(String merchantUrl) {
        TPVVConfiguration.merchantUrl = merchantUrl;
    }

    public static String getOrder() {
        return order;
    }

    /**
     * This setter is public, but TPVV.doWebViewPayment overwrites the order on every payment, so
     * any value set earlier is replaced.
     */
    public static void setOrder(String order) {
        TPVVConfiguration.order = order;
    }

    public static String getAmount() {
        return amount;
    }

    /**
     * A direct call stores the text unchanged, with no rounding or check; only the path through
     * TPVV.doWebViewPayment rounds it.
     */
    public static void setAmount(String amount) {
        TPVVConfiguration.amount = amount;
    }

    public static String getOperationType() {
        return operationType;
    }

    public static void setOperationType(String operationType) {
        TPVVConfiguration.operationType = operationType;
    }

    public static String getIdentifier() {
        return identifier;
    }

    /**
     * Package-private, like the description and package-name setters, so only code in this
     * package, such as TPVV, can set these values for each payment.
     */
    static void setIdentifier(String identifier) {
        TPVVConfiguration.identifier = identifier;
    }

    public static String getDescription() {
        return description;
    }

    static void setDescription(String description) {
        TPVVConfiguration.description = description;
    }

    public static String getPackageName() {
        return packageName;
    }

    static void setPackageName(String packageName) {
        TPVVConfiguration.packageName = packageName;
    }

    public static String getAccountType() {
        return accountType;
    }

    public static String getGroup() {
        return group;
    }

    public static String getUrlOK() {
        return urlOK;
    }

    public static String getUrlKO() {
        return urlKO;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getPaymentMethods() {
        return paymentMethods;
    }

    public static String getMerchantName() {
        return merchantName;
    }

    public static String getMerchantDescriptor() {
        return merchantDescriptor;
    }

    public static String getModule() {
        return module;
    }

    public static String getMerchantData() {
        return merchantData;
    }

    public static String getPrepaidCard() {
        return prepaidCard;
    }

    public static String getPartialPayment() {
        return partialPayment;
    }

    public static String getSumTotal() {
        return sumTotal;
    }

    public static String getShippingAddressPyp() {
        return shippingAddressPyp;
    }

    public static String getTaxReference() {
        return taxReference;
    }

    public static String getProgressBarColor() {
        return progressBarColor;
    }
}
