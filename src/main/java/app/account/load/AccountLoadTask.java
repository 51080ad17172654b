/*
 * Posts a username and MAC address to a portal endpoint in the background, then parses the JSON
 * reply into preferences and the application's local database. On the main thread it takes one of
 * three paths. It shows a network-error toast, or on a server "E" indicator it logs the user out,
 * or it starts UsageUpdateTask with the decoded username and the Wi-Fi MAC. The response field
 * carries the outcome from doInBackground to onPostExecute. MainActivity.instance must be set
 * before construction and for the whole run.
 */
package app.account.load;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.alvalix.my.R;
import com.alvalix.my.activity.LoginActivity;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;
import com.alvalix.my.service.ServiceUpdate;
import com.alvalix.my.util.WidgetProvider;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The String result is the raw response body on success, or one of the markers "error" or
 * "forbidden"; onPostExecute branches on these two exact markers.
 */
public class AccountLoadTask extends AsyncTask<String,Void,String> {
    public Context context;
    public SharedPreferences prefs;
    /**
     * Read once in the constructor from the "key" preference, so a key changed while the task runs
     * is not seen; it is empty when no key is stored.
     */
    public String apiKey = "";
    /**
     * Shared by both phases. doInBackground overwrites it with the body or a marker, and
     * onPostExecute reads it rather than its argument, which holds the same value.
     */
    public String response = "";
    /**
     * Reused as the two varargs for UsageUpdateTask: index 0 is the decoded username, index 1 the
     * MAC.
     */
    public String[] userAndMac = {"", ""};

    public AccountLoadTask(Context context) {
        super();
        this.context = context;
        // Uses MainActivity.instance rather than the passed context. The default preferences file
        // is per package, so it is the same file the context-based lookups below use.
        prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
        apiKey = prefs.getString("key","");
    }


    @Override
    public String doInBackground(String... params) {
        DefaultHttpClient client = null;
        try {
            HttpPost post = new HttpPost("https://apps.provider.example/android/v204/portal/loader.php");
            StringBuilder builder = new StringBuilder();
            // Throws ArrayIndexOutOfBoundsException if fewer than two params are passed, which the
            // catch below turns into "error".
            String requestBody = buildPostBody(params);
            StringEntity entity = new StringEntity(requestBody, "UTF-8");
            entity.setContentType("application/x-www-form-urlencoded;charset=UTF-8");
            // Stops the client from sending Expect: 100-continue, so the body goes out with the
            // headers instead of waiting for an interim reply.
            post.getParams().setParameter("http.protocol.expect-continue", false);
            post.setEntity(entity);
            post.setHeader("key", apiKey);
            client = new DefaultHttpClient();
            // Both the read timeout and the connect timeout are 30000 ms (30 s). A timeout throws
            // and lands in the catch, giving "error".
            HttpConnectionParams.setSoTimeout(client.getParams(), 30000);
            HttpConnectionParams.setConnectionTimeout(client.getParams(), 30000);
            // This local shadows the response field, which is why the field is always written as
            // this.response.
            HttpResponse response = client.execute(post);
            // The HTTP status code is not checked. A non-JSON error page is read as a body, and
            // the JSON parse below then turns it into "error".
            InputStream in = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String read = "";
            // readLine drops line terminators, so a multi-line body is joined without newlines.
            // JSON parsing is unaffected because line breaks are only whitespace between tokens.
            while ((read = reader.readLine()) != null) {
                builder.append(read);
            }
            this.response = builder.toString();
        } catch (Exception ex) {
            this.response = "error";

        } finally {
            // Releases the connection and its stream, whether or not the body was read through.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        // Only a body that was actually received is parsed. Only JSONException is caught below, so
        // any other exception, such as a failed cast of the application, escapes doInBackground.
        if (!this.response.equals("error")) {
            try {
                JSONObject json = new JSONObject(this.response);
                UserDetails usa = (UserDetails) MainActivity.instance.getApplication();
                // The database is initialised before any section is read, so the clear and insert
                // calls below have a database to work on.
                usa.initDatabase(MainActivity.instance.getApplicationContext());

                JSONObject section = json.getJSONObject("RESPONSE");
                // optString yields "" when INDICATOR is absent, so only an exact "E" becomes
                // "forbidden". Anything else, including a missing indicator, goes on to read the
                // data sections.
                String indicator = section.optString("INDICATOR");

                if (indicator.equals("E")) {
                    this.response = "forbidden";
                } else {
                    // getJSONObject throws JSONException when USERDETAILS or PLANDETAILS is
                    // missing, so nothing below is stored and the result is "error".
                    section = json.getJSONObject("USERDETAILS");

                    String fullname = section.optString("FULLNAME");
                    String username = section.optString("USERNAME");
                    section = json.getJSONObject("PLANDETAILS");
                    String planName = section.optString("PARENTNAME");
                    String planStatus = section.optString("STATUS");

                    // A failure in this block sets "error" but parsing continues with ACCOUNT and
                    // the rest. If it fails before the commit, none of these preference edits are
                    // committed.
                    try {
                        String serviceclass = section.optString("SERVICECLASS");
                        String topupstatus = "";
                        String amount = "";
                        String gb = "";
                        SharedPreferences.Editor editoruser = PreferenceManager.getDefaultSharedPreferences(context).edit();

                        // Only a PostPay7 service class (any case) reads TOPUP. Other classes
                        // blank the three topup keys, so values left by an earlier account do not
                        // remain.
                        if (serviceclass.equalsIgnoreCase("PostPay7")) {
                            section = json.getJSONObject("TOPUP");

                            topupstatus = section.optString("STATUS");
                            gb = section.optString("GB");
                            amount = section.optString("DOLLAR");

                            editoruser.putString("topupstatus", topupstatus);
                            editoruser.putString("topupamount", amount);
                            editoruser.putString("topupgb", gb);
                        } else {
                            editoruser.putString("topupstatus", "");
                            editoruser.putString("topupamount", "");
                            editoruser.putString("topupgb", "");
                        }


                        // Stored upper-cased, e.g. "postpay7" becomes "POSTPAY7". An absent
                        // SERVICECLASS stores "".
                        editoruser.putString("accounttype", serviceclass.toUpperCase());


                        section = json.getJSONObject("BILLS");
                        String duedate = section.optString("DUEDATE");
                        editoruser.putString("billduedate", duedate);
                        // commit writes synchronously; that is acceptable here because this runs
                        // on the background thread.
                        editoruser.commit();

                    } catch (Exception ex) {
                        // If this sets "error" and every later section parses, the data is still
                        // stored but the result stays "error", so onPostExecute shows the
                        // network-error toast.
                        this.response = "error";
                    }
                    // getJSONObject throws when the object is absent. The outer catch then sets
                    // "error", so onPostExecute takes the error path.
                    section = json.getJSONObject("ACCOUNT");
                    String currentEmail = section.optString("CURRENTEMAIL");
                    SharedPreferences.Editor editoruser = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    String accountnumber = "";
                    String groupidbill = "";
                    try {
                        // optString returns "" for absent fields, so missing account fields are
                        // stored as empty strings.
                        accountnumber = section.optString("ACCOUNTNO");
                        groupidbill = section.optString("BILLGROUPID");
                    } catch (Exception c) {

                    }
                    editoruser.putString("ACCOUNTNO", accountnumber);
                    editoruser.putString("BILLGROUPID", groupidbill);
                    editoruser.commit();

                    // User details, credit and billing are each cleared just before their new
                    // values are inserted. If CREDIT is absent, user details are already replaced
                    // while credit and billing keep their earlier contents.
                    usa.clearUserDetails();
                    usa.insertUserDetails(fullname, username, planName, planStatus, currentEmail);

                    section = json.getJSONObject("CREDIT");
                    String accountno = section.optString("ACCOUNTNO");
                    String creditrating = section.optString("CREDITRATING");
                    String spare = section.optString("SPARE");
                    String used = section.optString("USED");
                    String bond = section.optString("BOND");

                    usa.clearCreditInfo();
                    usa.insertCreditInfo(accountno, creditrating, spare, used, bond);

                    // DEBT and FUTUREDEBT are read from the CREDIT object, not from BILLS.
                    String debt = section.optString("DEBT");
                    String futuredebt = section.optString("FUTUREDEBT");

                    usa.clearBilling();
                    usa.insertBilling(debt, futuredebt);


                }
            } catch (JSONException e) {
                this.response = "error";

            }
        }
        return this.response;
    }


    @Override
    public void onPostExecute(String s) {


        // Reads the field instead of s; both hold the same string.
        if (this.response.equals("error")) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String status = prefs.getString("status", "");
                // The reset of running and the refresh callback come before the toast, so a
                // failure while styling the toast does not skip them. The toast is shown only
                // while logged in.
                SharedPreferences.Editor editoruser = prefs.edit();
                editoruser.putString("running", "false");
                editoruser.commit();
                // Called whatever the login status, so the refresh indicator ends even when no
                // toast is shown.
                MainActivity.instance.onRefreshComplete();
                if (status.equals("loggedin")) {
                    Toast toast = Toast.makeText(MainActivity.instance, R.string.networkerror,
                            Toast.LENGTH_SHORT);
                    View view = toast.getView();
                    view.setBackgroundColor(Color.parseColor("#990000"));

                    TextView text = (TextView) view.findViewById(android.R.id.message);
                    text.setTextColor(Color.WHITE);
                    toast.show();
                }

            } catch (Exception sd) {

            }
        } else if (this.response.equalsIgnoreCase("forbidden")) {
            Toast toast = Toast.makeText(MainActivity.instance, "Something went wrong. Please login again.",
                    Toast.LENGTH_LONG);
            View view = toast.getView();
            view.setBackgroundColor(Color.parseColor("#990000"));

            TextView text = (TextView) view.findViewById(android.R.id.message);
            text.setTextColor(Color.WHITE);
            toast.show();

            // Clears the session: the key sent as a header, the username, the status, the running
            // flags, the account fields and the topup fields, so the next start behaves as logged
            // out.
            SharedPreferences.Editor editoruser = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editoruser.putString("username", "");
            editoruser.putString("status", "");
            editoruser.putString("running", "false");
            editoruser.putString("runningdata", "false");
            editoruser.putString("accounttype", "");
            editoruser.putString("database", "false");
            editoruser.putString("key", "");
            editoruser.putString("topupstatus", "");
            editoruser.putString("topupamount", "");
            editoruser.putString("topupgb", "");
            editoruser.putString("ACCOUNTNO", "");
            editoruser.putString("BILLGROUPID", "");
            editoruser.putString("notificationusage", "");

            editoruser.commit();
            // Each cleanup step below has its own catch, so a failing step does not skip the later
            // ones or the launch of LoginActivity.
            try {

                // reset widget to login

                Intent intent = new Intent(context, LoginActivity.class);
                // Request code 0 and flags 0; the same PendingIntent serves both clickable views
                // of the widget layout.
                PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

                RemoteViews views = new RemoteViews(
                        context.getPackageName(),
                        R.layout.time_widget_layout2);

                views.setOnClickPendingIntent(R.id.mainl, pIntent);
                views.setOnClickPendingIntent(R.id.stats, pIntent);

                ComponentName cn = new ComponentName(context, WidgetProvider.class);
                // Pushes the login layout to every widget instance of WidgetProvider at once.
                AppWidgetManager.getInstance(context).updateAppWidget(cn, views);
            } catch (Exception asd) {

            }
            try {
                NotificationManager nMgr = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(20150223);
            } catch (Exception ct) {

            }

            try {
                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent myIntent = new Intent(context, ServiceUpdate.class);
                // AlarmManager.cancel only finds the alarm when the request code and intent match
                // those used when it was set, so 147369 and ServiceUpdate must stay in step with
                // the scheduling code.
                PendingIntent pending = PendingIntent.getService(context.getApplicationContext(),
                        147369, myIntent, 0);
                alarm.cancel(pending);
            } catch (Exception ex) {

            }
            //unregister
            try {

                Context ctx = context.getApplicationContext();
                PushRegistrar.init(ctx);
                SharedPreferences prefs = ctx.getSharedPreferences("ah_firebase", 0);
                String oldId = prefs.getString("regId", null);
                // Unsubscribes from the "global" topic only when a registration id was stored in
                // the "ah_firebase" preferences; a missing or empty id skips it.
                if (!TextUtils.isEmpty(oldId)) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("global");

                }
            } catch (Exception ex) {

            }
            try {
                AccountManager aManager = AccountManager.get(context);
                Account[] accounts = aManager.getAccountsByType("com.alvalix.my");

                if (accounts.length > 0) {
                    // Only the first account of this type is removed; removeAccount runs
                    // asynchronously and no result callback is passed.
                    aManager.removeAccount(accounts[0], null, null);
                }

            } catch (Exception t) {

            }
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
        } else {

            String usernameEmail = "";
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String username = prefs.getString("username", "");
            // The "username" preference holds Base64 text decoded here as UTF-8; an empty
            // preference decodes to an empty array, so usernameEmail stays "".
            byte[] dataemail = Base64.decode(username, Base64.DEFAULT);
            try {
                usernameEmail = new String(dataemail, "UTF-8");
            } catch (UnsupportedEncodingException uex) {

            }
            // Fallback sent when the Wi-Fi service or its connection info cannot be read.
            String macaddress = "00:00:00:00:00:00";

            try {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = manager.getConnectionInfo();
                macaddress = info.getMacAddress();
            } catch (Exception ct) {

            }
            userAndMac[0] = usernameEmail;
            userAndMac[1] = macaddress;
            // Hands username and MAC to the next task; userAndMac is passed as the whole varargs
            // array.
            new UsageUpdateTask(context).execute(userAndMac);
        }

    }

    /**
     * Uri.encode escapes everything outside letters, digits and a few marks, e.g. "a b@c" becomes
     * "a%20b%40c", so the values cannot break the form fields.
     */
    public String buildPostBody(String[] params) {

        // Needs at least two params: params[0] is the username, params[1] is the MAC. Each is
        // URL-encoded.
        return "Username=" + Uri.encode(params[0]) + "&MAC=" + Uri.encode(params[1]);
    }
}
