/*
 * Shows a bouncing three-dot loading screen while two chained background requests load the user's
 * account and then the usage data. The stored username and the device's Wi-Fi MAC address go into
 * the `credentials` array, which every request and each retry reuse. `AccountLoadTask` stores
 * account, credit and billing details, then starts `UsageLoadTask`, which stores usage, refreshes
 * the home-screen widget and opens `MainActivity`. A failure at either step shows a Retry button
 * wired to `tryagain`, and a rejected account clears the saved session and opens `LoginActivity`.
 * The field `handler` holds a delayed "please wait" message that each error path cancels.
 */
package com.alvalix.my.activity;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import app.account.load.DatabaseHelper;

import com.alvalix.my.R;
import com.alvalix.my.app.UserDetails;
import com.alvalix.my.util.WidgetProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity
{
    /**
     * Kept as fields so `onDestroy` can cancel the endless animations after the activity goes
     * away.
     */
    public ObjectAnimator animOne, animTwo, animThree;
    /**
     * Holds the first request's raw body. `doInBackground` replaces it with "error" or
     * "Forbidden", and `onPostExecute` reads it back.
     */
    public String response = "";
    /**
     * Read from the "key" preference in `onCreate` and sent as the "key" header on both requests;
     * it is empty when nothing is stored.
     */
    public String apiKey = "";
    public Handler handler = new Handler();
    /**
     * Index 0 is the decoded username and index 1 the MAC address. The same array is passed to
     * every `AccountLoadTask` and `UsageLoadTask`, including the ones started by Retry.
     */
    public String credentials[] = {"",""};
    /**
     * Kept so both error paths can remove it from `handler` before it fires.
     */
    public Runnable pleaseWaitRunnable;
    public TextView messageView;
    /**
     * Starts as true and becomes false only when the launching intent carries "userlogged" equal
     * to "yes".
     */
    public Boolean needsLogin = true;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The parent call must run before `setContentView` and the view lookups below.
        super.onCreate(savedInstanceState);

        // Any exception here is ignored, leaving the default status bar color.
        try
        {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar));
        }
        catch (Exception e)
        {
        }

        setContentView(R.layout.activity_loading);

        TextView tvOne = (TextView) this.findViewById(R.id.hangoutTvOne);
        TextView tvTwo = (TextView) this.findViewById(R.id.hangoutTvTwo);
        TextView tvThree = (TextView) this.findViewById(R.id.hangoutTvThree);
        
        // Each text view moves to -40 pixels on Y, while its X stays at 0.
        PropertyValuesHolder valuesHolderTo = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
        PropertyValuesHolder valuesHolderFro = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
        
        // With REVERSE and INFINITE repeat, each 300 ms pass goes up and then back down, without
        // end.
        animOne = ObjectAnimator.ofPropertyValuesHolder(tvOne, valuesHolderFro, valuesHolderTo);
        animOne.setRepeatCount(ValueAnimator.INFINITE);
        animOne.setRepeatMode(ValueAnimator.REVERSE);
        animOne.setDuration(300);
        animOne.start();
        
        valuesHolderTo = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
        valuesHolderFro = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);

        animTwo = ObjectAnimator.ofPropertyValuesHolder(tvTwo, valuesHolderFro, valuesHolderTo);
        animTwo.setRepeatCount(ValueAnimator.INFINITE);
        animTwo.setRepeatMode(ValueAnimator.REVERSE);
        animTwo.setDuration(300);
        // The start delays of 0, 100 and 200 ms on the three dots make them rise one after another
        // in a wave.
        animTwo.setStartDelay(100);
        animTwo.start();
        
        valuesHolderTo = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
        valuesHolderFro = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
        
        animThree = ObjectAnimator.ofPropertyValuesHolder(tvThree, valuesHolderFro, valuesHolderTo);
        animThree.setRepeatCount(ValueAnimator.INFINITE);
        animThree.setRepeatMode(ValueAnimator.REVERSE);
        animThree.setDuration(300);
        animThree.setStartDelay(200);
        animThree.start();
        
        messageView = (TextView) findViewById(R.id.msg);

        // If starting the fade fails, the catch still sets the welcome text, so the message
        // appears without animation.
        try
        {
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(1000);
            
            messageView.setText(R.string.welcome);
            messageView.startAnimation(fadeIn);
        }
        catch (Exception e)
        {
            messageView.setText(R.string.welcome);
        }

        try
        {
            Intent mIntent = getIntent();
            Bundle mData = mIntent.getExtras();
            // Missing extras or a missing "userlogged" value throw here; the catch swallows the
            // exception and `needsLogin` stays true.
            needsLogin = mData.getString("userlogged").equals("yes") ? false : true ;
        }
        catch(Exception e)
        {
        }
        
        // After 2 seconds the welcome text fades into "please wait". The error paths remove this
        // runnable so it cannot overwrite the network error text.
        handler.postDelayed(pleaseWaitRunnable = new Runnable()
        {
            public void run()
            {
                try
                {
                    Animation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setDuration(1000);
                    
                    messageView.setText(R.string.pleasewait);
                    messageView.startAnimation(fadeIn);
                }
                catch (Exception e)
                {
                }
            }
        }, 2000);

        // "username" is stored Base64-encoded. "database" is "true" once `UsageLoadTask` has saved
        // usage data, and is reset to "false" on rejection.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("username", "") ;
        String checkDatabase = prefs.getString("database","") ;
        apiKey = prefs.getString("key","") ;
        String usernamev = "";
        
        // An empty stored username decodes to an empty array, so `usernamev` becomes an empty
        // string.
        byte[] data = Base64.decode(username, Base64.DEFAULT);
        try
        {
            usernamev = new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }

        // Both the login path and the final fallback start the same account load. Only a logged-in
        // user with saved data skips the network.
        if (needsLogin)
        {
            credentials[0] = usernamev;
            credentials[1] = getMacAddress();
            new AccountLoadTask().execute(credentials);
        }
        else if (checkDatabase.equals("true"))
        {
            // Goes straight to `MainActivity` with "update" set to "yes" and no requests, then
            // finishes, so Back does not return to this screen.
            Bundle extras = new Bundle();
            extras.putString("update", "yes");
            Intent intent = new Intent();
            intent.setClass(LoadingActivity.this, MainActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
            
            finish();
        }
        else
        {
            credentials[0] = usernamev;
        	credentials[1] = getMacAddress();
        	new AccountLoadTask().execute(credentials);
        }
    }
    
    /**
     * Reads the MAC address that `WifiManager` reports for the current connection. Any exception
     * falls back to the fixed value below, so the request always gets a string.
     */
    public String getMacAddress() 
    {
        String macAddress;
        
        try
        {
            WifiManager wiFiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        	macAddress = wiFiManager.getConnectionInfo().getMacAddress();
        }
        catch (Exception e)
        {
        	macAddress = "00:00:00:00:00:00";
        }
        
        return macAddress;
    }
    
    /**
     * Returns true without adding any items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }
    
    /**
     * Restores the loading state that the error paths hid and reruns the account load with the
     * same `credentials`. It takes a `View` so it can act as a click handler. The "please wait"
     * text is set directly because the delayed runnable is not posted again.
     */
    public void tryagain(View view)
    {
        ((Button) findViewById(R.id.btnRetry)).setVisibility(View.INVISIBLE);
        messageView.setText(R.string.pleasewait);
        findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
        
        new AccountLoadTask().execute(credentials);
    }
    
    /**
     * First request. It posts the username and MAC address and, on success, replaces the stored
     * user, credit and billing rows and the plan preferences. The outcome is left in the outer
     * `response` field for `onPostExecute`.
     */
    public class AccountLoadTask extends AsyncTask<String, Void, String> 
    {
        @Override
        public String doInBackground(String... params)
        {
            HttpClient httpClient = null;
            HttpPost httpPost = null;
            String responseText = "";
            InputStream is;
            StringBuilder postString = null;
            StringEntity stringEntity;
            try
            {
                // Form-encoded POST to the account loader endpoint. Its answer is JSON, or the
                // plain text "Forbidden".
                httpPost = new HttpPost("https://apps.isp.example/android/v204/portal/loader.php");
                postString = new StringBuilder();
                postString.append(buildRequestBody(params));
                stringEntity = new StringEntity(postString.toString(), "UTF-8");
                stringEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                // Turns off Expect: 100-continue, so the body goes out with the headers instead of
                // waiting for an interim reply.
                httpPost.getParams().setParameter("http.protocol.expect-continue", false);
                httpPost.setEntity(stringEntity);
                
                httpPost.setHeader ("key", apiKey );

                httpClient = new DefaultHttpClient();
                HttpParams hcHttpParams = httpClient.getParams();
                // The 30-second timeouts apply both to opening the connection and to waiting
                // between reads.
                HttpConnectionParams.setSoTimeout(hcHttpParams, 30000);
                HttpConnectionParams.setConnectionTimeout(hcHttpParams, 30000);
                
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;
                
                // `readLine` drops line breaks, so a multi-line body is joined into one string.
                // That does not affect JSON parsing.
                while ((line = bReader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }
                
                responseText = stringBuilder.toString();
                response = responseText;
            }
            catch(Exception e)
            {
                // Any network, HTTP or stream failure collapses into the single "error" marker.
                response = "error";
            }
            finally
            {
                // Releases the connection and its stream, whether or not the body was read
                // through.
                if (httpClient != null)
                    httpClient.getConnectionManager().shutdown();
            }
            
            // Both markers skip parsing and are passed as they are to `onPostExecute`.
            if ( response.equals("error") || response.equals("Forbidden") )
            {
            }
            else
            {
                try
                {
                    // A body that is not a JSON object throws here and reaches the outer catch,
                    // which sets "error".
                    JSONObject response1Object = new JSONObject(response);
                    UserDetails app = ((UserDetails)getApplication());
                    // The application's database must be initialized before the clear and insert
                    // calls below use it.
                    app.initDatabase(getApplicationContext());
                    
                    JSONObject responseObject = response1Object.getJSONObject("RESPONSE");
                    // `optString` returns an empty string when INDICATOR is missing, so only an
                    // explicit "E" counts as a rejection.
                    String indicator = responseObject.optString("INDICATOR");

                    if ( indicator.equals("E") )
                    {
                        response = "Forbidden";
                    }
                    else
                    {
                        JSONObject userDetailsObject = response1Object.getJSONObject("USERDETAILS");
                        String fullname = userDetailsObject.optString("FULLNAME");
                        String username1 = userDetailsObject.optString("USERNAME");

                        JSONObject planDetailsObject = response1Object.getJSONObject("PLANDETAILS");
                        String parentId = planDetailsObject.optString("PARENTNAME");
                        String status = planDetailsObject.optString("STATUS");

                        try
                        {
                            String serviceClass = planDetailsObject.optString("SERVICECLASS");

                            SharedPreferences prefsAll = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this.getBaseContext());
                            Editor prefEditor = prefsAll.edit();

                            // Only this service class has its TOPUP object read. For every other
                            // class the three top-up preferences are blanked, so values from an
                            // earlier account do not remain.
                            if (serviceClass.equalsIgnoreCase("PostPay7"))
                            {
                                JSONObject topupObject = response1Object.getJSONObject("TOPUP");
                                String topupstatus = topupObject.optString("STATUS");
                                String topupamount = topupObject.optString("GB");
                                String topupdollar = topupObject.optString("DOLLAR");

                                prefEditor.putString("topupstatus", topupstatus);
                                // The "topupamount" key receives the DOLLAR value, and "topupgb"
                                // receives the GB value.
                                prefEditor.putString("topupamount", topupdollar);
                                prefEditor.putString("topupgb", topupamount);
                            }
                            else
                            {
                                prefEditor.putString("topupstatus", "");
                                prefEditor.putString("topupamount", "");
                                prefEditor.putString("topupgb", "");
                            }

                            // Stored upper-case. `UsageLoadTask` compares it ignoring case, so
                            // either form matches there.
                            prefEditor.putString("accounttype", serviceClass.toUpperCase());

                            JSONObject billsObject = response1Object.getJSONObject("BILLS");
                            String billduedate = billsObject.optString("DUEDATE");

                            prefEditor.putString("billduedate", billduedate);

                            // A missing BILLS object throws before this commit, so none of this
                            // block's preference edits are saved.
                            prefEditor.commit();
                        }
                        catch (Exception e)
                        {
                            // Processing still continues into the account block, but "error" stays
                            // set, so the user sees Retry even if the rest is stored.
                            response = "error";
                        }

                        try
                        {
                            JSONObject accountObject = response1Object.getJSONObject("ACCOUNT");
                            String currentemail = accountObject.optString("CURRENTEMAIL");

                            SharedPreferences prefsAll = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this.getBaseContext());
                            Editor prefEditor = prefsAll.edit();

                            String ACCOUNTNO = "";
                            String BILLGROUPID = "";

                            try
                            {
                                ACCOUNTNO = accountObject.optString("ACCOUNTNO");
                                BILLGROUPID = accountObject.optString("BILLGROUPID");
                            }
                            catch(Exception e)
                            {
                                BILLGROUPID = "";
                            }

                            prefEditor.putString("ACCOUNTNO", ACCOUNTNO );
                            prefEditor.putString("BILLGROUPID", BILLGROUPID );

                            prefEditor.commit();

                            // `db` may still be null after `open()`, so the writable database is
                            // fetched as a fallback before the delete.
                            DatabaseHelper dbHelper = app.database;
                            dbHelper.open();
                            SQLiteDatabase sqliteDB = dbHelper.db;

                            if (sqliteDB == null)
                                sqliteDB = dbHelper.getWritableDatabase();

                            // Empties the mail table on every successful account load.
                            sqliteDB.execSQL("delete from mail");

                            // Each clear/insert pair replaces the previous rows with this
                            // response's values rather than adding to them.
                            app.clearUserDetails();
                            app.insertUserDetails(fullname, username1, parentId, status, currentemail);

                            // A missing CREDIT object throws `JSONException` after the user
                            // details are already stored, and the response becomes "error".
                            JSONObject creditObject = response1Object.getJSONObject("CREDIT");
                            String creditaccountno = creditObject.optString("ACCOUNTNO");
                            String creditrating = creditObject.optString("CREDITRATING");
                            String spare = creditObject.optString("SPARE");
                            String used = creditObject.optString("USED");
                            String bond = creditObject.optString("BOND");

                            app.clearCreditInfo();
                            app.insertCreditInfo(creditaccountno, creditrating, spare, used, bond);

                            // DEBT and FUTUREDEBT come from the same CREDIT object but are stored
                            // as billing rows.
                            String debt = creditObject.optString("DEBT");
                            String futuredebt = creditObject.optString("FUTUREDEBT");

                            app.clearBilling();
                            app.insertBilling(debt, futuredebt);

                        }
                        catch(JSONException e)
                        {
                            response = "error";
                        }
                    }
                }
                catch(JSONException e)
                {
                    response = "error";
                }
            }

            return response; 
        }

        /**
         * Branches on the field `response` rather than the parameter. The two hold the same value,
         * because `doInBackground` returns the field.
         */
        public void onPostExecute(String result)
        { 
            if(response.equals("error"))
            {
                // Removing the pending runnable stops "please wait" from replacing the error text.
                handler.removeCallbacks(pleaseWaitRunnable);
                messageView.setText(R.string.networkerror);
                ((Button)findViewById(R.id.btnRetry)).setVisibility(View.VISIBLE);
                // Hides the loading panel, leaving only the error text and the Retry button.
                View view = findViewById(R.id.loadingPanel);
                view.setVisibility(View.GONE);
            }
            else if ( response.equals("Forbidden") )
            {
                Toast toast = Toast.makeText (LoadingActivity.this, "Please login again." , Toast.LENGTH_SHORT);
                // Styles the toast with a dark red background and white text.
                toast.getView().setBackgroundColor(Color.parseColor("#990000"));
                TextView text = (TextView) toast.getView().findViewById(android.R.id.message);
                text.setTextColor(Color.WHITE);
                toast.show();

                // Clears the saved username, key and account values, and sets "database" to
                // "false", so the next launch cannot skip the network load.
                SharedPreferences precurrentusername = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this.getBaseContext());
                Editor preeditorcurrentusername = precurrentusername.edit();
                preeditorcurrentusername.putString("username", "");
                preeditorcurrentusername.putString("status", "");
                preeditorcurrentusername.putString("running", "false");
                preeditorcurrentusername.putString("runningdata", "false");
                preeditorcurrentusername.putString("accounttype", "");
                preeditorcurrentusername.putString("database", "false");
                preeditorcurrentusername.putString("key", "");
                preeditorcurrentusername.putString("topupstatus", "");
                preeditorcurrentusername.putString("topupamount", "");
                preeditorcurrentusername.putString("topupgb", "");
                preeditorcurrentusername.putString("ACCOUNTNO", "" );
                preeditorcurrentusername.putString("BILLGROUPID", "" );
                preeditorcurrentusername.putString("notificationusage", "" );
                preeditorcurrentusername.commit();

                try
                {
                    Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                    // Request code 0 and flags 0. Tapping either widget area opens
                    // `LoginActivity`.
                    PendingIntent pendingIntent = PendingIntent.getActivity(LoadingActivity.this, 0, intent, 0);
                    // Puts the second widget layout in place of any usage figures shown before.
                    // Failures are ignored so the redirect to login still happens.
                    RemoteViews view = new RemoteViews(LoadingActivity.this.getPackageName(), R.layout.time_widget_layout2);
                    view.setOnClickPendingIntent(R.id.mainl, pendingIntent);
                    view.setOnClickPendingIntent(R.id.stats, pendingIntent);
                    ComponentName comp = new ComponentName(LoadingActivity.this, WidgetProvider.class);
                    AppWidgetManager.getInstance(LoadingActivity.this).updateAppWidget(comp, view);
                }
                catch (Exception e)
                {
                }

                try
                {
                    NotificationManager notificationManager = (NotificationManager) LoadingActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancels the notification posted under this id, if any. Errors are ignored.
                    notificationManager.cancel(20150223);
                }
                catch(Exception e)
                {

                }

                Intent intent = new Intent();
                intent.setClass(LoadingActivity.this, LoginActivity.class);
                LoadingActivity.this.startActivity(intent);
                LoadingActivity.this.finish();
            }
            else
            {
                // On success the usage request follows, with the same `credentials`.
                new UsageLoadTask().execute(credentials);
            }
        }
        
        /**
         * Values are URL-encoded, so an '&', '=' or '+' inside them stays part of the value.
         */
        public String buildRequestBody(String... str)
        {
            // For example, a username "a&b" and MAC "aa:bb" become "Username=a%26b&MAC=aa%3Abb".
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Username=").append(Uri.encode(str[0]));
            stringBuilder.append("&MAC=").append(Uri.encode(str[1]));
            
            return stringBuilder.toString();
        }
    }

    /**
     * Second request. It stores the recurring and top-up usage, updates the preferences and the
     * home-screen widget, then opens MainActivity. A network failure, an answer that is not the
     * usage data or a failed breakdown sets "error".
     */
    public class UsageLoadTask extends AsyncTask<String, Void, String>
    {
        /**
         * Holds the second request's raw body, or "error" once any step fails. It is returned to
         * `onPostExecute`.
         */
        public String result = "" ;

        @Override
        public String doInBackground(String... params)
        {
            HttpClient httpClient = null;
            HttpPost httpPost = null;
            String responseText = "";
            InputStream is;
            StringBuilder postString = null;
            StringEntity stringEntity;
            try
            {
                // Same request setup as the account load, sent to the usage data endpoint.
                httpPost = new HttpPost("https://apps.isp.example/android/v204/portal/data.php");
                postString = new StringBuilder();
                postString.append(buildRequestBody(params));
                stringEntity = new StringEntity(postString.toString(), "UTF-8");
                stringEntity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
                httpPost.getParams().setParameter("http.protocol.expect-continue", false);
                httpPost.setEntity(stringEntity);

                httpPost.setHeader ("key", apiKey );

                httpClient = new DefaultHttpClient();
                HttpParams hcHttpParams = httpClient.getParams();
                HttpConnectionParams.setSoTimeout(hcHttpParams, 30000);
                HttpConnectionParams.setConnectionTimeout(hcHttpParams, 30000);

                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
                BufferedReader bReader = new BufferedReader(new InputStreamReader(is));
                StringBuilder stringBuilder = new StringBuilder();
                String line = null;

                while ((line = bReader.readLine()) != null)
                {
                    stringBuilder.append(line);
                }

                responseText = stringBuilder.toString();
                result = responseText;
            }
            catch(Exception e)
            {
                result = "error";
            }
            finally
            {
                if (httpClient != null)
                    httpClient.getConnectionManager().shutdown();
            }

            // Unlike the account load, no "Forbidden" check is made. Any body other than "error"
            // goes to JSON parsing.
            if ( result.equals("error") )
            {
            }
            else
            {
                try
                {
                    // Uses the database that `AccountLoadTask` already initialized.
                    UserDetails app = ((UserDetails) getApplication());

                    JSONObject resultAll = new JSONObject(result);
                    // A missing SMILE or DATA object throws JSONException, which sets "error", so
                    // onPostExecute offers Retry.
                    JSONObject dataAll = resultAll.getJSONObject("SMILE");
                    JSONObject dataObject = dataAll.getJSONObject("DATA");

                    try
                    {

                        // If RECURRING is missing, the outer catch stores zero totals without
                        // marking an error.
                        JSONObject recurringObject = dataObject.getJSONObject("RECURRING");

                        try
                        {
                            JSONArray jsonArray = recurringObject.names();

                            // Cleared before the loop, so the rows from earlier loads are
                            // replaced.
                            app.clearRecurringBreakdown();

                            // `i` is the key's position in `names()`, including TOTAL. For
                            // example, keys A, TOTAL, B are stored with indexes 0 and 2, because
                            // TOTAL is skipped.
                            for (int i = 0; i < jsonArray.length(); ++i)
                            {
                                JSONObject subRecurringObject = recurringObject.getJSONObject(jsonArray.optString(i));

                                if (!jsonArray.optString(i).equals("TOTAL"))
                                {
                                    String usagealertgroup = subRecurringObject.optString("USAGEALERTGROUP");
                                    String end = subRecurringObject.optString("END");
                                    String quota = subRecurringObject.optString("QUOTA");
                                    String usage = subRecurringObject.optString("USAGE");
                                    String threshold = subRecurringObject.optString("THRESHOLD");

                                    // END is in epoch seconds and `Date` takes milliseconds. For
                                    // example, 1000 becomes 1000000 ms. A non-numeric or empty END
                                    // throws, and the catch below marks "error".
                                    Date datetimeend = new Date((long) (Long.parseLong(end)) * 1000);
                                    // Formats in the default locale and time zone as day/short
                                    // month/year with a 12-hour clock and an AM/PM marker.
                                    String endraw = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss a").format(datetimeend).toString();

                                    app.insertRecurringBreakdown(i, usagealertgroup, endraw, quota, usage, threshold);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // Rows inserted before the failing entry remain, and the TOTAL row
                            // below is still stored.
                            result = "error";
                        }

                        // A missing TOTAL throws into the outer catch, which stores "0"/"0"
                        // instead.
                        JSONObject totalObject = recurringObject.getJSONObject("TOTAL");

                        String totalquota = totalObject.optString("QUOTA");
                        String totalusage = totalObject.optString("USAGE");

                        app.clearRecurringTotal();
                        app.insertRecurringTotal(totalquota, totalusage);
                    }
                    catch (Exception e)
                    {
                        app.clearRecurringTotal();
                        app.insertRecurringTotal("0", "0");
                    }

                    try
                    {
                        // The top-up section follows the recurring pattern. A missing TOPUP gives
                        // zero totals, and a bad entry sets "error".
                        JSONObject topupObject = dataObject.getJSONObject("TOPUP");

                        try
                        {
                            JSONArray jsonArray = topupObject.names();

                            app.clearTopupBreakdown();

                            for (int i = 0; i < jsonArray.length(); ++i)
                            {
                                JSONObject subTopupObject = topupObject.getJSONObject(jsonArray.optString(i));

                                if (!jsonArray.optString(i).equals("TOTAL"))
                                {
                                    String expired = subTopupObject.optString("EXPIRED");
                                    String start = subTopupObject.optString("START");
                                    String end = subTopupObject.optString("END");
                                    String type = subTopupObject.optString("TYPE");
                                    String bytesprovisioned = subTopupObject.optString("BYTES_PROVISIONED");
                                    String bytesremaining = subTopupObject.optString("BYTES_REMAINING");

                                    // START and END are both epoch seconds, converted and
                                    // formatted the same way as the recurring END.
                                    Date datetimestart = new Date((long) (Long.parseLong(start)) * 1000);
                                    Date datetimeend = new Date((long) (Long.parseLong(end)) * 1000);

                                    String startraw = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss a").format(datetimestart).toString();
                                    String endraw = new SimpleDateFormat("dd/MMM/yyyy hh:mm:ss a").format(datetimeend).toString();

                                    app.insertTopupBreakdown(i, expired, startraw, endraw, type, bytesprovisioned, bytesremaining);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            result = "error";
                        }

                        JSONObject totalObject = topupObject.getJSONObject("TOTAL");

                        String bytesprovisioned = totalObject.optString("BYTES_PROVISIONED");
                        String bytesremaining = totalObject.optString("BYTES_REMAINING");

                        app.clearTopupTotal();
                        app.insertTopupTotal(bytesprovisioned, bytesremaining);

                    }

                    catch (Exception e)
                    {
                        app.clearTopupTotal();
                        app.insertTopupTotal("0", "0");
                    }

                    // Setting "database" to "true" lets a later launch with "userlogged" equal to
                    // "yes" go straight to `MainActivity`.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoadingActivity.this);
                    Editor editor = prefs.edit();
                    editor.putString("running", "false");
                    editor.putString("runningdata", "false");
                    editor.putString("database", "true");

                    // This timestamp is saved as "lastupdate" and also shown in the widget header.
                    String currentDateTimeString = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
                    editor.putString("lastupdate", currentDateTimeString);
                    editor.commit();

                    // These defaults stay on the widget whenever the matching cursor read below
                    // fails.
                    String credit = "0";
                    String billing = "0";
                    String remainingdata = "0 MB";

                    // Takes the third column of the first credit row to two decimals. For example,
                    // "12.5" shows as "12.50". Try-with-resources closes the cursor.
                    try (Cursor cursor = app.getCreditInfoCursor())
                    {
                        cursor.moveToFirst();
                        credit = String.format("%.2f", Double.parseDouble(cursor.getString(2)));
                    }
                    catch (Exception e)
                    {
                    }

                    // Takes the first column of the billing row, which the account load filled
                    // from DEBT.
                    try (Cursor cursor = app.getBillingCursor())
                    {
                        cursor.moveToFirst();
                        billing = String.format("%.2f", Double.parseDouble(cursor.getString(0)));
                    }
                    catch (Exception e)
                    {
                    }

                    // Both cursors are closed on exit. The second column of the top-up total holds
                    // the bytes remaining.
                    try (Cursor cursor1 = app.getRecurringTotalCursor();
                         Cursor cursor2 = app.getTopupTotalCursor())
                    {

                        cursor1.moveToFirst();
                        cursor2.moveToFirst();

                        Double recurringquota = Double.parseDouble(cursor1.getString(0));
                        Double recurringusage = Double.parseDouble(cursor1.getString(1));
                        Double topupbytesremaining = Double.parseDouble(cursor2.getString(1));

                        // All values are bytes. For example, quota 2147483648, usage 1610612736
                        // and top-up 0 leave 536870912.
                        Double totalremaining = (recurringquota - recurringusage) + topupbytesremaining;

                        // 1073741824 is 2^30 bytes. Below that the value is shown in MB (2^20
                        // bytes), so the example above gives "512.00 MB ".
                        if (totalremaining < 1073741824)
                        {
                            Double totalavailableinmb = totalremaining / 1048576;
                            remainingdata = String.format("%.2f", totalavailableinmb) + " MB ";
                        }
                        else
                        {
                            Double totalavailableingb = totalremaining / 1073741824;
                            remainingdata = String.format("%.2f", totalavailableingb) + " GB ";
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d("error", e.toString());
                        // The fallback text has no trailing space, unlike the computed MB and GB
                        // strings.
                        remainingdata = "0 MB";
                    }

                    String accounttype = prefs.getString("accounttype", "");

                    // For these three account types the widget shows "N/A" instead of a remaining
                    // amount.
                    if(accounttype.equalsIgnoreCase("POSTPAY114") || accounttype.equalsIgnoreCase("POSTPAY115") || accounttype.equalsIgnoreCase("POSTPAY116"))
                        remainingdata = "N/A";

                    Intent intent = new Intent(LoadingActivity.this, LoginActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(LoadingActivity.this, 0, intent, 0);
                    // Fills the usage widget layout with the update time, the remaining data, the
                    // billing amount and the credit amount. Tapping either area opens
                    // `LoginActivity`.
                    RemoteViews view = new RemoteViews(LoadingActivity.this.getPackageName(), R.layout.time_widget_layout);

                    view.setTextViewText(R.id.header2, currentDateTimeString);
                    view.setTextViewText(R.id.laptop2, remainingdata);
                    view.setTextViewText(R.id.child3, "$ " + billing);
                    view.setTextViewText(R.id.child4, "$ " + credit);
                    view.setOnClickPendingIntent(R.id.mainl, pendingIntent);
                    view.setOnClickPendingIntent(R.id.stats, pendingIntent);

                    ComponentName comp = new ComponentName(LoadingActivity.this, WidgetProvider.class);
                    AppWidgetManager.getInstance(LoadingActivity.this).updateAppWidget(comp, view);

                }
                catch(JSONException e)
                {
                    // Catches only the `JSONException` thrown when the body or the SMILE/DATA
                    // objects do not parse.
                    result = "error";
                }
            }
            
            return result;
        }
        
        /**
         * `result` here is the returned value, which equals the task's `result` field.
         */
        public void onPostExecute(String result)
        { 
            if ( result.equals("error") )
            {
                // Same error display as the account load: the pending message is cancelled and
                // Retry is shown.
                handler.removeCallbacks(pleaseWaitRunnable);
                messageView.setText(R.string.networkerror);
                ((Button)findViewById(R.id.btnRetry)).setVisibility(View.VISIBLE);
                View view = findViewById(R.id.loadingPanel);
                view.setVisibility(View.GONE);
            }
            else
            {
                Intent intent = new Intent();
                intent.setClass(LoadingActivity.this, MainActivity.class);
                LoadingActivity.this.startActivity(intent);
                // The slide-in animation replaces the default transition to `MainActivity`.
                LoadingActivity.this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
                LoadingActivity.this.finish();
            }
        }

        /**
         * Builds the same body as the account load, so both endpoints receive identical
         * parameters.
         */
        public String buildRequestBody(String... str)
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Username=").append(Uri.encode(str[0]));
            stringBuilder.append("&MAC=").append(Uri.encode(str[1]));

            return stringBuilder.toString();
        }
    }
    
    @Override
    @SuppressLint("NewApi")
    public void onDestroy()
    {
        super.onDestroy();
        
        // The animators are cancelled and their listeners removed only when all three were
        // created.
        if(animOne != null && animTwo != null && animThree != null)
        {
            animOne.cancel();
            animOne.removeAllListeners();

            animTwo.cancel();
            animTwo.removeAllListeners();

            animThree.cancel();
            animThree.removeAllListeners();
        }
    }
}
