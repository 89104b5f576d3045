/*
 * Request body the client fills through setters before it is turned into JSON; it has no getters,
 * so the conversion must read the private fields directly.
 */
package cn.dorvovan.smartconnect.model;

/**
 * Body of transactionRequestV2, sent as JSON. amount is in minor units.
 */
public class TransactionRequestV2Entity {
    /**
     * Minor units: a charge of 12.34 is set as 1234, while the result entities return amounts as
     * decimal strings in major units.
     */
    private long amount;
    private String transactionID;
    private boolean printByPaymentApp;
    private boolean tipCollect;
    private String redirectPackageName;
    private TransactionRequestRedirectInfoEntity redirectInfo;
    private String originReferenceNum;
    /**
     * A plain int with no listed values here; if it is never set, it stays 0.
     */
    private int transactionType;

    public void setAmount(long amount) {
        this.amount = amount;
    }

    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    public void setPrintByPaymentApp(boolean printByPaymentApp) {
        this.printByPaymentApp = printByPaymentApp;
    }

    public void setTipCollect(boolean tipCollect) {
        this.tipCollect = tipCollect;
    }

    public void setRedirectPackageName(String redirectPackageName) {
        this.redirectPackageName = redirectPackageName;
    }

    public void setRedirectInfo(TransactionRequestRedirectInfoEntity redirectInfo) {
        this.redirectInfo = redirectInfo;
    }

    public void setOriginReferenceNum(String originReferenceNum) {
        this.originReferenceNum = originReferenceNum;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }
}
