/*
 * Keeps one websocket open to the server link's ws address and retries with a growing delay after
 * errors or server closes. Each text frame is passed through WsDeserializer to the message
 * callback. connect builds the URI from the current server link and device mode, drops any
 * existing socket, sets shouldRunning and opens a new client. The client's onException and
 * onCloseReceived call reconnect, which waits on this object's monitor and then calls connect
 * again. disconnect clears shouldRunning and notifies that monitor, so a pending retry wakes early
 * and then skips reconnecting.
 */
package com.braredex.client.websocket;

import android.util.Log;

import com.braredex.client.PosApplication;
import com.braredex.client.connector.ServerLink;
import com.braredex.client.websocket.deserializer.Message;
import com.braredex.client.websocket.deserializer.WsDeserializer;

import dev.gustavoavila.websocketclient.WebSocketClient;

import java.net.URI;
import java.net.URISyntaxException;

public class AppWebSocketClient {
    private static final String TAG = "WebSocket";

    /**
     * Current socket, or null after a drop or disconnect; ping and disconnect copy it into a local
     * before the null check because reconnect can clear it from a socket callback.
     */
    private WebSocketClient wsClient = null;
    private final String apiKey;
    private final WsCallbackMessage onWsCallback;
    private final Runnable onRefreshRequired;
    /**
     * volatile because retry threads and socket callbacks read it as well as the callers of
     * connect and disconnect.
     */
    private volatile boolean shouldRunning = false;
    /**
     * Delay in milliseconds before the next retry; it is reset to 5000 on each successful open and
     * doubled after each wait, so failures in a row wait 5000, 10000, 20000 ms and so on.
     */
    private volatile int sleepReconnectTime = 5000;

    public AppWebSocketClient(String apiKey, WsCallbackMessage onWsCallback, Runnable onRefreshRequired) {
        this.apiKey = apiKey;
        this.onWsCallback = onWsCallback;
        this.onRefreshRequired = onRefreshRequired;
    }

    public synchronized void connect() {
        final ServerLink serverLink = PosApplication.get().getServerLinkProvider().getServerLink();
        final DeviceMode deviceMode = PosApplication.get().getSettingsStorage().getDeviceMode();
        // For kiosk mode this is the server link's ws server string followed by
        // /app-ws?deviceMode=kiosk.
        final String serverUri = serverLink.getWsServer() + "/app-ws?deviceMode=" + deviceMode.getUrlValue();

        URI uri;
        try {
            uri = new URI(serverUri);
        } catch (URISyntaxException e) {
            // An unparsable address ends the call quietly: no socket is opened, shouldRunning is
            // left unchanged and no retry is scheduled.
            return;
        }

        // Closing the old socket first keeps a single connection; since disconnect sets
        // shouldRunning to false, the flag must be set again only after this step.
        if (wsClient != null) {
            disconnect();
        }
        shouldRunning = true;
        this.wsClient =
                new WebSocketClient(uri) {
                    @Override
                    public void onOpen() {
                        Log.i(TAG, "onOpen ");
                        // A successful open restores the short retry delay, runs the refresh
                        // callback and clears the network problem flag for this server link.
                        sleepReconnectTime = 5000;
                        onRefreshRequired.run();
                        PosApplication.get().getNetworkStatus().markProblem(false, serverLink);
                    }

                    @Override
                    public void onTextReceived(String s) {
                        // Each text frame becomes a Message; malformed or unrecognised JSON
                        // arrives as UnknownMessage rather than as an exception.
                        Message message = WsDeserializer.deserialize(s);
                        onWsCallback.onMessageReceived(message);
                        Log.i(TAG, "onTextReceived " + s);
                    }

                    @Override
                    public void onBinaryReceived(byte[] data) {
                        System.out.println("onBinaryReceived");
                    }

                    @Override
                    public void onPingReceived(byte[] data) {
                        System.out.println("onPingReceived");
                    }

                    @Override
                    public void onPongReceived(byte[] data) {
                        System.out.println("onPongReceived");
                    }

                    @Override
                    public void onException(Exception e) {
                        Log.i(TAG, "onException " + e.getMessage(), e);
                        // Errors and server closes take the same retry path, using the server link
                        // this socket was built for.
                        reconnect(serverLink);
                    }

                    @Override
                    public void onCloseReceived(int reason, String description) {
                        Log.i(TAG, "onCloseReceived");
                        reconnect(serverLink);
                    }
                };

        wsClient.setConnectTimeout(10000);
        wsClient.setReadTimeout(60000);
        // The API key travels as a header on the opening request, and the SSL factory is set only
        // when the server link supplies one.
        wsClient.addHeader("X-Api-Key", apiKey);
        if (serverLink.getSslSocketFactory() != null) {
            wsClient.setSSLSocketFactory(serverLink.getSslSocketFactory());
        }
        wsClient.connect();
    }

    /**
     * Sends a ping frame with no payload and does nothing while no socket exists, such as between
     * a drop and the next retry.
     */
    public void ping() {
        WebSocketClient wsClient = this.wsClient;
        if (wsClient != null) {
            wsClient.sendPing(null);
        }
    }

    /**
     * Clears the socket, marks a network problem and starts a thread that waits sleepReconnectTime
     * on this object's monitor before connecting again and running the refresh callback. A notify
     * from disconnect ends the wait early, and because shouldRunning is then false no connection
     * is made.
     */
    private void reconnect(ServerLink serverLink) {
        wsClient = null;
        if (shouldRunning) {
            PosApplication.get().getNetworkStatus().markProblem(true, serverLink);

            final Thread thread = new Thread(() -> {
                try {
                    synchronized (AppWebSocketClient.this) {
                        // wait releases the monitor while sleeping, so connect and disconnect,
                        // which lock this object, are not blocked for the length of the delay.
                        AppWebSocketClient.this.wait(sleepReconnectTime);
                        // The delay doubles even when notify cut the wait short.
                        sleepReconnectTime = sleepReconnectTime * 2;
                    }

                    // Checked again because disconnect may have run during the wait.
                    if (shouldRunning) {
                        connect();
                        onRefreshRequired.run();
                    }
                } catch (InterruptedException e) {
                    Log.i(TAG, "Reconnect interrupted");
                }
            });
            thread.start();
        }
    }

    /**
     * Clears shouldRunning before waking any waiting retry thread, so that thread sees false and
     * stops. The socket is then closed; a failing close is logged rather than thrown, and the
     * field ends up null either way.
     */
    public void disconnect() {
        shouldRunning = false;
        synchronized (AppWebSocketClient.this) {
            AppWebSocketClient.this.notify();
        }
        WebSocketClient wsClient = this.wsClient;
        if (wsClient != null) {
            try {
                wsClient.close(0, 0, "");
            } catch (Exception e) {
                Log.w(TAG, "Cannot disconnect ws" + e.getMessage(), e);
            } finally {
                this.wsClient = null;
            }
        }
    }
}
