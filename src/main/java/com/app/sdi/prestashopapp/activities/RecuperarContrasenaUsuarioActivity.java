/*
 * Shows a password-recovery web page inside a web view and closes itself when the user leaves that
 * page or the page fails to load. onCreate reads the shared preferences file, binds the views,
 * styles the toolbar and then loads the address stored under urlRecuperarContrasena. That address
 * is kept in a field because the web view client compares every page start against it. On each
 * page start the client either reveals the page, swaps it for a confirmation dialog, or stops and
 * finishes. A failure of the main page also finishes the screen, with a toast.
 */
package com.app.sdi.prestashopapp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.app.sdi.prestashopapp.R;
import com.app.sdi.prestashopapp.helpers.Common;

import mehdi.sakout.fancybuttons.FancyButton;

public class RecuperarContrasenaUsuarioActivity extends AppCompatActivity {
    private WebView webViewOlvidoContrasena;
    private LinearLayout layoutProgressBarOlvidoContrasena;
    private SharedPreferences sp;
    /**
     * Read once in inicializarWebView and then compared by the client on each page start, so it
     * must be set before any load begins.
     */
    private String urlRecuperarContrasena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_contrasena);

        // The same file name is used by RegistroClienteActivity and the spinner adapter; the
        // toolbar colour and the recovery address both come from it.
        sp = getSharedPreferences("SymPrestapp", Context.MODE_PRIVATE);

        saveReferencesViews();
        initToolBar();

        // The page is loaded on every start, also when the activity is recreated with saved state,
        // because the web view keeps no state of its own.
        inicializarWebView();
    }

    private void saveReferencesViews(){
        layoutProgressBarOlvidoContrasena = findViewById(R.id.layoutProgressBarOlvidoContrasena);
        webViewOlvidoContrasena = findViewById(R.id.webviewOlvidoContrasena);
    }

    private void initToolBar(){
        Toolbar myToolbar = findViewById(R.id.toolbarSoloLogo);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The empty-string default means no colour was stored, so the toolbar keeps its theme
        // background; a stored value goes through Color.parseColor, which expects a form such as
        // #RRGGBB.
        if(!sp.getString("colorPrimario", "").equals("")){
            myToolbar.setBackground(new ColorDrawable(Color.parseColor(sp.getString("colorPrimario", ""))));
        }

        ImageView imageViewLogo = findViewById(R.id.logoToolbarSoloLogo);
        Common.mostrarLogoToolbar(this, imageViewLogo);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in initToolBar is handled the same way as the system back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void inicializarWebView(){
        WebSettings webSettings = webViewOlvidoContrasena.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webViewOlvidoContrasena.setWebViewClient(new OlvidoContrasenaWebViewClient());
        // Passing true also drops the disk cache, so the page is fetched again rather than served
        // from earlier files.
        webViewOlvidoContrasena.clearCache(true);

        urlRecuperarContrasena = sp.getString("urlRecuperarContrasena", "");
        // With no stored address there is nothing to show, so the toast is raised and the screen
        // closes straight from onCreate.
        if(!urlRecuperarContrasena.equals("")){
            webViewOlvidoContrasena.loadUrl(urlRecuperarContrasena);
        } else {
            Toast.makeText(this, R.string.error_recuperando_contrasena, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    public class OlvidoContrasenaWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Runs for the first load and for every later navigation in the web view. The exact
            // stored address reveals the page and hides the progress layout. An address that is a
            // substring of the stored one and does not end with ?content_only=1 hides the view and
            // shows the dialog; for example, the stored address with its trailing query cut off
            // falls here. Anything else is stopped and the screen closes.
            if(urlRecuperarContrasena.equals(url)) {
                webViewOlvidoContrasena.setVisibility(View.VISIBLE);
                layoutProgressBarOlvidoContrasena.setVisibility(View.GONE);
            } else if (urlRecuperarContrasena.contains(url) && !url.endsWith("?content_only=1")) {
                webViewOlvidoContrasena.setVisibility(View.GONE);
                mostrarAlertDialogConfirmacion();
            } else {
                webViewOlvidoContrasena.stopLoading();
                finish();
            }
        }

        private void mostrarAlertDialogConfirmacion(){
            // Inflated with a null parent because the dialog's own window becomes the container
            // once setView attaches it.
            View mView = LayoutInflater.from(RecuperarContrasenaUsuarioActivity.this).inflate(R.layout.dialog_recuperar_contrasena, null);
            // Not cancelable, so back presses and outside touches are ignored; the only way out is
            // the close button, which finishes the whole activity rather than just dismissing the
            // dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(RecuperarContrasenaUsuarioActivity.this)
                    .setView(mView)
                    .setCancelable(false)
                    .create();

            // A transparent window background means only the inflated layout's own background is
            // drawn, not the default dialog frame.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            FancyButton buttonCerrarDialog = mView.findViewById(R.id.buttonCerrarDialogRecuperarContrasena);
            buttonCerrarDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            alertDialog.show();
        }

        /**
         * Only the API 23+ overload is overridden, so this does not run on older devices. It fires
         * for any failed request of the page; only a failure of the page itself closes the screen.
         */
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (request.isForMainFrame()) {
                Toast.makeText(RecuperarContrasenaUsuarioActivity.this, R.string.error_recuperando_contrasena, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
