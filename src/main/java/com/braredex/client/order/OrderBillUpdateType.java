/*
 * Three bill-update choices stored by constant name; fromDbValue throws on any other string.
 */
package com.braredex.client.order;

public enum OrderBillUpdateType {
    update,
    keep,
    ask;

    public String toDbValue() {
        return toString();
    }

    public static OrderBillUpdateType fromDbValue(String type) {
        return valueOf(type);
    }
}
