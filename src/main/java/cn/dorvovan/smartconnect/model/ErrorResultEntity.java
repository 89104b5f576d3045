package cn.dorvovan.smartconnect.model;

/**
 * Error part of a JSON reply. Every field may be null.
 */
public class ErrorResultEntity {
    private String errorCode;
    private String exception;
    private String supportID;

    public String getErrorCode() {
        return errorCode;
    }

    public String getException() {
        return exception;
    }

    public String getSupportID() {
        return supportID;
    }
}
