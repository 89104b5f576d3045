/*
 * Holds the fields of an inquiry result and copies them through an Android Parcel so they can
 * cross a Binder call. writeToParcel and readFromParcel walk the same fourteen fields in the same
 * order. CREATOR builds a new object from a Parcel, and the getters only return what was read. A
 * field added or moved on one side only would shift every later read.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of an earlier payment, asked for by its transaction id. result 0 means accepted. Amounts
 * are decimal strings in major units and may be null or "null".
 */
public class InquireResultEntity implements Parcelable {
    private int result;
    private String tipAmount;
    private String amount;
    private String batchNumber;
    private String receiptNumber;
    private String terminalID;
    private String emvAid;
    private String cardProduct;
    private String cardDataEntry;
    private String cardNumber;
    /**
     * Boxed so it can be null, unlike pinOk in the transaction result, which is a plain boolean.
     */
    private Boolean pinOk;
    private String approvedCode;
    private String sequenceNumber;
    private String currencyCode;

    public InquireResultEntity() {
    }

    protected InquireResultEntity(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Used by the listener Stub through readTypedObject after a non-zero marker.
     */
    public static final Creator<InquireResultEntity> CREATOR = new Creator<InquireResultEntity>() {
        @Override
        public InquireResultEntity createFromParcel(Parcel in) {
            return new InquireResultEntity(in);
        }

        @Override
        public InquireResultEntity[] newArray(int size) {
            // Slots start as null; no objects are built here.
            return new InquireResultEntity[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    public void readFromParcel(Parcel in) {
        result = in.readInt();
        tipAmount = in.readString();
        amount = in.readString();
        batchNumber = in.readString();
        receiptNumber = in.readString();
        terminalID = in.readString();
        emvAid = in.readString();
        cardProduct = in.readString();
        cardDataEntry = in.readString();
        cardNumber = in.readString();
        // readValue reads the type tag and value that writeValue wrote, and returns null when null
        // was written; the Boolean class loader is enough for a built-in type.
        pinOk = (Boolean) in.readValue(Boolean.class.getClassLoader());
        approvedCode = in.readString();
        sequenceNumber = in.readString();
        currencyCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        dest.writeString(tipAmount);
        dest.writeString(amount);
        dest.writeString(batchNumber);
        dest.writeString(receiptNumber);
        dest.writeString(terminalID);
        dest.writeString(emvAid);
        dest.writeString(cardProduct);
        dest.writeString(cardDataEntry);
        dest.writeString(cardNumber);
        // writeValue keeps null apart from false, which a plain int could not.
        dest.writeValue(pinOk);
        dest.writeString(approvedCode);
        dest.writeString(sequenceNumber);
        dest.writeString(currencyCode);
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel holds no file descriptors.
        return 0;
    }

    public int getResult() {
        return result;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public String getAmount() {
        return amount;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getTerminalID() {
        return terminalID;
    }

    public String getEmvAid() {
        return emvAid;
    }

    public String getCardProduct() {
        return cardProduct;
    }

    public String getCardDataEntry() {
        return cardDataEntry;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Boolean isPinOk() {
        return pinOk;
    }

    public String getApprovedCode() {
        return approvedCode;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
