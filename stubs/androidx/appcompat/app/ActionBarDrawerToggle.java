// Stand-in for the support library's action bar drawer toggle: ties a DrawerLayout to the
// action bar's home-as-up button and keeps the drawer icon in step with the drawer.
package androidx.appcompat.app;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

public class ActionBarDrawerToggle {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable slider;
    private boolean drawerIndicatorEnabled = true;
    /** Description while the drawer is closed: the open text. */
    private final int openDrawerContentDescRes;
    /** Description while the drawer is open: the close text. */
    private final int closeDrawerContentDescRes;
    /** Whether the missing home-as-up warning has been logged. */
    private boolean warnedForDisplayHomeAsUp;

    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.slider = new DrawerArrowDrawable(activity);
        this.openDrawerContentDescRes = openDrawerContentDescRes;
        this.closeDrawerContentDescRes = closeDrawerContentDescRes;
    }

    /** Puts the icon and its description in step with the drawer, such as after a restore. */
    public void syncState() {
        View drawer = drawerLayout.findDrawerWithGravity(Gravity.START);
        if (drawerIndicatorEnabled && !warnedForDisplayHomeAsUp && !isNavigationVisible()) {
            Log.w("ActionBarDrawerToggle",
                    "DrawerToggle may not show up because NavigationIcon is not visible. You may need to call actionbar.setDisplayHomeAsUpEnabled(true);");
            warnedForDisplayHomeAsUp = true;
        }
        showDrawerState(drawer != null && drawerLayout.isDrawerOpen(drawer));
    }

    /** Toggles the drawer when the home button is tapped; returns whether it handled the item. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home && drawerIndicatorEnabled) {
            toggle();
            return true;
        }
        return false;
    }

    /** Called when the drawer has closed. */
    public void onDrawerClosed(View drawerView) {
        showDrawerState(false);
    }

    /** Called when the drawer has opened. */
    public void onDrawerOpened(View drawerView) {
        showDrawerState(true);
    }

    /** Turns the icon to the drawer's state and, while the indicator is on, sets its description. */
    private void showDrawerState(boolean open) {
        slider.setProgress(open ? 1f : 0f);
        if (drawerIndicatorEnabled) {
            setActionBarUpIndicator(slider, open ? closeDrawerContentDescRes : openDrawerContentDescRes);
        }
    }

    /** Opens the start drawer if it is closed, closes it if it is open. */
    private void toggle() {
        View drawer = drawerLayout.findDrawerWithGravity(Gravity.START);
        if (drawer == null) {
            return;
        }
        // This stub ignores the drawer lock mode and checks isDrawerOpen. The support library's
        // toggle checks visibility and leaves a drawer that is locked open or closed as it is.
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer, true);
        } else {
            drawerLayout.openDrawer(drawer);
        }
    }

    /** Whether the action bar shows the home-as-up affordance. */
    private boolean isNavigationVisible() {
        android.app.ActionBar actionBar = activity.getActionBar();
        return actionBar != null
                && (actionBar.getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    /** Sets the home-as-up indicator and its content description. */
    private void setActionBarUpIndicator(Drawable indicator, int contentDescRes) {
        android.app.ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(indicator);
            actionBar.setHomeActionContentDescription(contentDescRes);
        }
    }
}
