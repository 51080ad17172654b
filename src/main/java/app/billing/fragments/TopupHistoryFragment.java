/*
 * Lists recurring top-up records from the Cursor returned by MainActivity.getTopupBreakdown,
 * adding one table row per record followed by a grey one-pixel divider. Column 1 equal to "1" is
 * shown as expired, columns 2–4 are printed as they are, and columns 5 and 6 are byte counts
 * formatted as MB or GB. An empty cursor yields a single "No records found." row instead. Like the
 * top-up screen, it marks its drawer entry, refreshes the last-updated display and reports a
 * screen view and activity start and stop to Google Analytics.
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

public class TopupHistoryFragment extends Fragment{

	@Override
	public void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		String str1;
		String str2;
		// Starts as null but is set to "Yes" or "No" for every row before it is used.
		String str5 = null;
		Cursor data = ((MainActivity) getActivity()).getTopupBreakdown();
		((MainActivity) getActivity()).selectDrawerItem("MyConnect", 7);
		((MainActivity) getActivity()).updateLastUpdated();
		
			try {
				UserDetails application = (UserDetails) getActivity().getApplication();
				// Get tracker
				Tracker tracker = application
						.getTracker(UserDetails.TrackerType.APP_TRACKER);
				// Screen-name parameter for this hit; any failure in this block is caught so the
				// table is still built.
				tracker.set("&cd", "Recurring Topup Screen");
		         //Send a screen view. 
				tracker.send(new HitBuilders.ScreenViewBuilder().build());

			} catch (Exception ex) {

			}
		final View view = inflater
				.inflate(R.layout.fragment_topupbreakdown, container, false);
		TableLayout mainLayout = (TableLayout) view.findViewById(R.id.table2);
	 
			// Zero rows produces one centred message row and no dividers.
			if (data.getCount() == 0) {
				TableRow row = new TableRow(MainActivity.instance);

				final TextView balview = new TextView(MainActivity.instance);
				balview.setText("No records found.");
				balview.setTextSize(16);
				balview.setTextColor(Color.WHITE);

				LinearLayout ll1 = new LinearLayout(MainActivity.instance);
				ll1.setPadding(0, 15, 0, 15);

				ll1.setGravity(Gravity.CENTER);
				ll1.setWeightSum(2);
				ll1.addView(balview);
				row.addView(ll1);
				row.setGravity(Gravity.CENTER);
				mainLayout.addView(row);
			}

			else {
				// The cursor is positioned on its first row, and the loop runs until isAfterLast.
				// The moveToNext at the end of the body is the only thing that advances it;
				// without it the loop would never end.
				data.moveToFirst();
				while (data.isAfterLast() == false) {
					TableRow row = new TableRow(MainActivity.instance);
					// Any value other than exactly "1", such as "0", shows as not expired.
					if (data.getString(1).toString().equals("1"))
						str5 = "Yes";
					else
						str5 = "No";
					
					// Byte counts are shown in MB below 1 GB, otherwise in GB
		    		Double value1 = (Double) Double.parseDouble(data.getString(5).toString());
		    		try{
			    		// 1024*1024*1024 is 1073741824, which still fits in an int. For example,
			    		// 536870912 bytes gives "512.00 MB", and 2147483648 bytes gives "2.00 GB".
			    		if(value1 < (1024* 1024* 1024)){
				    		value1 = value1 / (1024* 1024);
				    		// String.format uses the default locale, so the decimal separator
				    		// follows the device settings.
				    		str1 = String.format("%.2f", value1) + " MB ";
				
			    		}
					     else{
						    	 value1 = value1 / (1024* 1024* 1024); 
						    	 str1 = String.format("%.2f", value1) + " GB ";
				
					      }
		    		}
				    catch(Exception e){
		    			// Fallback text used when formatting throws.
		    			str1 = "0 MB";
		    		}
		    		
		    		 Double value2 = (Double) Double.parseDouble(data.getString(6).toString());
		    		 try{
				    		if(value2 < (1024* 1024* 1024)){
					    		value2 = value2 / (1024* 1024);
					    		str2 = String.format("%.2f", value2) + " MB ";
					
				    		}
						     else{
							    	 value2 = value2 / (1024* 1024* 1024); 
							    	 str2 = String.format("%.2f", value2) + " GB ";
					
						      }
			    		}
					    catch(Exception e){
			    			str2 = "0 MB";
			    		}
				
					final TextView balview = new TextView(MainActivity.instance);
					// The labels are padded with spaces so their values roughly line up in the
					// multi-line text.
					balview.setText("Expired:   " + str5 + "\nStart:        "
							+ data.getString(2).toString() + "\nEnd:          "
							+ data.getString(3).toString() + "\nType:        "
							+ data.getString(4).toString() + "\nGiven:       "
							+ str1 + "\nLeft:          " + str2);
					
					balview.setTextSize(14);
					balview.setTextColor(Color.WHITE);
					
			
					LinearLayout ll1 = new LinearLayout(MainActivity.instance);
					ll1.setPadding(0, 15, 0, 15);

					ll1.setGravity(Gravity.CENTER);
					ll1.setWeightSum(2);
					ll1.addView(balview);
					row.addView(ll1);

					// The divider is added to the table as its own child after the row, so each
					// record adds two children to mainLayout.
					View ruler = new View(MainActivity.instance);
					ruler.setLayoutParams(new TableRow.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 1));
					ruler.setBackgroundColor(Color.rgb(51, 51, 51));

					row.setGravity(Gravity.CENTER);
					mainLayout.addView(row);
					mainLayout.addView(ruler);

					// Advances to the next record; after the last one, isAfterLast becomes true
					// and the loop ends.
					data.moveToNext();
					}
				}
			

		return view;
	}
}
