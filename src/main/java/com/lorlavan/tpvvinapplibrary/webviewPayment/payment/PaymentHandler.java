/*
 * Builds a payment request from the static TPVVConfiguration values, turns it into signed JSON and
 * posts it to a gateway endpoint chosen by the configured environment. perform sets up an inner
 * WebviewPaymentCallback that turns the service's answer into a PaymentResult and passes it to the
 * callback inherited from UseCase. A success, a gateway rejection, a transport error and a local
 * mapping or signing failure all reach that callback. Configuration is read when perform runs, not
 * when the handler is built. PaymentResult holds either the bytes from response.result or an
 * ErrorResponse: each constructor sets one and leaves the other null.
 */
package com.lorlavan.tpvvinapplibrary.webviewPayment.payment;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.data.ServiceProvider;
import com.lorlavan.tpvvinapplibrary.data.remote.mapper.JsonMapper;
import com.lorlavan.tpvvinapplibrary.webviewPayment.request.PaymentRequest;
import com.lorlavan.tpvvinapplibrary.webviewPayment.request.RequestEnvelope;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.WebviewPaymentResponse;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentHandler extends UseCase {

    public PaymentHandler(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    /**
     * The request argument is never read, so every field comes from TPVVConfiguration. The method
     * returns before any network call only when mapping or signing throws.
     */
    @Override
    public final void perform(final UseCase.Request request) {
        ServiceProvider.WebviewPaymentCallback paymentCallback = new ServiceProvider.WebviewPaymentCallback() {
            @Override
            public final void onSuccess(Object parameters) {
                // The cast assumes the service passes a WebviewPaymentResponse; any other type
                // throws ClassCastException here.
                WebviewPaymentResponse response = (WebviewPaymentResponse) parameters;
                // A non-numeric (or null) response code is an error result with the gateway's
                // code and description.
                try {
                    Integer.parseInt(response.code);
                } catch (NumberFormatException e) {
                    callback.onError(new PaymentResult(new ErrorResponse(response.code, response.description)));
                    return;
                }
                // Only the exact string "0" counts as success. "00" parses to zero above but still
                // goes to the error branch.
                if (response.code.equals("0")) {
                    // A success carries only the bytes of response.result; the code and
                    // description are dropped.
                    PaymentResult result = new PaymentResult(response.result.toBytes());
                    callback.onSuccess(result);
                } else {
                    PaymentResult result = new PaymentResult(new ErrorResponse(response.code, response.description));
                    callback.onError(result);
                }
            }

            @Override
            public final void onError(Object parameters) {
                // Transport failures and the local mapping failures below both arrive here and are
                // wrapped the same way as a gateway rejection.
                ErrorResponse error = (ErrorResponse) parameters;
                PaymentResult result = new PaymentResult(error);
                callback.onError(result);
            }

        };

        PaymentRequest requestData = new PaymentRequest();
        requestData.merchantCode = TPVVConfiguration.getFuc();
        requestData.transactionType = TPVVConfiguration.getOperationType();
        requestData.terminal = TPVVConfiguration.getTerminal();
        // When no redirect URL is configured, the literal strings REDIR_URL_OK and REDIR_URL_KO
        // are sent instead of null.
        requestData.urlOk = TPVVConfiguration.getUrlOK() != null ? TPVVConfiguration.getUrlOK() : "REDIR_URL_OK";
        requestData.urlKo = TPVVConfiguration.getUrlKO() != null ? TPVVConfiguration.getUrlKO() : "REDIR_URL_KO";
        requestData.amount = TPVVConfiguration.getAmount();
        requestData.currency = TPVVConfiguration.getCurrency();
        requestData.order = TPVVConfiguration.getOrder();
        // Always sent as the string "false", not as a boolean.
        requestData.directPayment = "false";

        // Optional fields are copied only when configured; otherwise they keep the null they start
        // with in PaymentRequest.
        if (TPVVConfiguration.getLanguage() != null) {
            requestData.consumerLanguage = TPVVConfiguration.getLanguage();
        }
        if (TPVVConfiguration.getMerchantUrl() != null) {
            requestData.merchantUrl = TPVVConfiguration.getMerchantUrl();
        }
        if (TPVVConfiguration.getMerchantDescriptor() != null) {
            requestData.merchantDescriptor = TPVVConfiguration.getMerchantDescriptor();
        }
        if (TPVVConfiguration.getGroup() != null) {
            requestData.group = TPVVConfiguration.getGroup();
        }
        if (TPVVConfiguration.getIdentifier() != null) {
            requestData.identifier = TPVVConfiguration.getIdentifier();
        }
        if (TPVVConfiguration.getPaymentMethods() != null) {
            requestData.payMethods = TPVVConfiguration.getPaymentMethods();
        }
        if (TPVVConfiguration.getMerchantName() != null) {
            requestData.merchantName = TPVVConfiguration.getMerchantName();
        }
        if (TPVVConfiguration.getMerchantData() != null) {
            requestData.merchantData = TPVVConfiguration.getMerchantData();
        }
        if (TPVVConfiguration.getTitular() != null) {
            requestData.titular = TPVVConfiguration.getTitular();
        }
        if (TPVVConfiguration.getDescription() != null) {
            requestData.productDescription = TPVVConfiguration.getDescription();
        }

        // Terminal and merchant code appear twice, inside the nested parameters and at the
        // envelope's top level.
        RequestEnvelope requestEnvelope = new RequestEnvelope();
        requestEnvelope.parameters = requestData;
        requestEnvelope.terminal = TPVVConfiguration.getTerminal();
        requestEnvelope.fuc = TPVVConfiguration.getFuc();
        requestEnvelope.bundle = TPVVConfiguration.getPackageName();

        JSONObject jsonRequest = null;
        try {
            JsonMapper<RequestEnvelope> jsonMapper = new JsonMapper<>(RequestEnvelope.class);
            // toSignedJson both serializes and signs. Its two kinds of failure map to the same
            // code 5548 with different descriptions, and either one ends perform without
            // contacting the gateway.
            jsonRequest = jsonMapper.toSignedJson(requestEnvelope);
        } catch (JSONException e) {
            paymentCallback.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            paymentCallback.onError(new ErrorResponse("5548", "ENCRYPTION_SIGNATURE_ERROR"));
            return;
        }

        // Each of the four recognised environment strings selects its own endpoint. Comparing with
        // the literal first keeps a null environment from throwing, but null or any other value
        // leaves url empty, and that empty string is still passed to the call.
        String environment = TPVVConfiguration.getEnvironment();
        String url;
        if ("0".equals(environment)) {
            url = "https://sis-d.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        } else if ("1".equals(environment)) {
            url = "https://sis-i.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        } else if ("2".equals(environment)) {
            url = "https://sis.gateway.example/sis/virtualControllerV2/generaFirmaPagoVirtual";
        } else if ("3".equals(environment)) {
            url = "https://sis-t.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        } else {
            url = "";
        }

        // The service callback wraps paymentCallback, so its onSuccess and onError above decide
        // what reaches the UseCase callback.
        serviceProvider.service.call(url, jsonRequest, new ServiceProvider.WebviewPaymentServiceCallback(paymentCallback));
    }

    private final ServiceProvider serviceProvider;

    /**
     * An empty type that satisfies UseCase.Request; perform ignores its argument, so it needs no
     * fields.
     */
    public static final class PaymentInput implements UseCase.Request {

        public PaymentInput() {
        }
    }

    /**
     * Callers can test error for null to tell the outcomes apart, and the two outcomes also arrive
     * through different callback methods.
     */
    public static final class PaymentResult implements UseCase.Response {

        public ErrorResponse error;
        public byte[] data;

        public PaymentResult(byte[] data) {
            this.data = data;
        }

        public PaymentResult(ErrorResponse error) {
            this.error = error;
        }

    }
}
