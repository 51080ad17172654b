// Stand-in for the support library's fragment transaction: one replace, optionally added to the
// back stack, handed to the fragment manager on commit.
package androidx.fragment.app;

public class FragmentTransaction {
    private final FragmentManager manager;
    int containerId;
    Fragment fragment;
    boolean addToBackStack;
    private boolean committed;

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    /** Shows the fragment in the container with this id, in place of what it shows now. */
    public FragmentTransaction replace(int containerId, Fragment f) {
        this.containerId = containerId;
        this.fragment = f;
        return this;
    }

    /** Adds this transaction to the back stack; the name (may be null) is not used. */
    public FragmentTransaction addToBackStack(String name) {
        this.addToBackStack = true;
        return this;
    }

    /** Commits; the transaction runs on the main thread after the current work. */
    public void commit() {
        if (committed) {
            throw new IllegalStateException("commit already called");
        }
        committed = true;
        // Commit returns nothing here. The library returns the back stack entry's id, or a
        // negative number when the transaction was not added to the back stack.
        manager.enqueue(this);
    }
}
