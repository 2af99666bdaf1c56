/*
 * Shows the store's information screen: the store name, contact actions for phone, email and
 * WhatsApp, a list of store links, an app-info dialog and, for a logged-in user, a logout option.
 * Every value comes from the "SymPrestapp" shared preferences, which onCreate opens before any
 * other setup. onCreate then looks up the views, builds each section in turn and wires the click
 * listeners. Store links arrive as a JSON list stored under "UrlsMenuTiendaPrestashop". Each link
 * becomes a tappable row that is added to layoutEnlaces at runtime.
 */
package com.app.sdi.prestashopapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.helpers.DialogUtils;
import com.app.sdi.prestashopapp.helpers.InfoHelper;
import com.app.sdi.prestashopapp.helpers.ParametrosTiendaEnMiddleware;
import com.app.sdi.prestashopapp.models.DatosContacto;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.ArrayList;
import java.util.List;

public class InfoActivity extends AppCompatActivity {
    private LinearLayout layoutAtras, layoutLlamar, layoutEmail, layoutWhatsApp, layoutEnlaces;
    private TextView tvNombreEmpresa, tvMenuInfoApp;
    private ImageView imgAtras, imgLlamar, imgEmail, imgWhatsApp;
    private View dividerContacto;
    /**
     * Opened at the start of onCreate; every helper below reads it, so they must run after that
     * assignment.
     */
    private SharedPreferences sp;

    /**
     * Target type for Gson: fields are filled by reflection from JSON keys named id, tag,
     * textoEnlace and url. Only textoEnlace and url are read on this screen.
     */
    class ElementoMenuURLTiendaPrestashop {
        private int id;
        private String tag;
        private String textoEnlace;
        private String url;

        public ElementoMenuURLTiendaPrestashop() {
        }

        String getTag() {
            return tag;
        }

        String getTextoEnlace() {
            return textoEnlace;
        }

        String getUrl() {
            return url;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        sp = getSharedPreferences("SymPrestapp", MODE_PRIVATE);
        // Must run before the icon assignments and the configuration calls, because they
        // dereference these view fields.
        inicializarViews();
        // Agregar iconos a las ImageView de las opciones de contacto y botón de regreso
        IconicsDrawable icon = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_arrow_left);
        imgAtras.setImageDrawable(icon);
        icon = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_phone);
        imgLlamar.setImageDrawable(icon);
        icon = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_envelope1);
        imgEmail.setImageDrawable(icon);
        icon = new IconicsDrawable(this).icon(FontAwesome.Icon.faw_whatsapp);
        imgWhatsApp.setImageDrawable(icon);
        mostrarNombreEmpresa();
        layoutAtras.setOnClickListener(view -> onBackPressed());
        configurarAccionesContacto();
        configurarMenusEnlacesATiendaPrestashop();
        gestionarEventoOnClickMenuInfoApp();
        // Con una sesión iniciada, desde aquí se cierra.
        if (sp.getBoolean("loginCorrecto", false)) {
            TextView tvCerrarSesion = findViewById(R.id.tvCerrarSesion);
            tvCerrarSesion.setVisibility(View.VISIBLE);
            tvCerrarSesion.setOnClickListener(view -> cerrarSesion(this));
        }
    }

    private void inicializarViews() {
        layoutAtras = findViewById(R.id.layoutAtras);
        tvNombreEmpresa = findViewById(R.id.tvNombreEmpresa);
        imgAtras = findViewById(R.id.imgAtras);
        imgLlamar = findViewById(R.id.imgLlamar);
        imgEmail = findViewById(R.id.imgEmail);
        imgWhatsApp = findViewById(R.id.imgWhatsapp);
        layoutLlamar = findViewById(R.id.layoutLlamar);
        layoutEmail = findViewById(R.id.layoutEmail);
        layoutWhatsApp = findViewById(R.id.layoutWhatsapp);
        dividerContacto = findViewById(R.id.divider);
        layoutEnlaces = findViewById(R.id.layoutEnlaces);
        tvMenuInfoApp = findViewById(R.id.tvMenuInfoApp);
    }

    /**
     * Muestra en la pantalla el nombre de la tienda a la cual pertenece la app.
     */
    private void mostrarNombreEmpresa() {
        // A missing key yields an empty string, which leaves the name label blank rather than
        // failing.
        String nombreEmpresa = sp.getString("nombreEmpresa", "");
        tvNombreEmpresa.setText(nombreEmpresa);
    }

    public void configurarAccionesContacto() {
        // The separator is hidden only when all three contact values are absent. Each InfoHelper
        // call receives the layout it wires, so each contact option is set up independently.
        DatosContacto datosContacto = InfoHelper.obtenerDatosContacto(sp);
        // Ocultar el separador si no hay ningún dato de contacto
        if (!datosContacto.tieneEmail() && !datosContacto.tieneTelefono() && !datosContacto.tieneTelefonoWhatsApp())
            dividerContacto.setVisibility(View.GONE);
        // Configurar la acción al tocar el ícono de Teléfono
        InfoHelper.configurarAccionLlamada(this, datosContacto, layoutLlamar);
        // Configurar la acción al tocar el ícono de Email
        InfoHelper.configurarAccionEmail(this, datosContacto, layoutEmail);
        // Configurar la acción al tocar el ícono de WhatsApp
        InfoHelper.configurarAccionWhatsApp(this, datosContacto, layoutWhatsApp);
    }

    private void gestionarEventoOnClickMenuInfoApp() {
        // The colour string is read at click time, not at setup, so the dialog uses whatever
        // "color3" holds when it is opened.
        tvMenuInfoApp.setOnClickListener(view -> DialogUtils.crearAlertDialogInfoApp(this, Color.parseColor(sp.getString("color3", ""))));
    }

    private void configurarMenusEnlacesATiendaPrestashop() {
        String urlsJSON = sp.getString("UrlsMenuTiendaPrestashop", "");
        // An empty or missing value adds no link rows.
        if (!urlsJSON.equals("")) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ElementoMenuURLTiendaPrestashop objects instead of generic maps.
            java.lang.reflect.Type elementoMenuURLPrestashopType = new TypeToken<ArrayList<ElementoMenuURLTiendaPrestashop>>() {
            }.getType();
            List<ElementoMenuURLTiendaPrestashop> elementosMenuURLTiendaPrestashop = gson.fromJson(urlsJSON, elementoMenuURLPrestashopType);
            for (int i = 0; i < elementosMenuURLTiendaPrestashop.size(); i++) {
                LinearLayout layoutEnlace = crearLayoutEnlace(elementosMenuURLTiendaPrestashop.get(i).getTextoEnlace());
                // The lambda needs an effectively final copy of the loop index. For example, the
                // third row captures posicion 2 and opens the URL of element 2 of the list.
                int posicion = i;
                layoutEnlace.setOnClickListener(view -> {
                    // The URL is parsed only when the row is tapped. ACTION_VIEW lets the system
                    // pick an app that can handle it, such as a browser for an http link.
                    Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(elementosMenuURLTiendaPrestashop.get(posicion).getUrl()));
                    startActivity(i1);
                });
                layoutEnlaces.addView(layoutEnlace);
            }
        }
    }

    /**
     * Builds one link row: a full-width container with 20dp horizontal and 15dp vertical padding,
     * converted to pixels by Common.convertirDpAPx, holding a single text view.
     */
    private LinearLayout crearLayoutEnlace(CharSequence textoEnlace) {
        // Crear LinearLayout principal
        LinearLayout layoutPrincipal = new LinearLayout(this);
        layoutPrincipal.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Establecer padding
        layoutPrincipal.setPadding(
                Common.convertirDpAPx(20f, this),
                Common.convertirDpAPx(15f, this),
                Common.convertirDpAPx(20f, this),
                Common.convertirDpAPx(15f, this));

        // Crear TextView con el texto del enlace
        TextView tvConfigura = new TextView(this);
        LinearLayout.LayoutParams tvConfiguraParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tvConfigura.setLayoutParams(tvConfiguraParams);
        tvConfigura.setText(textoEnlace);
        tvConfigura.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_medium));
        // Size is in dip, so the text follows screen density but not the user's font-scale
        // setting, as sp units would.
        tvConfigura.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        tvConfigura.setTextColor(getResources().getColor(R.color.textoSobreBlanco));
        layoutPrincipal.addView(tvConfigura);
        return layoutPrincipal;
    }

    /**
     * Asks for confirmation before logging out. The dialog can be dismissed with back or an
     * outside tap, and the "no" button only closes it.
     */
    private void cerrarSesion(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.cerrar_sesion)
                .setMessage(R.string.confirmacion_cerrar_sesion)
                .setIcon(R.drawable.ic_exit_to_app_black_24dp).setCancelable(true)
                .setPositiveButton(
                        R.string.si, (dialog, which) -> {
                            // Stored data is cleared first. The destination then depends on
                            // esTiendaB2B: a B2B store returns to the user login screen, and any
                            // other store returns to the home screen.
                            Common.borrarDatosAlmacenados(activity);
                            Intent intent;
                            if (ParametrosTiendaEnMiddleware.esTiendaB2B(sp)) {
                                intent = new Intent(activity, LoginUsuarioActivity.class);
                                // NEW_TASK with CLEAR_TASK removes the existing activities in the
                                // task, so back cannot return to screens from the ended session.
                                // The B2B path also suppresses the transition animation.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            } else {
                                intent = new Intent(activity, HomeActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                            activity.startActivity(intent);
                        })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Only delegates to the superclass; no screen state is rebuilt when the activity returns from
     * the stopped state.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
