// Stand-in for the cloud push messaging client: a registration token, topic subscriptions, and
// delivery of topic messages to the app's receiver (init, setReceiver and send stand in for the
// service and the cloud).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class FirebaseMessaging {
    /** Gets the data of each message delivered to this device. */
    public interface Receiver {
        void onMessageReceived(Map<String, String> data);
    }

    private static FirebaseMessaging instance;

    private final Context context;
    private final Set<String> topics = new HashSet<>();
    private String token;
    private Receiver receiver;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /** Makes the client ready; keeps the application context. */
    public static synchronized void init(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FirebaseMessaging(app != null ? app : context);
        }
    }

    /** The one instance; init must have been called. */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseMessaging.init was not called");
        }
        return instance;
    }

    /** This device's registration token, generated once and kept in preferences. */
    public synchronized String getToken() {
        // This returns the token at once and generates it locally; the library's getToken returns
        // a Task that completes with a token issued by the messaging service.
        if (token == null) {
            SharedPreferences prefs = context.getSharedPreferences("topic_messaging", Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).apply();
            }
        }
        return token;
    }

    /**
     * The subscription takes effect locally and at once here; the library returns a Task that
     * completes once the service has the subscription.
     */
    public synchronized void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    public synchronized void setReceiver(Receiver r) {
        receiver = r;
    }

    /**
     * Delivers a message on a topic, as the service does: when this device is subscribed to the
     * topic and a receiver is set, the receiver gets the data on the calling thread.
     */
    public boolean send(String topic, Map<String, String> data) {
        Receiver target;
        synchronized (this) {
            if (!topics.contains(topic) || receiver == null) {
                return false;
            }
            target = receiver;
        }
        target.onMessageReceived(data);
        return true;
    }
}
