/*
 * Turns one websocket text frame into a Message: it reads the JSON type field, picks the matching
 * message class and builds its ids through each id class's fromString. Any JSONException, from
 * unparsable text or a missing required field, yields an UnknownMessage, and so does an absent or
 * unrecognised type. Callers therefore get a Message back instead of a JSON error.
 */
package com.braredex.client.websocket.deserializer;

import com.braredex.client.bill.model.BillId;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.DeviceId;

import org.json.JSONException;
import org.json.JSONObject;

public class WsDeserializer {
    public static Message deserialize(String json) {
        try {
            final JSONObject obj = new JSONObject(json);
            if (obj.has("type")) {
                final String type = obj.getString("type");
                // Receipt creates and updates share one message class; deviceId and receiptId are
                // both required, and getString throws on a missing one, which ends in
                // UnknownMessage.
                if ("receiptUpdate".equals(type) || "receiptCreate".equals(type)) {
                    final DeviceId deviceId = DeviceId.fromString(obj.getString("deviceId"));
                    final ReceiptId receiptId = ReceiptId.fromString(obj.getString("receiptId"));
                    return new OnChangeReceiptMessage(receiptId, deviceId);
                }
                if ("clientEvent".equals(type)) {
                    final DeviceId deviceId = DeviceId.fromString(obj.getString("deviceId"));
                    final String eventType = obj.getString("eventType");
                    // The event payload is read from the data field as a string.
                    final String eventData = obj.getString("data");
                    return new ClientEventMessage(eventType, eventData, deviceId);
                }
                if ("orderCreate".equals(type) || "orderUpdate".equals(type)) {
                    // isNull is true both when the key is absent and when it holds JSON null. For
                    // example, a frame holding only {"type":"orderCreate"} decodes to an
                    // OnChangeOrderMessage with a null device rather than an UnknownMessage.
                    final DeviceId deviceId = obj.isNull("deviceId") ? null :  DeviceId.fromString(obj.getString("deviceId"));
                    return new OnChangeOrderMessage(deviceId);
                }
                if ("billChange".equals(type)) {
                    final DeviceId deviceId = obj.isNull("deviceId") ? null :  DeviceId.fromString(obj.getString("deviceId"));
                    // Each field follows the same rule on its own, so a frame with a billId but no
                    // deviceId still decodes, with only the device left null.
                    final BillId billId = obj.isNull("billId") ? null :  BillId.fromString(obj.getString("billId"));
                    return new OnBillChangeMessage(deviceId, billId);
                }
                if ("companyRefresh".equals(type)) {
                    return new CompanyRefreshMessage();
                }
                // deviceDisable, kioskPayment and remoteCashRegisterStartPayment read their ids
                // with getString, so each of those fields is required.
                if ("deviceDisable".equals(type)) {
                    final DeviceId deviceId = DeviceId.fromString(obj.getString("deviceId"));
                    final CompanyId companyId = CompanyId.fromString(obj.getString("companyId"));
                    return new DeviceDisableMessage(deviceId, companyId);
                }
                if ("kioskPayment".equals(type)) {
                    final DeviceId deviceId = DeviceId.fromString(obj.getString("deviceId"));
                    return new OnKioskPaymentRequestMessage(deviceId);
                }
                if ("remoteCashRegisterStartPayment".equals(type)) {
                    final DeviceId deviceId = DeviceId.fromString(obj.getString("deviceId"));
                    final CompanyId companyId = CompanyId.fromString(obj.getString("companyId"));
                    return new OnRemoteCashRegisterPaymentRequestMessage(deviceId, companyId);
                }
            }
            // Reached when type is absent or matches none of the checks above; the comparisons are
            // case-sensitive, so a type of "ReceiptUpdate" also lands here.
            return new UnknownMessage();
        } catch (JSONException e) {
            return new UnknownMessage();
        }
    }
}
