// Stand-in of the app's backend: the in-memory state (companies, users, devices, catalogue, sales) and the start data.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Whole state of the stand-in. Every access goes through StubBackend while holding this object's lock. */
public final class Store {

    public static final String COMPANY_ID = "5a1e0000-0000-4000-8000-000000000001";
    public static final String ADMIN_USER_ID = "5a1e0000-0000-4000-8000-000000000002";
    public static final String ADMIN_NAME = "demo";
    public static final String ADMIN_PASSWORD = "demo1234";
    public static final String ADMIN_EMAIL = "demo@shop.example";
    public static final String CASHIER_NAME = "kasa";
    public static final String CASHIER_PASSWORD = "kasa1234";
    public static final String SK_COMPANY_ID = "5a1e0000-0000-4000-8000-000000000011";
    public static final String DE_COMPANY_ID = "5a1e0000-0000-4000-8000-000000000021";
    public static final String EET_COMPANY_ID = "5a1e0000-0000-4000-8000-000000000031";
    public static final String SE_COMPANY_ID = "5a1e0000-0000-4000-8000-000000000041";

    static final String[] ALL_RIGHTS = {"cashRegisterSettings", "companySettings", "salesItem", "deleteReceipt",
        "createNegativeReceipt", "updateBill", "addDiscount", "shiftSales", "allSales", "exportSales", "allReceipts",
        "orders", "stock", "createCustomer", "updateCustomer", "updateReceipt"};

    public static final class User {
        public final String id;
        public String name;
        public String password;
        public String email;
        public boolean emailConfirmed;
        public String role = "admin";
        public boolean allowedForDevice = true;
        public String gaAppInstanceId;

        User(String id, String name, String password, String email) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.email = email;
        }
    }

    public static final class Device {
        public final String id;
        public String name;
        public String mode = "cashRegister";
        public String androidId;
        public String appVersion;
        public String edition;
        public String userId;
        public JsonObject settings = new JsonObject();
        public JsonObject printer = new JsonObject();
        public long syncedTimestamp;
        public boolean disabled;

        Device(String id) {
            this.id = id;
        }
    }

    /** One API key: a user's login key, a device key or a short-lived office key. */
    public static final class Session {
        public final String apiKey;
        public final Company company;
        public final User user;
        public final Device device;

        Session(String apiKey, Company company, User user, Device device) {
            this.apiKey = apiKey;
            this.company = company;
            this.user = user;
            this.device = device;
        }
    }

    public static final class Receipt {
        public final JsonObject data;
        public String deviceId;
        public String userName;
        public long serverTimestamp;
        public String fiscalStatus = "none";
        public String fiscalCode;
        public String fiscalMessage;
        public String serverComputedData;

        Receipt(JsonObject data) {
            this.data = data;
        }
    }

    public static final class Bill {
        public final String id;
        public String name;
        public int num;
        public String type = "temporary";
        public Integer color;
        public String customerId;
        public String userName;
        public long timestamp;
        public long itemsTimestamp;
        public List<JsonObject> items = new ArrayList<>();
        public boolean paid;
        public String receiptId;

        Bill(String id) {
            this.id = id;
        }
    }

    public static final class Order {
        public final JsonObject data;
        public final String receiptId;

        Order(JsonObject data, String receiptId) {
            this.data = data;
            this.receiptId = receiptId;
        }
    }

    public static final class PaymentRequest {
        public final String id;
        public final String deviceId;
        public final JsonObject content;
        public String state;
        public String receiptId;
        public String billId;
        public String errorMessage;

        PaymentRequest(String id, String deviceId, JsonObject content, String state) {
            this.id = id;
            this.deviceId = deviceId;
            this.content = content;
            this.state = state;
        }
    }

    public static final class Mail {
        public final String to;
        public final String subject;
        public final String text;

        Mail(String to, String subject, String text) {
            this.to = to;
            this.subject = subject;
            this.text = text;
        }

        @Override
        public String toString() {
            return to + ": " + subject;
        }
    }

    public static final class Company {
        public final String id;
        public String locale = "cs-CZ";
        public String currency = "CZK";
        public String timeZone = "Europe/Prague";
        public String seller = "";
        public String header = "";
        public String footer = "";
        public String taxNumber;
        public String companyNumber;
        public String bankAccount;
        public String receiptTemplate;
        public String premiumType = "none";
        public String subscriptionType = "premium";
        public LocalDateTime premiumValidTo;
        public boolean premiumAutoRenew;
        public String fiscalMode = "none";
        public Integer eetPremiseId;
        public long syncTimeStamp = System.currentTimeMillis();
        public String logoId;
        public byte[] logo;
        public String remoteOrderState = "open";
        public boolean regRequired;
        /** Premium offer shown as a banner on the calculator while the company has no premium (null: none). */
        public String bannerPremiumText;
        public final Map<String, User> users = new LinkedHashMap<>();
        public final Map<String, Device> devices = new LinkedHashMap<>();
        public final Map<String, JsonObject> categories = new LinkedHashMap<>();
        public final Map<String, JsonObject> items = new LinkedHashMap<>();
        public final Map<String, JsonObject> taxes = new LinkedHashMap<>();
        public final Map<String, Receipt> receipts = new LinkedHashMap<>();
        public final Map<String, Bill> bills = new LinkedHashMap<>();
        public final Map<String, Order> orders = new LinkedHashMap<>();
        public final Map<String, JsonObject> customers = new LinkedHashMap<>();
        public final Map<String, BigDecimal> stock = new LinkedHashMap<>();
        /** Stock items kept in stock but not sold (recipe ingredients): SKU to name. */
        public final Map<String, String> stockItems = new LinkedHashMap<>();
        public final List<JsonObject> stockRecords = new ArrayList<>();
        public final List<JsonObject> cashRecords = new ArrayList<>();
        public final List<JsonObject> cardTransactions = new ArrayList<>();
        public final List<JsonObject> reports = new ArrayList<>();
        /** Other currencies taken in cash: {"currency": "EUR", "rate": "25"} (the office sets them). */
        public final JsonArray cashExchangeRates = new JsonArray();
        public final Map<String, PaymentRequest> kioskPayments = new LinkedHashMap<>();
        public final Map<String, PaymentRequest> cashRegisterPayments = new LinkedHashMap<>();
        public int billCounter;
        public int orderCounter;

        Company(String id) {
            this.id = id;
        }

        /** Marks a change of company data; devices see it through ping's syncRequired and a companyRefresh push. */
        void touch() {
            syncTimeStamp = Math.max(System.currentTimeMillis(), syncTimeStamp + 1);
        }

        User userByName(String name) {
            for (User u : users.values()) {
                if (u.name != null && u.name.equalsIgnoreCase(name)) {
                    return u;
                }
            }
            return null;
        }

        JsonObject itemBySku(String sku) {
            for (JsonObject item : items.values()) {
                if (sku != null && sku.equals(Json.str(item, "sku"))) {
                    return item;
                }
            }
            return null;
        }
    }

    public final Map<String, Company> companies = new LinkedHashMap<>();
    public final Map<String, Session> sessions = new LinkedHashMap<>();
    public final List<Mail> mails = new ArrayList<>();
    public final List<JsonObject> errorLog = new ArrayList<>();
    /** Client events the devices sent (/event/send-event bodies: eventType, data), oldest first. */
    public final List<JsonObject> events = new ArrayList<>();
    /** App version code that ping recommends (the app offers an update above its own, 500). */
    public int recommendedVersion;

    Store() {
        seed();
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    static String newKey() {
        return UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
    }

    Session newSession(Company company, User user, Device device) {
        Session s = new Session(newKey(), company, user, device);
        sessions.put(s.apiKey, s);
        return s;
    }

    Company companyOf(String companyId) {
        return companyId == null ? null : companies.get(companyId);
    }

    Company newCompany(String id) {
        Company c = new Company(id);
        companies.put(id, c);
        return c;
    }

    /** The companies, users, taxes and catalogues of README-start-data.txt; none of them has premium. */
    private void seed() {
        Company c = company(COMPANY_ID, "Demo Bistro s.r.o.", "cs-CZ", "CZK", "Europe/Prague", "Získejte Premium");
        c.header = "Demo Bistro\nNa Příkopě 1, Praha";
        c.footer = "Děkujeme za návštěvu";
        c.taxNumber = "CZ12345678";
        c.companyNumber = "12345678";
        c.bankAccount = "19-2000145399/0800";
        c.receiptTemplate = "[center_large]{title}\n[n]{header}\n[n]{date_time} {number}\n[n]{items}\n"
            + "[b]Celkem:{                         total}\n[n]{taxes}\n[n]{payment_type_details}\n[n]{footer}";
        user(c, ADMIN_USER_ID, ADMIN_NAME, ADMIN_PASSWORD, ADMIN_EMAIL, "admin");
        user(c, "5a1e0000-0000-4000-8000-000000000003", CASHIER_NAME, CASHIER_PASSWORD, "kasa@shop.example", "user")
            .emailConfirmed = false;
        c.cashExchangeRates.add(Json.obj("currency", "EUR", "rate", "25"));
        String vat21 = addTax(c, "5a1e0000-0000-4000-8001-000000000021", "INCLUDED_IN_PRICE", "0.21", "DPH 21 %");
        String vat12 = addTax(c, "5a1e0000-0000-4000-8001-000000000012", "INCLUDED_IN_PRICE", "0.12", "DPH 12 %");
        addTax(c, "5a1e0000-0000-4000-8001-000000000000", "NO_TAX", null, "Bez DPH");
        String drinks = addCategory(c, "5a1e0000-0000-4000-8002-000000000001", "Nápoje", 2, 1);
        String food = addCategory(c, "5a1e0000-0000-4000-8002-000000000002", "Jídlo", 4, 2);
        String desserts = addCategory(c, "5a1e0000-0000-4000-8002-000000000003", "Dezerty", 6, 3);
        JsonObject espresso = addItem(c, "5a1e0000-0000-4000-8003-000000000001", 1, "Espresso", "45", vat12, 2, "8590001000011", drinks);
        JsonObject cappuccino = addItem(c, "5a1e0000-0000-4000-8003-000000000002", 2, "Cappuccino", "59", vat12, 2, "8590001000028", drinks);
        addItem(c, "5a1e0000-0000-4000-8003-000000000003", 3, "Limonáda 0,4 l", "49", vat21, 3, "8590001000035", drinks);
        addItem(c, "5a1e0000-0000-4000-8003-000000000004", 11, "Bageta se šunkou", "89", vat12, 4, "8590001000042", food);
        addItem(c, "5a1e0000-0000-4000-8003-000000000005", 12, "Polévka dne", "65", vat12, 5, "8590001000059", food);
        addItem(c, "5a1e0000-0000-4000-8003-000000000006", 21, "Jablečný štrúdl", "55", vat12, 6, "8590001000066", desserts);
        JsonObject milk = addItem(c, "5a1e0000-0000-4000-8003-000000000007", 31, "Mléko", "10", vat12, 1, "8590001000073", drinks);
        JsonObject syrup = addItem(c, "5a1e0000-0000-4000-8003-000000000008", 32, "Sirup", "15", vat12, 1, "8590001000080", drinks);
        addItem(c, "5a1e0000-0000-4000-8003-000000000009", 4, "Domácí limonáda (recept)", "55", vat21, 3, null, drinks)
            .addProperty("stockType", "complex");
        c.stockItems.put("8590001000103", "Citrony");
        c.stock.put("8590001000103", BigDecimal.ZERO);
        for (JsonObject modifier : new JsonObject[] {milk, syrup}) {
            espresso.getAsJsonArray("modifiers").add(Json.obj("itemId", Json.str(modifier, "itemId"),
                "mcode", modifier.get("mcode"), "text", Json.str(modifier, "text"), "mcolor", modifier.get("mcolor"),
                "price", Json.str(modifier, "price"), "taxId", Json.str(modifier, "taxId")));
        }
        espresso.add("loyaltySettings", Json.obj("gainPoints", 5, "usePoints", 20, "discount", "0.5"));
        cappuccino.add("loyaltySettings", Json.obj("gainPoints", 2, "usePoints", 30, "discount", "1"));

        Company sk = company(SK_COMPANY_ID, "Demo Obchod s.r.o.", "sk-SK", "EUR", "Europe/Bratislava", "Získajte Premium");
        sk.header = "Demo Obchod\nHlavná 12, Bratislava";
        sk.taxNumber = "2020202020";
        sk.companyNumber = "36123456";
        user(sk, "5a1e0000-0000-4000-8000-000000000012", "demosk", ADMIN_PASSWORD, "demosk@shop.example", "admin");
        String vat20 = addTax(sk, "5a1e0000-0000-4000-8101-000000000020", "INCLUDED_IN_PRICE", "0.20", "DPH 20 %");
        String skDrinks = addCategory(sk, "5a1e0000-0000-4000-8102-000000000001", "Nápoje", 2, 1);
        addItem(sk, "5a1e0000-0000-4000-8103-000000000001", 1, "Káva", "1.80", vat20, 2, null, skDrinks);
        addItem(sk, "5a1e0000-0000-4000-8103-000000000002", 2, "Čaj", "1.50", vat20, 3, null, skDrinks);

        Company de = company(DE_COMPANY_ID, "Demo Café GmbH", "de-DE", "EUR", "Europe/Berlin", "Premium holen");
        de.taxNumber = "DE123456789";
        user(de, "5a1e0000-0000-4000-8000-000000000022", "demode", ADMIN_PASSWORD, "demode@shop.example", "admin");
        String mwst = addTax(de, "5a1e0000-0000-4000-8201-000000000019", "INCLUDED_IN_PRICE", "0.19", "MwSt 19 %");
        addItem(de, "5a1e0000-0000-4000-8203-000000000001", 1, "Kaffee", "2.50", mwst, 2, null,
            addCategory(de, "5a1e0000-0000-4000-8202-000000000001", "Getränke", 2, 1));

        Company eet = company(EET_COMPANY_ID, "Kavárna EET s.r.o.", "cs-CZ", "CZK", "Europe/Prague", "Získejte Premium");
        eet.taxNumber = "CZ87654321";
        eet.companyNumber = "87654321";
        eet.fiscalMode = "cz";
        eet.eetPremiseId = 11;
        user(eet, "5a1e0000-0000-4000-8000-000000000032", "demoeet", ADMIN_PASSWORD, "demoeet@shop.example", "admin");
        String eetVat = addTax(eet, "5a1e0000-0000-4000-8301-000000000012", "INCLUDED_IN_PRICE", "0.12", "DPH 12 %");
        addItem(eet, "5a1e0000-0000-4000-8303-000000000001", 1, "Espresso", "45", eetVat, 2, null,
            addCategory(eet, "5a1e0000-0000-4000-8302-000000000001", "Nápoje", 2, 1));

        Company se = company(SE_COMPANY_ID, "Demo Kafé AB", "sv-SE", "SEK", "Europe/Stockholm", "Skaffa Premium");
        se.taxNumber = "SE556677889901";
        se.companyNumber = "5566778899";
        se.fiscalMode = "se";
        user(se, "5a1e0000-0000-4000-8000-000000000042", "demose", ADMIN_PASSWORD, "demose@shop.example", "admin");
        String moms = addTax(se, "5a1e0000-0000-4000-8401-000000000012", "INCLUDED_IN_PRICE", "0.12", "Moms 12 %");
        addItem(se, "5a1e0000-0000-4000-8403-000000000001", 1, "Kaffe", "35", moms, 2, null,
            addCategory(se, "5a1e0000-0000-4000-8402-000000000001", "Drycker", 2, 1));
    }

    private Company company(String id, String seller, String locale, String currency, String timeZone, String banner) {
        Company c = newCompany(id);
        c.seller = seller;
        c.locale = locale;
        c.currency = currency;
        c.timeZone = timeZone;
        c.bannerPremiumText = banner;
        return c;
    }

    /** A user of the company with a confirmed e-mail. */
    private static User user(Company c, String id, String name, String password, String email, String role) {
        User u = new User(id, name, password, email);
        u.emailConfirmed = true;
        u.role = role;
        c.users.put(id, u);
        return u;
    }

    static String addTax(Company c, String id, String type, String percent, String name) {
        JsonObject t = Json.obj("taxId", id, "taxType", type, "percent", percent, "name", name,
            "relatedTaxes", new JsonArray(), "deleted", false);
        c.taxes.put(id, t);
        return id;
    }

    static String addCategory(Company c, String id, String name, int color, int orderNum) {
        JsonObject visibility = Json.obj("visibility", "visible", "from", Json.obj("hour", 0, "minute", 0),
            "to", Json.obj("hour", 23, "minute", 59));
        c.categories.put(id, Json.obj("categoryId", id, "name", name, "color", color,
            "cashRegisterVisibility", visibility, "orderNum", orderNum));
        return id;
    }

    static JsonObject addItem(Company c, String id, int code, String text, String price, String taxId, int color, String sku,
        String categoryId) {
        JsonObject item = Json.obj("itemId", id, "mcode", code, "text", text, "taxId", taxId, "price", price,
            "mcolor", color, "sku", sku, "categoryId", categoryId, "modifiers", new JsonArray(), "barcodes", new JsonArray(),
            "onSale", true, "stockType", "simple", "secondaryCategories", new JsonArray());
        c.items.put(id, item);
        if (sku != null) {
            c.stock.put(sku, BigDecimal.ZERO);
        }
        return item;
    }

    /** The company as /company/get-company-info answers it to the given user. */
    static JsonObject companyInfo(Company c, User user) {
        JsonObject o = Json.obj("header", c.header, "footer", c.footer, "seller", c.seller, "locale", c.locale,
            "userName", user.name, "email", user.email, "regRequired", c.regRequired, "emailConfirmed", user.emailConfirmed,
            "currency", c.currency, "defaultPrintEncoding", "CP852", "defaultPOSCodes", "1b;74;12",
            "addedReceiptSuffix", "", "role", user.role, "premiumType", c.premiumType,
            "subscriptionType", c.subscriptionType,
            "premiumValidTo", c.premiumValidTo == null ? null : c.premiumValidTo.toString(),
            "premiumAutoRenew", c.premiumAutoRenew, "syncTimeStamp", c.syncTimeStamp, "logoId", c.logoId,
            "customerDisplayEnabled", true, "bankAccount", c.bankAccount, "receiptTemplate", c.receiptTemplate,
            "flags", 0, "fiscalMode", c.fiscalMode, "taxNumber", c.taxNumber, "companyNumber", c.companyNumber,
            "eetPremiseId", c.eetPremiseId, "cashExchangeRates", c.cashExchangeRates,
            "bannerPremiumText", paid(c) ? null : c.bannerPremiumText);
        JsonArray items = new JsonArray();
        c.items.values().forEach(items::add);
        o.add("items", items);
        JsonArray taxes = new JsonArray();
        c.taxes.values().stream().filter(t -> !t.get("deleted").getAsBoolean()).forEach(taxes::add);
        o.add("taxes", taxes);
        JsonArray categories = new JsonArray();
        c.categories.values().forEach(categories::add);
        o.add("categories", categories);
        JsonArray users = new JsonArray();
        for (User u : c.users.values()) {
            users.add(Json.obj("userId", u.id, "userName", u.name == null ? "" : u.name,
                "email", u.email == null ? "" : u.email, "role", u.role, "allowedForDevice", u.allowedForDevice && u.name != null));
        }
        o.add("users", users);
        o.add("taxTypes", Json.strings(List.of("INCLUDED_IN_PRICE", "ADDED_TO_PRICE", "NO_TAX", "TAX_EXEMPT")));
        o.add("rights", Json.strings("admin".equals(user.role) ? List.of(ALL_RIGHTS) : rightsOf(user.role)));
        return o;
    }

    /** Whether the company has premium that has not expired (what the app computes from the same data). */
    static boolean paid(Company c) {
        return !"none".equals(c.premiumType) && c.premiumValidTo != null && c.premiumValidTo.isAfter(LocalDateTime.now());
    }

    static List<String> rightsOf(String role) {
        switch (role) {
            case "admin":
                return List.of(ALL_RIGHTS);
            case "accountant":
                return List.of("orders", "cashRegisterSettings", "deleteReceipt", "createNegativeReceipt", "updateBill",
                    "addDiscount", "shiftSales", "allSales", "exportSales", "allReceipts", "stock", "createCustomer",
                    "updateCustomer", "updateReceipt");
            case "user":
                return List.of("orders", "cashRegisterSettings", "createNegativeReceipt", "addDiscount", "shiftSales",
                    "createCustomer", "updateCustomer");
            case "temp":
                return List.of("createNegativeReceipt");
            default:
                return List.of();
        }
    }
}
