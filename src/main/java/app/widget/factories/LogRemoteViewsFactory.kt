/*
 * Turns a JSON map of log entries passed in the launching intent into rows for a collection
 * widget, one RemoteViews per entry. onCreate parses the map once, copies each key into its
 * entry's id, sorts the entries and stores them in items along with a base time and widget id.
 * getCount and getViewAt then read that stored state: each row gets an elapsed-time label, a
 * styled and coloured title, a tinted category icon and a fill-in click intent. onCreate must run
 * before any row is built, because the other methods only read what it leaves behind.
 */
package app.widget.factories

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.browser3.AppHelper
import app.browser3.TimeFormatter
import app.widget3.WidgetHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.LogData
import com.lanvaria.tornv2301860.widgets.data.WidgetColors
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import logging.AppLogger
import sorting.SortOrderComparator

/**
 * A null intent leaves items empty, so the widget shows no rows.
 */
class LogRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent?
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Set in onCreate and never changed after, so positions stay tied to the same entries.
     */
    private var items: ArrayList<LogData> = ArrayList()
    /**
     * The server's current time in seconds, used as the "now" for every row's elapsed label.
     */
    private var baseTimestamp: Long = 0
    private var widgetId: Int = 0
    override fun onCreate() {
        if (intent != null) {
            AppLogger.e()

            // Extract data from the intent
            val itemsListJson = intent.getStringExtra("items_list")?.replace(",\"params\":[]","")
            // The raw string has empty "params" arrays removed before parsing, so Gson leaves
            // params null instead of reading a JSON array into an object field.
            val logsMap: Map<String, LogData> =
                Gson().fromJson(itemsListJson, object : TypeToken<Map<String, LogData>>() {}.type)

            val itemsList = ArrayList<LogData>()
            val serverTimestamp = intent.getStringExtra("current_date")?.let { AppHelper.parseHttpDate(it) }?.time
            // The parsed date is in milliseconds; dividing by 1000 gives seconds, e.g.
            // 1700000000123 becomes 1700000000.
            baseTimestamp = serverTimestamp!! / 1000

            // Falls back to 2 when the extra is absent.
            widgetId = intent.getIntExtra("widget_id",2)

            // Map keys are not part of each entry's JSON, so they are copied into id here.
            for ((idKey, logData) in logsMap) {
                logData.id = idKey
                itemsList.add(logData)
            }

            // Lists of zero or one entry need no sort.
            if (itemsList.size > 1)
                Collections.sort(itemsList, SortOrderComparator(13))

            items = itemsList
        }
    }

    override fun onDataSetChanged() {
        // Only logs; items is not reloaded, so new data needs a new factory instance.
        AppLogger.e("Updated items count: ${items.size}")
    }

    override fun onDestroy() {}

    override fun getCount(): Int {
        return items.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        val item = items[position]

        AppLogger.e(item.log, item.title)
        Gson().toJson(item)
        AppLogger.e()

        val views = RemoteViews(context.packageName, R.layout.item_log)
        // Elapsed text between the server's time at load and this entry's timestamp.
        val latencyText = TimeFormatter.formatElapsed(baseTimestamp, item.timestamp)
        val text = SpannableString(item.title)
        AppLogger.e()
        // A named colour in params wins; otherwise the default blue text colour is used.
        val indicatorColor = if (item.params?.color != null) {
            context.getColor(WidgetColors.findByName(item.params.color))
        } else ContextCompat.getColor(context, R.color.tornwidget_blue_text)

        views.setTextViewText(R.id.timestampTxt, latencyText)

        val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
        val options = appWidgetManager.getAppWidgetOptions(widgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)

        // Layout columns come from the minimum width, e.g. 250 dp minus 30 is 220, and 220 / 70
        // gives 3.
        val widgetWidthDp = minWidth - 30
        val size = widgetWidthDp / 70
        WidgetHelper.updateVisibility(views, size)

        AppLogger.e("LOG: ${item.category.lowercase(Locale.getDefault())}")
        var drawable: Drawable?
        try {
            // The icon is looked up by category name, e.g. "Item Market" becomes
            // ic_widget_item_market.
            drawable =
                VectorDrawableCompat.create(
                    context.resources,
                    context.resources.getIdentifier(
                        "ic_widget_${item.category.lowercase(Locale.ROOT).replace(" ", "_")}",
                        "drawable",
                        context.packageName
                    ),
                    null
                )

        } catch (e: Exception) {
            AppLogger.e()
            // If creating the category icon throws, the default widget icon is used instead.
            drawable = VectorDrawableCompat.create(
                    context.resources,
                    R.drawable.ic_widget_default,
                    null
                )
        }

        // Italic and bold apply whenever those params are present, whatever their value, and both
        // can stack.
        if (item.params?.italic != null) {
            text.setSpan(StyleSpan(Typeface.ITALIC), 0, text.length, 0)
        }
        if (item.params?.bold != null) {
            text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        }

        views.setTextViewText(R.id.logTextTxt, text)
        views.setTextColor(R.id.logTextTxt, indicatorColor)
        // The icon takes the same colour as the text, then becomes a bitmap because RemoteViews
        // cannot hold a Drawable.
        drawable!!.setTint(indicatorColor)
        views.setImageViewBitmap(R.id.logImage, drawable.toBitmap())

        // The fill-in intent is merged into the widget's click template and carries the entry
        // title.
        views.setOnClickFillInIntent(
            R.id.rootLayout,
            WidgetHelper.createUrlIntent(
                WIDGET_LOG_OPEN_ITEM_ACTION,
                item.title
            )
        )
        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Ids are positions, which stay stable because items never changes after onCreate.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true

    companion object {
        const val WIDGET_LOG_OPEN_ITEM_ACTION = "torn_widget_log_open_item_click_action"
    }
}
