/*
 * Opens the forward page picked from the popup by taking a fresh copy of the current tab's
 * back-forward list and reading the entry at the item id.
 */
package com.lanvaria.tornv2301860.ui

import android.view.MenuItem
import android.widget.PopupMenu

internal class BrowserForwardMenuItemClickListener(private val listener: BrowserForwardLongClickListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val webView = listener!!.activity!!.currentTabFragment!!.webView
        val webHistoryItems = webView!!.copyBackForwardList()
        val tabFragment = listener.activity!!.currentTabFragment
        // The item id is the history index set by BrowserForwardLongClickListener.
        tabFragment!!.loadUrl(webHistoryItems.getItemAtIndex(item.itemId).url)
        return false
    }
}
