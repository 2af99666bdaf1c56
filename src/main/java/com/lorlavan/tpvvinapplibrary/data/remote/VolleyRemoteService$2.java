package com.lorlavan.tpvvinapplibrary.data.remote;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.data.RemoteService;

/**
 * Error listener that turns a failed request into an ErrorResponse for the service callback: the
 * HTTP status when there was an answer, NETWORK_ERROR when there was none.
 */
final class VolleyRemoteService$2
        implements Response.ErrorListener {
    final VolleyRemoteService remoteService;
    final RemoteService.ServiceCallback callback;

    VolleyRemoteService$2(VolleyRemoteService volleyRemoteService, RemoteService.ServiceCallback serviceCallback) {
        this.remoteService = volleyRemoteService;
        this.callback = serviceCallback;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (error.networkResponse != null) {
            callback.onError(new ErrorResponse(String.valueOf(error.networkResponse.statusCode), "HTTP_ERROR"));
        } else {
            callback.onError(new ErrorResponse("5548", "NETWORK_ERROR"));
        }
    }
}
