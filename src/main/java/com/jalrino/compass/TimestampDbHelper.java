package com.jalrino.compass;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * Handles creating the table to store the timestamps
 */
public class TimestampDbHelper extends SQLiteOpenHelper {
    /**
     * Contstructor for database
     *
     * @param c Context
     * @param name Database name
     * @param version Database version
     */
    public TimestampDbHelper(Context c, String name, int version) {
        // A null cursor factory selects SQLite's default cursor.
        super(c, name, null, version);
    }

    /**
     * Create the timestamp table in an empty database
     * @param db The SQLiteDatabase to create the table in
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // timestamp is the primary key, so a second row with the same timestamp is rejected.
        db.execSQL("create table tbmg29dk2 (" + "" +
                "timestamp integer primary key, " +
                "gaussValue integer)");
    }

    // Unused method required for implementing SQLiteOpenHelper
    @Override
    public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
    }
}
