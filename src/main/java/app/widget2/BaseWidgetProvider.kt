package app.widget2

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import app.widget3.WidgetHelper

/**
 * Base of the list widgets (log, messages, events): every update draws each id through the
 * widget's updater; a resize only asks the list to reload its rows.
 */
open class BaseWidgetProvider(
    private val widgetName: String,
    private val updater: AppWidgetUpdater
) : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updater.updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, WidgetHelper.getListViewId(context, widgetName))
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
    }
}
