/*
 * Opens a tab menu only when the already selected tab is tapped again; selecting or leaving a tab
 * does nothing.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import android.widget.PopupMenu
import com.google.android.material.tabs.TabLayout
import com.lanvaria.tornv2301860.R

class TabSelectedListener(val activity: AppActivity?) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {}
    override fun onTabUnselected(tab: TabLayout.Tab) {}
    override fun onTabReselected(tab: TabLayout.Tab) {
        val tabs = activity!!.findViewById<TabLayout>(R.id.tabs_layout)!!
        val tabAt = tabs.getTabAt(tab.position)
        var view: View? = null
        // Anchors the popup on the tapped tab's view and falls back to the whole tab strip when no
        // tab exists at that position.
        view = if (tabAt != null) {
            tabAt.view
        } else {
            tabs
        }
        val menu = PopupMenu(activity, view)
        menu.menuInflater.inflate(R.menu.tab_menu, menu.menu)
        val tabsList = activity.browserUtils!!.tabsConfigurationList
        val menuItemClose = menu.menu.findItem(R.id.browser_menu_close)
        // Close is hidden when the tab configuration list is empty.
        if (tabsList!!.listSize == 0) {
            menuItemClose.isVisible = false
        }
        menu.show()
        // The click listener is attached after show; picks go to TabMenuItemClickListener.
        menu.setOnMenuItemClickListener(TabMenuItemClickListener(this))
    }
}
