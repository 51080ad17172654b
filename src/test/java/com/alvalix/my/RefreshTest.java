/*
 * Drives the main screen's Refresh menu item against the portal run for these tests and checks
 * what the user sees and what stays in preferences. Each test signs in through the AppTest
 * helpers. It then changes stored figures, the key or lastupdate, so that only a real reload can
 * restore them. The cases cover the waiting screen, a plus sign in the username, an HTML error
 * page, a rejected key and the ten-minute rule for the Last Updated label.
 */
package com.alvalix.my;

import static com.alvalix.my.LoadingTest.assertRedToast;
import static com.alvalix.my.WidgetTest.alarms;
import static com.alvalix.my.WidgetTest.placeWidget;
import static com.alvalix.my.WidgetTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvalix.my.activity.LoginActivity;
import com.alvalix.my.activity.MainActivity;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import portal.PortalServer;
import org.robolectric.shadows.ShadowToast;

public class RefreshTest extends AppTest {

    /**
     * Clicks a drawer row by position, with no row view and the position as id. It then calls
     * waitFor once with a condition that holds at once, as these tests do after each UI step.
     */
    private static void openDrawerEntry(MainActivity main, int position) {
        main.drawerList.performItemClick(null, position, position);
        waitFor(() -> true);
    }

    @Test
    public void refreshShowsWaitingThenRedrawsWithFreshFigures() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        openDrawerEntry(main, 2);
        View frame = main.findViewById(R.id.content_frame);
        List<String> credit = texts(frame);
        assertEquals(List.of("Credit from", "100200308"), credit.subList(0, 2));
        // The database figures and lastupdate are overwritten, so the later checks pass only if
        // the refresh replaced them with the portal's answer.
        app().database.getWritableDatabase().execSQL("update creditinfo set available = '0.01', used = '0.01'");
        prefs().edit().putString("lastupdate", "stale").commit();

        // the portal holds its answer while the test holds its lock, so the waiting screen shows
        synchronized (PortalServer.class) {
            shadowOf(main).clickMenuItem(R.id.refresh);
            assertEquals("Refreshing", ShadowToast.getTextOfLatestToast());
            waitFor(() -> !texts(frame).equals(credit));
            assertEquals("Credit Info", texts(frame).get(0));
        }
        // After the lock is released the credit screen must match its first texts again, which
        // shows the 0.01 edits were replaced.
        waitFor(() -> texts(frame).equals(credit));
        assertEquals("false", prefs().getString("running", ""));
        assertNotEquals("stale", prefs().getString("lastupdate", "stale"));
        assertEquals(0, main.refreshCount);
    }

    @Test
    public void refreshKeepsTheSessionOfAUsernameWithAPlus() {
        MainActivity main = signIn("noah.king+home@isp.example", "king4040").get();
        shadowOf(main).clickMenuItem(R.id.refresh);
        // The wait also ends if status is emptied, so a lost session fails at the next assert
        // instead of stalling the wait.
        waitFor(() -> main.refreshCount == 0 || prefs().getString("status", "").isEmpty());
        assertEquals("loggedin", prefs().getString("status", ""));
        assertEquals("Refreshing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPageInsteadOfTheAccountIsANetworkError() throws Exception {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        // While the AutoCloseable is open the portal serves this page in place of the account
        // data, and the refresh must report a network error.
        try (AutoCloseable maintenance = servePage("<html><body>Down for maintenance</body></html>")) {
            shadowOf(main).clickMenuItem(R.id.refresh);
            waitFor(() -> main.refreshCount == 0);
        }
        assertRedToast(main.getString(R.string.networkerror));
        assertEquals("false", prefs().getString("running", ""));
    }

    @Test
    public void rejectedKeyDuringRefreshWipesSessionAndOpensLogin() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        int id = placeWidget();
        assertEquals(7, widget(id).size());
        // The stored key is swapped before the refresh for one the test expects the portal to
        // reject; while signed in, the widget shows seven texts.
        prefs().edit().putString("key", "0123456789abcdef").commit();

        shadowOf(main).clickMenuItem(R.id.refresh);
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertRedToast("Something went wrong. Please login again.");
        // The "-" default would reveal a missing key, so each session preference must read as an
        // empty string. The database flag, account, widget and alarms are checked for reset as
        // well.
        for (String key : new String[] {"username", "status", "key", "accounttype"}) {
            assertEquals(key, "", prefs().getString(key, "-"));
        }
        assertEquals("false", prefs().getString("database", ""));
        assertEquals(0, AccountManager.get(main).getAccountsByType("com.alvalix.my").length);
        assertEquals(List.of("Tap to sign in"), widget(id));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void lastUpdatedShownOnlyWhenDataIsOverTenMinutesOld() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        TextView label = main.findViewById(R.id.update);
        assertEquals(View.GONE, label.getVisibility());

        // Twenty minutes old is past the ten-minute threshold, so redrawing drawer entry 0 shows
        // the label with the stored text.
        String old = DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis() - 20 * 60000));
        prefs().edit().putString("lastupdate", old).commit();
        openDrawerEntry(main, 0);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("Last Updated: " + old, label.getText().toString());

        // Five minutes old is under the threshold, so redrawing hides the label again.
        String recent = DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis() - 5 * 60000));
        prefs().edit().putString("lastupdate", recent).commit();
        openDrawerEntry(main, 2);
        assertEquals(View.GONE, label.getVisibility());
    }
}
