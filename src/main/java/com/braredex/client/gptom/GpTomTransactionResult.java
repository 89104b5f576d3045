/*
 * Final outcome of a GpTom transaction; both API and stored values are exact constant names.
 */
package com.braredex.client.gptom;

public enum GpTomTransactionResult {
    ACCEPTED,
    DECLINED,
    CANCELLED;

    public static GpTomTransactionResult fromGpTomApiValue(String str) {
        return GpTomTransactionResult.valueOf(str);
    }

    public String toDbValue() {
        return name();
    }
}
