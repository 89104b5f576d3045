// Stand-in of the app's backend: taxes, items, stock and customers (subjects).
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;

import stubs.backend.StubBackend.ApiError;
import stubs.backend.StubBackend.Call;

final class CatalogHandlers {

    private CatalogHandlers() {
    }

    static void register(StubBackend b) {
        b.route("/tax/get-taxes", true, CatalogHandlers::taxes);
        b.route("/tax/create-tax", true, c -> {
            String id = Store.addTax(c.company(), Store.newId(), Json.str(c.body, "taxType", "INCLUDED_IN_PRICE"),
                Json.str(c.body, "percent"), Json.str(c.body, "name", ""));
            c.company().taxes.get(id).add("relatedTaxes", Json.arr(c.body, "relatedTaxes"));
            b.companyChanged(c.company());
            return new JsonObject();
        });
        b.route("/tax/edit-tax", true, c -> {
            JsonObject tax = tax(c);
            Json.put(tax, "percent", Json.str(c.body, "percent"));
            tax.add("relatedTaxes", Json.arr(c.body, "relatedTaxes"));
            b.companyChanged(c.company());
            return new JsonObject();
        });
        b.route("/tax/delete-tax", true, c -> {
            JsonObject tax = tax(c);
            for (JsonObject item : c.company().items.values()) {
                if (Json.str(tax, "taxId").equals(Json.str(item, "taxId"))) {
                    throw new ApiError(400, "The tax is used by item " + Json.str(item, "text"));
                }
            }
            tax.addProperty("deleted", true);
            b.companyChanged(c.company());
            return new JsonObject();
        });
        b.route("/item/get-items", true, CatalogHandlers::items);
        b.route("/item/add-item", true, c -> saveItem(b, c, null));
        b.route("/item/edit-item", true, c -> saveItem(b, c, item(c)));
        b.route("/item/delete-item", true, c -> {
            c.company().items.remove(Json.str(item(c), "itemId"));
            b.companyChanged(c.company());
            return new JsonObject();
        });
        b.route("/stock/get-actual-stock-data-for-inventory", true, CatalogHandlers::inventory);
        b.route("/stock/get-actual-stock-data-selector", true, CatalogHandlers::stockStatus);
        b.route("/stock/add-stock-records", true, CatalogHandlers::addStockRecords);
        b.route("/subject/get-customers-suggestion", true, CatalogHandlers::suggestions);
        b.route("/subject/get-customer-by-custom-id", true, c -> {
            JsonObject found = byCustomId(c.company(), Json.str(c.body, "customId"));
            JsonObject answer = new JsonObject();
            answer.add("customer", found != null ? found.deepCopy() : com.google.gson.JsonNull.INSTANCE);
            return answer;
        });
        b.route("/subject/add-subject", true, c -> {
            JsonObject customer = Json.obj("subjectId", Store.newId(), "type", Json.str(c.body, "type", "customer"));
            customer.addProperty("loyaltyPoints", BigDecimal.ZERO);
            fillCustomer(c, customer);
            c.company().customers.put(Json.str(customer, "subjectId"), customer);
            return Json.obj("subjectId", Json.str(customer, "subjectId"));
        });
        b.route("/subject/edit-subject", true, c -> {
            fillCustomer(c, customer(c.company(), Json.str(c.body, "subjectId")));
            return new JsonObject();
        });
        b.route("/subject/get-customer", true, c -> customer(c.company(), Json.str(c.body, "subjectId")).deepCopy());
    }

    private static JsonObject taxes(Call c) {
        boolean deleted = Json.bool(c.body, "deleted", false);
        JsonArray list = new JsonArray();
        for (JsonObject tax : c.company().taxes.values()) {
            if (deleted || !tax.get("deleted").getAsBoolean()) {
                list.add(tax);
            }
        }
        return Json.obj("taxes", list);
    }

    private static JsonObject tax(Call c) {
        JsonObject tax = c.company().taxes.get(Json.str(c.body, "taxId"));
        if (tax == null) {
            throw new ApiError(400, "Unknown tax");
        }
        return tax;
    }

    private static JsonObject item(Call c) {
        JsonObject item = c.company().items.get(Json.str(c.body, "itemId"));
        if (item == null) {
            throw new ApiError(400, "Unknown item");
        }
        return item;
    }

    private static boolean matches(String query, String... texts) {
        if (query == null || query.isBlank()) {
            return true;
        }
        String q = query.trim().toLowerCase(Locale.ROOT);
        for (String t : texts) {
            if (t != null && t.toLowerCase(Locale.ROOT).contains(q)) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject items(Call c) {
        String query = Json.str(c.body, "query");
        JsonArray list = new JsonArray();
        for (JsonObject item : c.company().items.values()) {
            if (matches(query, Json.str(item, "text"), Json.str(item, "sku"), Json.str(item, "mcode"))) {
                list.add(item);
            }
        }
        return Json.obj("items", list);
    }

    private static JsonObject saveItem(StubBackend b, Call c, JsonObject existing) {
        Store.Company company = c.company();
        String text = Json.str(c.body, "text", "").trim();
        int code = Json.integer(c.body, "mcode") != null ? Json.integer(c.body, "mcode") : 0;
        if (text.isEmpty()) {
            throw new ApiError(400, "The item needs a name");
        }
        String taxId = Json.str(c.body, "taxId");
        if (taxId != null && !company.taxes.containsKey(taxId)) {
            throw new ApiError(400, "Unknown tax");
        }
        for (JsonObject other : company.items.values()) {
            if (other != existing && code > 0 && code == other.get("mcode").getAsInt()) {
                throw new ApiError(400, "Code " + code + " is already used by " + Json.str(other, "text"));
            }
        }
        JsonObject item = existing;
        if (item == null) {
            item = Json.obj("itemId", Store.newId(), "modifiers", new JsonArray(), "barcodes", new JsonArray(),
                "onSale", true, "stockType", "simple", "secondaryCategories", new JsonArray());
            company.items.put(Json.str(item, "itemId"), item);
        }
        Json.put(item, "mcode", code);
        Json.put(item, "text", text);
        Json.put(item, "taxId", taxId);
        Json.put(item, "price", Json.str(c.body, "price"));
        Json.put(item, "mcolor", Json.integer(c.body, "mcolor") != null ? Json.integer(c.body, "mcolor") : 0);
        String sku = Json.str(c.body, "sku");
        Json.put(item, "sku", sku == null || sku.isBlank() ? null : sku.trim());
        Json.put(item, "categoryId", Json.str(c.body, "categoryId"));
        if (Json.has(item, "sku")) {
            company.stock.putIfAbsent(Json.str(item, "sku"), BigDecimal.ZERO);
        }
        b.companyChanged(company);
        return new JsonObject();
    }

    private static String unitCode(JsonObject item) {
        return Json.str(item, "unitCode", "pcs");
    }

    private static JsonObject inventory(Call c) {
        Store.Company company = c.company();
        JsonArray list = new JsonArray();
        for (JsonObject item : company.items.values()) {
            String sku = Json.str(item, "sku");
            if (sku == null) {
                continue;
            }
            list.add(Json.obj("sku", sku, "itemText", Json.str(item, "text"), "color", item.get("mcolor").getAsInt(),
                "quantity", company.stock.getOrDefault(sku, BigDecimal.ZERO), "unit", "ks", "itemType", "sale",
                "purchasePrice", Json.str(item, "purchasePrice", "0"), "unitCode", unitCode(item),
                "onSale", Json.bool(item, "onSale", true), "barcodes", Json.arr(item, "barcodes")));
        }
        for (Map.Entry<String, String> stockItem : company.stockItems.entrySet()) {
            list.add(Json.obj("sku", stockItem.getKey(), "itemText", stockItem.getValue(), "color", 0,
                "quantity", company.stock.getOrDefault(stockItem.getKey(), BigDecimal.ZERO), "unit", "ks", "itemType", "stock",
                "purchasePrice", "0", "unitCode", "pcs", "onSale", true, "barcodes", new JsonArray()));
        }
        return Json.obj("stockData", list);
    }

    private static JsonObject stockStatus(Call c) {
        Store.Company company = c.company();
        String categoryId = Json.str(c.body, "categoryId");
        String query = Json.str(c.body, "query");
        JsonArray list = new JsonArray();
        for (JsonObject item : company.items.values()) {
            String sku = Json.str(item, "sku");
            boolean inCategory = categoryId == null || categoryId.equals(Json.str(item, "categoryId"));
            if (sku == null || !inCategory || !matches(query, Json.str(item, "text"), sku)) {
                continue;
            }
            BigDecimal quantity = company.stock.getOrDefault(sku, BigDecimal.ZERO);
            // The app shows the quantity as it comes: "6", not "6.0" after a sale of "1.0".
            list.add(Json.obj("itemId", Json.str(item, "itemId"), "sku", sku,
                "quantity", quantity.signum() == 0 ? BigDecimal.ZERO : quantity.stripTrailingZeros(), "unit", "ks",
                "lowQuantity", quantity.signum() <= 0));
        }
        return Json.obj("list", list);
    }

    private static JsonObject addStockRecords(Call c) {
        Store.Company company = c.company();
        for (JsonElement e : Json.arr(c.body, "dataList")) {
            JsonObject record = e.getAsJsonObject();
            String sku = Json.str(record, "sku");
            company.stock.merge(sku, Json.dec(record, "quantity", BigDecimal.ZERO), BigDecimal::add);
            JsonObject item = company.itemBySku(sku);
            if (item != null && Json.dec(record, "price") != null && Json.dec(record, "price").signum() > 0) {
                item.addProperty("purchasePrice", Json.dec(record, "price").toPlainString());
            }
        }
        for (JsonElement e : Json.arr(c.body, "stockMixList")) {
            JsonObject record = e.getAsJsonObject();
            JsonObject item = company.items.get(Json.str(record, "itemId"));
            if (item != null && Json.has(item, "sku")) {
                company.stock.merge(Json.str(item, "sku"), Json.dec(record, "quantity", BigDecimal.ZERO), BigDecimal::add);
            }
        }
        company.stockRecords.add(Json.obj("user", c.userName(), "note", Json.str(c.body, "note"),
            "dateTime", Json.str(c.body, "dateTime"), "dataList", Json.arr(c.body, "dataList"),
            "stockMixList", Json.arr(c.body, "stockMixList")));
        return new JsonObject();
    }

    /** Sale (sign 1) or its reversal (sign -1) of a receipt: lowers the stock of its items that have an SKU. */
    static void applySale(Store.Company company, JsonObject receipt, int sign) {
        for (JsonElement e : Json.arr(receipt, "items")) {
            JsonObject line = e.getAsJsonObject();
            JsonObject item = company.items.get(Json.str(line, "itemId"));
            if (item != null && Json.has(item, "sku")) {
                BigDecimal count = Json.dec(line, "itemCount", BigDecimal.ONE);
                company.stock.merge(Json.str(item, "sku"), count.negate().multiply(BigDecimal.valueOf(sign)), BigDecimal::add);
            }
        }
    }

    private static JsonObject suggestions(Call c) {
        String query = Json.str(c.body, "query");
        JsonArray list = new JsonArray();
        for (JsonObject customer : c.company().customers.values()) {
            if (matches(query, Json.str(customer, "name"), Json.str(customer, "email"), Json.str(customer, "phone"),
                Json.str(customer, "customId"))) {
                list.add(customer);
            }
        }
        return Json.obj("subjects", list);
    }

    static JsonObject customer(Store.Company company, String id) {
        JsonObject customer = id != null ? company.customers.get(id) : null;
        if (customer == null) {
            throw new ApiError(400, "Unknown customer");
        }
        return customer;
    }

    private static JsonObject byCustomId(Store.Company company, String customId) {
        for (JsonObject customer : company.customers.values()) {
            if (customId != null && customId.equals(Json.str(customer, "customId"))) {
                return customer;
            }
        }
        return null;
    }

    private static void fillCustomer(Call c, JsonObject customer) {
        String name = Json.str(c.body, "name", Json.str(customer, "name", "")).trim();
        if (name.isEmpty()) {
            throw new ApiError(400, "The customer needs a name");
        }
        String customId = Json.str(c.body, "customId");
        JsonObject same = byCustomId(c.company(), customId);
        if (same != null && same != customer) {
            throw new ApiError(400, "The customer id " + customId + " is already used by " + Json.str(same, "name"));
        }
        Json.put(customer, "name", name);
        for (String key : new String[] {"email", "phone", "customId", "note"}) {
            Json.put(customer, key, Json.str(c.body, key));
        }
    }
}
