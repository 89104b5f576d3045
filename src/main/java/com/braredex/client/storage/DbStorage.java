/*
 * Opens the SQLite database named POS and passes its lifecycle on to three table stores for
 * receipts, card transactions and cash records. The constructor builds each store, adds it to a
 * list and calls init on each with the context and this helper. SQLiteOpenHelper later calls
 * onCreate or onUpgrade when the database is opened, and each call is forwarded to every store in
 * list order. Callers reach the stores through the getters.
 */
package com.braredex.client.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.braredex.client.cash.CashRecordStorage;
import com.braredex.client.receipt.storage.ReceiptStorage;
import com.braredex.client.sumup.storage.CardTransactionStorage;

import java.util.ArrayList;
import java.util.List;

public class DbStorage extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * on the next open.
     */
    private static final int DATABASE_VERSION = 21;

    private static final String DATABASE_NAME = "POS";

    private static DbStorage instance;

    private List<Storage> storageList = new ArrayList<>();

    private ReceiptStorage receiptStorage;
    private CardTransactionStorage cardTransactionStorage;
    private CashRecordStorage cashRecordStorage;

    
    // Constructor
    public DbStorage(Context context) {

        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        receiptStorage = new ReceiptStorage();
        storageList.add(receiptStorage);

        cardTransactionStorage = new CardTransactionStorage();
        storageList.add(cardTransactionStorage);

        cashRecordStorage = new CashRecordStorage();
        storageList.add(cashRecordStorage);

        for (Storage s: storageList) {
            s.init(context, this);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (Storage s: storageList) {
            s.onCreate(db);
        }
     }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (Storage s: storageList) {
            s.onUpgrade(db, oldVersion, newVersion);
        }
    }


    public ReceiptStorage getReceiptStorage() {
        return receiptStorage;
    }

    public CardTransactionStorage getCardTransactionStorage() {
        return cardTransactionStorage;
    }

    public CashRecordStorage getCashRecordStorage() {
        return cashRecordStorage;
    }


}
