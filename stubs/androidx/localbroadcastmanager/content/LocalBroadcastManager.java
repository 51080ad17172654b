// Stand-in for the support library's local broadcast manager: in-process receivers registered
// per action, and broadcasts delivered to them on the main thread.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

public class LocalBroadcastManager {
    /** One registration: a filter and its receiver; dead is set once it is unregistered. */
    private static class ReceiverRecord {
        final IntentFilter filter;
        final BroadcastReceiver receiver;
        boolean dead;

        ReceiverRecord(IntentFilter filter, BroadcastReceiver receiver) {
            this.filter = filter;
            this.receiver = receiver;
        }
    }

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Records by receiver. Both maps are changed under the lock on this one. */
    private final HashMap<BroadcastReceiver, ArrayList<ReceiverRecord>> receivers = new HashMap<>();
    /** Records by action. */
    private final HashMap<String, ArrayList<ReceiverRecord>> actions = new HashMap<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /** The one instance, bound to the application context. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LocalBroadcastManager.class) {
            if (instance == null) {
                Context app = context.getApplicationContext();
                instance = new LocalBroadcastManager(app != null ? app : context);
            }
            return instance;
        }
    }

    /** Adds one record for the receiver, and one under each action of the filter. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            ReceiverRecord record = new ReceiverRecord(filter, receiver);
            receivers.computeIfAbsent(receiver, key -> new ArrayList<>(1)).add(record);
            for (int actionIndex = 0; actionIndex < filter.countActions(); actionIndex++) {
                actions.computeIfAbsent(filter.getAction(actionIndex), key -> new ArrayList<>(1)).add(record);
            }
        }
    }

    /** Removes every record of the receiver; an action with no receivers left is dropped. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            ArrayList<ReceiverRecord> records = receivers.remove(receiver);
            if (records == null) {
                return;
            }
            for (ReceiverRecord record : records) {
                record.dead = true;
                for (int actionIndex = 0; actionIndex < record.filter.countActions(); actionIndex++) {
                    String action = record.filter.getAction(actionIndex);
                    ArrayList<ReceiverRecord> actionRecords = actions.get(action);
                    if (actionRecords != null) {
                        // The receiver's entries under each action are the records marked dead above
                        actionRecords.removeIf(entry -> entry.receiver == receiver);
                        if (actionRecords.isEmpty()) {
                            actions.remove(action);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends a broadcast to the live receivers whose filters match it. Delivery happens on the main
     * thread after the current work. Returns whether any receiver matched.
     */
    public boolean sendBroadcast(final Intent intent) {
        final ArrayList<ReceiverRecord> matched = new ArrayList<>();
        synchronized (receivers) {
            String action = intent.getAction();
            ArrayList<ReceiverRecord> records = action == null ? null : actions.get(action);
            if (records == null) {
                return false;
            }
            for (ReceiverRecord record : records) {
                if (!record.dead
                        && record.filter.match(appContext.getContentResolver(), intent, true, "LocalBroadcastManager") >= 0) {
                    matched.add(record);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            public void run() {
                for (ReceiverRecord record : matched) {
                    if (!record.dead) {
                        record.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
