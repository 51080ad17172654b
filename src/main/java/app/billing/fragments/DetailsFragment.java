/*
 * Shows the user details screen for drawer item 0. While the activity's running status is "true"
 * it shows a bouncing waiting layout; otherwise it shows a name, an email and three phone fields
 * from MainActivity's account details array. The name is lower-cased and then given a capital at
 * the start of each word before display. An empty array or an empty email (index 1) makes the
 * activity refresh and re-show fragment 0 instead.
 */
package app.billing.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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

public class DetailsFragment extends Fragment {
	
	@SuppressLint("NewApi") 
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		((MainActivity) getActivity()).selectDrawerItem("MyConnect", 0);
		((MainActivity) getActivity()).updateLastUpdated();
		
		// Report screen view
		try{
			Tracker t = ((UserDetails) getActivity().getApplication()).getTracker(UserDetails.TrackerType.APP_TRACKER);
			t.set("&cd", "Details Screen");
			t.send(new HitBuilders.ScreenViewBuilder().build());}
		catch (Exception e) {}
		
		String r = ((MainActivity) getActivity()).getRunningStatus();
		((MainActivity) getActivity()).hideKeyboard();
		
		// Only the literal "true" shows the waiting layout; the data branch is chosen for any
		// other status.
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
		    tv.setText("User Details");
		    return rootView;
		}
		else {
			// The details layout is returned even when the refresh path runs, leaving its fields
			// as inflated.
			View rootView = inflater.inflate(R.layout.fragment_details, container, false);
		
			// Get account details
			String[] accountDetails = ((MainActivity) getActivity()).getAccountDetails();
			
			// Create view only if there are values
			if(accountDetails.length < 1 || accountDetails[1].equals("")) {
				((MainActivity) getActivity()).refreshData();
				((MainActivity) getActivity()).showFragment(0);
			}
			else {
				TextView name = (TextView) rootView.findViewById(R.id.TextView05);
				TextView email = (TextView) rootView.findViewById(R.id.TextView07);
				TextView phone1 = (TextView) rootView.findViewById(R.id.TextView09);
				TextView phone2 = (TextView) rootView.findViewById(R.id.TextView11);
				TextView phone3 = (TextView) rootView.findViewById(R.id.TextView13);
				
				// Capitalise the first letter of each word
				String s = accountDetails[0].toLowerCase();
		        char[] a=s.toCharArray();
		        // If the loop throws, the name falls back to plain lower case.
		        try{
			        // p is true when the next letter starts a word; it begins true so the first
			        // letter is capitalised.
			        boolean p = true;
			        for(int n=0;n<a.length;n++){
			                 if(Character.isLetter(a[n])){
			                     if(p){
			                         a[n]=Character.toUpperCase(a[n]);
			                       p = false;
			                     }
			                 }else{
			                     // Whitespace starts a new word, but marks such as - or ' clear p,
			                     // which is why "de-la" keeps a lower-case l.
			                     p = Character.isWhitespace(a[n]);
			                 }
			        }}catch(Exception e) { a = s.toCharArray();}
				
				name.setText(new String(a));
				email.setText(accountDetails[1]);
				phone1.setText(accountDetails[2]);
				phone2.setText(accountDetails[3]);
				phone3.setText(accountDetails[4]);
			}
		    return rootView;
		} 	
	}
	
	/**
	 * Paired with onStop so Google Analytics sees when this screen becomes visible and when it
	 * stops being visible.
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
