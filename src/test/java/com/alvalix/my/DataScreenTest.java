/*
 * Drives the Data screen of a signed-in MainActivity and checks what it shows against rows the
 * tests write into the app's SQLite tables. Each test signs in, taps the Data row of the drawer,
 * then reads the screen's texts and the progress of its visible bars. Tapping a table row opens a
 * breakdown screen, and back returns from it. A test may edit tables through db() before a tap,
 * and the screen then reads those rows, while Reload fetches from the portal again and overwrites
 * the edit. Every tap or back is followed by a wait so the fragment change lands before anything
 * is read.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alvalix.my.activity.MainActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import portal.PortalServer;

public class DataScreenTest extends AppTest {

    /**
     * Two-digit day, three word characters for the month and a four-digit year, then a 12-hour
     * time ending in AM or PM; the breakdown texts are matched with it.
     */
    private static final String DATE = "\\d\\d/\\w{3}/\\d{4} \\d\\d:\\d\\d:\\d\\d [AP]M";

    /**
     * Drawer position 1 is the Data entry for the accounts used here; the always-true wait lets
     * the fragment change apply before the caller reads the screen.
     */
    private static MainActivity openData(String user, String password) {
        MainActivity main = signIn(user, password).get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        waitFor(() -> true);
        return main;
    }

    /**
     * All texts under the content frame in layout order, so a test can compare the whole screen as
     * one list.
     */
    private static List<String> screen(MainActivity main) {
        return texts(main.findViewById(R.id.content_frame));
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(R.id.content_frame).findViewById(id).performClick();
        waitFor(() -> true);
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        waitFor(() -> true);
    }

    /** Progress of the visible bars, once their animation threads have reached the given values. */
    private static void assertBars(MainActivity main, Integer... expected) {
        List<Integer> want = Arrays.asList(expected);
        List<Integer> seen = new ArrayList<>();
        try {
            // Polls until the bars settle on the wanted values, because animation threads set
            // their progress over time; seen is cleared each round so it holds only the latest
            // pass.
            waitFor(() -> {
                seen.clear();
                bars(main.findViewById(R.id.content_frame), seen);
                return seen.equals(want);
            });
        } catch (AssertionError e) {
            assertEquals(want, seen);
        }
    }

    private static void bars(View view, List<Integer> out) {
        // A hidden view ends the walk for its whole subtree, so a bar inside a hidden container is
        // never counted, even if the bar itself is visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ProgressBar) {
            out.add(((ProgressBar) view).getProgress());
        }
        // Depth-first in child order, so the list follows the order of the bars in the layout.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                bars(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String lastScreen() {
        // The analytics instance records every screen name sent, newest last; on an empty list
        // get(-1) throws IndexOutOfBoundsException.
        List<String> screens = GoogleAnalytics.getInstance(app()).screens;
        return screens.get(screens.size() - 1);
    }

    private static SQLiteDatabase db() {
        return app().database.getWritableDatabase();
    }

    @Test
    public void dataScreenShowsUsageReloadsAndOpensBreakdowns() {
        MainActivity main = openData("kate.miller@isp.example", "kate2020");
        List<String> shown = screen(main);
        assertEquals(Arrays.asList("Usage", "5.00 GB / 60.00 GB", "Top-up"), shown.subList(0, 3));
        assertEquals("Reload", shown.get(4));
        assertBars(main, 8, 100);

        // Makes the stored usage differ from the portal's, so figures that come back unchanged
        // after Reload prove the screen was refilled from the portal and not from this row.
        db().execSQL("update recurringtotal set usage = quota");
        // the portal holds its answer while the test holds its lock, so the waiting screen shows
        synchronized (PortalServer.class) {
            main.findViewById(R.id.btnreload).performClick();
            waitFor(() -> !screen(main).equals(shown));
            // While the portal is blocked, the content frame holds only the title and three dots.
            assertEquals(Arrays.asList("Data", "•", "•", "•"), screen(main));
        }
        // Leaving the block releases the portal, so its answer arrives and the original texts
        // return.
        waitFor(() -> screen(main).equals(shown));
        assertBars(main, 8, 100);

        // Kate's recurring breakdown has one entry, quota 60 GB with 55 GB under Usage, which is
        // 60 minus the 5 GB on the Data screen.
        click(main, R.id.tablerow1);
        List<String> recurring = screen(main);
        assertEquals(1, recurring.size());
        assertTrue(recurring.get(0), recurring.get(0).matches("Type:           Included Usage\nEnd:             " + DATE
                + "\nQuota:         60.00 GB \nUsage:        55.00 GB "));
        // Opening a breakdown keeps Data, position 1, checked in the drawer.
        assertEquals(1, ((ListView) main.findViewById(R.id.drawer_list)).getCheckedItemPosition());
        back(main);
        click(main, R.id.tablerowtopup);
        List<String> history = screen(main);
        // One text per row of the local topupbreakdown table; count returns a string, hence
        // String.valueOf.
        assertEquals(count("topupbreakdown"), String.valueOf(history.size()));
        assertTrue(history.get(0), history.get(0).matches("Expired:   No\nStart:        " + DATE + "\nEnd:          " + DATE
                + "\nType:        topup\nGiven:       2.00 GB \nLeft:          2.00 GB "));
    }

    @Test
    public void recurringSkipsBonusAndEmptyHistorySaysSo() {
        MainActivity main = openData("ana.garcia@isp.example", "bonus3838");
        assertEquals("3", count("recurringbreakdown"));
        // For this account type the recurring row is tablerow111; three stored rows give two
        // entries because the Bonus row is not listed.
        click(main, R.id.tablerow111);
        List<String> recurring = screen(main);
        assertEquals(2, recurring.size());
        assertTrue(recurring.get(0), recurring.get(0).matches("Type:           Included Usage\nEnd:             " + DATE
                + "\nQuota:         40.00 GB \nUsage:        15.00 GB "));
        assertTrue(recurring.get(1), recurring.get(1).matches("Type:           Off-Peak Usage alert\nEnd:             " + DATE
                + "\nQuota:         20.00 GB \nUsage:        3.00 GB "));
        assertEquals("Recurring Screen", lastScreen());
        back(main);
        // the portal's answer for an account without top-ups
        db().execSQL("delete from topupbreakdown");
        // The top-up breakdown reads the emptied local table, not the portal, so it shows the
        // empty-list message.
        click(main, R.id.tablerowtopup2);
        assertEquals(Arrays.asList("No records found."), screen(main));
        assertEquals("Recurring Topup Screen", lastScreen());
    }

    @Test
    public void layoutAndFiguresFollowTheAccountType() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        SQLiteDatabase db = db();
        // Recurring values are id, type, end, quota, a figure subtracted from the quota, and one
        // not shown. 10737418240 bytes is 10 GB and 3758096384 is 3.5 GB, which gives 6.50 GB
        // remaining and a bar of 65 for Included.
        db.execSQL("delete from recurringbreakdown");
        db.execSQL("insert into recurringbreakdown values (0, 'Included Usage', 'e', '10737418240', '3758096384', '80'),"
                + " (1, 'Off-Peak Usage alert', 'e', '1073741824', '536870912', '80'),"
                + " (2, 'Bonus Usage alert', 'e', '2147483648', '0', '80')");
        db.execSQL("update recurringtotal set quota = '11811160064', usage = '4294967296'");
        db.execSQL("delete from topupbreakdown");
        // Top-up values are id, expired flag, start, end, type, given and left. Off-peak gives
        // 1073741823 bytes, one short of 1 GB, so it is shown as 1024.00 MB; its 250 MB left makes
        // a bar of 24 (250/1024 = 24.4, truncated).
        db.execSQL("insert into topupbreakdown values (0, '0', 's', 'e', 'Peak', '2147483648', '1610612736'),"
                + " (1, '0', 's', 'e', 'Off-Peak', '1073741823', '262144000'),"
                + " (2, '0', 's', 'e', 'topup', '5368709120', '1073741824'),"
                + " (3, '0', 's', 'e', 'Data Pack', '1073741824', '536870912'),"
                + " (4, '1', 's', 'e', 'topup', '5368709120', '0')");
        // Totals: 4 GB off 11 GB shows 7.00 GB with a bar of 63 (7/11 = 63.6, truncated);
        // 3483369472 of 9663676416 bytes is 3.24 of 9 GB, a bar of 36.
        db.execSQL("update topuptotal set quota = '9663676416', usage = '3483369472'");
        // Each case holds an account type, its texts and its bars. POSTPAY14 splits the top-up
        // total: the unexpired topup row gives 1 of 5 GB (bar 20), the expired one is ignored, and
        // WiFi takes the rest, 3.24 - 1 = 2.24 of 9 - 5 = 4 GB (bar 56).
        Object[][] cases = {
                {"POSTPAY20", Arrays.asList("Usage", "7.00 GB / 11.00 GB", "Top-up", "3.24 GB / 9.00 GB ", "Reload"),
                        new Integer[] {63, 36}},
                {"PREPAY", Arrays.asList("Top-up", "3.24 GB / 9.00 GB ", "Reload"), new Integer[] {36}},
                {"POSTPAY5", Arrays.asList("Included remaining", "6.50 GB  / 10.00 GB ", "Off-peak remaining",
                        "512.00 MB  / 1.00 GB ", "Peak top-up", "1.50 GB  / 2.00 GB ", "Off-peak top-up",
                        "250.00 MB  / 1024.00 MB ", "Reload"), new Integer[] {65, 50, 75, 24}},
                {"POSTPAY14", Arrays.asList("Usage", "7.00 GB / 11.00 GB", "Top-up", "1.00 GB / 5.00 GB ", "WiFi",
                        "2.24 GB / 4.00 GB ", "Reload"), new Integer[] {63, 20, 56}},
                {"POSTPAY38", Arrays.asList("Included remaining", "6.50 GB  / 10.00 GB ", "Off-peak remaining",
                        "512.00 MB  / 1.00 GB ", "Top-up", "3.24 GB  / 9.00 GB ", "Reload"), new Integer[] {65, 50, 36}}};
        for (Object[] c : cases) {
            prefs().edit().putString("accounttype", (String) c[0]).commit();
            // Tapping Data again rebuilds the screen from the same tables under the new account
            // type, without going back to the portal.
            drawer.performItemClick(drawer.getChildAt(1), 1, 1);
            waitFor(() -> true);
            // The account type is the failure message, so a mismatch names its case.
            assertEquals((String) c[0], c[1], screen(main));
            assertBars(main, (Integer[]) c[2]);
        }
    }
}
