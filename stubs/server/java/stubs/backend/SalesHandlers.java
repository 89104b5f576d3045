// Stand-in of the app's backend: receipts, fiscal requests, payment QR codes, PDF receipts, cash records, card transactions, reports.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import stubs.backend.StubBackend.ApiError;
import stubs.backend.StubBackend.Call;

final class SalesHandlers {

    private SalesHandlers() {
    }

    static void register(StubBackend b) {
        b.route("/receipt/create-receipt", true, c -> saveReceipt(b, c, true));
        b.route("/receipt/update-receipt", true, c -> saveReceipt(b, c, false));
        b.route("/receipt/get-last-receipts", true, SalesHandlers::lastReceipts);
        b.route("/receipt/get-receipt-customer", true, c -> {
            JsonObject data = receipt(c.company(), Json.str(c.body, "receiptId")).data;
            JsonObject customer = Json.has(data, "customerId") ? c.company().customers.get(Json.str(data, "customerId")) : null;
            if (customer == null) {
                throw new ApiError(400, "The receipt has no customer");
            }
            return Json.obj("customerId", Json.str(customer, "subjectId"), "customerName", Json.str(customer, "name"));
        });
        b.route("/receipt/get-receipt-bill", true, c -> {
            JsonObject data = receipt(c.company(), Json.str(c.body, "receiptId")).data;
            Store.Bill bill = Json.has(data, "billId") ? c.company().bills.get(Json.str(data, "billId")) : null;
            if (bill == null) {
                throw new ApiError(400, "The receipt has no bill");
            }
            return Json.obj("billId", bill.id, "billName", bill.name, "billNumber", bill.num,
                "orders", BillHandlers.orders(c.company(), o -> bill.id.equals(Json.str(o.data, "billId"))));
        });
        b.route("/receipt/get-pdf-receipt", true, c -> pdf(c.company(), receipt(c.company(), Json.str(c.body, "receiptId"))));
        b.route("/fiscal/request-fiscal", true, c -> {
            Store.Receipt receipt = receipt(c.company(), Json.str(c.body, "receiptId"));
            receipt.fiscalStatus = "waiting";
            return new JsonObject();
        });
        b.route("/fiscal/get-fiscal-status", true, SalesHandlers::fiscalStatus);
        b.route("/barcode/get-payment-qr-code", true, c -> {
            Store.Receipt receipt = receipt(c.company(), Json.str(c.body, "receiptId"));
            String spayd = spayd(c.company(), receipt);
            JsonObject answer = Json.obj("note", spayd == null ? "" : "Receipt " + Json.str(receipt.data, "receiptNumber", ""),
                "error", spayd == null ? "No bank account is set for the company" : "");
            answer.add("data", spayd == null ? com.google.gson.JsonNull.INSTANCE
                : new com.google.gson.JsonPrimitive(Base64.getEncoder().encodeToString(qrPng(spayd))));
            return answer;
        });
        b.route("/cash/create-cash-record", true, c -> {
            c.company().cashRecords.removeIf(r -> Json.str(r, "cashRecordId").equals(Json.str(c.body, "cashRecordId")));
            JsonObject record = c.body.deepCopy();
            Json.put(record, "deviceId", c.deviceId());
            Json.put(record, "user", c.userName());
            c.company().cashRecords.add(record);
            return new JsonObject();
        });
        b.route("/card/create-transaction", true, c -> {
            c.company().cardTransactions.add(c.body);
            return new JsonObject();
        });
        b.route("/report/create-report", true, c -> report(b, c));
        BillHandlers.register(b);
    }

    static Store.Receipt receipt(Store.Company company, String receiptId) {
        Store.Receipt receipt = receiptId != null ? company.receipts.get(receiptId) : null;
        if (receipt == null) {
            throw new ApiError(400, "Unknown receipt " + receiptId);
        }
        return receipt;
    }

    private static boolean counts(JsonObject data) {
        return "valid".equals(Json.str(data, "validity"));
    }

    private static JsonObject saveReceipt(StubBackend b, Call c, boolean create) {
        Store.Company company = c.company();
        String receiptId = Json.str(c.body, "receiptId");
        Store.Receipt receipt = company.receipts.get(receiptId);
        boolean countedBefore = receipt != null && counts(receipt.data);
        if (create) {
            if (receipt == null) {
                receipt = new Store.Receipt(c.body);
                receipt.deviceId = c.deviceId();
                receipt.userName = c.userName();
                company.receipts.put(receiptId, receipt);
            } else {
                for (Map.Entry<String, JsonElement> e : c.body.entrySet()) {
                    receipt.data.add(e.getKey(), e.getValue());
                }
            }
        } else {
            receipt = receipt(company, receiptId);
            for (String key : new String[] {"note", "buyer", "paymentType", "total", "validity", "printNum",
                "amountReceived", "receiptNumber", "receiptNumberNum", "customerId", "billId", "billName", "billNumber",
                "receivedExchangeRate", "receivedCurrency", "receivedAmountInCurrency"}) {
                // The bill the server made for the receipt stays when an update names none: the app may send an
                // update before it has stored the create's answer, and takes the bill from this answer instead.
                if (key.startsWith("bill") && !c.body.has(key)) {
                    continue;
                }
                receipt.data.remove(key);
                if (c.body.has(key)) {
                    receipt.data.add(key, c.body.get(key));
                }
            }
            if (receipt.data.has("billNumber")) {
                receipt.data.add("billNum", receipt.data.get("billNumber"));
            }
        }
        receipt.serverTimestamp = System.currentTimeMillis();
        JsonObject data = receipt.data;
        if (counts(data) != countedBefore) {
            int sign = counts(data) ? 1 : -1;
            CatalogHandlers.applySale(company, data, sign);
            creditCustomer(company, data, sign);
        }
        if (create && "createOrders".equals(Json.str(data, "receiptCreationMode")) && !Json.has(data, "billId")) {
            Store.Bill bill = BillHandlers.newBill(company, c, null, null, Json.integer(data, "billNum"));
            bill.paid = true;
            bill.receiptId = receiptId;
            bill.customerId = Json.str(data, "customerId");
            bill.items = BillHandlers.copyItems(company, Json.arr(data, "items"));
            BillHandlers.createOrders(b, company, c, bill, bill.items, false, receiptId);
            data.addProperty("billId", bill.id);
            data.addProperty("billName", bill.name);
            data.addProperty("billNum", bill.num);
        }
        if (!"none".equals(company.fiscalMode) && receipt.serverComputedData == null) {
            receipt.serverComputedData = Json.obj("eic", company.taxNumber, "vatNumber", company.taxNumber,
                "controlUnitSerial", "CU-" + company.id.substring(0, 8)).toString();
        }
        if (c.deviceId() != null) {
            b.push(company.id, c.deviceId(), Json.obj("type", create ? "receiptCreate" : "receiptUpdate",
                "deviceId", c.deviceId(), "receiptId", receiptId));
        }
        return Json.obj("serverComputedData", receipt.serverComputedData, "billId", Json.str(data, "billId"),
            "billName", Json.str(data, "billName"), "billNumber", Json.integer(data, "billNum"));
    }

    /** Loyalty points (each line's points per unit times its count), last visit and last amount of the receipt's customer. */
    private static void creditCustomer(Store.Company company, JsonObject data, int sign) {
        JsonObject customer = Json.has(data, "customerId") ? company.customers.get(Json.str(data, "customerId")) : null;
        if (customer == null) {
            return;
        }
        BigDecimal points = Json.dec(customer, "loyaltyPoints", BigDecimal.ZERO);
        for (JsonElement e : Json.arr(data, "items")) {
            JsonObject line = e.getAsJsonObject();
            points = points.add(Json.dec(line, "loyaltyPoints", BigDecimal.ZERO).multiply(Json.dec(line, "itemCount", BigDecimal.ONE))
                .multiply(BigDecimal.valueOf(sign)));
        }
        customer.addProperty("loyaltyPoints", points);
        if (sign > 0) {
            Json.put(customer, "lastVisit", Json.str(data, "dateTime"));
            Json.put(customer, "lastAmount", Json.str(data, "total"));
        }
    }

    private static JsonObject lastReceipts(Call c) {
        String deviceId = Json.str(c.body, "deviceId");
        int limit = Json.integer(c.body, "limit") != null ? Json.integer(c.body, "limit") : 10;
        List<Store.Receipt> list = new ArrayList<>(c.company().receipts.values());
        list.removeIf(r -> deviceId != null && !deviceId.equals(r.deviceId));
        list.sort(Comparator.comparingLong((Store.Receipt r) -> r.serverTimestamp).reversed());
        JsonArray receipts = new JsonArray();
        for (Store.Receipt r : list.subList(0, Math.min(limit, list.size()))) {
            receipts.add(lastReceipt(c.company(), r));
        }
        return Json.obj("timestamp", System.currentTimeMillis(), "addedReceiptSuffix", "", "receipts", receipts);
    }

    /** A receipt as the customer display shows it: amounts and quantities as text in the company's locale and currency. */
    private static JsonObject lastReceipt(Store.Company company, Store.Receipt r) {
        JsonObject d = r.data;
        Locale locale = Locale.forLanguageTag(company.locale);
        NumberFormat money = NumberFormat.getCurrencyInstance(locale);
        money.setCurrency(Currency.getInstance(Json.str(d, "currency", company.currency)));
        NumberFormat number = NumberFormat.getNumberInstance(locale);
        BigDecimal total = Json.dec(d, "total", BigDecimal.ZERO);
        BigDecimal received = Json.dec(d, "amountReceived");
        BigDecimal subTotal = BigDecimal.ZERO;
        Map<BigDecimal, BigDecimal> taxes = new TreeMap<>(Comparator.reverseOrder());
        JsonArray items = new JsonArray();
        for (JsonElement e : Json.arr(d, "items")) {
            JsonObject line = e.getAsJsonObject();
            BigDecimal price = Json.dec(line, "priceToPay", BigDecimal.ZERO);
            subTotal = subTotal.add(Json.dec(line, "priceWithoutTax", price));
            if (Json.dec(line, "taxPercent") != null && Json.dec(line, "taxValue") != null) {
                taxes.merge(Json.dec(line, "taxPercent"), Json.dec(line, "taxValue"), BigDecimal::add);
            }
            items.add(Json.obj("itemId", Json.str(line, "itemId", Json.str(line, "receiptItemId")),
                "quantity", number.format(Json.dec(line, "itemCount", BigDecimal.ONE)), "text", Json.str(line, "text", ""),
                "itemPrice", money.format(Json.dec(line, "itemPrice", price))));
        }
        JsonArray taxLines = new JsonArray();
        taxes.forEach((percent, value) -> taxLines.add(Json.obj("taxPercent", NumberFormat.getPercentInstance(locale).format(percent),
            "taxValue", money.format(value))));
        return Json.obj("receiptId", Json.str(d, "receiptId"), "dateTime", Json.str(d, "dateTime"),
            "receiptNumber", Json.str(d, "receiptNumber", ""), "amountTotal", money.format(total),
            "paymentType2", Json.str(d, "paymentType"),
            "amountReceived", received != null ? money.format(received) : null,
            "amountReturned", received != null ? money.format(received.subtract(total)) : null,
            "customer", Json.str(d, "buyer"), "note", Json.str(d, "note"), "footer", Json.str(d, "footer"),
            "currency", Json.str(d, "currency", ""), "user", r.userName != null ? r.userName : "",
            "timestamp", r.serverTimestamp, "billName", Json.str(d, "billName"),
            "exchangeRate", Json.str(d, "receivedExchangeRate"), "subTotal", money.format(subTotal), "items", items,
            "taxes", taxLines);
    }

    /** A requested fiscalization is done by the time the app asks for its status. */
    private static JsonObject fiscalStatus(Call c) {
        Store.Receipt receipt = receipt(c.company(), Json.str(c.body, "receiptId"));
        if ("waiting".equals(receipt.fiscalStatus)) {
            receipt.fiscalStatus = "done";
            String u = UUID.nameUUIDFromBytes(receipt.data.toString().getBytes(StandardCharsets.UTF_8)).toString();
            receipt.fiscalCode = u.substring(0, 23) + "-" + Json.str(receipt.data, "receiptNumber", "").replaceAll("\\W", "");
        }
        return Json.obj("fiscalStatus", receipt.fiscalStatus, "fiscalMessage", receipt.fiscalMessage,
            "fiscalCode", receipt.fiscalCode, "serverComputedData",
            receipt.serverComputedData != null ? receipt.serverComputedData : "{}");
    }

    /** Czech QR payment text (SPAYD), or null when the company has no bank account. */
    private static String spayd(Store.Company company, Store.Receipt receipt) {
        if (company.bankAccount == null || company.bankAccount.isBlank()) {
            return null;
        }
        String number = Json.str(receipt.data, "receiptNumberNum", "0");
        return "SPD*1.0*ACC:" + new cz.geek.spayd.CzechBankAccount(company.bankAccount.replace(" ", "")).getIban() + "*AM:"
            + Json.dec(receipt.data, "total", BigDecimal.ZERO).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString()
            + "*CC:" + Json.str(receipt.data, "currency", company.currency) + "*X-VS:" + number.replaceAll("\\D", "")
            + "*MSG:" + ascii(Json.str(receipt.data, "receiptNumber", "")).toUpperCase();
    }

    private static byte[] qrPng(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    image.setRGB(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET /doc/receipt/{id} (PDF) and /doc/payment-qr-code/{id} (PNG): the public links the app shares. */
    static MockResponse document(Store s, String path) {
        String[] parts = path.split("/");
        String id = parts.length == 4 ? parts[3] : "";
        for (Store.Company company : s.companies.values()) {
            Store.Receipt receipt = company.receipts.get(id);
            if (receipt != null && parts[2].equals("receipt")) {
                return pdf(company, receipt);
            }
            if (receipt != null && parts[2].equals("payment-qr-code") && spayd(company, receipt) != null) {
                return new MockResponse().setHeader("Content-Type", "image/png")
                    .setBody(new Buffer().write(qrPng(spayd(company, receipt))));
            }
        }
        return StubBackend.json(404, Json.obj("message", "Not found"));
    }

    private static String ascii(String s) {
        return Normalizer.normalize(s == null ? "" : s, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E\\n]", "");
    }

    /** A one-page PDF with the receipt's lines. */
    static MockResponse pdf(Store.Company company, Store.Receipt receipt) {
        JsonObject d = receipt.data;
        List<String> lines = new ArrayList<>();
        for (String part : (Json.str(d, "header", company.header) + "\n").split("\n")) {
            lines.add(part);
        }
        lines.add("Receipt " + Json.str(d, "receiptNumber", "") + "   " + Json.str(d, "dateTime", ""));
        lines.add("");
        for (JsonElement e : Json.arr(d, "items")) {
            JsonObject line = e.getAsJsonObject();
            lines.add(Json.str(line, "itemCount", "1") + " x " + Json.str(line, "text", "") + "   "
                + Json.str(line, "priceToPay", ""));
        }
        lines.add("");
        lines.add("Total " + Json.str(d, "total", "") + " " + Json.str(d, "currency", "") + "   ("
            + Json.str(d, "paymentType", "") + ")");
        lines.add(Json.str(d, "footer", company.footer));
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 40 800 Td 14 TL\n");
        for (String line : lines) {
            text.append('(').append(ascii(line).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                .append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(xref).append("\n%%EOF\n");
        return new MockResponse().setHeader("Content-Type", "application/pdf")
            .setBody(new Buffer().write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1)));
    }

    /** Sums the valid receipts of the period per payment type and "mails" the report to the user. */
    private static JsonObject report(StubBackend b, Call c) {
        LocalDateTime from = LocalDateTime.parse(Json.str(c.body, "from"));
        LocalDateTime to = LocalDateTime.parse(Json.str(c.body, "to"));
        String email = c.session.user.email;
        if (email == null) {
            throw new ApiError(400, "Set your e-mail first, the report is sent there");
        }
        Map<String, BigDecimal> totals = new TreeMap<>();
        int count = 0;
        for (Store.Receipt r : c.company().receipts.values()) {
            LocalDateTime time = LocalDateTime.parse(Json.str(r.data, "dateTime"));
            if (counts(r.data) && !time.isBefore(from) && !time.isAfter(to)) {
                count++;
                totals.merge(Json.str(r.data, "paymentType", "UNKNOWN"), Json.dec(r.data, "total", BigDecimal.ZERO), BigDecimal::add);
            }
        }
        JsonObject perType = new JsonObject();
        totals.forEach((type, sum) -> perType.addProperty(type, sum.toPlainString()));
        JsonObject report = Json.obj("from", from.toString(), "to", to.toString(), "email", email, "receipts", count,
            "totals", perType);
        c.company().reports.add(report);
        b.store().mails.add(new Store.Mail(email, "Sales report " + from.toLocalDate() + " - " + to.toLocalDate(),
            report.toString()));
        return new JsonObject();
    }
}
