/*
 * Reads the shop's contact data from SharedPreferences into a DatosContacto and links each contact
 * row of a screen to an Android intent: dial, e-mail compose or a wa.me link. Each public
 * configurar method builds its intent and passes it to configurarAccion, which either hides the
 * row or shows it and starts the intent on tap.
 */
package com.app.sdi.prestashopapp.helpers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;

import com.app.sdi.prestashopapp.models.DatosContacto;

/**
 * Acciones de contacto con la tienda (llamar, e-mail, WhatsApp) con los datos que CargaDatosTienda
 * guarda en preferencias. Una fila sin dato se oculta.
 */
public class InfoHelper {

    /**
     * Missing keys default to empty strings, which DatosContacto treats as absent, so those rows
     * end up hidden.
     */
    public static DatosContacto obtenerDatosContacto(SharedPreferences sp) {
        return new DatosContacto(sp.getString("emailContacto", ""), sp.getString("telefonoContacto", ""),
                sp.getString("telefonoWhatsapp", ""));
    }

    public static void configurarAccionLlamada(Activity activity, DatosContacto datosContacto, LinearLayout layout) {
        configurarAccion(activity, layout, datosContacto.tieneTelefono(),
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + datosContacto.getTelefono())));
    }

    public static void configurarAccionEmail(Activity activity, DatosContacto datosContacto, LinearLayout layout) {
        configurarAccion(activity, layout, datosContacto.tieneEmail(),
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + datosContacto.getEmail())));
    }

    public static void configurarAccionWhatsApp(Activity activity, DatosContacto datosContacto, LinearLayout layout) {
        // Keeps only the digits for the wa.me path, so "+34 600 11 22 33" becomes "34600112233";
        // the null check lets the intent be built even when there is no number, in which case the
        // row is hidden anyway.
        String telefono = datosContacto.getTelefonoWhatsApp() == null ? "" : datosContacto.getTelefonoWhatsApp().replaceAll("[^0-9]", "");
        configurarAccion(activity, layout, datosContacto.tieneTelefonoWhatsApp(),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/" + telefono)));
    }

    private static void configurarAccion(Activity activity, LinearLayout layout, boolean tieneDato, Intent accion) {
        if (!tieneDato) {
            layout.setVisibility(View.GONE);
            return;
        }
        // Sets VISIBLE explicitly because an earlier call may have hidden the same row.
        layout.setVisibility(View.VISIBLE);
        layout.setOnClickListener(v -> activity.startActivity(accion));
    }
}
