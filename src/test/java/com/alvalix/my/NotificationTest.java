/*
 * Checks the usage option of MainActivity's options menu. On a plan with allowances it toggles the
 * notificationusage preference and posts or cancels the usage notification. On an unlimited plan
 * it shows a toast and stays off. The menu is built and prepared as the activity would do it, and
 * the notification is read back through the shadow of the notification manager.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvalix.my.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NotificationTest extends AppTest {

    @Test
    public void usageNotificationFromSettingsMenu() {
        MainActivity main = signIn("ana.garcia@isp.example", "bonus3838").get();
        MenuItem usage = optionsMenu(main).findItem(R.id.usuage);
        assertFalse(usage.isChecked());

        main.onOptionsItemSelected(usage);
        assertTrue(usage.isChecked());
        assertEquals("yes", prefs().getString("notificationusage", ""));
        // The usage notification is looked up by its fixed id; its content view is inflated to
        // read the text and the bar shown.
        Notification posted = notifications(main).getNotification(20150223);
        // 70 GB in the three allowances, 19 GB of it used
        View content = posted.contentView.apply(main, new FrameLayout(main));
        assertEquals("51.00 GB /70.00 GB ", ((TextView) content.findViewById(R.id.txtBalance)).getText().toString());
        // 51 of 70 GB left is 72.9 percent, and the bar shows 73.
        assertEquals(73, ((ProgressBar) content.findViewById(R.id.progressbalance)).getProgress());

        main.onOptionsItemSelected(usage);
        assertFalse(usage.isChecked());
        assertEquals("no", prefs().getString("notificationusage", ""));
        assertNull(notifications(main).getNotification(20150223));
    }

    @Test
    public void unlimitedPlansHaveNoUsageNotification() {
        MainActivity main = signIn("sam.taylor@isp.example", "unl114").get();
        MenuItem usage = optionsMenu(main).findItem(R.id.usuage);
        main.onOptionsItemSelected(usage);
        assertEquals("This option is not available for this plan", ShadowToast.getTextOfLatestToast());
        assertFalse(usage.isChecked());
        assertNull(notifications(main).getNotification(20150223));
    }

    /** The options menu as the activity builds and prepares it. */
    private static Menu optionsMenu(MainActivity main) {
        // PopupMenu only supplies an empty Menu; it is created and then prepared, so the checked
        // state reflects the stored preference.
        Menu menu = new PopupMenu(main, main.findViewById(R.id.content_frame)).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
