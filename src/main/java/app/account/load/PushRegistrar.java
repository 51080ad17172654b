package app.account.load;

import a.m.a.a_2;

import android.content.Context;
import android.content.Intent;

import app.push.cloud.messaging.TopicMessaging;

import com.alvalix.my.app.UserDetails;

import java.text.DateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Joins the app to the push service. Every message that arrives is stored in the mail table as
 * "subject;body" and announced with the local broadcast "pushNotification".
 */
public class PushRegistrar {

    public static void init(Context context) {
        final Context appContext = context.getApplicationContext();
        TopicMessaging.init(appContext);
        TopicMessaging.getInstance().setReceiver(new TopicMessaging.Receiver() {
            @Override
            public void onMessageReceived(Map<String, String> data) {
                Date now = new Date();
                UserDetails.instance.insertMail(DateFormat.getDateInstance().format(now),
                        DateFormat.getTimeInstance().format(now), data.get("title") + ";" + data.get("body"));
                a_2.a(appContext).c(new Intent("pushNotification"));
            }
        });
    }

    /**
     * Keeps the registration id under "regId" in "ah_firebase" and subscribes to "global".
     */
    public static void register(Context context) {
        init(context);
        TopicMessaging messaging = TopicMessaging.getInstance();
        context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).edit()
                .putString("regId", messaging.getToken()).commit();
        messaging.subscribe("global");
    }
}
