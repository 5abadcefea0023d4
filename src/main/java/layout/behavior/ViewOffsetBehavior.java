/*
 * CoordinatorLayout behavior that lays out a child, then records its laid-out top and left in a
 * SameInitRunnable created on first layout and moves the child by the difference between current
 * and recorded positions.
 */
package layout.behavior;

import helpers.SameInitRunnable;

import views.ViewCompat;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.WeakHashMap;

public abstract class ViewOffsetBehavior extends coordinator.LayoutBehavior {
    public SameInitRunnable offsetHelper;

    @Override
    public boolean onLayoutChild(CoordinatorLayout coordinatorLayout, View view, int i) {
        layoutChild(coordinatorLayout, view, i);
        if (this.offsetHelper == null) {
            this.offsetHelper = new SameInitRunnable(view);
        }

        SameInitRunnable sameInitRunnable = this.offsetHelper;
        View view2 = (View) sameInitRunnable.view;
        sameInitRunnable.layoutTop = view2.getTop();
        sameInitRunnable.layoutLeft = view2.getLeft();

        SameInitRunnable sameInitRunnable2 = this.offsetHelper;
        View view3 = (View) sameInitRunnable2.view;
        // The recorded values were just read from the same view, so both offsets here come to 0.
        int i2 = 0 - (view3.getTop() - sameInitRunnable2.layoutTop);
        WeakHashMap weakHashMap = ViewCompat.animators;
        view3.offsetTopAndBottom(i2);
        view3.offsetLeftAndRight(0 - (view3.getLeft() - sameInitRunnable2.layoutLeft));
        return true;
    }

    /**
     * Subclasses override this to change how the child is placed.
     */
    public void layoutChild(CoordinatorLayout coordinatorLayout, View view, int i) {
        coordinatorLayout.q(view, i);
    }
}
