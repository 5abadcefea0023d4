/*
 * Renders a home-screen widget that shows up to six status icons, one for each status key found in
 * a JSON object of key-to-message strings. Content reads that JSON once per composition, parses it
 * with jsonToMap, and maps the keys to drawables through statusImages. It then lays the icons out
 * in one or two rows, depending on which responsive size Glance picked. Tapping an icon looks its
 * key back up with getKeyByValue and shows the matching message, shortened by
 * prepareMessageForToast, in a toast.
 */
package app.widget2

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.size
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.theme.TornColors
import com.lanvaria.tornv2301860.utils.Utils
import app.widget.StatusesWidgetStore
import app.widget3.WidgetHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class StatusesWidget() : GlanceAppWidget() {
    override val stateDefinition: GlanceStateDefinition<Preferences> = StatusesWidgetStore

    /**
     * Glance composes once for each listed size and exposes the current one through LocalSize,
     * which is what Content compares against oneRow and twoRow.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            oneRow,
            twoRow,
        )
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            Content(context)
        }
    }

    override suspend fun onDelete(context: Context, glanceId: GlanceId) {
        super.onDelete(context, glanceId)
    }

    @Composable
    fun Content(context: Context) {

        // Content is not a suspend function, so runBlocking waits for the suspend call
        // statusesJson to finish before any layout is built.
        val json = runBlocking { StatusesWidgetStore.getDataStore(context, "").data.first()[StatusesWidgetStore.STATUSES_KEY] }
        // A null, blank or malformed JSON string gives an empty map, which leaves six empty slots
        // and shows no icons.
        val statusesObj = jsonToMap(json)

        // The keys are joined and split back into an array; an empty map turns into "[]", then
        // into a single empty string that matches no icon key.
        val activeStatuses = statusesObj.keys.toString().removeSurrounding("[", "]")
            .split(", ").toTypedArray().let {
                // The icons come out in statusImages declaration order, not JSON order; keys such
                // as {"icon71","icon17"} give [racing active, traveling], and unknown keys are
                // dropped.
                statusImages.filterKeys { key -> it.contains(key) }
                    .values
                    .toMutableList()
            }
        Log.d("TAG", "prepareStatuses:activeStatuses $activeStatuses")

        // fill up to six entries with 0
        while (activeStatuses.size < 6) {
            // Lists that already hold six or more icons are left as they are, with no padding and
            // no trimming.
            activeStatuses.add(0)
        }

        val darkMode = WidgetHelper.isDarkMode(LocalContext.current)
        val indexedStatuses = activeStatuses.withIndex().toList()

        // This value is the chunk size, meaning icons per row: 6 gives one row of six, and 3 gives
        // two rows of three for the narrower size.
        val numberOfRows = when (LocalSize.current) {
            oneRow -> 6
            twoRow -> 3
            else -> 6
        }
        // With six entries and size 3, the chunks are [0..2] and [3..5]; with more than six
        // entries, chunked adds further rows.
        val sliced = indexedStatuses.chunked(numberOfRows)

        Column(
            modifier = GlanceModifier
                .fillMaxWidth()
                .background(
                    ImageProvider(
                        if (darkMode) {
                            R.drawable.widget_statuses_gradient_background_dark
                        } else {
                            R.drawable.widget_statuses_gradient_background_light
                        }
                    )
                )
        ) {
            Row(modifier = GlanceModifier.fillMaxWidth()) {
                Text(
                    text = "Statuses".uppercase(),
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(
                        color = ColorProvider(
                            if (darkMode) TornColors.white else TornColors.grey_dark_10
                        ),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                )
            }
            sliced.forEach { row ->
                Row(modifier = GlanceModifier.fillMaxWidth()) {
                    row.forEach { status ->
                        // 0 marks an empty slot
                        if (status.value != 0) {
                            Box(
                                modifier = GlanceModifier.clickable {
                                    // The !! holds because every shown value was taken from
                                    // statusImages, so the reverse lookup always finds a key, and
                                    // that key indexes statusesObj for the message text.
                                    Utils.showToast(
                                        context,
                                        prepareMessageForToast(
                                            getKeyByValue(status.value)!!,
                                            statusesObj[getKeyByValue(status.value)].toString()
                                        )
                                    )
                                }
                            ) {
                                Image(
                                    provider = ImageProvider(status.value),
                                    contentDescription = "contentDescription",
                                    modifier = GlanceModifier.size(15.dp)
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gson can return null for input such as a JSON null literal, so the elvis keeps the result
     * non-null; any parse exception also falls back to an empty map.
     */
    fun jsonToMap(jsonString: String?): Map<String, String> {
        if (jsonString.isNullOrBlank()) return emptyMap()
        return try {
            val type = object : TypeToken<Map<String, String>>() {}.type
            Gson().fromJson(jsonString, type) ?: emptyMap()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * The drawable ids in statusImages are distinct, so the first match is the only match.
     */
    fun getKeyByValue(value: Int): String? {
        return statusImages.entries.firstOrNull { it.value == value }?.key
    }

    /**
     * Strips the fixed prefixes for the bank and education statuses, then removes any trailing
     * seconds part, for example "Flying in 2 minutes and 15 seconds" becomes "Flying in 2
     * minutes".
     */
    fun prepareMessageForToast(icon: String, message: String): String {
        var msg = message
        // Only icon29 capitalises the first character again after its prefix is removed.
        if (icon == "icon29") {
            msg = msg.replace("Bank Investment - Current ", "")
                .replaceFirstChar { it.uppercase() }
        } else if (icon == "icon19") {
            msg = msg.replace("Education - Currently completing the ", "")
        }
        // The regex needs a space, digits and a space around "seconds", so "and 1 second" is not
        // removed.
        msg = " and\\s\\d+\\sseconds".toRegex().replace(msg, "").trim()
        return msg
    }

    companion object {
        /**
         * These two sizes must be the same instances passed to SizeMode.Responsive, because
         * Content matches LocalSize.current against them with equality.
         */
        private val oneRow = DpSize(250.dp, 50.dp)
        private val twoRow = DpSize(200.dp, 50.dp)

        /**
         * The map order sets the display order of the icons, and its values are what getKeyByValue
         * searches.
         */
        val statusImages = mapOf(
            "icon17" to R.drawable.statuses_icon17_racing_active,
            "icon18" to R.drawable.statuses_icon18_racing_inactive,
            "icon19" to R.drawable.statuses_icon19_education_active,
            "icon20" to R.drawable.statuses_icon20_education_complete,
            "icon29" to R.drawable.statuses_icon29_bank_investment_active,
            "icon30" to R.drawable.statuses_icon30_bank_investment_ready,
            "icon85" to R.drawable.statuses_icon85_group_crime,
            "icon86" to R.drawable.statuses_icon86_group_crime_complete,
            "icon38" to R.drawable.statuses_icon38_stock_market,
            "icon84" to R.drawable.statuses_icon84_stock_market_done,
            "icon71" to R.drawable.statuses_icon71_traveling,
        )
    }
}
