/*
 * Two order-creation modes stored by constant name; fromDbValue returns bill for any unknown or
 * null string.
 */
package com.braredex.client.order;

public enum OrderCreationType {
    bill,
    billAndReceipt;


    public String toDbValue() {
        return toString();
    }

    public static OrderCreationType fromDbValue(String type) {
        for (OrderCreationType t : values()) {
            if (t.toDbValue().equals(type)) {
                return t;
            }
        }
        return bill;
    }

}
