/*
 * Two bill kinds whose constant name is the stored form; deserialize maps null or any unknown
 * string back to temporary.
 */
package com.braredex.client.bill.model;

public enum BillType {
    permanent, temporary;

    public String serialize() {
        return name();
    }

    public static BillType deserialize(String value) {
        if (value == null) {
            return BillType.temporary;
        }
        for (BillType b : BillType.values()) {
            if (b.serialize().equals(value)) {
                return b;
            }
        }
        return BillType.temporary;
    }
}
