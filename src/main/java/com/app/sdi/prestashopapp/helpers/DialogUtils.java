/*
 * Builds and shows three kinds of modal dialog over a given Activity: a message with accept and
 * cancel buttons, a message with an accept button only, and an app-information panel. Each method
 * inflates its own layout and wraps it in an AlertDialog. It makes the window background
 * transparent so only the layout's own drawing shows. It then fills the views, wires the buttons
 * and calls show() as its last step. Button handlers close the dialog first and only then hand
 * control to the caller's callback, where the method takes one.
 */
package com.app.sdi.prestashopapp.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCallBack;
import com.app.sdi.prestashopapp.interfaces.IDialogAceptarCancelarCallBack;

import java.util.Objects;

import mehdi.sakout.fancybuttons.FancyButton;

public class DialogUtils {

    /**
     * Crea un AlertDialog genérico con dos botones (aceptar y cancelar).
     * @param activity Activity que producirá el diálogo.
     * @param mensaje Mensaje a mostrar.
     * @param callback Callback a implementar por el cliente.
     */
    public static void crearAlertDialogGenericoAceptarCancelar(Activity activity,
                                                               String mensaje,
                                                               IDialogAceptarCancelarCallBack callback) {
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_generico_aceptar_cancelar, null);
        // With setCancelable(false), the back key and touches outside the dialog cannot close it.
        // Closing therefore always goes through one of the buttons and its callback.
        final AlertDialog alertDialog = (new AlertDialog.Builder(activity)).setView(v).setCancelable(false).create();
        // getWindow() is read only after create(). requireNonNull turns a missing window into an
        // immediate NullPointerException instead of a later failure.
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMensaje = v.findViewById(R.id.txtViewMensajeErrorFormularioCliente);
        FancyButton btAceptar = v.findViewById(R.id.btAceptarErrorFormularioCliente);
        FancyButton btCancelar = v.findViewById(R.id.btCancelarErrorFormularioCliente);

        tvMensaje.setText(mensaje);
        btAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing check keeps dismiss from running on a dialog that is already
                // closed. Because dismiss comes before the callback, anything the callback shows
                // appears with this dialog already gone.
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                callback.aceptarDialog();
            }
        });

        btCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                // Mirrors the accept handler: dismiss first, then cancelarDialog(). The callback
                // is not null-checked, so a null callback throws here, after the dialog has
                // closed.
                callback.cancelarDialog();
            }
        });
        alertDialog.show();
    }

    /**
     * Same shape as the two-button dialog, but with a single button. colorTexto and colorBoton are
     * applied as colour ints, not resource ids, so a caller holding a colour resource must resolve
     * it first.
     */
    public static void crearAlertDialogGenericoAceptar(Activity activity,
                                                       String mensaje,
                                                       int colorTexto,
                                                       int colorBoton,
                                                       IDialogAceptarCallBack callback) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_generico_aceptar, null);
        final AlertDialog alertDialog = (new AlertDialog.Builder(activity)).setView(v).setCancelable(false).create();
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView tvMensaje = v.findViewById(R.id.tvMensajeDialogGenericoAceptar);
        tvMensaje.setText(mensaje);
        tvMensaje.setTextColor(colorTexto);

        FancyButton btAceptar = v.findViewById(R.id.btAceptarDialogGenericoAceptar);
        btAceptar.setBackgroundColor(colorBoton);
        btAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                // Runs after the dismiss above. A null callback therefore throws only when the
                // button is pressed, not when the dialog is built.
                callback.aceptarDialog();
            }
        });

        alertDialog.show();
    }

    /**
     * This dialog never calls setCancelable(false), so back or a touch outside also closes it. It
     * takes no callback, so nothing runs when it closes.
     */
    public static void crearAlertDialogInfoApp(Activity activity, final int colorBoton) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View v = inflater.inflate(R.layout.dialog_info_app, null);
        final AlertDialog alertDialog = (new AlertDialog.Builder(activity)).setView(v).create();
        // The private "SymPrestapp" preferences supply both the Prestashop version shown below and
        // the push token.
        SharedPreferences datosConfiguracionTienda = activity.getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        /* Nombre App y versión. */
        TextView tvNombreYVersionApp = v.findViewById(R.id.tvNombreYVersionAppDialogInfoApp);
        tvNombreYVersionApp.setText(activity.getString(R.string.nombre_y_version_app, AppInfoHelper.getNombreApp(activity), AppInfoHelper.getVersionApp(activity)));

        /* Versión Prestashop. */
        TextView tvVersionPrestashop = v.findViewById(R.id.tvVersionPrestashopDialogInfoApp);
        tvVersionPrestashop.setText(activity.getString(R.string.version_prestashop, ConfiguracionTiendaPrestashop.getVersionPrestashop(datosConfiguracionTienda)));

        /* EditText con el TOKEN del dispositivo para las notificaciones push. */
        if (ConfiguracionTiendaPrestashop.esTiendaElectrosa()) {
            // The token field is made visible only when esTiendaElectrosa() is true; otherwise it
            // keeps whatever visibility the layout gives it. A missing "tokenFirebase" entry is
            // shown as the format string filled with an empty value.
            EditText etToken = v.findViewById(R.id.etTokenDialogInfoApp);
            etToken.setVisibility(View.VISIBLE);
            etToken.setText(activity.getString(R.string.token_firebase, datosConfiguracionTienda.getString("tokenFirebase", "")));
        }

        /* Lógica de obtención de la URL de la web para lanzar un Intent de tipo ACTION_VIEW. */
        TextView tvWeb = v.findViewById(R.id.tvWebDialogInfoApp);
        tvWeb.setText(Common.urlPS);
        tvWeb.setOnClickListener((view) -> {
            // The same Common.urlPS string is both displayed and opened. If no installed app
            // handles the resulting ACTION_VIEW intent, startActivity throws
            // ActivityNotFoundException.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Common.urlPS));
            activity.startActivity(i);
        });

        /* Mensaje con la autoría de la aplicación. */
        TextView tvSDI = v.findViewById(R.id.tvSdiDialogInfoApp);
        tvSDI.setText(activity.getString(R.string.desarrollada_por_sdi));

        /* Botón Aceptar. */
        FancyButton btAceptar = v.findViewById(R.id.btAceptarDialogInfoApp);
        btAceptar.setBackgroundColor(colorBoton);
        // This button only dismisses the dialog; there is no callback to run.
        btAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
            }
        });

        alertDialog.show();
    }
}
