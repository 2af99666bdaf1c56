package com.lorlavan.tpvvinapplibrary.data;

public final class ServiceProvider {
    private static ServiceProvider instance;
    public final RemoteService service;

    private ServiceProvider(RemoteService service) {
        this.service = service;
    }

    /**
     * The first service passed wins; later calls return the same instance and ignore their
     * argument.
     */
    public static ServiceProvider getInstance(RemoteService service) {
        if (instance == null) {
            instance = new ServiceProvider(service);
        }
        return instance;
    }

    public interface WebviewPaymentCallback<T, E> {
        void onSuccess(T result);

        void onError(E error);
    }

    public interface DirectPaymentCallback<T, E> {
        void onSuccess(T result);

        void onError(E error);
    }
}
