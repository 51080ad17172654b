// Stand-in for the support library's fragment transaction: one replace, optionally added to the
// back stack, handed to the fragment manager on commit.
package a.i.a;

import androidx.fragment.app.Fragment;

public class a_2 {
    private final k manager;
    int containerId;
    Fragment fragment;
    boolean addToBackStack;
    private boolean committed;

    public a_2(k manager) {
        this.manager = manager;
    }

    /** Replace: show the fragment in the container with this id. */
    public a_2 e(int containerId, Fragment f) {
        this.containerId = containerId;
        this.fragment = f;
        return this;
    }

    /** Adds this transaction to the back stack; the name (may be null) is not used. */
    public a_2 c(String name) {
        this.addToBackStack = true;
        return this;
    }

    /** Commits; the transaction runs on the main thread after the current work. */
    public void g() {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        manager.enqueue(this);
    }
}
