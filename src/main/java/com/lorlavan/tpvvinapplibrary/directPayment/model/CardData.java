package com.lorlavan.tpvvinapplibrary.directPayment.model;

/**
 * Plain holder of card fields. They are public and mutable, and the constructor stores the
 * arguments as given, null included, with no format check.
 */
public final class CardData {

    /**
     * The card number to do the payment with
     */
    public String cardNumber;

    /**
     * The expiration date of the card to do the payment with
     */
    public String expiryDate;

    /**
     * The CVV of the card to do the payment with
     */
    public String cvv;

    /**
     * The card data needed for a direct payment
     *
     * @param cardNumber The card number to do the payment with
     * @param expiryDate The expiration date of the card to do the payment with
     * @param cvv        The CVV of the card to do the payment with
     */
    public CardData(String cardNumber, String expiryDate, String cvv) {
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
        this.cvv = cvv;
    }
}
