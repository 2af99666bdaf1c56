/*
 * Prepares a MaterialButton that shows the currently selected customer. The public method applies
 * an icon, the customer's full name and a click handler, in that order, and only then makes the
 * button visible. Clicking the button returns to ListadoClientesActivity. The class keeps no state
 * between calls.
 */
package com.app.sdi.prestashopapp.helpers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.activities.ListadoClientesActivity;
import com.app.sdi.prestashopapp.models.usuario.Cliente;
import com.google.android.material.button.MaterialButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

public class UIEmpleadoUtils {
    /**
     * clienteSeleccionado must be non-null, because its getters are called while the text is
     * built.
     */
    public static void configurarBotonClienteElegido(MaterialButton botonClienteElegido, Cliente clienteSeleccionado,
                                                     Activity context){
        mostrarIconoBotonClienteElegido(botonClienteElegido, context);
        mostrarNombreClienteElegido(botonClienteElegido, clienteSeleccionado);
        gestionarEventoClickBotonClienteElegido(botonClienteElegido, context);

        //Mostramos botón de cliente elegido
        botonClienteElegido.setVisibility(View.VISIBLE);
    }

    /**
     * Draws a 20dp user icon at the start of the text, tinted with R.color.blue, using the
     * Activity as the Context for the drawable and the colour lookup.
     */
    private static void mostrarIconoBotonClienteElegido(MaterialButton botonClienteElegido, Activity context){
        //Definimos el icono de usuario
        botonClienteElegido.setIcon(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_user_circle1)
                .size(IconicsSize.dp(20)));

        //Definimos la posición del icono
        botonClienteElegido.setIconGravity(MaterialButton.ICON_GRAVITY_START);

        //Definimos el color del icono
        botonClienteElegido.setIconTint(ContextCompat.getColorStateList(context, R.color.blue));
    }

    /**
     * Builds the text as the first name and surname joined by a single space; a null from either
     * getter prints as "null".
     */
    private static void mostrarNombreClienteElegido(MaterialButton botonClienteElegido, Cliente clienteSeleccionado){
        //Definimos el nombre del cliente en el botón del cliente
        botonClienteElegido.setText(String.format("%s %s", clienteSeleccionado.getNombre(), clienteSeleccionado.getApellidos()));
    }

    private static void gestionarEventoClickBotonClienteElegido(MaterialButton botonClienteElegido, Activity context){
        //Definimos evento click del botón del nombre del cliente
        botonClienteElegido.setOnClickListener(v -> {
            Intent intent = new Intent(context, ListadoClientesActivity.class);
            // CLEAR_TOP removes any activities above an existing ListadoClientesActivity in the
            // task, so the user returns to the list instead of stacking a new copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        });
    }
}
