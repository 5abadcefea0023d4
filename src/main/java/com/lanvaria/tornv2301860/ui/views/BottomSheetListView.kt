package com.lanvaria.tornv2301860.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.ListView

/**
 * A ListView for use inside a bottom sheet that keeps vertical drags for itself instead of letting
 * the sheet take them.
 */
class BottomSheetListView(context: Context?, attrs: AttributeSet?) : ListView(context, attrs) {

    /*
     This will redirect touch events of the listview to itself and help us perform scrolling
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (canScrollVertically(this)) {
            this.parent
                .requestDisallowInterceptTouchEvent(true)
        }
        return super.onTouchEvent(ev)
    }

    /*
     Intercept every touch event so that this list handles it itself
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return true
    }

    private fun canScrollVertically(listView: AbsListView?): Boolean {
        if (listView != null && listView.childCount > 0) {
            // True once the list has left its top: either a row other than 0 is first, or row 0 is
            // offset. For example, a first child at top -12 counts.
            val firstItemHidden = if (listView.firstVisiblePosition != 0
            ) true else listView.getChildAt(0).top != 0
            val lastItemHidden = (listView.lastVisiblePosition < listView.count - 1)
            if (firstItemHidden || lastItemHidden) {
                return true
            }
        }
        return false
    }
}
