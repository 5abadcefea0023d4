/*
 * Shows a popup menu anchored on the back arrow that lists the final five records returned by the
 * history DAO's getAll. Each item uses the record id as its id, which
 * BrowserBackMenuItemClickListener later matches to find the record again.
 */
package com.lanvaria.tornv2301860.ui

import android.view.View
import android.widget.PopupMenu
import com.lanvaria.tornv2301860.R

internal class BrowserBackLongClickListener(val activity: AppActivity) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        val view = activity.findViewById<View>(R.id.toolbar_arrow_back)
        val menu = PopupMenu(activity, view)
        val appDatabase = activity.appDatabase
        val browserHistoryDao = appDatabase!!.browserHistoryDao()
        val last5Records = browserHistoryDao.getAll().takeLast(5)
        if (last5Records != null && last5Records.size > 0) {
            for (browserHistory in last5Records) {
                // The record id serves as both the item id and its sort order.
                menu.menu.add(1, browserHistory.id, browserHistory.id, browserHistory.title)
            }
        }
        menu.setOnMenuItemClickListener(BrowserBackMenuItemClickListener(this))
        menu.show()
        return true
    }
}
