/*
 * Starts and stops the session services that need a logged-in company: the sending of the user id,
 * the server configuration, the websocket connection and the app-switch client.
 */
package com.braredex.client;

import androidx.fragment.app.FragmentActivity;

import com.braredex.Util;
import com.braredex.client.conf.ServerConfiguration;
import com.braredex.client.gptom.appswitch.GpTomAppSwitchClient;
import com.braredex.client.websocket.WebSocketBroadcastAccess;

public class Init {

    /**
     * Nothing happens until a company id is stored, so calling this before login is a no-op. Calls
     * after login run every start step again.
     */
    public static void afterStartOrLogin(FragmentActivity activity) {
        if (PosApplication.get().getSettingsStorage().getCompanyId() != null) {
            Util.sendFirebaseUserId(activity);

            ServerConfiguration.getInstance().init();
            WebSocketBroadcastAccess.requestConnect();
            GpTomAppSwitchClient.getInstance().start(activity);
        }
    }

    /**
     * Runs without checking for a company, so it may be called even if the start steps never ran.
     */
    public static void finish(FragmentActivity activity) {
        WebSocketBroadcastAccess.requestDisconnect();
        GpTomAppSwitchClient.getInstance().close(activity);
    }
}
