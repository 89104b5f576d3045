/*
 * Reports a kioskPayment frame addressed to a device. The id comes from a required deviceId field,
 * so a frame without one becomes UnknownMessage instead.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braredex.client.settings.user.DeviceId;

public class OnKioskPaymentRequestMessage implements Message {
    @NonNull
    private final DeviceId deviceId;


    public OnKioskPaymentRequestMessage(@NonNull DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    @Nullable
    @Override
    public DeviceId getDeviceId() {
        return deviceId;
    }
}
