/*
 * Sends JSON requests over HTTP to a local fiscal service on port 3010, using the address and
 * credentials read from the settings storage on each call, and turns the JSON replies into result
 * objects. registerFiscalReceipt reports every failure inside the NDResult it returns. The other
 * request methods log failures and rethrow them as RuntimeException. Requests share the
 * httpGet/httpPost helpers or repeat the same connection setup, and setAuthHeader adds Basic
 * authentication. Replies are read through null-tolerant getters built on isValid, and only status
 * 200 or 202 counts as success. No state is kept between calls; isAppReady only checks that the
 * port accepts a TCP connection.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

import android.content.res.Resources;
import android.util.Base64;

import com.braredex.client.cash.CashRecordId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.gptom.HttpUtil;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods, so every call opens its own connection and reads the
 * current settings, and a changed address or password takes effect on the next call.
 */
public class NineDigitsConnector {

    /**
     * Builds request.data with one entry per receipt item, then POSTs it. A 200 or 202 reply is
     * parsed by toResult with the validation flag off, a 400 reply with the flag on, and any other
     * status with the flag off. Thrown exceptions are caught and returned as an unsuccessful
     * NDResult, so callers inspect the result instead of catching.
     */
    public static NDResult registerFiscalReceipt(final Receipt receipt, final String cashRegisterCode, final String referenceReceiptId, final Resources resources) {
        // Starts as an empty string so the catch block can append it to the log even when the
        // failure happens before the JSON is serialised.
        String requestBody = "";
        try {
            final JSONObject jsonObjectReceipt = new JSONObject();
            final JSONObject jsonObjectRequest = new JSONObject();
            jsonObjectReceipt.put("request", jsonObjectRequest);
            final JSONObject jsonObjectData = new JSONObject();
            jsonObjectRequest.put("data", jsonObjectData);
            final JSONArray jsonArrayItems = new JSONArray();
            // The items array is attached to data before it is filled; org.json keeps the
            // reference, so items added in the loop below still appear in the serialised body.
            jsonObjectData.put("items", jsonArrayItems); {
                for (final ReceiptItem receiptItem:receipt.getItems()) {
                    final boolean isDiscount = receiptItem.getReceiptItemType() == ReceiptItemType.discount;
                    // Zero counts as positive for both quantity and price, so a zero-quantity or
                    // zero-price line takes the same branch as a positive one.
                    final boolean isPositiveQuantity = receiptItem.getQuantity().compareTo(BigDecimal.ZERO) >= 0;
                    final boolean isPositivePrice = receiptItem.getItemPrice().compareTo(BigDecimal.ZERO) >= 0;
                    String itemType;
                    BigDecimal price = receiptItem.getItemPrice();
                    BigDecimal quantity = receiptItem.getQuantity();
                    // For a non-negative quantity, a discount line is "discount" whatever its
                    // price sign, a price of 0 or more is "Positive", and a negative price is
                    // "returned"; quantity 2 at 3.50 gives "Positive", and quantity 2 at -3.50
                    // gives "returned".
                    if (isPositiveQuantity) {
                        if (isDiscount) {
                            itemType = "discount";
                        } else if (isPositivePrice) {
                            itemType = "Positive";
                        } else {
                            itemType = "returned";
                        }
                    } else {
                        if (isDiscount || !isPositivePrice) {
                            itemType = "Positive";
                        } else {
                            itemType = "returned";
                        }
                        // After this negation the quantity sent is never negative, because only
                        // negative quantities reach this branch.
                        price = price.negate();
                        quantity = quantity.negate();
                    }
                    final JSONObject jsonObjectItem = new JSONObject();
                    jsonObjectItem.put("type", itemType);
                    jsonObjectItem.put("name", receiptItem.getName());
                    // The line total comes from getPriceToPay and is not negated with unitPrice;
                    // HALF_UP to two places turns 12.345 into "12.35", and toPlainString keeps
                    // exponent notation out of the string.
                    jsonObjectItem.put("price", receiptItem.getPriceToPay().setScale(2, RoundingMode.HALF_UP).toPlainString());
                    jsonObjectItem.put("unitPrice", price.setScale(2, RoundingMode.HALF_UP).toPlainString());
                    final JSONObject jsonObjectQuantity = new JSONObject();
                    jsonObjectItem.put("quantity", jsonObjectQuantity);
                    // Quantity is truncated, not rounded, to four places: 1.23456 becomes "1.2345"
                    // and -0.5 has already been negated to "0.5000"; the unit is always the
                    // literal "x".
                    jsonObjectQuantity.put("amount", quantity.setScale(4, RoundingMode.DOWN).toPlainString());
                    jsonObjectQuantity.put("unit", "x");
                    // No tax value or a NO_TAX type sends "0"; otherwise the tax percent is
                    // multiplied by 100 and truncated to two places, so 0.2 becomes "20.00" and
                    // 0.12345 becomes "12.34".
                    if (receiptItem.getTaxValue() == null || receiptItem.getTaxType() == TaxType.NO_TAX) {
                        jsonObjectItem.put("vatRate", "0");
                    } else {
                        jsonObjectItem.put("vatRate", receiptItem.getTaxPercent().multiply(new BigDecimal("100")).setScale(2, RoundingMode.DOWN).toPlainString());
                    }
                    // org.json drops a key when put receives null, so a null note, name, header or
                    // footer leaves that key out of the body instead of sending a JSON null.
                    jsonObjectItem.put("description", receiptItem.getNote());
                    // Only "returned" lines carry the reference, and every returned line in one
                    // receipt gets the same referenceReceiptId passed to this method.
                    if (itemType.equals("returned")) {
                        jsonObjectItem.put("referenceReceiptId", referenceReceiptId);
                    }
                    jsonArrayItems.put(jsonObjectItem);
                }
            }
            jsonObjectData.put("headerText", receipt.getHeader());
            jsonObjectData.put("footerText", receipt.getFooter());
            jsonObjectData.put("cashRegisterCode", cashRegisterCode);
            // Rounding is truncated toward zero, so 0.019 is sent as "0.01" and -0.019 as "-0.01".
            jsonObjectData.put("roundingAmount", receipt.getRounding().setScale(2, RoundingMode.DOWN).toPlainString());
            // The receipt id becomes externalId; printReceiptCopy sends the same id as a query
            // parameter to identify the receipt.
            jsonObjectRequest.put("externalId", receipt.getReceiptId().getId().toString());
            requestBody = jsonObjectReceipt.toString();

            // The UTF-8 bytes are computed before connecting so fixed-length streaming can declare
            // the exact Content-Length; names with non-ASCII characters make the byte count larger
            // than the string length.
            final byte[] bytes = requestBody.getBytes(StandardCharsets.UTF_8);
            final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
            final URL url = new URL("http://" + ipAddress + ":3010/api/v1/requests/receipts/cash_register");
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // Receipt registration allows 80 seconds to connect and to read, much longer than the
            // 10- and 3-second limits used by the other requests.
            httpConnection.setConnectTimeout(80000);
            httpConnection.setReadTimeout(80000);
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(bytes.length);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            setAuthHeader(httpConnection);
            // The body is written and its stream closed by try-with-resources before
            // getResponseCode is first called, which is what sends the request and waits for the
            // reply.
            httpConnection.connect();
            try(OutputStream out = httpConnection.getOutputStream()) {
                out.write(bytes);
            }
            // HttpURLConnection keeps the status after the first getResponseCode call, so the
            // repeated calls here do not resend the request.
            if (httpConnection.getResponseCode() == 200 || httpConnection.getResponseCode() == 202) {
                final String result = HttpUtil.readResultFromStream(httpConnection.getInputStream());
                return toResult(result, false);
            } else {
                // Only status 400 marks the result as a validation failure; its body comes from
                // the error stream, because getInputStream throws for error statuses.
                if (httpConnection.getResponseCode() == 400) {
                    final String result = HttpUtil.readResultFromStream(httpConnection.getErrorStream());
                    // The log line includes the full request body next to the reply so a rejected
                    // receipt can be compared with what was sent.
                    HttpUtil.logError("Nine digits receipt validation error " + receipt.getReceiptId() + " " + result + " " + requestBody, null, "NineDigits");
                    return toResult(result, true);
                } else {
                    final String result = HttpUtil.readResultFromStream(httpConnection.getErrorStream());
                    HttpUtil.logError("Nine digits receipt other error " + receipt.getReceiptId() + " " + result + " " + requestBody, null, "NineDigits");
                    return toResult(result, false);
                }
            }
        } catch (Exception e) {
            HttpUtil.logError("Nine digits receipt error " + receipt.getReceiptId() + " " + e.getMessage() + " " + requestBody, e, "NineDigits");
            return new NDResult(null, null, null, false, e.getMessage(),null, null, false);
        }
    }

    /**
     * streetName and municipality are put unconditionally, and a null one is dropped by org.json;
     * the other three fields are added only when not null. Any failure is logged and rethrown as a
     * RuntimeException that wraps the cause.
     */
    public static void registerLocationAddress(final String cashRegisterCode, final String streetName, final String municipality, final String buildingNumber, final String postalCode, final Integer propertyRegistrationNumber) {
        try {
            final JSONObject address = new JSONObject();
            address.put("streetName", streetName);
            address.put("municipality", municipality);
            if (buildingNumber != null) {
                address.put("buildingNumber", buildingNumber);
            }
            if (postalCode != null) {
                address.put("postalCode", postalCode);
            }
            if (propertyRegistrationNumber != null) {
                // propertyRegistrationNumber is sent as a JSON number here, whereas
                // toPhysicalAddress reads it back through getString.
                address.put("propertyRegistrationNumber", propertyRegistrationNumber);
            }
            registerLocation("address", address, cashRegisterCode);
        } catch (Exception e) {
            HttpUtil.logError("Cannot register location address " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Each coordinate is truncated to ten places and trailing zeros are then stripped:
     * 48.14816123456789 becomes "48.1481612345", 17.1 becomes "17.1", and 20 becomes "20" because
     * toPlainString expands the stripped 2E+1.
     */
    public static void registerLocationGps(final String cashRegisterCode, final BigDecimal latitude, final BigDecimal longitude) {
        try {
            final JSONObject gps = new JSONObject();
            gps.put("latitude", latitude.setScale(10, RoundingMode.DOWN).stripTrailingZeros().toPlainString());
            gps.put("longitude", longitude.setScale(10, RoundingMode.DOWN).stripTrailingZeros().toPlainString());
            registerLocation("gps", gps, cashRegisterCode);
        } catch (Exception e) {
            HttpUtil.logError("Cannot register location gps " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Sends a single free-text value as the location under the "other" type.
     */
    public static void registerLocationOther(final String cashRegisterCode, final String value) {
        try {
            final JSONObject other = new JSONObject();
            other.put("value", value);
            registerLocation("other", other, cashRegisterCode);
        } catch (Exception e) {
            HttpUtil.logError("Cannot register location other " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Wraps the location object as data.location next to data.cashRegisterCode and POSTs it to
     * locations/ followed by the type; the three callers pass only "address", "gps" or "other". A
     * status other than 200 or 202 throws with the error body as the message, which the caller
     * logs and wraps again.
     */
    private static void registerLocation(final String type, final JSONObject object, final String cashRegisterCode) throws Exception {
        final JSONObject request = new JSONObject();
        final JSONObject data = new JSONObject();
        request.put("data", data);
        data.put("location", object);
        data.put("cashRegisterCode", cashRegisterCode);
        final byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
        final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
        final URL url = new URL("http://" + ipAddress + ":3010/api/v1/requests/locations/" + type);
        final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        // Location requests use 10-second connect and read timeouts.
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(10000);
        httpConnection.setRequestMethod("POST");
        httpConnection.setDoOutput(true);
        httpConnection.setFixedLengthStreamingMode(bytes.length);
        httpConnection.setRequestProperty("Content-Type", "application/json");
        setAuthHeader(httpConnection);
        httpConnection.connect();
        try(OutputStream out = httpConnection.getOutputStream()) {
            out.write(bytes);
        }
        if (httpConnection.getResponseCode() != 200 && httpConnection.getResponseCode() != 202) {
            final String result = HttpUtil.readResultFromStream(httpConnection.getErrorStream());
            throw new RuntimeException(result);
        }
    }

    /**
     * GETs the latest valid certificate for one cash register with 3-second timeouts. A
     * non-success status throws with the reply body as its message; the outer catch then wraps it,
     * so the caller's RuntimeException message is that body text.
     */
    public static NDCertificateResult getLatestValidCertificate(final String cashRegisterCode) {
        try {
            final URL url = new URL("http://" + SkFiscalSettingsStorage.getIPAddress() + ":3010/api/v1/certificates/valid/latest?cashRegisterCode=" + cashRegisterCode);
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(3000);
            httpConnection.setReadTimeout(3000);
            httpConnection.setRequestMethod("GET");
            setAuthHeader(httpConnection);
            httpConnection.connect();
            if (httpConnection.getResponseCode() == 200 || httpConnection.getResponseCode() == 202) {
                final String result = HttpUtil.readResultFromStream(httpConnection.getInputStream());
                final JSONObject jsonObject = new JSONObject(result);
                return toCertificateResult(jsonObject);
            } else {
                final String result = HttpUtil.readResultFromStream(httpConnection.getErrorStream());
                throw new RuntimeException(result);
            }
        } catch (Exception e) {
            HttpUtil.logError("Cannot get latest valid certificate " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * A null cash register code omits the query string and lists certificates without a filter;
     * otherwise the code is URL-encoded. The reply must be a JSON array, and each element is
     * mapped through toCertificateResult.
     */
    public static List<NDCertificateResult> getCertificates(final String cashRegisterCode) {
        try {
            String path = "/api/v1/certificates";
            if (cashRegisterCode != null) {
                path += "?cashRegisterCode=" + URLEncoder.encode(cashRegisterCode, "UTF-8");
            }
            final String responseGet = httpGet(path);
            final JSONArray json = new JSONArray(responseGet);
            final List<NDCertificateResult> result = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                result.add(toCertificateResult(json.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            HttpUtil.logError("Cannot get certificates " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Sends the keystore bytes as single-line Base64 (NO_WRAP) with the type fixed to PKCS12; a
     * null password leaves the key out. The reply is parsed as the single stored certificate.
     */
    public static NDCertificateResult addCertificate(final String alias, final byte[] content, final String password) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("keyStoreType", "PKCS12");
            jsonObject.put("alias", alias);
            jsonObject.put("data", Base64.encodeToString(content, Base64.NO_WRAP));
            if (password != null) {
                jsonObject.put("password", password);
            }
            final String responsePost = httpPost("/api/v1/certificates", jsonObject);
            final JSONObject json = new JSONObject(responsePost);
            return toCertificateResult(json);
        } catch (Exception e) {
            HttpUtil.logError("Cannot add certificate " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Delegates to the three-argument overload with the address and credentials currently in the
     * settings storage.
     */
    public static List<NDIdentity> getIdentities() {
        return getIdentities(SkFiscalSettingsStorage.getIPAddress(), SkFiscalSettingsStorage.getUsername(), SkFiscalSettingsStorage.getPassword());
    }

    /**
     * Takes the address and credentials as arguments instead of reading the settings storage, and
     * passes them straight to httpGet. The reply must be a JSON array; each element becomes an
     * NDIdentity.
     */
    public static List<NDIdentity> getIdentities(final String ipAddress, final String username, final String password) {
        try {
            final String responseGet = httpGet(ipAddress, username, password, "/api/v1/identities");
            final JSONArray json = new JSONArray(responseGet);
            final List<NDIdentity> result = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                result.add(toIdentity(json.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            HttpUtil.logError("Cannot get identities " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The dic value is URL-encoded into the path; the reply is a single identity object.
     */
    public static NDIdentity getIdentity(final String dic) {
        try {
            final String responseGet = httpGet("/api/v1/identities/" + URLEncoder.encode(dic, "UTF-8"));
            final JSONObject json = new JSONObject(responseGet);
            return toIdentity(json);
        } catch (Exception e) {
            HttpUtil.logError("Cannot get identity " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Serialises the identity with toIdentityJson and returns the identity parsed from the
     * server's reply rather than the object passed in.
     */
    public static NDIdentity addIdentity(final NDIdentity identity) {
        try {
            final String responsePost = httpPost("/api/v1/identities", toIdentityJson(identity));
            final JSONObject json = new JSONObject(responsePost);
            return toIdentity(json);
        } catch (Exception e) {
            HttpUtil.logError("Cannot add identity " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Uses the stored address and credentials for the shared GET path.
     */
    private static String httpGet(final String path) throws IOException {
        return httpGet(SkFiscalSettingsStorage.getIPAddress(), SkFiscalSettingsStorage.getUsername(), SkFiscalSettingsStorage.getPassword(), path);
    }

    /**
     * Uses 10-second timeouts. testResult throws a RuntimeException for any status other than 200
     * or 202; it is not an IOException, but it still reaches the callers' catch of Exception.
     */
    private static String httpGet(final String ipAddress, final String username, final String password, final String path) throws IOException {
        final URL url = new URL("http://" + ipAddress + ":3010" + path);
        final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(10000);
        httpConnection.setRequestMethod("GET");
        setAuthHeader(httpConnection, username, password);
        httpConnection.connect();
        testResult(httpConnection);
        return HttpUtil.readResultFromStream(httpConnection.getInputStream());
    }

    /**
     * Unlike the GET overload, always uses the stored address and credentials. The body is written
     * before testResult reads the status, and the reply is read only after that check passes.
     */
    private static String httpPost(final String path, final JSONObject jsonObject) throws IOException {
        final byte[] bytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
        final URL url = new URL("http://" + ipAddress + ":3010" + path);
        final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setConnectTimeout(10000);
        httpConnection.setReadTimeout(10000);
        httpConnection.setRequestMethod("POST");
        httpConnection.setDoOutput(true);
        httpConnection.setFixedLengthStreamingMode(bytes.length);
        httpConnection.setRequestProperty("Content-Type", "application/json");
        setAuthHeader(httpConnection);
        httpConnection.connect();
        try(OutputStream out = httpConnection.getOutputStream()) {
            out.write(bytes);
        }
        testResult(httpConnection);
        return HttpUtil.readResultFromStream(httpConnection.getInputStream());
    }

    /**
     * Each field is null when its key is missing or holds JSON null, so a partial reply still
     * yields a result; the argument order must match the NDCertificateResult constructor.
     */
    private static NDCertificateResult toCertificateResult(final JSONObject json) throws JSONException {
        return new NDCertificateResult(
                getString(json, "alias"),
                getString(json, "cashRegisterCode"),
                getString(json, "issueDate"),
                getString(json, "expirationDate"),
                getString(json, "serialNumber"),
                getBoolean(json, "isNotYetValid"),
                getBoolean(json, "isValid"),
                getBoolean(json, "isAboutToExpire"),
                getInteger(json, "daysToExpire"),
                getBoolean(json, "isExpired")
        );
    }

    /**
     * A missing organizationUnit gives a null unit. cashRegisterType is turned into the enum with
     * valueOf, which throws IllegalArgumentException for an unknown name; that escapes this
     * method's JSONException signature and reaches the caller's catch of Exception.
     */
    private static NDIdentity toIdentity(final JSONObject json) throws JSONException {
        final JSONObject organizationUnitJson =  getObject(json, "organizationUnit");
        final NDIdentity.OrganizationUnit organizationUnit = organizationUnitJson == null ? null : new NDIdentity.OrganizationUnit(
                getString(organizationUnitJson, "cashRegisterCode"),
                getString(organizationUnitJson, "cashRegisterType") == null ? null : NDIdentity.CashRegisterType.valueOf(getString(organizationUnitJson, "cashRegisterType")),
                getBoolean(organizationUnitJson, "hasRegistrationException"),
                getString(organizationUnitJson, "organizationUnitName"),
                toPhysicalAddress(getObject(organizationUnitJson, "physicalAddress")));

        return new NDIdentity(
                getString(json, "dic"),
                getString(json, "ico"),
                getString(json, "icdph"),
                getString(json, "corporateBodyFullName"),
                organizationUnit,
                toPhysicalAddress(getObject(json, "physicalAddress"))
        );
    }

    /**
     * Returns null for a null object, which lets callers pass getObject results straight in; the
     * postal code sits in the nested deliveryAddress object, not at the top level.
     */
    private static NDIdentity.PhysicalAddress toPhysicalAddress(final JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        final JSONObject deliveryAddressJson = getObject(json, "deliveryAddress");
        return new NDIdentity.PhysicalAddress(
                getString(json, "country"),
                getString(json, "streetName"),
                getString(json, "municipality"),
                getString(json, "buildingNumber"),
                getString(json, "propertyRegistrationNumber"),
                deliveryAddressJson == null ? null : getString(deliveryAddressJson, "postalCode")
        );
    }

    /**
     * Mirrors toIdentity so a round trip keeps the same shape: dic and corporateBodyFullName are
     * always put, and dropped by org.json when null, while optional fields and empty sub-objects
     * are skipped.
     */
    private static JSONObject toIdentityJson(final NDIdentity identity) throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("dic", identity.getDic());
        putIfNotNull(json, "ico", identity.getIco());
        putIfNotNull(json, "icdph", identity.getIcdph());
        json.put("corporateBodyFullName", identity.getCorporateBodyFullName());
        final NDIdentity.OrganizationUnit organizationUnit = identity.getOrganizationUnit();
        if (organizationUnit != null) {
            final JSONObject childJson = new JSONObject();
            childJson.put("cashRegisterCode", organizationUnit.getCashRegisterCode());
            if (organizationUnit.getCashRegisterType() != null) {
                // The enum is written by its name(), which is the form toIdentity later passes to
                // valueOf.
                childJson.put("cashRegisterType", organizationUnit.getCashRegisterType().name());
            }
            putIfNotNull(childJson, "hasRegistrationException", organizationUnit.getHasRegistrationException());
            putIfNotNull(childJson, "organizationUnitName", organizationUnit.getOrganizationUnitName());
            putIfNotNull(childJson, "physicalAddress", toPhysicalAddressJson(organizationUnit.getPhysicalAddress()));
            json.put("organizationUnit", childJson);
        }
        putIfNotNull(json, "physicalAddress", toPhysicalAddressJson(identity.getPhysicalAddress()));
        return json;
    }

    /**
     * Inverse of toPhysicalAddress: a non-null postal code is nested under deliveryAddress, and a
     * null address gives null, which putIfNotNull then leaves out.
     */
    private static JSONObject toPhysicalAddressJson(final NDIdentity.PhysicalAddress physicalAddress) throws JSONException {
        if (physicalAddress == null) {
            return null;
        }
        final JSONObject json = new JSONObject();
        json.put("country", physicalAddress.getCountry());
        json.put("streetName", physicalAddress.getStreetName());
        putIfNotNull(json, "municipality", physicalAddress.getMunicipality());
        putIfNotNull(json, "buildingNumber", physicalAddress.getBuildingNumber());
        putIfNotNull(json, "propertyRegistrationNumber", physicalAddress.getPropertyRegistrationNumber());
        if (physicalAddress.getPostalCode() != null) {
            final JSONObject childJson = new JSONObject();
            childJson.put("postalCode", physicalAddress.getPostalCode());
            json.put("deliveryAddress", childJson);
        }
        return json;
    }

    /**
     * Skips null values so optional fields are absent from the body rather than sent as JSON null.
     */
    private static void putIfNotNull(final JSONObject json, final String key, final Object object) throws JSONException {
        if (object != null) {
            json.put(key, object);
        }
    }

    /**
     * Uses 3-second timeouts. product and capacity are optional, so the fields they hold stay null
     * when those sections are missing; capacity values are read as Long, and isReadOnly is null
     * unless present and non-null.
     */
    public static NDStorageInfoResult getStorageInfo() {
        try {
            final URL url = new URL("http://" + SkFiscalSettingsStorage.getIPAddress() + ":3010/api/v1/storage/info");
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(3000);
            httpConnection.setReadTimeout(3000);
            httpConnection.setRequestMethod("GET");
            setAuthHeader(httpConnection);
            httpConnection.connect();
            if (httpConnection.getResponseCode() == 200 || httpConnection.getResponseCode() == 202) {
                final String result = HttpUtil.readResultFromStream(httpConnection.getInputStream());
                final JSONObject jsonObject = new JSONObject(result);
                final JSONObject product = getObject(jsonObject, "product");
                String vendorName = null; String name = null; String version = null; String serialNumber= null;
                if (product != null) {
                    vendorName = getString(product, "vendorName");
                    name = getString(product, "name");
                    version = getString(product, "version");
                    serialNumber = getString(product, "serialNumber");
                }
                final JSONObject capacity = getObject(jsonObject, "capacity");
                Long total = null; Long used = null;
                if (capacity != null) {
                    total = isValid(capacity, "total") ? capacity.getLong("total") : null;
                    used = isValid(capacity, "used") ? capacity.getLong("used") : null;
                }
                Boolean isReadOnly = null;
                if (isValid(jsonObject, "isReadOnly")) {
                    isReadOnly = jsonObject.getBoolean("isReadOnly");
                }
                return new NDStorageInfoResult(vendorName, name, version, serialNumber, total, used, isReadOnly);
            } else {
                final String result = HttpUtil.readResultFromStream(httpConnection.getErrorStream());
                throw new RuntimeException(result);
            }
        } catch (Exception e) {
            HttpUtil.logError("Cannot get storage info " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Pulls receiptNumber and okp from request.data, the service-side id from response.data.id,
     * and isSuccessful only when that key is present. A body that is not a JSON object, such as an
     * HTML error page, gives an unsuccessful result carrying the parse message, with the
     * validation flag cleared even for a 400 reply.
     */
    private static NDResult toResult(final String result, final boolean isValidationException) {
        try {
            final JSONObject jsonObject = new JSONObject(result);
            Integer receiptNumber = null;
            String okp = null;
            final JSONObject request = getObject(jsonObject, "request");
            if (request != null) {
                final JSONObject data = getObject(request, "data");
                if (data != null) {
                    receiptNumber = getInteger(data, "receiptNumber");
                    okp = getString(data, "okp");
                }
            }
            String extId = null;
            final JSONObject response = getObject(jsonObject, "response");
            if (response != null) {
                final JSONObject data = getObject(response, "data");
                if (data != null) {
                    extId = getString(data, "id");
                }
            }

            final Boolean isSuccessful = isValid(jsonObject, "isSuccessful")
                    ? jsonObject.getBoolean("isSuccessful")
                    : null;

            // The error text takes the last of three sources that is present: error.message, then
            // the whole errors object as a string, then title plus detail. A reply with
            // error.message "X" and an errors object ends up with the errors text.
            Integer errorCode = null;
            String errorMessage = null;
            final JSONObject error = getObject(jsonObject, "error");
            if (error != null) {
                errorMessage = getString(error, "message");
                errorCode = getInteger(error, "code");
            }
            final JSONObject errors = getObject(jsonObject, "errors");
            if (errors != null) {
                errorMessage = errors.toString();
            }

            final String traceId = getString(jsonObject, "traceId");
            final String title = getString(jsonObject, "title");
            final String detail = getString(jsonObject, "detail");
            // String concatenation turns a missing detail into the text "null", so a title of "Bad
            // request" with no detail gives "Bad request null".
            if (title != null) {
                errorMessage = title + " " + detail;
            }

            return new NDResult(receiptNumber, okp, extId, isSuccessful, errorMessage, errorCode, traceId, isValidationException);
        } catch (JSONException e) {
            return new NDResult(null, null, null, false, e.getMessage(), null, null, false);
        }
    }

    /**
     * Reads the stored username and password on every request, so a credential change is picked up
     * on the next call.
     */
    private static void setAuthHeader(final HttpURLConnection httpConnection) {
        setAuthHeader(httpConnection, SkFiscalSettingsStorage.getUsername(), SkFiscalSettingsStorage.getPassword());
    }

    /**
     * The header is added only when both username and password are non-null and non-empty;
     * otherwise the request goes out without Authorization. For example, user "user" with password
     * "pass" gives "Basic dXNlcjpwYXNz".
     */
    private static void setAuthHeader(final HttpURLConnection httpConnection, final String username, final String password) {
        if (username != null && !username.isEmpty()) {
            if (password != null && !password.isEmpty()) {
                final String authString = username + ":" + password;
                final String authHeaderValue = "Basic " + Base64.encodeToString(authString.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                httpConnection.setRequestProperty("Authorization", authHeaderValue);
            }
        }
    }

    /**
     * Treats only 200 and 202 as success. Any other status throws a RuntimeException whose message
     * is the code, a space and the error body, or just "500 " when there is no error stream. An
     * IOException while reading the status is wrapped in a RuntimeException too.
     */
    private static void testResult(final HttpURLConnection httpConnection) {
        try {
            final int code = httpConnection.getResponseCode();
            if (code != 200 && code != 202) {
                String errorDetails = "";
                final InputStream errorStream = httpConnection.getErrorStream();
                if (errorStream != null) {
                    errorDetails = HttpUtil.readResultFromStream(errorStream);
                }
                throw new RuntimeException(code + " " + errorDetails);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the service to reprint a receipt, identified by the same externalId that
     * registerFiscalReceipt sent. The POST has an empty body and is checked by testResult.
     */
    public static void printReceiptCopy(final ReceiptId receiptId, final String cashRegisterCode) {
        try {
            // A zero-length array, so fixed-length streaming declares Content-Length 0 and the
            // write sends nothing.
            final byte[] bytes = new byte[0];
            final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
            final URL url = new URL("http://" + ipAddress + ":3010/api/v1/requests/receipts/print_copy?cashRegisterCode=" + cashRegisterCode + "&externalId=" + receiptId.getId().toString());
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(bytes.length);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            setAuthHeader(httpConnection);
            httpConnection.connect();
            try(OutputStream out = httpConnection.getOutputStream()) {
                out.write(bytes);
            }
            testResult(httpConnection);
        } catch (Exception e) {
            HttpUtil.logError("Cannot receipt copy " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The flag picks the withdraw or deposit endpoint, and the amount is sent as its absolute
     * value, so -5.5 and 5.5 both go out as "5.50". HALF_DOWN means 10.005 becomes "10.00" while
     * 10.006 becomes "10.01".
     */
    public static void depositWithdraw(final BigDecimal amount, final String cashRegisterCode, final boolean isWithdraw) {
        try {
            final JSONObject jsonObjectReceipt = new JSONObject();
            final JSONObject jsonObjectRequest = new JSONObject();
            jsonObjectReceipt.put("request", jsonObjectRequest);
            final JSONObject jsonObjectData = new JSONObject();
            jsonObjectRequest.put("data", jsonObjectData);
            jsonObjectData.put("cashRegisterCode", cashRegisterCode);
            jsonObjectData.put("amount", amount.abs().setScale(2, RoundingMode.HALF_DOWN).toPlainString());

            final byte[] bytes = jsonObjectReceipt.toString().getBytes(StandardCharsets.UTF_8);
            final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
            final URL url = isWithdraw
                    ? new URL("http://" + ipAddress + ":3010/api/v1/requests/receipts/withdraw")
                    : new URL("http://" + ipAddress + ":3010/api/v1/requests/receipts/deposit");
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(bytes.length);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            setAuthHeader(httpConnection);
            httpConnection.connect();
            try(OutputStream out = httpConnection.getOutputStream()) {
                out.write(bytes);
            }
            testResult(httpConnection);
        } catch (Exception e) {
            HttpUtil.logError("Cannot call deposit withdraw" + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Sends an empty POST to the printer drawer endpoint; any status other than 200 or 202 is
     * logged and rethrown.
     */
    public static void drawerOpening() {
        try {
            final byte[] bytes = new byte[0];
            final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
            final URL url = new URL("http://" + ipAddress + ":3010/api/v1/printers/open_drawer");
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(bytes.length);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            setAuthHeader(httpConnection);
            httpConnection.connect();
            try(OutputStream out = httpConnection.getOutputStream()) {
                out.write(bytes);
            }
            testResult(httpConnection);
        } catch (Exception e) {
            HttpUtil.logError("Cannot call open drawer" + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Sends the text with an empty contentFlags array to the printer endpoint; a null text is
     * dropped from the body by org.json.
     */
    public static void print(final String text) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("text", text);
            jsonObject.put("contentFlags", new JSONArray());
            final byte[] bytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
            final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
            final URL url = new URL("http://" + ipAddress + ":3010/api/v1/printers/print");
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(bytes.length);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            setAuthHeader(httpConnection);
            httpConnection.connect();
            try(OutputStream out = httpConnection.getOutputStream()) {
                out.write(bytes);
            }
            testResult(httpConnection);
        } catch (Exception e) {
            HttpUtil.logError("Cannot call open drawer" + e.getMessage(),  e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Returns null for a missing key or an explicit JSON null, but getJSONObject still throws
     * JSONException when the value exists and is not an object.
     */
    private static JSONObject getObject(final JSONObject object, final String key) throws JSONException {
        return isValid(object, key) ? object.getJSONObject(key) : null;
    }

    /**
     * org.json's getString coerces numbers and booleans to text, so a numeric field read here
     * comes back as its string form.
     */
    private static String getString(final JSONObject object, final String key) throws JSONException {
        return isValid(object, key) ? object.getString(key) : null;
    }

    /**
     * getInt accepts numeric strings such as "12" but throws JSONException for text that is not a
     * number.
     */
    private static Integer getInteger(final JSONObject object, final String key) throws JSONException {
        return isValid(object, key) ? object.getInt(key) : null;
    }

    private static Boolean getBoolean(final JSONObject object, final String key) throws JSONException {
        return isValid(object, key) ? object.getBoolean(key) : null;
    }

    /**
     * has alone is not enough, because a key holding JSON null would pass it and the typed getters
     * would then fail or return the null marker.
     */
    private static boolean isValid(final JSONObject object, final String key) {
        return object.has(key) && !object.isNull(key);
    }

    /**
     * Returns true when a TCP connection to port 3010 succeeds within one second; no HTTP request
     * or credentials are sent, so true only means the port accepts connections. The socket is
     * closed by try-with-resources either way.
     */
    public static boolean isAppReady() {
        final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ipAddress, 3010), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a cash invoice with the cash record id as externalId and 12-second timeouts. Unlike
     * depositWithdraw, the amount keeps its sign, with HALF_DOWN rounding to two places. Unlike
     * registerFiscalReceipt, failures are logged and rethrown instead of being returned.
     */
    public static void registerCashInvoice(final String cashRegisterCode, final String invoiceNumber, final BigDecimal amount, final CashRecordId cashRecordId) {
        try {
            final JSONObject jsonObjectReceipt = new JSONObject();
            final JSONObject jsonObjectRequest = new JSONObject();
            jsonObjectReceipt.put("request", jsonObjectRequest);
            final JSONObject jsonObjectData = new JSONObject();
            jsonObjectRequest.put("data", jsonObjectData);
            jsonObjectData.put("cashRegisterCode", cashRegisterCode);
            jsonObjectData.put("invoiceNumber", invoiceNumber);
            jsonObjectData.put("amount", amount.setScale(2, RoundingMode.HALF_DOWN).toPlainString());
            jsonObjectRequest.put("externalId", cashRecordId.getId().toString());

            final byte[] bytes = jsonObjectReceipt.toString().getBytes(StandardCharsets.UTF_8);
            final String ipAddress = SkFiscalSettingsStorage.getIPAddress();
            final URL url = new URL("http://" + ipAddress + ":3010/api/v1/requests/receipts/invoice");
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setConnectTimeout(12000);
            httpConnection.setReadTimeout(12000);
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setFixedLengthStreamingMode(bytes.length);
            httpConnection.setRequestProperty("Content-Type", "application/json");
            setAuthHeader(httpConnection);
            httpConnection.connect();
            try(OutputStream out = httpConnection.getOutputStream()) {
                out.write(bytes);
            }
            testResult(httpConnection);
        } catch (Exception e) {
            HttpUtil.logError("Nine digits receipt error " + e.getMessage(), e, "NineDigits");
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
