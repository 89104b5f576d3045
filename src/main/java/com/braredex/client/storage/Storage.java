/*
 * Contract for a table store: it is bound to the shared helper, then creates or migrates its own
 * tables.
 */
package com.braredex.client.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public interface Storage {
    public void init(Context context, DbStorage dbStorage);
    public void onCreate(SQLiteDatabase db);

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
