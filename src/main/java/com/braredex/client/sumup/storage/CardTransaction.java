/*
 * Immutable record of one card payment tied to a receipt. CardTransactionStorage builds it from a
 * table row, and toTransferJson turns it into JSON for sending to a server. The getters only
 * return the constructor values, so toTransferJson holds all of the logic.
 */
package com.braredex.client.sumup.storage;

import com.braredex.client.receipt.model.ReceiptId;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDateTime;

public class CardTransaction {

    /**
     * Key names for toTransferJson; they match the column names in CardTransactionStorage, so each
     * field keeps its name from table to JSON.
     */
    private static final String RECEIPT_ID="receiptId";
    private static final String TRANSACTION_CODE = "transactionCode";
    private static final String FOREIGN_TRANSACTION_ID = "foreignTransactionId";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String CREATED = "created";
    private static final String JSON_DATA = "jsonData";
    private static final String SOURCE = "source";

    private final ReceiptId receiptId;
    private final TransactionId foreignTransactionId;
    private final String jsonData;
    private final String transactionCode;
    private final String status;
    private final String message;
    private final LocalDateTime created;
    /**
     * Null for rows stored before the source column existed, because fromDbValue maps a missing
     * value to null.
     */
    private final TransactionSource source;


    public CardTransaction(
            ReceiptId receiptId,
            TransactionId foreignTransactionId,
                            String transactionCode,
                            String status,
                            String message,
                            LocalDateTime created,
                            String jsonData,
                            TransactionSource source) {
        this.receiptId = receiptId;
        this.foreignTransactionId = foreignTransactionId;
        this.transactionCode = transactionCode;
        this.status = status;
        this.message = message;
        this.created = created;
        this.jsonData = jsonData;
        this.source = source;
    }

    public ReceiptId getReceiptId() {
        return receiptId;
    }

    public TransactionId getForeignTransactionId() {
        return foreignTransactionId;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getStatus() {
        return status;
    }

    public TransactionSource getSource() {
        return source;
    }

    public String getMessage() {
        return message;
    }

    public String getJsonData() {
        return jsonData;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    /**
     * Writes every field into the caller's object as strings. Created, foreign transaction id and
     * receipt id are dereferenced, so they must be non-null. Message, status, transaction code and
     * JSON data are still null on a row the update methods never touched, and org.json's put
     * removes the key for a null value rather than writing it.
     */
    public void toTransferJson(JSONObject parent, TransactionSource defaultSource) throws JSONException {
        parent.put(CREATED, getCreated().toString());
        parent.put(FOREIGN_TRANSACTION_ID, getForeignTransactionId().toString());
        parent.put(MESSAGE, getMessage());
        parent.put(RECEIPT_ID, getReceiptId().toString());
        parent.put(STATUS, getStatus());
        parent.put(TRANSACTION_CODE, getTransactionCode());
        parent.put(JSON_DATA, getJsonData());
        // A null source falls back to defaultSource, so rows from before the source column still
        // send a value.
        parent.put(SOURCE, getSource() != null ? getSource().toApiValue() : defaultSource.toApiValue());
    }
}
