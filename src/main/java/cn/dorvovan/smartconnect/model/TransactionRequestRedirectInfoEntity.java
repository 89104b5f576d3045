package cn.dorvovan.smartconnect.model;

/**
 * The activity the payment app returns to when the transaction ends.
 */
public class TransactionRequestRedirectInfoEntity {
    private String packageName;
    private String clazz;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }
}
