/*
 * Runs a direct card payment and hands the outcome to the host app. submitPayment shows the
 * loading state, wraps the three card fields in a DirectPaymentInput and runs DirectPaymentService
 * through the UseCaseRunner. On success each ResponseData field is copied into a ResultResponse
 * for paymentResultOK. On error the service's ErrorResponse goes to paymentResultKO, and onCancel
 * reports a fixed cancellation error the same way. Every path reports through the static
 * TPVV.mCallback, so that callback must be registered before any of these methods runs.
 */
package com.lorlavan.tpvvinapplibrary.directPayment;

import android.content.Context;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.IPaymentResult;
import com.lorlavan.tpvvinapplibrary.ResultResponse;
import com.lorlavan.tpvvinapplibrary.TPVV;
import com.lorlavan.tpvvinapplibrary.UseCase;
import com.lorlavan.tpvvinapplibrary.UseCaseRunner;
import com.lorlavan.tpvvinapplibrary.directPayment.model.CardData;
import com.lorlavan.tpvvinapplibrary.directPayment.response.ResponseData;
import com.lorlavan.tpvvinapplibrary.directPayment.service.DirectPaymentService;

public final class PaymentOperation implements PaymentContract.PaymentPresenter {

    /**
     * Package-private view that the runner callbacks use to hide the loading state once a result
     * has been delivered.
     */
    final PaymentContract.PaymentView listener;

    private final UseCaseRunner client;
    private final DirectPaymentService service;
    private final Context context;

    /**
     * @param client   runner that executes the payment use case
     * @param listener view notified of the loading state
     * @param service  direct payment use case
     * @param context  application context
     */
    public PaymentOperation(final UseCaseRunner client, final PaymentContract.PaymentView listener, final DirectPaymentService service,
                            final Context context) {

        this.client = client;
        this.listener = listener;
        this.service = service;
        this.context = context;
    }

    /**
     * Runs the direct payment with the given card data and reports the result to the TPVV callback.
     *
     * @param pan        card number
     * @param expiryDate card expiry date
     * @param cvv2       card security code
     */
    @Override
    public final void submitPayment(String pan, String expiryDate, String cvv2) {

        // Loading is shown before the use case starts, and each callback branch hides it only
        // after the host callback has run.
        listener.showLoading();

        client.execute(service, new DirectPaymentService.DirectPaymentInput(new CardData(pan, expiryDate, cvv2)), new UseCase.Callback() {

            @Override
            public void onSuccess(Object result) {

                // The static callback is read when the result arrives, not when the payment
                // starts, so whichever callback is registered at that moment receives the result.
                IPaymentResult callback = TPVV.mCallback;

                // The cast depends on DirectPaymentService passing a DirectPaymentResult built
                // with its ResponseData constructor on the success path.
                ResponseData responseData =
                        ((DirectPaymentService.DirectPaymentResult) result).response;

                // Fields are copied one by one, so nsu, mapResponse and response from ResponseData
                // never reach the host.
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
                resultResponse.setLanguage(responseData.language);
                resultResponse.setCardNumber(responseData.cardNumber);
                resultResponse.setCardType(responseData.cardType);
                resultResponse.setCardCountry(responseData.cardCountry);
                resultResponse.setDate(responseData.date);
                resultResponse.setHour(responseData.hour);
                resultResponse.setIdentifier(responseData.identifier);
                resultResponse.setMerchantData(responseData.merchantData);
                resultResponse.setExpiryDate(responseData.expiryDate);
                resultResponse.setCardBrand(responseData.cardBrand);

                callback.paymentResultOK(resultResponse);
                listener.hideLoading();
            }

            @Override
            public void onError(Object error) {

                // On the error path the service passes a DirectPaymentResult built with its
                // ErrorResponse constructor, so only its error field is read here.
                TPVV.mCallback.paymentResultKO(((DirectPaymentService.DirectPaymentResult) error).error);
                listener.hideLoading();
            }
        });
    }


    @Override
    public final void onCancel() {

        // A user cancel goes to the host through the same KO method as a failed payment, with a
        // fixed code and message.
        TPVV.mCallback.paymentResultKO(new ErrorResponse("5548",
                "OPERATION_CANCELED_BY_USER"));

        listener.hideLoading();

    }
}
