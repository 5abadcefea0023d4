/*
 * Controls the settings drawer that slides in from the end edge, where either the app-settings
 * panel or the notification-settings panel is shown. openRightDrawer sets each panel's visibility
 * from a View constant passed by the caller, then opens the drawer. When the drawer closes,
 * CustomDrawer shows app settings again and hides notification settings.
 */
package com.lanvaria.tornv2301860.ui.views

import android.app.Activity
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.lanvaria.tornv2301860.R

@Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
class RightDrawer(private val activity: Activity) {
    var appSettings: View
    var appNotification: View
    var navigationDrawer: DrawerLayout

    init {
        // Each lookup is forced non-null, so the activity's content view must already contain
        // these ids.
        appSettings = activity.findViewById(R.id.app_settings)!!
        appNotification = activity.findViewById(R.id.notification_settings)!!
        navigationDrawer = activity.findViewById(R.id.settings_navigation_drawer)!!
        navigationDrawer.addDrawerListener(CustomDrawer())
    }

    fun openRightDrawer(app: Int, notification: Int) {
        appSettings.visibility = app
        appNotification.visibility = notification
        navigationDrawer.openDrawer(GravityCompat.END)
    }

    val isDrawerOpen: Boolean
        get() = navigationDrawer.isDrawerOpen(GravityCompat.END)

    fun closeDrawers() {
        navigationDrawer.closeDrawers()
    }

    fun setDrawerLockMode(enabled: Boolean) {
        // When disabled, the drawer uses LOCK_MODE_LOCKED_CLOSED: it is closed and a swipe cannot
        // open it.
        if (enabled) {
            navigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            navigationDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    inner class CustomDrawer : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
        override fun onDrawerOpened(drawerView: View) {}
        override fun onDrawerClosed(drawerView: View) {
            appSettings.visibility = View.VISIBLE
            appNotification.visibility = View.GONE
        }

        override fun onDrawerStateChanged(newState: Int) {}
    }
}
