/*
 * Finds the launcher through the package manager instead of naming a class, so it follows
 * whichever activity the manifest marks as launcher.
 */
package com.alvalix.my;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (mvn -q test -Dtest=StartApp): the portal stand-in comes up, the manifest's
 * launcher activity is started under Robolectric, and the text of its visible views is printed.
 */
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends android.app.Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
