/*
 * Maps a transaction event's JSON type string to a constant by exact, case-sensitive match in
 * fromJson. A null or unrecognised string yields NONE, whose own value is null.
 */
package com.braredex.client.sumup.transaction;

public enum EventType {
    PAYOUT                 ("PAYOUT"),
    CHARGE_BACK            ("CHARGE_BACK"),
    REFUND                 ("REFUND"),
    NONE                   (null);


    String jsonVal;

    EventType(String jsonVal) {
        this.jsonVal = jsonVal;
    }

    public static EventType fromJson(final String value) {
        for (EventType eventType : values()) {
            if (eventType.jsonVal != null &&  eventType.jsonVal.equals(value)) {
                return eventType;
            }
        }
        return NONE;
    }
}
