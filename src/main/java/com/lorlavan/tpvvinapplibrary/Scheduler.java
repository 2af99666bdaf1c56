package com.lorlavan.tpvvinapplibrary;

/**
 * Runs use cases off the main thread and delivers their results back on it.
 */
public interface Scheduler {

    void runInBackground(Runnable backgroundRunnable);

    <V extends UseCase.Response> void deliverSuccess(V response, UseCase.Callback<V> callback);

    <V extends UseCase.Response> void deliverError(V response, UseCase.Callback<V> callback);
}
