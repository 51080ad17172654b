// Stand-in for the analytics front end: makes trackers, logs activity sessions and records
// every screen view sent through its trackers.
package b.c.b.a.c;

import b.c.b.a.k.jf;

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

public class c_2 {
    static final String TAG = "Analytics";

    /** Work waiting for the service to start; this stand-in has none. */
    public static List<Runnable> k = new ArrayList<>();

    /** The service this front end belongs to. */
    public final jf d;
    /** Opt-out / dry-run flag. */
    public boolean h;
    /** Every screen name sent through any tracker, in order. */
    public final List<String> screens = Collections.synchronizedList(new ArrayList<String>());

    private final Context context;

    public c_2(jf service, Context context) {
        this.d = service;
        this.context = context;
    }

    /** The front end of the one analytics service. */
    public static c_2 a(Context context) {
        return jf.b(context).f();
    }

    /** A new tracker configured from an XML resource holding a string "ga_trackingId". */
    public j b(int xmlRes) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(xmlRes);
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
        j tracker = new j(d, trackingId);
        tracker.D();
        return tracker;
    }

    /** Fragment-level session start. */
    public void c(Activity activity) {
        log("fragment session start", activity);
    }

    /** Fragment-level session stop. */
    public void d(Activity activity) {
        log("fragment session stop", activity);
    }

    /** Activity session start. */
    public void f(Activity activity) {
        log("activity session start", activity);
    }

    /** Activity session stop. */
    public void g(Activity activity) {
        log("activity session stop", activity);
    }

    private static void log(String event, Activity activity) {
        Log.i(TAG, event + ": " + (activity == null ? "null" : activity.getClass().getSimpleName()));
    }
}
