/*
 * Carries a client event from the server: an event type name and its data as raw strings, plus the
 * device it concerns. WsDeserializer builds it from a clientEvent frame by reading the eventType,
 * data and deviceId fields, and a frame missing any of them becomes an UnknownMessage instead.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braredex.client.settings.user.DeviceId;

public class ClientEventMessage implements Message {
    @NonNull
    private final String eventType;

    @NonNull
    private final String eventData;

    @Nullable
    private final DeviceId deviceId;

    public ClientEventMessage(@NonNull String eventType, @NonNull String eventData, @Nullable DeviceId deviceId) {
        this.eventType = eventType;
        this.eventData = eventData;
        this.deviceId = deviceId;
    }

    @NonNull
    public String getEventType() {
        return eventType;
    }

    @NonNull
    public String getEventData() {
        return eventData;
    }

    @Override
    @Nullable
    public DeviceId getDeviceId() {
        return deviceId;
    }
}
