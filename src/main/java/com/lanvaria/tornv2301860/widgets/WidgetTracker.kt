/*
 * Keeps one boolean per widget receiver class, keyed by its simple name, in private shared
 * preferences to record whether that widget is placed. markWidgetActive sets the flag true, and
 * checkAndClearWidgetState sets it false only once the system reports no instances. The query
 * methods only read these stored flags back.
 */
package com.lanvaria.tornv2301860.widgets

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences

object WidgetTracker {
    private const val PREF_NAME = "widget_active_state"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    fun markWidgetActive(context: Context, receiverClass: Class<*>) {
        getPrefs(context).edit().putBoolean(receiverClass.simpleName, true).apply()
    }

    /**
     * Never sets a flag true, so a receiver that still has instances keeps whatever flag it
     * already had.
     */
    fun checkAndClearWidgetState(context: Context, receiverClass: Class<*>) {
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, receiverClass)
        val ids = manager.getAppWidgetIds(component)
        if (ids.isEmpty()) {
            getPrefs(context).edit().putBoolean(receiverClass.simpleName, false).apply()
        }
    }

    /**
     * Writes one widget's flag through the editor given (the receivers' form).
     */
    fun setFlag(receiverClass: Class<*>, editor: SharedPreferences.Editor, active: Boolean) {
        editor.putBoolean(receiverClass.simpleName, active).apply()
    }

    fun isAnyWidgetPlaced(context: Context): Boolean {
        // Treats every entry in the file as a widget flag, so an empty file gives false.
        return getPrefs(context).all.values.any { it == true }
    }

    fun isWidgetPlaced(context: Context, receiverClass: Class<*>): Boolean {
        return getPrefs(context).getBoolean(receiverClass.simpleName, false)
    }

    fun isAnyProvidedWidgetPlaced(context: Context, classes: List<Class<*>>): Boolean {
        val prefs = getPrefs(context)
        return classes.any { receiver ->
            prefs.getBoolean(receiver.simpleName, false)
        }
    }

    /**
     * Returns keys for both true and false entries, so a cleared widget is still listed.
     */
    fun getListOfWidgets(context: Context) : Collection<Any?> {
        return getPrefs(context).all.keys
    }
}
