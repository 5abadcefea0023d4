/*
 * Acts on the tab popup menu. Close removes the page at the ViewPager's current position and then
 * refreshes the close button and toggles the tab list. Share sends the current tab's url as plain
 * text through an ACTION_SEND intent.
 */
package com.lanvaria.tornv2301860.ui

import android.content.Intent
import android.view.MenuItem
import android.widget.PopupMenu
import com.lanvaria.tornv2301860.R

internal class TabMenuItemClickListener(private val listener: TabSelectedListener) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.browser_menu_close -> {
                // The page removed is the one at viewPager.currentItem, not a position passed in
                // from the menu.
                listener.activity!!.collectionPagerAdapter!!.removeTab(listener.activity!!.viewPager!!.currentItem)
                listener.activity!!.handleCloseTabButton()
                listener.activity!!.toggleTabListVisibility()
                return true
            }
            R.id.browser_menu_share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, listener.activity!!.currentTabFragment!!.webView!!.url)
                sendIntent.type = "text/plain"
                listener.activity!!.startActivity(sendIntent)
                return true
            }
        }
        // Items other than close and share return false and are left unhandled.
        return false
    }
}
