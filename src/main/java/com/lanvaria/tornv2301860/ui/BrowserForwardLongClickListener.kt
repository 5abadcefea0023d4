/*
 * Shows a popup anchored on the forward arrow that lists the pages ahead of the current one in the
 * current tab's WebView history. Titles are cleaned by BrowserUtils.removeTextFromTitle.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import android.widget.PopupMenu
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.utils.BrowserUtils

internal class BrowserForwardLongClickListener(val activity: AppActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val tabFragment = activity!!.currentTabFragment
        val webView = tabFragment!!.webView
        val webHistoryItems = webView!!.copyBackForwardList()
        val view = activity.findViewById<View>(R.id.toolbar_arrow_forward)
        val menu = PopupMenu(activity, view)
        // Starts one past the current entry so that only forward pages appear; with current index
        // 2 in a list of 5, items 3 and 4 are shown. The list index becomes the item id for
        // BrowserForwardMenuItemClickListener.
        for (i in webHistoryItems.currentIndex + 1 until webHistoryItems.size) {
            if (i < 0) {
                break
            }
            val item = webHistoryItems.getItemAtIndex(i)
            menu.menu.add(1, i, i, BrowserUtils.removeTextFromTitle(item!!.title))
        }
        menu.setOnMenuItemClickListener(BrowserForwardMenuItemClickListener(this))
        menu.show()
        return true
    }
}
