package com.app.sdi.prestashopapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.sdi.prestashopapp.R;

import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Tras un pedido pagado por transferencia: el número del pedido y los datos bancarios de la tienda
 * a los que transferir. Desde aquí se vuelve al inicio.
 */
public class DatosBancariosActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datos_bancarios);

        ((TextView) findViewById(R.id.tvPedidoDatosBancarios)).setText(getString(R.string.pedido_realizado_transferencia, getIntent().getStringExtra("idPedido")));
        ((TextView) findViewById(R.id.tvDatosBancarios)).setText(getIntent().getStringExtra("datosBancarios"));
        FancyButton btVolverInicio = findViewById(R.id.btVolverInicio);
        btVolverInicio.setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
