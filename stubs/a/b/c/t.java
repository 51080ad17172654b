// Stand-in for the support library's action bar wrapper: hands every call on to the platform
// ActionBar held in e.
package a.b.c;

import android.app.ActionBar;

public class t {
    /** The platform action bar (null when the window has none). */
    public final ActionBar e;

    public t(ActionBar actionBar) {
        this.e = actionBar;
    }

    /** Shows or hides the home-as-up affordance. */
    public void c(boolean enabled) {
        if (e != null) {
            e.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /** Sets the display options selected by mask. */
    public void f(int options, int mask) {
        if (e != null) {
            e.setDisplayOptions(options, mask);
        }
    }
}
