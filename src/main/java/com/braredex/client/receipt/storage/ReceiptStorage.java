/*
 * Stores point-of-sale receipts, their line items and each item's additional taxes in three SQLite
 * tables, and answers the sync, search and reporting queries built on those rows. init must run
 * first to hand over the DbStorage that every other method opens databases through; onCreate
 * builds the current schema and onUpgrade brings older databases forward one column at a time.
 * store writes a receipt and all its children in one transaction, and getReceiptById reads them
 * back in the reverse order (taxes, then items, then the receipt row) so each level can be handed
 * the one below it. Most report queries share the WHERE clause from generateWhere, which limits
 * rows to the company held in the application's settings and leaves out prepared receipts. Many
 * update methods also set the sync update status to UPDATE_REQUIRED, which makes the row show up
 * in getReceiptByUpdateStatus.
 */
package com.braredex.client.receipt.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braredex.client.PosApplication;
import com.braredex.client.bill.model.BillId;
import com.braredex.client.connector.info.item.ItemId;
import com.braredex.client.connector.info.subject.CustomerId;
import com.braredex.client.connector.info.tax.TaxId;
import com.braredex.client.connector.info.tax.TaxType;
import com.braredex.client.dialog.CashUtil;
import com.braredex.client.event.Event;
import com.braredex.client.event.EventType;
import com.braredex.client.receipt.model.AdditionalReceiptItemTax;
import com.braredex.client.receipt.model.AdditionalReceiptItemTaxEx;
import com.braredex.client.receipt.model.ClientComputedDataStatus;
import com.braredex.client.receipt.model.FiscalStatus;
import com.braredex.client.receipt.model.PaymentType;
import com.braredex.client.receipt.model.Receipt;
import com.braredex.client.receipt.model.ReceiptCreationMode;
import com.braredex.client.receipt.model.ReceiptId;
import com.braredex.client.receipt.model.ReceiptItem;
import com.braredex.client.receipt.model.ReceiptItemId;
import com.braredex.client.receipt.model.ReceiptItemType;
import com.braredex.client.receipt.model.ReceiptStatus;
import com.braredex.client.receipt.model.ReceiptValidity;
import com.braredex.client.receipt.model.SyncCreateStatus;
import com.braredex.client.receipt.model.SyncUpdateStatus;
import com.braredex.client.settings.company.CompanyId;
import com.braredex.client.settings.user.UserId;
import com.braredex.client.storage.DbInsertException;
import com.braredex.client.storage.DbStorage;
import com.braredex.client.storage.DbStorageUtil;
import com.braredex.client.storage.Storage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

/**
 * Implements the Storage lifecycle of init, onCreate and onUpgrade and keeps no receipt data in
 * memory; the only instance state is what init hands over, and each call reads or writes the
 * database directly.
 */
public class ReceiptStorage implements Storage {

    /**
     * Header table with one row per receipt; items and additional taxes refer to it through their
     * receipt_id text column.
     */
    private static final String RECEIPT_TABLE = "receipt";

    /**
     * The lower-case constants are the exact SQL column names and serve both as ContentValues keys
     * and as pieces of query strings. Several of them share a name with a parameter or local
     * variable (id, num, buyer, note, validity), which is why some methods write ReceiptStorage.id
     * and the like to reach the constant.
     */
    private static final String id = "id";
    /**
     * Epoch milliseconds, computed from the receipt's local date-time in the device's default time
     * zone; range filters and every "newest first" ordering use this column.
     */
    private static final String date_time = "date_time";
    /**
     * The year, month and day columns copy the local calendar date of date_time at store time so
     * getTotalForDay can match a day with plain equality. prepareReceipt writes them, but they are
     * not in receiptColumns and are never read back into a Receipt.
     */
    private static final String date_year = "date_year";
    private static final String date_month = "date_month";
    private static final String date_day = "date_day";
    private static final String header = "header";
    private static final String footer = "footer";
    private static final String seller = "seller";
    private static final String code1 = "code1";
    private static final String code2 = "code2";
    /**
     * Integer sequence number per code1 group: getLastReceiptNumber takes its maximum, the getLast
     * lookups skip rows below 1, and updateValidityAndClearReceiptNumber sets it to 0.
     * receipt_number is stored separately as text and is matched case-insensitively in
     * openReceiptCursor.
     */
    private static final String num = "num";
    private static final String receipt_number = "receipt_number";
    private static final String receipt_amount = "receipt_amount";
    private static final String receipt_status = "receipt_status";
    private static final String payment_type = "payment_type";
    private static final String currency = "currency";
    private static final String buyer = "buyer";
    private static final String cash_register = "cash_register";
    private static final String note = "note";
    private static final String company_id = "company_id";
    private static final String user_id = "user_id";
    private static final String original_receipt_id = "original_receipt_id";
    private static final String client_computed_data = "client_computed_data";
    private static final String server_computed_data = "server_computed_data";
    private static final String client_computed_data_status = "client_computed_data_status";
    private static final String validity = "validity";
    private static final String print_num = "print_num";
    private static final String amount_received = "amount_received";
    private static final String shift_code = "shift_code";
    private static final String bank_account = "bank_account";
    private static final String bill_name = "bill_name";
    private static final String bill_num = "bill_num";
    private static final String customer_id = "customer_id";
    private static final String actual_loyalty_points = "actual_loyalty_points";
    private static final String sync_create_status = "sync_create_status";
    private static final String sync_update_status = "sync_update_status";
    private static final String fiscal_status = "fiscal_status";
    private static final String fiscal_message = "fiscal_message";
    private static final String fiscal_code = "fiscal_code";
    private static final String bill_id = "bill_id";
    private static final String received_exchange_rate = "received_exchange_rate";
    private static final String received_currency = "received_currency";
    private static final String received_amount_in_currency = "received_amount_in_currency";
    private static final String tax_number = "tax_number";
    private static final String receipt_creation_mode = "receipt_creation_mode";

    /**
     * Full current schema for a new install. Every column that a MIGRATE constant adds appears
     * here too, with the same default, so a fresh database and an upgraded one have the same
     * columns; column order differs, but every query names its columns, so order does not matter.
     * A column added later needs both an entry here and a new migration step.
     */
    private static final String CREATE_RECEIPT_TABLE = "CREATE TABLE " + RECEIPT_TABLE + " (" + id + " TEXT PRIMARY KEY, " + date_time + " INT, " + date_year + " INT, " + date_month + " INT, " + date_day + " INT, " + header + " TEXT, " + footer + " TEXT, " + seller + " TEXT, " + code1 + " TEXT, " + code2 + " TEXT, " + num + " INT, " + receipt_number + " TEXT, " + receipt_amount + " REAL, " + receipt_status + " TEXT, " + sync_create_status + " TEXT, " + sync_update_status + " TEXT," + payment_type + " TEXT," + currency + " TEXT," + buyer + " TEXT, " + cash_register + " TEXT, " + note + " TEXT, " + company_id + " TEXT, " + user_id + " TEXT, " + server_computed_data + " TEXT, " + client_computed_data + " TEXT, " + client_computed_data_status + " TEXT, " + original_receipt_id + " TEXT, " + validity + " TEXT DEFAULT \"" + ReceiptValidity.valid.toDbValue() + "\" NOT NULL, " + print_num + " INT DEFAULT 0, " + amount_received + " REAL DEFAULT 0 NOT NULL, " + shift_code + " TEXT DEFAULT \"\" NOT NULL, " + bank_account + " TEXT, " + bill_name + " TEXT, " + bill_num + " INT, " + customer_id + " TEXT, " + actual_loyalty_points + " REAL, " + fiscal_status + " TEXT DEFAULT \"" + FiscalStatus.none.toDbValue() + "\" NOT NULL, " + fiscal_message + " TEXT, " + fiscal_code + " TEXT, " + bill_id + " TEXT, " + received_exchange_rate + " REAL, " + received_currency + " TEXT, " + received_amount_in_currency + " REAL, " + tax_number + " TEXT, " + receipt_creation_mode + " TEXT DEFAULT \"" + ReceiptCreationMode.none.toDbValue() + "\" NOT NULL);";
    /**
     * cursorToReceipt reads this array strictly by position, so a column added here must be read
     * at the same index there. The trailing "rowid _id" exposes SQLite's rowid under the name _id
     * that Android cursor adapters require; being last, it shifts no other index.
     */
    private static String[] receiptColumns = new String[]{id, date_time, header, footer, seller, receipt_amount, code1, code2, receipt_number, num, receipt_status, sync_create_status, sync_update_status, payment_type, currency, buyer, cash_register, note, company_id, user_id, original_receipt_id, client_computed_data, server_computed_data, client_computed_data_status, validity, print_num, amount_received, shift_code, bank_account, bill_name, bill_num, customer_id, actual_loyalty_points, fiscal_status, fiscal_message, fiscal_code, bill_id, received_exchange_rate, received_currency, received_amount_in_currency, tax_number, receipt_creation_mode, "rowid _id"};

    /**
     * Item rows are linked to their receipt only by the receipt_id text value; nothing in the
     * schema cascades, so deleteAndCreateReceipt removes them explicitly.
     */
    private static final String RECEIPT_ITEM_TABLE = "receipt_item";

    private static final String receipt_id = "receipt_id";
    private static final String receipt_item_id = "receipt_item_id";
    private static final String item_id = "item_id";
    private static final String name = "name";
    private static final String price = "price";
    private static final String quantity = "quantity";
    private static final String item_price = "item_price";
    private static final String tax_id = "tax_id";
    private static final String tax_percent = "tax_percent";
    private static final String price_without_tax = "price_without_tax";
    private static final String tax_value = "tax_value";
    private static final String code = "code";
    private static final String color = "color";
    private static final String receipt_item_type = "receipt_item_type";
    /**
     * Maps to a column also called "note", the same name as the receipt table's note column; the
     * separate constant keeps item and receipt code apart even though the SQL names match.
     */
    private static final String receipt_item_note = "note";
    private static final String parent_receipt_item_id = "parent_receipt_item_id";
    private static final String loyalty_points = "loyalty_points";
    private static final String tax_type = "tax_type";

    /**
     * Fresh schema for the item table. receipt_item_type falls back to the selected type and
     * loyalty_points to 0 when an insert leaves them out. receipt_id carries no index here;
     * CREATE_INDEX2 adds one so the per-receipt item lookup in getReceiptById does not scan the
     * whole table.
     */
    private static final String CREATE_RECEIPT_ITEM_TABLE = "CREATE TABLE " + RECEIPT_ITEM_TABLE + " ("






                                                                + receipt_id + " TEXT, "






                                                                + receipt_item_id + " TEXT PRIMARY KEY, "






                                                                + item_id + " TEXT, "






                                                                + name + " TEXT, "






                                                                + price + " REAL, "






                                                                + quantity + " REAL, "






                                                                + item_price + " REAL, "






                                                                + tax_id + " TEXT, "






                                                                + tax_percent + " REAL, "






                                                                + price_without_tax + " REAL, "






                                                                + tax_value + " REAL, "






                                                                + code + " INT, "






                                                                + color + " INT, " + receipt_item_type + " TEXT DEFAULT " + "\"" + ReceiptItemType.selected.toDbValue() + "\"" + ", " + receipt_item_note + " TEXT, " + parent_receipt_item_id + " TEXT, " + loyalty_points + " REAL DEFAULT 0, " + tax_type + " TEXT" + ");";

    /**
     * Table of extra taxes attached to a receipt item, several rows per item possible.
     */
    private static final String RECEIPT_ITEM_ADDITIONAL_TAX = "receipt_item_additional_tax";

    /**
     * receipt_id is stored next to receipt_item_id so that getReceiptById can fetch every tax of a
     * receipt with one indexed query (i_receipt_id_2) instead of one query per item, and so that
     * deleteAndCreateReceipt can delete them by receipt id.
     */
    private static final String CREATE_RECEIPT_ITEM_ADDITIONAL_TAX_TABLE = "CREATE TABLE " + RECEIPT_ITEM_ADDITIONAL_TAX + "("
            + receipt_item_id + " TEXT, "
            + receipt_id + " TEXT, "
            + tax_id + " TEXT, "
            + tax_type + " TEXT, "
            + tax_percent + " REAL, "
            + tax_value + " REAL, "
            + price_without_tax + " REAL"
            + ");";

    /**
     * Positional layout read by cursorToAdditionalReceiptItemTax: index 0 is the item id, then tax
     * id, type, percent, value and price without tax. receipt_id is not selected because the query
     * already filters on it.
     */
    private static String[] receiptItemAdditionalTaxesColumns = {
            receipt_item_id,
            tax_id,
            tax_type,
            tax_percent,
            tax_value,
            price_without_tax
    };


    /**
     * Each MIGRATE constant adds one column with ALTER TABLE; the version pair in its name is the
     * upgrade step it belongs to, and onUpgrade runs it when the stored version is below the upper
     * number. Defaults with NOT NULL let SQLite fill existing rows when the column is added.
     */
    private static final String MIGRATE_1_TO_2 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + validity + " TEXT DEFAULT \"" + ReceiptValidity.valid.toDbValue() + "\" NOT NULL;";
    private static final String MIGRATE_2_TO_3 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + print_num + " INT DEFAULT 0";
    private static final String MIGRATE_3_TO_4 = "ALTER TABLE " + RECEIPT_ITEM_TABLE + " ADD COLUMN " + receipt_item_type + " TEXT DEFAULT \"" + ReceiptItemType.selected.toDbValue() + "\" NOT NULL;";
    private static final String MIGRATE_4_TO_5 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + amount_received + " REAL DEFAULT 0 NOT NULL";
    private static final String MIGRATE_5_TO_6 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + shift_code + " TEXT DEFAULT \"\" NOT NULL";
    private static final String MIGRATE_7_TO_8 = "ALTER TABLE " + RECEIPT_ITEM_TABLE + " ADD COLUMN " + receipt_item_note + " TEXT";
    private static final String MIGRATE_8_TO_9 = "ALTER TABLE " + RECEIPT_ITEM_TABLE + " ADD COLUMN " + parent_receipt_item_id + " TEXT";
    private static final String MIGRATE_9_TO_10 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + bank_account + " TEXT";
    private static final String MIGRATE_10_TO_11a = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + bill_name + " TEXT";
    private static final String MIGRATE_10_TO_11b = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + bill_num + " INT";
    private static final String MIGRATE_11_TO_12a = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + customer_id + " TEXT";
    private static final String MIGRATE_11_TO_12b = "ALTER TABLE " + RECEIPT_ITEM_TABLE + " ADD COLUMN " + loyalty_points + " REAL DEFAULT 0";
    private static final String MIGRATE_12_TO_13 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + actual_loyalty_points + " REAL";
    private static final String MIGRATE_13_TO_14 = "ALTER TABLE " + RECEIPT_ITEM_TABLE + " ADD COLUMN " + tax_type + " TEXT";
    private static final String MIGRATE_14_TO_15a = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + fiscal_status + " TEXT DEFAULT \"" + FiscalStatus.none.toDbValue() + "\" NOT NULL;";
    private static final String MIGRATE_14_TO_15b = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + fiscal_message + " TEXT";
    private static final String MIGRATE_15_TO_16 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + fiscal_code + " TEXT";
    private static final String MIGRATE_17_TO_18 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + bill_id + " TEXT";
    private static final String MIGRATE_18_TO_19a = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + received_exchange_rate + " REAL";
    private static final String MIGRATE_18_TO_19b = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + received_currency + " TEXT";
    private static final String MIGRATE_18_TO_19c = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + received_amount_in_currency + " REAL";
    private static final String MIGRATE_19_TO_20 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + tax_number + " TEXT";
    private static final String MIGRATE_20_TO_21 = "ALTER TABLE " + RECEIPT_TABLE + " ADD COLUMN " + receipt_creation_mode + " TEXT DEFAULT \"" + ReceiptCreationMode.none.toDbValue() + "\" NOT NULL;";

    /**
     * Indexes used for ordering and filtering by date_time and for loading the item and tax rows
     * of one receipt.
     */
    private static final String CREATE_INDEX1 = "CREATE INDEX i_date_time ON " + RECEIPT_TABLE + " (" + date_time + ")";
    private static final String CREATE_INDEX2 = "CREATE INDEX i_receipt_id ON " + RECEIPT_ITEM_TABLE + " (" + receipt_id + ")";
    private static final String CREATE_INDEX3 = "CREATE INDEX i_receipt_id_2 ON " + RECEIPT_ITEM_ADDITIONAL_TAX + " (" + receipt_id + ")";

    /**
     * Positional layout read by cursorToReceiptItem; the order here and the index steps there must
     * stay in step.
     */
    private static String[] receiptItemColumns = new String[]{receipt_item_id, item_id, name, price, quantity, item_price, tax_id, tax_percent, price_without_tax, tax_value, code, color, receipt_item_type, receipt_item_note, parent_receipt_item_id, loyalty_points, tax_type};

    /**
     * Application context passed to init.
     */
    private Context context;
    /**
     * Source of every SQLiteDatabase handle in this class; any query or update made before init
     * has set it fails with a NullPointerException.
     */
    private DbStorage dbStorage;



















    @Override
    public void init(Context context, DbStorage dbStorage) {
        this.context = context;
        this.dbStorage = dbStorage;

    }

    /**
     * Creates all three tables before their indexes, because CREATE INDEX needs the table to
     * exist. The tables are independent, with no foreign keys, so their relative order does not
     * matter.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_RECEIPT_ITEM_TABLE);
        db.execSQL(CREATE_RECEIPT_TABLE);
        db.execSQL(CREATE_RECEIPT_ITEM_ADDITIONAL_TAX_TABLE);
        db.execSQL(CREATE_INDEX1);
        db.execSQL(CREATE_INDEX2);
        db.execSQL(CREATE_INDEX3);
    }

    /**
     * Each block runs when oldVersion is below its target, so a database at any older version runs
     * every later step in ascending order. For example, oldVersion 12 skips everything up to the
     * "< 13" block and then runs "< 13", "< 14" and so on through "< 21". newVersion is never
     * read. The "< 8" and "< 18" blocks also catch databases at version 6 and 16.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL(MIGRATE_1_TO_2);
        }
        if (oldVersion < 3) {
            db.execSQL(MIGRATE_2_TO_3);
        }
        if (oldVersion < 4) {
            db.execSQL(MIGRATE_3_TO_4);
        }
        if (oldVersion < 5) {
            db.execSQL(MIGRATE_4_TO_5);
        }
        if (oldVersion < 6) {
            db.execSQL(MIGRATE_5_TO_6);
        }
        if (oldVersion < 8) {
            db.execSQL(MIGRATE_7_TO_8);
        }
        if (oldVersion < 9) {
            db.execSQL(MIGRATE_8_TO_9);
        }
        if (oldVersion < 10) {
            db.execSQL(MIGRATE_9_TO_10);
        }
        if (oldVersion < 11) {
            db.execSQL(MIGRATE_10_TO_11a);
            db.execSQL(MIGRATE_10_TO_11b);
        }
        if (oldVersion < 12) {
            db.execSQL(MIGRATE_11_TO_12a);
            db.execSQL(MIGRATE_11_TO_12b);
        }
        if (oldVersion < 13) {
            db.execSQL(MIGRATE_12_TO_13);
        }
        if (oldVersion < 14) {
            db.execSQL(MIGRATE_13_TO_14);
            // The additional-tax table and its index belong to version 14; they are created here
            // so that databases older than 14 get them, while onCreate covers fresh installs.
            db.execSQL(CREATE_RECEIPT_ITEM_ADDITIONAL_TAX_TABLE);
            db.execSQL(CREATE_INDEX3);
        }
        if (oldVersion < 15) {
            db.execSQL(MIGRATE_14_TO_15a);
            db.execSQL(MIGRATE_14_TO_15b);
        }
        if (oldVersion < 16) {
            db.execSQL(MIGRATE_15_TO_16);
        }
        if (oldVersion < 18) {
            db.execSQL(MIGRATE_17_TO_18);
        }
        if (oldVersion < 19) {
            db.execSQL(MIGRATE_18_TO_19a);
            db.execSQL(MIGRATE_18_TO_19b);
            db.execSQL(MIGRATE_18_TO_19c);
        }
        if (oldVersion < 20) {
            db.execSQL(MIGRATE_19_TO_20);
        }
        if (oldVersion < 21) {
            db.execSQL(MIGRATE_20_TO_21);
        }
    }

    /**
     * Inserts the receipt row, then each item row, then that item's additional-tax rows, all in
     * one transaction. If any DbStorageUtil.insert throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back, so no partial receipt is left behind. The items list and each
     * item's additional-tax list are iterated without a null check, so both must be non-null,
     * although they may be empty.
     */
    public void store(Receipt receipt) throws DbInsertException {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        // The receipt's ContentValues are built before the transaction begins, so an exception
        // from prepareReceipt leaves the database untouched.
        ContentValues cvReceipt = prepareReceipt(receipt);
        db.beginTransaction();
        try {
            DbStorageUtil.insert(db, RECEIPT_TABLE, cvReceipt);
            List<ReceiptItem> list = receipt.getItems();
            for (int i = 0; i < list.size(); i++) {
                ReceiptItem item = list.get(i);
                ContentValues cvItem = prepareReceiptItem(receipt.getReceiptId(), item);
                DbStorageUtil.insert(db, RECEIPT_ITEM_TABLE, cvItem);

                List<AdditionalReceiptItemTax> additionalTaxes = item.getAdditionalTaxes();
                for (int j = 0; j < additionalTaxes.size(); j++) {
                    // Both the receipt id and the item id go into each tax row, so that
                    // getReceiptById can load all taxes of a receipt at once and filter can sort
                    // them back onto their items.
                    ContentValues cvTaxes = prepareReceiptItemAdditionalTaxes(receipt.getReceiptId(), item.getReceiptItemId(), additionalTaxes.get(j));
                    DbStorageUtil.insert(db, RECEIPT_ITEM_ADDITIONAL_TAX, cvTaxes);
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Linear scan that picks the taxes belonging to one item, matched by ReceiptItemId.equals. It
     * always returns a new list, which is empty when nothing matches. Since it runs once per item,
     * loading a receipt costs items × taxes comparisons.
     */
    private List<AdditionalReceiptItemTax> filter(List<AdditionalReceiptItemTaxEx> list, ReceiptItemId receiptItemId) {
        List<AdditionalReceiptItemTax> result = new ArrayList<>();
        for (AdditionalReceiptItemTaxEx item : list) {
            if (item.getReceiptItemId().equals(receiptItemId)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Loads a full receipt in three queries whose order matters: all taxes first so
     * cursorToReceiptItem can attach them, then the items so cursorToReceipt can receive the list,
     * then the receipt row itself. A row with recId must exist. The item query has no ORDER BY, so
     * item order is whatever SQLite returns.
     */
    public Receipt getReceiptById(ReceiptId recId) {
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        List<AdditionalReceiptItemTaxEx> additionalTaxes = new ArrayList<>();
        {
            Cursor cursor = db.query(RECEIPT_ITEM_ADDITIONAL_TAX, receiptItemAdditionalTaxesColumns, receipt_id + "='" + recId.getId().toString() + "'", null, null, null, null);
            try {
                // The loop is driven by getCount rather than by moveToNext; with zero rows the
                // loop body never runs, so the ignored return value of moveToFirst on an empty
                // cursor has no effect.
                int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    additionalTaxes.add(cursorToAdditionalReceiptItemTax(cursor));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }

        List<ReceiptItem> items = new ArrayList<>();
        {
            Cursor cursor = db.query(RECEIPT_ITEM_TABLE, receiptItemColumns, receipt_id + "='" + recId.getId().toString() + "'", null, null, null, null);
            try {
                int count = cursor.getCount();
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    items.add(cursorToReceiptItem(cursor, additionalTaxes));
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        }


        {
            // The receipt row is read through receiptColumns, the same positional layout that
            // cursorToReceipt expects.
            Cursor cursor = db.query(RECEIPT_TABLE, receiptColumns, id + "='" + recId.getId().toString().toString() + "'", null, null, null, null, null);
            try {
                cursor.moveToFirst();
                Receipt receipt = cursorToReceipt(cursor, items);
                return receipt;
            } finally {
                cursor.close();
            }
        }
    }




















    /**
     * Sums receipt_amount for one calendar day, one user and one payment type within the current
     * company, leaving out deleted and prepared receipts. The day is matched on the year, month
     * and day columns written at store time, not on date_time. Negative receipt amounts lower the
     * total. When no company is set, it returns zero without querying.
     */
    public BigDecimal getTotalForDay(LocalDate date, UserId userId, PaymentType paymentType) {
        BigDecimal total = BigDecimal.ZERO;
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        if (companyId == null) return total;
        int year = date.getYear();
        int month = date.getMonthValue();
        int day = date.getDayOfMonth();
        String where = date_year + "=" + year + " AND " + date_month + "=" + month + " AND " + date_day + "=" + day;
        where = where + " AND " + company_id + "='" + companyId.getId().toString() + "' and " + validity + "<>'" + ReceiptValidity.deleted.toDbValue() + "' and " + validity + "<>'" + ReceiptValidity.prepared.toDbValue() + "'";
        // where holds the day, company and validity filter; whereCalc narrows it further to the
        // user and payment type used for the sum.
        String whereCalc = where + " AND " + user_id + "='" + userId.getId().toString() + "' AND " + payment_type + "='" + paymentType.toDbValue() + "'";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{receipt_amount}, whereCalc, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                double amount = cursor.getDouble(0);
                // BigDecimal.valueOf goes through Double.toString, so a stored 0.1 is added as 0.1
                // rather than as the longer binary expansion of the double.
                total = total.add(BigDecimal.valueOf(amount));
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Builds the WHERE clause shared by the report queries and returns null when no company is
     * set, so callers that check for null return early. The lower bound is exclusive and the upper
     * bound inclusive: with a range from 10:00 to 12:00, a receipt at 12:00 is counted but one at
     * 10:00 is not, so adjacent ranges that share a boundary never count a receipt twice. Null
     * dates, user or payment type leave that filter out.
     */
    private String generateWhere(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId, PaymentType paymentType, boolean showCancelled) {
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        if (companyId == null) return null;

        String where = company_id + "='" + companyId.getId().toString() + "'";
        where = where + " and " + validity + "<>'" + ReceiptValidity.prepared.toDbValue() + "'";

        // Converts the bound to epoch milliseconds in the default zone, the same way
        // prepareReceipt computes date_time, so both sides of the comparison use the same scale.
        if (dateFrom != null) {
            where += " AND " + date_time + ">" + dateFrom.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (dateTo != null) {
            where += " AND " + date_time + "<=" + dateTo.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        // Prepared receipts are always excluded by the base clause; showCancelled only controls
        // whether deleted receipts are included.
        if (!showCancelled) {
            where += " and " + validity + "<>'" + ReceiptValidity.deleted.toDbValue() + "'";
        }
        if (userId != null) {
            where += " AND " + user_id + "='" + userId.getId().toString() + "'";
        }
        if (paymentType != null) {
            where += " AND " + payment_type + "='" + paymentType.toDbValue() + "'";
        }
        return where;
    }

    /**
     * Runs a query and returns the first column of its first row as an int, or 0 when there is no
     * row. The callers pass count(*) queries.
     */
    private int getNum(String sql, String[] args) {
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            if (!cursor.moveToFirst()) return 0;
            int num = cursor.getInt(0);
            return num;
        } finally {
            cursor.close();
        }
    }

    /**
     * Total of receipt_amount over the generateWhere range, excluding deleted receipts, with
     * refunds (negative amounts) subtracting. It returns zero when no company is set.
     */
    public BigDecimal getTotal(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId, PaymentType paymentType) {
        BigDecimal total = BigDecimal.ZERO;
        String where = generateWhere(dateFrom, dateTo, userId, paymentType, false);
        if (where == null) return total;
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{receipt_amount}, where, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                double amount = cursor.getDouble(0);
                total = total.add(BigDecimal.valueOf(amount));
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Works out the cash movement in mainCurrency for cash receipts. A receipt in the main
     * currency adds its amount unless it was paid in another currency; then only the change is
     * subtracted. A receipt in another currency adds the amount received only when that payment
     * came in the main currency. For example, an 80 receipt paid with 20 foreign units at rate 5
     * gives receivedAmount 100, and whatever CashUtil.calculateReturned yields for 80 and 100 is
     * taken off the total.
     */
    public BigDecimal getTotalCash(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId, Currency mainCurrency) {
        BigDecimal total = BigDecimal.ZERO;
        String where = generateWhere(dateFrom, dateTo, userId, PaymentType.CASH, false);
        if (where == null) return total;
        SQLiteDatabase db = dbStorage.getReadableDatabase();

        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{receipt_amount, currency, received_exchange_rate, received_currency, received_amount_in_currency}, where, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                BigDecimal receiptAmount = BigDecimal.valueOf(cursor.getDouble(0));
                // prepareReceipt always writes the currency column, so column 1 is read without a
                // null check, unlike the received-currency column.
                Currency receiptCurrencyOrNull = Currency.getInstance(cursor.getString(1));
                BigDecimal receivedExchangeRateOrNull = cursor.isNull(2) ? null : BigDecimal.valueOf(cursor.getDouble(2));
                Currency receivedCurrencyOrNull = cursor.isNull(3) ? null : Currency.getInstance(cursor.getString(3));
                BigDecimal receivedAmountInCurrencyOrNull = cursor.isNull(4) ? null : BigDecimal.valueOf(cursor.getDouble(4));
                if (mainCurrency.equals(receiptCurrencyOrNull)) {
                    // All three received-payment values must be present to treat the receipt as
                    // paid in another currency; if any is missing, the plain amount is added
                    // instead.
                    if (receivedCurrencyOrNull != null && receivedAmountInCurrencyOrNull != null && receivedExchangeRateOrNull != null) {
                        // paid in another currency: only the change given back leaves the drawer in this currency
                        BigDecimal receivedAmount = receivedAmountInCurrencyOrNull.multiply(receivedExchangeRateOrNull);
                        BigDecimal returned = CashUtil.calculateReturned(receiptAmount, receivedAmount);
                        total = total.subtract(returned);
                    } else {
                        total = total.add(receiptAmount);
                    }
                } else {
                    // A receipt in another currency whose payment was not received in the main
                    // currency contributes nothing to the cash total.
                    if (mainCurrency.equals(receivedCurrencyOrNull)) {
                        if (receivedAmountInCurrencyOrNull != null) {
                            total = total.add(receivedAmountInCurrencyOrNull);
                        }
                    }
                }
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Counts receipts over the generateWhere range. positiveOnly keeps amounts of zero or more, so
     * zero-amount receipts count as positive. It returns 0 when no company is set.
     */
    public int getReceiptsNum(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId, PaymentType paymentType, boolean showCancelled, boolean positiveOnly) {
        String where = generateWhere(dateFrom, dateTo, userId, paymentType, showCancelled);
        if (where == null) return 0;
        if (positiveOnly) {
            where += " AND " + receipt_amount + ">=0";
        }
        // The literal table name here matches RECEIPT_TABLE.
        String sql = "select count(*) from receipt where " + where;
        return getNum(sql, new String[]{});
    }

    /**
     * Lists each payment type that occurs in the range, across all users, with deleted and
     * prepared receipts left out. DISTINCT removes duplicates, but no order is requested. Each
     * stored value is mapped back with PaymentType.fromDbValue.
     */
    public List<PaymentType> getPaymentTypes(LocalDateTime dateFrom, LocalDateTime dateTo) {
        String where = generateWhere(dateFrom, dateTo, null, null, false);
        if (where == null) return new ArrayList<>();
        List<PaymentType> list = new ArrayList<>();
        String sql = "select distinct " + payment_type + " from receipt where " + where;
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        try {
            while (cursor.moveToNext()) {
                String dbValue = cursor.getString(0);
                PaymentType paymentType = PaymentType.fromDbValue(dbValue);
                list.add(paymentType);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Here a receipt counts as cancelled when its amount is negative; rows marked deleted are
     * excluded by generateWhere and are not counted.
     */
    public int getCancelledNum(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId, PaymentType paymentType) {
        String where = generateWhere(dateFrom, dateTo, userId, paymentType, false);
        if (where == null) return 0;
        where += " AND " + receipt_amount + "<0";
        String sql = "select count(*) from receipt where " + where;
        return getNum(sql, new String[]{});
    }

    /**
     * Counts receipts whose print counter is above zero, i.e. that have been printed at least once
     * according to updateReceiptPrintNum.
     */
    public int getPrintedNum(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId, PaymentType paymentType) {
        String where = generateWhere(dateFrom, dateTo, userId, paymentType, false);
        if (where == null) return 0;
        where += " AND " + print_num + ">0";
        String sql = "select count(*) from receipt where " + where;
        return getNum(sql, new String[]{});
    }

    /**
     * Returns an open cursor over full receipt rows in receiptColumns layout, newest first; the
     * caller owns it and must close it. Without a company the filter matches company_id=''. An
     * empty or null search returns up to 10000 rows, while any search limits the result to 20
     * rows.
     */
    public Cursor openReceiptCursor(String search) {
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        String where;
        if (companyId != null) {
            where = company_id + "='" + companyId.getId().toString() + "' and " + validity + "<>'" + ReceiptValidity.deleted.toDbValue() + "' and " + validity + "<>'" + ReceiptValidity.prepared + "'";
        } else {
            where = company_id + "=''";
        }

        String[] args = null;
        int limit = 10000;
        if (search != null && !search.isEmpty()) {
            try {
                // The trimmed search is tried as an integer first, so " 42 " counts as numeric;
                // the text branch below uses the untrimmed string.
                int num = Integer.parseInt(search.trim());
                where += " and (" + ReceiptStorage.num + "=? or CAST(" + receipt_amount + " as int)=?)";
                args = new String[]{Integer.toString(num), Integer.toString(num)};
                limit = 20;
            } catch (NumberFormatException e) {
                where += " and (lower(" + receipt_number + ")=? or lower(" + note + ") like ? or lower(" + buyer + ") like ? or lower(" + code2 + ")=?)";
                args = new String[]{search.toLowerCase(), "%" + search.toLowerCase() + "%", "%" + search.toLowerCase() + "%", search.toLowerCase()};
                limit = 20;
            }
        }

        String orderBy = date_time + " DESC";
        return db.query(RECEIPT_TABLE, receiptColumns, where, args, null, null, orderBy, "" + limit);
    }

    /**
     * Returns the ids of the company's receipts in one create-sync status, newest first, skipping
     * prepared ones. companyId must be non-null because it is dereferenced to build the query.
     */
    public List<ReceiptId> getReceiptByCreateStatus(SyncCreateStatus status, CompanyId companyId) {
        List<ReceiptId> list = new ArrayList<>();
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        String where = company_id + "='" + companyId.getId().toString() + "' AND " + sync_create_status + "='" + status.toDbValue() + "'";
        where = where + " AND " + validity + "<>'" + ReceiptValidity.prepared + "'";
        String orderBy = date_time + " DESC";
        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{id}, where, null, null, null, orderBy, null);
        try {
            while (cursor.moveToNext()) {
                String receiptId = cursor.getString(0);
                ReceiptId id = ReceiptId.fromString(receiptId);
                list.add(id);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public List<ReceiptId> getReceiptByUpdateStatus(List<SyncUpdateStatus> statuses, CompanyId companyId) {
        List<ReceiptId> list = new ArrayList<>();
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        StringBuilder statusesString = new StringBuilder();
        // Builds a quoted, comma-separated list for the IN clause; for two statuses the result
        // reads 'a','b' with each toDbValue in quotes.
        for (int i = 0; i < statuses.size(); i++) {
            if (i != 0) statusesString.append(",");
            statusesString.append("'");
            statusesString.append(statuses.get(i).toDbValue());
            statusesString.append("'");
        }
        String where = company_id + "='" + companyId.getId().toString() + "' AND " + sync_update_status + " in (" + statusesString + ")";
        where = where + " AND " + validity + "<>'" + ReceiptValidity.prepared + "'";
        String orderBy = date_time + " DESC";
        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{id}, where, null, null, null, orderBy, null);
        try {
            while (cursor.moveToNext()) {
                String receiptId = cursor.getString(0);
                ReceiptId id = ReceiptId.fromString(receiptId);
                list.add(id);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Unlike the create and update lookups, this applies no validity filter, so prepared and
     * deleted receipts are returned too when their fiscal status matches.
     */
    public List<ReceiptId> getReceiptByFiscalStatus(FiscalStatus status, CompanyId companyId) {
        List<ReceiptId> list = new ArrayList<>();
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        String where = company_id + "='" + companyId.getId().toString() + "' AND " + fiscal_status + "='" + status.toDbValue() + "'";
        String orderBy = date_time + " DESC";
        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{id}, where, null, null, null, orderBy, null);
        try {
            while (cursor.moveToNext()) {
                String receiptId = cursor.getString(0);
                ReceiptId id = ReceiptId.fromString(receiptId);
                list.add(id);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the id of a receipt whose original_receipt_id points at the given receipt, or null
     * if none. With several matches, the first row SQLite returns wins, because there is no ORDER
     * BY.
     */
    public ReceiptId getReceiptByOriginReceiptId(ReceiptId originReceiptId) {
        List<ReceiptId> list = new ArrayList<>();
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        String where = original_receipt_id + "='" + originReceiptId.getId().toString() + "'";
        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{id}, where, null, null, null, null, null);
        try {
            if (cursor.moveToNext()) {
                String receiptId = cursor.getString(0);
                ReceiptId id = ReceiptId.fromString(receiptId);
                return id;
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * The status-only updates below bind the id as a query argument and change nothing when no row
     * has that id. Setting the create status does not touch the update status.
     */
    public void updateReceiptCreateStatus(ReceiptId id, SyncCreateStatus status) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(sync_create_status, status.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    public void updateReceiptUpdateStatus(ReceiptId id, SyncUpdateStatus status) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(sync_update_status, status.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * A null message or qr leaves the existing fiscal_message or fiscal_code as it is instead of
     * clearing it; the qr value is stored in the fiscal_code column.
     */
    public void updateReceiptFiscalStatus(ReceiptId id, FiscalStatus status, String message, String qr) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(fiscal_status, status.toDbValue());
        if (message != null) cv.put(fiscal_message, message);
        if (qr != null) cv.put(fiscal_code, qr);
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Writes the server's data without setting UPDATE_REQUIRED, so storing what the server sent
     * does not queue the receipt for another update sync.
     */
    public void updateServerComputedData(ReceiptId id, String serverComputedData) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(server_computed_data, serverComputedData);
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * amountReceived must be non-null. The three foreign-currency values are written as SQL NULL
     * when absent, which clears earlier values. getTotalCash only takes its foreign-currency
     * branch when all three are present.
     */
    public void updateAmountReceived(ReceiptId id, BigDecimal amountReceived, BigDecimal exchangeRateOrNull, Currency currencyOrNull, BigDecimal amountInCurrency) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(amount_received, amountReceived.doubleValue());
        cv.put(received_exchange_rate, exchangeRateOrNull != null ? exchangeRateOrNull.doubleValue() : null);
        cv.put(received_currency, currencyOrNull != null ? currencyOrNull.toString() : null);
        cv.put(received_amount_in_currency, amountInCurrency != null ? amountInCurrency.doubleValue() : null);
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Replaces the client-computed data and marks the receipt for update sync;
     * client_computed_data_status is left as it is.
     */
    public void updateClientComputedData(ReceiptId id, String clientComputedData) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(client_computed_data, clientComputedData);
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Setting num to 0 takes the receipt out of getLastValidReceiptId and getLastReceiptId, which
     * require num >= 1, and out of getLastReceiptNumber's maximum unless every number is 0;
     * receipt_number becomes an empty string, not NULL.
     */
    public void updateValidityAndClearReceiptNumber(ReceiptId id, ReceiptValidity validity) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ReceiptStorage.validity, validity.toDbValue());
        cv.put(num, 0);
        cv.put(receipt_number, "");
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Counterpart of the method above: sets the validity and both number columns together and
     * queues the receipt for update sync.
     */
    public void updateValidityAndSetReceiptNumber(ReceiptId id, ReceiptValidity validity, int receiptNum, String receiptNumber) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ReceiptStorage.validity, validity.toDbValue());
        cv.put(num, receiptNum);
        cv.put(ReceiptStorage.receipt_number, receiptNumber);
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Each argument that is null leaves its column unchanged, so a value cannot be cleared this
     * way (clearBuyer exists for the buyer). The row is marked UPDATE_REQUIRED even when all four
     * arguments are null.
     */
    public void updateReceipt(ReceiptId id, String noteOrNull, String buyerNameOrNull, PaymentType paymentTypeOrNull, BigDecimal receiptAmountOrNull) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (noteOrNull != null) cv.put(ReceiptStorage.note, noteOrNull);
        if (buyerNameOrNull != null) cv.put(ReceiptStorage.buyer, buyerNameOrNull);
        if (paymentTypeOrNull != null) cv.put(ReceiptStorage.payment_type, paymentTypeOrNull.toDbValue());
        if (receiptAmountOrNull != null) cv.put(ReceiptStorage.receipt_amount, receiptAmountOrNull.doubleValue());
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    public void clearBuyer(ReceiptId receiptId) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // putNull writes an explicit SQL NULL, which updateReceipt cannot do because it treats
        // null as "leave unchanged".
        cv.putNull(ReceiptStorage.buyer);
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = id + "=?";
        String whereArgs[] = new String[]{receiptId.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    public void updateCustomerId(ReceiptId id, CustomerId customerIdOrNull) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A null customer id is stored as NULL, so this method can also unlink the customer.
        cv.put(ReceiptStorage.customer_id, customerIdOrNull != null ? customerIdOrNull.getId().toString() : null);
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Stores the given count as is; the caller supplies the new value, nothing is incremented
     * here. getPrintedNum counts rows where it is above zero.
     */
    public void updateReceiptPrintNum(ReceiptId id, int printNum) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ReceiptStorage.print_num, printNum);
        cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Moves the row to SYNCED only while it is still UPDATE_PROCESSING. If another update set
     * UPDATE_REQUIRED while the sync was in flight, the WHERE clause matches nothing, the newer
     * flag survives, and getReceiptByUpdateStatus can pick the row up again.
     */
    public void changeStateFromUpdateProcessingToSynced(ReceiptId id) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(sync_update_status, SyncUpdateStatus.SYNCED.toDbValue());
        String where = ReceiptStorage.id + "=? and " + ReceiptStorage.sync_update_status + "='" + SyncUpdateStatus.UPDATE_PROCESSING.toDbValue() + "'";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Maps every receipt column into ContentValues. Identifier, date-time, amount, all status
     * enums, payment type, currency, company and user are dereferenced without checks and so must
     * be non-null; optional ids and decimals become SQL NULL. A null creation mode is stored as
     * none, matching the column's NOT NULL default.
     */
    private ContentValues prepareReceipt(Receipt receipt) {
        ContentValues cv = new ContentValues();
        cv.put(ReceiptStorage.id, receipt.getReceiptId().getId().toString());
        // The same LocalDateTime is stored twice: as epoch milliseconds in the default zone and as
        // the year, month and day fields below. cursorToReceipt converts back with the default
        // zone, so the round trip returns the same local time as long as the device zone is
        // unchanged.
        cv.put(date_time, receipt.getDateTime().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        cv.put(date_year, receipt.getDateTime().getYear());
        cv.put(date_month, receipt.getDateTime().getMonthValue());
        cv.put(date_day, receipt.getDateTime().getDayOfMonth());
        cv.put(header, receipt.getHeader());
        cv.put(footer, receipt.getFooter());
        cv.put(ReceiptStorage.seller, receipt.getSeller());
        cv.put(ReceiptStorage.code1, receipt.getCode1());
        cv.put(ReceiptStorage.code2, receipt.getCode2());
        cv.put(num, receipt.getReceiptNum());
        cv.put(receipt_number, receipt.getReceiptNumber());
        cv.put(receipt_amount, receipt.getAmount().doubleValue());
        cv.put(receipt_status, receipt.getReceiptStatus().toDbValue());
        cv.put(sync_create_status, receipt.getSyncCreateStatus().toDbValue());
        cv.put(sync_update_status, receipt.getSyncUpdateStatus().toDbValue());
        cv.put(payment_type, receipt.getPaymentType().toDbValue());
        cv.put(currency, receipt.getCurrency().toString());
        cv.put(ReceiptStorage.buyer, receipt.getBuyer());
        cv.put(ReceiptStorage.cash_register, receipt.getCashRegister());
        cv.put(ReceiptStorage.note, receipt.getNote());
        cv.put(ReceiptStorage.company_id, receipt.getCompanyId().getId().toString());
        cv.put(user_id, receipt.getUserId().getId().toString());
        cv.put(original_receipt_id, receipt.getOriginalReceiptId() != null ? receipt.getOriginalReceiptId().getId().toString() : null);
        cv.put(client_computed_data, receipt.getClientComputedData());
        cv.put(server_computed_data, receipt.getServerComputedData());
        cv.put(client_computed_data_status, receipt.getClientComputedDataStatus().toDbValue());
        cv.put(validity, receipt.getValidity().toDbValue());
        cv.put(print_num, receipt.getPrintNum());
        cv.put(amount_received, receipt.getAmountReceived() != null ? receipt.getAmountReceived().doubleValue() : null);
        cv.put(shift_code, receipt.getShiftCode());
        cv.put(bank_account, receipt.getBankAccount());
        cv.put(bill_name, receipt.getBillName());
        cv.put(bill_num, receipt.getBillNum());
        cv.put(customer_id, receipt.getCustomerId() != null ? receipt.getCustomerId().getId().toString() : null);
        cv.put(actual_loyalty_points, receipt.getActualLoyaltyPoints() != null ? receipt.getActualLoyaltyPoints().doubleValue() : null);
        cv.put(fiscal_status, receipt.getFiscalStatus().toDbValue());
        cv.put(fiscal_message, receipt.getFiscalMessage());
        cv.put(fiscal_code, receipt.getFiscalCode());
        cv.put(bill_id, receipt.getBillId() != null ? receipt.getBillId().getId().toString() : null);
        cv.put(received_exchange_rate, receipt.getReceivedExchangeRate() != null ? receipt.getReceivedExchangeRate().doubleValue() : null);
        cv.put(received_currency, receipt.getReceivedCurrency() != null ? receipt.getReceivedCurrency().toString() : null);
        cv.put(received_amount_in_currency, receipt.getReceivedAmountInCurrency() != null ? receipt.getReceivedAmountInCurrency().doubleValue() : null);
        cv.put(tax_number, receipt.getTaxNumber());
        cv.put(receipt_creation_mode, (receipt.getReceiptCreationMode() != null ? receipt.getReceiptCreationMode() : ReceiptCreationMode.none).toDbValue());
        return cv;
    }

    /**
     * Maps one item into a row for its receipt. price holds getPriceToPay and item_price holds
     * getItemPrice; cursorToReceiptItem hands them back in the matching constructor positions. The
     * item id, price to pay, quantity, item price and item type must be non-null, while the other
     * nullable fields become SQL NULL.
     */
    private ContentValues prepareReceiptItem(ReceiptId id, ReceiptItem item) {
        ContentValues cv = new ContentValues();
        cv.put(receipt_id, id.getId().toString());
        cv.put(receipt_item_id, item.getReceiptItemId().getId().toString());
        cv.put(ReceiptStorage.item_id, item.getItemId() != null ? item.getItemId().getId().toString() : null);
        cv.put(name, item.getName());
        cv.put(price, item.getPriceToPay().doubleValue());
        cv.put(quantity, item.getQuantity().doubleValue());
        cv.put(item_price, item.getItemPrice().doubleValue());
        cv.put(tax_id, item.getTaxId() != null ? item.getTaxId().getId().toString() : null);
        cv.put(tax_percent, item.getTaxPercent() != null ? item.getTaxPercent().doubleValue() : null);
        cv.put(price_without_tax, item.getPriceWithoutTax() != null ? item.getPriceWithoutTax().doubleValue() : null);
        cv.put(tax_value, item.getTaxValue() != null ? item.getTaxValue().doubleValue() : null);
        cv.put(code, item.getCode());
        cv.put(color, item.getColor());
        cv.put(receipt_item_type, item.getReceiptItemType().toDbValue());
        cv.put(receipt_item_note, item.getNote());
        cv.put(parent_receipt_item_id, item.getParentReceiptItemId() != null ? item.getParentReceiptItemId().toString() : null);
        cv.put(loyalty_points, item.getLoyaltyPoints() != null ? item.getLoyaltyPoints().doubleValue() : null);
        cv.put(ReceiptStorage.tax_type, item.getTaxType() != null ? item.getTaxType().toStorage() : null);
        return cv;
    }

    /**
     * Tax id and tax type are required; percent, value and price without tax may be null and are
     * then stored as SQL NULL.
     */
    private ContentValues prepareReceiptItemAdditionalTaxes(ReceiptId receiptId, ReceiptItemId id, AdditionalReceiptItemTax additionalTax) {
        ContentValues cv = new ContentValues();
        cv.put(receipt_item_id, id.getId().toString());
        cv.put(receipt_id, receiptId.getId().toString());
        cv.put(tax_id, additionalTax.getTaxId().getId().toString());
        cv.put(tax_type, additionalTax.getTaxType().toStorage());
        cv.put(tax_percent, additionalTax.getPercent() != null ? additionalTax.getPercent().doubleValue() : null);
        cv.put(tax_value, additionalTax.getTaxValue() != null ? additionalTax.getTaxValue().doubleValue() : null);
        cv.put(price_without_tax, additionalTax.getPriceWithoutTax() != null ? additionalTax.getPriceWithoutTax().doubleValue() : null);
        return cv;
    }

    /**
     * Reads one row in receiptItemAdditionalTaxesColumns order and returns the Ex variant, which
     * also carries the item id that filter groups by.
     */
    private AdditionalReceiptItemTaxEx cursorToAdditionalReceiptItemTax(Cursor cursor) {
        int i = 0;
        ReceiptItemId receiptItemId = ReceiptItemId.fromString(cursor.getString(i));
        i++;
        TaxId taxId = TaxId.fromString(cursor.getString(i));
        i++;
        TaxType taxType = TaxType.fromStorage(cursor.getString(i));
        i++;
        // Android cursors report a NULL REAL as 0.0 from getDouble, so a NULL percent, value or
        // price is read back as 0.0 here, whereas dbToBigDecimalOrNull would keep it null.
        BigDecimal taxPercent = dbToBigDecimal(cursor, i);

        i++;
        BigDecimal taxValue = dbToBigDecimal(cursor, i);

        i++;
        BigDecimal priceWithoutTax = dbToBigDecimal(cursor, i);

        return new AdditionalReceiptItemTaxEx(taxId, taxValue, taxPercent, taxType, priceWithoutTax, receiptItemId);
    }

    /**
     * Reads column 0 as a receipt id, which works for any cursor whose first column is id, such as
     * one from openReceiptCursor or the id-only queries.
     */
    public ReceiptId cursorToReceiptId(Cursor cursor) {
        int i = 0;
        ReceiptId id = ReceiptId.fromString(cursor.getString(i));
        return id;
    }

    /**
     * Builds a Receipt from the row the cursor is positioned on, reading columns strictly in
     * receiptColumns order; the counter i must advance once per column, so one missed increment
     * shifts every later field. The items are supplied by the caller and attached as they are.
     */
    public Receipt cursorToReceipt(Cursor cursor, List<ReceiptItem> items) {
        int i = 0;
        ReceiptId id = ReceiptId.fromString(cursor.getString(i));

        i++;
        // Reverses prepareReceipt: epoch milliseconds are turned into a local date-time in the
        // device's current default zone.
        LocalDateTime dateTime = Instant.ofEpochMilli(cursor.getLong(i)).atZone(ZoneId.systemDefault()).toLocalDateTime();

        i++;
        String header = cursor.getString(i);

        i++;
        String footer = cursor.getString(i);

        i++;
        String seller = cursor.getString(i);

        i++;
        // A NULL amount reads as 0.0 through getDouble; prepareReceipt always writes one.
        BigDecimal amount = dbToBigDecimal(cursor, i);

        i++;
        String code1 = cursor.getString(i);

        i++;
        String code2 = cursor.getString(i);

        i++;
        String receiptNumber = cursor.getString(i);

        i++;
        int receiptNum = cursor.getInt(i);

        i++;
        String receiptStatusDbValue = cursor.getString(i);

        i++;
        String createStatusDbValue = cursor.getString(i);

        i++;
        String updateStatusDbValue = cursor.getString(i);

        i++;
        String paymentTypeDbValue = cursor.getString(i);

        i++;
        String currencyDbValue = cursor.getString(i);

        i++;
        String buyerName = cursor.getString(i);

        i++;
        String cashRegister = cursor.getString(i);

        i++;
        String noteDbValue = cursor.getString(i);

        i++;
        CompanyId companyId = CompanyId.fromString(cursor.getString(i));

        i++;
        UserId userId = UserId.fromString(cursor.getString(i));

        i++;
        ReceiptId originalReceiptId = ReceiptId.fromString(cursor.getString(i));

        i++;
        String clientComputedData = cursor.getString(i);

        i++;
        String serverComputedData = cursor.getString(i);

        i++;
        String clientComputedDataStatusDbValue = cursor.getString(i);

        i++;
        String validityDbValue = cursor.getString(i);

        i++;
        int printNum = cursor.getInt(i);

        i++;
        BigDecimal amountReceived = dbToBigDecimal(cursor, i);

        i++;
        String shiftCode = cursor.getString(i);

        i++;
        String bankAccount = cursor.getString(i);

        i++;
        String billName = cursor.getString(i);

        i++;
        // The isNull check keeps a missing bill number as null instead of the 0 that getInt would
        // return.
        Integer billNum = cursor.isNull(i) ? null : cursor.getInt(i);

        i++;
        CustomerId customerId = cursor.isNull(i) ? null : CustomerId.fromString(cursor.getString(i));

        i++;
        BigDecimal actualLoyaltyPoints = dbToBigDecimalOrNull(cursor, i);

        i++;

        String fiscalStatusDbValue = cursor.getString(i);

        i++;

        String fiscalMessage = cursor.getString(i);

        i++;

        String fiscalCode = cursor.getString(i);

        i++;
        BillId billId = cursor.isNull(i) ? null : BillId.fromString(cursor.getString(i));

        i++;
        // Exchange rate, received currency and amount in currency keep null when absent, so
        // getTotalCash and the model can tell "not paid in another currency" from a zero value.
        BigDecimal exchangeRate = cursor.isNull(i) ? null : dbToBigDecimal(cursor, i);

        i++;
        Currency currencyValue = cursor.isNull(i) ? null : Currency.getInstance(cursor.getString(i));

        i++;
        BigDecimal amountInCurrency = cursor.isNull(i) ? null : dbToBigDecimal(cursor, i);

        i++;
        String taxNumber = cursor.getString(i);

        i++;
        String receiptCreationModeDbValue = cursor.getString(i);

        // The constructor's argument order differs from the column order (items follow amount,
        // payment type and currency come before the sync statuses), so each argument has to be
        // checked by name when fields are added.
        Receipt receipt = new Receipt(
                id,
                dateTime,
                header,
                footer,
                seller,
                amount,
                items,
                code1,
                code2,
                receiptNum,
                receiptNumber,
                ReceiptStatus.fromDbValue(receiptStatusDbValue),
                PaymentType.fromDbValue(paymentTypeDbValue),
                Currency.getInstance(currencyDbValue),
                SyncCreateStatus.fromDbValue(createStatusDbValue),
                SyncUpdateStatus.fromDbValue(updateStatusDbValue),
                buyerName,
                cashRegister,
                noteDbValue,
                companyId,
                userId,
                originalReceiptId,
                clientComputedData,
                serverComputedData,
                ClientComputedDataStatus.fromDbValue(clientComputedDataStatusDbValue),
                ReceiptValidity.fromDbValue(validityDbValue),
                printNum,
                amountReceived,
                shiftCode,
                bankAccount,
                billName,
                billNum,
                customerId,
                actualLoyaltyPoints,
                FiscalStatus.fromDbValue(fiscalStatusDbValue),
                fiscalMessage,
                fiscalCode,
                billId,
                exchangeRate,
                currencyValue,
                amountInCurrency,
                taxNumber,
                ReceiptCreationMode.fromDbValue(receiptCreationModeDbValue)
        );
        return receipt;
    }

    /**
     * Builds an item from the row in receiptItemColumns order and attaches, through filter, only
     * the additional taxes with this item's id. The constructor receives itemPrice before quantity
     * and the price to pay later on, mirroring how prepareReceiptItem split them.
     */
    private ReceiptItem cursorToReceiptItem(Cursor cursor, List<AdditionalReceiptItemTaxEx> additionalTaxes) {
        int i = 0;
        ReceiptItemId receiptItemId = ReceiptItemId.fromString(cursor.getString(i));

        i++;
        ItemId itemId = ItemId.fromString(cursor.getString(i));

        i++;
        String name = cursor.getString(i);

        i++;
        BigDecimal price = dbToBigDecimal(cursor, i);

        i++;
        BigDecimal quantity = dbToBigDecimal(cursor, i);

        i++;
        BigDecimal itemPrice = dbToBigDecimal(cursor, i);

        i++;
        TaxId taxId = TaxId.fromString(cursor.getString(i));

        i++;
        BigDecimal taxPercent = dbToBigDecimal(cursor, i);

        i++;
        BigDecimal priceWithoutTax = dbToBigDecimal(cursor, i);

        i++;
        BigDecimal taxValue = dbToBigDecimal(cursor, i);

        i++;
        int code = cursor.getInt(i);

        i++;
        int color = cursor.getInt(i);

        i++;
        ReceiptItemType receiptItemType = ReceiptItemType.fromDbValue(cursor.getString(i));

        i++;
        // Note and parent id keep null through isNull checks, while numeric fields read through
        // dbToBigDecimal come back as 0.0 when NULL.
        String note = cursor.isNull(i) ? null : cursor.getString(i);

        i++;
        ReceiptItemId parentReceiptItemIdOrNull = cursor.isNull(i) ? null : ReceiptItemId.fromString(cursor.getString(i));

        i++;
        // A NULL loyalty_points value comes back as 0.0, which matches the column's default of 0
        // for rows created after the column existed.
        BigDecimal loyaltyPoints = dbToBigDecimal(cursor, i);

        i++;
        TaxType taxType = TaxType.fromStorage(cursor.getString(i));

        ReceiptItem receiptItem = new ReceiptItem(
                receiptItemId,
                itemId,
                name,
                itemPrice,
                quantity,
                taxId,
                taxPercent,
                priceWithoutTax,
                taxValue,
                price,
                code,
                color,
                receiptItemType,
                note,
                parentReceiptItemIdOrNull,
                loyaltyPoints,
                taxType,
                filter(additionalTaxes, receiptItemId)
        );
        return receiptItem;
    }

    /**
     * Converts through Double.toString, so the BigDecimal keeps the double's shortest decimal
     * form: a stored 0.1 gives 0.1, and 12.0 gives 12.0 with scale 1. getDouble returns a
     * primitive that is boxed here, so the branch always produces a value.
     */
    private BigDecimal dbToBigDecimal(Cursor cursor, int i) {
        Double amount = cursor.getDouble(i);
        BigDecimal result;
        if (amount != null) {
            result = new BigDecimal(Double.toString(amount));
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Returns null for SQL NULL and otherwise converts the same way as dbToBigDecimal, keeping
     * "absent" distinct from zero.
     */
    private BigDecimal dbToBigDecimalOrNull(Cursor cursor, int i) {
        if (cursor.isNull(i)) {
            return null;
        } else {
            double value = cursor.getDouble(i);
            return new BigDecimal(Double.toString(value));
        }
    }

    /**
     * Returns true when no receipt of any company or validity has this code2. String.valueOf(null)
     * yields the text "null", so a null argument looks for that literal value.
     */
    public boolean isCode2Available(String code2FindValue) {
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        boolean result = true;
        Cursor cursor = db.query(RECEIPT_TABLE, new String[]{code2}, code2 + "=?", new String[]{String.valueOf(code2FindValue)}, null, null, null, "");
        try {
            if (cursor.getCount() != 0) result = false;
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Highest num among valid receipts with this code1; rows with any other validity are ignored.
     * For example, valid numbers 1, 2 and 5 give 5. With no matching rows, max() yields a single
     * NULL row, which getInt reads as 0, so the method returns 0 in that case too.
     */
    public int getLastReceiptNumber(String code1Value) {
        int lastNumber = 0;

        String sql = "SELECT max(" + num + ") FROM " + RECEIPT_TABLE + " WHERE " + code1 + "=? AND " + validity + "=?";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{code1Value, ReceiptValidity.valid.toDbValue()});
        try {
            if (cursor.moveToFirst()) {
                lastNumber = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        return lastNumber;
    }

    /**
     * Picks the newest valid receipt for code1 by date_time and, unlike getLastValidReceiptId,
     * does not require num >= 1, so a receipt whose number was cleared can still be returned.
     */
    public ReceiptId getLastValidReceiptIdByDate(String code1Value) {
        ReceiptId receiptId = null;

        String sql = "SELECT " + id + " FROM " + RECEIPT_TABLE + " WHERE " + code1 + "=? AND " + validity + "=? ORDER BY " + date_time + " DESC";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{code1Value, ReceiptValidity.valid.toDbValue()});
        try {
            if (cursor.moveToFirst()) {
                receiptId = ReceiptId.fromString(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        return receiptId;
    }

    /**
     * Picks the valid receipt with the highest num for code1, ignoring rows numbered 0 or below.
     */
    public ReceiptId getLastValidReceiptId(String code1Value) {
        ReceiptId receiptId = null;

        String sql = "SELECT " + id + " FROM " + RECEIPT_TABLE + " WHERE " + code1 + "=? AND " + validity + "=? AND " + num + ">=1 ORDER BY " + num + " DESC";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{code1Value, ReceiptValidity.valid.toDbValue()});
        try {
            if (cursor.moveToFirst()) {
                receiptId = ReceiptId.fromString(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        return receiptId;
    }

    /**
     * Like getLastValidReceiptId but accepts every validity except deleted and prepared.
     */
    public ReceiptId getLastReceiptId(String code1Value) {
        ReceiptId receiptId = null;

        String sql = "SELECT " + id + " FROM " + RECEIPT_TABLE + " WHERE " + code1 + "=? AND " + validity + "<>? AND " + validity + "<>? AND " + num + ">=1 ORDER BY " + num + " DESC";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{code1Value, ReceiptValidity.deleted.toDbValue(), ReceiptValidity.prepared.toDbValue()});
        try {
            if (cursor.moveToFirst()) {
                receiptId = ReceiptId.fromString(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }

        return receiptId;
    }

    /**
     * The pattern is wrapped in % on both sides, so it matches the text anywhere in the buyer
     * name, not only at the start. It is not limited to one company, and SQLite's LIKE ignores
     * ASCII case. resultCount is written into the SQL as the LIMIT value.
     */
    public List<String> getBuyersByPrefix(String prefix, int resultCount) {
        List<String> result = new ArrayList<>();
        String sql = "SELECT distinct " + buyer + " FROM " + RECEIPT_TABLE + " WHERE " + buyer + " like ? " + "LIMIT " + resultCount;
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{"%" + prefix + "%"});
        try {
            while (cursor.moveToNext()) {
                String buyerName = cursor.getString(0);
                result.add(buyerName);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Exact, case-sensitive match on the buyer name within one company; LIMIT 1 stops at the first
     * hit.
     */
    public boolean isBuyerExist(String buyerName, CompanyId companyId) {
        boolean result = false;
        String sql = "SELECT " + buyer + " FROM " + RECEIPT_TABLE + " WHERE " + buyer + " = ? and " + company_id + " = ? LIMIT 1";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{buyerName, companyId.getId().toString()});
        try {
            if (cursor.moveToNext()) {
                result = true;
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Posts a refreshReceipts event on the default EventBus. No write method in this class posts
     * it, so callers that change receipts must call this themselves.
     */
    public void sendRefreshReceiptsBroadcast() {
        EventBus.getDefault().post(new Event(EventType.refreshReceipts));
    }

    /**
     * Groups item rows by their own tax_percent and sums tax_value, highest rate first; for
     * example, two items at 21 with tax 2.10 and 0.42 give one row (21, 2.52). Unqualified names
     * in the generateWhere clause exist only in the receipt table, so they resolve there.
     * Additional taxes are not included, and a NULL percent forms its own group, read as 0.0.
     */
    public List<TaxResult> getTaxes(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId) {
        String where = generateWhere(dateFrom, dateTo, userId, null, false);
        ArrayList<TaxResult> result = new ArrayList<>();
        String sql = "SELECT " + tax_percent + "," + "sum(" + tax_value + ")" + " FROM " + RECEIPT_ITEM_TABLE + " ri left join " + RECEIPT_TABLE + " r on ri." + receipt_id + "=r." + ReceiptStorage.id + " WHERE " + where + " GROUP BY " + tax_percent + " order by " + tax_percent + " desc";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        try {
            while (cursor.moveToNext()) {
                BigDecimal taxPercent = BigDecimal.valueOf(cursor.getDouble(0));
                BigDecimal taxAmount = BigDecimal.valueOf(cursor.getDouble(1));
                TaxResult taxResult = new TaxResult(taxPercent, taxAmount);
                result.add(taxResult);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Sums quantity over every item row of the receipts in range, regardless of item type. With no
     * rows the SQL sum is NULL and getDouble turns it into 0.0.
     */
    public BigDecimal getSoldItems(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId) {
        String where = generateWhere(dateFrom, dateTo, userId, null, false);
        String sql = "SELECT " + "sum(" + quantity + ")" + " FROM " + RECEIPT_ITEM_TABLE + " ri left join " + RECEIPT_TABLE + " r on ri." + receipt_id + "=r." + ReceiptStorage.id + " WHERE " + where;
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        try {
            if (cursor.moveToNext()) {
                BigDecimal total = BigDecimal.valueOf(cursor.getDouble(0));
                return total;
            } else {
                return BigDecimal.ZERO;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the count and sum of receipts with negative or with non-negative amounts. For the
     * negative case the sum is negated, so receipts of -5 and -3 give (2, 8). The sign condition
     * repeats the receipt_amount column name as a literal.
     */
    public ReceiptNumAndTotal getSumReceiptsWithSign(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId, boolean negative) {
        String where = generateWhere(dateFrom, dateTo, userId, null, false);
        String signFlag = negative ? "receipt_amount<0" : "receipt_amount>=0";
        String sql = "SELECT " + "count(" + "id" + "),sum(" + receipt_amount + ")" + " FROM " + RECEIPT_TABLE + " WHERE " + where + " and " + signFlag;
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        ReceiptNumAndTotal result;
        try {
            if (cursor.moveToNext()) {
                result = new ReceiptNumAndTotal(cursor.getInt(0), BigDecimal.valueOf(cursor.getDouble(1)));
            } else {
                result = new ReceiptNumAndTotal(0, BigDecimal.ZERO);
            }
        } finally {
            cursor.close();
        }

        if (negative) {
            result = new ReceiptNumAndTotal(result.getReceipts(), result.getTotal().negate());
        }
        return result;
    }

    /**
     * Sums item_price × quantity over discount-type items and negates the result; for example, a
     * discount row with item_price -2 and quantity 3 sums to -6 and is returned as 6.
     */
    public BigDecimal getDiscounts(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId) {
        String where = generateWhere(dateFrom, dateTo, userId, null, false);
        String sql = "SELECT " + "sum(" + item_price + "*" + quantity + ")" + " FROM " + RECEIPT_ITEM_TABLE + " ri left join " + RECEIPT_TABLE + " r on ri." + receipt_id + "=r." + ReceiptStorage.id + " WHERE " + where + " and " + receipt_item_type + "='" + ReceiptItemType.discount.toDbValue() + "'";
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        try {
            if (cursor.moveToNext()) {
                BigDecimal total = BigDecimal.valueOf(cursor.getDouble(0));
                return total.negate();
            } else {
                return BigDecimal.ZERO;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sums the stored price_without_tax of each item row as it is, without multiplying by
     * quantity; a NULL sum is read as 0.0.
     */
    public BigDecimal getTotalWithoutTax(LocalDateTime dateFrom, LocalDateTime dateTo, UserId userId) {
        String where = generateWhere(dateFrom, dateTo, userId, null, false);
        String sql = "SELECT " + "sum(" + price_without_tax + ")" + " FROM " + RECEIPT_ITEM_TABLE + " ri left join " + RECEIPT_TABLE + " r on ri." + receipt_id + "=r." + ReceiptStorage.id + " WHERE " + where;
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{});
        try {
            if (cursor.moveToNext()) {
                BigDecimal total = BigDecimal.valueOf(cursor.getDouble(0));
                return total;
            } else {
                return BigDecimal.ZERO;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * billId must be non-null. shouldToBeSynced decides whether the change also sets
     * UPDATE_REQUIRED; when false, the sync status is left untouched.
     */
    public void updateBill(ReceiptId id, BillId billId, String billName, int billNum, boolean shouldToBeSynced) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(bill_id, billId.getId().toString());
        cv.put(ReceiptStorage.bill_name, billName);
        cv.put(ReceiptStorage.bill_num, billNum);
        if (shouldToBeSynced) {
            cv.put(sync_update_status, SyncUpdateStatus.UPDATE_REQUIRED.toDbValue());
        }
        String where = ReceiptStorage.id + "=?";
        String whereArgs[] = new String[]{id.getId().toString()};
        db.update(RECEIPT_TABLE, cv, where, whereArgs);
    }

    /**
     * Takes up to the given number of the newest receipt ids of the current company, excluding
     * deleted ones but, unlike openReceiptCursor, not prepared ones. It then loads each in full
     * through getReceiptById, at three queries per receipt. It returns an empty list when no
     * company is set.
     */
    public List<Receipt> getLastReceipts(int receipts) {
        List<Receipt> list = new ArrayList<>();
        CompanyId companyId = PosApplication.get().getSettingsStorage().getCompanyId();
        if (companyId != null) {
            List<ReceiptId> receiptIds = new ArrayList<>();
            SQLiteDatabase db = dbStorage.getReadableDatabase();
            String where = company_id + "='" + companyId.getId().toString() + "' and " + validity + "<>'" + ReceiptValidity.deleted.toDbValue() + "'";
            String orderBy = date_time + " DESC";
            Cursor cursor = db.query(RECEIPT_TABLE, new String[]{id}, where, null, null, null, orderBy, "" + receipts);
            try {
                while (cursor.moveToNext()) {
                    String receiptId = cursor.getString(0);
                    ReceiptId id = ReceiptId.fromString(receiptId);
                    receiptIds.add(id);
                }
            } finally {
                cursor.close();
            }
            for (ReceiptId receiptId : receiptIds) {
                Receipt receipt = getReceiptById(receiptId);
                list.add(receipt);
            }
        }
        return list;
    }

    /**
     * Replaces a stored receipt with the given one. store's begin and endTransaction nest inside
     * this transaction when it gets the same database, so the deletes and the new inserts commit
     * together; if store throws, everything rolls back, including the deletes.
     */
    public void deleteAndCreateReceipt(Receipt receipt) throws DbInsertException {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        String[] args = new String[]{receipt.getReceiptId().getId().toString()};
        db.beginTransaction();
        try {
            // Rows are deleted by receipt id, taxes and items before the receipt row, so no child
            // row is left pointing at a receipt that no longer exists.
            db.delete(RECEIPT_ITEM_ADDITIONAL_TAX, ReceiptStorage.receipt_id + "=?", args);
            db.delete(RECEIPT_ITEM_TABLE, ReceiptStorage.receipt_id + "=?", args);
            db.delete(RECEIPT_TABLE, ReceiptStorage.id + "=?", args);
            store(receipt);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
