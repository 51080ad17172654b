/*
 * Checks LoadingActivity, which the login screen starts with the typed credentials. On success it
 * fills the local tables and preferences, refreshes placed widgets, opens MainActivity and
 * finishes. On a rejected key it wipes the session and returns to login, and on a network error it
 * offers Retry. Also checks MainActivity's first-start work, the update alarm and the one-time
 * popup, plus the red error toasts that other tests reuse.
 */
package com.alvalix.my;

import static com.alvalix.my.WidgetTest.alarms;
import static com.alvalix.my.WidgetTest.assertUpdateScheduled;
import static com.alvalix.my.WidgetTest.placeWidget;
import static com.alvalix.my.WidgetTest.row;
import static com.alvalix.my.WidgetTest.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.alvalix.my.activity.LoadingActivity;
import com.alvalix.my.activity.LoginActivity;
import com.alvalix.my.activity.MainActivity;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

public class LoadingTest extends AppTest {

    /**
     * Package-visible so other tests can check error toasts: the text of the latest toast and the
     * dark red colour of its background.
     */
    static void assertRedToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        assertEquals(Color.parseColor("#990000"), ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
    }

    @Test
    public void loadingFillsTablesPrefsAndWidgetThenOpensMain() {
        // The widget is placed before loading so the test can see loading refresh it.
        int id = placeWidget();
        Intent loadingIntent = nextStarted(typeCredentials("sam.taylor@isp.example", "unl114"));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        Intent main = nextStarted(loading);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(loading.isFinishing());

        // row joins the values of a table's row with '|', so each line pins the stored values in
        // column order.
        assertEquals("Sam Taylor|sam.taylor@isp.example|Home Unlimited|Active|sam.taylor@mail.example", row("userdetails"));
        assertEquals("100200307|150.00|150.00|0.00|0.00", row("creditinfo"));
        assertEquals("79.00|79.00", row("billing"));
        assertEquals("0|64424509440", row("recurringtotal"));
        assertEquals("0|0", row("topuptotal"));
        assertEquals("1", count("recurringbreakdown"));
        assertEquals("POSTPAY114", prefs().getString("accounttype", ""));
        assertEquals("100200307", prefs().getString("ACCOUNTNO", "-"));
        // The due date is stored as today plus ten days, in dd-MMM-yy with English month names, so
        // the expected value follows the clock.
        assertEquals(LocalDate.now().plusDays(10).format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.ENGLISH)),
                prefs().getString("billduedate", ""));
        assertEquals("true", prefs().getString("database", ""));
        // The widget's first text is the same lastupdate value the preferences hold, followed by
        // label and value pairs.
        assertEquals(List.of(prefs().getString("lastupdate", ""), "Used", "N/A", "Bill", "$ 79.00", "Remaining", "$ 150.00"), widget(id));
    }

    @Test
    public void firstStartSchedulesUpdatesOnceAndShowsWhatsNew() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        assertEquals("yes", prefs().getString("adshown203", ""));
        assertUpdateScheduled();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(popup.findViewById(R.id.imageview) != null);
        // Kept to prove that the second start below reuses this alarm instead of scheduling
        // another.
        ScheduledAlarm alarm = alarms().get(0);

        // Starting MainActivity again must neither reschedule nor show the popup a second time,
        // because adshown203 is already yes.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(alarm, alarms().get(0));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // POSTPAY114-116: the usage notification is turned off instead of the popup
        prefs().edit().clear().commit();
        signIn("sam.taylor@isp.example", "unl114");
        assertEquals("yes", prefs().getString("adshown203", ""));
        assertEquals("no", prefs().getString("notificationusage", ""));
        // Still one dialog: this account type gets no popup.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertUpdateScheduled();
    }

    @Test
    public void rejectedKeyOnLoadWipesSessionAndOpensLogin() {
        Intent loadingIntent = nextStarted(typeCredentials("kate.miller@isp.example", "kate2020"));
        // Placed after typing, so the full signed-in widget with its seven texts is there to be
        // wiped.
        int id = placeWidget();
        assertEquals(7, widget(id).size());
        // Overwrites the stored key with one the portal rejects, before loading runs.
        prefs().edit().putString("key", "0123456789abcdef").commit();

        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        Intent login = nextStarted(loading);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(loading.isFinishing());
        assertRedToast("Please login again.");
        // The session preferences become empty strings and are not removed; a missing key would
        // return the dash default.
        for (String key : new String[] {"username", "status", "key", "accounttype"}) {
            assertEquals(key, "", prefs().getString(key, "-"));
        }
        assertEquals("false", prefs().getString("database", ""));
        assertEquals(List.of("Tap to sign in"), widget(id));
    }

    @Test
    public void networkErrorsOfferRetryAndResetRunning() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        String networkError = main.getString(R.string.networkerror);
        // With the portal down every request fails; the finally block restarts it so later tests
        // find it running even if an assertion here fails.
        PortalServer.stop();
        try {
            shadowOf(main).clickMenuItem(R.id.refresh);
            waitFor(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
            assertRedToast(networkError);
            // The running flag is reset and refreshCount stays 0, so a failed refresh is not
            // counted.
            assertEquals("false", prefs().getString("running", ""));
            assertEquals(0, main.refreshCount);

            // Started without an intent, LoadingActivity fails the same way and swaps its loading
            // panel for the error text and Retry.
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
            View retry = loading.findViewById(R.id.btnRetry);
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
            assertEquals(networkError, ((TextView) loading.findViewById(R.id.msg)).getText().toString());
            assertEquals(View.GONE, loading.findViewById(R.id.loadingPanel).getVisibility());

            PortalServer.start();
            retry.performClick();
            // Retry hides itself at once as INVISIBLE, which keeps its space in the layout; the
            // reload then succeeds and opens MainActivity.
            assertEquals(View.INVISIBLE, retry.getVisibility());
            assertEquals(MainActivity.class.getName(), nextStarted(loading).getComponent().getClassName());
        } finally {
            PortalServer.start();
        }
    }
}
