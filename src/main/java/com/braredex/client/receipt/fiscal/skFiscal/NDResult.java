/*
 * Immutable result of a receipt operation. It holds receipt data (receiptNumber, okp, id) next to
 * error details (errorMessage, errorCode, traceId) and two outcome flags, read through getters and
 * printed by toString.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

public class NDResult {

    private final Integer receiptNumber;
    private final String okp;
    private final String id;
    /**
     * successful is a nullable Boolean while validationError is a primitive boolean, so only
     * validationError always has a value. Nothing here ties the receipt fields to successful, so
     * callers should test the flags rather than assume which fields are filled.
     */
    private final Boolean successful;
    private final String errorMessage;
    private final Integer errorCode;

    private final String traceId;
    private final boolean validationError;

    public NDResult(Integer receiptNumber, String okp, String id, Boolean successful, String errorMessage,
                    Integer errorCode, String traceId, boolean validationError) {
        this.receiptNumber = receiptNumber;
        this.okp = okp;
        this.id = id;
        this.successful = successful;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.traceId = traceId;
        this.validationError = validationError;
    }

    public Integer getReceiptNumber() {
        return receiptNumber;
    }

    public String getOkp() {
        return okp;
    }

    public String getId() {
        return id;
    }

    public Boolean getSuccessful() {
        return successful;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getTraceId() {
        return traceId;
    }

    public boolean isValidationError() {
        return validationError;
    }

    @Override
    public String toString() {
        // okp, id, errorMessage and traceId print quoted, so a null shows as 'null'.
        return "NDResult{" +
                "receiptNumber=" + receiptNumber +
                ", okp='" + okp + '\'' +
                ", id='" + id + '\'' +
                ", successful=" + successful +
                ", errorMessage='" + errorMessage + '\'' +
                ", errorCode=" + errorCode +
                ", traceId='" + traceId + '\'' +
                ", validationError=" + validationError +
                '}';
    }
}
