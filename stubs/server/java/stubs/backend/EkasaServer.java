// Stand-in of a Slovak eKasa fiscal unit (local HTTP API on port 3010): registers receipts, keeps identities, certificates, locations, prints.
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** The unit's state is public for tests: lock the instance while reading it. */
public final class EkasaServer {

    public static final String CASH_REGISTER_CODE = "88812345678900001";

    public final Map<String, JsonObject> identities = new LinkedHashMap<>();
    public final List<JsonObject> certificates = new ArrayList<>();
    /** Registered documents by external id (receipts, invoices) plus deposits and withdrawals. */
    public final Map<String, JsonObject> documents = new LinkedHashMap<>();
    public final List<JsonObject> locations = new ArrayList<>();
    public final List<String> printed = new ArrayList<>();
    public int drawerOpenings;
    private int receiptNumber;

    EkasaServer() {
        reset();
    }

    /** Start state: one identity with its cash register code and a valid certificate for it. */
    synchronized void reset() {
        identities.clear();
        certificates.clear();
        documents.clear();
        locations.clear();
        printed.clear();
        drawerOpenings = 0;
        receiptNumber = 0;
        JsonObject address = Json.obj("country", "SK", "streetName", "Hlavná", "municipality", "Bratislava",
            "buildingNumber", "12", "deliveryAddress", Json.obj("postalCode", "81101"));
        identities.put("2020202020", Json.obj("dic", "2020202020", "ico", "36123456", "icdph", "SK2020202020",
            "corporateBodyFullName", "Demo Obchod s.r.o.",
            "organizationUnit", Json.obj("cashRegisterCode", CASH_REGISTER_CODE, "cashRegisterType", "Standard",
                "hasRegistrationException", false, "organizationUnitName", "Predajňa Hlavná",
                "physicalAddress", address.deepCopy()),
            "physicalAddress", address));
        LocalDate today = LocalDate.now();
        certificates.add(certificate("demo", CASH_REGISTER_CODE, today.minusMonths(1), today.plusYears(2), "1001"));
    }

    private static JsonObject certificate(String alias, String code, LocalDate from, LocalDate to, String serial) {
        LocalDate today = LocalDate.now();
        long days = ChronoUnit.DAYS.between(today, to);
        return Json.obj("alias", alias, "cashRegisterCode", code, "issueDate", from.atStartOfDay().toString(),
            "expirationDate", to.atStartOfDay().toString(), "serialNumber", serial, "isNotYetValid", today.isBefore(from),
            "isValid", !today.isBefore(from) && days >= 0, "isAboutToExpire", days >= 0 && days < 30,
            "daysToExpire", days, "isExpired", days < 0);
    }

    synchronized MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url != null ? url.encodedPath() : request.getPath();
        String method = request.getMethod();
        String text = request.getBody().readString(StandardCharsets.UTF_8);
        JsonObject body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        String prefix = "/api/v1";
        if (!path.startsWith(prefix)) {
            return problem(404, "Not Found", path);
        }
        path = path.substring(prefix.length());
        if (method.equals("POST") && path.equals("/requests/receipts/cash_register")) {
            return registerReceipt(body);
        }
        if (method.equals("POST") && path.equals("/requests/receipts/print_copy")) {
            JsonObject doc = documents.get(url.queryParameter("externalId"));
            if (doc == null) {
                return problem(404, "Not Found", "Unknown receipt");
            }
            printed.add("COPY " + doc);
            return ok(new JsonObject());
        }
        if (method.equals("POST") && path.startsWith("/requests/receipts/")) {
            JsonObject data = body.getAsJsonObject("request").getAsJsonObject("data");
            if (!isKnownCode(Json.str(data, "cashRegisterCode"))) {
                return problem(400, "Validation failed", "Unknown cash register code");
            }
            String kind = path.substring("/requests/receipts/".length());
            String id = Json.str(body.getAsJsonObject("request"), "externalId", UUID.randomUUID().toString());
            documents.put(id, Json.obj("kind", kind, "data", data, "receiptNumber", ++receiptNumber, "okp", okp(id)));
            return ok(new JsonObject());
        }
        if (method.equals("POST") && path.startsWith("/requests/locations/")) {
            JsonObject data = body.getAsJsonObject("data");
            locations.add(Json.obj("type", path.substring("/requests/locations/".length()), "data", data));
            return ok(new JsonObject());
        }
        if (method.equals("GET") && path.equals("/certificates/valid/latest")) {
            JsonObject latest = null;
            for (JsonObject c : certificates) {
                if (c.get("isValid").getAsBoolean() && c.get("cashRegisterCode").getAsString().equals(url.queryParameter("cashRegisterCode"))) {
                    latest = c;
                }
            }
            return latest != null ? ok(latest) : problem(404, "Not Found", "No valid certificate");
        }
        if (method.equals("GET") && path.equals("/certificates")) {
            JsonArray list = new JsonArray();
            String code = url.queryParameter("cashRegisterCode");
            certificates.stream().filter(c -> code == null || code.equals(Json.str(c, "cashRegisterCode"))).forEach(list::add);
            return ok(list);
        }
        if (method.equals("POST") && path.equals("/certificates")) {
            return addCertificate(body);
        }
        if (method.equals("GET") && path.equals("/identities")) {
            JsonArray list = new JsonArray();
            identities.values().forEach(list::add);
            return ok(list);
        }
        if (method.equals("GET") && path.startsWith("/identities/")) {
            JsonObject identity = identities.get(path.substring("/identities/".length()));
            return identity != null ? ok(identity) : problem(404, "Not Found", "Unknown identity");
        }
        if (method.equals("POST") && path.equals("/identities")) {
            identities.put(Json.str(body, "dic"), body);
            return ok(body);
        }
        if (method.equals("GET") && path.equals("/storage/info")) {
            return ok(Json.obj("product", Json.obj("vendorName", "Demo Devices", "name", "eKasa CHDU", "version", "1.0",
                "serialNumber", "CHDU-0001"), "capacity", Json.obj("total", 4_000_000_000L,
                "used", 1024L * (documents.size() + 1)), "isReadOnly", false));
        }
        if (method.equals("POST") && path.equals("/printers/print")) {
            printed.add(Json.str(body, "text", ""));
            return ok(new JsonObject());
        }
        if (method.equals("POST") && path.equals("/printers/open_drawer")) {
            drawerOpenings++;
            return ok(new JsonObject());
        }
        return problem(404, "Not Found", path);
    }

    private boolean isKnownCode(String code) {
        for (JsonObject identity : identities.values()) {
            if (code != null && code.equals(Json.str(identity.getAsJsonObject("organizationUnit"), "cashRegisterCode"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike a real eKasa unit, which sends each receipt on to the financial administration's
     * online system, this stub only stores and prints the receipt locally and always answers
     * isSuccessful true once the cash register code is known and the receipt has items.
     */
    private MockResponse registerReceipt(JsonObject body) {
        JsonObject request = body.getAsJsonObject("request");
        JsonObject data = request.getAsJsonObject("data");
        String externalId = Json.str(request, "externalId");
        if (!isKnownCode(Json.str(data, "cashRegisterCode"))) {
            return problem(400, "One or more validation errors occurred.", "Unknown cash register code");
        }
        if (Json.arr(data, "items").size() == 0) {
            return problem(400, "One or more validation errors occurred.", "The receipt has no items");
        }
        JsonObject doc = documents.get(externalId);
        if (doc == null) {
            doc = Json.obj("kind", "cash_register", "data", data, "receiptNumber", ++receiptNumber, "okp", okp(externalId),
                "id", "O-" + UUID.randomUUID().toString().replace("-", "").toUpperCase());
            documents.put(externalId, doc);
            printed.add(receiptText(data, doc));
        }
        JsonObject requestData = data.deepCopy();
        requestData.add("receiptNumber", doc.get("receiptNumber"));
        requestData.add("okp", doc.get("okp"));
        return ok(Json.obj("request", Json.obj("data", requestData, "externalId", externalId,
            "date", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()),
            "response", Json.obj("data", Json.obj("id", Json.str(doc, "id")),
                "processDate", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString()),
            "isSuccessful", true));
    }

    private static String receiptText(JsonObject data, JsonObject doc) {
        StringBuilder sb = new StringBuilder(Json.str(data, "headerText", "")).append('\n');
        for (JsonElement e : Json.arr(data, "items")) {
            JsonObject item = e.getAsJsonObject();
            sb.append(Json.str(item.getAsJsonObject("quantity"), "amount", "1")).append(" x ")
                .append(Json.str(item, "name", "")).append("  ").append(Json.str(item, "price", "")).append('\n');
        }
        return sb.append("OKP: ").append(Json.str(doc, "okp")).append('\n').append(Json.str(data, "footerText", "")).toString();
    }

    /** An OKP-like control code: five groups of eight hex digits. */
    private static String okp(String seed) {
        // A real eKasa unit computes the OKP by signing the receipt data with the certificate's
        // private key; this stub builds it from name-based UUIDs of the external id alone, so the
        // same id always gives the same code and no certificate is used.
        String hex = (UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString()
            + UUID.nameUUIDFromBytes((seed + "#").getBytes(StandardCharsets.UTF_8))).replace("-", "").toUpperCase();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            groups.add(hex.substring(i * 8, i * 8 + 8));
        }
        return String.join("-", groups);
    }

    /** Reads the uploaded PKCS12 for real: alias, validity and serial come from its certificate. */
    private MockResponse addCertificate(JsonObject body) {
        try {
            KeyStore ks = KeyStore.getInstance(Json.str(body, "keyStoreType", "PKCS12"));
            String password = Json.str(body, "password", "");
            ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(Json.str(body, "data", ""))), password.toCharArray());
            for (String alias : Collections.list(ks.aliases())) {
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (cert == null) {
                    continue;
                }
                String subject = cert.getSubjectX500Principal().getName();
                String code = subject.replaceAll(".*?CN=([0-9]+).*", "$1");
                JsonObject result = certificate(Json.str(body, "alias", alias), code.matches("[0-9]+") ? code : CASH_REGISTER_CODE,
                    cert.getNotBefore().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                    cert.getNotAfter().toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                    cert.getSerialNumber().toString());
                certificates.add(result);
                return ok(result);
            }
            return problem(400, "Invalid certificate", "The key store holds no certificate");
        } catch (Exception e) {
            return problem(400, "Invalid certificate", "Cannot read the key store: " + e.getMessage());
        }
    }

    private static MockResponse ok(JsonElement body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json")
            .setBody(body.toString());
    }

    /** Errors in the problem-details form the app's connector reads (title, detail, traceId). */
    private static MockResponse problem(int code, String title, String detail) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/problem+json")
            .setBody(Json.obj("title", title, "detail", detail, "status", code,
                "traceId", UUID.randomUUID().toString()).toString());
    }
}
