/*
 * Shows the rows of the local mail table as a list, with the last row the query returns at the
 * top, and rebuilds the screen whenever a local "pushNotification" broadcast arrives while it is
 * in the foreground. onCreate reads the table through the application's shared DatabaseHelper,
 * splits each stored message into subject and body, and hands the rows to MailAdapter. An empty or
 * unreadable table gets a separate empty layout instead. Every reload finishes the activity and
 * starts a new instance, so onCreate always rebuilds from the database. onResume also checks that
 * an account of the app's type still exists and, if not, resets the stored login preferences and
 * points the home-screen widget at the login screen.
 */
package com.alvalix.my.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.account.adapter.MailAdapter;
import app.account.load.DatabaseHelper;
import app.account.load.PushRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.alvalix.my.R;
import com.alvalix.my.app.UserDetails;
import com.alvalix.my.util.WidgetProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageActivity extends AppCompatActivity {

    /**
     * Built in onCreate and registered only between onResume and onPause, so refresh can only be
     * triggered from it while the activity is resumed.
     */
    public BroadcastReceiver receiver;
    public ListView mailList;
    /**
     * Checked in onPause. While true, the activity finishes as soon as it is paused, so coming
     * back to mail always goes through onCreate and a fresh query.
     */
    public Boolean finishOnPause = true;
    public MailAdapter adapter;
    /**
     * Used to cancel all notifications this app has shown, both when the screen opens and on
     * sign-out.
     */
    public NotificationManager notificationManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        finishOnPause = true;

        try {
            ((UserDetails)this.getApplication()).initDatabase(getApplicationContext());

        } catch (Exception ex) {

        }

        // Restarting through refresh makes onCreate query the mail table again, so a newly stored
        // message appears without any adapter update.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("pushNotification") ) {
                    refresh();

                }
            }
        };

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Opening the mail screen dismisses every notification of this app, because the messages
        // are now on screen.
        notificationManager.cancelAll();

        Cursor c;

        UserDetails userDetails = (UserDetails) this.getApplication();
        userDetails.initDatabase(getApplicationContext());

        try {

            DatabaseHelper mailDb = userDetails.database;
            c = null;
            try {
                mailDb.open();
                if (mailDb.db != null) {
                    // The loop below reads columns by index: 0 and 1 form the date line and 2 is
                    // the message, so it depends on the mail table's column order.
                    c = mailDb.db.rawQuery("Select * from mail", null);
                } else {
                    c = mailDb.getReadableDatabase().rawQuery("Select * from mail", null);
                }
            } catch (Exception ex) {

            }
            ArrayList<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            // With no rows, or when the mail table can't be read, the empty layout is shown and
            // the list, adapter and push registration are skipped.
            if (c == null || c.getCount() == 0) {
                setContentView(R.layout.nomail_fragment);

            } else {
                setContentView(R.layout.activity_message);
                // Walking back from the last row until before the first reverses the query order.
                // For rows returned as A, B, C, the list shows C, B, A.
                c.moveToLast();

                while (!c.isBeforeFirst()) {

                    try {
                        HashMap<String, String> map = new HashMap<String, String>();
                        String subject = null;
                        String message = null;

                        try {
                            // "Hello; see you" gives subject "Hello" and message "see you".
                            // "a;b;c" keeps only "a" and "b". Text without ';' makes parts[1]
                            // throw, and the catch uses "No subject" with the whole text as the
                            // message.
                            String[] parts = c.getString(2).toString().split(";");
                            subject = parts[0];
                            message = parts[1].trim();
                            parts[1] = message;

                        } catch (Exception e) {
                            subject = "No subject";
                            message = c.getString(2).toString();
                        }

                        // Gives, for example, "<date> at <time>". A failure anywhere in this row
                        // is only logged, so that row is skipped and the loop goes on.
                        map.put("Date", c.getString(0).toString() + " at " + c.getString(1).toString());
                        map.put("Subject", subject);
                        map.put("Message", message);
                        fillMaps.add(map);

                    } catch (Exception ex) {

                        Log.d("error", ex.toString());

                    }
                    // From the first row this moves the cursor before the first row, which ends
                    // the loop.
                    c.moveToPrevious();
                }


                mailList = (ListView) findViewById(R.id.listmail);
                adapter = new MailAdapter(this, fillMaps);
                mailList.setAdapter(adapter);
                // Reached only when there is mail to show. onResume registers again on every
                // resume in any case.
                PushRegistrar.register(getApplicationContext());

            }
            if (c != null) {
                c.close();
            }

            // The status bar is only coloured when the mail list loaded without error
            try {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
            } catch (Exception e) {}

        } catch (Exception ex) {
            // Any failure outside the per-row handling restarts the activity through refresh.
            refresh();

        }

        // Sends a screen view hit on the shared app tracker. Failures are only logged and never
        // stop the screen.
        try {
            Tracker tracker = ((UserDetails) getApplication()).getTracker
                    (UserDetails.TrackerType.APP_TRACKER);
            tracker.set("&cd","Message Screen");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
            Log.d("analytics",e.toString());
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {


            // Deletes every mail row and then restarts the activity, so the new instance finds no
            // rows and shows the empty layout.
            case R.id.clear:
                UserDetails userDetails = (UserDetails) this.getApplication();
                userDetails.initDatabase(getApplicationContext());
                DatabaseHelper mDbHelper = userDetails.database;
                SQLiteDatabase db;

                mDbHelper.open();
                db = mDbHelper.db;
                if (db == null) {
                    db = mDbHelper.getWritableDatabase();
                }
                db.execSQL("delete from mail");
                Intent refresh = new Intent(this, MessageActivity.class);

                refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // finish comes before startActivity, with the fade transition set on both sides.
                // It is the same sequence as refresh.
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                startActivity(refresh);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);


                return true;

            case android.R.id.home:

                // CLEAR_TOP brings an existing MainActivity forward and removes the activities
                // above it instead of stacking a new copy on top.
                Intent intentback = new Intent(MessageActivity.this, MainActivity.class);
                intentback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(intentback);
                finish();
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }




    @Override
    public void onPause() {
        // Unregister the push receiver from the local broadcast manager
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onPause();

        // finishOnPause is never reset to false in this class, so every pause ends this activity.
        if (finishOnPause) {
            finish();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Register the push receiver with the local broadcast manager. Only "pushNotification" is
        // listened for, and only between onResume and onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("pushNotification"));
        // Repeated on every resume, whether or not any mail was loaded.
        PushRegistrar.register(getApplicationContext());

        try {
            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager
                    .getAccountsByType("com.alvalix.my");
            // No account of type "com.alvalix.my" means the user is signed out. Notifications are
            // cleared, the stored login state is reset, and the widget is pointed at login.
            if (accounts.length > 0) {

            } else {
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);

                try {
                    notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.cancelAll();
                } catch(Exception ex) {

                }

                // Keys are overwritten with empty strings or "false" rather than removed. commit
                // writes them synchronously before the widget is updated.
                SharedPreferences.Editor editor = SP.edit();
                editor.putString("username","");
                editor.putString("status", "");
                editor.putString("running","false");
                editor.putString("runningdata", "false");
                editor.putString("accounttype", "");
                editor.putString("database", "false");
                editor.putString("key", "");
                editor.putString("topupstatus","");
                editor.putString("topupamount","");
                editor.putString("topupgb","");
                editor.commit();

                Intent prompt = new Intent(this, LoginActivity.class);
                // Both tappable areas of the widget layout open LoginActivity.
                PendingIntent pi = PendingIntent.getActivity(this, 0,
                        prompt, 0);
                RemoteViews views;
                ComponentName comp;

                views = new RemoteViews(getPackageName(),
                        R.layout.time_widget_layout2);

                views.setOnClickPendingIntent(R.id.mainl, pi);
                views.setOnClickPendingIntent(R.id.stats, pi);

                comp = new ComponentName(this,
                        WidgetProvider.class);

                // Passing the provider's ComponentName replaces the views of every widget instance
                // of WidgetProvider at once.
                AppWidgetManager.getInstance(
                        this).updateAppWidget(comp, views);

            }
        }

        catch (Exception ex) {

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the start of this activity. onStop makes the matching stop call.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

    }


    /**
     * Has the public void method(View) form that an android:onClick layout attribute needs. It
     * simply closes the screen.
     */
    public void onClick(View view) {
        finish();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mail, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to MainActivity the same way the home button does. The event is still passed
        // to super.onKeyDown afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intentback = new Intent(MessageActivity.this, MainActivity.class);
            intentback.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentback);
            finish();
            overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Restarts this screen in place: it finishes the current instance and starts a new one with
     * NO_ANIMATION plus fade overrides, so onCreate runs again and re-reads the mail table.
     */
    public void refresh() {
        Intent refresh = new Intent(this, MessageActivity.class);

        refresh.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        startActivity(refresh);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

    }

}
