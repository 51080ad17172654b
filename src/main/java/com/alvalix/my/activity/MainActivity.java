/*
 * Runs the signed-in main screen: a navigation drawer whose rows depend on the stored account
 * type, a content frame where showFragment swaps fragments, a rotating ad banner, an ongoing
 * data-usage notification and the logout flow. State is shared through the default
 * SharedPreferences (Base64 username, account type, key, running flags) and through the
 * UserDetails application's database cursors. Fragments and background tasks call back into the
 * public methods here; refreshData and onRefreshComplete pair up through refreshCount so only one
 * account load runs at a time. onResume starts the ad load, and onPause stops the rotation and
 * cancels that load.
 */
package com.alvalix.my.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.billing.fragments.BillingFragment;
import app.billing.fragments.CreditFragment;
import app.billing.fragments.DataFragment;
import app.billing.fragments.DetailsFragment;
import app.billing.fragments.RecurringFragment;
import app.billing.fragments.TopupFragment;
import app.billing.fragments.TopupHistoryFragment;
import app.account.load.AccountLoadTask;
import app.account.load.DatabaseHelper;
import app.account.base.load.DetailedRequestTask;
import app.account.base.load.FormRequestTask;
import app.account.base.load.PortalRequestTask;
import app.account.load.PushRegistrar;
import app.account.base.load.SimpleRequestTask;
import app.account.load.UsageUpdateTask;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.alvalix.my.R;
import com.alvalix.my.app.UserDetails;
import com.alvalix.my.service.ServiceUpdate;
import com.alvalix.my.util.WidgetProvider;

import com.google.firebase.messaging.FirebaseMessaging;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    public ListView drawerList;
    public LinearLayout drawerContainer;
    /**
     * Static pointer set in onCreate so other classes can reach the current activity; nothing here
     * ever clears it.
     */
    public static MainActivity instance;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public String[] fragmentTitles;
    public TextView updateText;
    /**
     * Fragment position as understood by showFragment (0 to 7), not the drawer row index, which
     * differs for prepaid and postpaid lists.
     */
    public int currentPosition;
    public String responseText = "";
    /**
     * Last checked drawer row, remembered by onDrawerOpened; stays -1 until the drawer has been
     * opened with a row checked.
     */
    public int checkedPosition = -1;
    public String accountType = "";
    public String apiKey = "";
    public ProgressDialog processingDialog = null;
    public ProgressDialog logoutDialog = null;
    public NotificationManager notificationManager;
    /**
     * Counts account loads in flight. refreshData starts one only while this is below 1,
     * onRefreshComplete decrements it, and onResume resets it to 0.
     */
    public int refreshCount = 0;
    public ImageLoader imageLoader;
    public NetworkImageView ads;
    public Handler handler = new Handler();
    /**
     * Next slot of the ad arrays that the runnable will show.
     */
    public int index = 0;
    /**
     * Parallel arrays filled by AdLoadTask, where the same index gives image, link and duration in
     * seconds. At most 50 ads are kept, and a null image marks the end of the list.
     */
    public String[] adImageUrls = new String[50];
    public String[] adLinks = new String[50];
    public String[] adDurations = new String[50];
    public List<HashMap<String, String>> fill;
    public SimpleAdapter drawerAdapter;
    public int[] drawerIcons = {R.drawable.details, R.drawable.data, R.drawable.credit, R.drawable.billing, R.drawable.topup, R.drawable.logout};
    /**
     * Target of a banner tap until the runnable shows its first ad and replaces it.
     */
    public String adUrl = "http://www.telco.example";
    /**
     * Milliseconds before the next ad, recomputed from adDurations each time the runnable runs.
     */
    public int delay = 10000;
    public AdLoadTask adLoadTask;

    /**
     * Shows the ad at index and then reschedules itself on handler; a duration of "8" gives a
     * delay of 8000 ms. A non-numeric duration throws from parseInt before postDelayed is reached,
     * which ends the rotation.
     */
    public Runnable runnable = new Runnable() {
        public void run() {
            ads.setImageUrl(adImageUrls[index], imageLoader);
            adUrl = adLinks[index];
            delay = Integer.parseInt(adDurations[index])*1000;
            index++;
            // wraps to the first ad after the last one loaded
            if(index >= adImageUrls.length || adImageUrls[index] == null) {
                // With three ads loaded, slot 3 is null, so after slot 2 is shown the index
                // returns to 0.
                index=0;
            }

            // Posting again from inside run keeps a single loop alive. onPause and AdLoadTask stop
            // it by removing this same runnable reference.
            handler.postDelayed(this, delay);
        }
    };

    /**
     * Takes the image loader from the UserDetails singleton while holding its class lock. onCreate
     * repeats the lookup if this left imageLoader null.
     */
    public MainActivity() {
        UserDetails userDetails;
        synchronized (UserDetails.class) {
            userDetails = UserDetails.instance;
        }
        imageLoader = userDetails.getImageLoader();
    }

    /**
     * Returns every row of the recurringbreakdown table, or null if opening or querying fails; the
     * caller owns the cursor and must close it.
     */
    public Cursor getRecurringBreakdown(){
        UserDetails items = (UserDetails)this.getApplication();
        items.initDatabase(this.getApplicationContext());
        DatabaseHelper dbNew = items.database;
        Cursor fields = null;
        try {
            dbNew.open();
            SQLiteDatabase database = dbNew.db;
            // Uses the helper's open database handle when open() set one, and otherwise asks the
            // helper for a readable database.
            if (database != null) {
                fields = database.rawQuery("Select * from recurringbreakdown", null);
            } else {
                fields = dbNew.getReadableDatabase().rawQuery("Select * from recurringbreakdown", null);
            }
        }
        catch(Exception ex){

        }
        return fields;
    }

    /**
     * Works like getRecurringBreakdown but reads the topupbreakdown table, returning null on any
     * failure.
     */
    public Cursor getTopupBreakdown(){
        UserDetails items = (UserDetails)this.getApplication();
        items.initDatabase(this.getApplicationContext());
        DatabaseHelper dbNew = items.database;
        Cursor fields = null;
        try {
            dbNew.open();
            SQLiteDatabase database = dbNew.db;
            if (database != null) {
                fields = database.rawQuery("Select * from topupbreakdown", null);
            } else {
                fields = dbNew.getReadableDatabase().rawQuery("Select * from topupbreakdown", null);
            }
        }
        catch(Exception ex){

        }
        return fields;
    }

    /**
     * Maps a position to a screen: 0 details, 1 data, 2 credit, 3 billing, 4 top-up, 5 logout
     * confirmation, 6 recurring breakdown, 7 top-up history. Each screen replaces the content
     * frame and is pushed on the back stack, and any other value does nothing. Only position 7
     * records itself in currentPosition, so callers set it for the others.
     */
    public void showFragment(int position) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();

        if(position == 0) {
            Fragment fragment = new DetailsFragment();
            Bundle args = new Bundle();
            // The fragment receives its own position as an argument.
            args.putInt("position", position);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if(position == 1) {
            Fragment fragment = new DataFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if(position == 2) {
            Fragment fragment = new CreditFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if(position == 3) {
            Fragment fragment = new BillingFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if(position == 4) {
            Fragment fragment = new TopupFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if(position == 5) {
            // Position 5 shows no fragment. It asks for confirmation, and on Yes starts LogoutTask
            // with the decoded username and the MAC address.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Are you sure you want to logout?").setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // This progress dialog stays up until LogoutTask.onPostExecute
                            // dismisses it on either outcome.
                            logoutDialog = ProgressDialog.show(MainActivity.this, "",
                                    "Logging out.. Please wait", true);

                            String username = "";

                            SharedPreferences s_preference = PreferenceManager
                                    .getDefaultSharedPreferences(MainActivity.this);
                            // The username is stored Base64 encoded; an empty preference decodes
                            // to an empty username.
                            byte[] data2 = Base64.decode(s_preference.getString("username", ""),
                                    Base64.DEFAULT);

                            try {
                                username = new String(data2, "UTF-8");
                            }
                            catch (UnsupportedEncodingException e) {

                            }

                            String macaddress = getMacAddress();
                            String[] stringInputs = {username, macaddress};
                            new LogoutTask().execute(stringInputs);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if(position == 6) {
            // Positions 6 and 7 pass no arguments bundle.
            Fragment fragment = new RecurringFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if(position == 7) {
            currentPosition = 7;
            Fragment fragment = new TopupHistoryFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds or replaces the ongoing usage notification from the database totals, all in bytes.
     * Remaining data is recurring total minus recurring used plus top-up remaining, and the limit
     * is recurring total plus top-up limit. If any cursor read or number parse fails, the
     * notification still posts, with "0 MB" figures and an empty bar.
     */
    public void updateDataUsageNotification(){
        int usage = 0;
        String remainingValue = "0 MB";
        String limitValue =  "0 MB";

        try {
            UserDetails items = (UserDetails)MainActivity.this.getApplication();
            items.initDatabase(MainActivity.this.getApplicationContext());
            Cursor recurringCursor = items.getRecurringTotalCursor();
            Cursor topupCursor = items.getTopupTotalCursor();

            recurringCursor.moveToFirst();
            topupCursor.moveToFirst();

            // Column order: recurring column 0 is the total and column 1 the amount used; top-up
            // column 0 is the limit and column 1 the remaining amount.
            double recurringtotal = Double.parseDouble(recurringCursor.getString(0));
            double recurringdecreasetotal = Double.parseDouble(recurringCursor.getString(1));
            double topuptotal = Double.parseDouble(topupCursor.getString(1));
            double toputplimit = Double.parseDouble(topupCursor.getString(0));

            // Example: a recurring total of 2147483648 with 1073741824 used, plus top-up remaining
            // 536870912 and limit 1073741824, gives remaining 1610612736 and limit 3221225472.
            double remaining = (recurringtotal - recurringdecreasetotal) + topuptotal;
            double limit = recurringtotal + toputplimit;

            // Rounded percentage of the limit still left; in the example, 1610612736 / 3221225472
            // is 0.5, giving 50 for the progress bar.
            usage = (int) (Math.ceil(Math.round((remaining/limit)*100)));

            // Values below 1073741824 bytes are shown in MB and larger ones in GB, so the example
            // reads "1.50 GB /3.00 GB ".
            if(remaining < 1073741824){
                remainingValue = String.format("%.2f", remaining/1048576) + " MB ";
            }
            else {
                remainingValue = String.format("%.2f", remaining/1073741824) + " GB ";
            }

            if(limit < 1073741824){
                limitValue = String.format("%.2f", limit/1048576) + " MB ";
            }
            else {
                limitValue = String.format("%.2f", limit/1073741824) + " GB ";
            }
        }
        catch(Exception ex){

        }

        // This channel id must match the one passed to NotificationCompat.Builder below.
        String CHANNEL_ID = "20150223";

        PendingIntent pendingIntent;
        // Tapping the notification opens LoginActivity; if the PendingIntent can't be made,
        // nothing is posted at all.
        try {
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                    LoginActivity.class), 0);
        }
        catch(Exception ex){
            return;
        }

        try {
            // Channels exist only from Android O onward, and creating one with an existing id
            // doesn't duplicate it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "MyNotification", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("");
                NotificationManager notificationManager1 = getSystemService(NotificationManager.class);
                notificationManager1.createNotificationChannel(notificationChannel);
            }
        }
        catch(Exception ex)
        {

        }

        try {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            Notification notification = notificationBuilder.build();
            // The custom layout carries the balance text and progress bar; the builder's small
            // icon, priority and ongoing flag still apply.
            RemoteViews contentlayout = new RemoteViews(getPackageName(),
                    R.layout.custom_notification);
            contentlayout.setImageViewResource(R.id.notification_image,
                    R.drawable.ic_launcher);
            contentlayout.setTextViewText(R.id.txtBalance, remainingValue + "/" + limitValue);
            contentlayout.setProgressBar(R.id.progressbalance, 100, usage, false);
            contentlayout.setOnClickPendingIntent(R.id.stats, pendingIntent);
            notification.contentView = contentlayout;

            NotificationManager NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id means each call replaces the previous notification, and
            // cancelUsageNotification can remove it.
            NM.notify(20150223, notification);
        }
        catch(Exception ex){

        }
    }

    /**
     * Builds the drawer list for the stored account type and shows the first screen. It also
     * schedules the background update once per install and wires up the banner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try {
            // Where this call is unsupported, the status bar colour is skipped silently.
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        }catch(Exception ex) {}

        instance = this;

        try {
            // Clears ViewConfiguration's private permanent-menu-key flag by reflection so the
            // action bar shows its overflow button; if the field is missing, the exception is
            // ignored.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }

        fragmentTitles = getResources().getStringArray(R.array.options);
        drawerList = (ListView) findViewById(R.id.drawer_list);
        drawerContainer = (LinearLayout) findViewById(R.id.drawer);
        updateText = (TextView)findViewById(R.id.update);

        // fill and list are the same list, which backs drawerAdapter.
        final List<HashMap<String, String>> list = fill = new ArrayList<HashMap<String,String>>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        accountType = prefs.getString("accounttype", "");
        apiKey = prefs.getString("key", "");

        // Postpaid types drop titles 1 (data) and 4 (top-up), so drawer rows 0 to 3 show titles 0,
        // 2, 3 and 5.
        if(accountType.equalsIgnoreCase("POSTPAY114") || accountType.equalsIgnoreCase("POSTPAY115") ||
                accountType.equalsIgnoreCase("POSTPAY116")){
            for (int i = 0; i < 6; i++) {
                final HashMap<String, String> map = new HashMap<String,String>();
                map.put("options", fragmentTitles[i]);
                // The icon is stored as a resource id string, which SimpleAdapter binds to the
                // ImageView as an image resource.
                map.put("icon", Integer.toString(drawerIcons[i]));
                if(i != 1 && i != 4){
                    list.add(map);
                }

            }
        }
        else if(accountType.equals("PREPAY") || accountType.equals("PREPAY2") ||
                accountType.equals("PREPAY3") || accountType.equals("PREPAY4") ||
                accountType.equals("PREPAY5") || accountType.equals("PREPAY6") ||
                accountType.equals("PREPAY7")) {
            // Prepaid types drop titles 2 and 3, so rows 0 to 3 show titles 0, 1, 4 and 5.
            // fragmentTitles must hold at least six entries for all three loops.
            for (int i = 0; i < 6; i++) {
                final HashMap<String, String> map = new HashMap<String,String>();
                map.put("options", fragmentTitles[i]);
                map.put("icon", Integer.toString(drawerIcons[i]));
                if(i != 2 && i != 3){
                    list.add(map);
                }
            }
        }
        else {
            // Any other type, including an empty one, shows all six rows.
            for (int i = 0; i < 6; i++) {
                final HashMap<String, String> map = new HashMap<String,String>();
                map.put("options", fragmentTitles[i]);
                map.put("icon", Integer.toString(drawerIcons[i]));
                list.add(map);
            }
        }

        String[] from = {"icon", "options"};
        int[] to = {R.id.icon, R.id.options};

        drawerAdapter = new SimpleAdapter(this, list, R.layout.drawer_layout, from, to);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close){
            @Override
            public void onDrawerClosed(View drawerView) {
                // On close, the title is reset, the menu is rebuilt and the keyboard is hidden.
                MainActivity.this.getSupportActionBar().setTitle("NimbusHub");
                MainActivity.this.supportInvalidateOptionsMenu();
                hideKeyboard();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // A checked row above 6 can't be a drawer row, so the previously remembered row is
                // checked again; otherwise the current row is remembered.
                int pos = drawerList.getCheckedItemPosition();
                if(pos > 6) {
                    drawerList.setItemChecked(checkedPosition,true);
                }
                else {
                    checkedPosition = pos;
                }

                if(checkedPosition != -1) {
                    MainActivity.this.getSupportActionBar().setTitle("NimbusHub");
                }
                MainActivity.this.supportInvalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {

                // Translates a drawer row into a showFragment position using the row layouts built
                // above. For example, a postpaid tap on row 1 shows credit (2), and a prepaid tap
                // on row 2 shows top-up (4).
                if (position < 7){
                    if(accountType.equals("PREPAY") || accountType.equals("PREPAY2") ||
                            accountType.equals("PREPAY3") || accountType.equals("PREPAY4") ||
                            accountType.equals("PREPAY5") || accountType.equals("PREPAY6") ||
                            accountType.equals("PREPAY7")) {
                        if(position == 0 || position == 1){
                            currentPosition = position;
                            showFragment(position);
                        } else if(position == 2) {
                            currentPosition = 4;
                            showFragment(4);
                        } else if(position == 3) {
                            currentPosition = 5;
                            showFragment(5);
                        }
                    }
                    else if(accountType.equalsIgnoreCase("POSTPAY114") || accountType.equalsIgnoreCase("POSTPAY115") ||
                            accountType.equalsIgnoreCase("POSTPAY116")){
                        if(position == 0) {
                            currentPosition = position;
                            showFragment(position);
                        }
                        else if(position == 1) {
                            currentPosition = 2;
                            showFragment(2);
                        }
                        else if(position == 2) {
                            currentPosition = 3;
                            showFragment(3);
                        } else if(position == 3) {
                            currentPosition = 5;
                            showFragment(5);
                        }
                        else {
                            currentPosition = position;
                            showFragment(position);
                        }

                    }
                    else {
                        currentPosition = position;
                        showFragment(position);
                    }
                }
                // The drawer closes after every tap, including the logout row, whose dialog stays
                // open.
                drawerLayout.closeDrawer(drawerContainer, true);
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Sets only the show-home flag and leaves the other display options unchanged.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
        drawerList.setAdapter(drawerAdapter);

        // Postpaid accounts start on details with a back-stack entry; every other type starts on
        // top-up without one.
        if(accountType.equalsIgnoreCase("POSTPAY114") || accountType.equalsIgnoreCase("POSTPAY115") ||
                accountType.equalsIgnoreCase("POSTPAY116")){
            Fragment fragment = new DetailsFragment();
            Bundle args = new Bundle();
            args.putInt("position", 0);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
        else {
            Fragment fragment = new TopupFragment();
            Bundle args = new Bundle();
            args.putInt("position", 4);
            fragment.setArguments(args);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }

        if(accountType.equalsIgnoreCase("POSTPAY114") || accountType.equalsIgnoreCase("POSTPAY115") ||
                accountType.equalsIgnoreCase("POSTPAY116")){
            SharedPreferences adShown = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is written before scheduling, so this block runs at most once even if a
            // later step throws.
            if(!(adShown.getString("adshown203", "").equals("yes"))){
                try {
                    SharedPreferences.Editor adEditor = adShown.edit();
                    adEditor.putString("adshown203", "yes");
                    adEditor.commit();

                    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    final int ALARM_ID = 147369;
                    Intent intent = new Intent(this, ServiceUpdate.class);
                    // The request code and intent must stay the same as in LogoutTask, which
                    // rebuilds this PendingIntent to cancel the alarm.
                    PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), ALARM_ID, intent, 0);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // The first run is 6 seconds from now, then every 600000 ms after that.
                    calendar.add(Calendar.SECOND, 6);

                    alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),  600000 /* 10 min */, alarmIntent);
                    JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                    // The job shares the alarm's id and needs any network; it is scheduled only
                    // when the service is available.
                    JobInfo myJobInfo = new JobInfo.Builder(ALARM_ID, new ComponentName(this, ServiceUpdate.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
                    if (jobScheduler != null) {
                        jobScheduler.schedule(myJobInfo);
                    }
                    // Postpaid accounts start with the usage notification off, and any
                    // notification already posted is removed.
                    SharedPreferences.Editor settingsEditor = adShown.edit();
                    settingsEditor.putString("notificationusage", "no");
                    settingsEditor.commit();
                    cancelUsageNotification();
                }
                catch(Exception e){}
            }
        }
        else {
            SharedPreferences adShown = PreferenceManager.getDefaultSharedPreferences(this);
            if(!(adShown.getString("adshown203", "").equals("yes"))){
                try {
                    SharedPreferences.Editor adEditor = adShown.edit();
                    adEditor.putString("adshown203", "yes");
                    adEditor.commit();

                    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    final int ALARM_ID = 147369;
                    Intent intent = new Intent(this, ServiceUpdate.class);
                    PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), ALARM_ID, intent, 0);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    calendar.add(Calendar.SECOND, 6);

                    alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),  600000 /* 10 min */, alarmIntent);
                    JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                    JobInfo myJobInfo = new JobInfo.Builder(ALARM_ID, new ComponentName(this, ServiceUpdate.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
                    if (jobScheduler != null) {
                        jobScheduler.schedule(myJobInfo);
                    }
                    // Non-postpaid accounts see the what's-new popup instead.
                    showWhatsNewPopup();
                }
                catch(Exception error){}
            }
        }

        // Raises the drawer above the content frame and forces a redraw.
        drawerContainer.bringToFront();
        drawerContainer.requestLayout();
        drawerLayout.invalidate();

        if(imageLoader == null) {
            UserDetails userDetails;
            synchronized (UserDetails.class) {
                userDetails = UserDetails.instance;
            }
            imageLoader = userDetails.getImageLoader();
        }

        ads = (NetworkImageView) findViewById(R.id.ads);
        ads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link of the ad currently shown; a bad link or a missing handler is
                // ignored.
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(adUrl));

                try {
                    startActivity(intent);
                }
                catch(Exception ex){

                }
            }
        });
    }

    /**
     * Lets the drawer toggle handle the home button first. Other items refresh, toggle the usage
     * notification, open messages, log out or show the about box.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // refreshData starts a load only when none is running, while the current screen is
            // redrawn at once either way.
            refreshData();
            showFragment(currentPosition);
            Toast toast = Toast.makeText(this, "Refreshing",
                    Toast.LENGTH_LONG);
            toast.getView().setBackgroundColor(Color.parseColor("#0A5F95"));
            TextView text = (TextView) toast.getView().findViewById(
                    android.R.id.message);
            text.setTextColor(Color.WHITE);
            toast.show();
            return true;
        } else if(id == R.id.usuage) {
            // Postpaid accounts can't enable the notification, so the item is forced back to
            // unchecked.
            if(accountType.equalsIgnoreCase("POSTPAY114") || accountType.equalsIgnoreCase("POSTPAY115") ||
                    accountType.equalsIgnoreCase("POSTPAY116")){
                item.setChecked(false);
                Toast.makeText(this, "This option is not available for this plan",
                        Toast.LENGTH_LONG).show();
            }
            else{
                // The checked state and the notificationusage preference change together;
                // onPrepareOptionsMenu reads the preference to restore the tick.
                if (item.isChecked()){
                    item.setChecked(false);
                    SharedPreferences s_preference = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor settingsEditor = s_preference.edit();
                    settingsEditor.putString("notificationusage", "no");
                    settingsEditor.commit();
                    cancelUsageNotification();
                }
                else {
                    item.setChecked(true);
                    SharedPreferences s_preference = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor settingsEditor = s_preference.edit();
                    settingsEditor.putString("notificationusage", "yes");
                    settingsEditor.commit();
                    updateDataUsageNotification();
                }
            }

            return true;
        } else if (id == R.id.mail) {
            Intent i2 = new Intent();
            i2.setClass(this, MessageActivity.class);
            startActivity(i2);
            overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
            // This activity finishes, so coming back from MessageActivity needs a new instance.
            finish();
            return true;
        } else if (id == R.id.logout) {
            // Goes through the same confirmation dialog as the drawer's logout row.
            showFragment(5);
            return true;
        } else if(id == R.id.about) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Version 2.1.3 \n\u00A9 Nimbus 2021");
            alertDialog.setMessage("Nimbus and Nimbus logos are trademarks of Nimbus Online Ltd. All rights reserved.");
            alertDialog.setIcon(R.drawable.ic_launcher);
            alertDialog.setButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int which) {
                        }
                    });
            alertDialog.show();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Called when a screen shows: it stores the position and checks the drawer row for it, the
     * reverse of the row-to-position mapping in onCreate. For example, a postpaid billing screen
     * (3) checks row 2, and a prepaid top-up screen (4) also checks row 2.
     */
    public void selectDrawerItem(String title, int position) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The account type is read again here rather than taken from the field cached in onCreate.
        accountType = prefs.getString("accounttype", "");
        this.currentPosition = position;

        if(accountType.equalsIgnoreCase("POSTPAY114") || accountType.equalsIgnoreCase("POSTPAY115") ||
                accountType.equalsIgnoreCase("POSTPAY116")){
            if(position == 0){
                drawerList.setItemChecked(position,true);
            }
            else if(position == 5){
                drawerList.setItemChecked(3,true);
            }
            else if(position == 6 || position == 7) {
                // The recurring and top-up history screens (6 and 7) both check row 1.
                drawerList.setItemChecked(1,true);
            }
            else {
                // Postpaid positions 2 and 3 map to rows 1 and 2.
                drawerList.setItemChecked(position - 1,true);
            }
        }
        else if(accountType.equals("PREPAY") || accountType.equals("PREPAY2") ||
                accountType.equals("PREPAY3") || accountType.equals("PREPAY4") ||
                accountType.equals("PREPAY5") || accountType.equals("PREPAY6") ||
                accountType.equals("PREPAY7")) {
            if(position == 4){
                drawerList.setItemChecked(2,true);
            }
            else if(position == 6 || position == 7) {
                drawerList.setItemChecked(1,true);
            }
            else {
                drawerList.setItemChecked(position,true);
            }
        }
        else if(position == 6 || position == 7){
            drawerList.setItemChecked(1,true);
        }
        else {
            drawerList.setItemChecked(position,true);
        }
        getSupportActionBar().setTitle(title);
    }

    /**
     * Hides the keyboard for the focused view; with nothing focused, getCurrentFocus is null and
     * the exception is swallowed.
     */
    public void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
        catch(Exception ex){

        }
    }

    /**
     * Shows "Last Updated" with the stored time only when it is more than 10 minutes old. For a
     * stored 10:00 and a current 10:15 the gap is 15 minutes, so the label shows. Any parse
     * failure, including an empty or differently formatted value, hides the label.
     */
    public void updateLastUpdated() {
        try {
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("MMM dd, yyyy hh:mm:ss aa");

            SharedPreferences intro = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String status = intro.getString("lastupdate", "");
            DateFormat format = DateFormat.getDateTimeInstance();
            // The current time is formatted with the device's default date-time format and then
            // parsed with the fixed pattern above.
            String currentDateandTime = format.format(Calendar.getInstance()
                    .getTime());

            DateTime dateTime = formatter.parseDateTime(status);
            DateTime dateTime2 = formatter.parseDateTime(currentDateandTime);
            int minutesBetween = Minutes.minutesBetween(dateTime, dateTime2).getMinutes();
            Minutes period = Minutes.minutes(minutesBetween);
            Interval dateInterval = new Interval(dateTime,dateTime2);

            if (period.getMinutes() > 10) {
                updateText.setVisibility(View.VISIBLE);
                updateText.setText("Last Updated: " + status);
            } else {
                updateText.setText("");
                updateText.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            updateText.setText("");
            updateText.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the first five columns of the first user row. On failure it starts a reload, redraws
     * the current screen and returns an empty array, so callers must check the length before
     * indexing.
     */
    public String[] getAccountDetails() {
        try {
            UserDetails items = (UserDetails)this.getApplication();
            items.initDatabase(this.getApplicationContext());
            Cursor fields = items.getUserDetailsCursor();
            fields.moveToFirst();

            String[] arrayResults = {fields.getString(0), fields.getString(1),
                    fields.getString(2), fields.getString(3), fields.getString(4)};
            return arrayResults;
        }
        catch(Exception ex) {
            refreshData();
            showFragment(currentPosition);
        }

        return new String[]{};
    }

    /**
     * Falls back to all zeros when the Wi-Fi service or connection info throws; otherwise it
     * returns whatever WifiInfo reports.
     */
    public String getMacAddress() {
        String returnValue = "00:00:00:00:00:00";

        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String macaddress = wifiInfo.getMacAddress();
            returnValue = macaddress;
        }
        catch(Exception ex) {
            return "00:00:00:00:00:00";
        }

        return returnValue;
    }

    /**
     * Reads the preference fresh each time, unlike the accountType field cached in onCreate.
     */
    public String getAccountType() {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String accountType = preference.getString("accounttype", "");

        return accountType;
    }

    /**
     * Posts the logout request off the main thread. On any reply that isn't a transport failure,
     * it clears the local session and returns to login.
     */
    public class LogoutTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... stringInputs) {
            String inputStr;
            DefaultHttpClient httpClient = null;

            try {
                HttpPost httpPost = new HttpPost(
                        "https://apps.nimbus.example/android/v204/nimbus/logout.php");
                StringBuilder sb = new StringBuilder();
                String params = buildRequestBody(stringInputs);
                StringEntity inputEntity = new StringEntity(params, "UTF-8");
                inputEntity
                        .setContentType("application/x-www-form-urlencoded;charset=UTF-8");

                // Disables Expect: 100-continue so the body goes out with the first request.
                httpPost.getParams().setParameter(
                        "http.protocol.expect-continue", false);
                httpPost.setEntity(inputEntity);
                // The stored API key is sent as a header named key.
                httpPost.setHeader("key", apiKey);

                httpClient = new DefaultHttpClient();

                // Set the timeout in milliseconds until a connection is
                // established.
                int timeoutConnection = 30000;
                // Set the default socket timeout (SO_TIMEOUT)
                // in milliseconds which is the timeout for waiting for data.
                int timeoutSocket = 30000;

                HttpConnectionParams.setSoTimeout(httpClient.getParams(),
                        timeoutSocket);
                HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
                        timeoutConnection);

                HttpResponse response = httpClient.execute(httpPost);
                InputStream inputstream = response.getEntity().getContent();

                BufferedReader bufferedreader = new BufferedReader(
                        new InputStreamReader(inputstream));

                while ((inputStr = bufferedreader.readLine()) != null) {
                    sb.append(inputStr);
                }
                responseText = sb.toString();
            } catch (Exception e) {
                responseText = "error";
            } finally {
                // Release the connection and its stream, read through or not
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            return responseText;
        }

        @Override
        public void onPostExecute(String result) {
            // Compares responseText, which doInBackground set to the same value it returned.
            if (responseText.equals("error")) {
                logoutDialog.dismiss();
                Toast toast = Toast.makeText(MainActivity.this,
                        "Something went wrong, please try again later",
                        Toast.LENGTH_LONG);

                toast.show();
            } else {
                SharedPreferences s_preference = PreferenceManager
                        .getDefaultSharedPreferences(MainActivity.this);

                try {
                    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    int id = 0;
                    // Cancels notification id 0; the usage notification is removed separately near
                    // the end.
                    notificationManager.cancel(id);
                } catch (Exception ex) {

                }

                SharedPreferences.Editor preference_editor = s_preference
                        .edit();
                // Resets every session preference to empty or "false", including the username and
                // key that the other request paths read.
                preference_editor.putString("username", "");
                preference_editor.putString("status", "");
                preference_editor.putString("running", "false");
                preference_editor.putString("runningdata", "false");
                preference_editor.putString("accounttype", "");
                preference_editor.putString("database", "false");
                preference_editor.putString("key", "");
                preference_editor.putString("topupstatus", "");
                preference_editor.putString("topupamount", "");
                preference_editor.putString("topupgb", "");
                preference_editor.putString("ACCOUNTNO", "");
                preference_editor.putString("BILLGROUPID", "");
                preference_editor.putString("notificationusage", "");
                preference_editor.commit();

                try {
                    // Point the widget at the login screen
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            MainActivity.this, 0, new Intent(MainActivity.this,
                                    LoginActivity.class), 0);
                    RemoteViews widgetlayout = new RemoteViews(
                            getPackageName(),
                            R.layout.time_widget_layout2);
                    widgetlayout.setOnClickPendingIntent(R.id.mainl,
                            pendingIntent);
                    widgetlayout.setOnClickPendingIntent(R.id.stats,
                            pendingIntent);
                    ComponentName clayout = new ComponentName(
                            MainActivity.this, WidgetProvider.class);

                    AppWidgetManager manager = AppWidgetManager
                            .getInstance(MainActivity.this);
                    manager.updateAppWidget(clayout, widgetlayout);
                } catch (Exception error) {

                }

                try {
                    AccountManager am = AccountManager
                            .get(MainActivity.this);
                    // 1. Check if the account if currently there
                    Account account = null;
                    // Removes only the first account of this type; with none, nothing happens.
                    Account[] accs = am.getAccountsByType("com.alvalix.my");
                    // Find the specific account in the array
                    if (accs.length > 0) {
                        account = accs[0];
                    }
                    // Now remove it
                    if (account != null) {
                        am.removeAccount(account, null, null);
                    }
                } catch (Exception ex) {

                }

                try {
                    AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent intent = new Intent(MainActivity.this, ServiceUpdate.class);
                    // Uses the same service intent and request code as the alarm set in onCreate,
                    // so this PendingIntent matches it and cancel stops the repeating update.
                    PendingIntent alarmIntent = PendingIntent.getService(getApplicationContext(), 147369, intent, 0);
                    alarm.cancel(alarmIntent);
                } catch (Exception ex) {

                }

                try {
                    PushRegistrar.init(MainActivity.this.getApplicationContext());
                    SharedPreferences prefs = MainActivity.this.getApplicationContext()
                            .getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
                    String registrationId = prefs.getString("regId", null);
                    // Leaves the push topic only when a registration id was stored.
                    if (!TextUtils.isEmpty(registrationId)) {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("global");
                    }
                } catch (Exception ex) {

                }

                // The dialog is dismissed on both paths, since it was shown before the task
                // started.
                logoutDialog.dismiss();

                cancelUsageNotification();

                Intent i = new Intent();
                i.setClass(MainActivity.this, LoginActivity.class);
                startActivity(i);
                MainActivity.this.finish();
                overridePendingTransition(R.anim.anim_slide_in_right,
                        R.anim.anim_slide_out_right);

            }
        }

        /**
         * Builds the percent-encoded form body; for "a b" and "00:11" it gives
         * "Username=a%20b&MAC=00%3A11".
         */
        public String buildRequestBody(String[] i) {
            StringBuilder stringbuilder;
            stringbuilder = new StringBuilder().append("Username=");
            stringbuilder = stringbuilder.append(Uri.encode(i[0])).append("&");
            stringbuilder = stringbuilder.append("MAC=");
            stringbuilder = stringbuilder.append(Uri.encode(i[1]));

            return stringbuilder.toString();
        }
    }

    /**
     * Starts AccountLoadTask only while refreshCount is 0, so a second call before
     * onRefreshComplete does nothing. It also marks "running" as "true" for readers such as
     * getRunningStatus.
     */
    public void refreshData() {

        if (refreshCount < 1) {
            refreshCount++;

            SharedPreferences s_preference = PreferenceManager
                    .getDefaultSharedPreferences(this);
            SharedPreferences.Editor preference_editor = s_preference
                    .edit();
            preference_editor.putString("running", "true");
            preference_editor.commit();

            // Access the preferences and get the username
            SharedPreferences username_preference = PreferenceManager
                    .getDefaultSharedPreferences(this);
            String username = "";
            String macaddress = getMacAddress();
            // The username is kept Base64 encoded in preferences and decoded as UTF-8 before being
            // sent.
            byte[] data = Base64.decode(username_preference.getString(
                    "username", ""), Base64.DEFAULT);

            try {
                username = new String(data, "UTF-8");
            }
            catch(UnsupportedEncodingException ex){

            }

            String[] stringInputs = {username, macaddress};

            new AccountLoadTask(this).execute(stringInputs);
        }
    }

    /**
     * Redraws the current screen, marks "runningdata" as "true" and starts UsageUpdateTask. Unlike
     * refreshData it has no guard, so every call starts another task.
     */
    public void refreshUsage() {
        showFragment(currentPosition);

        SharedPreferences s_preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor preference_editor = s_preference
                .edit();
        preference_editor.putString("runningdata", "true");
        preference_editor.commit();

        // Access the preferences and get the username
        SharedPreferences username_preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String username = "";
        String macaddress = getMacAddress();

        byte[] data = Base64.decode(username_preference.getString(
                "username", ""), Base64.DEFAULT);

        try {
            username = new String(data, "UTF-8");
        }
        catch(UnsupportedEncodingException ex){

        }

        String[] stringInputs = {username, macaddress};

        new UsageUpdateTask(this).execute(stringInputs);
    }

    /**
     * Removes the usage notification posted by updateDataUsageNotification under the same id.
     */
    public void cancelUsageNotification(){
        try {
            int id = 20150223;
            NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            n.cancel(id);
        }
        catch(Exception ex){

        }
    }

    /**
     * Returns recurring total, recurring used, top-up limit and top-up remaining as strings, in
     * that order, and closes both cursors. On failure it starts a reload, redraws and returns an
     * empty array.
     */
    public String[] getUsageValues() {
        try {
            UserDetails items = (UserDetails)this.getApplication();
            items.initDatabase(this.getApplicationContext());
            Cursor recurringCursor = items.getRecurringTotalCursor();
            Cursor topupCursor = items.getTopupTotalCursor();

            recurringCursor.moveToFirst();
            topupCursor.moveToFirst();

            String[] arrayResults = {recurringCursor.getString(0), recurringCursor.getString(1),
                    topupCursor.getString(0), topupCursor.getString(1)};
            recurringCursor.close();
            topupCursor.close();
            return arrayResults;
        }
        catch(Exception ex) {
            refreshData();
            showFragment(currentPosition);
        }

        return new String[]{};
    }

    /**
     * Returns "" when never set; refreshData and onResume set it to "true" and logout sets it to
     * "false".
     */
    public String getRunningStatus() {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String running_status = preference.getString("running", "");

        return running_status;
    }

    /**
     * Returns "true" after refreshUsage, "false" after logout and "" if never set.
     */
    public String getRunningDataStatus() {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String running_status = preference.getString("runningdata", "");

        return running_status;
    }

    /**
     * Shrinks the popup image by 21 pixels in both dimensions at a time until it fits 20 pixels
     * inside the screen. For example, a 1100 by 800 image on a 1080-wide screen is reduced twice,
     * ending at 1058 by 758. The dialog closes on a tap on the image or outside it.
     */
    public void showWhatsNewPopup(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int limitWidth = metrics.widthPixels;
        int limitHeight =  metrics.heightPixels;
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.whatsnew);

        int actualHeight = bitmap.getHeight();
        int actualWidth = bitmap.getWidth();

        boolean adjust = true;

        while(adjust){
            if(actualHeight > (limitHeight - 20) || actualWidth > (limitWidth - 20)) {
                actualHeight -= 21;
                actualWidth -= 21;
            }
            else {
                adjust = false;
            }
        }

        Bitmap newbitmap = Bitmap.createScaledBitmap(bitmap, actualWidth, actualHeight, false);

        BitmapDrawable drawable = new BitmapDrawable(this.getResources(), newbitmap);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popupad);
        ImageView imageView = (ImageView)dialog.findViewById(R.id.imageview);

        imageView.setBackgroundDrawable(drawable);

        // With the window background removed, only the image is visible.
        dialog.getWindow().setBackgroundDrawable(null);

        dialog.setCanceledOnTouchOutside(true);

        imageView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Kept in processingDialog; the submit methods show it just before starting their request
     * task.
     */
    public void showProcessingDialog() {
        processingDialog = ProgressDialog.show(MainActivity.this, "", "Processing.. Please wait",
                true);
    }

    /**
     * Called when an account load ends. It redraws the current screen unless drawer row 4 is
     * checked, in which case only the last-updated label is refreshed. It then releases the
     * refreshCount slot taken by refreshData or onResume.
     */
    public void onRefreshComplete() {
        if(drawerList.getCheckedItemPosition() != 4) {
            showFragment(currentPosition);
        }
        else {
            updateLastUpdated();
        }

        refreshCount--;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the banner rotation while the activity is hidden.
        handler.removeCallbacks(runnable);
        // An ad list that answers after this starts no rotation; onResume loads it again.
        if (adLoadTask != null) {
            adLoadTask.cancel(false);
        }
    }

    /**
     * Whenever the menu is prepared with the preference on, the first item of the settings submenu
     * is ticked and the notification is rebuilt with fresh totals.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences s_preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String notification = s_preference.getString("notificationusage", "");
        if(notification.equalsIgnoreCase("yes")){
            final MenuItem item = menu.findItem(R.id.setting);
            item.getSubMenu().getItem(0).setChecked(true);
            updateDataUsageNotification();
        }


        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resetting lets refreshData run again even if a load started before the pause never
        // reported completion.
        refreshCount = 0;

        try {
            // The intent extra "update" chooses the action: "yes" reloads quietly, while
            // "yesrefresh" also marks running, shows a toast and redraws. With no extras, the
            // NullPointerException is swallowed and nothing loads.
            Bundle extras = this.getIntent().getExtras();
            String updateData = extras.getString("update");
            if (updateData.equals("yes")) {
                // Access the preferences and get the username
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(this);
                String username = "";
                String macaddress = getMacAddress();
                byte[] data = Base64.decode(pref.getString("username", ""), Base64.DEFAULT);

                try {
                    username = new String(data, "UTF-8");
                }
                catch(UnsupportedEncodingException ex){

                }

                String[] stringInputs = {username, macaddress};

                new AccountLoadTask(this).execute(stringInputs);

                // Counts this load so refreshData won't start a second one before
                // onRefreshComplete.
                refreshCount++;
            }
            else if(updateData.equals("yesrefresh")) {
                // Access the preferences and get the username
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(this);
                String username = "";
                String macaddress = getMacAddress();
                byte[] data = Base64.decode(pref.getString("username", ""), Base64.DEFAULT);

                try {
                    username = new String(data, "UTF-8");
                }
                catch(UnsupportedEncodingException ex){

                }

                String[] stringInputs = {username, macaddress};

                new AccountLoadTask(this).execute(stringInputs);

                refreshCount++;

                SharedPreferences s_preference = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor preference_editor = s_preference
                        .edit();
                preference_editor.putString("running", "true");
                preference_editor.commit();

                Toast toast = Toast.makeText(MainActivity.this, "Refreshing",
                        Toast.LENGTH_LONG);
                toast.getView().setBackgroundColor(Color.parseColor("#0A5F95"));
                TextView text = (TextView) toast.getView().findViewById(
                        android.R.id.message);
                text.setTextColor(Color.WHITE);
                toast.show();

                if(drawerList.getCheckedItemPosition() != 4) {
                    showFragment(currentPosition);
                }
            }

        } catch (Exception ex) {

        }

        // Here is for the check if the user run the app but the user logged out
        try {
            // Runs on every resume, after any reload started above.
            AccountManager am = AccountManager
                    .get(MainActivity.this);
            // 1. Check if the account if currently there
            Account account = null;


            Account[] accs = am
                    .getAccountsByType("com.alvalix.my");

            // Find the specific account in the array
            if (accs.length > 0) {
                account = accs[0];
            }

            // No account left, so offer the logout
            if (account == null) {
                showFragment(5);
            }

        } catch (Exception ex) {

        }

        // Makes sure the database is set up each time the activity resumes.
        UserDetails items = (UserDetails)this.getApplication();
        items.initDatabase(this.getApplicationContext());

        // A new task is created on each resume. onPause cancels it, after which AsyncTask skips
        // onPostExecute.
        adLoadTask = new AdLoadTask();
        adLoadTask.execute();
    }

    /**
     * Loads the ad list (image, link and duration in seconds) and starts the banner's rotation.
     * A failed load leaves the banner as it is.
     */
    public class AdLoadTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... stringInputs) {
            // The second and third arguments are empty, and the reply string is parsed in
            // onPostExecute.
            return PortalRequestTask.post("http://apps.telco.example/android/v204/app/ads.php", "", "");
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Expects an ADS array of objects with IMAGE, LINK and DURATION, and copies at
                // most 50 of them. A malformed reply throws and is ignored, which leaves any
                // earlier ads in place.
                JSONArray list = new JSONObject(result).getJSONArray("ADS");
                for (int i = 0; i < list.length() && i < adImageUrls.length; i++) {
                    adImageUrls[i] = list.getJSONObject(i).getString("IMAGE");
                    adLinks[i] = list.getJSONObject(i).getString("LINK");
                    adDurations[i] = list.getJSONObject(i).getString("DURATION");
                }
                // Resetting index and removing any pending post keeps a single rotation loop. An
                // empty list leaves the current rotation running.
                if (list.length() > 0) {
                    index = 0;
                    handler.removeCallbacks(runnable);
                    handler.post(runnable);
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Hides the keyboard, shows the processing dialog and starts FormRequestTask with username,
     * type, comments and MAC, in that order.
     */
    public void submitFormRequest(String type, String comments) {
        try {
            // Remove the keyboard after submit
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
        catch(Exception ex){

        }

        SharedPreferences username_preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String username = "";
        byte[] data = Base64.decode(username_preference.getString("username", ""), Base64.DEFAULT);

        try {
            username = new String(data, "UTF-8");
        }
        catch(UnsupportedEncodingException ex){

        }

        showProcessingDialog();

        String macaddress = getMacAddress();
        String[] stringInputs = {username, type, comments, macaddress};

        new FormRequestTask(this).execute(stringInputs);
    }

    /**
     * Works like submitFormRequest but inserts contact before the MAC and hands the inputs to
     * DetailedRequestTask.
     */
    public void submitDetailedRequest(String type, String comments, String contact){
        try {
            // Remove the keyboard after submit
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
        catch(Exception ex){

        }

        SharedPreferences username_preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String username = "";
        byte[] data = Base64.decode(username_preference.getString("username", ""), Base64.DEFAULT);

        try {
            username = new String(data, "UTF-8");
        }
        catch(UnsupportedEncodingException ex){

        }

        showProcessingDialog();

        String macaddress = getMacAddress();
        String[] stringInputs = {username, type, comments, contact, macaddress};

        new DetailedRequestTask(this).execute(stringInputs);
    }

    /**
     * Takes the same inputs in the same order as submitFormRequest and hands them to
     * SimpleRequestTask.
     */
    public void submitSimpleRequest(String type, String comments){
        try {
            // Remove the keyboard after submit
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
        catch(Exception ex){

        }

        SharedPreferences username_preference = PreferenceManager
                .getDefaultSharedPreferences(this);
        String username = "";
        byte[] data = Base64.decode(username_preference.getString("username", ""), Base64.DEFAULT);

        try {
            username = new String(data, "UTF-8");
        }
        catch(UnsupportedEncodingException ex){

        }

        showProcessingDialog();

        String macaddress = getMacAddress();
        String[] stringInputs = {username, type, comments, macaddress};

        new SimpleRequestTask(this).execute(stringInputs);
    }
}
