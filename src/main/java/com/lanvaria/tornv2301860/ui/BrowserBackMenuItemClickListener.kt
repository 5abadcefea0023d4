/*
 * Handles a pick from the back-history popup by loading all history records again and opening the
 * matching record's url in the current tab.
 */
package com.lanvaria.tornv2301860.ui

import android.view.MenuItem
import android.widget.PopupMenu

internal class BrowserBackMenuItemClickListener(private val listener: BrowserBackLongClickListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val appDatabase = listener.activity.appDatabase
        // first throws if no record carries the clicked item's id.
        val browserHistory = appDatabase!!.browserHistoryDao()
            .getAll().first { it.id == item.itemId }
        val tabFragment = listener.activity!!.currentTabFragment
        tabFragment!!.loadUrl(browserHistory.url)
        return false
    }
}
