package com.lanvaria.tornv2301860.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's plain preferences file, "SharedPrefManager", which the db.shared repositories share.
 */
object SharedPrefManager {
    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("SharedPrefManager", Context.MODE_PRIVATE)

    @JvmStatic
    fun getEditor(context: Context): SharedPreferences.Editor = getPrefs(context).edit()
}
