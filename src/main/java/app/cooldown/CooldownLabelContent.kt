/*
 * Renders the remaining-cooldown label: "-" when no time remains, otherwise a small icon followed
 * by text chosen by format. SECONDS_ONLY shows the remaining duration in hours and minutes.
 * REAL_TIME shows the wall-clock time at which the cooldown ends, plus a day badge when at least
 * one full day remains. The highlighted flag selects the black or the white variant of each icon.
 */
package app.cooldown

import androidx.room.I_2
import app.common.CollectionUtils
import app.dimension.BadgeHeightDimension
import app.dimension.DpDimension
import app.flow.FlowCallback
import app.holder.ModifierHolder
import app.image.CircleShape
import app.image.ImageRes
import app.layout.RowScope
import app.layout.TypeMatchMarker
import app.layout.ValueMatchMarker
import app.modifier.ModifierUtils
import app.result.UnitResult
import app.widget2.AppSupportUtils
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Row content showing the remaining cooldown in the selected format.
 */
class CooldownLabelContent(
    private val seconds: Int,
    private val format: CooldownFormat,
    private val highlighted: Boolean,
    private val modifier: ModifierHolder
) : FlowCallback<RowScope, Any, Any, UnitResult> {

    override fun invoke(p1: RowScope, p2: Any, p3: Any): UnitResult {

        // Zero and negative values both take the "-" branch.
        if (seconds > 0) {
            itemWithAvailableTiming()
        } else {
            // No cooldown
            AppSupportUtils.EmitLayoutNode(
                text = "-",
                holder = modifier
            )
        }

        return UnitResult
    }

    private fun itemWithAvailableTiming() {

        when(format) {
            CooldownFormat.SECONDS_ONLY -> {
                // A highlighted item uses the black timer drawable, otherwise the white one.
                val iconRes = if (highlighted) {
                    R.drawable.outline_timer_black_19
                } else {
                    R.drawable.outline_timer_white_19
                }

                val painter = ImageRes(resId = iconRes)

                // Icon
                CollectionUtils.showImage(
                    painter = painter,
                    contentDescription = "Cooldown Icon",
                    modifier = ModifierUtils.padding(
                        ValueMatchMarker(DpDimension(9f)).then(TypeMatchMarker(DpDimension(9f))),
                        top = 1f
                    ),
                    alignment = 0,
                )

                // Integer division: 3725 gives 1 hour and 2 minutes ("1h 2m"), 600 gives "10m",
                // and 45 gives 0 and 0 ("<1m"). Days are not split out, so 90000 shows "25h 0m".
                val hours = seconds / 3600
                val totalMinutes = (seconds % 3600) / 60

                val text = when {
                    hours > 0 -> "${hours}h ${totalMinutes}m"
                    totalMinutes == 0 -> "<1m"
                    else -> "${totalMinutes}m"
                }

                // Text next to the icon
                AppSupportUtils.EmitLayoutNode(
                    text = text,
                    modifier = ModifierUtils.padding(
                        CircleShape,
                        start = 1f
                    ),
                    holder = modifier
                )
            }
            CooldownFormat.REAL_TIME -> {
                val iconRes = if (highlighted) {
                    R.drawable.outline_access_time_black_19
                } else {
                    R.drawable.outline_access_time_white_19
                }

                val painter = ImageRes(resId = iconRes)

                // Icon
                CollectionUtils.showImage(
                    painter = painter,
                    contentDescription = "Cooldown Icon",
                    modifier = ModifierUtils.padding(
                        ValueMatchMarker(DpDimension(10f)).then(TypeMatchMarker(DpDimension(10f))),
                        top = 1f
                    ),
                    alignment = 0,
                )

                // The end time is computed from the current clock each time this runs, so the
                // label shifts as time passes. For example, 5400 seconds at 22:30 gives "00:00".
                val endTime = Calendar.getInstance().apply { add(Calendar.SECOND, seconds) }
                // The HH:mm pattern always shows 24-hour time without a date, which is why the day
                // count is added separately below.
                val text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(endTime.time)

                // Text next to the icon
                AppSupportUtils.EmitLayoutNode(
                    text = text,
                    modifier = ModifierUtils.padding(
                        CircleShape,
                        start = 0.5f
                    ),
                    holder = modifier
                )

                // Only whole days count: 86399 gives 0 and no badge, while 172800 gives 2. A
                // cooldown under 24 hours that ends after midnight therefore shows no badge.
                val daysUntil = seconds / 86400 // Calculate days until completion

                if (daysUntil > 0) {
                    I_2.a(
                        modifier = ModifierUtils.padding(
                            TypeMatchMarker(BadgeHeightDimension),
                            top = 0f,
                            end = 5f
                        ),
                        content = DayBadge(daysUntil, highlighted)
                    )
                }
            }
        }
    }

}
