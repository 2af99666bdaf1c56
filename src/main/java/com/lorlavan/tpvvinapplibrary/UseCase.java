/*
 * Base for one unit of work: a runner stores the request and callback on the instance, then
 * execute() hands that request to perform.
 */
package com.lorlavan.tpvvinapplibrary;

public abstract class UseCase<Q extends UseCase.Request, P extends UseCase.Response> {
    public UseCase.Callback<P> callback;
    Q request;

    protected abstract void perform(Q request);

    final void execute() {
        perform(this.request);
    }

    public interface Request {
    }

    public interface Response {
    }

    public interface Callback<R> {
        void onSuccess(R result);

        void onError(R result);
    }
}
