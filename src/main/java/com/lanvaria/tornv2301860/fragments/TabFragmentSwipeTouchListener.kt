/*
 * Turns touches on a TabFragment's WebView into on/off decisions for its pull-to-refresh layout.
 * Each touch records its y position and enables refresh only when the page is scrolled to the top.
 * A page script's swipeMenu flag then overrides that once its callback returns. Horizontal swipes
 * disable refresh, and a downward swipe applies a y check followed by the page's chatRoot flag.
 */
package com.lanvaria.tornv2301860.fragments

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback

import com.lanvaria.tornv2301860.utils.OnSwipeTouchListener

class TabFragmentSwipeTouchListener(private val tabFragment: TabFragment) : OnSwipeTouchListener() {

    private var detectedY: Float = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        detectedY = event.y
        tabFragment.swipeRefreshLayout?.isEnabled =
            tabFragment.webView != null && tabFragment.webView!!.scrollY == 0

        //Let the page's swipe menu state decide whether refresh is enabled
        tabFragment.webView!!.evaluateJavascript(
            "javascript:(function() { return swipeMenu;})()",
            object :
                ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    // The script result arrives as a JSON string, so only the text "true" enables
                    // refresh; "false", "null" or a null value disable it.
                    val enable = value?.toBoolean() == true
                    tabFragment.swipeRefreshLayout!!.isEnabled = enable
                }
            })
        return super.onTouch(v, event)
    }

    override fun onSwipeRight() {
        super.onSwipeRight()
        tabFragment.swipeRefreshLayout!!.isEnabled = false
    }

    override fun onSwipeLeft() {
        super.onSwipeLeft()
        tabFragment.swipeRefreshLayout!!.isEnabled = false
    }

    override fun onSwipeDown() {
        super.onSwipeDown()
        if (tabFragment.swipeRefreshLayout != null) {
            // A swipe that starts at y 250 enables refresh and one at y 300 does not, but the
            // chatRoot callback below replaces this value once it returns.
            tabFragment.swipeRefreshLayout?.isEnabled = detectedY < 300
        }
        tabFragment.webView!!.evaluateJavascript(
            "javascript:(function() { return chatRoot;})()",
            object :
                ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    Log.d("TabFragment", "onSwipeDown1: ".plus(value?.toBoolean() == true))
                    tabFragment.swipeRefreshLayout!!.isEnabled = value?.toBoolean() == true
                }
            })
    }

}
