/*
 * Feeds the scrollable list in the log home-screen widget by turning a JSON map of log entries,
 * delivered in an Intent, into a list sorted newest first, with one RemoteViews row per entry.
 * Data arrives by one path: first from the creating Intent in onCreate, later from broadcasts
 * caught by the receiver registered there. Both go through collectDataFromIntent, which replaces
 * list, timestamp and widgetId. getCount and getViewAt then read that shared state, showing each
 * entry's age against the stored current date, a tinted category icon and a styled title.
 * onDestroy must unregister the receiver that onCreate registered.
 */
package com.lanvaria.tornv2301860.widgets.factories

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.utils.DateUtils
import com.lanvaria.tornv2301860.utils.GeneralUtils
import com.lanvaria.tornv2301860.widgets.data.LogData
import com.lanvaria.tornv2301860.widgets.data.WidgetColors
import com.lanvaria.tornv2301860.widgets.utils.WidgetAction
import com.lanvaria.tornv2301860.widgets.utils.WidgetUtils
import java.util.Locale

class LogRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent?
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Entries in display order, newest first, replaced as a whole on each update rather than
     * edited in place, so getCount and getViewAt read one complete set.
     */
    private var list = ArrayList<LogData>()
    /**
     * Reference time in seconds that row ages are measured from, taken from the sender's
     * current_date rather than the device clock.
     */
    private var timestamp: Long = 0
    /**
     * Widget whose size options decide the row layout; stays invalid until the first Intent is
     * read.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Catches later dataset pushes for the log widget and rebuilds the state from their extras.
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            collectDataFromIntent(intent = intent)
        }
    }

    override fun onCreate() {
        // Only broadcasts carrying the log widget's update action reach the receiver.
        val filter = IntentFilter(WidgetAction("log").updateRemoteViewFactoryDataset)

        // From Android 13 a receiver can be registered with an export flag; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else {
            context.registerReceiver(broadcastReceiver, filter)
        }

        // The Intent that created the factory may already carry items, so the first list is built
        // here without waiting for a broadcast.
        intent?.let {
            collectDataFromIntent(it)
        }
    }

    private fun collectDataFromIntent(intent: Intent) {
        Log.d(TAG, "collectDataFromIntent: ")
        // Removing an empty params array lets Gson leave params null for such entries, instead of
        // failing to map an array onto the params object.
        val jsonListOfItems =
            intent.getStringExtra("items_list")?.replace(",\"params\":[]", "")

        val listOfItems: Map<String, LogData> = Gson().fromJson(
            jsonListOfItems,
            object : TypeToken<Map<String, LogData>>() {}.type
        )

        val listOfSolidItems = arrayListOf<LogData>()

        // Requires current_date to be present and parseable; the millisecond value is divided down
        // to seconds, e.g. 5000 ms becomes 5.
        timestamp = (intent.getStringExtra("current_date")
            ?.let { GeneralUtils.convertServerDateToTimestamp(it)?.time })!! / 1000
        widgetId = intent.getIntExtra("widget_id", 2)

        // parse to list<> and add id to object
        listOfItems.forEach {
            // The map key becomes the entry's id, so each entry keeps its key once the map is
            // flattened into a list.
            val data = it.value
            data.id = it.key
            listOfSolidItems.add(data)
        }

        // sort data
        listOfSolidItems.sortByDescending { it.timestamp }

        // The list is assigned only at the end, so an exception while parsing leaves the previous
        // list in place.
        list = listOfSolidItems
    }

    override fun onDataSetChanged() {
        // Does no loading; the list already holds whatever collectDataFromIntent last stored.
        Log.d(TAG, "onDataSetChanged: ${list.size}")
    }

    override fun onDestroy() {
        context.unregisterReceiver(broadcastReceiver)
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Builds one row with the relative time, a layout sized to the widget width, the category icon
     * tinted in the entry colour, the styled title and a click fill-in carrying the title.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val element = list[position]

        Log.d(TAG, "getViewAt: $position --- Log: ${element.log} - Title: ${element.title}")
        Log.d(TAG, "getViewAt2: ${Gson().toJson(element)}")

        val remoteViews = RemoteViews(
            context.packageName, R.layout.widget_log_item
        )

        // The entry's age is measured from the stored current date, not from the moment of
        // drawing.
        val time = DateUtils.calculateTimeDifference(timestamp, element.timestamp)
        val title = SpannableString(element.title)
        val color1 = element.params?.color
        Log.d(TAG, "getViewAt: color1 $color1")
        // Context.getColor needs API 23, so older devices and entries without a colour name fall
        // back to the default body text colour.
        val color =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                element.params?.color?.let { context.getColor(WidgetColors.findByName(it)) }
                    ?: ContextCompat.getColor(context, R.color.widget_log_body_item_text)
            } else ContextCompat.getColor(context, R.color.widget_log_body_item_text)

        // general values
        remoteViews.setTextViewText(R.id.widget_base_item_time, time)

        // get widget size
        val widgetOptions =
            AppWidgetManager.getInstance(context.applicationContext).getAppWidgetOptions(widgetId)
        // The minimum width from the host's options becomes a column count, which adjusts the row
        // layout.
        val minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val numberOfColumns = WidgetUtils.getWidgetCellsForSize(minWidth)
        WidgetUtils.updateWidgetViewByCells(remoteViews, numberOfColumns)

        val key = element.category.lowercase(Locale.getDefault())
        var icon: VectorDrawableCompat? = null
        Log.d(TAG, "LOG: $key")

        // The icon resource name is built from the category, e.g. category "Item Use" gives
        // ic_widget_item_use; any exception during the lookup falls back to the misc icon.
        try {
            icon =
                VectorDrawableCompat.create(
                    context.resources,
                    GeneralUtils.getResourceIdByName(
                        context,
                        "ic_widget_${element.category.lowercase(Locale.getDefault()).replace(" ", "_")}"
                    ),
                    null
                )
        } catch (_: Exception) {
            Log.d(TAG, "getViewAt22: ")
            icon = VectorDrawableCompat.create(
                context.resources,
                R.drawable.ic_widget_misc,
                null
            )
        }

        // style
        element.params?.let {
            // If params contains an italic entry, the whole title is italicized, whatever that
            // entry's value; bold below works the same way, and both can apply.
            it.italic?.let { value ->
                title.setSpan(StyleSpan(Typeface.ITALIC), 0, title.length, 0)
            }
        }

        element.params?.let {
            it.bold?.let { value ->
                title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, 0)
            }
        }

        remoteViews.setTextViewText(R.id.widget_base_item_text, title)
        remoteViews.setTextColor(R.id.widget_base_item_text, color)
        // The wrapped drawable is tinted before being turned into a bitmap, so the icon colour
        // matches the title colour.
        val wrappedDrawable = DrawableCompat.wrap(icon!!)
        DrawableCompat.setTint(wrappedDrawable, color) // Contains an int color

        remoteViews.setImageViewBitmap(
            R.id.widget_base_item_icon,
            wrappedDrawable.toBitmap()
        )

        // The fill-in Intent is merged into the collection's click template and tells which action
        // and which title was tapped.
        remoteViews.setOnClickFillInIntent(
            R.id.widget_log_item,
            WidgetUtils.getFillInIntentForWidget(WidgetAction("log").openItemClickAction, element.title)
        )

        return remoteViews
    }

    /**
     * Null lets the host show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids are positions, so after a reload the same id can refer to a different entry.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    companion object {
        private const val TAG = "LogWidgetFactory"
    }
}
