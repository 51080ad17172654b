// Stand-in for the support library's local broadcast manager: in-process receivers registered
// per action, and broadcasts delivered to them on the main thread.
package a.m.a;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class a_2 {
    /** One registration: a filter and its receiver; d is set once it is unregistered. */
    public static class c_2 {
        public final IntentFilter a;
        public final BroadcastReceiver b;
        public boolean d;

        public c_2(IntentFilter filter, BroadcastReceiver receiver) {
            this.a = filter;
            this.b = receiver;
        }
    }

    private static a_2 instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Records by receiver. Guard both maps with synchronized (b). */
    public final HashMap<BroadcastReceiver, ArrayList<c_2>> b = new HashMap<>();
    /** Records by action. */
    public final HashMap<String, ArrayList<c_2>> c = new HashMap<>();

    private a_2(Context appContext) {
        this.appContext = appContext;
    }

    /** The one instance, bound to the application context. */
    public static a_2 a(Context context) {
        synchronized (a_2.class) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new a_2(app != null ? app : context);
            }
            return instance;
        }
    }

    /**
     * Sends a broadcast to the live receivers whose filters match it. Delivery happens on the main
     * thread after the current work. Returns whether any receiver matched.
     */
    public boolean c(final Intent intent) {
        final ArrayList<c_2> matched = new ArrayList<>();
        synchronized (b) {
            String action = intent.getAction();
            ArrayList<c_2> records = action == null ? null : c.get(action);
            if (records == null) {
                return false;
            }
            for (c_2 record : records) {
                if (!record.d
                        && record.a.match(appContext.getContentResolver(), intent, true, "a_2") >= 0) {
                    matched.add(record);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            public void run() {
                for (c_2 record : matched) {
                    if (!record.d) {
                        record.b.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
