// Stand-in for the support library's action bar drawer toggle: ties a DrawerLayout to the
// action bar's home-as-up button and keeps the drawer icon in step with the drawer.
package a.b.c;

import a.b.e.a.d_2;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

public class b_2 {
    /** Reaches the activity's platform action bar for the home-as-up indicator. */
    public static class ActionBarDelegate {
        private final Activity activity;

        ActionBarDelegate(Activity activity) {
            this.activity = activity;
        }

        /** Whether the action bar shows the home-as-up affordance. */
        public boolean b() {
            ActionBar actionBar = activity.getActionBar();
            return actionBar != null
                    && (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
        }

        /** Sets the home-as-up indicator and its content description. */
        public void a(Drawable indicator, int contentDescRes) {
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(indicator);
                actionBar.setHomeActionContentDescription(contentDescRes);
            }
        }
    }

    public final ActionBarDelegate a;
    public final DrawerLayout b_4;
    public final d_2 c;
    /** Whether the drawer indicator is enabled. */
    public boolean e = true;
    /** Description while the drawer is closed: the open text. */
    public final int f;
    /** Description while the drawer is open: the close text. */
    public final int g;
    /** Whether the missing home-as-up warning has been logged. */
    public boolean h;

    public b_2(Activity activity, DrawerLayout drawerLayout, int openTextRes, int closeTextRes) {
        this.a = new ActionBarDelegate(activity);
        this.b_4 = drawerLayout;
        this.c = new d_2(activity);
        this.f = openTextRes;
        this.g = closeTextRes;
    }

    /** Called when the drawer has closed. */
    public void c(View drawerView) {
        e(0f);
        if (e) {
            a.a(c, f);
        }
    }

    /** Called when the drawer has opened. */
    public void d(View drawerView) {
        e(1f);
        if (e) {
            a.a(c, g);
        }
    }

    /** Sets the icon's position, from 0 (closed) to 1 (open). */
    public void e(float position) {
        c.setPosition(position);
    }

    /** Opens the start drawer if it is closed, closes it if it is open. */
    public void f() {
        View drawer = b_4.d(Gravity.START);
        if (drawer == null) {
            return;
        }
        if (b_4.m(drawer)) {
            b_4.b(drawer, true);
        } else {
            b_4.openDrawer(drawer);
        }
    }
}
