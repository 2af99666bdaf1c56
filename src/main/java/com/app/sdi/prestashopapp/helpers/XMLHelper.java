package com.app.sdi.prestashopapp.helpers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.w3c.dom.Document;

import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class XMLHelper {

    /**
     * El documento XML como texto, para enviarlo en el cuerpo de una petición; vacío si no se
     * puede escribir.
     */
    public static String xmlToString(Document document) {
        StringWriter writer = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
        } catch (TransformerException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
        return writer.toString();
    }
}
