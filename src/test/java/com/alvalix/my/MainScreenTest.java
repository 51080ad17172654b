/*
 * Checks MainActivity's navigation drawer: which entries each account type gets, which screen
 * opens first, which row is checked, and the screen names reported to analytics. Tests read the
 * drawer adapter, tap rows, wait for the fragment to show, then read the content frame. Back walks
 * the fragment back stack and moves the checked row with it. Lifecycle broadcasts to the widget
 * provider are tracked the same way.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.util.WidgetProvider;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTest {

    private static List<String> screens() {
        // Screen names recorded by the analytics instance, oldest first; tests clear the list to
        // check only what follows.
        return GoogleAnalytics.getInstance(app()).screens;
    }

    private static String lastScreen() {
        return screens().get(screens().size() - 1);
    }

    private static MainActivity signInAfresh(String user, String password) {
        // Preferences are cleared first so nothing from the previous account, such as its account
        // type, shapes the next drawer.
        prefs().edit().clear().commit();
        return signIn(user, password).get();
    }

    private static List<String> entries(ListView drawer) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is a map whose options key holds the row's label.
            out.add(((Map<?, ?>) adapter.getItem(i)).get("options").toString());
        }
        return out;
    }

    /** Taps a drawer entry and lets the fragment manager show the screen. */
    private static void tap(ListView drawer, int position) {
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        waitFor(() -> true);
    }

    private static List<String> screen(MainActivity main) {
        return texts(main.findViewById(R.id.content_frame));
    }

    @Test
    public void drawerOpensEachScreenAndBackReturns() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        ListView drawer = main.findViewById(R.id.drawer_list);
        assertEquals(Arrays.asList("Details", "Data", "Credit", "Billing", "Topup", "Logout"), entries(drawer));
        // Kate's account opens on Topup, row 4.
        assertEquals("Topup Screen", lastScreen());
        assertEquals("Top up", screen(main).get(3));
        assertEquals(4, drawer.getCheckedItemPosition());
        assertEquals("MyConnect", main.getActionBar().getTitle());
        // Cleared so the list below holds only the screen names from the taps.
        screens().clear();

        tap(drawer, 0);
        assertEquals(Arrays.asList("Name", "Kate Miller", "Email", "kate.miller@isp.example", "Phone 1",
                "Home Standard 60GB", "Phone 2", "Active", "Phone 3", "kate.miller@mail.example"), screen(main));
        tap(drawer, 1);
        assertEquals("5.00 GB / 60.00 GB", screen(main).get(1));
        tap(drawer, 2);
        assertEquals("100200308", screen(main).get(1));
        tap(drawer, 3);
        assertEquals("$ 49.95", screen(main).get(1));
        assertEquals(3, drawer.getCheckedItemPosition());
        assertEquals(Arrays.asList("Details Screen", "Data Screen", "Credit Screen", "Billing Screen"), screens());

        // Back from Billing returns to Credit and then to Data, moving the checked row each time,
        // and each returning screen is reported again.
        main.onBackPressed();
        waitFor(() -> true);
        assertEquals("100200308", screen(main).get(1));
        assertEquals(2, drawer.getCheckedItemPosition());
        main.onBackPressed();
        waitFor(() -> true);
        assertEquals("5.00 GB / 60.00 GB", screen(main).get(1));
        assertEquals(1, drawer.getCheckedItemPosition());
        assertEquals("Data Screen", lastScreen());
    }

    /** Tapping each drawer row, last first, opens its screen and ticks that row. */
    private static void assertRowsOpen(ListView drawer, String... screens) {
        // Each tap must both report that row's screen name and leave that row checked.
        for (int row = screens.length - 1; row >= 0; row--) {
            tap(drawer, row);
            assertEquals(screens[row], lastScreen());
            assertEquals(row, drawer.getCheckedItemPosition());
        }
    }

    @Test
    public void drawerEntriesAndPositionsPerAccountType() {
        // A prepaid account has no Credit or Billing, so Topup moves to row 2 and Logout to row 3.
        MainActivity main = signInAfresh("mary.oneil@isp.example", "prepay123");
        ListView drawer = main.findViewById(R.id.drawer_list);
        assertEquals(Arrays.asList("Details", "Data", "Topup", "Logout"), entries(drawer));
        assertEquals("Topup Screen", lastScreen());
        assertEquals(2, drawer.getCheckedItemPosition());
        assertRowsOpen(drawer, "Details Screen", "Data Screen", "Topup Screen");
        // Tapping Logout only asks for confirmation.
        tap(drawer, 3);
        assertEquals("Are you sure you want to logout?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // This plan lists no Data or Topup and opens on Details.
        main = signInAfresh("sam.taylor@isp.example", "unl114");
        drawer = main.findViewById(R.id.drawer_list);
        assertEquals(Arrays.asList("Details", "Credit", "Billing", "Logout"), entries(drawer));
        assertEquals("Details Screen", lastScreen());
        assertEquals(0, drawer.getCheckedItemPosition());
        assertRowsOpen(drawer, "Details Screen", "Credit Screen", "Billing Screen");
    }

    @Test
    public void widgetEventsAreTracked() {
        screens().clear();
        // Each widget broadcast sends one screen name, in order; the deleted broadcast carries a
        // widget id.
        WidgetProvider provider = new WidgetProvider();
        provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        provider.onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertEquals(Arrays.asList("Widget Enabled", "Widget Deleted", "Widget Disabled"), screens());
    }
}
