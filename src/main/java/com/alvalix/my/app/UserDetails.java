/*
 * Application object that owns the process-wide DatabaseHelper, a lazily built Volley image loader
 * and a cache of Google Analytics trackers, and offers insert, query and delete helpers for each
 * local table. onCreate publishes the instance in a static field and creates the helper;
 * initDatabase creates it too if it is still null. Each data helper calls open() first, then uses
 * the helper's db field when it is set and otherwise falls back to getReadableDatabase or
 * getWritableDatabase. Query helpers catch everything and return null on failure, and the caller
 * owns the returned cursor. Insert and delete helpers have no catch of their own.
 */
package com.alvalix.my.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.multidex.MultiDexApplication;

import app.account.load.DatabaseHelper;
import app.account.load.LruBitmapCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import com.alvalix.my.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.HashMap;

public class UserDetails extends MultiDexApplication
{
    /**
     * Assigned in onCreate, so it stays null until the application object has been created.
     */
    public static UserDetails instance;

    /**
     * Shared by every helper below and by activities that read the field directly. It is created
     * at most once, either here or in initDatabase.
     */
    public DatabaseHelper database;
    /**
     * Both this and imageLoader are built on the first getImageLoader call and reused afterwards.
     */
    public RequestQueue requestQueue;
    public ImageLoader imageLoader;

    /**
     * One entry per TrackerType, filled by getTracker. Within this class only that synchronized
     * method touches the map.
     */
    public HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate(){
        super.onCreate();

        instance=this;

        // The null check keeps any helper that already exists, so later initDatabase calls keep
        // seeing this same instance.
        if(database==null)
        {
            database= new DatabaseHelper(getApplicationContext());
        }
    }
    
    /**
     * ContentValues keys are the column names of the mail table. Both branches build identical
     * values and differ only in which SQLiteDatabase performs the insert.
     */
    public void insertMail(String date,String time, String message) {
        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("time", time);
            values.put("message", message);
            database.db.insert("mail", null, values);
        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("time", time);
            values.put("message", message);
            db.insert("mail", null, values);
        }
    }
    
    /**
     * Returns every creditinfo row. It is null when open or the query throws, so callers must
     * check for null and close the cursor.
     */
    public Cursor getCreditInfoCursor() {
        Cursor c = null;
        
        try {
            database.open();
            if (database.db != null) {
                c = database.db.rawQuery("Select * from creditinfo", null);
            } else {
                c = database.getReadableDatabase().rawQuery("Select * from creditinfo", null);
            }
        } catch (Exception ex) {
            
        }
        
        return c;
    }
    
    /**
     * Parameter limit is stored in column creditlimit. The other parameters use their own names as
     * column names.
     */
    public void insertCreditInfo(String accountnum, String limit, String available, String used, String bond) {
        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("accountnum", accountnum);
            values.put("creditlimit", limit);
            values.put("available", available);
            values.put("used", used);
            values.put("bond", bond);
            database.db.insert("creditinfo", null, values);
        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("accountnum", accountnum);
            values.put("creditlimit", limit);
            values.put("available", available);
            values.put("used", used);
            values.put("bond", bond);
            db.insert("creditinfo", null, values);
        }
    }
    
    /**
     * group is stored in column group1, and num is stored as an integer value rather than a
     * string.
     */
    public void insertRecurringBreakdown(int num, String group, String end, String quota,
                String usage, String threshold) {

        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("num", num);
            values.put("group1", group);
            values.put("end", end);
            values.put("quota", quota);
            values.put("usage", usage);
            values.put("threshold", threshold);
            database.db.insert("recurringbreakdown", null, values);

        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("num", num);
            values.put("group1", group);
            values.put("end", end);
            values.put("quota", quota);
            values.put("usage", usage);
            values.put("threshold", threshold);
            db.insert("recurringbreakdown", null, values);
        }
    }
    
    /**
     * Same pattern as getCreditInfoCursor: all rows, null on any exception, and the cursor must be
     * closed by the caller.
     */
    public Cursor getRecurringTotalCursor() {
        Cursor c = null;

        try {
            database.open();
            if (database.db != null) {
                c = database.db.rawQuery("Select * from recurringtotal", null);
            } else {
                c = database.getReadableDatabase().rawQuery("Select * from recurringtotal", null);
            }
        } catch (Exception ex) {

        }

        return c;
    }
    
    /**
     * Adds a row and never replaces one; callers that want a single row must call
     * clearRecurringTotal first.
     */
    public void insertRecurringTotal(String quota, String usage) {
        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("quota", quota);
            values.put("usage", usage);
            database.db.insert("recurringtotal", null, values);

        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("quota", quota);
            values.put("usage", usage);
            db.insert("recurringtotal", null, values);
        }
    }

    /**
     * All billing rows, or null if opening or querying throws.
     */
    public Cursor getBillingCursor() {
        Cursor c = null;

        try {
            database.open();
            if (database.db != null) {
                c = database.db.rawQuery("Select * from billing", null);
            } else {
                c = database.getReadableDatabase().rawQuery("Select * from billing", null);
            }
        } catch (Exception ex) {

        }

        return c;
    }
    
    /**
     * current is stored in currentbill and next in nextbill.
     */
    public void insertBilling(String current, String next) {
        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("currentbill", current);
            values.put("nextbill", next);
            database.db.insert("billing", null, values);

        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("currentbill", current);
            values.put("nextbill", next);
            db.insert("billing", null, values);
        }
    }
    
    /**
     * Parameter names differ from the columns: expiry goes to expired, quota to given and usage to
     * remaining. Keep this mapping when reading the rows back.
     */
    public void insertTopupBreakdown(int num, String expiry, String start, String end,
                String type, String quota, String usage) {

        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("num", num);
            values.put("expired", expiry);
            values.put("start", start);
            values.put("end", end);
            values.put("type", type);
            values.put("given", quota);
            values.put("remaining", usage);
            database.db.insert("topupbreakdown", null, values);

        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("num", num);
            values.put("expired", expiry);
            values.put("start", start);
            values.put("end", end);
            values.put("type", type);
            values.put("given", quota);
            values.put("remaining", usage);
            db.insert("topupbreakdown", null, values);
        }
    }
    
    /**
     * All topuptotal rows, or null on any exception. The caller closes the cursor.
     */
    public Cursor getTopupTotalCursor() {
        Cursor c = null;

        try {
            database.open();
            if (database.db != null) {
                c = database.db.rawQuery("Select * from topuptotal", null);
            } else {
                c = database.getReadableDatabase().rawQuery("Select * from topuptotal", null);
            }
        } catch (Exception ex) {

        }

        return c;
    }
    
    /**
     * Adds a row and never replaces one, like the other insert helpers.
     */
    public void insertTopupTotal(String quota, String usage) {
        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("quota", quota);
            values.put("usage", usage);
            database.db.insert("topuptotal", null, values);

        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("quota", quota);
            values.put("usage", usage);
            db.insert("topuptotal", null, values);
        }
    }

    /**
     * All userdetails rows, or null when open or the query throws.
     */
    public Cursor getUserDetailsCursor() {
        Cursor c = null;

        try {
            database.open();
            if (database.db != null) {
                c = database.db.rawQuery("Select * from userdetails", null);
            } else {
                c = database.getReadableDatabase().rawQuery("Select * from userdetails", null);
            }
        } catch (Exception ex) {

        }

        return c;
    }

    /**
     * Safe to call repeatedly: it only creates the helper when none exists. The application
     * context is used, so the helper never keeps a reference to the calling activity.
     */
    public void initDatabase(Context context) {

        if (database == null) {
            database = new DatabaseHelper(context.getApplicationContext());
        }

    }
    
    
    /**
     * Each argument maps to the column of the same name in userdetails.
     */
    public void insertUserDetails(String fullname, String username,
            String plan, String status, String email) {
        database.open();
        if (database.db != null) {
            ContentValues values = new ContentValues();
            values.put("fullname", fullname);
            values.put("username", username);
            values.put("plan", plan);
            values.put("status", status);
            values.put("email", email);
            database.db.insert("userdetails", null, values);

        } else {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("fullname", fullname);
            values.put("username", username);
            values.put("plan", plan);
            values.put("status", status);
            values.put("email", email);
            db.insert("userdetails", null, values);
        }
    }
    
    /**
     * Unlike the other delete helpers, this one stores the fallback writable database back into
     * database.db, so later helpers take the first branch.
     */
    public void clearUserDetails() {
        database.open();
        SQLiteDatabase db;

        if (database.db != null) {
            db = database.db;
        } else {
            db = database.getWritableDatabase();
            database.db = db;
        }

        db.execSQL("delete from userdetails");
    }

    /**
     * Removes every row but keeps the table. The fallback database is not stored back into
     * database.db here.
     */
    public void clearTopupTotal() {
        database.open();
        SQLiteDatabase db;

        if (database.db != null) {
            db = database.db;
        } else {
            db = database.getWritableDatabase();
        }

        db.execSQL("delete from topuptotal");

    }

    /**
     * Removes every topupbreakdown row.
     */
    public void clearTopupBreakdown() {
        database.open();
        SQLiteDatabase db;

        if (database.db != null) {
            db = database.db;
        } else {
            db = database.getWritableDatabase();
        }

        db.execSQL("delete from topupbreakdown");

    }

    /**
     * Removes every recurringtotal row.
     */
    public void clearRecurringTotal() {
        database.open();
        SQLiteDatabase db;

        if (database.db != null) {
            db = database.db;
        } else {
            db = database.getWritableDatabase();
        }

        db.execSQL("delete from recurringtotal");

    }

    /**
     * Removes every billing row.
     */
    public void clearBilling() {
        database.open();
        SQLiteDatabase db;

        if (database.db != null) {
            db = database.db;
        } else {
            db = database.getWritableDatabase();
        }

        db.execSQL("delete from billing");

    }
    
    /**
     * Removes every creditinfo row.
     */
    public void clearCreditInfo() {
        database.open();
        SQLiteDatabase db;

        if (database.db != null) {
            db = database.db;
        } else {
            db = database.getWritableDatabase();
        }

        db.execSQL("delete from creditinfo");

    }

    /**
     * Removes every recurringbreakdown row.
     */
    public void clearRecurringBreakdown() {
        database.open();
        SQLiteDatabase db;

        if (database.db != null) {
            db = database.db;
        } else {
            db = database.getWritableDatabase();
        }

        db.execSQL("delete from recurringbreakdown");

    }

    /**
     * On the first call it builds a Volley queue with a disk cache in the app cache directory's
     * "volley" folder and a HurlStack-backed network, starts its dispatchers, then wraps it in an
     * ImageLoader. Later calls return the same loader.
     */
    public ImageLoader getImageLoader() {
        if (requestQueue == null) {
            Context context = getApplicationContext();
            // Application-level cache directory
            File cacheDir = new File(context.getCacheDir(), "volley");
            // Version code for current package
            int appVersion = 0;
            try {
                String pkg = context.getPackageName();
                appVersion = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }
            // Instantiate the RequestQueue and start its dispatchers
            RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            queue.start();
            requestQueue = queue;
        }

        if (imageLoader == null) {
            // Decoded bitmaps are held in memory by LruBitmapCache, on top of the queue's disk
            // cache.
            imageLoader = new ImageLoader(requestQueue, new LruBitmapCache());
        }
        return imageLoader;
    }
    /**
     * Synchronized, so each TrackerType is created at most once and cached in trackers. Every new
     * tracker has advertising id collection enabled.
     */
    public synchronized Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            Tracker t;
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // The library logger is switched to verbose each time a new tracker is created.
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            // APP_TRACKER is made from its tracking id. The other types come from XML
            // configuration.
            if(trackerId == TrackerType.APP_TRACKER){
                t = analytics.newTracker("UA-XXXXXXXX-X");
            }else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t  = analytics.newTracker(R.xml.global_tracker);
            }else{
                t  = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
        }
        // Returns the cached tracker, whether it was just created or made by an earlier call.
        return trackers.get(trackerId);
    }

    /**
     * Keys for getTracker. Each value selects one tracker configuration and gets one cached
     * tracker.
     */
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
}
