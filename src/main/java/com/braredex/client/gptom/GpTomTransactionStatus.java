/*
 * Lifecycle stages of a GpTom transaction, parsed from constant names or from integer codes.
 * isFinal separates end stages from those still running.
 */
package com.braredex.client.gptom;

public enum GpTomTransactionStatus {
    CREATED,
    STARTED,
    INIT_OK,
    INIT_ERROR,
    IN_PROGRESS,
    COMPLETED,
    CANCELLED,
    ERROR;

    public static GpTomTransactionStatus fromGpTomApiValue(String str) {
        return GpTomTransactionStatus.valueOf(str);
    }

    public String toDbValue() {
        return name();
    }

    /**
     * A null code or any unlisted one, such as 0 or 4, maps to ERROR. INIT_OK has no code here, so
     * this method never returns it.
     */
    public static GpTomTransactionStatus fromInteger(Integer statusInteger) {
        if (statusInteger == null) {
            return GpTomTransactionStatus.ERROR;
        }

        switch (statusInteger) {
            case 1:
                return GpTomTransactionStatus.CREATED;
            case 2:
                return GpTomTransactionStatus.STARTED;
            case 3:
                return GpTomTransactionStatus.INIT_ERROR;
            case 5:
                return GpTomTransactionStatus.IN_PROGRESS;
            case 6:
                return GpTomTransactionStatus.COMPLETED;
            case 7:
                return GpTomTransactionStatus.CANCELLED;
            default:
                return GpTomTransactionStatus.ERROR;
        }
    }

    /**
     * CREATED, STARTED, INIT_OK and IN_PROGRESS are the stages not counted as final.
     */
    public boolean isFinal() {
        return this == INIT_ERROR ||
                this == COMPLETED ||
                this == CANCELLED ||
                this == ERROR;
    }
}
