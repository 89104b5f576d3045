/*
 * Bridges the websocket client and the app's EventBus. Other code posts websocketConnect or
 * websocketDisconnect events through the static request methods, and after onStart registers this
 * object it handles them on the main thread. Connecting creates a fresh AppWebSocketClient with
 * the stored API key, whose messages and refresh requests are reposted as websocketMessage events,
 * and starts a 30-second ping loop on the Handler. The running flag makes a repeated connect or
 * disconnect request do nothing.
 */
package com.braredex.client.websocket;

import android.content.Context;
import android.os.Handler;

import com.braredex.client.PosApplication;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebSocketBroadcastAccess {

    public static final String WEBSOCKET_MESSAGE_DATA = "websocket_message_data";

    private final Context context;
    private AppWebSocketClient appWebSocketClient;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds this
     * object, and pingCall runs there.
     */
    private final Handler pingCallHandler = new Handler();
    private boolean running = false;

    public WebSocketBroadcastAccess(Context context) {
        this.context = context;
    }

    public void onStart() {
        EventBus.getDefault().register(this);
    }

    /**
     * Disconnects before unregistering so the socket and the ping loop stop once no more events
     * can reach this object.
     */
    public void onClose() {
        disconnect();
        EventBus.getDefault().unregister(this);
    }

    public static void requestConnect() {
        EventBus.getDefault().post(new Event(EventType.websocketConnect));
    }

    public static void requestDisconnect() {
        EventBus.getDefault().post(new Event(EventType.websocketDisconnect));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Event event) {
        if (event.getEventType() == EventType.websocketConnect) {
            connect();
        }
        if (event.getEventType() == EventType.websocketDisconnect) {
            disconnect();
        }
    }

    private void connect() {
        if (running) {
            return;
        }

        final String apiKey = PosApplication.get().getSettingsStorage().getApiKey();
        this.appWebSocketClient = new AppWebSocketClient(
                apiKey,
                message -> EventBus.getDefault().post(new Event(EventType.websocketMessage, message)),
                () -> EventBus.getDefault().post(new Event(EventType.websocketMessage))
        );
        appWebSocketClient.connect();
        // The first ping runs at once, and pingCall then reposts itself.
        pingCall.run();
        running = true;
    }

    private void disconnect() {
        if (!running) {
            return;
        }
        pingCallHandler.removeCallbacks(pingCall);
        appWebSocketClient.disconnect();

        running = false;
    }

    Runnable pingCall = new Runnable() {
        @Override
        public void run() {
            try {
                // 30 sec
                appWebSocketClient.ping();
            } finally {
                // The repost sits in finally so the loop keeps going even if ping throws, until
                // disconnect removes the pending callback.
                pingCallHandler.postDelayed(pingCall, 30_000);
            }
        }
    };
}
