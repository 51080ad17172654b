/*
 * Shows the credit screen for drawer item 2 in the same way as the billing screen. While the
 * activity's running status is "true" it shows a bouncing waiting layout; otherwise it shows five
 * values read from the first row of the application's credit-info cursor. If that row can't be
 * read or its first column is empty, the activity is told to refresh and re-show fragment 2, and
 * the unfilled layout is returned. onStart and onStop bracket analytics reporting.
 */
package app.billing.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.alvalix.my.R;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;

public class CreditFragment extends Fragment {
	
	/**
	 * Drawer item 2 is selected before anything else, so the navigation reflects this screen even
	 * when data loading falls back.
	 */
	@SuppressLint("NewApi") 
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		((MainActivity) getActivity()).selectDrawerItem("MyConnect", 2);
		((MainActivity) getActivity()).updateLastUpdated();
		
		// Report screen view
		try{
			// Analytics failures are swallowed so they cannot stop the screen from being built.
			Tracker t = ((UserDetails) getActivity().getApplication()).getTracker(UserDetails.TrackerType.APP_TRACKER);
			t.set("&cd", "Credit Screen");
			t.send(new HitBuilders.ScreenViewBuilder().build());}
		catch (Exception e) {}
		
		String r = ((MainActivity) getActivity()).getRunningStatus();
		((MainActivity) getActivity()).hideKeyboard();
		
		// Only the exact string "true" selects the waiting layout; any other value shows the data.
		if(r.equals("true")) {
			View rootView = inflater.inflate(R.layout.waiting, container, false);
			
			TextView tv1 = (TextView) rootView.findViewById(R.id.hangoutTvOne);
			TextView tv2 = (TextView) rootView.findViewById(R.id.hangoutTvTwo);
			TextView tv3 = (TextView) rootView.findViewById(R.id.hangoutTvThree);
			
			// The text section
	        PropertyValuesHolder pvh = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
	        PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
	        ObjectAnimator hang1 = ObjectAnimator.ofPropertyValuesHolder(tv1,pvh2, pvh);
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
	        // The 100 and 200 ms delays stagger the three 300 ms bounces so the labels move in
	        // sequence.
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
		    tv.setText("Credit Info");
		    return rootView;
		}
		else {
			View rootView = inflater.inflate(R.layout.fragment_credit, container, false);
			
				// Get values from database
				MainActivity activity = (MainActivity) getActivity();
				String[] creditInfo;
				// Reading all five columns inside one try means a missing column or an empty
				// cursor sends the whole screen to the refresh path rather than showing partial
				// values.
				try {
					UserDetails application = (UserDetails) activity.getApplication();
					application.initDatabase(activity.getApplicationContext());
					Cursor cursor = application.getCreditInfoCursor();
					cursor.moveToFirst();
					creditInfo = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
							cursor.getString(4)};
				} catch (Exception e) {
					activity.refreshData();
					activity.showFragment(activity.currentPosition);
					// The empty array makes the length check below true, so refreshData and
					// showFragment(2) follow the calls already made here.
					creditInfo = new String[0];
				}
				
				// Create view only if there are values
				if(creditInfo.length < 1 || creditInfo[0].equals("")) {
					((MainActivity) getActivity()).refreshData();
					((MainActivity) getActivity()).showFragment(2);
				}
				else {
				
				// Column order matters: 0 is shown as plain text, while 1 to 4 are amounts shown
				// with a dollar prefix.
				TextView creditfrom = (TextView) rootView.findViewById(R.id.TextView05);
				TextView initialCredit = (TextView) rootView.findViewById(R.id.TextView07);
				TextView creditsOS = (TextView) rootView.findViewById(R.id.TextView09);
				TextView normBal = (TextView) rootView.findViewById(R.id.TextView11);
				TextView providerBal = (TextView) rootView.findViewById(R.id.TextView13);
				
				creditfrom.setText(creditInfo[0]);
				initialCredit.setText("$ " + creditInfo[1]);
				creditsOS.setText("$ " + creditInfo[2]);
				normBal.setText("$ " + creditInfo[3]);
				providerBal.setText("$ " + creditInfo[4]);}
		    return rootView;
		}
	}
	
	/**
	 * Each visible period is reported to Google Analytics through reportActivityStart here and the
	 * matching reportActivityStop in onStop.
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
