/*
 * Holds a payment result and moves it across Binder as a Parcelable. writeToParcel and
 * readFromParcel handle the same fourteen fields in the same order. CREATOR rebuilds an object
 * through the protected constructor, which just calls readFromParcel. The layout differs from the
 * inquiry result in two places: it has cardEntryType where that one has cardProduct, and pinOk is
 * a plain boolean. So the two Parcels are not interchangeable.
 */
package cn.dorvovan.smartconnect.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Result of a payment. result 0 means accepted. Amounts are decimal strings in major units and
 * may be null or "null".
 */
public class TransactionResultEntity implements Parcelable {
    private int result;
    private String tipAmount;
    private String amount;
    private String batchNumber;
    private String receiptNumber;
    private String terminalID;
    private String emvAid;
    /**
     * Boxed so a missing entry type stays null across the Parcel.
     */
    private Integer cardEntryType;
    private String cardDataEntry;
    private String cardNumber;
    /**
     * Primitive, so there is no unknown state: a missing value reads as false.
     */
    private boolean pinOk;
    private String approvedCode;
    private String sequenceNumber;
    private String currencyCode;

    public TransactionResultEntity() {
    }

    protected TransactionResultEntity(Parcel in) {
        readFromParcel(in);
    }

    public static final Creator<TransactionResultEntity> CREATOR = new Creator<TransactionResultEntity>() {
        @Override
        public TransactionResultEntity createFromParcel(Parcel in) {
            return new TransactionResultEntity(in);
        }

        @Override
        public TransactionResultEntity[] newArray(int size) {
            return new TransactionResultEntity[size];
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
        // Cast from readValue, which returns null when null was written and an Integer otherwise.
        cardEntryType = (Integer) in.readValue(Integer.class.getClassLoader());
        cardDataEntry = in.readString();
        cardNumber = in.readString();
        // Any non-zero int counts as true; the writer only sends 1 or 0.
        pinOk = in.readInt() != 0;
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
        // writeValue puts a type tag in front, so null can be told apart from a number.
        dest.writeValue(cardEntryType);
        dest.writeString(cardDataEntry);
        dest.writeString(cardNumber);
        // true is sent as 1 and false as 0, and readFromParcel turns it back with readInt.
        dest.writeInt(pinOk ? 1 : 0);
        dest.writeString(approvedCode);
        dest.writeString(sequenceNumber);
        dest.writeString(currencyCode);
    }

    @Override
    public int describeContents() {
        // No file descriptors in the Parcel.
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

    public Integer getCardEntryType() {
        return cardEntryType;
    }

    public String getCardDataEntry() {
        return cardDataEntry;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public boolean isPinOk() {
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
