/*
 * Posts a new address as JSON to the create-address URL with the stored token in the Authorization
 * header. The outcome goes to the given callback: the new id on success, a plain failure
 * otherwise.
 */
package com.app.sdi.prestashopapp.repository;

import android.app.Activity;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.ICreacionDireccionCallback;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class DireccionRepository {

    /**
     * Crea una dirección del cliente a través del middleware. Con estado 200, el cuerpo es el id
     * de la dirección creada.
     */
    public static void crearDireccion(JsonObject jsonObject, Activity context, ICreacionDireccionCallback iCreacionDireccionCallback) {

        Ion.with(context.getApplicationContext()).load(Common.urlCreateAddress).setHeader("Authorization", Common.token).setJsonObjectBody(jsonObject).asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {

                // Any status other than 200, or no response at all, goes to the KO callback; the
                // exception e is not read.
                if (result != null && result.getHeaders().code() == 200) {
                    // The body is trimmed before parsing, so a body of "42" followed by a newline
                    // still yields 42.
                    iCreacionDireccionCallback.crearDireccionOKCallback(Integer.parseInt(result.getResult().trim()));
                } else
                    iCreacionDireccionCallback.crearDireccionKOCallback();
            }
        });
    }
}
