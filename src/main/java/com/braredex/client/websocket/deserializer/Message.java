/*
 * Common type of every decoded websocket message; getDeviceId gives the device a message concerns,
 * or null when it names none.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.Nullable;

import com.braredex.client.settings.user.DeviceId;

import java.io.Serializable;

public interface Message extends Serializable {

    @Nullable
    DeviceId getDeviceId();

}
