/*
 * Fetches the account's usage data over HTTP on a background thread and caches it in the
 * application's database. It stores the recurring and top-up allowances, computes the remaining
 * data, and pushes the results to preferences, the home-screen widget and an ongoing notification.
 * It is started with execute(username, mac). doInBackground does all network, parsing and
 * UI-surface updates and leaves its outcome in the shared field result. onPostExecute then reads
 * that field on the main thread and either reports a network error or tells MainActivity the
 * refresh is done.
 */
package app.account.load;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.alvalix.my.R;
import com.alvalix.my.activity.LoginActivity;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;
import com.alvalix.my.util.WidgetProvider;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsageUpdateTask extends AsyncTask<String, Void, String>{
	/**
	 * result holds either the raw response body or "error", and is read by both doInBackground and
	 * onPostExecute; apiKey is read from preferences once, in the constructor, and is empty when
	 * no key is stored.
	 */
	public String result="", apiKey = "";
	public Context context;	
	public SharedPreferences prefs;
	
	/**
	 * The context's application object must be a UserDetails for parsing to work, and the context
	 * itself must be a MainActivity for the success callback in onPostExecute to run.
	 */
	public UsageUpdateTask(Context context){
	  this.context = context;	  
	  prefs = PreferenceManager.getDefaultSharedPreferences(context);
	  apiKey = prefs.getString("key", "");
	}
		
	@Override
	public String doInBackground(String... arg0) {
		DefaultHttpClient httpclient = null;
		try
        {
                HttpPost httppost = new HttpPost("https://apps.isp.example/android/v204/app/data.php");

                StringBuilder builder = new StringBuilder();
                String str = "";
                HttpResponse response = null;

                StringEntity tmp = null;

                // buildRequestBody reads two arguments; calling execute with fewer throws here,
                // and the outer catch turns that into "error".
                str = buildRequestBody(arg0);
                tmp = new StringEntity(str, "UTF-8");
                tmp.setContentType("application/x-www-form-urlencoded;charset=UTF-8");                
                // Turning off Expect: 100-continue sends the form body together with the headers
                // instead of waiting for a go-ahead from the server first.
                httppost.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                httppost.setEntity(tmp);                
                httppost.setHeader("key", apiKey);
                httpclient = new DefaultHttpClient();
                
                // Both the connect and the read timeout are 30 seconds; a timeout throws and the
                // catch below turns it into "error".
                HttpConnectionParams.setSoTimeout(httpclient.getParams(), 30000);
                HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), 30000);
                response = httpclient.execute(httppost);
                InputStream content = response.getEntity().getContent();
                BufferedReader in = new BufferedReader(
                new InputStreamReader(content));
                String line;
                // readLine strips line breaks, so the body is joined into one string without
                // newlines, which does not affect JSON parsing.
                while ((line = in.readLine()) != null)
                builder.append(line);                
                result = builder.toString();
        } catch (Exception e) {
        	result = "error";
        } finally {
        	// releases the connection and its stream, whether or not the body was read through
        	if (httpclient != null) {
        		httpclient.getConnectionManager().shutdown();
        	}
        }
		// The parsing path runs only after a successful fetch; a malformed root or a missing DATA
		// object raises JSONException, which skips every database, preference, widget and
		// notification update.
		if(!result.equals("error")){
			JSONObject jsonRootObject;
			try {
				jsonRootObject = new JSONObject(result);
				UserDetails ud = (UserDetails) context.getApplicationContext();
				ud.initDatabase(context.getApplicationContext());				
				JSONObject json = jsonRootObject.getJSONObject("SMILE").getJSONObject("DATA");				
				try{
				  JSONObject recurring = json.getJSONObject("RECURRING");
				  try{
					  JSONArray jsonName = recurring.names();
					  // The old breakdown rows are cleared only once names() has succeeded; an
					  // empty RECURRING object makes names() return null, so the loop throws and
					  // the run is marked as an error.
					  ud.clearRecurringBreakdown();
					  for(int i=0; i<jsonName.length(); i++){
						    String key = jsonName.optString(i);
						    JSONObject jsonDetails = recurring.getJSONObject(key); 
						    // The TOTAL entry is left out of the breakdown and read separately
						    // below, so the index i stored with each row keeps its position in
						    // names() and can skip one value.
						    if(!jsonName.optString(i).equals("TOTAL")){
						      String group = jsonDetails.optString("USAGEALERTGROUP");
						      String end = jsonDetails.optString("END");
						      // END holds epoch seconds, so it is multiplied by 1000 for Date; an
						      // empty or non-numeric END makes parseLong throw and ends the whole
						      // loop.
						      Long longEnd = Long.parseLong(end);
						      String quota = jsonDetails.optString("QUOTA");
						      String usage = jsonDetails.optString("USAGE");
						      String threshold = jsonDetails.optString("THRESHOLD");
						      Date dateEnd = new java.util.Date(longEnd*1000L); 
						      java.text.SimpleDateFormat sdDateEnd = new java.text.SimpleDateFormat("dd/MMM/yyyy hh:mm:ss a",Locale.getDefault());						    		  
						      String formattedDateEnd = sdDateEnd.format(dateEnd).toString();
						      ud.insertRecurringBreakdown(i, group, formattedDateEnd, quota, usage, threshold);
						    }
					  }			  
				  }catch(Exception e){
					  // A failed breakdown marks the run as "error", but parsing continues, so the
					  // totals, preferences, widget and notification are still refreshed and
					  // onPostExecute then also shows the error toast.
					  Log.d("",e.toString());
					  result = "error";
				  }
				  try{				 				    
				    JSONObject recurringTotal = recurring.getJSONObject("TOTAL");
				    String totalQuota = recurringTotal.optString("QUOTA");
				    String totalUsage = recurringTotal.optString("USAGE");
				    ud.clearRecurringTotal();
				    ud.insertRecurringTotal(totalQuota, totalUsage);
				  }catch(Exception e){
					  // This catch handles a missing TOTAL and the outer one a missing RECURRING
					  // object; both store "0","0" so that the numeric parse of the totals further
					  // down still succeeds.
					  ud.clearRecurringTotal();
					  ud.insertRecurringTotal("0","0");
				  }
				}catch(Exception e){
				  ud.clearRecurringTotal();
				  ud.insertRecurringTotal("0","0");
				}
				try{
				  JSONObject topup = json.getJSONObject("TOPUP");
				  try{
					  JSONArray jsonTopupName = topup.names();
					  ud.clearTopupBreakdown();
					  for(int i=0; i<jsonTopupName.length(); i++){
						    String key2 = jsonTopupName.optString(i);
						    JSONObject jsonTopupDetails = topup.getJSONObject(key2); 
						    if(!jsonTopupName.optString(i).equals("TOTAL")){						      
						      String isExpired = jsonTopupDetails.optString("EXPIRED");
						      String startDate = jsonTopupDetails.optString("START");
						      String endDate = jsonTopupDetails.optString("END");
						      String type = jsonTopupDetails.optString("TYPE");
						      String bytesProvisioned = jsonTopupDetails.optString("BYTES_PROVISIONED");
						      String bytesRemaining = jsonTopupDetails.optString("BYTES_REMAINING");
						      Long longStart = Long.parseLong(startDate);
						      Date dateStart = new java.util.Date(longStart*1000L);						      
						      Long longEnd = Long.parseLong(endDate);
						      Date dateEnd = new java.util.Date(longEnd*1000L);
						      // This formatter uses the default locale and is reused for both the
						      // start and the end date of each top-up.
						      java.text.SimpleDateFormat sdfDateStart = new java.text.SimpleDateFormat("dd/MMM/yyyy hh:mm:ss a");						      
						      String formattedDateStart = sdfDateStart.format(dateStart).toString();						      
						      String formattedDateEnd = sdfDateStart.format(dateEnd).toString();
						      ud.insertTopupBreakdown(i, isExpired, formattedDateStart, formattedDateEnd, type, bytesProvisioned, bytesRemaining);
						    }
					  }			  
				  }catch(Exception e){
					  Log.d("",e.toString());
					  result = "error";
				  }
				  try{				 				    
				    JSONObject recurringTotal = topup.getJSONObject("TOTAL");
				    String totalBytesProvisioned = recurringTotal.optString("BYTES_PROVISIONED");
				    String totalBytesRemaining = recurringTotal.optString("BYTES_REMAINING");
				    ud.clearTopupTotal();
				    ud.insertTopupTotal(totalBytesProvisioned, totalBytesRemaining);
				  }catch(Exception e){
					  ud.clearTopupTotal();
					  ud.insertTopupTotal("0", "0");
				  }
				}catch(Exception e){
				  ud.clearTopupTotal();
				  ud.insertTopupTotal("0", "0");
				}				
				SharedPreferences prefshandler = PreferenceManager.getDefaultSharedPreferences(context);
				String status = prefshandler.getString("status", "");
				String notificationUsage = prefshandler.getString("notificationusage", "");				
				String accountType = prefshandler.getString("accounttype", "");
				SharedPreferences.Editor editor = prefshandler.edit();
				// On this path the running flags are cleared here; when the fetch or the root
				// parse fails, onPostExecute clears them instead.
				editor.putString("running", "false");
				editor.putString("runningdata", "false");
				DateFormat df = DateFormat.getDateTimeInstance();
		        Date date = Calendar.getInstance().getTime();
		        String str = df.format(date);
		        // The same formatted time is written to preferences and shown in the widget
		        // header.
		        editor.putString("lastupdate", str);
				editor.commit();
				String billingtotal = "0", remaining = "0";
				// Column 2 of the credit cursor is parsed and formatted to two decimals with the
				// default locale; an empty cursor or non-numeric text leaves remaining at "0".
				try(Cursor cr2 = ud.getCreditInfoCursor()){
					cr2.moveToFirst();
					double retreived = Double.parseDouble(cr2.getString(2));
					remaining = String.format("%.2f", retreived);
				}catch(Exception e){
					
				};
				// Column 0 of the billing cursor is handled the same way; any failure keeps
				// billingtotal at "0".
				try(Cursor cr3 = ud.getBillingCursor()){
					cr3.moveToFirst();
					double retreived2 = Double.parseDouble(cr3.getString(0));				
					billingtotal = String.format("%.2f", retreived2);					
				}catch(Exception e){
					
				};
				
				String exactUsed = "0 MB";
				String exactTotal = "0 MB";
			    int percentage = 0;
				// Both cursors are closed automatically; any failure inside this block keeps the
				// "0 MB" texts and a percentage of 0.
				try(Cursor recurringtotal = ud.getRecurringTotalCursor();
					Cursor topuptotal = ud.getTopupTotalCursor()){
					recurringtotal.moveToFirst();
					topuptotal.moveToFirst();
					// The top-up total was inserted as (provisioned, remaining), so column 0 is
					// provisioned and column 1 is remaining, the reverse of how they are read
					// below.
					Double recurringQuota = Double.parseDouble(recurringtotal.getString(0));
					Double recurringUsage = Double.parseDouble(recurringtotal.getString(1));
					Double topupBytesRemaining = Double.parseDouble(topuptotal.getString(1));
					Double topupBytesProvisioned = Double.parseDouble(topuptotal.getString(0));
					// Remaining data is the unused recurring quota plus the unused top-up bytes;
					// the total is the recurring quota plus all provisioned top-up bytes.
					Double remainingDownload = (recurringQuota - recurringUsage) + topupBytesRemaining;
					Double totalDownload = recurringQuota + topupBytesProvisioned;				
					// share of the total allowance still remaining, in percent
					Double percent = Math.ceil(Math.round(remainingDownload/totalDownload*100));
				    // With a 10 GB quota, 4 GB used, and 1 GB of 2 GB top-up left, the result is
				    // 7/12·100 = 58.33, which rounds to 58; when both totals are "0", 0/0 gives
				    // NaN and Math.round turns it into 0.
				    percentage = percent.intValue(); 					
					try{
					  // 1073741824 and 1048576 are the byte counts of one GB and one MB: 536870912
					  // bytes shows as "512.00 MB " and 7516192768 as "7.00 GB ", each with a
					  // trailing space.
					  if(remainingDownload < 1073741824){						
						Double exactRemaining = (double) remainingDownload/1048576; 
						exactUsed = String.format("%.2f", exactRemaining)+" MB ";						
					  }else{						
						Double exactRemaining =  (double) remainingDownload/1073741824; 
						exactUsed =  String.format("%.2f", exactRemaining)+" GB ";						
					  }
					}catch(Exception e2){
						exactUsed = "0 MB";
					};
					try{
					  if(totalDownload < 1073741824){
						  Double exactTotalPercentage = (double) totalDownload/1048576; 
						  exactTotal = String.format("%.2f", exactTotalPercentage)+" MB ";					
					  }else{
						  Double exactTotalPercentage = (double) totalDownload/1073741824; 
						  exactTotal =  String.format("%.2f", exactTotalPercentage)+" GB ";					  
					  }
					}catch(Exception e2){
						exactTotal = "0 MB";
					}					
				}catch(Exception e){
				};
				// For these account types the data figures read "N/A", and the check at the
				// notification below also suppresses the usage notification.
				if(accountType.equalsIgnoreCase("POSTPAY114")||accountType.equalsIgnoreCase("POSTPAY115")||accountType.equalsIgnoreCase("POSTPAY116")){
					exactUsed ="N/A";
				    exactTotal = "N/A";
				}				
				// widget and usage notification are only updated for a logged-in user
				if(status.equals("loggedin")){                
				    try{
	                  Intent intent = new Intent(context, LoginActivity.class);	    
	                  PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
	                  String lastupdate = str;
	                  // Despite its name, exactUsed holds the remaining data; the widget shows it
	                  // with the update time, the billing total and the remaining credit.
	                  RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.time_widget_layout);	                  
	                  view.setTextViewText(R.id.header2, lastupdate);
	                  view.setTextViewText(R.id.laptop2, exactUsed);
	                  view.setTextViewText(R.id.child3, "$ "+billingtotal);
	                  view.setTextViewText(R.id.child4, "$ "+remaining);
	                  view.setOnClickPendingIntent(R.id.mainl, pIntent);
	                  view.setOnClickPendingIntent(R.id.stats, pIntent);
	                  ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);	                  
	                  AppWidgetManager manager = AppWidgetManager.getInstance(context);
	                  // Updating by ComponentName refreshes every placed instance of this widget
	                  // provider at once.
	                  manager.updateAppWidget(thisWidget, view);
				    }catch(Exception ex){}
				    // The notification is posted only when the user enabled it and the account
				    // type is not one of the N/A types; otherwise any earlier one is removed.
				    if(notificationUsage.equalsIgnoreCase("yes") && !accountType.equalsIgnoreCase("POSTPAY114") && !accountType.equalsIgnoreCase("POSTPAY115") && !accountType.equalsIgnoreCase("POSTPAY116")){				    
				      try{
					  Intent intent = new Intent(context, LoginActivity.class);    
			          PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);			    
					  // The channel must exist before posting on Android 8.0 and later, and its id
					  // is the same string passed to the builder on the next lines.
					  createChannel();
					  String id = "20150223";					 
					  NotificationCompat.Builder mBuilder =new NotificationCompat.Builder(context, id);
					  mBuilder.setContentIntent(pIntent);
					  // An ongoing notification cannot be swiped away, so the cancel in the else
					  // branch is the way it gets removed.
					  mBuilder.setOngoing(true);
					  mBuilder.setWhen(System.currentTimeMillis());
					  mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
					  mBuilder.setSmallIcon(R.drawable.ic_notification);
					  // contentView is assigned after build(), replacing the standard layout with
					  // the custom one that has the balance text and the progress bar.
					  Notification notification = mBuilder.build();			    
					  RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification); 
					  contentView.setImageViewResource(R.id.notification_image, R.drawable.ic_launcher);
					  contentView.setTextViewText(R.id.txtBalance, exactUsed+"/"+exactTotal);
					  // The bar runs from 0 to 100, so the example percentage of 58 fills a bit
					  // over half of it.
					  contentView.setProgressBar(R.id.progressbalance,100,percentage,false);       
					  contentView.setOnClickPendingIntent(R.id.stats, pIntent);        
					  notification.contentView = contentView;  
					  NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					  // Reusing the same notification id replaces the previous notification on
					  // each run instead of adding another.
					  notificationManager.notify(20150223, notification);				  
				      }catch(Exception ex){}
				    }else{
				      try{
					    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
					    notificationManager.cancel(20150223);				  
				      }catch(Exception ex){}
				    }
				}
			} catch (JSONException e) {
				result ="error";
			}						
		}	
		return result;
	}
	
	// builds the form body "Username=<user>&MAC=<mac>", each value URL-encoded
	public String buildRequestBody(String[] params) {
		String body = "";
		String username = "Username=";
		String mac = "&MAC=";		
			
		// Uri.encode percent-encodes each value, so a username "a b" becomes "Username=a%20b".
		StringBuilder builder = new StringBuilder(username).append(Uri.encode(params[0]));
		builder.append(mac).append(Uri.encode(params[1]));
		body = builder.toString();
	    return body;
	}
	
	@Override
	public void onPostExecute(String s) {	
		  // The field result holds the same value that doInBackground returned as s.
		  if(result.equals("error")){
			  try{
				   SharedPreferences prefshandler = PreferenceManager.getDefaultSharedPreferences(context);
				   String status = prefshandler.getString("status", "");
				   // the reset and the refresh callback come first, so a toast that can't be made or
				   // styled (no activity in a background update) does not skip them
				   SharedPreferences.Editor resetUpdate = prefshandler.edit();
				   resetUpdate.putString("running","false");
			       resetUpdate.putString("runningdata","false");
			       resetUpdate.commit();
			       // When MainActivity.instance is null this throws, and the empty catch ends the
			       // method without a toast, after the flags have already been reset.
			       MainActivity.instance.onRefreshComplete();
				   if(status.equals("loggedin")){
				     // The toast appears only for a logged-in user and gets a dark red background
				     // with white text.
				     Toast getMsg=Toast.makeText(MainActivity.instance,"Network Error", Toast.LENGTH_SHORT);
				     int a = Color.parseColor("#990000");
					 getMsg.getView().setBackgroundColor(a);
					 TextView v = (TextView) getMsg.getView().findViewById(android.R.id.message);
					 v.setTextColor(Color.WHITE);
			         getMsg.show();
				   }
			  }catch(Exception e){
			  };
		  }else{
			    // A context that is not a MainActivity throws ClassCastException here, which is
			    // swallowed, so the callback is skipped.
			    try{
			      ((MainActivity) context).onRefreshComplete();
			    }catch(Exception e){
			    	
			    }
		  }	
	}
	
	public final void createChannel()
    {
        // Channels exist only from API 26, and on older versions the builder's channel id is
        // ignored; creating a channel whose id already exists does not add a duplicate, so calling
        // this before every notify is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = "MyNotification";
            String description = "";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            try
            {
            	// This string id must match the one given to NotificationCompat.Builder; the
            	// integer with the same digits is the notification id used by notify and cancel.
            	NotificationChannel notificationChannel = new NotificationChannel("20150223", name, importance);
            	notificationChannel.setDescription(description);
            	NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            	notificationManager.createNotificationChannel(notificationChannel);
            }
            catch (Exception e){}
        }
    }

}
