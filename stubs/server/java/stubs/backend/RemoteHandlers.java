// Stand-in of the app's backend: kiosk payments and remote cash register payment requests.
package stubs.backend;

import com.google.gson.JsonObject;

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
}
