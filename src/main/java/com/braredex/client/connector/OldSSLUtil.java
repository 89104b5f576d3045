/*
 * Builds an SSL socket factory that trusts only the single X.509 CA certificate in a raw resource,
 * using the protocol the caller names. The certificate goes into an empty in-memory key store,
 * which initializes a trust manager factory, whose managers then initialize the SSL context. Any
 * failure is rethrown as a RuntimeException.
 */
package com.braredex.client.connector;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class OldSSLUtil {
    public SSLSocketFactory newSslSocketFactory(Context context, int certResourceId, String sslStandard) {
        try {
            // Load the CA certificate from raw resources
            InputStream caInput = context.getResources().openRawResource(certResourceId);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // The stream is closed even when certificate parsing throws.
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty key store, which must be initialized before an
            // entry can be added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CA in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance(sslStandard);
            // Null key managers means no client certificate is offered, and a null random source
            // selects the default.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Checked exceptions are wrapped, so callers see an unchecked exception;
            // ServerLinkProvider catches it only for the tertiary link.
            throw new RuntimeException(e);
        }
    }
}
