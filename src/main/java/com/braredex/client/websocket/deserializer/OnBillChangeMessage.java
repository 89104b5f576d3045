/*
 * Reports a billChange frame. Either id may be null, because WsDeserializer stores null when the
 * deviceId or billId field is absent or JSON null, so receivers check before use.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.Nullable;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.settings.user.DeviceId;

public class OnBillChangeMessage implements Message {
    @Nullable
    private final DeviceId deviceId;
    @Nullable
    private final BillId billId;

    public OnBillChangeMessage(@Nullable DeviceId deviceId, @Nullable BillId billId) {
        this.deviceId = deviceId;
        this.billId = billId;
    }

    @Nullable
    @Override
    public DeviceId getDeviceId() {
        return deviceId;
    }

    @Nullable
    public BillId getBillId() {
        return billId;
    }
}
