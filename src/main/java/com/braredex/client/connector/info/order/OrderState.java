/*
 * Lists the three order states. The API and database forms are both the constant name, so
 * fromApiValue and fromDbValue throw IllegalArgumentException on any other text.
 */
package com.braredex.client.connector.info.order;

public enum OrderState {
    created, finished, deleted;

    public static OrderState fromApiValue(String apiValue) {
        return OrderState.valueOf(apiValue);
    }

    public String toDbValue() {
        return name();
    }

    public static OrderState fromDbValue(String dbValue) {
        return OrderState.valueOf(dbValue);
    }

    public String toApiValue() {
        return name();
    }
}
