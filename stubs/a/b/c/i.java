// Stand-in for the support library's compat activity base class: a platform Activity with a
// fragment manager, an action bar wrapper and back handling through the fragment back stack.
package a.b.c;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class i extends Activity {
    private FragmentManager fragmentManager;
    private t actionBar;

    /** The fragment manager of this activity, created on first use. */
    public FragmentManager l() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }

    /** The action bar wrapper around the platform action bar. */
    public t q() {
        if (actionBar == null || actionBar.e == null) {
            actionBar = new t(getActionBar());
        }
        return actionBar;
    }

    /** Asks for the options menu to be rebuilt. */
    public void o() {
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (!l().popBackStackImmediate()) {
            finish();
        }
    }
}
