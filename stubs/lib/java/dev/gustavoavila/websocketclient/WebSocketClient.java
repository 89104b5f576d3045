// Stands for the websocket client library dev.gustavoavila:websocketclient, which no registry
// serves: the same abstract client, handing the connection on to okhttp3's WebSocket. Callbacks
// arrive on okhttp's reader thread, never on the caller's thread.
package dev.gustavoavila.websocketclient;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.GeneralSecurityException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public abstract class WebSocketClient {
    /** Shared by all clients so they share okhttp's connection pool and threads. */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private SSLSocketFactory sslSocketFactory = null;

    private volatile WebSocket webSocket = null;
    /** The listener of the current socket; close() clears it, so a closed socket reports nothing. */
    private volatile Listener currentListener = null;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    /** okhttp answers pings itself and does not report them, so this is not called. */
    public abstract void onPingReceived(byte[] data);

    /** okhttp checks pongs itself and does not report them, so this is not called. */
    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived(int reason, String description);

    /** Connect timeout in milliseconds, 0 for none. */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /**
     * Read timeout in milliseconds, 0 for none. It limits the handshake's reads; on the open
     * socket okhttp sends a ping at this interval and fails the socket (onException) when the
     * previous ping got no pong, so a silent dead link is found.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * The factory makes the TLS sockets and so decides which server certificates are trusted.
     */
    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /** Starts the handshake in the background; onOpen or onException follows. */
    public void connect() {
        OkHttpClient.Builder builder = BASE_CLIENT.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .pingInterval(readTimeout, TimeUnit.MILLISECONDS);
        if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory, defaultTrustManager());
        }
        Request.Builder request = new Request.Builder().url(uri.toString());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.header(header.getKey(), header.getValue());
        }
        Listener listener = new Listener();
        currentListener = listener;
        webSocket = builder.build().newWebSocket(request.build(), listener);
    }

    public void send(String message) {
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.send(message);
        }
    }

    public void send(byte[] data) {
        WebSocket ws = webSocket;
        if (ws != null) {
            ws.send(ByteString.of(data));
        }
    }

    /**
     * okhttp writes ping frames itself, at the interval set from the read timeout, and has no call
     * for an extra one; a missing pong fails the socket through onException. So a ping asked for
     * here is already covered while the socket is open, and there is nothing to ping when it is not.
     */
    public void sendPing(byte[] data) {
    }

    /**
     * Sends a close frame and stops the callbacks. With a timeout above 0 the socket is dropped
     * after that many milliseconds if the server has not answered; with 0 okhttp's own close
     * timeout applies. A code outside 1000..4999 (such as 0) is sent as 1000, normal closure.
     */
    public void close(int timeout, int code, String reason) {
        currentListener = null;
        WebSocket ws = webSocket;
        webSocket = null;
        if (ws == null) {
            return;
        }
        int closeCode = code >= 1000 && code <= 4999 ? code : 1000;
        ws.close(closeCode, reason == null || reason.isEmpty() ? null : reason);
        if (timeout > 0) {
            Thread canceller = new Thread(() -> {
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    return;
                }
                ws.cancel();
            }, "WebSocketClient-close");
            canceller.setDaemon(true);
            canceller.start();
        }
    }

    private static X509TrustManager defaultTrustManager() {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("No default trust manager", e);
        }
        throw new IllegalStateException("No default X509 trust manager");
    }

    private class Listener extends WebSocketListener {
        private boolean isCurrent() {
            return currentListener == this;
        }

        @Override
        public void onOpen(WebSocket ws, Response response) {
            if (isCurrent()) {
                WebSocketClient.this.onOpen();
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            if (isCurrent()) {
                onTextReceived(text);
            }
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            if (isCurrent()) {
                onBinaryReceived(bytes.toByteArray());
            }
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // The server closes: answer its close frame, then report it.
            ws.close(1000, null);
            if (isCurrent()) {
                currentListener = null;
                webSocket = null;
                onCloseReceived(code, reason);
            }
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            if (isCurrent()) {
                currentListener = null;
                webSocket = null;
                onException(t instanceof Exception ? (Exception) t : new IOException(t));
            }
        }
    }
}
