/*
 * Keeps a home-screen widget and an ongoing notification in step with balance and quota figures
 * held in local storage. onEnabled and onUpdate read login state, account type and options from
 * the default SharedPreferences, read credit, billing and quota rows through the UserDetails
 * application object, format them, and push RemoteViews to the widget. When notification usage is
 * "yes" and the account type is not one of the three POSTPAY values, they post a custom
 * notification on the channel made by ensureNotificationChannel; otherwise they cancel it. Only
 * onUpdate schedules ServiceUpdate through a repeating alarm and a network job, and onDisabled
 * cancels that alarm.
 */
package com.alvalix.my.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.alvalix.my.R;
import com.alvalix.my.activity.LoginActivity;
import com.alvalix.my.app.UserDetails;
import com.alvalix.my.service.ServiceUpdate;

import java.util.Calendar;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Channels exist only from API 26, so older versions skip this and ignore the channel id given
     * to the builder. Creating a channel whose id already exists leaves the user's settings for it
     * in place, so calling this before each notify is fine. Any failure here, such as a null
     * NotificationManager, is swallowed and the notify attempt goes ahead anyway.
     */
    public final void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel =
                        new NotificationChannel("20150223", "MyNotification", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("");
                NotificationManager nm = context.getSystemService(NotificationManager.class);
                nm.createNotificationChannel(channel);
            } catch (Exception e) {
            }
        }
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Analytics sits in its own try, so a missing tracker or an application object that is not
        // UserDetails cannot stop the preference write below.
        try{
            UserDetails userDetails = (UserDetails) context.getApplicationContext();
            Tracker mTracker = userDetails.getTracker(UserDetails.TrackerType.APP_TRACKER);
            mTracker.set("&cd", "Widget Deleted");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch (Exception e){

        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Marks the widget as gone once no instance is left. onEnabled and onUpdate write "yes"
        // again.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, WidgetProvider.class)).length == 0) {
            editor.putString("widget", "no");
        }
        // commit writes synchronously, so the flag is stored before the superclass call runs.
        editor.commit();
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onDisabled(Context context) {
        try{
            // Same guarded analytics hit as in onDeleted, under its own screen name.
            UserDetails userDetails = (UserDetails) context.getApplicationContext();
            Tracker mTracker = userDetails.getTracker(UserDetails.TrackerType.APP_TRACKER);
            mTracker.set("&cd", "Widget Disabled");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch (Exception e){

        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, ServiceUpdate.class);
        // This intent for ServiceUpdate with request code 147369 matches the PendingIntent
        // onUpdate passes to setRepeating. PendingIntents with equal intents and request codes are
        // treated as the same one, and the creating context does not affect the match, so cancel
        // removes that alarm.
        PendingIntent pi = PendingIntent.getService(context, 147369, i, 0);

        alarmManager.cancel(pi);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        // Written unconditionally, since this callback runs once no instance of the provider is
        // left.
        editor.putString("widget", "no");
        editor.commit();
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        // Renders the same content as onUpdate, but addresses every instance at once through the
        // component name and schedules no alarm or job.
        super.onEnabled(context);
        try{
            UserDetails userDetails = (UserDetails) context.getApplicationContext();
            Tracker mTracker = userDetails.getTracker(UserDetails.TrackerType.APP_TRACKER);
            mTracker.set("&cd", "Widget Enabled");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }catch (Exception e){

        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Absent keys read as empty strings, so the comparisons below need no null checks, and a
        // missing status takes the logged-out branch.
        String loginStatus = preferences.getString("status", "");
        String lastupdate = preferences.getString("lastupdate", "");
        String notificationusage = preferences.getString("notificationusage", "");
        String accounttype = preferences.getString("accounttype", "");

        SharedPreferences.Editor editor = preferences.edit();
        // Set before the login check, so the flag reads "yes" whether or not figures are shown.
        editor.putString("widget", "yes");
        editor.commit();

        if (loginStatus.equals("loggedin")) {

            // Placeholders shown when a read below fails. Each read has its own try, so one
            // failing table leaves the values from the others intact.
            String credit = "0";
            String billing = "0";

            String quotaTotal = "0 MB";
            int progress = 0;
            String creditMsg = "0 MB";

            UserDetails userDetails = (UserDetails) context.getApplicationContext();
            // The database must be opened before any cursor getter is called.
            userDetails.initDatabase(context.getApplicationContext());

            // Reads column 2 of the first row and reformats it to two decimals, using the default
            // locale's separator: "12.5" becomes "12.50". An empty cursor makes moveToFirst return
            // false and getString throw, so "0" stays. If getString succeeds but parsing fails,
            // credit keeps the raw text, because it was already assigned.
            try (Cursor creditCursor = userDetails.getCreditInfoCursor()) {
                creditCursor.moveToFirst();
                credit = creditCursor.getString(2);
                credit = String.format("%.2f",
                        Double.parseDouble(credit));
            } catch (Exception e) {
            }

            // Same pattern as the credit read, taking column 0 of the first billing row.
            try (Cursor billingCursor = userDetails.getBillingCursor()) {
                billingCursor.moveToFirst();
                billing = billingCursor.getString(0);
                billing = String.format("%.2f",
                        Double.parseDouble(billing));
            } catch (Exception e) {
            }

            // Both cursors share one try-with-resources, so if the second getter throws, the first
            // is still closed. Any exception in the block leaves progress, creditMsg and
            // quotaTotal at their defaults.
            try (Cursor recurring = userDetails.getRecurringTotalCursor();
                 Cursor topup = userDetails.getTopupTotalCursor()) {

                recurring.moveToFirst();
                topup.moveToFirst();

                // Recurring column 0 and column 1 give the two recurring amounts; topup column 1
                // is added to the recurring remainder, and topup column 0 is added to the acquired
                // total.
                Double recacquired = Double.parseDouble(recurring.getString(0));
                Double recused = Double.parseDouble(recurring.getString(1));
                Double topupacquired = Double.parseDouble(topup.getString(1));
                Double supsacquired = Double.parseDouble(topup.getString(0));
                // Example: recacquired 2147483648, recused 1073741824, both topup columns 0:
                // recremains and used are 1073741824, acquired is 2147483648.
                Double recremains = recacquired - recused;
                Double used = recremains + topupacquired;
                Double acquired = recacquired + supsacquired;

                // Math.round already yields a whole number, so the ceil leaves it unchanged. With
                // the example above, 0.5 times 100 gives progress 50. If acquired is 0 and used is
                // 0, the ratio is NaN and rounds to 0.
                progress = Double
                        .valueOf(Math.ceil(Math.round((used / acquired) * 100)))
                        .intValue();
                // 1024*1024*1024 is 1073741824 and fits in an int. Below it the value is divided
                // by 1048576 (1024*1024) to get MB, so 536870912 gives "512.00 MB ". The example's
                // 1073741824 is not below, so it gives "1.00 GB ". Both suffixes keep a trailing
                // space.
                if (used < 1024 * 1024 * 1024) {
                    creditMsg = String.format("%.2f", used / 1048576)
                            + " MB ";
                } else {
                    creditMsg = String
                            .format("%.2f", used / (1024 * 1024 * 1024))
                            + " GB ";
                }

                // Same MB/GB choice for the acquired total; the example's 2147483648 gives "2.00
                // GB ".
                if (acquired < 1024 * 1024 * 1024) {
                    quotaTotal = String.format("%.2f", acquired / 1048576)
                            + " MB ";
                } else {
                    quotaTotal = String.format("%.2f",
                            acquired / (1024 * 1024 * 1024)) + " GB ";
                }

            } catch (Exception e) {
            }

            // The comparison ignores case. For these account types, both the widget text and the
            // notification text show "N/A" in place of the computed sizes.
            if (accounttype.equalsIgnoreCase("POSTPAY114") ||
                    accounttype.equalsIgnoreCase("POSTPAY115") ||
                    accounttype.equalsIgnoreCase("POSTPAY116") ) {
                creditMsg = "N/A";
                quotaTotal = "N/A";
            }

            Intent intent = new Intent(context, LoginActivity.class);
            // Tapping either the main or the stats view opens LoginActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);

            RemoteViews views = null;

            // This layout holds the logged-in fields filled below. Billing and credit are shown
            // with a "$ " prefix.
            views = new RemoteViews(context.getPackageName(),
                    R.layout.time_widget_layout);
            views.setOnClickPendingIntent(R.id.mainl, pendingIntent);
            views.setOnClickPendingIntent(R.id.stats, pendingIntent);

            views.setTextViewText(R.id.header2, lastupdate);
            views.setTextViewText(R.id.laptop2, creditMsg);
            views.setTextViewText(R.id.child3, "$ " + billing);
            views.setTextViewText(R.id.child4, "$ " + credit);

            ComponentName thisWidget = new ComponentName(context,
                    WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);

            // Replaces the views of every instance of this provider at once.
            manager.updateAppWidget(thisWidget, views);

            // The check ignores case, so "YES" also posts. Any other value, including an empty
            // one, cancels.
            if(notificationusage.equalsIgnoreCase("yes")) {
                try {
                    if (accounttype.equalsIgnoreCase("POSTPAY114"
                    ) || accounttype.equalsIgnoreCase("POSTPAY115"
                    ) || accounttype.equalsIgnoreCase("POSTPAY116"
                    )) {
                        //cancel the notification
                        NotificationManager nm = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // Same id that notify uses below, so this removes a notification posted on
                        // an earlier pass.
                        nm.cancel(20150223);
                    } else {
                        Intent pintent = new Intent(context, LoginActivity.class);
                        PendingIntent pintentx = PendingIntent.getActivity(context, 0, pintent, 0);


                        // On API 26 and later, a notification whose channel does not exist is not
                        // shown, so the channel is ensured first.
                        ensureNotificationChannel(context);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "20150223");
                        mBuilder.setContentIntent(pintentx);
                        // An ongoing notification cannot be swiped away. PRIORITY_MAX matters only
                        // before API 26; after that, the channel's IMPORTANCE_DEFAULT governs.
                        mBuilder.setOngoing(true);
                        mBuilder.setWhen(System.currentTimeMillis());
                        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                        mBuilder.setSmallIcon(R.drawable.ic_notification);
                        Notification status = mBuilder.build();


                        RemoteViews contentView2 = new RemoteViews(
                                context.getPackageName(),
                                R.layout.custom_notification);
                        contentView2.setImageViewResource(R.id.notification_image,
                                R.drawable.ic_launcher);
                        // With the example figures, this shows "1.00 GB /2.00 GB ", and the bar is
                        // filled 50 out of 100.
                        contentView2.setTextViewText(R.id.txtBalance, creditMsg + "/" + quotaTotal);
                        contentView2.setProgressBar(R.id.progressbalance, 100, progress, false);
                        contentView2.setOnClickPendingIntent(R.id.stats, pintentx);
                        // Assigned after build(), so this custom layout replaces the builder's
                        // standard content view.
                        status.contentView = contentView2;
                        NotificationManager nm = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        // Notifying with an id already shown replaces that notification, so
                        // repeated updates refresh one notification and never stack.
                        nm.notify(20150223, status);

                    }
                }catch (Exception e){
                    //do nothing when there is error when trying to intiate the notification
                }
            }else{
                //cancel the notification
                try{
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes any notification left over from when usage was enabled.
                    nm.cancel(20150223);
                }catch (Exception e){}
            }
        } else {
            Intent intent = new Intent(context, LoginActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    intent, 0);

            RemoteViews views = null;

            // The logged-out layout carries only the click targets; no figures are filled in.
            views = new RemoteViews(context.getPackageName(),
                    R.layout.time_widget_layout2);
            views.setOnClickPendingIntent(R.id.mainl, pendingIntent);
            views.setOnClickPendingIntent(R.id.stats, pendingIntent);

            ComponentName thisWidget = new ComponentName(context,
                    WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(thisWidget, views);

            //cancel the notification
            try{
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // Logged out, so any balance notification from an earlier session is removed.
                nm.cancel(20150223);
            }catch (Exception e){}

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Iterates over the ids returned by getAppWidgetIds, not the appWidgetIds parameter. Each
        // update therefore re-renders every instance, and the preference write, database reads,
        // notification and scheduling all repeat once per instance. With no instances, nothing
        // runs.
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for (int widgetId : allWidgetIds) {
            String credit = "0";
            String billing = "0";

            String quotaTotal = "0 MB";
            int progress = 0;
            String creditMsg = "0 MB";

            // Preferences are re-read on every pass of the loop.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String lastupdate = preferences.getString("lastupdate", "");
            String loginStatus = preferences.getString("status", "");
            String notificationusage = preferences.getString("notificationusage", "");
            String accounttype = preferences.getString("accounttype", "");

            SharedPreferences.Editor editor = preferences.edit();
            // Marks the widget as present on each update, undoing a "no" written earlier by
            // onDeleted or onDisabled.
            editor.putString("widget", "yes");
            editor.commit();

            UserDetails userDetails = (UserDetails) context
                    .getApplicationContext();
            userDetails.initDatabase(context.getApplicationContext());

            // Same credit, billing and quota reads and defaults as in onEnabled, repeated for each
            // instance.
            try (Cursor creditCursor = userDetails.getCreditInfoCursor()) {
                creditCursor.moveToFirst();
                credit = creditCursor.getString(2);
                credit = String.format("%.2f",
                        Double.parseDouble(credit));
            } catch (Exception e) {
            }

            try (Cursor billingCursor = userDetails.getBillingCursor()) {
                billingCursor.moveToFirst();
                billing = billingCursor.getString(0);
                billing = String.format("%.2f",
                        Double.parseDouble(billing));
            } catch (Exception e) {
            }

            try (Cursor recurring = userDetails.getRecurringTotalCursor();
                 Cursor topup = userDetails.getTopupTotalCursor()) {

                recurring.moveToFirst();
                topup.moveToFirst();

                Double recacquired = Double.parseDouble(recurring.getString(0));
                Double recused = Double.parseDouble(recurring.getString(1));
                Double topupacquired = Double.parseDouble(topup.getString(1));
                Double supsacquired = Double.parseDouble(topup.getString(0));
                Double recremains = recacquired - recused;
                Double used = recremains + topupacquired;
                Double acquired = recacquired + supsacquired;

                progress = Double
                        .valueOf(Math.ceil(Math.round((used / acquired) * 100)))
                        .intValue();
                if (used < 1024 * 1024 * 1024) {
                    creditMsg = String.format("%.2f", used / 1048576)
                            + " MB ";
                } else {
                    creditMsg = String
                            .format("%.2f", used / (1024 * 1024 * 1024))
                            + " GB ";
                }

                if (acquired < 1024 * 1024 * 1024) {
                    quotaTotal = String.format("%.2f", acquired / 1048576)
                            + " MB ";
                } else {
                    quotaTotal = String.format("%.2f",
                            acquired / (1024 * 1024 * 1024)) + " GB ";
                }

            } catch (Exception e) {
            }

            // Applied before the login check here. The logged-out layout does not show these
            // values, so the order makes no visible difference.
            if (accounttype.equalsIgnoreCase("POSTPAY114"
            ) || accounttype.equalsIgnoreCase("POSTPAY115"
            ) || accounttype.equalsIgnoreCase("POSTPAY116"
            )) {
                creditMsg = "N/A";
                quotaTotal = "N/A";
            }

            if (loginStatus.equals("loggedin")) {
                Intent intent = new Intent(context, LoginActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, intent, 0);

                RemoteViews views = null;

                views = new RemoteViews(context.getPackageName(),
                        R.layout.time_widget_layout);
                views.setOnClickPendingIntent(R.id.mainl, pendingIntent);
                views.setOnClickPendingIntent(R.id.stats, pendingIntent);

                views.setTextViewText(R.id.header2, lastupdate);
                views.setTextViewText(R.id.laptop2, creditMsg);
                views.setTextViewText(R.id.child3, "$ " + billing);


                views.setTextViewText(R.id.child4, "$ " + credit);

                // Only the instance for this pass of the loop is updated.
                appWidgetManager.updateAppWidget(widgetId, views);

                // Same post-or-cancel rules as in onEnabled, keyed to the same notification id and
                // channel.
                if(notificationusage.equalsIgnoreCase("yes")) {
                    try {
                        if (accounttype.equalsIgnoreCase("POSTPAY114"
                        ) || accounttype.equalsIgnoreCase("POSTPAY115"
                        ) || accounttype.equalsIgnoreCase("POSTPAY116"
                        )) {
                            //cancel the notification
                            NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.cancel(20150223);
                        } else {
                            Intent pintent = new Intent(context, LoginActivity.class);
                            PendingIntent pintentx = PendingIntent.getActivity(context, 0, pintent, 0);

                            ensureNotificationChannel(context);
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "20150223");
                            mBuilder.setContentIntent(pintentx);
                            mBuilder.setOngoing(true);
                            mBuilder.setWhen(System.currentTimeMillis());
                            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
                            mBuilder.setSmallIcon(R.drawable.ic_notification);
                            Notification status = mBuilder.build();


                            RemoteViews contentView2 = new RemoteViews(
                                    context.getPackageName(),
                                    R.layout.custom_notification);
                            contentView2.setImageViewResource(R.id.notification_image,
                                    R.drawable.ic_launcher);
                            contentView2.setTextViewText(R.id.txtBalance, creditMsg + "/" + quotaTotal);
                            contentView2.setProgressBar(R.id.progressbalance, 100, progress, false);
                            contentView2.setOnClickPendingIntent(R.id.stats, pintentx);
                            status.contentView = contentView2;
                            NotificationManager nm = (NotificationManager) context
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            nm.notify(20150223, status);
                        }
                    }catch (Exception e){
                        //do nothing when there is error when trying to intiate the notification
                    }
                }else{
                    //cancel the notification
                    try{
                        NotificationManager nm = (NotificationManager) context
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(20150223);
                    }catch (Exception e){}
                }


                AlarmManager malarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i = new Intent(context, ServiceUpdate.class);
                // Same intent and request code as in onDisabled, so that cancel matches this
                // alarm.
                PendingIntent pi = PendingIntent.getService(context.getApplicationContext(), 147369, i, 0);

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The first run is 6 seconds from now.
                calendar.add(Calendar.SECOND,6);

                // RTC_WAKEUP wakes the device. After the first run, the alarm repeats every 600000
                // ms, which is 10 minutes. Setting an alarm again with an equal PendingIntent
                // replaces the earlier one, so repeated onUpdate calls keep a single alarm.
                malarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 600000, pi);

                // Also schedule the update service as a job that needs a network connection
                ComponentName serviceComponent = new ComponentName(context, ServiceUpdate.class);
                // Job id 147369. Scheduling with an id that is already pending replaces that job.
                // The only constraint is a connection of any type.
                JobInfo.Builder builder = new JobInfo.Builder(147369, serviceComponent);
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

                JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                // getSystemService can return null, so the schedule call is guarded.
                if (jobScheduler != null) {
                    jobScheduler.schedule(builder.build());
                }
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, intent, 0);

                RemoteViews views = null;

                // Logged-out layout for this instance only, followed by cancelling the
                // notification.
                views = new RemoteViews(context.getPackageName(),
                        R.layout.time_widget_layout2);
                views.setOnClickPendingIntent(R.id.mainl, pendingIntent);
                views.setOnClickPendingIntent(R.id.stats, pendingIntent);

                appWidgetManager.updateAppWidget(widgetId, views);
                //cancel the notification
                try{
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(20150223);
                }catch (Exception e){}

            }
        }
    }

    /**
     * Option or size changes trigger no re-render. The instance keeps its last views until the
     * next update.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

}
