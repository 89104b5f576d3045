/*
 * Four order display modes, stored as their exact constant names; fromDbValue throws on unknown
 * names.
 */
package com.braredex.client.order;

public enum OrderDisplayType {
    staff,
    staffGrouped,
    customer,
    pickupQR;

    public String toDbValue() {
        return name();
    }
    
    public static OrderDisplayType fromDbValue(String dbValue) {
        return OrderDisplayType.valueOf(dbValue);
    }
}
