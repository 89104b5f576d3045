/*
 * Reports a deviceDisable frame with the device and company it concerns. WsDeserializer reads both
 * from required string fields, so a frame missing either is decoded as an UnknownMessage instead.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.DeviceId;

public class DeviceDisableMessage implements Message {
    @Nullable
    private final DeviceId deviceId;
    @NonNull
    private final CompanyId companyId;

    public DeviceDisableMessage(@Nullable DeviceId deviceId, @NonNull CompanyId companyId) {
        this.deviceId = deviceId;
        this.companyId = companyId;
    }

    @Nullable
    @Override
    public DeviceId getDeviceId() {
        return deviceId;
    }

    @NonNull
    public CompanyId getCompanyId() {
        return companyId;
    }
}
