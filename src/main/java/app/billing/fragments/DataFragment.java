/*
 * Shows the data-usage screen inside MainActivity: when its view is created, it logs a screen
 * view, then returns either a waiting view or one of four usage layouts. The checks run in order.
 * If the activity reports a load or a data load in progress, it shows an animated waiting view. If
 * the third usage value is missing, it asks for a data refresh, switches to fragment 1 and returns
 * a plain waiting view. Otherwise the account type picks the layout, and each layout sums cursor
 * rows or parses the activity's usage array, fills progress bars from background threads and
 * writes "amount / amount" labels in MB or GB. The fragment keeps no fields and reads everything
 * from the hosting activity, while onStart and onStop bracket an analytics session.
 */
package app.billing.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.alvalix.my.R;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;

/**
 * Keeps no state of its own; every value comes from the hosting activity, which each call casts to
 * MainActivity, so hosting this fragment in any other activity makes those casts throw
 * ClassCastException.
 */
public class DataFragment extends Fragment {

    // analytics session start/stop
    @Override
    public void onStart() {
        // Fragment requires lifecycle overrides to call through to the superclass, so this call
        // has to stay.
        super.onStart();
        // Reports the host activity, not the fragment, to the shared GoogleAnalytics instance;
        // onStop reports the same activity, so each start and stop pair opens and closes one
        // session.
        GoogleAnalytics.getInstance(getActivity()).reportActivityStart(getActivity());
    }

    /**
     * This is the counterpart of onStart(). It calls through first, then stops the session that
     * onStart() starts.
     */
    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(getActivity()).reportActivityStop(getActivity());
    }

    /**
     * Builds and fills one view per call, deciding in a fixed order: the activity's running
     * status, then its running data status, then whether usage entry 2 is present, then the
     * account type. Each branch returns its own inflated view. Click listeners created here call
     * getActivity() when clicked rather than capturing the activity now. The lint suppression
     * covers API-level warnings for the whole method.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).selectDrawerItem("AccountHub", 1);
        ((MainActivity) getActivity()).updateLastUpdated();
        //logging
        try {
            // Get tracker.
            Tracker t2 = ((UserDetails) getActivity().getApplication()).getTracker(UserDetails.TrackerType.APP_TRACKER);
            // The "&cd" key is the Measurement Protocol screen name field; setting it on the
            // tracker applies it to this hit and to later hits from the same tracker until it is
            // set again. Any failure in this block, including a failed cast of the application, is
            // swallowed, so analytics never stops the screen from being built.
            t2.set("&cd", "Data Screen");
            // Sends one screen-view hit carrying the fields already set on the tracker.
            t2.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (Exception e) {
        }

        // Both statuses are strings, and the branches below test them against the exact text
        // "true"; anything else, such as "TRUE" or "false", counts as not running.
        String runningStatus = ((MainActivity) getActivity()).getRunningStatus();
        // The data status is consulted only when the first status is not "true", so the first one
        // wins if both are set.
        String runningDataStatus = ((MainActivity) getActivity()).getRunningDataStatus();
        ((MainActivity) getActivity()).hideKeyboard();
        //If a load is currently running, show the 'please wait' view
        if (runningStatus.equals("true")) {
            // Inflated with attachToRoot false because the fragment manager attaches the returned
            // view itself.
            View rootView = inflater.inflate(R.layout.waiting, container, false);
            TextView tvOne = (TextView) rootView.findViewById(R.id.hangoutTvOne);
            TextView tvTwo = (TextView) rootView.findViewById(R.id.hangoutTvTwo);
            TextView tvThree = (TextView) rootView.findViewById(R.id.hangoutTvThree);
            // Negative Y moves a view up, and translation values are in pixels, so each text view
            // rises 40 pixels.
            Float translationY = -40f;
            // With a single value, ofFloat animates from the view's current translation to -40, so
            // the first leg goes up from rest.
            PropertyValuesHolder pVHWaveY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY);
            // The X holder animates X translation to 0, keeping the view in its horizontal place
            // while Y moves.
            ObjectAnimator animatorOne = ObjectAnimator.ofPropertyValuesHolder(tvOne, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f), pVHWaveY);
            animatorOne.setRepeatCount(ObjectAnimator.INFINITE);
            // REVERSE with INFINITE repeats makes each 300 ms leg alternate, up then down, so one
            // full rise and fall takes 600 ms.
            animatorOne.setRepeatMode(ObjectAnimator.REVERSE);
            animatorOne.setDuration(300);
            animatorOne.start();
            // A new Y holder is built for each animator instead of sharing the first one between
            // targets.
            pVHWaveY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY);
            // Reassigning animatorOne does not stop the earlier animator: a started animator stays
            // registered with the framework's animation handler until it ends or is cancelled.
            animatorOne = ObjectAnimator.ofPropertyValuesHolder(tvTwo, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f), pVHWaveY);
            animatorOne.setRepeatCount(ObjectAnimator.INFINITE);
            animatorOne.setRepeatMode(ObjectAnimator.REVERSE);
            animatorOne.setDuration(300);
            // Start delay applies only before the first run, not between repeats, so the second
            // view stays 100 ms behind the first for as long as the animation runs.
            animatorOne.setStartDelay(100);
            animatorOne.start();
            pVHWaveY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY);
            animatorOne = ObjectAnimator.ofPropertyValuesHolder(tvThree, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f), pVHWaveY);
            animatorOne.setRepeatCount(ObjectAnimator.INFINITE);
            animatorOne.setRepeatMode(ObjectAnimator.REVERSE);
            animatorOne.setDuration(300);
            // With delays of 0, 100 and 200 ms over 300 ms legs, the three views rise one after
            // another, forming a wave across them.
            animatorOne.setStartDelay(200);
            animatorOne.start();
            TextView viewTitle = (TextView) rootView.findViewById(R.id.txttitle);
            // The title is set in code, overriding any text the waiting layout defines.
            viewTitle.setText("Data");
            // Returning here skips all usage parsing and cursor reads while a load is in progress.
            return rootView;
        } else if (runningDataStatus.equals("true")) {
            // Builds the same waiting view and wave as the branch above; a change to one branch
            // has to be copied to the other to keep the two identical.
            View rootView = inflater.inflate(R.layout.waiting, container, false);
            TextView tvOne = (TextView) rootView.findViewById(R.id.hangoutTvOne);
            TextView tvTwo = (TextView) rootView.findViewById(R.id.hangoutTvTwo);
            TextView tvThree = (TextView) rootView.findViewById(R.id.hangoutTvThree);
            Float translationY = -40f;
            PropertyValuesHolder pVHWaveY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY);
            ObjectAnimator animatorOne = ObjectAnimator.ofPropertyValuesHolder(tvOne, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f), pVHWaveY);
            animatorOne.setRepeatCount(ObjectAnimator.INFINITE);
            animatorOne.setRepeatMode(ObjectAnimator.REVERSE);
            animatorOne.setDuration(300);
            animatorOne.start();
            pVHWaveY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY);
            animatorOne = ObjectAnimator.ofPropertyValuesHolder(tvTwo, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f), pVHWaveY);
            animatorOne.setRepeatCount(ObjectAnimator.INFINITE);
            animatorOne.setRepeatMode(ObjectAnimator.REVERSE);
            animatorOne.setDuration(300);
            animatorOne.setStartDelay(100);
            animatorOne.start();
            pVHWaveY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, translationY);
            animatorOne = ObjectAnimator.ofPropertyValuesHolder(tvThree, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f), pVHWaveY);
            animatorOne.setRepeatCount(ObjectAnimator.INFINITE);
            animatorOne.setRepeatMode(ObjectAnimator.REVERSE);
            animatorOne.setDuration(300);
            animatorOne.setStartDelay(200);
            animatorOne.start();
            TextView viewTitle = (TextView) rootView.findViewById(R.id.txttitle);
            viewTitle.setText("Data");
            return rootView;
        } else {
            //Check that usage values are not empty
            Boolean showPage = true;
            // Entries are used by position across the layouts: 0 and 1 as recurring quota and
            // usage, 2 and 3 as topup quota and remaining, all as numeric text.
            String[] usageValues = ((MainActivity) getActivity()).getUsageValues();
            try {
                // The page is blocked when entry 2 is empty. The catch also blocks it when the
                // array is null, holds fewer than three entries or has a null entry 2. Only entry
                // 2 is tested; the other entries are parsed later without this guard.
                if (usageValues[2].equals("")) {
                    showPage = false;
                }
            } catch (Exception e) {
                showPage = false;
            }
            // allow user to see the page
            if (showPage != false) {
                // Account types are matched by exact, case-sensitive text. POSTPAY14, POSTPAY4 or
                // POSTPAY5, and POSTPAY38 each get their own layout. Every other type, including
                // those starting with PREPAY, falls to the last branch.
                String accountType = ((MainActivity) getActivity()).getAccountType();
                if (accountType.equals("POSTPAY14")) {

                    // Three-bar layout: recurring data left, topup used, and used for the other
                    // category-0 breakdown rows.
                    View rootView = inflater.inflate(R.layout.fragment_data3, container, false);
                    Button reloadBtn = (Button) rootView.findViewById(R.id.btnreload);
                    // The fixed background colour replaces whatever background the layout gives
                    // the button; every usage layout sets the same colour.
                    reloadBtn.setBackgroundColor(Color.parseColor("#0A5F95"));
                    // Reload asks the activity to refresh usage; the labels here are set once
                    // during onCreateView and are not updated by this fragment afterwards.
                    reloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).refreshUsage();
                        }
                    });
                    TableRow tr1 = (TableRow) rootView.findViewById(R.id.tablerow1);
                    // Tapping the first row opens fragment 6; the topup and wifi rows below both
                    // open fragment 7.
                    tr1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(6);
                        }
                    });

                    TableRow tr2 = (TableRow) rootView.findViewById(R.id.tablerowtopup);
                    tr2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(7);
                        }
                    });

                    TableRow tr3 = (TableRow) rootView.findViewById(R.id.tablerowwifi);
                    tr3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(7);
                        }
                    });

                    // TextView05 gets remaining over quota, TextView07 gets topup used over total,
                    // and TextViewWifiData gets the other rows' used over total.
                    TextView usageTv = (TextView) rootView.findViewById(R.id.TextView05);
                    TextView total = (TextView) rootView.findViewById(R.id.TextView07);
                    TextView wifidata = (TextView) rootView.findViewById(R.id.TextViewWifiData);


                    // Parsed outside any try block, so text that is not a number throws
                    // NumberFormatException out of onCreateView; entries 0 and 1 have no emptiness
                    // check before this point.
                    Double recurringQuota = Double.parseDouble(usageValues[0]);
                    Double recurringUsage = Double.parseDouble(usageValues[1]);

                    // Any exception while wiring the bar, such as a missing view id, is swallowed,
                    // and the bar keeps its layout default.
                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(6);
                            }
                        });
                        // Percent of the recurring quota still left. For a quota of 10737418240
                        // and usage of 2684354560, remaining is 8053063680, and 8053063680 /
                        // 10737418240 * 100 = 75. Double division never throws, so a zero quota
                        // does not reach the catch; with zero usage as well it gives NaN, whose
                        // intValue is 0.
                        Double progress = (recurringQuota - recurringUsage) / recurringQuota * 100;

                        try {
                            // The copy is declared final so the anonymous Runnable below can read
                            // it.
                            final Double finalProg = progress;
                            // The thread raises the bar one step at a time: for 75 it sets 0
                            // through 75, which is 76 calls 10 ms apart, so the fill takes about
                            // 0.76 s. onCreateView returns without waiting for it.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // intValue truncates toward zero, so 74.9 fills to 74.
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            // An interrupt only prints the stack trace; the loop
                                            // carries on to the next step.
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            // If creating or starting the thread throws, the catch below sets the
                            // final value at once with no animation.
                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }


                    } catch (Exception e) {
                    }

                    // Keeps this default only if the block below throws.
                    String firstUsed = "0 MB";
                    try {

                        Double firstUsedDouble = recurringQuota - recurringUsage;

                        // Amounts are treated as bytes. Below 1073741824 (2^30) the text is in MB,
                        // dividing by 1048576 (2^20); otherwise it is in GB. So 805306368 becomes
                        // "768.00 MB " and 8053063680 becomes "7.50 GB ". A negative remainder,
                        // where usage exceeds quota, also falls below the threshold and shows as
                        // negative MB.
                        if ((recurringQuota - recurringUsage) < (1073741824.00)) {
                            firstUsedDouble = firstUsedDouble / (1048576.00);
                            // String.format uses the default locale, so the decimal separator can
                            // be a comma; the trailing space separates the unit from the "/ "
                            // appended later.
                            firstUsed = String.format("%.2f", firstUsedDouble) + " MB ";
                        } else {
                            firstUsedDouble = firstUsedDouble / (1073741824.00);
                            firstUsed = String.format("%.2f", firstUsedDouble) + " GB ";
                        }
                    } catch (Exception e) {
                    }

                    // Byte sums filled from the topup breakdown; each stays 0 when no row matches
                    // it.
                    Double topupTotal = 0.00;
                    Double baseTotal = 0.00;
                    Double topupUsed = 0.00;
                    Double baseUsed = 0.00;

                    // Columns are read by position: 1 is the category, 4 the description, 5 the
                    // total and 6 the used amount, all as text parsed to double.
                    Cursor resultRB = ((MainActivity) getActivity()).getTopupBreakdown();
                    // On an empty cursor, moveToFirst fails and isAfterLast is already true, so
                    // the loop body never runs and all four sums stay 0.
                    resultRB.moveToFirst();
                    while (!resultRB.isAfterLast()) {

                        String category = resultRB.getString(1).toString();

                        // Only rows with category text "0" count; every other category is skipped.
                        if (category.equals("0")) {

                            String description = resultRB.getString(4).toString();
                            // Descriptions are trimmed and compared ignoring case, so " TopUp "
                            // counts as topup; any other category-0 description adds to the base
                            // sums.
                            if (description.trim().equalsIgnoreCase("Prepaid Topup") || description.trim().equalsIgnoreCase("topup")) {


                                // A value that cannot be parsed throws NumberFormatException here,
                                // outside any try block.
                                topupTotal = topupTotal + Double.parseDouble(resultRB.getString(5).toString());
                                topupUsed = topupUsed + Double.parseDouble(resultRB.getString(6).toString());

                            } else {


                                baseTotal = baseTotal + Double.parseDouble(resultRB.getString(5).toString());
                                baseUsed = baseUsed + Double.parseDouble(resultRB.getString(6).toString());
                            }
                        }
                        resultRB.moveToNext();
                    }
                    // Closed only after the loop, since every read needs the cursor open.
                    resultRB.close();

                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(7);
                            }
                        });
                        // Unlike the first bar, this one shows percent used: 536870912 used of
                        // 2147483648 gives 25. With no topup rows both sums are 0, and 0/0 gives
                        // NaN, so the bar fills to 0.
                        Double progress = topupUsed / topupTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar3);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(7);
                            }
                        });
                        // Percent used of the non-topup category-0 rows, computed the same way
                        // from the raw byte sums.
                        Double progress = baseUsed / baseTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }
                    // From here on the sums are overwritten with MB or GB values, so this
                    // formatting has to stay after the progress calculations, which need raw
                    // bytes.
                    String topupUsed1 = "";
                    // The int literal 1073741824 fits in an int and is widened to double for the
                    // comparison with the unboxed sum.
                    if (topupUsed < (1073741824)) {
                        topupUsed = topupUsed / 1048576;
                        topupUsed1 = String.format("%.2f", topupUsed) + " MB ";
                    } else {
                        topupUsed = topupUsed / 1073741824;
                        topupUsed1 = String.format("%.2f", topupUsed) + " GB ";
                    }
                    String topupTotal1 = "";
                    if (topupTotal < (1073741824)) {
                        topupTotal = topupTotal / 1048576;
                        topupTotal1 = String.format("%.2f", topupTotal) + " MB ";
                    } else {
                        topupTotal = topupTotal / 1073741824;
                        topupTotal1 = String.format("%.2f", topupTotal) + " GB ";
                    }

                    // The quota label always uses GB, whatever its size.
                    String baseTotal1 = "";
                    Double baseTotalActual = 0.0;
                    try {
                        // A quota of 536870912 gives 0.5, shown as "0.50 GB". The catch is reached
                        // only if unboxing fails.
                        baseTotalActual = recurringQuota / 1073741824;
                    } catch (Exception e) {
                    }

                    // baseTotal1 ends up holding the formatted base used amount, not the total.
                    if (baseUsed < (1073741824)) {
                        baseUsed = baseUsed / 1048576;
                        baseTotal1 = String.format("%.2f", baseUsed) + " MB ";
                    } else {
                        baseUsed = baseUsed / 1073741824;
                        baseTotal1 = String.format("%.2f", baseUsed) + " GB ";
                    }

                    // wifi holds the formatted base total.
                    String wifi = "";
                    if (baseTotal < (1073741824)) {
                        baseTotal = baseTotal / 1048576;
                        wifi = String.format("%.2f", baseTotal) + " MB ";
                    } else {
                        baseTotal = baseTotal / 1073741824;
                        wifi = String.format("%.2f", baseTotal) + " GB ";
                    }

                    // Formatting
                    usageTv.setText(firstUsed + "/ " + String.format("%.2f", baseTotalActual) + " GB");
                    // The topup label reads used over total, such as "512.00 MB / 2.00 GB ", while
                    // TextView05 shows remaining over quota with the quota in GB, such as "7.50 GB
                    // / 10.00 GB".
                    total.setText(topupUsed1 + "/ " + topupTotal1);
                    wifidata.setText(baseTotal1 + "/ " + wifi);
                    return rootView;
                } else if (accountType.equals("POSTPAY4") || accountType.equals("POSTPAY5")) {
                    // Four-bar layout for POSTPAY4 and POSTPAY5: included and off-peak left from
                    // the recurring breakdown, then peak and off-peak prepaid used from the topup
                    // breakdown.
                    View rootView = inflater.inflate(R.layout.fragment_data2, container, false);
                    Button reloadBtn = (Button) rootView.findViewById(R.id.btnreload);
                    reloadBtn.setBackgroundColor(Color.parseColor("#0A5F95"));
                    reloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).refreshUsage();
                        }
                    });

                    // Eight byte sums, each of which stays 0 when no cursor row matches its
                    // category.
                    Double includedTotal = 0.00;
                    Double includedUsed = 0.00;
                    Double offpeakTotal = 0.00;
                    Double offpeakUsed = 0.00;
                    Double peakTotal = 0.00;
                    Double peakUsed = 0.00;
                    Double prepeakTotal = 0.00;
                    Double prepeakUsed = 0.00;

                    // In this cursor, column 1 is the category, 3 the total and 4 the used amount.
                    // Categories must match "Included Usage" or "Off-Peak Usage alert" exactly;
                    // other rows are skipped.
                    Cursor resultRB = ((MainActivity) getActivity()).getRecurringBreakdown();
                    // An empty cursor leaves isAfterLast true, so the loop is skipped and the sums
                    // stay 0.
                    resultRB.moveToFirst();
                    while (!resultRB.isAfterLast()) {

                        String category = resultRB.getString(1).toString();

                        if (category.equals("Included Usage")) {
                            includedTotal = includedTotal + Double.parseDouble(resultRB.getString(3).toString());
                            includedUsed = includedUsed + Double.parseDouble(resultRB.getString(4).toString());
                        } else if (category.equals("Off-Peak Usage alert")) {
                            offpeakTotal = offpeakTotal + Double.parseDouble(resultRB.getString(3).toString());
                            offpeakUsed = offpeakUsed + Double.parseDouble(resultRB.getString(4).toString());
                        }
                        resultRB.moveToNext();
                    }
                    // Closed before the topup cursor is opened below, so the two cursors are never
                    // open together.
                    resultRB.close();

                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(6);
                            }
                        });
                        // Percent of included data left; by the same NaN rule, having no included
                        // rows fills the bar to 0.
                        Double progress = (includedTotal - includedUsed) / includedTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    try {

                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
                        // Both recurring bars open fragment 6; the two topup bars below open
                        // fragment 7.
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(6);
                            }
                        });
                        // Percent of off-peak data left; for example, 1073741824 used of
                        // 4294967296 gives 75.
                        Double progress = (offpeakTotal - offpeakUsed) / offpeakTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    // Uses the same columns as the POSTPAY14 branch: 1 category, 4 description, 5
                    // total, 6 used.
                    Cursor resultRB1 = ((MainActivity) getActivity()).getTopupBreakdown();
                    resultRB1.moveToFirst();
                    while (!resultRB1.isAfterLast()) {

                        String category1 = resultRB1.getString(1).toString();

                        if (category1.equals("0")) {

                            // Only the peak test trims the description; the off-peak test below
                            // needs the exact text, so surrounding spaces make a row match neither
                            // and it is skipped. Both tests are case-sensitive.
                            if (resultRB1.getString(4).toString().trim().equals("Peak Prepaid") || resultRB1.getString(4).toString().trim().equals("Peak")) {
                                peakTotal = peakTotal + Double.parseDouble(resultRB1.getString(5).toString());
                                peakUsed = peakUsed + Double.parseDouble(resultRB1.getString(6).toString());
                            } else if (resultRB1.getString(4).toString().equals("Off-Peak Prepaid") || resultRB1.getString(4).toString().equals("Off-Peak")) {
                                prepeakTotal = prepeakTotal + Double.parseDouble(resultRB1.getString(5).toString());
                                prepeakUsed = prepeakUsed + Double.parseDouble(resultRB1.getString(6).toString());
                            }
                        }

                        resultRB1.moveToNext();
                    }
                    resultRB1.close();

                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar3);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(7);
                            }
                        });
                        // The peak and off-peak prepaid bars show percent used, unlike the two
                        // recurring bars, which show percent left.
                        Double progress = peakUsed / peakTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar4);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(7);
                            }
                        });
                        // Percent of off-peak prepaid used, from the prepeak sums.
                        Double progress = prepeakUsed / prepeakTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    // TextView05 shows the included amounts, TextView45 off-peak, TextView07 peak
                    // prepaid and TextView47 off-peak prepaid.
                    TextView usageTv = (TextView) rootView.findViewById(R.id.TextView05);
                    TextView mb = (TextView) rootView.findViewById(R.id.TextView45);
                    TextView total = (TextView) rootView.findViewById(R.id.TextView07);
                    TextView gb = (TextView) rootView.findViewById(R.id.TextView47);

                    // Included remaining, formatted with the same MB/GB rule as the other labels.
                    String usageTv1 = "0 MB";
                    try {
                        Double mdouble = includedTotal - includedUsed;
                        if ((includedTotal - includedUsed) < (1073741824.00)) {
                            mdouble = mdouble / (1048576.00);
                            usageTv1 = String.format("%.2f", mdouble) + " MB ";
                        } else {
                            mdouble = mdouble / (1073741824.00);
                            usageTv1 = String.format("%.2f", mdouble) + " GB ";
                        }


                    } catch (Exception e) {
                    }

                    // Included total; overwriting includedTotal works here because its bar and
                    // remainder were already computed above.
                    String total1 = "";

                    if (includedTotal < (1073741824)) {
                        includedTotal = includedTotal / 1048576;
                        total1 = String.format("%.2f", includedTotal) + " MB ";
                    } else {
                        includedTotal = includedTotal / 1073741824;
                        total1 = String.format("%.2f", includedTotal) + " GB ";
                    }

                    // Off-peak remaining, using the unconverted off-peak sums.
                    String usageTv2 = "0 MB";
                    try {
                        Double mdouble = (offpeakTotal - offpeakUsed);

                        if ((offpeakTotal - offpeakUsed) < (1073741824.00)) {
                            mdouble = mdouble / (1048576.00);
                            usageTv2 = String.format("%.2f", mdouble) + " MB ";
                        } else {
                            mdouble = mdouble / (1073741824.00);
                            usageTv2 = String.format("%.2f", mdouble) + " GB ";
                        }

                    } catch (Exception e) {
                    }
                    // Off-peak total in MB or GB.
                    String total2 = "";
                    if (offpeakTotal < (1073741824)) {
                        offpeakTotal = offpeakTotal / 1048576;
                        total2 = String.format("%.2f", offpeakTotal) + " MB ";
                    } else {
                        offpeakTotal = offpeakTotal / 1073741824;
                        total2 = String.format("%.2f", offpeakTotal) + " GB ";
                    }

                    // offpeak holds the formatted peak used amount, and offpeakTotal2 below holds
                    // the peak total.
                    String offpeak = "";

                    if (peakUsed < (1073741824)) {
                        peakUsed = peakUsed / 1048576;
                        offpeak = String.format("%.2f", peakUsed) + " MB ";
                    } else {
                        peakUsed = peakUsed / 1073741824;
                        offpeak = String.format("%.2f", peakUsed) + " GB ";
                    }

                    String offpeakTotal2 = "";

                    if (peakTotal < (1073741824)) {
                        peakTotal = peakTotal / 1048576;
                        offpeakTotal2 = String.format("%.2f", peakTotal) + " MB ";
                    } else {
                        peakTotal = peakTotal / 1073741824;
                        offpeakTotal2 = String.format("%.2f", peakTotal) + " GB ";
                    }

                    // bonus and bonusTotal hold the off-peak prepaid used and total amounts, taken
                    // from the prepeak sums.
                    String bonus = "";

                    if (prepeakUsed < (1073741824)) {
                        prepeakUsed = prepeakUsed / 1048576;
                        bonus = String.format("%.2f", prepeakUsed) + " MB ";
                    } else {
                        prepeakUsed = prepeakUsed / 1073741824;
                        bonus = String.format("%.2f", prepeakUsed) + " GB ";
                    }

                    String bonusTotal = "";

                    if (prepeakTotal < (1073741824)) {
                        prepeakTotal = prepeakTotal / 1048576;
                        bonusTotal = String.format("%.2f", prepeakTotal) + " MB ";
                    } else {
                        prepeakTotal = prepeakTotal / 1073741824;
                        bonusTotal = String.format("%.2f", prepeakTotal) + " GB ";
                    }

                    // This layout joins with " / ". With each part's trailing space, a label reads
                    // like "1.50 GB  / 10.00 GB ", with two spaces before the slash; the other
                    // layouts join with "/ ".
                    usageTv.setText(usageTv1 + " / " + total1);
                    mb.setText(usageTv2 + " / " + total2);
                    total.setText(offpeak + " / " + offpeakTotal2);
                    gb.setText(bonus + " / " + bonusTotal);

                    // Rows 1 and 111 open fragment 6, matching the recurring bars; the two topup
                    // rows open fragment 7.
                    TableRow tr1 = (TableRow) rootView.findViewById(R.id.tablerow1);
                    tr1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(6);
                        }
                    });

                    TableRow tr4 = (TableRow) rootView.findViewById(R.id.tablerow111);
                    tr4.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(6);
                        }
                    });

                    TableRow tr2 = (TableRow) rootView.findViewById(R.id.tablerowtopup);
                    tr2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(7);
                        }
                    });

                    TableRow tr3 = (TableRow) rootView.findViewById(R.id.tablerowtopup2);
                    tr3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(7);
                        }
                    });
                    return rootView;

                } else if (accountType.equals("POSTPAY38")) {
                    // Three-bar layout for POSTPAY38: included and off-peak left from the
                    // recurring breakdown, and topup left from usage entries 2 and 3.
                    View rootView = inflater.inflate(R.layout.fragment_data4, container, false);
                    TextView firstTv = (TextView) rootView.findViewById(R.id.TextView07);
                    ProgressBar progressBar3 = (ProgressBar) rootView.findViewById(R.id.progressBar3);
                    // GONE removes the third bar, TextView07 and TextView06 from the layout, so
                    // they take no space.
                    progressBar3.setVisibility(View.GONE);
                    firstTv.setVisibility(View.GONE);
                    View secondView = rootView.findViewById(R.id.TextView06);
                    secondView.setVisibility(View.GONE);
                    Button reloadBtn = (Button) rootView.findViewById(R.id.btnreload);
                    reloadBtn.setBackgroundColor(Color.parseColor("#0A5F95"));
                    reloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).refreshUsage();
                        }
                    });

                    Double includedTotal = 0.00;
                    Double includedUsed = 0.00;
                    Double offpeakTotal = 0.00;
                    Double offpeakUsed = 0.00;
                    Double peakTotal = 0.00;
                    Double peakUsed = 0.00;

                    // Same columns as above; here a third category, "Bonus Usage alert", is also
                    // summed into the peak pair.
                    Cursor resultRB = ((MainActivity) getActivity()).getRecurringBreakdown();
                    resultRB.moveToFirst();
                    while (!resultRB.isAfterLast()) {

                        String category = resultRB.getString(1).toString();

                        if (category.equals("Included Usage")) {
                            includedTotal = includedTotal + Double.parseDouble(resultRB.getString(3).toString());
                            includedUsed = includedUsed + Double.parseDouble(resultRB.getString(4).toString());
                        } else if (category.equals("Off-Peak Usage alert")) {
                            offpeakTotal = offpeakTotal + Double.parseDouble(resultRB.getString(3).toString());
                            offpeakUsed = offpeakUsed + Double.parseDouble(resultRB.getString(4).toString());
                        } else if (category.equals("Bonus Usage alert")) {
                            peakTotal = peakTotal + Double.parseDouble(resultRB.getString(3).toString());
                            peakUsed = peakUsed + Double.parseDouble(resultRB.getString(4).toString());
                        }
                        resultRB.moveToNext();
                    }
                    resultRB.close();


                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(6);
                            }
                        });
                        // Percent of included data left; a zero total with zero usage gives NaN
                        // and an empty bar.
                        Double progress = (includedTotal - includedUsed) / includedTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    try {

                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(6);
                            }
                        });
                        // Percent of off-peak data left, from the raw byte sums.
                        Double progress = (offpeakTotal - offpeakUsed) / offpeakTotal * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    // Entry 2 was already checked for empty text. Entry 3 is parsed without that
                    // check and throws out of onCreateView if it is not a number.
                    Double topupQuota = Double.parseDouble(usageValues[2]);
                    Double topupRemaining = Double.parseDouble(usageValues[3]);

                    try {
                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar4);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(7);
                            }
                        });
                        // Percent of topup left: 1073741824 remaining of 4294967296 gives 25.
                        Double progress = topupRemaining / topupQuota * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    // TextView07 is not filled here because it was hidden above.
                    TextView usageView = (TextView) rootView.findViewById(R.id.TextView05);
                    TextView mb = (TextView) rootView.findViewById(R.id.TextView45);
                    TextView gb = (TextView) rootView.findViewById(R.id.TextView47);

                    // Formatting

                    String usageTv = "0 MB";
                    // Included remaining and total come first, then off-peak remaining and total,
                    // each formatted with the MB/GB rule.
                    try {

                        Double firstUsedDouble = includedTotal - includedUsed;

                        if ((includedTotal - includedUsed) < (1073741824.00)) {
                            firstUsedDouble = firstUsedDouble / (1048576.00);
                            usageTv = String.format("%.2f", firstUsedDouble) + " MB ";
                        } else {
                            firstUsedDouble = firstUsedDouble / (1073741824.00);
                            usageTv = String.format("%.2f", firstUsedDouble) + " GB ";
                        }
                    } catch (Exception e) {
                    }
                    String first = "";
                    if (includedTotal < (1073741824)) {
                        includedTotal = includedTotal / 1048576;
                        first = String.format("%.2f", includedTotal) + " MB ";
                    } else {
                        includedTotal = includedTotal / 1073741824;
                        first = String.format("%.2f", includedTotal) + " GB ";
                    }

                    String second = "0 MB";
                    try {

                        Double firstUsedDouble = offpeakTotal - offpeakUsed;

                        if ((offpeakTotal - offpeakUsed) < (1073741824.00)) {
                            firstUsedDouble = firstUsedDouble / (1048576.00);
                            second = String.format("%.2f", firstUsedDouble) + " MB ";
                        } else {
                            firstUsedDouble = firstUsedDouble / (1073741824.00);
                            second = String.format("%.2f", firstUsedDouble) + " GB ";
                        }
                    } catch (Exception e) {
                    }

                    String second1 = "";
                    if (offpeakTotal < (1073741824)) {
                        offpeakTotal = offpeakTotal / 1048576;
                        second1 = String.format("%.2f", offpeakTotal) + " MB ";
                    } else {
                        offpeakTotal = offpeakTotal / 1073741824;
                        second1 = String.format("%.2f", offpeakTotal) + " GB ";
                    }

                    // pk holds the topup quota and pk1 the topup remaining.
                    String pk = "";
                    if (topupQuota < (1073741824)) {
                        topupQuota = topupQuota / 1048576;
                        pk = String.format("%.2f", topupQuota) + " MB ";
                    } else {
                        topupQuota = topupQuota / 1073741824;
                        pk = String.format("%.2f", topupQuota) + " GB ";
                    }

                    String pk1 = "";
                    if (topupRemaining < (1073741824)) {
                        topupRemaining = topupRemaining / 1048576;
                        pk1 = String.format("%.2f", topupRemaining) + " MB ";
                    } else {
                        topupRemaining = topupRemaining / 1073741824;
                        pk1 = String.format("%.2f", topupRemaining) + " GB ";
                    }


                    // Formatting


                    usageView.setText(usageTv + " / " + first);
                    mb.setText(second + " / " + second1);
                    // Remaining is shown first, for example "1.00 GB  / 4.00 GB ".
                    gb.setText(pk1 + " / " + pk);


                    TableRow tr1 = (TableRow) rootView.findViewById(R.id.tablerow1);
                    tr1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(6);
                        }
                    });

                    TableRow tr4 = (TableRow) rootView.findViewById(R.id.tablerow111);
                    tr4.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(6);
                        }
                    });

                    // Only tablerowtopup2 gets a fragment 7 listener here; rows 1 and 111 above
                    // open fragment 6.
                    TableRow tr2 = (TableRow) rootView.findViewById(R.id.tablerowtopup2);
                    tr2.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(7);
                        }
                    });


                    return rootView;
                } else {
                    // Default two-bar layout for every other account type: recurring data left
                    // from entries 0 and 1, and topup left from entries 2 and 3.
                    View rootView = inflater.inflate(R.layout.fragment_data, container, false);
                    Button reloadBtn = (Button) rootView.findViewById(R.id.btnreload);
                    reloadBtn.setBackgroundColor(Color.parseColor("#0A5F95"));
                    reloadBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).refreshUsage();
                        }
                    });

                    // Row 1 opens fragment 6 and the topup row opens fragment 7; row 1 is hidden
                    // at the end for PREPAY accounts.
                    TableRow tr1 = (TableRow) rootView.findViewById(R.id.tablerow1);
                    tr1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(6);
                        }
                    });

                    TableRow tr2 = (TableRow) rootView.findViewById(R.id.tablerowtopup);
                    tr2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) getActivity()).showFragment(7);
                        }
                    });

                    TextView usageTv = (TextView) rootView.findViewById(R.id.TextView05);
                    TextView total = (TextView) rootView.findViewById(R.id.TextView07);

                    // Parsed without a try, so non-numeric text in entry 0 or 1 throws out of
                    // onCreateView.
                    Double recurringQuota = Double.parseDouble(usageValues[0]);
                    Double recurringUsage = Double.parseDouble(usageValues[1]);

                    // Declared outside the try so the PREPAY check at the end can hide it.
                    final ProgressBar progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);
                    try {
                        progressBar1.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(6);
                            }
                        });
                        // Percent of the recurring quota left; for example, 3221225472 used of
                        // 10737418240 gives 70.
                        Double progress = (recurringQuota - recurringUsage) / recurringQuota * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar1.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar1.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    String firstUsed = "0 MB";
                    try {
                        Double firstUsedDouble = recurringQuota - recurringUsage;

                        if ((recurringQuota - recurringUsage) < (1073741824.00)) {
                            firstUsedDouble = firstUsedDouble / (1048576.00);
                            firstUsed = String.format("%.2f", firstUsedDouble) + " MB ";
                        } else {
                            firstUsedDouble = firstUsedDouble / (1073741824.00);
                            firstUsed = String.format("%.2f", firstUsedDouble) + " GB ";
                        }
                    } catch (Exception e) {
                    }

                    // Entry 3 is parsed here without the emptiness check that guarded entry 2.
                    Double topupQuota = Double.parseDouble(usageValues[2]);
                    Double topupRemaining = Double.parseDouble(usageValues[3]);

                    try {

                        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
                        progressBar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ((MainActivity) getActivity()).showFragment(7);
                            }
                        });
                        // Percent of topup left, the same measure as the POSTPAY38 topup bar.
                        Double progress = topupRemaining / topupQuota * 100;

                        try {
                            final Double finalProg = progress;
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int i = 0; i <= finalProg.intValue(); i++) {
                                        progressBar.setProgress(i);
                                        try {
                                            Thread.sleep(10L);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

                            thread.start();
                        } catch (Exception e) {
                            progressBar.setProgress(progress.intValue());
                        }
                    } catch (Exception e) {
                    }

                    // offpeakTotal1 holds the formatted topup quota and offpeak1 the topup
                    // remaining.
                    String offpeakTotal1 = "";
                    if (topupQuota < (1073741824)) {
                        // This re-parses entry 2 instead of reusing topupQuota. Since topupQuota
                        // has not been changed yet, the result matches dividing the parsed value.
                        topupQuota = Double.parseDouble(usageValues[2]) / 1048576;
                        offpeakTotal1 = String.format("%.2f", topupQuota) + " MB ";
                    } else {
                        topupQuota = Double.parseDouble(usageValues[2]) / 1073741824;
                        offpeakTotal1 = String.format("%.2f", topupQuota) + " GB ";
                    }
                    String offpeak1 = "";
                    if (topupRemaining < (1073741824)) {
                        topupRemaining = Double.parseDouble(usageValues[3]) / 1048576;
                        offpeak1 = String.format("%.2f", topupRemaining) + " MB ";
                    } else {
                        topupRemaining = Double.parseDouble(usageValues[3]) / 1073741824;
                        offpeak1 = String.format("%.2f", topupRemaining) + " GB ";
                    }
                    // Always in GB, so a quota of 5368709120 shows as "5.00 GB".
                    Double recurringQuotaGb = 0.0;
                    try {
                        recurringQuotaGb = recurringQuota / 1073741824;

                    } catch (Exception e) {
                    }
                    // Formatting

                    usageTv.setText(firstUsed + "/ " + String.format("%.2f", recurringQuotaGb) + " GB");
                    // The topup label reads remaining over quota, for example "750.00 MB / 2.00 GB
                    // ".
                    total.setText(offpeak1 + "/ " + offpeakTotal1);

                    try {
                        // The prefix test is case-sensitive. Hiding happens after the bar's thread
                        // has started, so that thread may still be filling the hidden bar.
                        if (accountType.startsWith("PREPAY")) {
                            //gone
                            tr1.setVisibility(View.GONE);
                            progressBar1.setVisibility(View.GONE);

                        }
                    } catch (Exception e) {
                    }

                    return rootView;
                }
            } else {
                //Access to this page is blocked - usage values haven't loaded yet
                ((MainActivity) getActivity()).refreshData();
                ((MainActivity) getActivity()).showFragment(1);
                // Unlike the running branches, this waiting view gets no animation and no title
                // text.
                View rootView = inflater.inflate(R.layout.waiting, container, false);
                return rootView;
            }

        }
    }
}
