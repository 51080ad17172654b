// Stand-in for the support library's compat activity base class: a platform Activity with a
// fragment manager, an action bar wrapper and back handling through the fragment back stack.
package androidx.appcompat.app;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class AppCompatActivity extends Activity {
    private FragmentManager fragmentManager;
    private ActionBar actionBar;

    /** The fragment manager of this activity, created on first use. */
    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) {
            fragmentManager = new FragmentManager(this);
        }
        return fragmentManager;
    }

    /** The action bar wrapper around the platform action bar. */
    public ActionBar getSupportActionBar() {
        if (actionBar == null || actionBar.platformActionBar == null) {
            // This stub never returns null and wraps a null platform bar; AppCompat's
            // getSupportActionBar returns null when the activity has no action bar.
            actionBar = new ActionBar(getActionBar());
        }
        return actionBar;
    }

    /** Asks for the options menu to be rebuilt. */
    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            finish();
        }
    }
}
