package com.lorlavan.tpvvinapplibrary.data.remote;

import com.android.volley.Response;
import com.lorlavan.tpvvinapplibrary.data.RemoteService;
import com.lorlavan.tpvvinapplibrary.data.model.MessageResponse;

/**
 * Success listener that forwards the parsed MessageResponse unchanged to the service callback.
 */
final class VolleyRemoteService$1
        implements Response.Listener<MessageResponse> {
    final VolleyRemoteService remoteService;
    final RemoteService.ServiceCallback callback;

    VolleyRemoteService$1(VolleyRemoteService volleyRemoteService, RemoteService.ServiceCallback serviceCallback) {
        this.remoteService = volleyRemoteService;
        this.callback = serviceCallback;
    }

    @Override
    public final void onResponse(MessageResponse messageResponse) {
        callback.onSuccess(messageResponse);
    }
}
