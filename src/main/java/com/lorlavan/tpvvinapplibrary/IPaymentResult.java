package com.lorlavan.tpvvinapplibrary;

/**
 * The merchant's callback for the outcome of a payment.
 */
public interface IPaymentResult {

    void paymentResultOK(ResultResponse resultResponse);

    void paymentResultKO(ErrorResponse errorResponse);
}
