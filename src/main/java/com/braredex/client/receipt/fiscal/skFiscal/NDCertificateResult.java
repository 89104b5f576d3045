/*
 * Immutable holder for the status of a certificate tied to a cash register code, filled by the
 * constructor, read through getters and printed by toString.
 */
package com.braredex.client.receipt.fiscal.skFiscal;

public class NDCertificateResult {

    private final String alias;
    private final String cashRegisterCode;
    /**
     * Issue and expiration dates are kept as plain strings, so this class does no date parsing or
     * comparison.
     */
    private final String issueDate;
    private final String expirationDate;
    private final String serialNumber;
    /**
     * The status flags and daysToExpire use wrapper types, so each can be null when not supplied,
     * and callers must check before unboxing to avoid NullPointerException. Nothing here derives
     * one flag from another or from daysToExpire.
     */
    private final Boolean notYetValid;
    private final Boolean valid;
    private final Boolean aboutToExpire;
    private final Integer daysToExpire;
    private final Boolean expired;

    public NDCertificateResult(String alias, String cashRegisterCode, String issueDate, String expirationDate,
                               String serialNumber, Boolean notYetValid, Boolean valid,
                               Boolean aboutToExpire, Integer daysToExpire, Boolean expired) {
        this.alias = alias;
        this.cashRegisterCode = cashRegisterCode;
        this.issueDate = issueDate;
        this.expirationDate = expirationDate;
        this.serialNumber = serialNumber;
        this.notYetValid = notYetValid;
        this.valid = valid;
        this.aboutToExpire = aboutToExpire;
        this.daysToExpire = daysToExpire;
        this.expired = expired;
    }

    public String getAlias() { return alias; }
    public String getCashRegisterCode() { return cashRegisterCode; }
    public String getIssueDate() { return issueDate; }
    public String getExpirationDate() { return expirationDate; }
    public String getSerialNumber() { return serialNumber; }
    public Boolean getNotYetValid() { return notYetValid; }
    public Boolean getValid() { return valid; }
    public Boolean getAboutToExpire() { return aboutToExpire; }
    public Integer getDaysToExpire() { return daysToExpire; }
    public Boolean getExpired() { return expired; }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the others are not. So a null alias
        // prints as alias='null', while a null valid prints as valid=null.
        return "NDCertificateResult{" +
                "alias='" + alias + '\'' +
                ", cashRegisterCode='" + cashRegisterCode + '\'' +
                ", issueDate='" + issueDate + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", notYetValid=" + notYetValid +
                ", valid=" + valid +
                ", aboutToExpire=" + aboutToExpire +
                ", daysToExpire=" + daysToExpire +
                ", expired=" + expired +
                '}';
    }

}
