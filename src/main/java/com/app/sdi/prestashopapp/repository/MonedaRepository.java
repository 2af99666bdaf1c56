/*
 * Asks the web service for one currency by id and hands its ISO code to IProcesableMoneda. Each
 * path, whether success, a response without a currency element or any exception, ends in a call to
 * procesarCodigoIsoMoneda, with EUR as the fallback. Exceptions are also recorded in Crashlytics,
 * so the caller only ever sees a code and never an error.
 */
package com.app.sdi.prestashopapp.repository;

import android.content.Context;

import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.IProcesableMoneda;
import com.app.sdi.prestashopapp.urlsdinamicas.BuilderUrlsMonedasPrestashop;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MonedaRepository {

    /**
     * Fallback code sent to the callback whenever no ISO code can be read from the response.
     */
    private static final String DEFAULT_CODIGO_ISO_MONEDA = "EUR";

    /**
     * get the ISO Code of the currency in which the prices are displayed.
     *
     * @param context
     * @param idMoneda
     * @param iProcesableMoneda
     */
    public static void obtenerCodigoIsoDeMoneda(Context context, String idMoneda, IProcesableMoneda iProcesableMoneda) {

        String urlCurrency = BuilderUrlsMonedasPrestashop.construirURLMonedaPorId(idMoneda);
        Ion.with(context).load(urlCurrency).basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim()).asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {

                try {

                    // A null result from a failed request throws here, which sends the caller the
                    // default code through the catch.
                    ByteArrayInputStream stream = new ByteArrayInputStream(result.getBytes(StandardCharsets.UTF_8));
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = factory.newDocumentBuilder();
                    Document doc = docBuilder.parse(stream);

                    NodeList nl = doc.getElementsByTagName("currency");

                    // If the response has no currency element, the caller gets the default.
                    if (nl.getLength() > 0) {

                        Element moneda = (Element) nl.item(0);
                        // Reads the first iso_code inside the first currency element; if that tag
                        // is missing, item(0) is null and the catch supplies the default.
                        String codigoisoMoneda = moneda.getElementsByTagName("iso_code").item(0).getTextContent();
                        iProcesableMoneda.procesarCodigoIsoMoneda(codigoisoMoneda);
                    } else {
                        iProcesableMoneda.procesarCodigoIsoMoneda(DEFAULT_CODIGO_ISO_MONEDA);
                    }

                } catch (Exception ex) {
                    // In case of an error set generic codeISO
                    iProcesableMoneda.procesarCodigoIsoMoneda(DEFAULT_CODIGO_ISO_MONEDA);
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }
}
