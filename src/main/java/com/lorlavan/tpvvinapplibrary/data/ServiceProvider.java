/*
 * Holds one RemoteService for the process and adapts its MessageResponse results to payment
 * callbacks. Each adapter parses the message string as JSON and maps it with JsonMapper into
 * GenericResponse or WebviewPaymentResponse. A parse failure becomes an ErrorResponse labelled
 * MAPPING_ERROR, and service errors pass through unchanged.
 */
package com.lorlavan.tpvvinapplibrary.data;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.data.model.MessageResponse;
import com.lorlavan.tpvvinapplibrary.data.remote.mapper.JsonMapper;
import com.lorlavan.tpvvinapplibrary.directPayment.response.GenericResponse;
import com.lorlavan.tpvvinapplibrary.webviewPayment.response.WebviewPaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceProvider {
    private static ServiceProvider instance;
    public final RemoteService service;

    private ServiceProvider(RemoteService service) {
        this.service = service;
    }

    /**
     * Only the service given on the first call is kept, and the argument of any later call is
     * ignored.
     */
    public static ServiceProvider getInstance(RemoteService service) {
        if (instance == null) {
            instance = new ServiceProvider(service);
        }
        return instance;
    }

    public interface WebviewPaymentCallback<T, E> {
        void onSuccess(T result);

        void onError(E error);
    }

    public interface DirectPaymentCallback<T, E> {
        void onSuccess(T result);

        void onError(E error);
    }

    /**
     * Reads the gateway's answer to a direct payment for the DirectPaymentCallback.
     */
    public static final class DirectPaymentServiceCallback
            implements RemoteService.ServiceCallback<MessageResponse, ErrorResponse> {
        final DirectPaymentCallback callback;

        public DirectPaymentServiceCallback(DirectPaymentCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess(MessageResponse messageResponse) {
            JsonMapper<GenericResponse> genericResponseJsonMapper = new JsonMapper<>(GenericResponse.class);
            try {
                // The message field itself holds JSON text, so it is parsed a second time here.
                // The onSuccess call sits inside the same try, after parsing.
                callback.onSuccess(genericResponseJsonMapper.fromJson(new JSONObject(messageResponse.message)));
            } catch (JSONException e) {
                // This uses the same code and label as the web view adapter's mapping failure.
                callback.onError(new ErrorResponse("5548", "MAPPING_ERROR"));
            }
        }

        @Override
        public final void onError(ErrorResponse errorResponse) {
            callback.onError(errorResponse);
        }
    }

    /**
     * Reads the gateway's answer to the signing of a web view payment for the WebviewPaymentCallback.
     */
    public static final class WebviewPaymentServiceCallback
            implements RemoteService.ServiceCallback<MessageResponse, ErrorResponse> {
        final WebviewPaymentCallback callback;

        public WebviewPaymentServiceCallback(WebviewPaymentCallback callback) {
            this.callback = callback;
        }

        @Override
        public final void onSuccess(MessageResponse messageResponse) {
            JsonMapper<WebviewPaymentResponse> webviewPaymentResponseJsonMapper = new JsonMapper<>(WebviewPaymentResponse.class);
            WebviewPaymentResponse response;
            // onSuccess is called after the try, so only the JSON parsing decides between the
            // error path and the success path.
            try {
                response = webviewPaymentResponseJsonMapper.fromJson(new JSONObject(messageResponse.message));
            } catch (JSONException e) {
                e.printStackTrace();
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
}
