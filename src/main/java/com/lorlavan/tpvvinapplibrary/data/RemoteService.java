/*
 * Contract for an asynchronous call to an endpoint, with success and error reported through a
 * callback typed separately.
 */
package com.lorlavan.tpvvinapplibrary.data;

public interface RemoteService<S, T, R, E> {
    void call(S endpoint, T request, ServiceCallback<R, E> callback);

    public interface ServiceCallback<V, E> {
        void onSuccess(V result);

        void onError(E error);
    }
}
