package com.lanvaria.tornv2301860.db.shared.repository

import android.content.Context
import android.content.SharedPreferences

/**
 * The browser's saved tabs (JSON written by BrowserUtils) in the shared "SharedPrefManager" file,
 * and the link and image a long press last hit in a tab.
 */
class BrowserRepository(context: Context) {
    companion object {
        private const val KEY_TORN_BROWSER_CONFIGURATION = "b_torn_browser_tabs_configuration"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE)

    var tornBrowserTabsConfiguration: String
        get() = sharedPreferences.getString(KEY_TORN_BROWSER_CONFIGURATION, "") ?: ""
        set(value) {
            sharedPreferences.edit().putString(KEY_TORN_BROWSER_CONFIGURATION, value).apply()
        }

    var hitUrl: String? = ""
    var hitImageUrl: String? = ""
}
