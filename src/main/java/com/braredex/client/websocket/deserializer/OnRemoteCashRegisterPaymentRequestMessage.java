/*
 * Reports a remoteCashRegisterStartPayment frame with the target device and its company. Both come
 * from the required deviceId and companyId fields, so a frame lacking either is decoded as
 * UnknownMessage.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.DeviceId;

public class OnRemoteCashRegisterPaymentRequestMessage implements Message {
    @NonNull
    private final DeviceId deviceId;

    @NonNull
    private final CompanyId companyId;


    public OnRemoteCashRegisterPaymentRequestMessage(@NonNull DeviceId deviceId, @NonNull CompanyId companyId) {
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
