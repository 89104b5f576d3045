/*
 * Maps the simple status string in a transaction's JSON to a constant, matching each non-null
 * value exactly and case-sensitively. Null, unknown or differently cased input returns NONE, which
 * the payment fragment takes as a cue to fetch the transaction again.
 */
package com.braredex.client.sumup.transaction;

public enum SimpleStatus {
    CANCEL_FAILED    ("CANCEL_FAILED"),
    CANCELLED        ("CANCELLED"),
    CHARGEBACK       ("CHARGEBACK"),
    FAILED           ("FAILED"),
    REFUND_FAILED    ("REFUND_FAILED"),
    REFUNDED         ("REFUNDED"),
    SUCCESSFUL       ("SUCCESSFUL"),
    NONE             (null);


    String jsonVal;

    SimpleStatus(String jsonVal) {
        this.jsonVal = jsonVal;
    }

    public static SimpleStatus fromJson(final String value) {
        for (SimpleStatus simpleStatus: values()) {
            if (simpleStatus.jsonVal != null &&  simpleStatus.jsonVal.equals(value)) {
                return simpleStatus;
            }
        }
        return NONE;
    }
}
