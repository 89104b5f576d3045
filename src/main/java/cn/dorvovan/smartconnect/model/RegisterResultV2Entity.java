package cn.dorvovan.smartconnect.model;

/**
 * JSON reply of transactionRegisterV2. error is null when the registration succeeded.
 */
public class RegisterResultV2Entity {
    private String transactionId;
    private ErrorResultEntity error;

    public String getTransactionId() {
        return transactionId;
    }

    public ErrorResultEntity getError() {
        return error;
    }
}
