package com.lorlavan.tpvvinapplibrary.data;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.data.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.data.remote.mapper.JsonMapper;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.WebviewPaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceProvider$2
        implements RemoteService.ServiceCallback<MessageResponse, ErrorResponse> {
    final ServiceProvider serviceProvider;
    final ServiceProvider.WebviewPaymentCallback callback;

    public ServiceProvider$2(ServiceProvider serviceProvider, ServiceProvider.WebviewPaymentCallback callback) {
        this.serviceProvider = serviceProvider;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(MessageResponse messageResponse) {
        JsonMapper<WebviewPaymentResponse> webviewPaymentResponseJsonMapper = new JsonMapper(WebviewPaymentResponse.class);
        // This value is never delivered as is: every path either replaces it with the mapped value
        // or returns early.
        WebviewPaymentResponse response = new WebviewPaymentResponse();
        try {
            response = webviewPaymentResponseJsonMapper.fromJson(new JSONObject(messageResponse.message.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
            // Invalid JSON text becomes error 5548 MAPPING_ERROR, and onSuccess is skipped.
            callback.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        }
        callback.onSuccess(response);
    }

    @Override
    public final void onError(ErrorResponse errorResponse) {
        callback.onError(errorResponse);
    }
}
