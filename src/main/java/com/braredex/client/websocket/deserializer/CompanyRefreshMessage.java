/*
 * Stands for a companyRefresh frame; it carries no data and names no device, so getDeviceId
 * returns null.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.Nullable;

import com.braredex.client.settings.user.DeviceId;

public class CompanyRefreshMessage implements Message {

    @Nullable
    @Override
    public DeviceId getDeviceId() {
        return null;
    }
}
