/*
 * Checks MessageActivity, which lists the local mail table newest first, each row showing "date at
 * time", a subject and a body split from the stored text at semicolons. Messages come from
 * insertMail or from push messages; a push is stored with the current date and time and makes an
 * open screen restart itself. Clearing the list and pressing back restart or leave the activity
 * through new intents. Each test therefore opens the next started intent and keeps its controller
 * for teardown.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.ListView;

import com.alvalix.my.activity.MainActivity;
import com.alvalix.my.activity.MessageActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MessagesTest extends AppTest {

    @Test
    public void messagesFromMenuNewestFirstThenClearedAndBack() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        // Stored text is the subject and body joined by a semicolon; the second mail is newer, so
        // it heads the list.
        app().insertMail("Mar 2, 2026", "9:15:00 AM", "Outage;Tonight from 2am");
        app().insertMail("Mar 3, 2026", "10:30:00 AM", "Bill ready;$49.95 due");
        shadowOf(main).clickMenuItem(R.id.mail);
        MessageActivity messages = open(nextStarted(main));
        // Opening messages finishes MainActivity, and back starts it again.
        assertTrue(main.isFinishing());
        assertEquals(Arrays.asList(
                Arrays.asList("Mar 3, 2026 at 10:30:00 AM", "Bill ready", "$49.95 due"),
                Arrays.asList("Mar 2, 2026 at 9:15:00 AM", "Outage", "Tonight from 2am")), rows(messages));

        // Clear empties the table and restarts the screen, which then shows the empty message and
        // a Back button.
        shadowOf(messages).clickMenuItem(R.id.clear);
        assertEquals("0", count("mail"));
        messages = open(nextStarted(messages));
        assertEquals(Arrays.asList("There are no messages.", "Back"), texts(messages.findViewById(android.R.id.content)));

        messages.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = nextStarted(messages);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP is set, so returning to MainActivity drops the activities above it.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(messages.isFinishing());
    }

    @Test
    public void pushMessageIsStoredAndShownOnTheOpenScreen() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        shadowOf(main).clickMenuItem(R.id.mail);
        MessageActivity messages = open(nextStarted(main));
        // Push mails are dated in the default date format, so the expected date is built the same
        // way.
        String today = DateFormat.getDateInstance().format(new Date());

        // send returns true while signed in, and the push is written to the mail table before any
        // screen reads it.
        assertTrue(FirebaseMessaging.getInstance().send("global", Map.of("title", "Outage", "body", "Back online at 6pm")));
        Cursor c = app().database.getReadableDatabase().rawQuery("select * from mail", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(today, c.getString(0));
        assertEquals("Outage;Back online at 6pm", c.getString(2));
        // The second value holds the time, so a row's first text is the date, " at ", then the
        // time.
        String shownDate = c.getString(0) + " at " + c.getString(1);
        c.close();

        // the "pushNotification" broadcast makes the open screen reload itself
        messages = open(nextStarted(messages));
        assertEquals(Arrays.asList(Arrays.asList(shownDate, "Outage", "Back online at 6pm")), rows(messages));

        // with no title the body is listed under "No subject"
        assertTrue(FirebaseMessaging.getInstance().send("global", Map.of("body", "Router restarted")));
        messages = open(nextStarted(messages));
        // The newer untitled mail is row 0; its first text is the date, so only the subject and
        // body are compared.
        assertEquals(Arrays.asList("No subject", "Router restarted"), rows(messages).get(0).subList(1, 3));
    }

    @Test
    public void mailTextSplitsIntoSubjectAndBody() {
        app().insertMail("Mar 1, 2026", "8:00:00 AM", "Welcome to your account");
        // Only the first two parts are used and the body's leading space is dropped, so ";ref 7"
        // is ignored; text without a semicolon is all body.
        app().insertMail("Mar 2, 2026", "8:00:00 AM", "Bill ready; $49.95 due;ref 7");
        MessageActivity messages = open(new Intent(app(), MessageActivity.class));
        assertEquals(Arrays.asList(
                Arrays.asList("Mar 2, 2026 at 8:00:00 AM", "Bill ready", "$49.95 due"),
                Arrays.asList("Mar 1, 2026 at 8:00:00 AM", "No subject", "Welcome to your account")), rows(messages));
    }

    @Test
    public void unreadableMailTableShowsTheEmptyScreenWithoutRestarting() {
        // With the table gone, the screen shows the empty message and stays open instead of
        // failing or restarting.
        app().database.getWritableDatabase().execSQL("drop table mail");
        MessageActivity messages = open(new Intent(app(), MessageActivity.class));
        assertFalse(messages.isFinishing());
        assertEquals(Arrays.asList("There are no messages.", "Back"), texts(messages.findViewById(android.R.id.content)));
    }

    /**
     * Holds every controller built, including screens replaced by a restart, so leaveScreens can
     * pause them all.
     */
    private final List<ActivityController<MessageActivity>> opened = new ArrayList<>();

    private MessageActivity open(Intent intent) {
        // Fails at once when the started intent is not for MessageActivity.
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        opened.add(Robolectric.buildActivity(MessageActivity.class, intent).setup());
        waitFor(() -> true);
        return opened.get(opened.size() - 1).get();
    }

    /** Leaves the screens opened, as the system does with finished ones (unregisters their receivers). */
    @After
    public void leaveScreens() {
        opened.forEach(ActivityController::pause);
    }

    /** The texts of each row of the mail list, top first. */
    private static List<List<String>> rows(MessageActivity messages) {
        ListView list = messages.findViewById(R.id.listmail);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView gets no view to reuse, so it builds each row afresh and its texts do not
            // depend on the list having been laid out.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }
}
