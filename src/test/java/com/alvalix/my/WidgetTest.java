/*
 * Covers the home screen widget and the background update service, and shares helpers with the
 * other tests: placing a widget, reading its texts, listing alarms, checking the update schedule
 * and dumping a table. The first test follows one widget through sign-in, redraw, deletion and
 * disabling. The second runs ServiceUpdate with no main screen and checks the database, widget and
 * usage notification, then a failed run with the portal stopped.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.database.Cursor;
import android.widget.TextView;

import com.alvalix.my.activity.LoadingActivity;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.service.ServiceUpdate;
import com.alvalix.my.util.WidgetProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import portal.PortalServer;

public class WidgetTest extends AppTest {

    static int placeWidget() {
        // Places one WidgetProvider widget with the time widget layout and returns its id, which
        // widget() reads back as texts.
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.time_widget_layout);
    }

    static List<String> widget(int id) {
        return texts(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id));
    }

    static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    static JobScheduler jobs() {
        return (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The update alarm: every 10 minutes, starting ServiceUpdate under request code 147369. */
    static void assertUpdateScheduled() {
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(600000, alarm.interval);
        // The alarm's request code equals the pending job's id, and that job accepts any network.
        assertEquals(147369, shadowOf(alarm.operation).getRequestCode());
        assertEquals(ServiceUpdate.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        JobInfo job = jobs().getPendingJob(147369);
        assertEquals(ServiceUpdate.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    /** Signs in through LoginActivity and LoadingActivity only, so no MainActivity is created. */
    static void signInWithoutMain(String user, String password) {
        // Read from the inside out: the typed credentials start LoadingActivity, which is then
        // built from that intent. Its own next start is only taken from the queue, not built.
        nextStarted(Robolectric.buildActivity(LoadingActivity.class, nextStarted(typeCredentials(user, password))).setup().get());
    }

    static String row(String table) {
        // The table name is joined into the SQL, so callers pass fixed names. Cells are joined by
        // "|" and rows by newlines, and a NULL cell shows as null.
        Cursor c = app().database.getReadableDatabase().rawQuery("select * from " + table, null);
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            List<String> cells = new ArrayList<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                cells.add(c.getString(i));
            }
            rows.add(String.join("|", cells));
        }
        c.close();
        return String.join("\n", rows);
    }

    @Test
    public void widgetShowsAccountWhenSignedInAndLoginLayoutOtherwise() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        int id = placeWidget();
        // Placed before sign-in, the widget shows the sign-in layout and the widget flag is yes,
        // but no update alarm exists yet.
        assertEquals(List.of("Tap to sign in"), widget(id));
        assertEquals("yes", prefs().getString("widget", ""));
        assertTrue(alarms().isEmpty());

        signInWithoutMain("kate.miller@isp.example", "kate2020");
        List<String> loaded = widget(id);
        // The figure after the Used label has two decimals and " GB "; index 4 is the bill and
        // index 0 the last update time.
        assertTrue(loaded.get(2), loaded.get(2).matches("\\d+\\.\\d\\d GB "));
        assertEquals("$ 49.95", loaded.get(4));
        WidgetProvider provider = (WidgetProvider) shadowOf(manager).getAppWidgetProviderFor(id);

        prefs().edit().putString("lastupdate", "Jan 2, 2020 3:04:05 PM").commit();
        // onUpdate redraws from the stored lastupdate, so only index 0 changes; by now the update
        // alarm and job are set.
        provider.onUpdate(app(), manager, new int[] {id});
        loaded.set(0, "Jan 2, 2020 3:04:05 PM");
        assertEquals(loaded, widget(id));
        assertEquals(List.of("Used", "Bill", "Remaining"), List.of(loaded.get(1), loaded.get(3), loaded.get(5)));
        assertUpdateScheduled();

        // the host still holds this widget, so the flag stays until the last one goes
        provider.onDeleted(app(), new int[] {id});
        assertEquals("yes", prefs().getString("widget", ""));
        prefs().edit().putString("lastupdate", "Jan 3, 2020 3:04:05 PM").commit();
        // onEnabled redraws with the newer lastupdate; only onDisabled sets the flag to no and
        // removes the alarm.
        provider.onEnabled(app());
        assertEquals("Jan 3, 2020 3:04:05 PM", widget(id).get(0));
        assertEquals("yes", prefs().getString("widget", ""));
        provider.onDisabled(app());
        assertEquals("no", prefs().getString("widget", ""));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void backgroundUpdateStoresFreshUsageAndRedrawsWidgetAndNotification() {
        int id = placeWidget();
        signInWithoutMain("kate.miller@isp.example", "kate2020");
        MainActivity.instance = null;
        List<String> loaded = widget(id);
        String recurring = row("recurringtotal");
        String topup = row("topuptotal");
        // The totals are altered before the update, and matching the saved dumps afterwards shows
        // the service rewrote them.
        app().database.getWritableDatabase().execSQL("update recurringtotal set usage = quota");
        app().database.getWritableDatabase().execSQL("update topuptotal set usage = '0'");
        prefs().edit().putString("lastupdate", "stale").putString("notificationusage", "yes").commit();

        ServiceController<ServiceUpdate> service = Robolectric.buildService(ServiceUpdate.class).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

        assertEquals(recurring, row("recurringtotal"));
        assertEquals(topup, row("topuptotal"));
        String lastupdate = prefs().getString("lastupdate", "");
        // The new lastupdate must match the month-day-year time AM/PM form that the widget shows.
        assertTrue(lastupdate, lastupdate.matches("\\w{3} \\d{1,2}, \\d{4} \\d{1,2}:\\d\\d:\\d\\d [AP]M"));
        loaded.set(0, lastupdate);
        assertEquals(loaded, widget(id));
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20150223);
        String balance = ((TextView) n.contentView.apply(app(), null).findViewById(R.id.txtBalance)).getText().toString();
        // The notification's balance starts with the widget's used figure, followed by a slash and
        // a second GB figure.
        assertTrue(balance, balance.matches(loaded.get(2) + "/\\d+\\.\\d\\d GB "));

        // a failed update with no screen open still clears a refresh left running
        prefs().edit().putString("running", "true").putString("runningdata", "true").commit();
        // Stopping the portal makes this run fail; the finally block restarts it for the tests
        // that follow.
        PortalServer.stop();
        try {
            ServiceController<ServiceUpdate> failed = Robolectric.buildService(ServiceUpdate.class).create().startCommand(0, 2);
            waitFor(() -> shadowOf(failed.get()).isStoppedBySelf());
        } finally {
            PortalServer.start();
        }
        assertEquals("false", prefs().getString("running", ""));
        assertEquals("false", prefs().getString("runningdata", ""));
    }
}
