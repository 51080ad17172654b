// Stand-in for the support library's fragment base class: a piece of UI that the fragment
// manager places into a container of its host activity.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    /** The activity this fragment is attached to; set by the fragment manager. */
    Activity host;
    /** The view this fragment currently shows; set and cleared by the fragment manager. */
    View view;
    Bundle arguments;

    /** Builds this fragment's view. The default has no view. */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /** Returns the host activity. */
    public final Activity getActivity() {
        return host;
    }

    /** Called after the view has been added to its container. */
    public void onStart() {
    }

    /** Called before the view is taken out of its container. */
    public void onStop() {
    }

    /** Sets the arguments of this fragment. */
    public void setArguments(Bundle args) {
        arguments = args;
    }
}
