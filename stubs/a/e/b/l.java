// Stand-in for the support library's notification builder: collects the content intent,
// priority and a template Notification, then builds through android.app.Notification.Builder.
package a.e.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class l {
    private final Context context;
    private final String channelId;
    /** The content intent. */
    public PendingIntent f;
    /** The priority. */
    public int h = Notification.PRIORITY_DEFAULT;
    /** Template holding when, icon and flags; callers may set these directly. */
    public Notification o = new Notification();

    public l(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Sets the content intent. */
    public l c(PendingIntent intent) {
        f = intent;
        return this;
    }

    /** Sets or clears a flag on the notification. */
    public l f(int flag, boolean on) {
        if (on) {
            o.flags |= flag;
        } else {
            o.flags &= ~flag;
        }
        return this;
    }

    /** Marks the notification as ongoing or not. */
    public l h(boolean ongoing) {
        return f(Notification.FLAG_ONGOING_EVENT, ongoing);
    }

    /** Sets the priority. */
    public l i(int priority) {
        h = priority;
        return this;
    }

    /** Sets the small icon. */
    public l j(int smallIcon) {
        o.icon = smallIcon;
        return this;
    }

    /** Sets the time shown. */
    public l n(long when) {
        o.when = when;
        return this;
    }

    /** Builds the notification. */
    public Notification a() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentIntent(f)
                .setWhen(o.when)
                .setPriority(h)
                .setOngoing((o.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        if (o.icon != 0) {
            builder.setSmallIcon(o.icon);
        }
        Notification notification = builder.build();
        notification.flags |= o.flags;
        return notification;
    }
}
