package com.lorlavan.tpvvinapplibrary.directPayment;

/**
 * The direct payment screen and its presenter.
 */
public interface PaymentContract {

    interface PaymentView {

        void showLoading();

        void hideLoading();
    }

    interface PaymentPresenter {

        void submitPayment(String pan, String expiryDate, String cvv2);

        void onCancel();
    }
}
