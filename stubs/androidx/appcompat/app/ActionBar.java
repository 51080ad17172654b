// Stand-in for the support library's action bar: hands every call on to the platform ActionBar
// it wraps.
package androidx.appcompat.app;

public class ActionBar {
    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;

    /** The platform action bar (null when the window has none). */
    final android.app.ActionBar platformActionBar;

    ActionBar(android.app.ActionBar platformActionBar) {
        this.platformActionBar = platformActionBar;
    }

    /** Shows or hides the home-as-up affordance. */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        // Without a platform bar this stub drops the call; AppCompat gives callers a null action
        // bar instead.
        if (platformActionBar != null) {
            platformActionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Sets the display options selected by mask. */
    public void setDisplayOptions(int options, int mask) {
        if (platformActionBar != null) {
            platformActionBar.setDisplayOptions(options, mask);
        }
    }

    /** Sets the title shown in the bar. */
    public void setTitle(CharSequence title) {
        platformActionBar.setTitle(title);
    }
}
