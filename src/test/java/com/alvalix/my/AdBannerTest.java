/*
 * Drives MainActivity's ad banner with the main looper's virtual clock. The first test shows a
 * 5-second rotation through three images that wraps back to the first, and shows that a click
 * opens the link of the image on display. The second test shows that an ad list arriving while the
 * screen is paused starts no rotation, and that a later resume starts again from the first ad.
 */
package com.alvalix.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import android.os.AsyncTask;

import com.alvalix.my.activity.MainActivity;
import com.android.volley.toolbox.NetworkImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import portal.PortalServer;

public class AdBannerTest extends AppTest {

    private static final String ADS = "http://apps.telco.example/ads/";

    @Test
    public void bannerRotatesTheFeedAndOpensTheLink() {
        MainActivity main = signIn("kate.miller@isp.example", "kate2020").get();
        NetworkImageView banner = main.findViewById(R.id.ads);
        waitFor(() -> banner.getImageURL() != null);
        assertEquals(ADS + "offer1.png", banner.getImageURL());
        // 4900 ms is just short of the 5-second step, and the next 100 ms crosses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(ADS + "offer1.png", banner.getImageURL());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ADS + "offer2.png", banner.getImageURL());
        // This reaches 12 s, past the step at 10 s but before the one at 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(ADS + "offer3.png", banner.getImageURL());
        banner.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://www.telco.example/offer3", open.getDataString());
        // This reaches 16 s, past the step at 15 s, which wraps back to the first ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(ADS + "offer1.png", banner.getImageURL());
        banner.performClick();
        assertEquals("http://www.telco.example/offer1", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void listArrivingAfterTheScreenIsLeftStartsNothing() {
        ActivityController<MainActivity> controller = signIn("kate.miller@isp.example", "kate2020");
        MainActivity main = controller.get();
        NetworkImageView banner = main.findViewById(R.id.ads);
        waitFor(() -> banner.getImageURL() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ADS + "offer2.png", banner.getImageURL());
        controller.pause();
        // the portal holds the ad list while the test holds its lock, so it answers after onPause
        synchronized (PortalServer.class) {
            // While the lock is held the portal can't answer, so the ad request started by resume
            // is still pending when pause runs.
            controller.resume().pause();
        }
        // The task finishes while the screen is paused, and then 30 s of virtual time must leave
        // the banner where it was.
        waitFor(() -> main.adLoadTask.getStatus() == AsyncTask.Status.FINISHED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(ADS + "offer2.png", banner.getImageURL());

        // A real resume fetches the list again, restarts at offer1 and moves on after 5 s.
        controller.resume();
        waitFor(() -> banner.getImageURL().equals(ADS + "offer1.png"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(ADS + "offer2.png", banner.getImageURL());
    }
}
