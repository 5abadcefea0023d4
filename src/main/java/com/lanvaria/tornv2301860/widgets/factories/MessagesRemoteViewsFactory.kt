/*
 * Feeds the messages home-screen widget's list. It reads a JSON map of messages keyed by numeric
 * id from an Intent, sorts them newest first and builds one row per message. Data comes first from
 * the creating Intent in onCreate, then from broadcasts caught by the receiver registered there.
 * Both go through collectDataFromIntent, which replaces list, timestamp and widgetId. getViewAt
 * styles each row by its seen state, using combineTime and combineMessage for the text, and gives
 * each row a click carrying a URL built from the message id. onDestroy unregisters the receiver
 * that onCreate registered.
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
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.utils.DateUtils
import com.lanvaria.tornv2301860.utils.GeneralUtils
import com.lanvaria.tornv2301860.utils.drawGradient
import com.lanvaria.tornv2301860.utils.toBoolean
import com.lanvaria.tornv2301860.widgets.data.MessagesData
import com.lanvaria.tornv2301860.widgets.utils.WidgetAction
import com.lanvaria.tornv2301860.widgets.utils.WidgetUtils

class MessagesRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent?
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Messages newest first, replaced as a whole on every update.
     */
    private var list = ArrayList<MessagesData>()
    /**
     * Reference time in seconds for row ages, taken from the sender's current_date.
     */
    private var timestamp: Long = 0
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    /**
     * Receives later dataset pushes for the messages widget and rebuilds state from their extras.
     */
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            collectDataFromIntent(intent = intent)
        }
    }

    override fun onCreate() {
        Log.d(TAG, "onCreate: ")
        val filter = IntentFilter(WidgetAction("messages").updateRemoteViewFactoryDataset)

        // From Android 13 an export flag is accepted; RECEIVER_NOT_EXPORTED keeps other apps'
        // broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else {
            context.registerReceiver(broadcastReceiver, filter)
        }

        // The creating Intent may already hold messages, so the first list is built before any
        // broadcast arrives.
        intent?.let {
            collectDataFromIntent(it)
        }
    }

    private fun collectDataFromIntent(intent: Intent) {
        Log.d(TAG, "collectDataFromIntent: ")
        val jsonListOfItems =
            intent.getStringExtra("items_list")

        val listOfItems: Map<String, MessagesData> = Gson().fromJson(
            jsonListOfItems,
            object : TypeToken<Map<String, MessagesData>>() {}.type
        )

        val listOfSolidItems = arrayListOf<MessagesData>()

        widgetId = intent.getIntExtra("widget_id", 2)

        // Needs current_date present and parseable; milliseconds become seconds, e.g. 7000 ms
        // gives 7.
        timestamp = (intent.getStringExtra("current_date")
            ?.let { GeneralUtils.convertServerDateToTimestamp(it)?.time })!! / 1000

        // parse to list<> and add id to object
        listOfItems.forEach {
            val data = it.value
            // Keys must be numeric strings, since toInt throws on anything else, and the whole
            // update then stops before list is replaced.
            data.msgId = it.key.toInt()
            listOfSolidItems.add(data)
        }

        // sort data
        listOfSolidItems.sortByDescending { it.timestamp }

        // Assigning only after parsing and sorting means a failed update keeps the previous list.
        list = listOfSolidItems
    }

    /**
     * Does no loading; the list already holds what collectDataFromIntent last stored.
     */
    override fun onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged: ${list.size}")
    }

    override fun onDestroy() {
        context.unregisterReceiver(broadcastReceiver)
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Builds one row: bolded time for unseen messages, a layout sized to the widget width, the
     * sender-and-title text, an icon and colours chosen by seen state, and a click fill-in.
     */
    override fun getViewAt(position: Int): RemoteViews {
        val element = list[position]

        Log.d(TAG, "getViewAt: ${Gson().toJson(element)}")

        val remoteViews = RemoteViews(
            context.packageName, R.layout.widget_messages_item
        )

        // The default text colour, used for the icon tint and both texts when the message is seen.
        val color =
            GeneralUtils.getColorFromResource(context, R.color.widget_log_body_item_text)

        // Age is measured from the stored current date, not from the time of drawing.
        val time = DateUtils.calculateTimeDifference(timestamp, element.timestamp)

        // general values
        remoteViews.setTextViewText(
            R.id.widget_base_item_time,
            combineTime(element, time)
        )

        // get widget size
        val widgetOptions =
            AppWidgetManager.getInstance(context.applicationContext).getAppWidgetOptions(widgetId)
        // The minimum width from the host's options becomes a column count that adjusts the row
        // layout.
        val minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val numberOfColumns = WidgetUtils.getWidgetCellsForSize(minWidth)
        WidgetUtils.updateWidgetViewByCells(remoteViews, numberOfColumns)

        remoteViews.setTextViewText(R.id.widget_base_item_text, combineMessage(element))

        val drawable = VectorDrawableCompat.create(
            context.resources,
            R.drawable.ic_widget_messages,
            null
        )

        // The messages icon is a fixed resource, and the non-null assertion depends on it
        // existing.
        val wrappedDrawable = DrawableCompat.wrap(drawable!!)

        // Seen messages get a flat tint in the default colour; unseen ones get the icon painted
        // with the green gradient, plus separate time and text colours.
        if (element.seen.toBoolean()) {
            DrawableCompat.setTint(
                wrappedDrawable,
                color
            ) // Contains an int color

            remoteViews.setImageViewBitmap(
                R.id.widget_base_item_icon,
                wrappedDrawable.toBitmap()
            )

            remoteViews.setTextColor(R.id.widget_base_item_time, color)
            remoteViews.setTextColor(
                R.id.widget_base_item_text,
                color
            )
        } else {
            remoteViews.setImageViewBitmap(
                R.id.widget_base_item_icon,
                drawGradient(
                    wrappedDrawable.toBitmap(),
                    GeneralUtils.getColorFromResource(context, R.color.widget_green_gradient_start),
                    GeneralUtils.getColorFromResource(context, R.color.widget_green_gradient_end)
                )
            )

            remoteViews.setTextColor(
                R.id.widget_base_item_time,
                GeneralUtils.getColorFromResource(context, R.color.widget_messages_body_item_time_new)
            )

            remoteViews.setTextColor(
                R.id.widget_base_item_text,
                GeneralUtils.getColorFromResource(context, R.color.widget_messages_body_item_text)
            )
        }

        // The click carries a URL built from the message id rather than the title.
        remoteViews.setOnClickFillInIntent(
            R.id.widget_messages_item,
            WidgetUtils.getFillInIntentForWidget(
                WidgetAction("messages").openItemClickAction,
                WidgetUtils.generateUrlByMessageId(context, element.msgId)
            )
        )

        return remoteViews
    }

    /**
     * Bolds the whole time text only when seen is exactly 0; any other value leaves it plain.
     */
    private fun combineTime(element: MessagesData, time: String): SpannableString? {
        val timeString = SpannableString(time)

        if (element.seen == 0) {
            timeString.setSpan(
                StyleSpan(Typeface.BOLD), 0, time.length, 0
            )
        }

        return timeString
    }

    private fun combineMessage(element: MessagesData): SpannableString? {
        val spanBold = StyleSpan(Typeface.BOLD)
        // spanItalic applies bold italic; it styles the titles of unseen messages.
        val spanItalic = StyleSpan(Typeface.BOLD_ITALIC)
        val spanNormal = StyleSpan(Typeface.NORMAL)

        Log.d(TAG, "combineMessage: ${Gson().toJson(element)}")

        // An ID of 0 is shown with the sender name SYSTEM.
        val username =
            if (element.ID == 0) "SYSTEM"
            else element.name

        // unseen messages also get " says:" in bold
        val boldLength = if (element.seen == 1) username.length
        else username.length + 6

        // Example: the name Bob (3 characters) gives "Bob says: hi". The name at 0..3 is blue.
        // Bold covers 0..3 when seen, otherwise 0..9, which runs through "says:". The title style
        // runs from 10 to the end.
        val message = SpannableString(username + " says: " + element.title)
        message.setSpan(
            ForegroundColorSpan(
                ResourcesCompat.getColor(
                    context.resources,
                    R.color.blue,
                    null
                )
            ), 0, username.length, 0
        )
        message.setSpan(spanBold, 0, boldLength, 0)

        // the title starts after " says: "
        message.setSpan(
            if (element.seen == 1) spanNormal else spanItalic,
            username.length + 7,
            message.length,
            0
        )

        return message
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
     * Ids are positions, so after a reload the same id may refer to a different message.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    companion object {
        private const val TAG = "MessagesWidgetFactory"
    }
}
