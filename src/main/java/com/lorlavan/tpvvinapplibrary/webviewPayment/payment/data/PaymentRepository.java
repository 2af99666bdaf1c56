/*
 * Turns the Ds_MerchantParameters string sent back by the payment page into a ResponseData, then
 * copies it into the merchant's ResultResponse. The presenter calls readResponse first and maps a
 * result with toResultResponse only when it is not null. The class keeps no state between calls.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.payment.data;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.ResponseData;

import java.nio.charset.StandardCharsets;

/**
 * Reads the payment result that the payment page hands back when it returns to the merchant: the
 * Ds_MerchantParameters field, JSON in Base64.
 */
public final class PaymentRepository {

    public PaymentRepository() {
    }

    /**
     * The result in the parameters, or null when they are missing or unreadable.
     */
    public ResponseData readResponse(String merchantParameters) {
        // A null input returns null at once, the same value the caller treats as a mapping error.
        if (merchantParameters == null) return null;
        try {
            // Decoded with the URL-safe Base64 alphabet ('-' and '_' in place of '+' and '/') and
            // read as UTF-8. Malformed Base64 throws IllegalArgumentException.
            String json = new String(Base64.decode(merchantParameters, Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8);
            return new Gson().fromJson(json, ResponseData.class);
        } catch (IllegalArgumentException | JsonSyntaxException e) {
            // Bad Base64 and malformed JSON both become null, so callers need only one check.
            return null;
        }
    }

    /**
     * Copies field by field with no null checks, so responseData must not be null. Two names
     * differ: consumerLanguage goes to setLanguage and merchantIdentifier goes to setIdentifier.
     */
    public ResultResponse toResultResponse(ResponseData responseData) {
        ResultResponse resultResponse = new ResultResponse();
        resultResponse.setResponseCode(responseData.responseCode);
        resultResponse.setAmount(responseData.amount);
        resultResponse.setCurrency(responseData.currency);
        resultResponse.setOrder(responseData.order);
        resultResponse.setSignature(responseData.signature);
        resultResponse.setMerchantCode(responseData.merchantCode);
        resultResponse.setTerminal(responseData.terminal);
        resultResponse.setAuthorisationCode(responseData.authorisationCode);
        resultResponse.setTransactionType(responseData.transactionType);
        resultResponse.setSecurePayment(responseData.securePayment);
        resultResponse.setLanguage(responseData.consumerLanguage);
        resultResponse.setCardNumber(responseData.cardNumber);
        resultResponse.setCardCountry(responseData.cardCountry);
        resultResponse.setDate(responseData.date);
        resultResponse.setHour(responseData.hour);
        resultResponse.setIdentifier(responseData.merchantIdentifier);
        resultResponse.setMerchantData(responseData.merchantData);
        resultResponse.setExpiryDate(responseData.expiryDate);
        resultResponse.setCardBrand(responseData.cardBrand);
        return resultResponse;
    }
}
