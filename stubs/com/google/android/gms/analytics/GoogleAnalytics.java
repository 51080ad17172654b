// Stand-in for the analytics front end: makes trackers, logs activity starts and stops, and
// records every screen view sent through its trackers.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleAnalytics {
    static final String TAG = "Analytics";

    private static GoogleAnalytics instance;

    /** Every screen name sent through any tracker, in order. */
    public final List<String> screens = Collections.synchronizedList(new ArrayList<String>());

    private final Context context;
    private final Logger logger = new Logger();

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** The one instance, bound to the application context. */
    public static GoogleAnalytics getInstance(Context context) {
        synchronized (GoogleAnalytics.class) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new GoogleAnalytics(app != null ? app : context);
            }
            return instance;
        }
    }

    public Logger getLogger() {
        return logger;
    }

    /** A new tracker for the given tracking id. */
    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(this, trackingId);
        tracker.initialize();
        return tracker;
    }

    /** A new tracker configured from an XML resource holding a string "ga_trackingId". */
    public Tracker newTracker(int configResId) {
        // Only ga_trackingId is read here; the library's tracker configuration also takes other
        // settings, such as the sample rate and automatic activity tracking.
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())
                        && "ga_trackingId".equals(parser.getAttributeValue(null, "name"))) {
                    trackingId = parser.nextText().trim();
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w(TAG, "cannot read tracker configuration: " + e);
        } finally {
            parser.close();
        }
        return newTracker(trackingId);
    }

    /**
     * These calls only write a log line here; in the library they drive its automatic activity
     * tracking.
     */
    public void reportActivityStart(Activity activity) {
        log("activity start", activity);
    }

    public void reportActivityStop(Activity activity) {
        log("activity stop", activity);
    }

    private static void log(String event, Activity activity) {
        Log.i(TAG, event + ": " + (activity == null ? "null" : activity.getClass().getSimpleName()));
    }
}
