/*
 * Runs use case work on one background worker and hands results back by posting to a Handler.
 * Callbacks therefore run on the thread whose looper the Handler took when this scheduler was
 * built. runInBackground queues work on the executor, while deliverSuccess and deliverError post
 * the callback call.
 */
package com.lorlavan.tpvvinapplibrary;

import android.os.Handler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ThreadScheduler
        implements Scheduler {
    /**
     * The Handler is built with no looper argument, so it binds to the looper of the thread that
     * constructs the scheduler, and that thread must have one.
     */
    private final Handler mainHandler = new Handler();
    /**
     * One worker and an unbounded queue: tasks run one at a time, in the order they were
     * submitted.
     */
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    @Override
    public final void runInBackground(Runnable backgroundRunnable) {
        executor.execute(backgroundRunnable);
    }

    @Override
    public final <V extends UseCase.Response> void deliverSuccess(final V response, final UseCase.Callback<V> callback) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onSuccess(response);
            }
        });
    }

    @Override
    public final <V extends UseCase.Response> void deliverError(final V response, final UseCase.Callback<V> callback) {
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                callback.onError(response);
            }
        });
    }
}
