/*
 * Returned for text that is not valid JSON, has no type, has an unrecognised type or lacks a field
 * its type requires; it names no device.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.Nullable;

import com.braredex.client.settings.user.DeviceId;

public class UnknownMessage implements Message {

    @Nullable
    @Override
    public DeviceId getDeviceId() {
        return null;
    }
}
