/*
 * Creates the app's SQLite schema in account.db the first time the file is opened, and open()
 * keeps a writable handle in db for callers. Every column is text except the integer num column in
 * the two breakdown tables, so amounts and dates are stored as strings.
 */
package app.account.load;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local tables. The readers take columns by position, so each table's columns stand in
 * the order its insert writes them, with no id column.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * The open database after open(), or null before it.
     */
    public SQLiteDatabase db;

    public DatabaseHelper(Context context) {
        // Opens version 1 with the default cursor factory. SQLiteOpenHelper calls onCreate only
        // when the database file does not exist yet.
        super(context, "account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table mail (date text, time text, message text)");
        database.execSQL("create table creditinfo (accountnum text, creditlimit text, available text, used text, bond text)");
        database.execSQL("create table billing (currentbill text, nextbill text)");
        database.execSQL("create table userdetails (fullname text, username text, plan text, status text, email text)");
        // num is the only integer column here. The total tables hold only a quota and usage pair.
        database.execSQL("create table recurringbreakdown (num integer, group1 text, end text, quota text, usage text, threshold text)");
        database.execSQL("create table recurringtotal (quota text, usage text)");
        database.execSQL("create table topupbreakdown (num integer, expired text, start text, end text, type text, given text, remaining text)");
        database.execSQL("create table topuptotal (quota text, usage text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    /**
     * getWritableDatabase creates or opens the file and runs onCreate the first time, so open must
     * be called before db is used.
     */
    public void open() {
        db = getWritableDatabase();
    }
}
