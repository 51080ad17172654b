/*
 * Shows the billing screen in one of two forms. While the activity reports a running status of
 * "true" it shows a bouncing-text waiting layout. Otherwise it shows the bill amount, the credit
 * and a colour-coded due date, read from the application's billing cursor and from preferences.
 * When no bill row can be read, it asks MainActivity to refresh and re-show a fragment instead of
 * filling the layout. A button builds a download request from account preferences and hands it to
 * the system DownloadManager, then shows a progress dialog and a result toast.
 */
package app.billing.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.alvalix.my.R;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class BillingFragment extends Fragment {
	
	/**
	 * Runs on each view creation, so drawer selection (item 3), the last-updated refresh, the
	 * analytics hit and keyboard hiding repeat every time this fragment's view is rebuilt.
	 */
	@SuppressLint("NewApi") 
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		((MainActivity) getActivity()).selectDrawerItem("MyConnect", 3);
		((MainActivity) getActivity()).updateLastUpdated();
		
		// Report screen view
		try {
			// Any failure while fetching the tracker or sending the screen view is swallowed, so
			// analytics problems cannot stop the screen from being built.
			Tracker t = ((UserDetails) getActivity().getApplication()).getTracker(UserDetails.TrackerType.APP_TRACKER);
			t.set("&cd", "Billing Screen");
			t.send(new HitBuilders.ScreenViewBuilder().build());}
		catch (Exception e) {}
		
		// Compared with the literal "true" below; a null here would throw, since equals is called
		// on it.
		String r = ((MainActivity) getActivity()).getRunningStatus();
		((MainActivity) getActivity()).hideKeyboard();
				
		if(r.equals("true")) {
			View rootView = inflater.inflate(R.layout.waiting, container, false);
			
			TextView tv1 = (TextView) rootView.findViewById(R.id.hangoutTvOne);
			TextView tv2 = (TextView) rootView.findViewById(R.id.hangoutTvTwo);
			TextView tv3 = (TextView) rootView.findViewById(R.id.hangoutTvThree);
			
			// The text section
	        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
	        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
	        // Each label moves 40 px up and back forever (infinite repeat, reversing). The 0 X
	        // translation keeps it from drifting sideways.
	        ObjectAnimator hang1 = ObjectAnimator.ofPropertyValuesHolder(tv1,pvh2, pvh);
	        // INFINITE with REVERSE makes each cycle rise over 300 ms and fall back over 300 ms,
	        // so the animation never stops on its own.
	        hang1.setRepeatCount(ValueAnimator.INFINITE);
	        hang1.setRepeatMode(ValueAnimator.REVERSE);
	        hang1.setDuration(300);
	        hang1.start();
	        
	        pvh = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
	        pvh2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
	        ObjectAnimator hang2 = ObjectAnimator.ofPropertyValuesHolder(tv2,pvh2, pvh);
	        hang2.setRepeatCount(ValueAnimator.INFINITE);
	        hang2.setRepeatMode(ValueAnimator.REVERSE);
	        hang2.setDuration(300);
	        // Start delays of 0, 100 and 200 ms offset the three labels so they bob one after
	        // another rather than in unison.
	        hang2.setStartDelay(100);
	        hang2.start();
	        
	        pvh = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
	        pvh2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
	        ObjectAnimator hang3 = ObjectAnimator.ofPropertyValuesHolder(tv3,pvh2, pvh);
	        hang3.setRepeatCount(ValueAnimator.INFINITE);
	        hang3.setRepeatMode(ValueAnimator.REVERSE);
	        hang3.setDuration(300);
	        hang3.setStartDelay(200);
	        hang3.start();
			
	        // Set page title
	        TextView tv = (TextView) rootView.findViewById(R.id.txttitle);
		    tv.setText("Billing");
		    return rootView;
		}
		else {
			// The billing layout is inflated first so it can be returned even when the data path
			// below falls back to a refresh.
			View rootView = inflater.inflate(R.layout.fragment_billing, container, false);
			
				// Get values from database
				MainActivity activity = (MainActivity) getActivity();
				String[] billDetails;
				// initDatabase runs before the cursor is read; any failure, such as getString
				// throwing on an empty cursor, is caught below.
				try {
					UserDetails application = (UserDetails) activity.getApplication();
					application.initDatabase(activity.getApplicationContext());
					Cursor cursor = application.getBillingCursor();
					cursor.moveToFirst();
					billDetails = new String[]{cursor.getString(0), cursor.getString(1)};
				} catch (Exception e) {
					// On failure the activity refreshes and re-shows its current position, and the
					// empty array then also sends control into the refresh branch below, which
					// shows fragment 3.
					activity.refreshData();
					activity.showFragment(activity.currentPosition);
					billDetails = new String[0];
				}
				
				// Create view only if there are values
				if(billDetails.length < 1 || billDetails[0].equals("")) {
					((MainActivity) getActivity()).refreshData();
					((MainActivity) getActivity()).showFragment(3);
				}
				else {
					// Only reached with a non-empty amount: column 0 is the bill amount and column
					// 1 the credit, both shown with a dollar prefix.
					TextView dollarBill = (TextView) rootView.findViewById(R.id.TextView05);
					TextView dollarCredit = (TextView) rootView.findViewById(R.id.TextView07);
					TextView dollarDue = (TextView) rootView.findViewById(R.id.TextView055);
					TableRow dollarDueRow = (TableRow) rootView.findViewById(R.id.duedaterow);
					
					dollarBill.setText("$ " + billDetails[0]);
					dollarCredit.setText("$ " + billDetails[1]);
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// A missing due date becomes an empty string, which the date parser rejects,
					// so the outer catch shows it as plain text.
					String billduedate = sp.getString("billduedate", "");
					
					try {
						// A positive amount shows the due date and zero or a negative amount hides
						// the due-date row; an amount that is not a number falls to the outer
						// catch, which shows the raw due-date text.
						if(Double.parseDouble(billDetails[0]) > 0) {
							// The stored date must match dd-MMM-yy (day, month abbreviation,
							// two-digit year), with month names read in the default locale.
							DateTime nextDate1 = DateTimeFormat.forPattern("dd-MMM-yy").parseDateTime(billduedate);
							int days = 0;
							try {
							// daysBetween counts whole days from now to the due date, so a date
							// less than a full day away gives 0 and one at least a full day past
							// gives a negative count; if it throws, days stays 0 and the orange
							// case applies.
							days = Days.daysBetween(new DateTime(), nextDate1).getDays();}
							catch (Exception e) {}
							
							// More than 5 days away shows green-yellow, a negative count shows
							// red, and 0 to 5 days shows orange; for example, 3 days left picks
							// orange.
							if(days>5){
								dollarDue.setText(billduedate);
								dollarDue.setTextColor(Color.parseColor("#adff2f"));	
							}
							else if(days<0){
								dollarDue.setText(billduedate);
								dollarDue.setTextColor(Color.parseColor("#ff0000"));
							}
							else{
								dollarDue.setText(billduedate);
								dollarDue.setTextColor(Color.parseColor("#ffa500"));
							}
						}
						else {
							dollarDueRow.setVisibility(View.GONE);
						}
					}catch(Exception e) {dollarDue.setText(billduedate);}
					
					// Download bill on click
					Button btnGetBill = (Button) rootView.findViewById(R.id.btnGetBill);
					btnGetBill.setBackgroundColor(Color.parseColor("#0A5F95"));
					// Preferences are reread on every press, so account values stored after the
					// screen was built are still used.
					btnGetBill.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Get details from preferences
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							String accountNo = prefs.getString("ACCOUNTNO", "");
							String billGroupID = prefs.getString("BILLGROUPID", "");
							// The username is stored Base64-encoded and is decoded to UTF-8 text
							// only to serve as the download's description.
							byte[] data = Base64.decode(prefs.getString("username", ""), Base64.DEFAULT);
					        String username = "";
							try {
								username = new String(data, "UTF-8");
							} catch (UnsupportedEncodingException e1) {}
							    	    		
							// A missing identifier blocks the download with an info dialog, whose
							// listener takes no action beyond the default dismiss.
							if(accountNo.equalsIgnoreCase("") || billGroupID.equalsIgnoreCase(""))
							{
						    	// Info dialog box
						    	AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
						    	alertDialog.setTitle("Ooopssss...!");
						    	alertDialog.setMessage("Sorry the bill download is not available at this point of time, please try again later.");
						    	alertDialog.setButton("OK", new BillDialogClickListener(BillingFragment.this));
						    	alertDialog.show();
							}
							else
							{
					    	// Declared outside the try so the catch can dismiss it if anything
					    	// fails after it is shown.
					    	ProgressDialog progress = null;
					    	try {
					    	    progress = ProgressDialog.show(getActivity(), "" , "Processing.. Please wait", true);
					    	    	
					    	    //Bill url
					    	    String url = "https://apps.telco.example/android/v203/app/bill.php?BILLGROUPID=" + Uri.encode(billGroupID) + "&ACCOUNTNO=" + Uri.encode(accountNo);
					    					    	    	
					    	    // Both identifiers were URI-encoded into the query string above,
					    	    // so reserved characters in them cannot split parameters.
					    	    DownloadManager downloadManager;
					    	    downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
					    	    Uri uri = Uri.parse(url);
					    	    DownloadManager.Request request = new DownloadManager.Request(uri);
					    	    
					    	    // Get bill file name
					    	    Calendar cal = Calendar.getInstance();
								SimpleDateFormat month_date = new SimpleDateFormat("MMM");
					    	    String month_name = month_date.format(cal.getTime());
					    	    // The name joins a fixed prefix, the current month abbreviation in
					    	    // the default locale (such as Mar) and the four-digit year, ending
					    	    // in .pdf, so downloads in the same month share a title.
					    	    String fileName = "TelcoBill_" + month_name + "_" + String.valueOf(cal.get(Calendar.YEAR)) + ".pdf";
					    	    
					    	    request.setTitle(fileName);
					    	    request.setDescription(username);
					    	    // The notification stays after the download finishes.
					    	    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					    	    // enqueue only queues the request and returns while the system
					    	    // service does the transfer, so the dialog is dismissed right
					    	    // after and the toast says the download has started, not finished.
					    	    downloadManager.enqueue(request);
					    	    
					    	    progress.dismiss();
					    	    
								// Set toast message
					    	   	Toast toast;
								toast = Toast.makeText(getActivity(), "Download has started.", Toast.LENGTH_LONG);
					        	toast.getView().setBackgroundColor(Color.parseColor("#0A5F95"));
								TextView message = (TextView) toast.getView().findViewById(android.R.id.message);
								message.setTextColor(Color.WHITE);
								toast.show();									
					    	}
					    	catch(Exception e) {
					    	    // The progress dialog can't be cancelled by the user, so it is closed here
					    	    if (progress != null) {
					    	        progress.dismiss();
					    	    }
							    // Set toast message
				    	    	Toast toast = Toast.makeText(getActivity(), "Something went wrong, please try again later.", Toast.LENGTH_LONG);
				        		toast.getView().setBackgroundColor(Color.parseColor("#990000"));
								TextView message = (TextView) toast.getView().findViewById(android.R.id.message);
								message.setTextColor(Color.WHITE);
								toast.show();
					    	}
							}
						}
					});
				}
		    return rootView;
		}
	}
	/**
	 * Reports the activity's start to Google Analytics each time this fragment starts; onStop
	 * sends the matching stop.
	 */
	@Override
	// Analytics session hook
	public void onStart() {
	  super.onStart();
	  GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	// Analytics session hook
	public void onStop() {
	  super.onStop();
	  GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
}
