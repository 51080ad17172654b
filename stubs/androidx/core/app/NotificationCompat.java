// Stand-in for the support library's notification builder: collects the content intent,
// priority and a template Notification, then builds through android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static class Builder {
        private final Context context;
        private final String channelId;
        private PendingIntent contentIntent;
        private int priority = Notification.PRIORITY_DEFAULT;
        /** Template holding when, icon and flags. */
        private final Notification notification = new Notification();

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        /** Sets the content intent. */
        public Builder setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        /** Sets or clears a flag on the notification. */
        private void setFlag(int flag, boolean on) {
            if (on) {
                notification.flags |= flag;
            } else {
                notification.flags &= ~flag;
            }
        }

        /** Marks the notification as ongoing or not. */
        public Builder setOngoing(boolean ongoing) {
            setFlag(Notification.FLAG_ONGOING_EVENT, ongoing);
            return this;
        }

        /** Sets the priority. */
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /** Sets the small icon. */
        public Builder setSmallIcon(int smallIcon) {
            notification.icon = smallIcon;
            return this;
        }

        /** Sets the time shown. */
        public Builder setWhen(long when) {
            notification.when = when;
            return this;
        }

        /** Builds the notification. */
        public Notification build() {
            // This stub always uses the Notification.Builder constructor that takes a channel id,
            // which exists only from API 26; the library's compat builder also builds
            // notifications on older API levels.
            Notification.Builder builder = new Notification.Builder(context, channelId)
                    .setContentIntent(contentIntent)
                    .setWhen(notification.when)
                    .setPriority(priority)
                    .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            if (notification.icon != 0) {
                builder.setSmallIcon(notification.icon);
            }
            Notification built = builder.build();
            built.flags |= notification.flags;
            return built;
        }
    }
}
