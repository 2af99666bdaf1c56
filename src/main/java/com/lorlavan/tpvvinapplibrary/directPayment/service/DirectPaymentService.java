/*
 * Use case that sends one direct card payment. perform builds MerchantParameters from the
 * DirectPaymentInput card data and the global TPVVConfiguration, and JsonMapper turns the envelope
 * into signed JSON. The JSON is posted to an endpoint chosen by the configured environment. The
 * reply comes back through an inner callback that wraps it in a DirectPaymentResult and forwards
 * it to the inherited UseCase callback, via onSuccess for an authorised payment and onError for
 * everything else.
 */
package com.lorlavan.tpvvinapplibrary.directPayment.service;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.data.ServiceProvider;
import com.lorlavan.tpvvinapplibrary.data.remote.mapper.JsonMapper;
import com.lorlavan.tpvvinapplibrary.directPayment.model.CardData;
import com.lorlavan.tpvvinapplibrary.directPayment.request.MerchantParameters;
import com.lorlavan.tpvvinapplibrary.directPayment.request.RequestEnvelope;
import com.lorlavan.tpvvinapplibrary.directPayment.response.GenericResponse;
import com.lorlavan.tpvvinapplibrary.directPayment.response.ResponseData;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class DirectPaymentService extends UseCase {

    private final ServiceProvider serviceProvider;

    public DirectPaymentService(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public final void perform(Request request) {

        CardData cardData = ((DirectPaymentInput) request).cardData;

        RequestEnvelope envelope = new RequestEnvelope();
        MerchantParameters parameters = new MerchantParameters();

        // Card data is only sent when no identifier is used or a new one is requested
        if (TPVVConfiguration.getIdentifier() != null && TPVVConfiguration.getIdentifier().equals("REQUIRED")
                || TPVVConfiguration.getIdentifier() == null) {
            parameters.pan = cardData.cardNumber;
            parameters.expiryDate = cardData.expiryDate;
            parameters.cvv2 = cardData.cvv;
        }
        parameters.merchantCode = TPVVConfiguration.getFuc();
        parameters.terminal = TPVVConfiguration.getTerminal();
        parameters.order = TPVVConfiguration.getOrder();
        parameters.transactionType = TPVVConfiguration.getOperationType();
        parameters.amount = TPVVConfiguration.getAmount();
        parameters.identifier = TPVVConfiguration.getIdentifier();
        parameters.productDescription = TPVVConfiguration.getDescription();
        parameters.group = TPVVConfiguration.getGroup();
        parameters.currency = TPVVConfiguration.getCurrency();
        parameters.directPayment = "true";
        parameters.accountType = TPVVConfiguration.getAccountType();
        parameters.merchantUrl = TPVVConfiguration.getMerchantUrl();
        parameters.urlKo = TPVVConfiguration.getUrlKO();
        parameters.urlOk = TPVVConfiguration.getUrlOK();
        parameters.language = TPVVConfiguration.getLanguage();
        parameters.payMethods = TPVVConfiguration.getPaymentMethods();
        parameters.merchantName = TPVVConfiguration.getMerchantName();
        parameters.titular = TPVVConfiguration.getTitular();
        parameters.merchantDescriptor = TPVVConfiguration.getMerchantDescriptor();
        parameters.module = TPVVConfiguration.getModule();
        parameters.merchantData = TPVVConfiguration.getMerchantData();
        parameters.prepaidCard = TPVVConfiguration.getPrepaidCard();
        parameters.partialPayment = TPVVConfiguration.getPartialPayment();
        parameters.sumTotal = TPVVConfiguration.getSumTotal();
        parameters.shippingAddress = TPVVConfiguration.getShippingAddressPyp();
        parameters.taxReference = TPVVConfiguration.getTaxReference();
        envelope.requestData = parameters;
        envelope.bundle = TPVVConfiguration.getPackageName();

        // Turns provider replies into DirectPaymentResult objects, so PaymentOperation only ever
        // sees that type.
        ServiceProvider.DirectPaymentCallback serviceCallback = new ServiceProvider.DirectPaymentCallback() {

            @Override
            public void onSuccess(Object providerResult) {
                DirectPaymentResult result;
                GenericResponse genericResponse = (GenericResponse) providerResult;

                // All four conditions are needed: status "0", a data block, a responseCode from 0
                // to 99 and a non-empty authorisation code. For example, code "0" with
                // responseCode "0000" and authorisation code "123456" succeeds.
                if ("0".equals(genericResponse.code) &&
                        genericResponse.responseData != null &&
                        isTwoDigitCode(genericResponse.responseData.responseCode) &&
                        !genericResponse.responseData.authorisationCode.isEmpty()) {

                    ResponseData responseData =
                            genericResponse.responseData;

                    result = new DirectPaymentResult(responseData);

                    callback.onSuccess(result);

                } else {

                    // With status "0" and a data block, a response field that is not a code from 0
                    // to 99 yields error code "78" with the responseCode as its text.
                    if ("0".equals(genericResponse.code) &&
                            genericResponse.responseData != null &&
                            !isTwoDigitCode(genericResponse.responseData.response)) {

                        result =  new DirectPaymentResult(new ErrorResponse("78", genericResponse.responseData.responseCode));

                    } else {

                        // Any other reply, such as status "0" with no data block or any non-"0"
                        // status, keeps the server's own code and description.
                        result = new DirectPaymentResult(new ErrorResponse(genericResponse.code, genericResponse.description));

                    }

                    callback.onError(result);

                }
            }

            @Override
            public void onError(Object providerResult) {

                // Transport failures are expected to arrive as an ErrorResponse.
                DirectPaymentResult result =
                        new DirectPaymentResult((ErrorResponse) providerResult);

                callback.onError(result);

            }
        };

        JSONObject json = null;
        try {
            // Any of the three checked exceptions from signing and mapping is reported through
            // serviceCallback as a MAPPING_ERROR with code "5548".
            json = new JsonMapper<>(RequestEnvelope.class).toSignedJson(envelope);
        } catch (JSONException | UnsupportedEncodingException | NoSuchAlgorithmException e) {
            serviceCallback.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
        }

        String environment = TPVVConfiguration.getEnvironment();
        // The environment values "3", "2", "1" and "0" each select one of four endpoints; any
        // other value, including null, gives an empty URL.
        serviceProvider.service.call("3".equals(environment) ? "https://sis-t.gateway.example:25443/sis/virtualControllerV2/pagoVirtual"
                : "2".equals(environment) ? "https://sis.gateway.example/sis/virtualControllerV2/pagoVirtual"
                : "1".equals(environment) ? "https://sis-i.gateway.example:25443/sis/virtualControllerV2/pagoVirtual"
                : "0".equals(environment) ? "https://sis-d.gateway.example:25443/sis/virtualControllerV2/pagoVirtual" : "", json,
                new ServiceProvider.DirectPaymentServiceCallback(serviceCallback));
    }

    /**
     * Returns true only for a non-null code whose integer value is from 0 to 99. For example,
     * "0000" gives true, while "100" and "-5" give false. A non-numeric string makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static boolean isTwoDigitCode(String code) {
        if (code != null) {
            int value = Integer.parseInt(code);
            return value >= 0 && value <= 99;
        } else {
            return false;
        }
    }


    /**
     * Item POJO to send
     */
    public final static class DirectPaymentInput implements Request {

        /**
         * Package-private; perform reads it directly after casting the request.
         */
        CardData cardData;

        public DirectPaymentInput(CardData cardData) {

            this.cardData = cardData;
        }
    }

    /**
     * Each constructor sets only one field, so a result holds either response or error and the
     * other stays null. PaymentOperation reads response in onSuccess and error in onError.
     */
    public final static class DirectPaymentResult implements Response {

        public ResponseData response;
        public ErrorResponse error;

        public DirectPaymentResult(ResponseData response) {
            this.response = response;
        }

        public DirectPaymentResult(ErrorResponse error) {
            this.error = error;
        }
    }

}
