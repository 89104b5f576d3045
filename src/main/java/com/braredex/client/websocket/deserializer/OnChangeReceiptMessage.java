/*
 * Reports a receiptCreate or receiptUpdate frame with the receipt and the device involved; the
 * constructor takes the receipt id first. WsDeserializer requires both fields and turns a frame
 * missing either into UnknownMessage.
 */
package com.braredex.client.websocket.deserializer;

import androidx.annotation.Nullable;

import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.user.DeviceId;

public class OnChangeReceiptMessage implements Message {

    @Nullable
    private final ReceiptId receiptId;

    @Nullable
    private final DeviceId deviceId;

    public OnChangeReceiptMessage(@Nullable ReceiptId receiptId, @Nullable DeviceId deviceId) {
        this.receiptId = receiptId;
        this.deviceId = deviceId;
    }

    @Nullable
    public ReceiptId getReceiptId() {
        return receiptId;
    }

    @Nullable
    @Override
    public DeviceId getDeviceId() {
        return deviceId;
    }
}
