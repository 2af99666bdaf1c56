/*
 * Shows the profile of whoever is logged in: the employee when one is selected, otherwise the
 * client. For an employee, the second line names the client they act for. For a client, it names
 * the client's group and lists each of the client's addresses below it.
 */
package com.app.sdi.prestashopapp.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.models.Direccion;
import com.app.sdi.prestashopapp.models.usuario.Usuario;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

/**
 * El perfil del usuario que ha iniciado sesión (se abre desde la cabecera del menú): nombre,
 * e-mail y, si es un cliente, su grupo y sus direcciones; si es un empleado, el cliente para el
 * que actúa.
 */
public class PerfilUsuarioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil_usuario);

        ImageView ivFlechaAtras = findViewById(R.id.ivFlechaAtrasPerfil);
        ivFlechaAtras.setImageDrawable(new IconicsDrawable(this).icon(FontAwesome.Icon.faw_arrow_left).color(IconicsColor.colorInt(Color.BLACK)));
        ivFlechaAtras.setOnClickListener(v -> onBackPressed());

        // The employee takes precedence over the client for the name and e-mail shown.
        Usuario usuario = Common.empleadoSeleccionado != null ? Common.empleadoSeleccionado : Common.clienteSeleccionado;
        ((TextView) findViewById(R.id.tvNombrePerfil)).setText(usuario.getNombreCompleto());
        ((TextView) findViewById(R.id.tvEmailPerfil)).setText(usuario.getEmail());

        TextView tvGrupoPerfil = findViewById(R.id.tvGrupoPerfil);
        LinearLayout lyDireccionesPerfil = findViewById(R.id.lyDireccionesPerfil);
        // Employees get no address list; the address layout stays as inflated.
        if (Common.empleadoSeleccionado != null) {
            tvGrupoPerfil.setText(getString(R.string.perfil_cliente_elegido, Common.clienteSeleccionado.getNombreCompleto()));
        } else {
            tvGrupoPerfil.setText(Common.clienteSeleccionado.getGrupoCliente().getNombre());
            for (Direccion direccion : Common.clienteSeleccionado.getDirecciones()) {
                TextView tvDireccion = new TextView(this);
                // Builds one line per address in the form "street, postcode city".
                tvDireccion.setText(String.format("%s, %s %s", direccion.getCalle(), direccion.getPostcode(), direccion.getCity()));
                // Adds 8 dp of top spacing, converted by screen density: 16 px at density 2.
                tvDireccion.setPadding(0, Common.convertirDpAPx(8f, this), 0, 0);
                lyDireccionesPerfil.addView(tvDireccion);
            }
        }
    }
}
