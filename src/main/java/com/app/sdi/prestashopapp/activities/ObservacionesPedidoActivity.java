/*
 * Shows order notes in one of two modes, chosen by the "soloLectura" extra. Without it, the field
 * is prefilled from Common.obsPedido, and saving writes the trimmed text back there before
 * closing. With it, the field cannot be edited and shows the notes of Common.pedidoSeleccionado.
 * Those notes are taken from the Pedido if already loaded, or else fetched from the store's
 * messages resource and cached on that Pedido.
 */
package com.app.sdi.prestashopapp.activities;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.pedido.Pedido;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Las observaciones del pedido. Desde el carrito se escriben en Common.obsPedido, que se envía al
 * realizar el pedido. Con el extra "soloLectura" (desde el detalle de un pedido) se muestran, sin
 * poder cambiarlas, los mensajes que la tienda guardó con el pedido seleccionado.
 */
public class ObservacionesPedidoActivity extends AppCompatActivity {

    private EditText etObservaciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observaciones_pedido);

        ImageView ivFlechaAtras = findViewById(R.id.ivFlechaAtrasObservaciones);
        ivFlechaAtras.setImageDrawable(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_arrow_left).color(IconicsColor.colorInt(Color.BLACK)));
        ivFlechaAtras.setOnClickListener(v -> onBackPressed());
        etObservaciones = findViewById(R.id.etObservacionesPedido);
        FancyButton btGuardar = findViewById(R.id.btGuardarObservaciones);

        if (getIntent().getBooleanExtra("soloLectura", false)) {
            // Removing the key listener stops typing while keeping the text on screen.
            etObservaciones.setKeyListener(null);
            // Clears the hint so an order without messages shows an empty field rather than a
            // writing prompt.
            etObservaciones.setHint("");
            btGuardar.setVisibility(View.GONE);
            Pedido pedido = Common.pedidoSeleccionado;
            ((TextView) findViewById(R.id.tvTituloObservaciones)).setText(getString(R.string.observaciones_de_pedido, String.valueOf(pedido.getId())));
            // Any non-null value is reused without another request, including an empty string left
            // by an earlier load that found no messages.
            if (pedido.getObservaciones() != null) {
                etObservaciones.setText(pedido.getObservaciones());
            } else {
                cargarObservacionesPedido(pedido);
            }
        } else {
            etObservaciones.setText(Common.obsPedido);
            btGuardar.setOnClickListener(v -> {
                // The text is trimmed before it is stored; leaving with back instead of save keeps
                // the previous Common.obsPedido.
                Common.obsPedido = etObservaciones.getText().toString().trim();
                finish();
            });
        }
    }

    /**
     * Los mensajes del pedido en la tienda (messages), uno por línea.
     */
    private void cargarObservacionesPedido(Pedido pedido) {
        // Builds, for example, <urlAPIPrestashop>/messages?filter[id_order]=42&display=full, with
        // the query encoded by Uri.Builder.
        String url = Uri.parse(Common.urlAPIPrestashop).buildUpon().appendPath("messages")
                .appendQueryParameter("filter[id_order]", String.valueOf(pedido.getId()))
                .appendQueryParameter("display", "full")
                .build().toString();
        Ion.with(this).load(url)
                .basicAuthentication(Common.apiKey.trim(), Common.apiKey.trim())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A failed or non-200 request leaves the field as it is, and the Pedido
                        // keeps null, so a later opening tries again.
                        if (result == null || result.getHeaders().code() != 200) return;
                        try {
                            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                                    .parse(new ByteArrayInputStream(result.getResult().getBytes(StandardCharsets.UTF_8)));
                            NodeList mensajes = (NodeList) XPathFactory.newInstance().newXPath()
                                    .evaluate("//messages/message/message", doc, XPathConstants.NODESET);
                            StringBuilder observaciones = new StringBuilder();
                            for (int i = 0; i < mensajes.getLength(); i++) {
                                // A newline goes only between entries: two messages "Hola " and
                                // "Urgente" give "Hola\nUrgente", and no messages give "".
                                if (observaciones.length() > 0) observaciones.append('\n');
                                observaciones.append(mensajes.item(i).getTextContent().trim());
                            }
                            // Caches the joined text on the Pedido so that reopening does not
                            // fetch it again.
                            pedido.setObservaciones(observaciones.toString());
                            etObservaciones.setText(pedido.getObservaciones());
                        } catch (Exception ex) {
                            // On a parse error nothing is shown or cached.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                });
    }
}
