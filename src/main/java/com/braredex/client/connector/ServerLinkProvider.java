/*
 * Builds up to three server links at construction and tracks which one is current for failover.
 * The primary link is always added. The secondary is added only on Android O and above when both
 * its URLs are configured, and the tertiary when both its URLs are configured and its certificate
 * loads. markError moves the current index to the link after the failing one, wrapping to 0, and
 * getServerLink returns the current link while getPrimaryServerLink always returns index 0.
 */
package com.braredex.client.connector;

import android.content.Context;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.braredex.client.R;
import com.braredex.client.conn.ConnectionFactory;
import com.braredex.client.conn.ConnectionInterface;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class ServerLinkProvider {
    /**
     * Volatile, so the unlocked read in getServerLink sees the index written by the synchronized
     * markError.
     */
    private volatile int serverNum = 0;
    /**
     * Filled only in the constructor and never shrunk, so any index markError stores stays valid.
     */
    List<ServerLink> links = new ArrayList<>();

    public ServerLinkProvider(Context context) {
        addLink(initPrimary(context));
        addLink(initSecondary(context));
        // Certificate problems throw a RuntimeException from OldSSLUtil; catching here drops only
        // the tertiary link, while a failure building the primary would leave the constructor.
        try {
            addLink(initTertiary(context));
        } catch (Exception e) {
            // ignore exception with wrong epos certificate
        }
    }

    private void addLink(ServerLink link) {
        if (link != null) {
            links.add(link);
        }
    }

    private ServerLink initPrimary(Context context) {
        ConnectionInterface connection = ConnectionFactory.getConnection();

        final String apiServer;
        final String wsServer;
        final RequestQueue queue;
        final SSLSocketFactory sslSocketFactory;

        // Below Android O the primary queue uses a factory that trusts only the R.raw.isrg
        // certificate over TLSv1.2; from O on, the default queue and a null factory leave PDF
        // downloads on default trust.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            apiServer = connection.getServerPrimary();
            wsServer = connection.getWebSocketPrimary();
            sslSocketFactory = (new OldSSLUtil()).newSslSocketFactory(context, R.raw.isrg, "TLSv1.2");
            HurlStack stack = new HurlStack(null, sslSocketFactory);
            queue = Volley.newRequestQueue(context, stack);
        } else {
            apiServer = connection.getServerPrimary();
            wsServer = connection.getWebSocketPrimary();
            queue = Volley.newRequestQueue(context);
            sslSocketFactory = null;
        }
        return new ServerLink(queue, sslSocketFactory, null, apiServer, wsServer);
    }

    private ServerLink initSecondary(Context context) {
        ConnectionInterface connection = ConnectionFactory.getConnection();
        final String apiServer;
        final String wsServer;
        final RequestQueue queue;
        final SSLSocketFactory sslSocketFactory;

        // If either secondary URL is missing, the null result is skipped by addLink.
        if (connection.getServerSecondary() == null || connection.getWebSocketSecondary() == null) {
            return null;
        }

        // Below Android O no secondary link is offered.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        } else {
            apiServer = connection.getServerSecondary();
            wsServer = connection.getWebSocketSecondary();
            queue = Volley.newRequestQueue(context);
            sslSocketFactory = null;
        }
        return new ServerLink(queue, sslSocketFactory, null, apiServer, wsServer);
    }

    private ServerLink initTertiary(Context context) {
        ConnectionInterface connection = ConnectionFactory.getConnection();
        final String apiServer = connection.getServerTertiary();
        final String wsServer = connection.getWebSocketTertiary();
        if (apiServer == null || wsServer == null) {
            return null;
        }

        // Delegates each check to the platform default verifier as it stands at call time.
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        };

        final SSLSocketFactory sslSocketFactory = (new OldSSLUtil()).newSslSocketFactory(context, R.raw.epos, "TLSv1");
        // Installs the tertiary factory and verifier on every connection; the cast runs before the
        // try, so tertiary URLs must be HTTPS.
        HurlStack stack = new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) super.createConnection(url);
                try {
                    httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
                    httpsURLConnection.setHostnameVerifier(hostnameVerifier);
                    return httpsURLConnection;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return httpsURLConnection;
            }
        };

        final RequestQueue queue = Volley.newRequestQueue(context, stack);
        return new ServerLink(queue, sslSocketFactory, hostnameVerifier, apiServer, wsServer);
    }

    public synchronized void markError(ServerLink link) {
        // With three links, an error on index 1 makes index 2 current, and an error on index 2
        // gives 3, which wraps to 0; an unknown link counts as index 0, so index 1 becomes
        // current.
        int pos = findPosition(link) + 1;
        serverNum = (pos >= links.size()) ? 0 : pos;
    }

    private int findPosition(ServerLink link) {
        for(int i = 0; i < links.size(); i++) {
            // Links are matched by API URL, not by object identity.
            if (links.get(i).getApiServer().equals(link.getApiServer())) {
                return i;
            }
        }
        return 0;
    }

    public ServerLink getServerLink() {
        return links.get(serverNum);
    }

    public ServerLink getPrimaryServerLink() {
        // Ignores failover and always returns the first link added, which is the primary.
        return links.get(0);
    }
}
