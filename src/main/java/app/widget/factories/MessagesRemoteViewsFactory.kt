/*
 * Builds the rows of a messages collection widget from a JSON map, keyed by message id, that
 * arrives in the launching intent. onCreate parses the map, turns each key into the message's
 * integer msgId, sorts the messages and stores them with the server time and widget id. getViewAt
 * reads that state to format each row: the elapsed time, a "<sender> says: <title>" line with
 * spans, and a mail icon. How the time, text and icon are styled depends on the seen flag: unread
 * rows get bold text, green colours and a gradient icon, while read rows are tinted blue. Each row
 * carries a click intent that opens that message.
 */
package app.widget.factories

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.core.graphics.drawable.toBitmap
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.browser3.AppHelper
import app.browser3.TimeFormatter
import app.core.TornUrls
import app.widget3.WidgetHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.MessagesData
import java.util.ArrayList
import java.util.Collections
import logging.AppLogger
import sorting.SortOrderComparator

class MessagesRemoteViewsFactory(
    private val context: Context,
    private val intent: Intent?
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Filled once in onCreate; a null intent leaves it empty.
     */
    private var items: ArrayList<MessagesData> = ArrayList()
    private var baseTimestamp: Long = 0
    private var widgetId: Int = 0
    override fun onCreate() {
        AppLogger.e()
        if (intent != null) {
            AppLogger.e()
            val receivedJson = intent.getStringExtra("items_list")
            // Unlike the log factory, the JSON is parsed as received, with no params stripping.
            val messagesMap: Map<String, MessagesData> =
                Gson().fromJson(receivedJson, object : TypeToken<Map<String, MessagesData>>() {}.type)

            val itemsList = ArrayList<MessagesData>()

            widgetId = intent.getIntExtra("widget_id",2)
            val serverTimestamp = intent.getStringExtra("current_date")?.let { AppHelper.parseHttpDate(it) }?.time
            // Milliseconds to seconds, the base for every row's elapsed label.
            baseTimestamp = serverTimestamp!! / 1000

            for ((idKey, item) in messagesMap) {
                // A key that is not an integer makes toInt throw, which aborts onCreate.
                item.msgId = idKey.toInt()
                itemsList.add(item)
            }

            if (itemsList.size > 1)
                // Empty or single-item lists skip sorting.
                Collections.sort(itemsList, SortOrderComparator(14))

            items = itemsList
        }
    }

    /**
     * Logs only; the list built in onCreate is not refreshed.
     */
    override fun onDataSetChanged() {
        AppLogger.e("Updated messages count: ${items.size}")
    }

    override fun onDestroy() {}

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        val item = items[position]

        Gson().toJson(item)
        AppLogger.e()

        val urlManager = TornUrls(context)
        val views: RemoteViews = RemoteViews(context.packageName, R.layout.item_message)

        val indicatorColor = context.getColor(R.color.tornwidget_blue_text)
        val latencyText = TimeFormatter.formatElapsed(baseTimestamp, item.timestamp)
        val text = SpannableString(latencyText)

        // Unread messages (seen 0) get a bold timestamp.
        if (item.seen == 0)
            text.setSpan(StyleSpan(Typeface.BOLD), 0, latencyText.length ,0)

        views.setTextViewText(R.id.timestampTxt, text)

        val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
        val options = appWidgetManager.getAppWidgetOptions(widgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)

        // Same column maths as the log rows: a 250 dp minimum width gives (250 - 30) / 70 = 3.
        val widgetWidthDp = minWidth - 30
        val size = widgetWidthDp / 70
        WidgetHelper.updateVisibility(views, size)

        val boldStyle = StyleSpan(Typeface.BOLD)
        val highlightedFontStyle = StyleSpan(Typeface.BOLD_ITALIC)
        val normalFontStyle = StyleSpan(Typeface.NORMAL)

        Gson().toJson(item)
        AppLogger.e()

        // A sender ID of 0 is shown as SYSTEM.
        val senderName = if (item.ID == 0) "SYSTEM" else item.name
        // Unread messages also get the " says:" part in bold
        val boldEnd = if (item.seen == 1) senderName.length else senderName.length + 6
        // For "SYSTEM says: Hi", SYSTEM covers 0 to 6, and an unread row's bold runs to 12, taking
        // in " says:".
        val messageText: String = senderName + " says: ${item.title}"
        val boldTitle = SpannableString(messageText)

        // Only the sender name gets the highlight colour.
        boldTitle.setSpan(
            ForegroundColorSpan(context.resources.getColor(R.color.tornwidget_highlight_text, null)),
            0,
            senderName.length,
            0
        )
        boldTitle.setSpan(boldStyle, 0, boldEnd, 0)
        // The title starts 7 characters after the name, skipping " says: ", so for SYSTEM it
        // starts at 13; read rows use normal style and unread rows bold italic.
        boldTitle.setSpan(
            if (item.seen == 1) normalFontStyle else highlightedFontStyle,
            senderName.length + 7,
            boldTitle.length,
            0
        )

        views.setTextViewText(R.id.logTextTxt, boldTitle)

        // Every row uses the mail icon.
        val drawable: Drawable = VectorDrawableCompat.create(
            context.resources,
            R.drawable.ic_widget_mail,
            null
        )!!

        // Read messages use a flat blue tint on the icon and both texts.
        if (item.seen > 0) {
            drawable.setTint(indicatorColor)
            views.setImageViewBitmap(R.id.logImage, drawable.toBitmap())

            views.setTextColor(R.id.timestampTxt, indicatorColor)
            views.setTextColor(R.id.logTextTxt, indicatorColor)
        } else {
            // Unread messages get a vertical gradient drawn into a copy of the icon bitmap.
            val bitmap = drawable.toBitmap()

            val startColor = context.getColor(R.color.tornwidget_highlight_gradient_start)
            val endColor = context.getColor(R.color.tornwidget_highlight_gradient_end)

            val width = bitmap.width
            val height = bitmap.height

            val outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(outputBitmap)
            canvas.drawBitmap(bitmap, 0f, 0f, null)

            val paint = Paint().apply {
                shader = LinearGradient(
                    0f, 0f, 0f, height.toFloat(),
                    startColor, endColor,
                    Shader.TileMode.CLAMP
                )
                // SRC_IN keeps the gradient only where the icon has pixels, so the transparent
                // background stays clear.
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }

            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)

            // Update the RemoteViews ImageView with the gradient bitmap
            views.setImageViewBitmap(R.id.logImage, outputBitmap)
            // Unread rows switch both texts to the green colours.
            views.setTextColor(R.id.timestampTxt, context.getColor(R.color.tornwidget_green_timestamp_text))
            views.setTextColor(R.id.logTextTxt, context.getColor(R.color.tornwidget_green_text))
        }

        // The click opens the read view of this message, built from the base URL and msgId.
        views.setOnClickFillInIntent(
            R.id.messagesRootLayout,
            WidgetHelper.createUrlIntent(
                WIDGET_MESSAGES_OPEN_ITEM_ACTION,
                "${urlManager.baseUrl}messages.php#/p=read&ID=${item.msgId}"
            )
        )
        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * Position-based ids are stable because items is only set in onCreate.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean = true

    companion object {
        const val WIDGET_MESSAGES_OPEN_ITEM_ACTION = "torn_widget_messages_open_item_click_action"
    }
}
