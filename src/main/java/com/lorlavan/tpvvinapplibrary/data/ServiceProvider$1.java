package com.lorlavan.tpvvinapplibrary.data;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.data.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.data.remote.mapper.JsonMapper;
import com.lorlavan.tpvvinapplibrary.directPayment.response.GenericResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceProvider$1
        implements RemoteService.ServiceCallback<MessageResponse, ErrorResponse> {
    final ServiceProvider serviceProvider;
    final ServiceProvider.DirectPaymentCallback callback;

    public ServiceProvider$1(ServiceProvider serviceProvider, ServiceProvider.DirectPaymentCallback callback) {
        this.serviceProvider = serviceProvider;
        this.callback = callback;
    }

    /**
     * The message field holds JSON text, which is parsed into a JSONObject and then mapped to
     * GenericResponse.
     */
    @Override
    public final void onSuccess(MessageResponse messageResponse) {
        JsonMapper<GenericResponse> genericResponseJsonMapper = new JsonMapper(GenericResponse.class);
        try {
            callback.onSuccess(genericResponseJsonMapper.fromJson(new JSONObject(messageResponse.message.toString())));
            return;
        } catch (JSONException e) {
            callback.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
        }
    }

    @Override
    public final void onError(ErrorResponse errorResponse) {
        callback.onError(errorResponse);
    }
}
