/*
 * Payment providers a transaction can come from; both the stored value and the API value are the
 * constant's name.
 */
package com.braredex.client.sumup.storage;

public enum TransactionSource {
    sumUp,
    sunmi,
    mypos,
    gpTom,
    sumUpSdk,
    viva,
    comgate,
    gpTomSwitch,
    softPay,
    comgateCloud,
    teyaCloud,
    teyaSDK;

    /**
     * valueOf throws IllegalArgumentException for a name not listed here, so renaming a constant
     * breaks reading rows stored under the old name.
     */
    public static TransactionSource fromDbValue(String dbValue) {
        if (dbValue==null)
            return null;
        else
            return TransactionSource.valueOf(dbValue);
    }

    public String toApiValue() {
        return name();
    }
    public String toDbValue() {
        return name();
    }
}
