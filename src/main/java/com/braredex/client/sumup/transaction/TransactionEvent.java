/*
 * Holds one transaction event read from SumUp JSON and can be built only through fromJson. id and
 * timestamp are required, so a missing one, or an unparsable timestamp, is logged and yields null.
 * type and status are optional and default to empty strings through optString, so a missing type
 * maps to EventType.NONE.
 */
package com.braredex.client.sumup.transaction;

import com.braredex.Util;
import com.braredex.client.sumup.SumUpUtil;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class TransactionEvent {
    private final String eventId;
    private final LocalDateTime date;
    private final EventType type;
    private final String status;

    private TransactionEvent(final String eventId, LocalDateTime date,
                             EventType type, String status) {
        this.eventId = eventId;
        this.date = date;
        this.type = type;
        this.status = status;
    }

    public String getEventId() {
        return eventId;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public EventType getType() {
        return type;
    }

    /**
     * Raw status string, kept without mapping, unlike the type.
     */
    public String getStatus() {
        return status;
    }

    public static TransactionEvent fromJson(final JSONObject jsonObject) {

        try {
            String eventId = jsonObject.getString("id");
            String timestamp = jsonObject.getString("timestamp");

            String type = jsonObject.optString("type");
            String status = jsonObject.optString("status");

            LocalDateTime timestampDate = SumUpUtil.parseJsonDateWithTimeZone(timestamp);

            return new TransactionEvent(eventId, timestampDate, EventType.fromJson(type), status);

        } catch (JSONException e) {
            Util.logException(null, "Cannot get transaction event", e);
        } catch (ParseException e) {
            Util.logException(null, "Cannot get transaction event", e);
        }
        // Callers must handle this null result.
        return null;
    }
}
