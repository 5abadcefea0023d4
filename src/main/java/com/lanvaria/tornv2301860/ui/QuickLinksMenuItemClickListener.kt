/*
 * Maps each quick-link menu item to a RedirectUrl type string and opens the url that findByType
 * returns in a new browser tab through the activity.
 */
package com.lanvaria.tornv2301860.ui

import android.view.MenuItem
import android.widget.PopupMenu
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.enums.RedirectUrl

internal class QuickLinksMenuItemClickListener(private val listener: QuickLinksLongClickListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Any id not listed below, including items added to the menu later, falls through to
        // findByType with an empty type.
        when (item.itemId) {
            R.id.browser_quick_links_casino -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("casino"))
            R.id.browser_quick_links_city -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("city"))
            R.id.browser_quick_links_event -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("event"))
            R.id.browser_quick_links_faction -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("faction"))
            R.id.browser_quick_links_forum -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("forum"))
            R.id.browser_quick_links_gym -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("gym"))
            // The items entry passes the singular type "item".
            R.id.browser_quick_links_items -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("item"))
            R.id.browser_quick_links_message -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType("message"))
            else -> listener.activity!!.addNewBrowserTab(RedirectUrl.findByType(""))
        }
        // Returns false for every item, so the popup is never told the click was handled.
        return false
    }
}
