/*
 * A ListView that grows to the full height of its rows instead of scrolling inside itself, and
 * that tells its parent to stop intercepting touches while any row is off screen.
 */
package com.lanvaria.tornv2301860.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.AbsListView
import android.widget.ListView

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class NonScrollListView : ListView {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * Measuring with AT_MOST and Int.MAX_VALUE shr 2, a size that still fits in a MeasureSpec,
     * lets every row count toward the height; pinning layoutParams.height to the result keeps that
     * height on later layouts.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        )
        layoutParams.height = measuredHeight
    }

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

    private fun canScrollVertically(listView: AbsListView?): Boolean {
        if (listView != null && listView.childCount > 0) {
            // For example, a firstVisiblePosition of 0 with the first row's top at -12 still
            // counts as hidden, because part of that row has scrolled above the top edge.
            val firstItemHidden: Boolean = if (listView.firstVisiblePosition != 0
            ) true else listView.getChildAt(0).top != 0
            // Rows are left below while the last adapter row (count - 1) is not on screen.
            val lastItemHidden = listView.lastVisiblePosition < listView.count - 1
            if (firstItemHidden || lastItemHidden) {
                return true
            }
        }
        return false
    }
}
