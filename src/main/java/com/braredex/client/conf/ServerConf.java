/*
 * Immutable holder of configuration received from the server. It holds two groups of credentials
 * prefixed viva and teya, a viva amount and currency code, a websocket flag, three fiscal receiver
 * counts and waits, and a fiscalFrom timestamp. deserialize builds it from a JSON object and
 * serialize writes it back. ServerConfiguration uses this pair to store the object in preferences
 * and reload it, so the two methods must keep the same keys.
 */
package com.braredex.client.conf;

import com.braredex.client.connector.JsonUtil;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class ServerConf {

    private final String vivaClientId;
    private final String vivaApiKey;
    private final BigDecimal vivaAmount;
    /**
     * Boxed Integer fields can hold null, which is how an unset value is kept. The fallback
     * ServerConf in ServerConfiguration sets every one of them to null.
     */
    private final Integer vivaCurrencyCode;
    private final boolean webSocket;
    private final String teyaClientId;
    private final String teyaClientSecret;
    private final Integer fiscalReceiverCount;
    private final Integer fiscalReceiverIncrementWait;
    private final Integer fiscalReceiverBaseWait;
    private final LocalDateTime fiscalFrom;

    public ServerConf(String vivaClientId, String vivaApiKey, BigDecimal vivaAmount,
                      Integer vivaCurrencyCode, boolean webSocket, String teyaClientId,
                      String teyaClientSecret, Integer fiscalReceiverCount,
                      Integer fiscalReceiverIncrementWait, Integer fiscalReceiverBaseWait, LocalDateTime fiscalFrom) {
        this.vivaClientId = vivaClientId;
        this.vivaApiKey = vivaApiKey;
        this.vivaAmount = vivaAmount;
        this.vivaCurrencyCode = vivaCurrencyCode;
        this.webSocket = webSocket;
        this.teyaClientId = teyaClientId;
        this.teyaClientSecret = teyaClientSecret;
        this.fiscalReceiverCount = fiscalReceiverCount;
        this.fiscalReceiverIncrementWait = fiscalReceiverIncrementWait;
        this.fiscalReceiverBaseWait = fiscalReceiverBaseWait;
        this.fiscalFrom = fiscalFrom;
    }

    public static ServerConf deserialize(JSONObject json) throws JSONException {
        String vivaClientId = JsonUtil.getString(json, "vivaClientId");
        String vivaApiKey = JsonUtil.getString(json, "vivaApiKey");
        BigDecimal vivaAmount = JsonUtil.getBDIfExists(json, "vivaAmount");
        Integer vivaCurrencyCode = JsonUtil.getIntegerIfExists(json, "vivaCurrencyCode");
        // optBoolean yields false when the key is absent, so a missing flag turns websocket use
        // off.
        boolean webSocket = json.optBoolean("webSocket", false);
        String teyaClientId = JsonUtil.getString(json, "teyaClientId");
        String teyaClientSecret = JsonUtil.getString(json, "teyaClientSecret");
        Integer fiscalReceiverCount = JsonUtil.getIntegerIfExists(json, "fiscalReceiverCount");
        Integer fiscalReceiverIncrementWait = JsonUtil.getIntegerIfExists(json, "fiscalReceiverIncrementWait");
        Integer fiscalReceiverBaseWait = JsonUtil.getIntegerIfExists(json, "fiscalReceiverBaseWait");
        // Parsed only when the key exists and is not JSON null, otherwise fiscalFrom is null.
        // LocalDateTime.parse expects ISO local date-time text, the same form toString writes on
        // serialize. Any other text throws an unchecked DateTimeParseException, not a
        // JSONException.
        LocalDateTime fiscalFrom = json.has("fiscalFrom") && !json.isNull("fiscalFrom") ?
                LocalDateTime.parse(json.getString("fiscalFrom")) : null;

        return new ServerConf(vivaClientId, vivaApiKey, vivaAmount, vivaCurrencyCode, webSocket,
                teyaClientId, teyaClientSecret, fiscalReceiverCount, fiscalReceiverIncrementWait,
                fiscalReceiverBaseWait, fiscalFrom);
    }

    /**
     * Protected, so ServerConfiguration in the same package can persist the object. Fields that
     * are null are written through put with a null value, which removes the key. On reload,
     * deserialize then sees those keys as absent.
     */
    protected JSONObject serialize() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("vivaClientId", vivaClientId);
        obj.put("vivaApiKey", vivaApiKey);
        // The amount is stored as a JSON number through its double value, not as a plain string
        // like in ComgateCloudTransaction.
        obj.put("vivaAmount", vivaAmount != null ? vivaAmount.doubleValue() : null);
        obj.put("vivaCurrencyCode", vivaCurrencyCode);
        obj.put("webSocket", webSocket);
        obj.put("teyaClientId", teyaClientId);
        obj.put("teyaClientSecret", teyaClientSecret);
        obj.put("fiscalReceiverCount", fiscalReceiverCount);
        obj.put("fiscalReceiverIncrementWait", fiscalReceiverIncrementWait);
        obj.put("fiscalReceiverBaseWait", fiscalReceiverBaseWait);
        obj.put("fiscalFrom", fiscalFrom != null ? fiscalFrom.toString() : null);
        return obj;
    }

    public String getVivaClientId() {
        return vivaClientId;
    }

    public String getVivaApiKey() {
        return vivaApiKey;
    }

    public BigDecimal getVivaAmount() {
        return vivaAmount;
    }

    public Integer getVivaCurrencyCode() {
        return vivaCurrencyCode;
    }

    public boolean isWebSocket() {
        return webSocket;
    }

    public String getTeyaClientId() {
        return teyaClientId;
    }

    public String getTeyaClientSecret() {
        return teyaClientSecret;
    }

    public Integer getFiscalReceiverCount() {
        return fiscalReceiverCount;
    }

    public Integer getFiscalReceiverIncrementWait() {
        return fiscalReceiverIncrementWait;
    }

    public Integer getFiscalReceiverBaseWait() {
        return fiscalReceiverBaseWait;
    }

    public LocalDateTime getFiscalFrom() {
        return fiscalFrom;
    }
}
