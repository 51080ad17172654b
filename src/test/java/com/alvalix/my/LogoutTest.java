/*
 * Checks logging out of MainActivity from the menu or the drawer, always through the confirm
 * dialog. A successful logout clears the session preferences, the stored account, the update
 * alarm, the push registration and placed widgets, then opens LoginActivity. Without the portal
 * nothing changes. Also checks the About dialog title.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.alvalix.my.activity.LoginActivity;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.util.WidgetProvider;

import app.account.load.PushRegistrar;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

public class LogoutTest extends AppTest {

    @Test
    public void logoutFromMenuWipesTheSession() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        // A widget, a push registration and one alarm are set up first, so each can be seen undone
        // after logout.
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.time_widget_layout);
        PushRegistrar.register(main);
        AlarmManager alarms = main.getSystemService(AlarmManager.class);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        shadowOf(main).clickMenuItem(R.id.logout);
        confirm();
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", prefs().getString("status", null));
        assertEquals("", prefs().getString("key", null));
        assertEquals("", prefs().getString("username", null));
        assertEquals(0, AccountManager.get(main).getAccountsByType("com.alvalix.my").length);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        // send returns false once the registration made above is gone, so no push reaches the app.
        assertFalse(FirebaseMessaging.getInstance().send("global", Map.of("title", "a", "body", "b")));
        assertEquals(Arrays.asList("Tap to sign in"), texts(widgets.getViewFor(widget)));
    }

    @Test
    public void logoutFromDrawerWithoutNetworkStays() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        PortalServer.stop();
        try {
            // Position 5 is Logout in this account's six-entry drawer.
            shadowOf(main.drawerList).performItemClick(5);
            confirm();
            waitFor(() -> "Something went wrong, please try again later".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            PortalServer.start();
        }
        // The failed logout starts nothing and keeps the session, with status still loggedin.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertEquals("loggedin", prefs().getString("status", null));
    }

    @Test
    public void aboutShowsTheVersion() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        shadowOf(main).clickMenuItem(R.id.about);
        assertEquals("Version 2.1.3 \n\u00A9 Nimbus 2021",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Answers Yes to "Are you sure you want to logout?". */
    private static void confirm() {
        // The message is checked before Yes is pressed, so a different dialog fails the test
        // instead of being accepted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
