/*
 * Reports an orderCreate or orderUpdate frame and keeps only the device id, which is null when
 * that field is absent or JSON null.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.Nullable;

import com.braredex.client.settings.user.DeviceId;

public class OnChangeOrderMessage implements Message {
    @Nullable
    private final DeviceId deviceId;

    public OnChangeOrderMessage(@Nullable DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    @Nullable
    @Override
    public DeviceId getDeviceId() {
        return deviceId;
    }
}
