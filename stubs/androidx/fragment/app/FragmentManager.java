// Stand-in for the support library's fragment manager: runs committed transactions on the main
// thread, one fragment per container, with a back stack of replaced fragments.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentManager {
    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HashMap<Integer, Fragment> current = new HashMap<>();
    private final ArrayList<BackStackEntry> backStack = new ArrayList<>();

    private static class BackStackEntry {
        final int containerId;
        final Fragment previous;

        BackStackEntry(int containerId, Fragment previous) {
            this.containerId = containerId;
            this.previous = previous;
        }
    }

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    /** Starts a transaction on this manager. */
    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** Queues a committed transaction; it runs after the current main-thread work. */
    void enqueue(final FragmentTransaction transaction) {
        handler.post(new Runnable() {
            public void run() {
                execute(transaction);
            }
        });
    }

    private void execute(FragmentTransaction transaction) {
        if (activity.isDestroyed() || transaction.fragment == null) {
            return;
        }
        Fragment previous = current.get(transaction.containerId);
        if (transaction.addToBackStack) {
            backStack.add(new BackStackEntry(transaction.containerId, previous));
        }
        show(transaction.containerId, transaction.fragment);
    }

    /** Replaces whatever the container shows with the given fragment (null leaves it empty). */
    private void show(int containerId, Fragment fragment) {
        ViewGroup container = (ViewGroup) activity.findViewById(containerId);
        Fragment old = current.remove(containerId);
        if (old != null) {
            old.onStop();
            if (old.view != null && container != null) {
                container.removeView(old.view);
            }
            old.view = null;
        }
        if (fragment == null) {
            return;
        }
        current.put(containerId, fragment);
        fragment.host = activity;
        View view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        fragment.view = view;
        if (view != null && container != null) {
            container.addView(view);
        }
        // Here onStart runs as soon as the view is placed, whatever state the activity is in. The
        // library moves a fragment to started only as far as its host's lifecycle allows.
        fragment.onStart();
    }

    /**
     * Undoes the last transaction that was added to the back stack, showing the fragment that
     * was there before it. Returns false when the back stack is empty.
     */
    public boolean popBackStackImmediate() {
        // Committed transactions still waiting in the handler queue are not run first here, unlike
        // the library, which executes pending transactions before popping.
        if (backStack.isEmpty()) {
            return false;
        }
        BackStackEntry entry = backStack.remove(backStack.size() - 1);
        show(entry.containerId, entry.previous);
        return true;
    }
}
