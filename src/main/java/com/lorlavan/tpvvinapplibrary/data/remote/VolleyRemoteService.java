package com.lorlavan.tpvvinapplibrary.data.remote;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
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
     * Only the Context from the first call is kept.
     */
    public static synchronized VolleyRemoteService getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyRemoteService(context);
        }
        return instance;
    }

    @Override
    public final void call(Object endpoint, Object request, RemoteService.ServiceCallback callback) {
        // Callers must pass a String URL and a JSONObject body, or these casts throw
        // ClassCastException.
        String url = (String) (endpoint);
        JSONObject jsonObject = (JSONObject) request;
        HashMap params = new HashMap();
        // The whole body is sent as one string parameter named datoEntrada.
        params.put("datoEntrada", jsonObject.toString());
        GsonRequest busRequest = new GsonRequest(url, MessageResponse.class, params,
                new VolleyRemoteService$1(this, callback),
                new VolleyRemoteService$2(this, callback));
        // 20 s timeout and one retry; Volley grows the timeout by 1.0x, so the retry waits 40 s,
        // about 60 s in total.
        busRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        RequestQueueProvider requestQueueProvider = RequestQueueProvider.getInstance(this.context);
        RequestQueue requestQueue = requestQueueProvider.getRequestQueue();
        requestQueue.add(busRequest);
    }
}
