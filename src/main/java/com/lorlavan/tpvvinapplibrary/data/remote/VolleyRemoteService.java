/*
 * Implements RemoteService with Volley. The endpoint is a URL string and the request is a
 * JSONObject, sent as the single parameter datoEntrada through a GsonRequest that parses the
 * answer into MessageResponse. One instance holds the Context used to reach the shared request
 * queue. ResponseListener and ErrorListener pass the outcome to the ServiceCallback.
 */
package com.lorlavan.tpvvinapplibrary.data.remote;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.data.RemoteService;
import com.lorlavan.tpvvinapplibrary.data.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.data.remote.volley.GsonRequest;
import com.lorlavan.tpvvinapplibrary.data.remote.volley.RequestQueueProvider;

import java.util.HashMap;

import org.json.JSONObject;

public final class VolleyRemoteService implements RemoteService {
    private static VolleyRemoteService instance;
    private final Context context;

    private VolleyRemoteService(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build a single instance, and the Context of the
     * first caller is the one kept.
     */
    public static synchronized VolleyRemoteService getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRemoteService(context);
        }
        return instance;
    }

    @Override
    public final void call(Object endpoint, Object request, RemoteService.ServiceCallback callback) {
        // Because the types are raw, a non-String endpoint or non-JSONObject request throws
        // ClassCastException here, before anything is queued.
        String url = (String) endpoint;
        JSONObject jsonObject = (JSONObject) request;
        HashMap<String, String> params = new HashMap<>();
        // The whole request JSON travels as the text of one parameter, not as the request body.
        params.put("datoEntrada", jsonObject.toString());
        GsonRequest<MessageResponse> gsonRequest = new GsonRequest<>(url, MessageResponse.class, params,
                new ResponseListener(callback),
                new ErrorListener(callback));
        // The initial timeout is 20000 ms with one retry and backoff multiplier 1.0. Volley adds
        // the timeout times the multiplier per retry, so the retry waits up to 40000 ms.
        gsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        RequestQueueProvider.getInstance(this.context).getRequestQueue().add(gsonRequest);
    }

    private static final class ResponseListener
            implements Response.Listener<MessageResponse> {
        final RemoteService.ServiceCallback callback;

        ResponseListener(RemoteService.ServiceCallback serviceCallback) {
            this.callback = serviceCallback;
        }

        @Override
        public final void onResponse(MessageResponse messageResponse) {
            callback.onSuccess(messageResponse);
        }
    }

    /**
     * Error listener that turns a failed request into an ErrorResponse for the service callback: the
     * HTTP status when there was an answer, NETWORK_ERROR when there was none.
     */
    private static final class ErrorListener
            implements Response.ErrorListener {
        final RemoteService.ServiceCallback callback;

        ErrorListener(RemoteService.ServiceCallback serviceCallback) {
            this.callback = serviceCallback;
        }

        @Override
        public final void onErrorResponse(VolleyError error) {
            // networkResponse is null when no HTTP answer came back, such as on a timeout or with
            // no connection.
            if (error.networkResponse != null) {
                // For example, a 500 answer becomes ErrorResponse("500", "HTTP_ERROR").
                callback.onError(new ErrorResponse(String.valueOf(error.networkResponse.statusCode), "HTTP_ERROR"));
            } else {
                callback.onError(new ErrorResponse("5548", "NETWORK_ERROR"));
            }
        }
    }
}
