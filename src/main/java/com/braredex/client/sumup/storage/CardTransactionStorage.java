/*
 * SQLite table of card transactions keyed by the payment's foreign transaction id, with a
 * serverStatus column that tracks delivery to the server. A row is inserted as waiting, and
 * updateTransaction and updateTransactionJson fill in the payment result. updateSetReady then
 * hands the row to CardTransactionSender through getReadyTransactions, and setSentStatus closes
 * it. init must run before any query, because every method uses the DbStorage it stores; onCreate
 * and onUpgrade build and migrate the table.
 */
package com.braredex.client.sumup.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braredex.Util;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.storage.DbStorage;
import com.braredex.client.storage.DbStorageUtil;
import com.braredex.client.storage.Storage;

import java.util.ArrayList;
import java.util.List;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

public class CardTransactionStorage implements Storage {

    private static final String RECEIPT_ID="receiptId";
    private static final String TRANSACTION_CODE = "transactionCode";
    private static final String FOREIGN_TRANSACTION_ID = "foreignTransactionId";
    private static final String STATUS = "status";
    private static final String MESSAGE = "message";
    private static final String CREATED = "created";
    private static final String MODIFIED = "modified";
    private static final String JSON_DATA = "jsonData";
    private static final String SERVER_STATUS = "serverStatus";
    private static final String SOURCE = "source";

    private static final String FLAGS = "flags";

    /**
     * Values of serverStatus: waiting while the payment may still change, ready once it can be
     * sent, and sent after the send callback reported success.
     */
    private static final String SERVER_STATUS_WAITING = "waiting";
    private static final String SERVER_STATUS_READY = "ready";
    private static final String SERVER_STATUS_SENT = "sent";


    public static final String CARD_TRANSACTIONS = "CardTransactions";


    /**
     * Timestamps are stored as epoch milliseconds in INT columns, and the primary key allows one
     * row per foreign transaction id.
     */
    private static final String TABLE_CREATE =
            "CREATE TABLE " + CARD_TRANSACTIONS + " ("
                    +FOREIGN_TRANSACTION_ID+" TEXT PRIMARY KEY, "
                    +RECEIPT_ID+" TEXT, "
                    +TRANSACTION_CODE+" TEXT, "
                    + MESSAGE+" TEXT, "
                    + STATUS+" TEXT, "
                    +CREATED+" INT, "
                    +MODIFIED+" INT, "
                    +SERVER_STATUS+ " TEXT, "
                    +FLAGS+" INT, "
                    +JSON_DATA+" TEXT, "
                    +SOURCE+" TEXT"
            + ")";

    /**
     * Index backing the lookup by receipt in getTransactions.
     */
    private static final String TABLE_INDEX_CREATE = "CREATE INDEX i_card_transaction_receipt_id ON " + CARD_TRANSACTIONS + " (" + RECEIPT_ID + ")";


    /**
     * Adds the source column to tables built before schema version 17; existing rows get NULL
     * there.
     */
    private static final String MIGRATE_16_TO_17 = "ALTER TABLE "+CARD_TRANSACTIONS+" ADD COLUMN "+SOURCE+" TEXT";

    DbStorage dbStorage;

    /**
     * Sets only receipt, id, creation time, source and waiting status; message, status, code and
     * JSON stay NULL until the update methods run. The primary key rejects a second insert with
     * the same transaction id.
     */
    public void createTransaction(TransactionId transactionId, ReceiptId receiptId, TransactionSource source) throws DbInsertException {
        ContentValues contentValues  = new ContentValues();
        contentValues.put(RECEIPT_ID, receiptId.toString());
        contentValues.put(FOREIGN_TRANSACTION_ID, transactionId.toString());
        contentValues.put(CREATED, Instant.now().toEpochMilli());
        contentValues.put(SOURCE, source.toDbValue());
        contentValues.put(SERVER_STATUS, SERVER_STATUS_WAITING);
        DbStorageUtil.insert(dbStorage.getWritableDatabase(), CARD_TRANSACTIONS, contentValues);

    }
    /**
     * Stores the terminal's message and status and puts the row back to waiting, even if it was
     * already ready or sent, so it is not sent again until updateSetReady runs.
     */
    public void updateTransaction(TransactionId transactionId, String newMessage, String sumUpStatus) {
        ContentValues contentValues  = new ContentValues();
        contentValues.put(MESSAGE, newMessage);
        contentValues.put(STATUS, sumUpStatus);
        contentValues.put(MODIFIED, Instant.now().toEpochMilli());
        contentValues.put(SERVER_STATUS, SERVER_STATUS_WAITING);

        int updatedRows = dbStorage.getWritableDatabase().update(CARD_TRANSACTIONS, contentValues, FOREIGN_TRANSACTION_ID + "=?", new String[] {transactionId.toString()});
        // Exactly one row must match the primary key. Zero means the id was never inserted, and
        // the method logs and throws rather than silently doing nothing; each update method
        // repeats this check.
        if (updatedRows != 1) {
            Util.logException(null, "Problem with update transaction " +transactionId, null);
            throw new RuntimeException("No record");
        }
    }

    /**
     * Fills in the raw JSON and transaction code without touching serverStatus, so this call does
     * not change whether the row is picked up for sending.
     */
    public void updateTransactionJson(TransactionId transactionId, String jsonData, String transactionCode) {
        ContentValues contentValues  = new ContentValues();
        contentValues.put(JSON_DATA, jsonData);
        contentValues.put(TRANSACTION_CODE, transactionCode);
        contentValues.put(MODIFIED, Instant.now().toEpochMilli());
        int updatedRows = dbStorage.getWritableDatabase().update(CARD_TRANSACTIONS, contentValues, FOREIGN_TRANSACTION_ID + "=?", new String[] {transactionId.toString()});
        if (updatedRows != 1) {
            Util.logException(null, "Problem with update transaction " +transactionId, null);
            throw new RuntimeException("No record");
        }
    }

    /**
     * Makes the row visible to getReadyTransactions, which CardTransactionSender reads.
     */
    public void updateSetReady(TransactionId transactionId) {
        ContentValues contentValues  = new ContentValues();
        contentValues.put(MODIFIED, Instant.now().toEpochMilli());
        contentValues.put(SERVER_STATUS, SERVER_STATUS_READY);
        int updatedRows = dbStorage.getWritableDatabase().update(CARD_TRANSACTIONS, contentValues, FOREIGN_TRANSACTION_ID + "=?", new String[] {transactionId.toString()});
        if (updatedRows != 1) {
            Util.logException(null, "Problem with update transaction " +transactionId, null);
            throw new RuntimeException("No record");
        }
    }

    /**
     * Called from CardTransactionSender's success callback; unlike the other updates, it leaves
     * modified unchanged.
     */
    public void setSentStatus(TransactionId transactionId) {

        ContentValues contentValues  = new ContentValues();
        contentValues.put(SERVER_STATUS, SERVER_STATUS_SENT);
        int updatedRows = dbStorage.getWritableDatabase().update(CARD_TRANSACTIONS, contentValues, FOREIGN_TRANSACTION_ID + "=?", new String[] {transactionId.toString()});
        if (updatedRows != 1) {
            Util.logException(null, "Problem with update transaction " +transactionId, null);
            throw new RuntimeException("No record");
        }
    }

    /**
     * Finds the receipt a transaction belongs to, or null when there is none.
     */
    public ReceiptId getReceiptIdByTransaction(TransactionId transactionId) {
         try (Cursor cursor = dbStorage.getReadableDatabase().query(CARD_TRANSACTIONS, new String[] {RECEIPT_ID}, FOREIGN_TRANSACTION_ID +"=?", new String[] {transactionId.toString()} , null, null, null)){
            List<CardTransaction> result = new ArrayList<>();
            // moveToFirst returns false on an empty cursor, so no match yields null; with a match,
            // the first row's receipt id is returned at once.
            while (cursor.moveToFirst()) {
                ReceiptId receiptId = ReceiptId.fromString(cursor.getString(cursor.getColumnIndex(RECEIPT_ID)));
                return receiptId;
            }
            return null;
         }
    }


    /**
     * Returns every transaction of a receipt, newest first by created, or an empty list when the
     * receipt has none. The projection must list each column read below, because getColumnIndex
     * returns -1 for a column that was not selected.
     */
    public List<CardTransaction> getTransactions(ReceiptId receiptId) {
        try (Cursor cursor = dbStorage.getReadableDatabase().query(CARD_TRANSACTIONS, new String[] {RECEIPT_ID, TRANSACTION_CODE, FOREIGN_TRANSACTION_ID, MESSAGE, CREATED, STATUS, JSON_DATA, SOURCE}, RECEIPT_ID+"=?", new String[] {receiptId.toString()} , null, null, CREATED + " DESC")){
            List<CardTransaction> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                ReceiptId receiptId1 = ReceiptId.fromString(cursor.getString(cursor.getColumnIndex(RECEIPT_ID)));
                TransactionId transactionId1 = TransactionId.fromString(cursor.getString(cursor.getColumnIndex(FOREIGN_TRANSACTION_ID)));
                String transactionCode = cursor.getString(cursor.getColumnIndex(TRANSACTION_CODE));
                String status = cursor.getString(cursor.getColumnIndex(STATUS));
                String message = cursor.getString(cursor.getColumnIndex(MESSAGE));
                // Converts epoch milliseconds into wall time in the device's zone; for example,
                // 3600000 read in a zone one hour ahead of UTC gives a local time of 02:00.
                LocalDateTime created = Instant.ofEpochMilli(cursor.getLong(cursor.getColumnIndex(CREATED))).atZone(ZoneId.systemDefault()).toLocalDateTime();
                // NULL for rows from before the version 17 migration, which fromDbValue turns into
                // a null source.
                TransactionSource source = TransactionSource.fromDbValue(cursor.getString(cursor.getColumnIndex(SOURCE)));
                String jsonData = cursor.getString(cursor.getColumnIndex(JSON_DATA));
                result.add(new CardTransaction(
                        receiptId1,
                    transactionId1,
                    transactionCode,
                    status,
                    message,
                    created,
                    jsonData,
                    source
                ));
            }
            return result;
        }
    }

    /**
     * Same mapping as getTransactions, but filtered on serverStatus ready across all receipts; any
     * change to the column mapping has to be made in both methods.
     */
    public List<CardTransaction> getReadyTransactions() {
        try (Cursor cursor = dbStorage.getReadableDatabase().query(CARD_TRANSACTIONS, new String[] {RECEIPT_ID, TRANSACTION_CODE, FOREIGN_TRANSACTION_ID, MESSAGE, CREATED, STATUS, JSON_DATA, SOURCE}, SERVER_STATUS+"=?", new String[] {SERVER_STATUS_READY} , null, null, CREATED + " DESC")){
            List<CardTransaction> result = new ArrayList<>();
            while (cursor.moveToNext()) {
                ReceiptId receiptId = ReceiptId.fromString(cursor.getString(cursor.getColumnIndex(RECEIPT_ID)));
                TransactionId transactionId = TransactionId.fromString(cursor.getString(cursor.getColumnIndex(FOREIGN_TRANSACTION_ID)));
                String transactionCode = cursor.getString(cursor.getColumnIndex(TRANSACTION_CODE));
                String status = cursor.getString(cursor.getColumnIndex(STATUS));
                String message = cursor.getString(cursor.getColumnIndex(MESSAGE));
                LocalDateTime created = Instant.ofEpochMilli(cursor.getLong(cursor.getColumnIndex(CREATED))).atZone(ZoneId.systemDefault()).toLocalDateTime();
                TransactionSource source = TransactionSource.fromDbValue(cursor.getString(cursor.getColumnIndex(SOURCE)));
                String jsonData = cursor.getString(cursor.getColumnIndex(JSON_DATA));
                result.add(new CardTransaction(
                        receiptId,
                    transactionId,
                    transactionCode,
                    status,
                    message,
                    created,
                    jsonData,
                    source
                ));
            }
            return result;
        }
    }

    @Override
    public void init(Context context, DbStorage dbStorage) {
        this.dbStorage = dbStorage;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
        db.execSQL(TABLE_INDEX_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 17) {
            db.execSQL(MIGRATE_16_TO_17);
        }
    }
}
