package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context

/**
 * Draws one instance of a list widget.
 */
interface AppWidgetUpdater {
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int)
}
