/*
 * Hosts a multi-step customer registration in one fragment container and switches between steps on
 * request. onCreate adds the first step, tagged FRAGMENT_REGISTRO_DATOS_CLIENTE, only on a fresh
 * start. The two listener methods each hide that tagged fragment and add the address or web-view
 * step on top, in one back-stack transaction. onBackPressed undoes those steps one at a time and
 * shows the first step again, and it closes the activity once the back stack is empty.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.fragments.RegistroDatosClienteFragment;
import com.app.sdi.prestashopapp.fragments.RegistroDatosDireccionFragment;
import com.app.sdi.prestashopapp.fragments.WebviewRegistroFragment;
import com.app.sdi.prestashopapp.helpers.Common;
import com.app.sdi.prestashopapp.interfaces.IRegistroClienteListener;

import java.util.Objects;

public class RegistroClienteActivity extends AppCompatActivity implements IRegistroClienteListener {
    private FragmentManager fragmentManager;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_cliente);

        // The preferences are read here only for the toolbar colour.
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);
        fragmentManager = getSupportFragmentManager();
        mostrarToolbar();

        // The container check skips fragment setup for a layout without it. With saved state the
        // fragment manager restores the existing fragments itself, so adding the first step again
        // would stack a duplicate.
        if (findViewById(R.id.contenedorFragmentsRegistroCliente) != null) {
            if (savedInstanceState != null) {
                return;
            }
            cargarFragmentRegistroDatosCliente();
        }
    }

    private void mostrarToolbar(){
        Toolbar myToolbar = findViewById(R.id.toolbarSoloLogo);
        setSupportActionBar(myToolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayShowTitleEnabled(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if(!sp.getString("colorPrimario", "").equals("")){
            myToolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
        }

        ImageView imageViewLogo = findViewById(R.id.logoToolbarSoloLogo);
        Common.mostrarLogoToolbar(this, imageViewLogo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void cargarFragmentRegistroDatosCliente(){
        Fragment fragmentRegistroDatosCliente = RegistroDatosClienteFragment.newInstance();
        // The tag is the only handle used later to find this fragment, and the other methods look
        // it up by the same literal, so the strings must stay identical. It is added without
        // addToBackStack, so it is the bottom step that back never pops.
        fragmentManager.beginTransaction()
                .add(R.id.contenedorFragmentsRegistroCliente, fragmentRegistroDatosCliente, "FRAGMENT_REGISTRO_DATOS_CLIENTE")
                .commit();
    }

    @Override
    public void addFragmentDireccionCliente(String origenRegistroDireccion) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("FRAGMENT_REGISTRO_DATOS_CLIENTE");
        if (fragment != null) {
            transaction.hide(fragment);
        }

        Fragment fragmentRegistroDireccionCliente = RegistroDatosDireccionFragment.newInstance(origenRegistroDireccion);
        // Hide and add share one transaction recorded on the back stack, so a single pop removes
        // the new step and reverses the hide together.
        transaction.add(R.id.contenedorFragmentsRegistroCliente, fragmentRegistroDireccionCliente)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void addFragmentWebview(String origenRegistroWebview) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag("FRAGMENT_REGISTRO_DATOS_CLIENTE");
        if (fragment != null) {
            transaction.hide(fragment);
        }

        Fragment fragmentRegistroCliente = WebviewRegistroFragment.newInstance(origenRegistroWebview);
        transaction.add(R.id.contenedorFragmentsRegistroCliente, fragmentRegistroCliente)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // For example, after one call to addFragmentWebview the count is 1, so back pops to the
        // first step; with the count at 0 the activity finishes. The toolbar home arrow reaches
        // this path too, through onOptionsItemSelected.
        if(fragmentManager.getBackStackEntryCount() > 0){
            fragmentManager.popBackStack();
            // Runs the pop now instead of later, so the lookup and show below act on the state
            // after it.
            fragmentManager.executePendingTransactions();

            Fragment fragment = fragmentManager.findFragmentByTag("FRAGMENT_REGISTRO_DATOS_CLIENTE");
            if(fragment != null){
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(fragment);
                transaction.commit();
            }
        } else {
            finish();
        }
    }
}
