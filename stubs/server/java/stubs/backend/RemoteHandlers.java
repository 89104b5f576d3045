// Stand-in of the app's backend: kiosk payments, remote cash register payment requests and the SoftPay integration.
package stubs.backend;

import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import stubs.backend.StubBackend.ApiError;
import stubs.backend.StubBackend.Call;

final class RemoteHandlers {

    private RemoteHandlers() {
    }

    static void register(StubBackend b) {
        b.route("/kiosk-payment/obtain-last-payment-request", true, c -> {
            Store.PaymentRequest p = last(c, "payRequest");
            return p == null ? new JsonObject()
                : Json.obj("paymentId", p.id, "content", p.content.get("content"));
        });
        b.route("/kiosk-payment/is-cancelled", true, c -> Json.obj("cancelled",
            "cancelled".equals(kiosk(c).state)));
        b.route("/kiosk-payment/update-payment", true, c -> {
            Store.PaymentRequest p = kiosk(c);
            p.state = Json.str(c.body, "state", p.state);
            p.receiptId = Json.str(c.body, "receiptId", p.receiptId);
            p.billId = Json.str(c.body, "billId", p.billId);
            p.errorMessage = Json.str(c.body, "errorMessage", p.errorMessage);
            return new JsonObject();
        });
        b.route("/kiosk-payment/get-kiosk-payment-result", true, c -> {
            Store.PaymentRequest p = last(c, null);
            if (p == null) {
                throw new ApiError(400, "No kiosk payment");
            }
            return Json.obj("state", p.state);
        });
        b.route("/remote-cash-register/take-payment-request", true, c -> {
            for (Store.PaymentRequest p : c.company().cashRegisterPayments.values()) {
                if ("waiting".equals(p.state) && p.deviceId.equals(c.deviceId())) {
                    p.state = "processing";
                    return Json.obj("paymentRequestResponse", p.content);
                }
            }
            return new JsonObject();
        });
        b.route("/remote-cash-register/update-payment-request", true, c -> {
            Store.PaymentRequest p = c.company().cashRegisterPayments.get(Json.str(c.body, "paymentId"));
            if (p == null) {
                throw new ApiError(400, "Unknown payment request");
            }
            p.state = Json.str(c.body, "state", p.state);
            p.receiptId = Json.str(c.body, "receiptId", p.receiptId);
            p.errorMessage = Json.str(c.body, "errorMessage", p.errorMessage);
            return new JsonObject();
        });
        b.route("/int/soft-pay/test-reference", true, c -> {
            if (Json.str(c.body, "businessRegistrationNumber", "").isBlank()) {
                throw new ApiError(400, "Unknown business registration number");
            }
            return new JsonObject();
        });
        b.route("/int/soft-pay/create-transaction", true, c -> {
            String id = Store.newId();
            c.company().softPayTransactions.put(id, Json.obj("state", "CREATED", "requestId", id,
                "type", Json.bool(c.body, "refund", false) ? "REFUND" : "PAYMENT"));
            return Json.obj("requestId", id);
        });
        b.route("/int/soft-pay/start-transaction", true, c -> {
            JsonObject t = c.company().softPayTransactions.get(Json.str(c.body, "requestId"));
            if (t == null || !"CREATED".equals(Json.str(t, "state"))) {
                return Json.obj("success", false, "errorCode", "E1", "errorMessage", "Unknown or used request");
            }
            t.addProperty("state", "CLAIMED");
            t.addProperty("amountValue", Json.str(c.body, "amount", "0"));
            t.addProperty("currencyCode", Json.str(c.body, "currency", ""));
            t.addProperty("posReferenceNumber", Json.str(c.body, "posReferenceNumber", ""));
            return Json.obj("success", true);
        });
        b.route("/int/soft-pay/get-transaction", true, c -> {
            JsonObject t = softPay(c);
            if ("CLAIMED".equals(Json.str(t, "state"))) {
                t.addProperty("state", "COMPLETED");
                t.addProperty("transactionId", Store.newId());
                t.addProperty("dateTime", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
                t.addProperty("partialPan", "**** 4242");
                t.addProperty("cardScheme", "VISA");
                t.addProperty("acquirerName", "Demo Acquirer");
                t.addProperty("responseCode", "00");
                t.addProperty("responseMessage", "Approved");
            }
            return t;
        });
        b.route("/int/soft-pay/abort-transaction", true, c -> {
            JsonObject t = softPay(c);
            if (!"COMPLETED".equals(Json.str(t, "state"))) {
                t.addProperty("state", "CANCELLED");
            }
            return new JsonObject();
        });
    }

    /** The device's newest kiosk payment, optionally only in the given state. */
    private static Store.PaymentRequest last(Call c, String state) {
        Store.PaymentRequest found = null;
        for (Store.PaymentRequest p : c.company().kioskPayments.values()) {
            if (p.deviceId.equals(c.deviceId()) && (state == null || state.equals(p.state))) {
                found = p;
            }
        }
        return found;
    }

    private static Store.PaymentRequest kiosk(Call c) {
        Store.PaymentRequest p = c.company().kioskPayments.get(Json.str(c.body, "paymentId"));
        if (p == null) {
            throw new ApiError(400, "Unknown kiosk payment");
        }
        return p;
    }

    private static JsonObject softPay(Call c) {
        JsonObject t = c.company().softPayTransactions.get(Json.str(c.body, "requestId"));
        if (t == null) {
            throw new ApiError(400, "Unknown SoftPay request");
        }
        return t;
    }
}
