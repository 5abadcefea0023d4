/*
 * Feeds each touch event to a lazily built GestureDetector, whose fling callback turns the fling's
 * displacement into one of three swipe callbacks that subclasses override.
 */
package com.lanvaria.tornv2301860.utils

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Tells its subclass of the horizontal and downward swipes on the view it listens to; the touch
 * itself stays with the view.
 */
open class OnSwipeTouchListener : View.OnTouchListener {
    private var gestureDetector: GestureDetector? = null

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The detector is built on the first touch because it needs the view's context; later
        // touches reuse it.
        val detector = gestureDetector ?: GestureDetector(v.context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep tracking the gesture and report
            // the fling.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                val dx = e2.x - (e1 ?: return false).x
                val dy = e2.y - e1.y
                when {
                    // Horizontal wins when it is larger than vertical and over 100px; for example,
                    // dx = -150 and dy = 40 gives onSwipeLeft. Upward or short flings return
                    // false.
                    abs(dx) > abs(dy) && abs(dx) > SWIPE_DISTANCE -> if (dx > 0) onSwipeRight() else onSwipeLeft()
                    dy > SWIPE_DISTANCE -> onSwipeDown()
                    else -> return false
                }
                return true
            }
        }).also { gestureDetector = it }
        detector.onTouchEvent(event)
        return false
    }

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    open fun onSwipeDown() {}

    companion object {
        private const val SWIPE_DISTANCE = 100
    }
}
