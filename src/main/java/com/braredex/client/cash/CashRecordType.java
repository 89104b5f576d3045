/*
 * Kinds of cash record. Database and API values are both the constant's name, and parsing uses
 * valueOf, so an unknown string throws IllegalArgumentException.
 */
package com.braredex.client.cash;

public enum CashRecordType {
    ADD,
    REMOVE,
    OTHER_INVOICE,
    OTHER_INVOICE_RETURN;

    public static CashRecordType fromApiValue(String value) {
        return CashRecordType.valueOf(value);
    }

    public String toDbValue() {
        return name();
    }

    public String toApiValue() {
        return name();
    }

    public static CashRecordType fromDbValue(String value) {
        return CashRecordType.valueOf(value);
    }

}
