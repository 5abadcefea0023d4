/*
 * A long press shows a quick-links popup, inflated from quick_links_menu and anchored on the
 * browser toolbar. Picks go to QuickLinksMenuItemClickListener.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import android.widget.PopupMenu
import com.lanvaria.tornv2301860.R

internal class QuickLinksLongClickListener(val activity: AppActivity?) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val view = activity!!.findViewById<View>(R.id.browser_toolbar)
        val menu = PopupMenu(activity, view)
        menu.menuInflater.inflate(R.menu.quick_links_menu, menu.menu)
        menu.setOnMenuItemClickListener(QuickLinksMenuItemClickListener(this))
        menu.show()
        // Returning false reports the long click as not consumed.
        return false
    }
}
