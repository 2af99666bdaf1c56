package com.lorlavan.tpvvinapplibrary;

/**
 * A payment screen: it closes when the payment ends.
 */
public interface BaseView {

    void close();
}
