/*
 * Connects incoming push messages to the local mail table and to the rest of the app. init
 * installs a receiver on the application context. register calls init, saves the current token and
 * subscribes to a topic, so calling register alone is enough.
 */
package app.account.load;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import com.alvalix.my.app.UserDetails;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Joins the app to the push service. Every message that arrives is stored in the mail table as
 * "subject;body" (the body alone when there is no title) and announced with the local broadcast
 * "pushNotification".
 */
public class PushRegistrar {

    public static void init(Context context) {
        // The receiver keeps the application context, so it holds on to no activity after that
        // activity ends.
        final Context appContext = context.getApplicationContext();
        FirebaseMessaging.init(appContext);
        FirebaseMessaging.getInstance().setReceiver(new FirebaseMessaging.Receiver() {
            @Override
            public void onMessageReceived(Map<String, String> data) {
                Date now = new Date();
                // With no title the body alone is stored, which Messages lists under "No subject".
                String title = data.get("title");
                // Date and time are formatted separately with the device's default locale and
                // stored as two text columns.
                UserDetails.instance.insertMail(DateFormat.getDateInstance().format(now),
                        DateFormat.getTimeInstance().format(now),
                        title == null ? data.get("body") : title + ";" + data.get("body"));
                // The broadcast carries no extras, so a listener has to read the mail table again
                // to see the new message.
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("pushNotification"));
            }
        });
    }

    /**
     * Keeps the registration id under "regId" in "ah_firebase" and subscribes to "global".
     */
    public static void register(Context context) {
        init(context);
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        // commit writes synchronously, so the id is saved before the topic subscription starts.
        context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit()
                .putString("regId", messaging.getToken()).commit();
        messaging.subscribeToTopic("global");
    }
}
