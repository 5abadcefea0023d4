/*
 * Supplies the rows of a home-screen events list widget. onCreate reads a JSON map of events from
 * the launching intent, along with the current time, the widget id and an unread count. It stores
 * each entry with its map key as id and sorts the entries newest first. getViewAt then builds each
 * row from that shared list and state, so onCreate must run before any row is requested.
 */
package app.widget.factories

import androidx.core.text.HtmlCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.core.TornUrls
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import com.lanvaria.tornv2301860.utils.drawBitmapGlow
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.EventsData
import app.browser3.AppHelper
import app.browser3.TimeFormatter
import logging.AppLoggerHolder
import app.widget3.WidgetHelper
import androidx.core.graphics.drawable.toBitmap

class EventsRemoteViewsFactory(private val context: Context, private val intent: Intent?) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced as a whole in onCreate; getViewAt and getCount index into it by position.
     */
    private var items = ArrayList<EventsData>()

    /** Current time in seconds, parsed from the "current_date" extra. */
    private var currentDate: Long = 0L

    private var widgetId: Int = 0

    /**
     * Taken from the intent, or 0 when the extra is missing; getViewAt compares row positions
     * against it to style unread rows.
     */
    private var unreadCount: Int = 0

    override fun onCreate() {
        AppLoggerHolder.logger.log()

        intent?.let {
            it.getStringExtra("items_list")?.let { value -> value.chunked(200) }
            it.getStringExtra("current_date")
            it.getIntExtra("widget_id", -1)
            it.getIntExtra("unread_count", -1)

            AppLoggerHolder.logger.log()

            // Map keys become item ids below; the order of the values does not matter because the
            // list is sorted afterwards.
            val deserializedItems: Map<String, EventsData> =
                Gson().fromJson(it.getStringExtra("items_list"), object : TypeToken<Map<String, EventsData>>() {}.type)

            val processedItems = ArrayList<EventsData>()

            val rawDate = it.getStringExtra("current_date")
            // parseHttpDate yields a date whose time is in milliseconds, so dividing by 1000 gives
            // seconds to match the item timestamps; for example, 1700000000000 becomes 1700000000.
            currentDate = rawDate?.let { date ->
                AppHelper.parseHttpDate(date)?.time
            }!! / 1000L
            widgetId = it.getIntExtra("widget_id", 2)
            unreadCount = it.getIntExtra("unread_count", 0)

            deserializedItems.size
            AppLoggerHolder.logger.log()

            deserializedItems.forEach { (key, value) ->
                // Remove a doubled link prefix from the event HTML
                val processedText = value.event
                    .replace("http://www.torn.com/\"http://www.torn.com/", "")

                // The copy carries the cleaned text and then receives the key as its id, which
                // leaves the deserialized value unchanged.
                val processedEntry = value.copy(event = processedText)
                processedEntry.id = key

                value.timestamp
                value.event.chunked(150)
                processedText.chunked(150)
                AppLoggerHolder.logger.log()

                processedItems.add(processedEntry)
            }

            if (processedItems.size > 1) {
                // Newest first: timestamps 100, 300 and 200 end up as 300, 200 and 100, so
                // position 0 is the most recent event.
                processedItems.sortWith(compareByDescending { item -> item.timestamp })
            }

            items = processedItems
            processedItems.size
            AppLoggerHolder.logger.log()
        }
    }

    /**
     * Only logs; the list is filled solely in onCreate.
     */
    override fun onDataSetChanged() {
        items.size
        AppLoggerHolder.logger.log()
    }

    override fun onDestroy() {
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getViewAt(position: Int): RemoteViews {
        val view = RemoteViews(context.packageName, R.layout.event_item)

        val timeText = TimeFormatter.formatElapsed(currentDate, items[position].timestamp)

        val item = items[position]

        val spannable = SpannableString(timeText)
        // Bolds positions 0 through unreadCount inclusive; with unreadCount 2, rows 0, 1 and 2 get
        // bold time text.
        if (position <= unreadCount) {
            spannable.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                timeText.length,
                0
            )
        }

        view.setTextViewText(R.id.timeText, spannable)

        val options = AppWidgetManager.getInstance(context.applicationContext).getAppWidgetOptions(widgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        // Integer division of the width left after 30: a minWidth of 240 gives (240 - 30) / 70 =
        // 3, and any width under 100 gives 0.
        val size = (minWidth - 30) / 70
        WidgetHelper.updateVisibility(view, size)

        val event = items[position].event
        // API 24 and above use HtmlCompat in legacy mode; older releases fall back to the
        // one-argument Html.fromHtml.
        val spanned: Spanned = if (Build.VERSION.SDK_INT >= 24) {
            HtmlCompat.fromHtml(event, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(event)
        }
        // Links are shown as coloured text only; the whole item handles the click
        val eventText = spanned.let {
            val color = context.getColor(R.color.eventLink)

            val spannable = SpannableString(it)
            // Each URLSpan is swapped for a colour span over the same range, so the text keeps its
            // colour but can no longer be clicked on its own.
            spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { url ->
                val start = spannable.getSpanStart(url)
                val end = spannable.getSpanEnd(url)
                spannable.removeSpan(url)
                spannable.setSpan(ForegroundColorSpan(color), start, end, 0)
            }

            spannable
        }

        view.setTextViewText(R.id.eventText, eventText)

        val icon = VectorDrawableCompat.create(context.resources, R.drawable.ic_rectangle, null)!!
        // Rows below unreadCount get the inactive colour and a glow drawn with true; all other
        // rows use the primary colour.
        if (position < unreadCount) {
            icon.setTint(context.getColor(R.color.primaryInactive))
            view.setImageViewBitmap(R.id.rectangleIcon, icon.toBitmap().drawBitmapGlow(true))

            view.setTextColor(
                R.id.timeText,
                context.getColor(R.color.primaryInactive)
            )

            view.setTextColor(
                R.id.eventText,
                context.getColor(R.color.primaryInactive)
            )
        } else {
            icon.setTint(context.getColor(R.color.primary))
            view.setImageViewBitmap(R.id.rectangleIcon, icon.toBitmap().drawBitmapGlow(false))

            view.setTextColor(
                R.id.timeText,
                context.getColor(R.color.primary)
            )

            view.setTextColor(
                R.id.eventText,
                context.getColor(R.color.primary)
            )
        }

        // First link in the event, otherwise the events page
        val eventUrl = "(https?://[^\\s\"<>]*)".toRegex().find(items[position].event)?.value
            ?: TornUrls(context).baseUrl + "events.php"

        // The fill-in intent is merged with the pending-intent template set on the collection
        // view.
        view.setOnClickFillInIntent(R.id.eventItemId, WidgetHelper.createUrlIntent("torn_widget_events_open_item_click_action", eventUrl))

        return view
    }

    override fun getCount() = items.size

    /**
     * Every row uses the single event_item layout.
     */
    override fun getViewTypeCount() = 1

    /**
     * Returning null lets the platform show its default loading view.
     */
    override fun getLoadingView(): RemoteViews? = null

    /**
     * Ids equal positions, so they follow the sorted order of items.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    companion object

}
