// Stand-in for the analytics tracker: keeps hit parameters, and sends hits by logging them and
// recording their screen names with the analytics front end.
package b.c.b.a.c;

import b.c.b.a.k.jf;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class j {
    private final jf service;
    private final String trackingId;
    private final Map<String, String> params = new HashMap<>();
    /** Set by the app on every tracker it creates. */
    public boolean d;

    public j(jf service, String trackingId) {
        this.service = service;
        this.trackingId = trackingId;
    }

    /** Initialises the tracker. */
    public void D() {
        Log.i(c_2.TAG, "tracker ready: " + trackingId);
    }

    /** Sets a parameter sent with every later hit ("&cd" is the screen name). */
    public void I(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    /** Sends a hit: the set parameters merged with the hit's own. */
    public void H(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        if (trackingId != null) {
            merged.put("&tid", trackingId);
        }
        Log.i(c_2.TAG, "hit: " + merged);
        String screen = merged.get("&cd");
        if ("screenview".equals(merged.get("&t")) && screen != null) {
            service.f().screens.add(screen);
        }
    }
}
