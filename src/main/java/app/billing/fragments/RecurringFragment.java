/*
 * Lists recurring usage records in a table, one row per record in MainActivity's recurring
 * breakdown cursor, skipping records whose type is "Bonus Usage Alert". Each row shows type, end,
 * quota and usage, with byte counts turned into MB or GB, followed by a thin divider. An empty
 * cursor gives a single "No records found." row, and the cursor is closed once the table is built.
 * Unlike the other screens, it has no waiting-layout branch.
 */
package app.billing.fragments;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.alvalix.my.R;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;

public class RecurringFragment extends Fragment {
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		// Fetched first and closed at the end of this method, so this fragment holds the cursor
		// for the length of onCreateView.
		Cursor cursor = ((MainActivity) getActivity()).getRecurringBreakdown();
		
		((MainActivity) getActivity()).selectDrawerItem("MyConnect", 6);
		((MainActivity) getActivity()).updateLastUpdated();
		
		// Report screen view
		try{
		Tracker t = ((UserDetails) getActivity().getApplication()).getTracker(UserDetails.TrackerType.APP_TRACKER);
		t.set("&cd", "Recurring Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());}
		catch (Exception e) {}
				
		View rootView = inflater.inflate(R.layout.fragment_recurring, container, false);
		TableLayout t = (TableLayout)rootView.findViewById(R.id.table1);
		
		// Show a placeholder row when there are no records
		if (cursor.getCount() == 0) {
			TableRow tr_head = new TableRow(MainActivity.instance);
			
			TextView norecords = new TextView(MainActivity.instance);
			norecords.setText("No records found.");
			norecords.setTextSize(16);
			norecords.setTextColor(Color.WHITE);
			
			LinearLayout hhh=new LinearLayout(MainActivity.instance);
			hhh.setPadding(0,15,0, 15);
			hhh.setGravity(Gravity.CENTER);
			hhh.setWeightSum(2);
			
			hhh.addView(norecords);
			tr_head.addView(hhh);
			tr_head.setGravity(Gravity.CENTER);
			t.addView(tr_head);
		}
		else {
		//extract data from the cursor
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			// The comparison ignores case, so "bonus usage alert" is skipped too; skipped records
			// still advance the cursor below.
			if(!cursor.getString(1).toString().equalsIgnoreCase("Bonus Usage Alert")){
			
			// Create a new row to be added
			TableRow tr_head = new TableRow(MainActivity.instance);
			
			String used = "0 MB";
			String quota = "0 MB";
			// Column 3 holds the quota in bytes; a value under 1073741824 (1 GB) is divided by
			// 1048576 for MB, so 524288000 gives "500.00 MB ", and larger values are divided by
			// 1073741824, so 2147483648 gives "2.00 GB ".
			Double num = Double.parseDouble(cursor.getString(3).toString());
			try{
				if( num < 1073741824){
					num = (double) (num / (1024*1024));
					quota = String.format("%.2f", num)+" MB ";
				}
				else{
					num = (double) (num /(1073741824));
					quota = String.format("%.2f", num)+" GB ";
				}
			}catch(Exception e) {}
			
			// Column 4, the usage in bytes, goes through the same MB/GB scaling; the default "0
			// MB" is kept only if formatting throws.
			num = Double.parseDouble(cursor.getString(4).toString());
			try{
				if( num < 1073741824){
					num = (double) (num / (1024*1024));
					used = String.format("%.2f", num)+" MB ";
				}
				else{
					num = (double) (num /(1073741824));
					used = String.format("%.2f", num)+" GB ";
					
				}
			}catch(Exception e) {}
			
			TextView id=new TextView(MainActivity.instance);
			// Columns 1 and 2 fill the Type and End lines; the runs of spaces roughly line up the
			// values when shown.
			id.setText("Type:           " +
					cursor.getString(1).toString() + "\n" +
					"End:             " +
					cursor.getString(2).toString() + "\n" +
					"Quota:         " +
					quota + "\n" +
					"Usage:        " +
					used);
			id.setTextSize(14);
			id.setTextColor(Color.WHITE);
			
			// Inner linear layout
			LinearLayout l1=new LinearLayout(MainActivity.instance);
			l1.setPadding(0,15,0, 15);
			l1.setGravity(Gravity.CENTER);
			l1.setWeightSum(2);
			
			l1.addView(id);
			tr_head.addView(l1);
			
			// Horizontal line
			View v=new View(MainActivity.instance);
			// A row-wide view 1 pixel high, in dark grey, separates each record row from the next.
			v.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,1));
			v.setBackgroundColor(Color.rgb(51, 51, 51));
			
			tr_head.setGravity(Gravity.CENTER);
			
			t.addView(tr_head);
			t.addView(v);
			}
			cursor.moveToNext();
		}}
		cursor.close();
		return rootView;
	}
	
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
