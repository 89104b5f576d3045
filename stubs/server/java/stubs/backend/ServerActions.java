// Stand-in of the app's backend: what the office and the web menu do to it, read for the start runner's `server` step.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;

/** Small server-side acts and looks on the live state, each under the store's lock. */
public final class ServerActions {

    private ServerActions() {
    }

    /** The company id and device id (null for a user's key) of a valid API key, or null. */
    public static String[] keyOwner(StubBackend b, String apiKey) {
        Store s = b.store();
        synchronized (s) {
            Store.Session session = apiKey != null ? s.sessions.get(apiKey) : null;
            return session == null ? null
                : new String[] {session.company.id, session.device != null ? session.device.id : null};
        }
    }

    /** The key stops being valid, as when the office withdraws it. */
    public static void revokeKey(StubBackend b, String apiKey) {
        Store s = b.store();
        synchronized (s) {
            s.sessions.remove(apiKey);
        }
    }

    public static void recommendVersion(StubBackend b, int version) {
        Store s = b.store();
        synchronized (s) {
            s.recommendedVersion = version;
        }
    }

    /**
     * Lines "Espresso x2; Cappuccino" as cart lines: itemId, quantity, text and price of the company's items by name.
     */
    public static JsonArray lines(StubBackend b, String companyId, String names) {
        Store s = b.store();
        synchronized (s) {
            JsonArray lines = new JsonArray();
            for (String part : names.split(";")) {
                String name = part.trim();
                String quantity = "1";
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("(.+?)\\s+x(\\d+)").matcher(name);
                if (m.matches()) {
                    name = m.group(1);
                    quantity = m.group(2);
                }
                JsonObject item = null;
                for (JsonObject i : s.companies.get(companyId).items.values()) {
                    if (name.equalsIgnoreCase(Json.str(i, "text"))) {
                        item = i;
                    }
                }
                if (item == null) {
                    throw new IllegalArgumentException("no item named " + name);
                }
                lines.add(Json.obj("itemId", Json.str(item, "itemId"), "quantity", quantity,
                    "text", Json.str(item, "text"), "price", Json.str(item, "price", "0")));
            }
            return lines;
        }
    }

    /** The id of the company's newest receipt, or null. */
    public static String lastReceiptId(StubBackend b, String companyId) {
        Store s = b.store();
        synchronized (s) {
            Store.Company c = companyId != null ? s.companies.get(companyId) : null;
            return c == null ? null : c.receipts.values().stream()
                .max(Comparator.comparingLong(r -> r.serverTimestamp)).map(r -> Json.str(r.data, "receiptId")).orElse(null);
        }
    }

    /** The company's kiosk and remote cash register payment requests with their states, one a line. */
    public static String paymentStates(StubBackend b, String companyId) {
        Store s = b.store();
        synchronized (s) {
            Store.Company c = s.companies.get(companyId);
            StringBuilder out = new StringBuilder();
            for (Store.PaymentRequest p : c.kioskPayments.values()) {
                out.append(describe("kiosk payment", p));
            }
            for (Store.PaymentRequest p : c.cashRegisterPayments.values()) {
                out.append(describe("cash register payment", p));
            }
            return out.length() == 0 ? "no payment requests\n" : out.toString();
        }
    }

    private static String describe(String kind, Store.PaymentRequest p) {
        return kind + " " + p.id + " to device " + p.deviceId + ": " + p.state
            + (p.receiptId != null ? " receipt " + p.receiptId : "")
            + (p.errorMessage != null && !p.errorMessage.isEmpty() ? " error \"" + p.errorMessage + "\"" : "") + "\n";
    }
}
