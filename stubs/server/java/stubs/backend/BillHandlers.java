// Stand-in of the app's backend: bills (open tabs) and the kitchen orders made from bills and receipts.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stubs.backend.StubBackend.ApiError;
import stubs.backend.StubBackend.Call;

final class BillHandlers {

    private BillHandlers() {
    }

    static void register(StubBackend b) {
        b.route("/bill/get-bills", true, c -> {
            JsonArray bills = new JsonArray();
            c.company().bills.values().stream().filter(bill -> !bill.paid)
                .forEach(bill -> bills.add(billJson(c.company(), bill, false)));
            return Json.obj("bills", bills);
        });
        b.route("/bill/get-bill", true, c -> billJson(c.company(), bill(c, Json.str(c.body, "billId")), true));
        b.route("/bill/create-bill", true, c -> {
            Store.Company company = c.company();
            Store.Bill bill = newBill(company, c, Json.str(c.body, "name"), Json.str(c.body, "namePrefix"),
                Json.integer(c.body, "keepNumber"));
            bill.type = Json.str(c.body, "billType", "temporary");
            bill.customerId = Json.str(c.body, "customerId");
            bill.items = copyItems(company, Json.arr(c.body, "items"));
            JsonObject answer = Json.obj("billId", bill.id, "billName", bill.name, "billNum", bill.num);
            if (Json.bool(c.body, "createOrders", false)) {
                answer.add("orders", createOrders(b, company, c, bill, bill.items, Json.bool(c.body, "separateOrders", false), null));
            }
            changed(b, c, bill);
            return answer;
        });
        b.route("/bill/create-paid-bill", true, c -> {
            Store.Company company = c.company();
            Store.Bill bill = newBill(company, c, null, null, Json.integer(c.body, "billNumber"));
            bill.paid = true;
            bill.receiptId = Json.str(c.body, "receiptId");
            bill.customerId = Json.str(c.body, "customerId");
            bill.items = copyItems(company, Json.arr(c.body, "items"));
            Store.Receipt receipt = company.receipts.get(bill.receiptId);
            if (receipt != null) {
                Json.put(receipt.data, "billId", bill.id);
                Json.put(receipt.data, "billName", bill.name);
                Json.put(receipt.data, "billNum", bill.num);
            }
            JsonArray orders = createOrders(b, company, c, bill, bill.items, Json.bool(c.body, "separateOrders", false),
                bill.receiptId);
            changed(b, c, bill);
            return Json.obj("billId", bill.id, "billName", bill.name, "billNum", bill.num, "orders", orders);
        });
        b.route("/bill/add-to-bill", true, c -> {
            Store.Company company = c.company();
            Store.Bill bill = bill(c, Json.str(c.body, "billId"));
            List<JsonObject> added = copyItems(company, Json.arr(c.body, "items"));
            bill.items.addAll(added);
            if (Json.has(c.body, "customerId")) {
                bill.customerId = Json.str(c.body, "customerId");
            }
            JsonObject answer = new JsonObject();
            if (Json.bool(c.body, "createOrders", false)) {
                answer.add("orders", createOrders(b, company, c, bill, added, Json.bool(c.body, "separateOrders", false), null));
            }
            changed(b, c, bill);
            return answer;
        });
        b.route("/bill/update-bill", true, c -> {
            Store.Company company = c.company();
            Store.Bill bill = bill(c, Json.str(c.body, "billId"));
            checkTimestamp(c, bill);
            List<JsonObject> items = copyItems(company, Json.arr(c.body, "items"));
            JsonObject answer = new JsonObject();
            if (Json.bool(c.body, "createOrders", false)) {
                answer.add("orders", createOrders(b, company, c, bill, increases(bill.items, items),
                    Json.bool(c.body, "separateOrders", false), null));
            }
            bill.items = items;
            if (items.isEmpty() && "temporary".equals(bill.type)) {
                company.bills.remove(bill.id);
            }
            changed(b, c, bill);
            return answer;
        });
        b.route("/bill/move-bill", true, c -> {
            Store.Company company = c.company();
            Store.Bill source = bill(c, Json.str(c.body, "billId"));
            checkTimestamp(c, source);
            String destinationId = Json.str(c.body, "destinationBillId");
            Store.Bill destination = destinationId != null ? bill(c, destinationId)
                : newBill(company, c, null, Json.str(c.body, "namePrefix"), null);
            source.items = copyItems(company, Json.arr(c.body.getAsJsonObject("source"), "items"));
            destination.items.addAll(copyItems(company, Json.arr(c.body.getAsJsonObject("destination"), "items")));
            if (source.items.isEmpty() && "temporary".equals(source.type)) {
                company.bills.remove(source.id);
            }
            changed(b, c, source);
            changed(b, c, destination);
            return Json.obj("billId", destination.id, "billName", destination.name);
        });
        b.route("/bill/rename-bill", true, c -> {
            Store.Bill bill = bill(c, Json.str(c.body, "billId"));
            bill.name = Json.str(c.body, "name", bill.name);
            changed(b, c, bill, false);
            return new JsonObject();
        });
        b.route("/bill/change-bill-num", true, c -> {
            Store.Bill bill = bill(c, Json.str(c.body, "billId"));
            bill.num = Json.integer(c.body, "billNum") != null ? Json.integer(c.body, "billNum") : bill.num;
            bill.name = Json.str(c.body, "billName", bill.name);
            changed(b, c, bill, false);
            return new JsonObject();
        });
        b.route("/bill/change-bill-color", true, c -> {
            Store.Bill bill = bill(c, Json.str(c.body, "billId"));
            bill.color = Json.integer(c.body, "color");
            changed(b, c, bill, false);
            return new JsonObject();
        });
        b.route("/bill/change-bill-customer", true, c -> {
            Store.Bill bill = bill(c, Json.str(c.body, "billId"));
            bill.customerId = Json.str(c.body, "customerId");
            changed(b, c, bill, false);
            return new JsonObject();
        });
        b.route("/bill/remove-bill", true, c -> {
            Store.Bill bill = bill(c, Json.str(c.body, "billId"));
            c.company().bills.remove(bill.id);
            changed(b, c, bill);
            return new JsonObject();
        });
        b.route("/order/get-orders", true, BillHandlers::getOrders);
        b.route("/order/get-orders-for-bill", true, c -> {
            String billId = Json.str(c.body, "billId");
            return Json.obj("timestamp", System.currentTimeMillis(), "orders", orders(c.company(),
                o -> billId != null && billId.equals(Json.str(o.data, "billId"))));
        });
        b.route("/order/get-orders-for-receipt", true, BillHandlers::ordersForReceipt);
        b.route("/order/set-order-state", true, c -> setStates(b, c, Json.strings(List.of(Json.str(c.body, "orderId", "")))));
        b.route("/order/set-order-states", true, c -> setStates(b, c, Json.arr(c.body, "orderIds")));
        b.route("/order/delete-all-orders", true, c -> {
            c.company().orders.clear();
            b.push(c.company().id, null, Json.obj("type", "orderUpdate", "deviceId", c.deviceId()));
            return new JsonObject();
        });
    }

    private static Store.Bill bill(Call c, String billId) {
        Store.Bill bill = billId != null ? c.company().bills.get(billId) : null;
        if (bill == null) {
            throw new ApiError(400, "The bill does not exist any more");
        }
        return bill;
    }

    /** A device that loaded the bill before another device changed its items must reload it first. */
    private static void checkTimestamp(Call c, Store.Bill bill) {
        if (Json.lng(c.body, "timestamp", bill.itemsTimestamp) < bill.itemsTimestamp) {
            throw new ApiError(400, "The bill was changed on another device, open it again");
        }
    }

    private static void changed(StubBackend b, Call c, Store.Bill bill) {
        changed(b, c, bill, true);
    }

    /** Every change moves the bill's timestamp (devices then reload it); only item changes move itemsTimestamp. */
    private static void changed(StubBackend b, Call c, Store.Bill bill, boolean items) {
        long now = Math.max(System.currentTimeMillis(), bill.timestamp + 1);
        bill.timestamp = now;
        if (items) {
            bill.itemsTimestamp = now;
        }
        b.push(c.company().id, null, Json.obj("type", "billChange", "deviceId", c.deviceId(), "billId", bill.id));
    }

    static Store.Bill newBill(Store.Company company, Call c, String name, String prefix, Integer keepNumber) {
        Store.Bill bill = new Store.Bill(Store.newId());
        if (keepNumber != null) {
            bill.num = keepNumber;
            company.billCounter = Math.max(company.billCounter, keepNumber);
        } else {
            bill.num = ++company.billCounter;
        }
        bill.name = name != null && !name.isBlank() ? name : (prefix != null ? prefix + " " : "") + bill.num;
        bill.userName = c.userName();
        bill.timestamp = System.currentTimeMillis();
        company.bills.put(bill.id, bill);
        return bill;
    }

    /** Bill lines as get-bill answers them: the type under receiptItemTypeV2, code and colour from the item. */
    static List<JsonObject> copyItems(Store.Company company, JsonArray lines) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject().deepCopy();
            JsonObject item = company.items.get(Json.str(line, "itemId"));
            if (!Json.has(line, "color") && item != null) {
                line.addProperty("color", item.get("mcolor").getAsInt());
            }
            if (!Json.has(line, "code") && item != null) {
                line.addProperty("code", item.get("mcode").getAsInt());
            }
            line.addProperty("receiptItemTypeV2", Json.str(line, "receiptItemType", "selected"));
            if (!Json.has(line, "text")) {
                line.addProperty("text", "");
            }
            items.add(line);
        }
        return items;
    }

    private static JsonObject billJson(Store.Company company, Store.Bill bill, boolean withItems) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject line : bill.items) {
            total = total.add(Json.dec(line, "priceToPay", BigDecimal.ZERO));
        }
        JsonObject customer = bill.customerId != null ? company.customers.get(bill.customerId) : null;
        JsonObject o = Json.obj("billId", bill.id, "name", bill.name, "userName", bill.userName, "total", total,
            "timestamp", bill.timestamp, "billType", bill.type, "billNum", bill.num, "color", bill.color,
            "customerId", customer != null ? bill.customerId : null, "customerName", customer != null ? Json.str(customer, "name") : null);
        if (withItems) {
            JsonArray items = new JsonArray();
            bill.items.forEach(items::add);
            o.add("items", items);
        }
        return o;
    }

    /** Lines whose quantity grew (or that are new) between the old and new item lists, with the increase as count. */
    private static List<JsonObject> increases(List<JsonObject> before, List<JsonObject> after) {
        Map<String, BigDecimal> old = new HashMap<>();
        for (JsonObject line : before) {
            old.put(Json.str(line, "receiptItemId"), Json.dec(line, "itemCount", BigDecimal.ONE));
        }
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject line : after) {
            BigDecimal diff = Json.dec(line, "itemCount", BigDecimal.ONE)
                .subtract(old.getOrDefault(Json.str(line, "receiptItemId"), BigDecimal.ZERO));
            if (diff.signum() > 0) {
                JsonObject copy = line.deepCopy();
                copy.addProperty("itemCount", diff.toPlainString());
                result.add(copy);
            }
        }
        return result;
    }

    /** One order per sold line (per piece with separateOrders); modifier lines become the order's modifiers. */
    static JsonArray createOrders(StubBackend b, Store.Company company, Call c, Store.Bill bill, List<JsonObject> lines,
        boolean separate, String receiptId) {
        JsonArray created = new JsonArray();
        JsonObject customer = bill.customerId != null ? company.customers.get(bill.customerId) : null;
        long now = System.currentTimeMillis();
        for (JsonObject line : lines) {
            String type = Json.str(line, "receiptItemType", "selected");
            if (type.equals("modifier") || type.equals("discount")) {
                continue;
            }
            JsonArray modifiers = new JsonArray();
            for (JsonObject other : lines) {
                if ("modifier".equals(Json.str(other, "receiptItemType"))
                    && Json.str(line, "receiptItemId").equals(Json.str(other, "parentReceiptItemId"))) {
                    modifiers.add(Json.obj("color", Json.integer(other, "color") != null ? Json.integer(other, "color") : 0,
                        "name", Json.str(other, "text", "")));
                }
            }
            BigDecimal count = Json.dec(line, "itemCount", BigDecimal.ONE);
            int pieces = separate && count.signum() > 0 && count.stripTrailingZeros().scale() <= 0 ? count.intValue() : 1;
            for (int i = 0; i < pieces; i++) {
                JsonObject order = Json.obj("orderId", Store.newId(), "orderNum", ++company.orderCounter,
                    "billName", bill.name, "text", Json.str(line, "text", ""),
                    "quantity", pieces > 1 ? "1" : count.toPlainString(),
                    "time", LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm")), "createUserName", c.userName(),
                    "timestamp", now, "modifiedTimestamp", now, "orderState", "created", "mcolor", Json.integer(line, "color"),
                    "billNum", bill.num, "billType", bill.type, "note", Json.str(line, "note"), "modifiers", modifiers,
                    "customerName", customer != null ? Json.str(customer, "name") : null, "itemId", Json.str(line, "itemId"),
                    "billId", bill.id);
                company.orders.put(Json.str(order, "orderId"), new Store.Order(order, receiptId));
                created.add(order);
            }
        }
        if (created.size() > 0) {
            b.push(company.id, null, Json.obj("type", "orderCreate", "deviceId", c.deviceId()));
        }
        return created;
    }

    static JsonArray orders(Store.Company company, Predicate<Store.Order> filter) {
        return withDeleted(company, filter.and(o -> !"deleted".equals(Json.str(o.data, "orderState"))));
    }

    /** A receipt's orders come back with the handed-over (deleted) ones, which the pick-up screen lists as done. */
    static JsonArray withDeleted(Store.Company company, Predicate<Store.Order> filter) {
        JsonArray list = new JsonArray();
        company.orders.values().stream().filter(filter).forEach(o -> list.add(o.data));
        return list;
    }

    private static boolean colorMatches(JsonObject body, Store.Order o) {
        if (!Json.has(body, "colorFilter")) {
            return true;
        }
        Integer color = Json.integer(o.data, "mcolor");
        for (JsonElement e : body.getAsJsonArray("colorFilter")) {
            if (color != null && e.getAsInt() == color) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject getOrders(Call c) {
        Integer secondsBack = Json.integer(c.body, "secondsBack");
        long since = secondsBack != null ? System.currentTimeMillis() - secondsBack * 1000L : 0;
        List<Store.Order> list = new ArrayList<>(c.company().orders.values());
        list.removeIf(o -> o.data.get("timestamp").getAsLong() < since || !colorMatches(c.body, o));
        Comparator<Store.Order> byTime = Comparator.comparingLong(o -> o.data.get("timestamp").getAsLong());
        list.sort(Json.bool(c.body, "orderDesc", false) ? byTime.reversed() : byTime);
        JsonArray created = new JsonArray();
        JsonArray finished = new JsonArray();
        for (Store.Order o : list) {
            String state = Json.str(o.data, "orderState");
            if ("created".equals(state) && Json.bool(c.body, "getCreated", true)) {
                created.add(o.data);
            } else if ("finished".equals(state) && Json.bool(c.body, "getFinished", true)) {
                finished.add(o.data);
            }
        }
        return Json.obj("timestamp", System.currentTimeMillis(), "ordersCreated", created, "ordersFinished", finished);
    }

    /** Orders of the bill a scanned receipt (or bill) id belongs to: matching this station's colours, and the rest. */
    private static JsonObject ordersForReceipt(Call c) {
        String id = Json.str(c.body, "id");
        Store.Company company = c.company();
        Store.Receipt receipt = id != null ? company.receipts.get(id) : null;
        String billId = receipt != null && Json.has(receipt.data, "billId") ? Json.str(receipt.data, "billId") : id;
        Predicate<Store.Order> ofBill = o -> id != null
            && (id.equals(o.receiptId) || (billId != null && billId.equals(Json.str(o.data, "billId"))));
        return Json.obj("timestamp", System.currentTimeMillis(),
            "orders", withDeleted(company, o -> ofBill.test(o) && colorMatches(c.body, o)),
            "otherStationOrders", withDeleted(company, o -> ofBill.test(o) && !colorMatches(c.body, o)));
    }

    private static JsonObject setStates(StubBackend b, Call c, JsonArray ids) {
        String state = Json.str(c.body, "orderState");
        for (JsonElement e : ids) {
            Store.Order order = c.company().orders.get(e.getAsString());
            if (order == null) {
                throw new ApiError(400, "Unknown order");
            }
            order.data.addProperty("orderState", state);
            order.data.addProperty("modifiedTimestamp", System.currentTimeMillis());
        }
        b.push(c.company().id, null, Json.obj("type", "orderUpdate", "deviceId", c.deviceId()));
        return new JsonObject();
    }
}
