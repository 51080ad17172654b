/*
 * Builds the top-up screen by choosing a layout from the "accounttype" string in default shared
 * preferences, then wiring a submit button that checks the entered amount and passes it, with the
 * device's IPv4 address, to one of MainActivity's submit methods. Before choosing, onCreateView
 * marks the drawer entry, refreshes the last-updated display and sends an analytics screen view.
 * onStart and onStop report activity start and stop to Google Analytics. The click handlers use
 * the account type and the account details array captured when the view was built. The spinner
 * layout also sets the peakFlag field on each click before submitting.
 */
package app.billing.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.alvalix.my.R;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Keeps no view state in fields apart from peakFlag; everything else lives in locals captured by
 * the anonymous listeners.
 */
public class TopupFragment extends Fragment {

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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Assigned exactly once below, so it stays effectively final and the anonymous listeners
		// can capture it.
		String typpe;
		((MainActivity) getActivity()).selectDrawerItem("MyConnect", 4);
		((MainActivity) getActivity()).updateLastUpdated();

		// Any exception thrown while getting the tracker or sending the hit is caught, so the
		// layout is still built.
		try {
			UserDetails application = (UserDetails) getActivity().getApplication();
			// Get tracker
			Tracker tracker = application
					.getTracker(UserDetails.TrackerType.APP_TRACKER);
			// "&cd" is the Analytics screen-name parameter; it is set before the send so the
			// screen view carries "Topup Screen".
			tracker.set("&cd", "Topup Screen");
			// Send a screen view.
			tracker.send(new HitBuilders.ScreenViewBuilder().build());

		} catch (Exception ex) {

		}
		// Element 2 of this array is matched against the two prepay plan-name prefixes in the
		// click handlers, which capture the array when the view is built.
		String[] details = ((MainActivity) getActivity()).getAccountDetails();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(Objects.requireNonNull(getActivity()));
		// A missing key yields the empty string, which matches no named type and falls through to
		// the last, general layout.
		typpe = settings.getString("accounttype", "");
		// Exact match only, so "POSTPAY4" and the like do not land here; this layout gets no
		// listeners at all.
		if (typpe.equals("POSTPAY")) {
			final View view = inflater.inflate(R.layout.unavailable, container,
					false);
			return view;
		} else if (typpe.equals("POSTPAY4") || typpe.equals("POSTPAY5")) {

			final View view = inflater.inflate(R.layout.fragment_topup2,
					container, false);
			final TextView tv9 = (TextView) view
					.findViewById(R.id.TextView04);
			
			final TextView tv = (TextView) view.findViewById(R.id.TextView06);


			tv9.setText("Amount: $ ");
			tv.setTextColor(Color.WHITE);
			final EditText amountText = (EditText) view
					.findViewById(R.id.editText1);
			amountText.clearFocus();
			
			final String ipAddress = getLocalIpAddress();
			// Starting note; the spinner listener below replaces it whenever a selection is made.
			tv.setText("Note : If amount is not in $1 denominations, it will be rounded to the next dollar.");
			final Spinner peakSpinner = (Spinner) view
					.findViewById(R.id.spinner1222);
			
			peakSpinner
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							// Only POSTPAY5 with a selection other than "Peak" gets the $4.00
							// note; POSTPAY4 always keeps the $1 note whatever is selected.
							if (peakSpinner.getSelectedItem().toString()
									.equalsIgnoreCase("Peak")
									|| !typpe.equals("POSTPAY5")) {
								tv.setText("Note : If amount is not in $1 denominations, it will be rounded to the next dollar.");
							} else {
								tv.setText("Note: If amount is not in $4.00 interval, it will be rounded to the next $4.00.");
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}

					});
			final Button sub = (Button) view.findViewById(R.id.btnTopup);
			sub.setBackgroundColor(Color.parseColor("#0A5F95"));
			sub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// peakFlag is written before the empty check, so it holds "1" or "0" even when
					// the toast is shown instead of a submission.
					if (peakSpinner.getSelectedItem().toString()
							.equalsIgnoreCase("Peak"))
						peakFlag = "1";
					else
						peakFlag = "0";
					// Whitespace-only input counts as empty because of the trim.
					if (amountText.getText().toString().trim().length() == 0) {

						Toast toast = Toast.makeText(getActivity(),
								"Please fill in all fields", Toast.LENGTH_SHORT);
						// The toast's default view is recoloured red, and its message TextView,
						// looked up by android.R.id.message, is turned white.
						toast.getView().setBackgroundColor(
								Color.parseColor("#990000"));
						TextView text = (TextView) toast.getView().findViewById(
								android.R.id.message);
						text.setTextColor(Color.WHITE);
						toast.show();
					} else {
						// A minimum applies only to POSTPAY5 off-peak: 3.50 shows the "$4" toast,
						// while 4 or more submits. POSTPAY4, or "Peak", submits any non-empty
						// amount.
						if (typpe.equals("POSTPAY5")) {
							if (peakFlag.equals("0")) {
								if (Double.parseDouble(amountText.getText()
										.toString()) < 4.00) {
									Toast toast = Toast.makeText(getActivity(),
											"Please enter an amount more than $4",
											Toast.LENGTH_SHORT);
									toast.getView().setBackgroundColor(
											Color.parseColor("#990000"));
									TextView text = (TextView) toast.getView()
											.findViewById(android.R.id.message);
									text.setTextColor(Color.WHITE);
									toast.show();
								} else
									((MainActivity) getActivity())
											.submitDetailedRequest(amountText
													.getText().toString(),
													ipAddress, peakFlag);

							} else {
								((MainActivity) getActivity()).submitDetailedRequest(
										amountText.getText().toString(),
										ipAddress, peakFlag);
							}
						} else {
							((MainActivity) getActivity()).submitDetailedRequest(
									amountText.getText().toString(), ipAddress,
									peakFlag);
						}

					}

				}
			});

			return view;
		} else if (typpe.equals("POSTPAY8") || typpe.equals("POSTPAY9")) {

			// This layout has no spinner and no peak flag; results and errors appear in the
			// TextView16 status line rather than in toasts.
			final View view = inflater.inflate(R.layout.fragment_topup4,
					container, false);
			final TextView tv9 = (TextView) view
					.findViewById(R.id.TextView04);

			final TextView tv = (TextView) view.findViewById(R.id.TextView06);
			final TextView topupstatus = (TextView) view
					.findViewById(R.id.TextView16);

			tv9.setText("Amount: $ ");
			tv.setTextColor(Color.WHITE);

			final EditText amountText = (EditText) view
					.findViewById(R.id.editText1);
			amountText.clearFocus();
			final String ipAddress = getLocalIpAddress();

			final Button sub = (Button) view.findViewById(R.id.btnTopup);
			sub.setBackgroundColor(Color.parseColor("#0A5F95"));
			sub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (amountText.getText().toString().trim().length() == 0) {

						Toast toast = Toast.makeText(getActivity(),
								"Please fill in all fields", Toast.LENGTH_SHORT);
						toast.getView().setBackgroundColor(
								Color.parseColor("#990000"));
						TextView text = (TextView) toast.getView().findViewById(
								android.R.id.message);
						text.setTextColor(Color.WHITE);
						toast.show();
					} else {
							// Prepay plan names skip the minimum check and go to
							// submitSimpleRequest; all other plans use submitFormRequest.
							if(details[2].startsWith("Connect Prepay") || details[2].startsWith("Connect Student Prepay")){
							topupstatus.setText("");
							((MainActivity) getActivity()).submitSimpleRequest(amountText
									.getText().toString(), ipAddress);
						} else {
							// Strict comparison: 1.99 shows the $2.00 message and nothing is sent,
							// while exactly 2.00 is submitted.
							if (2.00 > Double.parseDouble(amountText.getText()
									.toString())) {
								topupstatus
										.setText("Top up amount can not be less than $2.00");
							} else {
								topupstatus.setText("");
								((MainActivity) getActivity()).submitFormRequest(
										amountText.getText().toString(),
										ipAddress);
							}
						}

					}

				}
			});

			return view;
		} 

		else if (typpe.equals("POSTPAY7")) {
			final View view = inflater.inflate(R.layout.fragment_topup3,
					container, false);

			// Reads the same default preferences, but obtains them through the static
			// MainActivity.instance rather than getActivity().
			SharedPreferences ts = PreferenceManager
					.getDefaultSharedPreferences(MainActivity.instance);

			final String topupstatus = ts.getString("topupstatus", "");
			final String topupamount = ts.getString("topupamount", "");
			final String topupgb = ts.getString("topupgb", "");

			final TextView topupresult = (TextView) view
					.findViewById(R.id.TextView16);

			// Only the stored value "1" enables the button; any other value, including a missing
			// key, shows the no-credit text and disables it.
			if (topupstatus.equals("1")) {
				topupresult.setText("Next Top Up will be " + topupgb + "GB for $"
						+ topupamount);
				final Button sub = (Button) view.findViewById(R.id.btnTopup);
				sub.setBackgroundColor(Color.parseColor("#0A5F95"));
				sub.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Unlike the other layouts, the address is looked up on each click. The
						// amount argument is the fixed string "1", since this layout has no amount
						// field.
						String ipAddress = getLocalIpAddress();
						((MainActivity) getActivity()).submitFormRequest("1",
								ipAddress);

					}
				});

			} else {
				topupresult.setText("You do not have credit to topup");
				final Button sub = (Button) view.findViewById(R.id.btnTopup);
				sub.setEnabled(false);

			}

			return view;
		} else {
			// The fallback layout serves every account type not matched above, including an empty
			// one.
			final View view = inflater.inflate(R.layout.fragment_topup,
					container, false);
			final EditText amountText = (EditText) view
					.findViewById(R.id.editText1);
			amountText.clearFocus();
			final TextView tv9 = (TextView) view
					.findViewById(R.id.TextView04);
	
			final TextView tv = (TextView) view.findViewById(R.id.TextView06);
			final TextView topupstatus = (TextView) view
					.findViewById(R.id.TextView16);

			// Prepay plans relabel the input as a voucher number, and the click handler sends its
			// text to submitSimpleRequest without a minimum check.
			if (details[2].startsWith("Connect Prepay")
					|| details[2].startsWith("Connect Student Prepay")) {
				tv9.setText("Voucher No.");
				tv.setText("                                                                                                                                       ");
			} else {
				if (typpe.equals("POSTPAY14")) {
					tv9.setText("Amount: $ ");
					tv.setText("Note: If amount is not in $10.00 interval, it will be rounded to the next $10.00.");
				} else if (typpe.equals("POSTPAY27") || typpe.equals("POSTPAY28")) {
					tv9.setText("Amount: $ ");
					tv.setText("Note: The amount should be in the denominations of $5.00, e.g: $5.00, $10.00, ...");
				} else if (typpe.equals("POSTPAY36") || typpe.equals("POSTPAY37")
						|| typpe.equals("POSTPAY38") || typpe.equals("POSTPAY39")
						|| typpe.equals("POSTPAY40") || typpe.equals("POSTPAY44")
						|| typpe.equals("POSTPAY45") || typpe.equals("POSTPAY46")) {
					tv9.setText("Amount: $ ");

					tv.setText("Note: The amount can only be $5, $10, $20, $50, and $100.");
				} else {
					// Other types get no note; the note view is only turned white.
					tv9.setText("Amount: $ ");
					tv.setTextColor(Color.WHITE);
				}
			}

			final String ipAddress = getLocalIpAddress();
			final Button sub = (Button) view.findViewById(R.id.btnTopup);
			sub.setBackgroundColor(Color.parseColor("#0A5F95"));
			sub.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (amountText.getText().toString().trim().length() == 0) {

						Toast toast = Toast.makeText(getActivity(),
								"Please fill in all fields", Toast.LENGTH_SHORT);
						toast.getView().setBackgroundColor(
								Color.parseColor("#990000"));
						TextView text = (TextView) toast.getView().findViewById(
								android.R.id.message);
						text.setTextColor(Color.WHITE);
						toast.show();
					} else {
							// The minimum checked depends on the account type: $10 for POSTPAY14,
							// $5 for POSTPAY27/28 and the POSTPAY36–46 group, and $3 otherwise. A
							// failing check sets the status text and returns before
							// submitFormRequest.
							if (details[2].startsWith("Connect Prepay") || details[2].startsWith("Connect Student Prepay")) {
							topupstatus.setText("");
							((MainActivity) getActivity()).submitSimpleRequest(amountText
									.getText().toString(), ipAddress);
						} else {
							// Minimum top up amount depends on the account type
							if (typpe.equals("POSTPAY14")) {
								if (10.00 > Double.parseDouble(amountText.getText()
										.toString())) {
									topupstatus
											.setText("Top up amount can not be less than $10.00");
									return;
								}
							} else if (typpe.equals("POSTPAY27")
									|| typpe.equals("POSTPAY28")) {
								if (5.00 > Double.parseDouble(amountText.getText()
										.toString())) {
									topupstatus
											.setText("Top up amount can not be less than $5.00");
									return;
								}
							} else if (typpe.equals("POSTPAY36")
									|| typpe.equals("POSTPAY37")
									|| typpe.equals("POSTPAY38")
									|| typpe.equals("POSTPAY39")
									|| typpe.equals("POSTPAY40")
									|| typpe.equals("POSTPAY44")
									|| typpe.equals("POSTPAY45")
									|| typpe.equals("POSTPAY46")) {
								if (5.00 > Double.parseDouble(amountText.getText()
										.toString())) {
									topupstatus
											.setText("Top up amount can not be less than $5.00");
									return;
								}

							} else {
								// The default minimum: 2.50 is rejected with the $3.00 message,
								// while 3.00 passes.
								if (3.00 > Double.parseDouble(amountText.getText()
										.toString())) {
									topupstatus
											.setText("Top up amount can not be less than $3.00");
									return;
								}
							}
							// Clears any earlier minimum-amount message once every check has
							// passed.
							topupstatus.setText("");
							((MainActivity) getActivity()).submitFormRequest(amountText
									.getText().toString(), ipAddress);
						}

					}

				}
			});

			return view;
		}
	}

	/**
	 * Starts as "1" and is overwritten on each click in the POSTAY4/POSTPAY5 layout; no other
	 * layout reads it.
	 */
	public String peakFlag = "1";

	// First non-loopback IPv4 address of the device, or null if none is found
	public final String getLocalIpAddress() {
		try {
			// Interfaces and their addresses are walked in the order the platform returns them,
			// and the first match ends both loops.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& inetAddress instanceof Inet4Address) {
						return ((Inet4Address) inetAddress).getHostAddress()
								.toString();
					}
				}
			}
		} catch (SocketException e) {
		}
		// Reached when no address matches or when listing the interfaces throws SocketException;
		// the callers pass the null on to MainActivity as the address.
		return null;
	}

}
