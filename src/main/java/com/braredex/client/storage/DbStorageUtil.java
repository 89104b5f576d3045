/*
 * Wraps SQLiteDatabase.insert so that a failed row insert is logged and raised as
 * DbInsertException instead of being returned as a code.
 */
package com.braredex.client.storage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.braredex.Util;

public class DbStorageUtil {
    public static void insert(SQLiteDatabase db, String table, ContentValues values) throws DbInsertException {
        long ret = db.insert(table, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be inserted, so this is the only
        // failure signal.
        if (ret==-1){
            String error = "Problem with insert transaction "+table+" "+values.toString();
            Util.logException(null, error, null);
            throw new DbInsertException(error);
        }
    }
}
