/*
 * Wraps a TeyaPaymentResult, which may be null, and converts it to and from a JSON string.
 * Serializing delegates to the result and writes an empty object when there is none. Deserializing
 * turns null, empty text or an empty object back into a wrapper with no result, and otherwise
 * reads each field by key.
 */
package com.braredex.client.teya;

import com.braredex.client.teya.connector.Money;
import com.braredex.client.teya.connector.PaymentMethod;
import com.braredex.client.teya.connector.PaymentType;
import com.braredex.client.teya.connector.TeyaPaymentResult;
import com.braredex.client.teya.connector.TeyaPaymentStatus;
import com.braredex.client.teya.connector.TransactionType;

import org.json.JSONException;
import org.json.JSONObject;

public class TeyaTransaction {

    private final TeyaPaymentResult paymentResult;

    public TeyaTransaction(TeyaPaymentResult paymentResult) {
        this.paymentResult = paymentResult;
    }

    public TeyaPaymentResult getPaymentResult() {
        return paymentResult;
    }

    public String serialize() throws JSONException {
        if (paymentResult == null) {
            return new JSONObject().toString();
        }
        return paymentResult.serialize();
    }

    public static TeyaTransaction deserialize(String data) throws JSONException {
        if (data == null || data.isEmpty()) {
            return new TeyaTransaction(null);
        }
        // Malformed text throws JSONException here.
        JSONObject jsonObj = new JSONObject(data);
        if (jsonObj.length() == 0) {
            return new TeyaTransaction(null);
        }
        // Money is built only when requestedAmount is present. A missing currency or tip becomes
        // null, and tip is boxed so that a missing key stays distinct from zero.
        Money money = null;
        if (jsonObj.has("requestedAmount")) {
            money = new Money(
                    jsonObj.getLong("requestedAmount"),
                    jsonObj.optString("currency", null),
                    jsonObj.has("tip") ? Long.valueOf(jsonObj.getLong("tip")) : null
            );
        }
        // Missing string keys become null through the optString fallback, and each enum is
        // resolved by its fromApi method from those possibly-null strings. These keys must match
        // what TeyaPaymentResult.serialize writes for a round trip to work.
        TeyaPaymentResult paymentResult = new TeyaPaymentResult(
                jsonObj.optString("paymentRequestId", null),
                money,
                TeyaPaymentStatus.fromApi(jsonObj.optString("status", null)),
                TransactionType.fromApi(jsonObj.optString("transactionType", null)),
                jsonObj.optString("createdAt", null),
                jsonObj.optString("updatedAt", null),
                jsonObj.optString("merchantReference", null),
                jsonObj.optString("terminalId", null),
                jsonObj.optString("storeId", null),
                jsonObj.optString("eposInstanceId", null),
                jsonObj.optString("tabId", null),
                PaymentType.fromApi(jsonObj.optString("paymentType", null)),
                PaymentMethod.fromApi(jsonObj.optString("paymentMethod", null))
        );
        return new TeyaTransaction(paymentResult);
    }
}
