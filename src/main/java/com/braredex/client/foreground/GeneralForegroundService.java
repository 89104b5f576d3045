package com.braredex.client.foreground;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service for general background work. MainActivity creates its notification channel
 * under CHANNEL_ID.
 */
public class GeneralForegroundService extends Service {

    public static final String CHANNEL_ID = "general_channel_id";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
