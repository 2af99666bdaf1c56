/*
 * SSLSocketFactory whose sockets come from an SSLContext whose trust managers know only the
 * certificates in PinnedCertificates. The constructor builds that context, and every cipher-suite
 * query and createSocket overload delegates to the context's socket factory. The context is
 * static, so each new instance rebuilds it and replaces the one all instances share.
 */
package com.lorlavan.tpvvinapplibrary.data.remote.ssl;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory that trusts only the bundled certificates.
 */
public final class PinnedSocketFactory extends SSLSocketFactory {
    /**
     * It is assigned only at the end of initSslContext, after the trust managers are ready, and
     * stays null until a constructor succeeds.
     */
    private static SSLContext sslContext;

    public PinnedSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        initSslContext();
    }

    public final String[] getDefaultCipherSuites() {
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    public final String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return sslContext.getSocketFactory().createSocket(s, host, port, autoClose);

    }

    public final Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(host, port);
    }

    public final Socket createSocket(InetAddress address, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(address, port);
    }

    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
            UnknownHostException {
        return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    /**
     * Certificate, key store and I/O failures are rethrown as KeyManagementException carrying only
     * the message text, so the constructor declares just two exception types.
     */
    private static void initSslContext() throws NoSuchAlgorithmException, KeyManagementException {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty key store, so only the
            // entries added below are trusted.
            keyStore.load(null, null);
            for (String certB64 : PinnedCertificates.certificates) {
                // Each entry is Base64 text whose decoded bytes are parsed as one X.509
                // certificate.
                byte[] certBytes = Base64.decode(certB64, Base64.DEFAULT);
                InputStream in = new ByteArrayInputStream(certBytes);
                Certificate cer;
                try {
                    cer = cf.generateCertificate(in);
                    // This prints each certificate's subject name to standard output.
                    System.out.println("ca=" + ((X509Certificate) cer).getSubjectDN());
                } finally {
                    // The stream is closed in finally, so it is released even when parsing throws.
                    in.close();
                }
                // The alias is the subject name, so for two certificates with the same subject
                // only the later one stays in the store.
                keyStore.setCertificateEntry(((X509Certificate) (cer)).getSubjectDN().toString(), cer);
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                    .getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // TLSv1.2 is requested by name, and NoSuchAlgorithmException propagates if the
            // platform lacks it.
            sslContext = SSLContext.getInstance("TLSv1.2");

            // Null key managers mean no client certificate is offered, and the null SecureRandom
            // leaves the platform's default source in use.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (CertificateException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e.getMessage());
        } catch (IOException e) {
            throw new KeyManagementException(e.getMessage());
        }
    }
}
