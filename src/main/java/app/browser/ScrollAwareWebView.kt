/*
 * A WebView that switches its parent SwipeLayoutNoScrollUp on and off. Every touch-down disables
 * the refresh layout, and only a qualifying overscroll enables it again. When the parent is
 * another type, both overrides just defer to WebView.
 */
package app.browser

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewParent
import android.webkit.WebView

internal class ScrollAwareWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    // Hands the gesture back to the parent refresh layout only when overscrolled at the top of the page.
    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        val webView = this
        // This is true only when the page can still scroll downward and this overscroll was
        // clamped vertically.
        val canScrollDown = webView.canScrollVertically(1) && clampedY
        val parent = this.parent
        if (parent is SwipeLayoutNoScrollUp) {
            val swipeRefresh = parent
            // Returns unless both hold. For example, clampedY at scrollY 0 with more content below
            // goes on to enable refresh, while scrollY 11 returns early.
            if (!canScrollDown || scrollY > 10) {
                return
            }
            // Overscroll is set to never (2) around enabling the layout and left as "if content
            // scrolls" (1) afterwards.
            webView.setOverScrollMode(2)
            swipeRefresh.setEnabled(true)
            webView.setOverScrollMode(1)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val parent = this.parent
        if (parent is SwipeLayoutNoScrollUp) {
            val swipeRefresh = parent
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                // Disabling the layout on ACTION_DOWN gives the WebView the gesture. Only
                // onOverScrolled turns refresh back on.
                swipeRefresh.setEnabled(false)
            }
        }
        return super.onTouchEvent(event)
    }
}
