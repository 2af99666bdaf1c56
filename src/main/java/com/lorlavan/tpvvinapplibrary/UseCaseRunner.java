/*
 * Starts use cases. execute stores the request on the use case and wraps the caller's callback in
 * a CallbackAdapter that routes results through the scheduler. It then queues perform on the
 * scheduler's background worker. The caller's onSuccess or onError is reached only through
 * deliverSuccess or deliverError.
 */
package com.lorlavan.tpvvinapplibrary;

public final class UseCaseRunner {
    private static UseCaseRunner instance;
    final Scheduler scheduler;

    private UseCaseRunner(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public final <T extends UseCase.Request, R extends UseCase.Response> void execute(final UseCase<T, R> useCase, T request,
                                                                                      UseCase.Callback<R> useCaseCallback) {
        // The request and callback live on the use case instance, so running the same instance
        // again before it starts replaces what the earlier run will read.
        useCase.request = request;
        useCase.callback = new CallbackAdapter<>(useCaseCallback, this);
        scheduler.runInBackground(new Runnable() {
            @Override
            public final void run() {
                useCase.execute();
            }
        });
    }

    /**
     * The first call builds the ThreadScheduler, so its Handler binds to the looper of whichever
     * thread calls this first.
     */
    public static UseCaseRunner getInstance() {
        if (instance == null) {
            instance = new UseCaseRunner(new ThreadScheduler());
        }
        return instance;
    }

    /**
     * Forwards use case results to the caller's callback through the scheduler.
     */
    static final class CallbackAdapter<V extends UseCase.Response> implements UseCase.Callback<V> {
        private final UseCase.Callback<V> callback;
        private final UseCaseRunner runner;

        @Override
        public final void onSuccess(V response) {
            runner.scheduler.deliverSuccess(response, callback);
        }

        @Override
        public final void onError(V response) {
            runner.scheduler.deliverError(response, callback);
        }

        public CallbackAdapter(UseCase.Callback<V> callback, UseCaseRunner runner) {
            this.callback = callback;
            this.runner = runner;
        }
    }
}
