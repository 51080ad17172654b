/*
 * Gives every test the same path through the app. signIn chains typeCredentials, nextStarted and
 * the Robolectric activity builders to go from LoginActivity through LoadingActivity to
 * MainActivity, handing each started intent on. waitFor is the polling loop that lets background
 * tasks reach the portal while the main looper is idled. servePage swaps the portal for a fixed
 * page and back. prefs, app, count and texts read the state that tests assert on.
 */
package com.alvalix.my;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvalix.my.activity.LoadingActivity;
import com.alvalix.my.activity.LoginActivity;
import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.app.UserDetails;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import portal.PortalServer;

/**
 * Base of the app's tests: the portal stand-in is up, and each test starts from the launcher the
 * way a user does.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {

    @Before
    public void startPortal() {
        // Runs before each test, so the portal is listening before any activity starts.
        PortalServer.start();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static UserDetails app() {
        return (UserDetails) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while the app's tasks talk to the portal. */
    public static void waitFor(BooleanSupplier condition) {
        // Tasks run on real threads, so the wait uses wall-clock time: up to 20000 ms, checking
        // every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs posted work such as onPostExecute. Without it, finished tasks would never
            // deliver their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that is already true
            // passes even when the time is up.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        // peek leaves the intent queued while waiting, and get then removes it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    public static LoginActivity typeCredentials(String user, String password) {
        // setup runs create, start and resume, so onCreate's session check happens here.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Signs in from the launcher, lets LoadingActivity load, and opens MainActivity. */
    public static ActivityController<MainActivity> signIn(String user, String password) {
        Intent loading = nextStarted(typeCredentials(user, password));
        // LoadingActivity is built from the intent that LoginActivity started, so any extras carry
        // over.
        Intent main = nextStarted(Robolectric.buildActivity(LoadingActivity.class, loading).setup().get());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        // One more idle lets MainActivity's first posted work run before the controller is
        // returned.
        waitFor(() -> true);
        return controller;
    }

    /**
     * Stops the portal and answers every HTTPS request with the page instead, as a server under
     * maintenance does; close() brings the portal back.
     */
    public static AutoCloseable servePage(String page) throws Exception {
        PortalServer.stop();
        // Uses port 443 with the portal's SSL context, so clients that accept the portal's
        // certificate also accept this server.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(PortalServer.sslContext()));
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is taken from the UTF-8 bytes rather than the string, so pages with
            // non-ASCII text are sent in full.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The returned closer must run to bring the portal back. stop(0) releases the port without
        // waiting.
        return () -> {
            server.stop(0);
            PortalServer.start();
        };
    }

    public static String count(String table) {
        // The table name is concatenated into the SQL, so callers pass one of the fixed table
        // names.
        Cursor c = app().database.getReadableDatabase().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        String n = c.getString(0);
        c.close();
        return n;
    }

    /** The text of every visible TextView under the view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that isn't visible hides its whole subtree, so nothing under it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field with a hint yields the hint, so blank inputs still identify
            // themselves. Otherwise the text is added, even when empty.
            out.add(String.valueOf(text.length() > 0 || text.getHint() == null ? text.getText() : text.getHint()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are walked depth-first in index order, so the list follows the order of
                // the view tree.
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
