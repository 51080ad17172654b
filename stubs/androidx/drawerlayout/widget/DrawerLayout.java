// Stand-in for the support library's drawer layout: a FrameLayout whose child with
// layout_gravity "start" is a drawer, hidden until opened; opens and closes are reported to the
// drawer toggle.
package androidx.drawerlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;

public class DrawerLayout extends FrameLayout {
    private ActionBarDrawerToggle listener;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (gravityOf(child) == Gravity.START) {
            child.setVisibility(View.GONE);
        }
    }

    private static int gravityOf(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (!(params instanceof FrameLayout.LayoutParams)) {
            return -1;
        }
        int gravity = ((FrameLayout.LayoutParams) params).gravity;
        if (gravity == -1) {
            return -1;
        }
        return gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    /** The drawer child with the given horizontal gravity, or null. */
    public View findDrawerWithGravity(int gravity) {
        int wanted = gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (gravityOf(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    private boolean isDrawer(View view) {
        return view != null && view.getParent() == this && gravityOf(view) != -1;
    }

    /** Whether the given drawer is open. */
    public boolean isDrawerOpen(View drawer) {
        return isDrawer(drawer) && drawer.getVisibility() == View.VISIBLE;
    }

    /** Opens the given drawer and tells the listener. */
    public void openDrawer(View drawer) {
        // A view that is not a drawer is ignored silently here, whereas the library's DrawerLayout
        // throws IllegalArgumentException for it. This stub also shows the drawer at once instead
        // of sliding it in.
        if (!isDrawer(drawer) || isDrawerOpen(drawer)) {
            return;
        }
        drawer.setVisibility(View.VISIBLE);
        drawer.bringToFront();
        if (listener != null) {
            listener.onDrawerOpened(drawer);
        }
    }

    /** Closes the given drawer and tells the listener; the close is immediate either way. */
    public void closeDrawer(View drawer, boolean animate) {
        if (!isDrawerOpen(drawer)) {
            return;
        }
        drawer.setVisibility(View.GONE);
        if (listener != null) {
            listener.onDrawerClosed(drawer);
        }
    }

    /** Sets the toggle that is told of opens and closes. */
    public void setDrawerListener(ActionBarDrawerToggle toggle) {
        listener = toggle;
    }
}
