/*
 * Converts objects of one class to and from org.json objects through Gson, and builds signed
 * request bodies. toSignedJson serializes the object, signs that text followed by the license, and
 * serializes a SignedRequest holding both the signature and the same text.
 */
package com.lorlavan.tpvvinapplibrary.data.remote.mapper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.data.model.SignedRequest;
import com.lorlavan.tpvvinapplibrary.data.remote.crypto.SignatureDigest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonMapper<T> {
    final Class<T> type;

    public JsonMapper(Class<T> type) {
        this.type = type;
    }

    private JSONObject toJsonObject(T requestObject) throws JSONException {
        Gson gson = new GsonBuilder().create();
        // The Gson output is parsed again into a JSONObject, so the object must serialize to a
        // JSON object, not an array or primitive.
        return new JSONObject(gson.toJson(requestObject, type));
    }

    public final T fromJson(JSONObject object) {
        // The input goes from JSONObject to string and back through Gson into the mapper's class.
        return new GsonBuilder().create().fromJson(object.toString(), type);
    }

    /**
     * Wraps the object's JSON together with a signature computed over the JSON and the license.
     */
    public final JSONObject toSignedJson(T signableObject) throws JSONException, UnsupportedEncodingException, NoSuchAlgorithmException {
        String json = toJsonObject(signableObject).toString();
        // The license is appended to the exact text stored in mensaje, so the signature matches
        // only that string as written here.
        String signedMessage = SignatureDigest.sign(json + TPVVConfiguration.getLicense());
        SignedRequest signedRequest = new SignedRequest(signedMessage, json);
        return new JsonMapper<>(SignedRequest.class).toJsonObject(signedRequest);
    }
}
