/*
 * Loads the page at a URL given through newInstance into a WebView, showing a progress panel while
 * each page loads. The URL travels in the fragment arguments and is read in onCreate. Views are
 * looked up in onCreateView. onActivityCreated then registers the WebViewClient before calling
 * loadUrl, so the first page start already swaps in the progress panel. Load errors are shown as a
 * short Toast.
 */
package com.app.sdi.prestashopapp.fragments;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.app.sdi.prestashopapp.R;

public class WebviewRegistroFragment extends Fragment {

    //region M.E.V.A.
    private static final String ARG_URL = "url";
    private String url;
    private WebView mWebView;
    private View contenedorProgressBar;
    private TextView txtviewProgBarRegistroCliente;
    //endregion

    public static WebviewRegistroFragment newInstance(String url) {
        // Putting the URL in the arguments Bundle keeps it when the system recreates the fragment.
        WebviewRegistroFragment fragment = new WebviewRegistroFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, url stays null.
            url = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflamos y obtenemos el layout sólo una vez
        View v = getView() != null
                ? getView()
                : inflater.inflate(R.layout.fragment_webview_registro_usuario, container, false);

        // Runs on every call, including when an existing view is reused, so the fields point at
        // the views being returned.
        guardarReferenciasViews(v);
        return v;
    }

    private void guardarReferenciasViews(View v) {
        mWebView = (WebView) v.findViewById(R.id.webviewCondicionesRegistroCliente);
        contenedorProgressBar = v.findViewById(R.id.contenedorProgressbarCondicionesRegistroCliente);
        txtviewProgBarRegistroCliente = (TextView) v.findViewById(R.id.txtViewProgBarMensaje);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before loadUrl; otherwise the first onPageStarted would use the default client
        // and the progress panel would not appear.
        registrarEventosWebView();

        //Establecemos el mensaje de la progress bar
        txtviewProgBarRegistroCliente.setText(R.string.cargando_general);

        mWebView.loadUrl(url);//Cargamos la url y listo.
    }

    private void registrarEventosWebView() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The WebView is hidden while a page loads and shown again in onPageFinished; the
                // panel does the opposite.
                mWebView.setVisibility(View.GONE);
                contenedorProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mWebView.setVisibility(View.VISIBLE);
                contenedorProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Reports the error text only; the progress panel is left as the page callbacks
                // set it.
                Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });
    }

}// fin clase
