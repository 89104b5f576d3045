/*
 * Immutable description of one backend: the API and WebSocket base URLs, the Volley queue built
 * for them, and an optional SSL socket factory and hostname verifier. A null factory or verifier
 * means the platform defaults apply. ServerLinkProvider creates these, and PDFReceiptDownload
 * reads the factory and verifier for connections it opens outside Volley.
 */
package com.braredex.client.connector;

import com.android.volley.RequestQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class ServerLink {
    private final RequestQueue queue;
    /**
     * Null on links that use default TLS trust.
     */
    private final SSLSocketFactory sslSocketFactory;
    private final HostnameVerifier hostnameVerifier;
    private final String apiServer;
    private final String wsServer;

    public ServerLink(RequestQueue queue, SSLSocketFactory sslSocketFactory, HostnameVerifier hostnameVerifier, String apiServer, String wsServer) {
        this.queue = queue;
        this.sslSocketFactory = sslSocketFactory;
        this.hostnameVerifier = hostnameVerifier;
        this.apiServer = apiServer;
        this.wsServer = wsServer;
    }

    public RequestQueue getQueue() {
        return queue;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getWsServer() {
        return wsServer;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
