/*
 * SQLite-backed storage for CashRecord rows in the cash_record table. init must run before any
 * query because it supplies the DbStorage handle, and onCreate and onUpgrade create the table and
 * its date index. store maps each field to a column, and cursorToCashRecord maps them back by
 * column position. The query methods filter by company, and some also by currency and an optional
 * shift code, with list results newest first. Amounts are held as REAL and dates as epoch
 * milliseconds in the system default zone.
 */
package com.braredex.client.cash;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.braredex.client.receipt.model.SyncCreateStatus;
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

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

public class CashRecordStorage implements Storage {

    private Context context;
    private DbStorage dbStorage;

    public static final String CASH_RECORD_TABLE = "cash_record";
    public static final String ID = "id";
    public static final String DATE_TIME = "date_time";
    public static final String TYPE = "type";
    public static final String AMOUNT = "amount";
    public static final String CURRENCY = "currency";
    public static final String NOTE = "note";
    public static final String USER_ID = "user_id";
    public static final String COMPANY_ID = "company_id";
    public static final String SHIFT_CODE = "shift_code";
    public static final String CASH_DRAWER_OPENED = "cash_drawer_opened";
    public static final String SYNC_CREATE_STATUS = "sync_create_status";

    /**
     * DATE_TIME holds epoch milliseconds, AMOUNT a double, and CASH_DRAWER_OPENED 1 or 0. The text
     * id is the primary key, so a second row with the same id violates the key.
     */
    private static final String CREATE_CARD_RECORD_TABLE = "CREATE TABLE " + CASH_RECORD_TABLE + " ("
            + ID + " TEXT PRIMARY KEY, "
            + DATE_TIME + " INT, "
            + TYPE + " TEXT, "
            + AMOUNT + " REAL, "
            + CURRENCY + " TEXT, "
            + NOTE + " TEXT, "
            + USER_ID + " TEXT, "
            + COMPANY_ID + " TEXT, "
            + SHIFT_CODE + " TEXT, "
            + CASH_DRAWER_OPENED + " INT, "
            + SYNC_CREATE_STATUS + " TEXT);";

    /**
     * Index on the date column, backing the queries that order by DATE_TIME.
     */
    private static final String CREATE_INDEX1 = "CREATE INDEX i_cr_date_time ON " + CASH_RECORD_TABLE + " (" + DATE_TIME +")";

    /**
     * Order matters: cursorToCashRecord reads indexes 0 to 10 in exactly this order. The trailing
     * rowid alias _id is column 11 and is not read there.
     */
    private static String[] cashRecordColumns = {
            ID,
            DATE_TIME,
            TYPE,
            AMOUNT,
            CURRENCY,
            NOTE,
            USER_ID,
            COMPANY_ID,
            SHIFT_CODE,
            CASH_DRAWER_OPENED,
            SYNC_CREATE_STATUS,
            "rowid _id"
    };

    @Override
    public void init(Context context, DbStorage dbStorage) {
        this.context = context;
        this.dbStorage = dbStorage;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CARD_RECORD_TABLE);
        db.execSQL(CREATE_INDEX1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from versions below 7 create the table and index. CREATE TABLE has no IF NOT
        // EXISTS here, so this assumes such databases do not have the table yet.
        if (oldVersion < 7) {
            db.execSQL(CREATE_CARD_RECORD_TABLE);
            db.execSQL(CREATE_INDEX1);
        }
    }

    /**
     * Store a CashRecord.
     */
    public void store(CashRecord cashRecord) throws DbInsertException {
        ContentValues values = new ContentValues();
        values.put(ID, cashRecord.getCashRecordId().toString());
        // The zone-less LocalDateTime is pinned to the system default zone before taking epoch
        // millis. Reading uses the same zone, so a zone change between write and read shifts the
        // wall-clock time.
        values.put(DATE_TIME, cashRecord.getDate().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        values.put(TYPE, cashRecord.getCashRecordType().toDbValue());
        // Saved as a double: 19.99 is stored as the nearest double, and reading it back through
        // Double.toString gives 19.99 again.
        values.put(AMOUNT, cashRecord.getAmount().doubleValue());
        values.put(CURRENCY, cashRecord.getCurrency().toString());
        values.put(NOTE, cashRecord.getNote());
        values.put(USER_ID, cashRecord.getUserId().getId().toString());
        values.put(COMPANY_ID, cashRecord.getCompanyId().getId().toString());
        values.put(SHIFT_CODE, cashRecord.getShiftCode());
        // SQLite has no boolean type, so true is 1 and false is 0.
        values.put(CASH_DRAWER_OPENED, cashRecord.isCashDrawerOpened() ? 1 : 0);
        values.put(SYNC_CREATE_STATUS, cashRecord.getSyncCreateStatus().toDbValue());
        DbStorageUtil.insert(dbStorage.getWritableDatabase(), CASH_RECORD_TABLE, values);
    }

    /**
     * Expects a cursor already positioned on a row whose columns follow cashRecordColumns order,
     * and does not move the cursor itself.
     */
    public CashRecord cursorToCashRecord(Cursor cursor) {
        CashRecordId id = CashRecordId.fromString(cursor.getString(0));
        // Reverses the conversion in store, through the system default zone.
        LocalDateTime date = Instant.ofEpochMilli(cursor.getLong(1)).atZone(ZoneId.systemDefault()).toLocalDateTime();
        CashRecordType cashRecordType = CashRecordType.fromDbValue(cursor.getString(2));
        BigDecimal amount = dbToBigDecimal(cursor, 3);
        Currency currency = Currency.getInstance(cursor.getString(4));
        String note = cursor.getString(5);
        UserId userId = UserId.fromString(cursor.getString(6));
        CompanyId companyId = CompanyId.fromString(cursor.getString(7));
        String shiftCode = cursor.getString(8);
        boolean cashDrawerOpened = cursor.getInt(9) != 0;
        SyncCreateStatus syncCreateStatus = SyncCreateStatus.fromDbValue(cursor.getString(10));
        CashRecord cashRecord = new CashRecord(id, date, cashRecordType, amount, currency, note, userId, companyId, shiftCode, cashDrawerOpened, syncCreateStatus);
        return cashRecord;
    }

    public List<CashRecordId> getCashRecordByCreateStatus(SyncCreateStatus status, CompanyId companyId) {
        List<CashRecordId> result = new ArrayList<>();
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        // Both filters compare against the exact text forms written by store, so the status must
        // match toDbValue output.
        String whereClause = COMPANY_ID + "='" + companyId.getId().toString() + "' AND "
                + SYNC_CREATE_STATUS + "='" + status.toDbValue() + "'";
        // Only the id column is fetched, and ids come back newest first.
        Cursor cursor = db.query(CASH_RECORD_TABLE, new String[] {ID}, whereClause, null, null, null, DATE_TIME + " DESC", null);
        try {
            while (cursor.moveToNext()) {
                result.add(CashRecordId.fromString(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public List<CashRecord> getCashRecords(CompanyId companyId, String shiftCode, Currency currency) {
        List<CashRecord> result = new ArrayList<>();
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        String whereClause = COMPANY_ID + "='" + companyId.getId().toString() + "'";
        whereClause += " and " + CURRENCY + "='" + currency.toString() + "'";
        String[] whereParams = null;
        // A null shiftCode drops the shift filter, listing every shift for that company and
        // currency.
        if (shiftCode != null) {
            whereClause += " and " + SHIFT_CODE + "=?";
            whereParams = new String[]{shiftCode};
        }
        Cursor cursor = db.query(CASH_RECORD_TABLE, cashRecordColumns, whereClause,
                whereParams, null, null, DATE_TIME + " DESC", null);
        try {
            while (cursor.moveToNext()) {
                result.add(cursorToCashRecord(cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public CashRecord getCashRecordById(CashRecordId cashRecordId) {
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        String whereClause = ID + "='" + cashRecordId.getId().toString().toString() + "'";
        Cursor cursor = db.query(CASH_RECORD_TABLE, cashRecordColumns, whereClause,
                null, null, null, null, null);
        try {
            cursor.moveToFirst();
            return cursorToCashRecord(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the company's oldest record across all shifts and currencies, or null if it has
     * none. The limit of 1 fetches a single row.
     */
    public CashRecord findFirstRecord(CompanyId companyId) {
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        String whereClause = COMPANY_ID + "='" + companyId.getId().toString() + "'";
        Cursor cursor = db.query(CASH_RECORD_TABLE, cashRecordColumns, whereClause,
                null, null, null, DATE_TIME + " ASC", "1");
        try {
            if (cursor.moveToFirst()) {
                return cursorToCashRecord(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Sums the same rows that getCashRecords would list for the same arguments, and no matching
     * rows gives zero.
     */
    public BigDecimal getTotal(CompanyId companyId, String shiftCode, Currency currency) {
        BigDecimal total = BigDecimal.ZERO;
        SQLiteDatabase db = dbStorage.getReadableDatabase();
        String whereClause = COMPANY_ID + "='" + companyId.getId().toString() + "'";
        whereClause += " and " + CURRENCY + "='" + currency.toString() + "'";
        String[] whereParams = null;
        if (shiftCode != null) {
            whereClause += " and " + SHIFT_CODE + "=?";
            whereParams = new String[]{shiftCode};
        }
        Cursor cursor = db.query(CASH_RECORD_TABLE, new String[]{AMOUNT}, whereClause, whereParams, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // valueOf goes through Double.toString, so a stored 0.1 adds as 0.1 rather than
                // its long binary expansion.
                total = total.add(BigDecimal.valueOf(cursor.getDouble(0)));
            }
        } finally {
            cursor.close();
        }
        return total;
    }

    /**
     * Changes only the sync status of the row with this id, and an id with no row updates nothing.
     */
    public void updateReceiptCreateStatus(CashRecordId cashRecordId, SyncCreateStatus status) {
        SQLiteDatabase db = dbStorage.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(SYNC_CREATE_STATUS, status.toDbValue());
        db.update(CASH_RECORD_TABLE, cv, ID + "=?", new String[] { cashRecordId.getId().toString() });
    }

    /**
     * Converts through Double.toString so the BigDecimal takes the short decimal form, for example
     * 2.5 rather than the exact binary value.
     */
    private BigDecimal dbToBigDecimal(Cursor cursor, int colIndex) {
        Double d = cursor.getDouble(colIndex);
        if (d != null) {
            return new BigDecimal(Double.toString(d));
        } else {
            return null;
        }
    }
}
