/*
 * Builds one Volley queue lazily on the first getInstance call and returns that same queue
 * afterwards. Any context passed on later calls is ignored.
 */
package com.lorlavan.tpvvinapplibrary.data.remote.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.lorlavan.tpvvinapplibrary.TPVVManager;
import com.lorlavan.tpvvinapplibrary.data.remote.ssl.PinnedSocketFactory;

import java.security.GeneralSecurityException;

/**
 * The library's single request queue. HTTPS goes through the pinned certificates; each address is
 * resolved through TPVVManager.gatewayUrl.
 */
public final class RequestQueueProvider {

    private static RequestQueueProvider instance;
    private final RequestQueue requestQueue;

    private RequestQueueProvider(Context context) {
        // The application context is kept so that the singleton does not hold on to an Activity.
        Context appContext = context.getApplicationContext();
        // Each URL is rewritten just before the connection opens, so requests go to
        // url_pasarela_pago whenever that setting is non-empty.
        HurlStack.UrlRewriter rewriter = url -> TPVVManager.gatewayUrl(appContext, url);
        HurlStack stack;
        try {
            stack = new HurlStack(rewriter, new PinnedSocketFactory());
        } catch (GeneralSecurityException e) {
            // If the pinned socket factory cannot be built, the stack falls back to the default
            // socket factory but keeps the URL rewriting.
            stack = new HurlStack(rewriter);
        }
        requestQueue = Volley.newRequestQueue(appContext, stack);
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot build two queues.
     */
    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueueProvider(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
