/*
 * Both entry points share update and differ only in the completion callback: a job calls
 * jobFinished, and a started service calls stopSelf with its start id. update returns true only
 * when it has launched a UsageUpdateTask, and that task's onPostExecute runs the callback.
 */
package com.alvalix.my.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import app.account.load.UsageUpdateTask;

/**
 * The background update, started every 10 minutes by the alarm and as a job: while signed in, it
 * fetches and stores the usage and redraws the widget and the usage notification, through
 * UsageUpdateTask, then finishes the job or stops itself.
 */
public class ServiceUpdate extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        // update's result tells the scheduler whether work continues. When nobody is signed in it
        // returns false, which ends the job at once.
        return update(new Runnable() {
            @Override
            public void run() {
                // false asks the scheduler not to reschedule this run.
                jobFinished(params, false);
            }
        });
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a job stopped by the system is dropped rather than retried.
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // When update returns false the callback will never run, so the service stops itself here
        // instead.
        if (!update(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        })) {
            stopSelf(startId);
        }
        // START_NOT_STICKY means a killed service is not restarted until the next start request.
        return START_NOT_STICKY;
    }

    /**
     * Returns false when nobody is signed in and so nothing was started.
     */
    public boolean update(final Runnable done) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getString("status", "").equals("loggedin")) {
            return false;
        }
        // Reverses the Base64 encoding that LoginTask applied to the username.
        String username = new String(Base64.decode(prefs.getString("username", ""), Base64.DEFAULT));
        String macaddress = "00:00:00:00:00:00";
        try {
            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            macaddress = manager.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
        }
        new UsageUpdateTask(this) {
            @Override
            public void onPostExecute(String s) {
                // The task's own result handling runs first, so the job or service is finished
                // only after it completes.
                super.onPostExecute(s);
                done.run();
            }
        }.execute(username, macaddress);
        return true;
    }
}
