/*
 * Provides an app widget base whose list contents are refreshed through a caller-supplied update
 * function, not through onUpdate. onEnabled and onReceive both look up every placed instance of
 * the concrete subclass via javaClass and pass each id to widgetUpdateFunction, so one broadcast
 * refreshes all instances. Option changes only tell the list's factory that its data changed,
 * using the list view id that WidgetHelper resolves from widgetName.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import app.widget3.WidgetHelper
import com.lanvaria.tornv2301860.widgets.utils.WidgetAction

/**
 * Base Widget class containing common functionality for all the widgets in the application
 *
 * @property widgetUpdateFunction Function invoked to update a single widget instance
 */
open class BaseWidgetProvider(
  private val widgetName: String,
  updater: AppWidgetUpdater
) : AppWidgetProvider() {

  val widgetUpdateFunction: (Context, AppWidgetManager, Int) -> Unit = updater::updateAppWidget

  companion object {
    const val TAG = "BaseListWidget"
  }

  private val widgetAction = WidgetAction(widgetName)

  override fun onUpdate(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetIds: IntArray,
  ) {
    // Updates are driven by onEnabled and onReceive
  }

  /**
   * Resizing or other option changes fetch nothing new; the collection's factory is only asked to
   * reload its current data. A null context throws here.
   */
  override fun onAppWidgetOptionsChanged(
    context: Context?,
    appWidgetManager: AppWidgetManager?,
    appWidgetId: Int,
    newOptions: Bundle?,
  ) {
    // Trigger the update (and notify the RemoteViewsFactory to refresh)
    appWidgetManager?.notifyAppWidgetViewDataChanged(
      appWidgetId,
      WidgetHelper.getListViewId(context!!,
        widgetName))
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)

    val appWidgetManager = AppWidgetManager.getInstance(context)
    val ids = appWidgetManager.getAppWidgetIds(ComponentName(context!!, javaClass))

    for (appWidgetId in ids!!) {
      widgetUpdateFunction(context, appWidgetManager!!, appWidgetId)
    }
  }

  /**
   * super dispatches the standard widget callbacks first; then every received intent, whatever its
   * action, reruns the update for all instances. A null context skips the refresh.
   */
  override fun onReceive(context: Context?, intent: Intent?) {
    super.onReceive(context, intent)
    val appWidgetManager = AppWidgetManager.getInstance(context)

    context?.let { ctx ->
      val ids = appWidgetManager.getAppWidgetIds(ComponentName(ctx, javaClass))
      ids!!.forEach {
        widgetUpdateFunction(ctx, appWidgetManager!!, it)
      }
    }
  }

  override fun onDisabled(context: Context) {
    super.onDisabled(context)
  }
}
