/*
 * Draws one cooldown cell for a Glance widget: an icon row on top and a row below that shows the
 * remaining cooldown. The theme is read once, and that one flag picks the text colour and the
 * light or dark drawables. The same cooldown value is passed both to the top icon lookup and to
 * the formatting helpers in the lower row. The lower row follows the chosen CooldownFormat, either
 * time left or local clock time with an optional day suffix, and shows only a dash when the
 * cooldown is not positive.
 */
package com.lanvaria.tornv2301860.widgets.ui.components.layouts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentHeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.ui.theme.TornColors
import com.lanvaria.tornv2301860.widgets.consts.Cooldowns
import com.lanvaria.tornv2301860.widgets.data.CooldownFormat
import app.widget3.WidgetHelper

/**
 * Callers usually pass only type and cooldown, since format defaults to TIME_LEFT; cooldown is
 * passed unchanged to every WidgetHelper helper and only its sign is tested here.
 */
@Composable
fun BaseCooldown(
    type: Cooldowns,
    cooldown: Int,
    format: CooldownFormat = CooldownFormat.TIME_LEFT
) {
    val context = LocalContext.current
    // Every colour and drawable choice below depends on this flag.
    val isDarkTheme = WidgetHelper.isDarkMode(LocalContext.current)

    // Light theme uses grey_dark_12 and dark theme uses grey_dark_9; the day suffix repeats this
    // rule in its own smaller style.
    val textColorProvider = ColorProvider(
        if (isDarkTheme) TornColors.grey_dark_9 else TornColors.grey_dark_12
    )

    val textStyle = TextStyle(
        color = textColorProvider,
        fontSize = 11.sp
    )

    Column(modifier = GlanceModifier.fillMaxWidth()) {
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 11.dp, end = 0.dp, bottom = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon resource depends on both the type and the cooldown value, and it is drawn
            // even when the lower row shows only a dash.
            Image(
                provider = ImageProvider(
                    WidgetHelper.getCooldownDrawable(
                        context,
                        type,
                        cooldown
                    )
                ),
                contentDescription = "Cooldown Icon",
                modifier = GlanceModifier.size(21.dp)
            )
        }
        Row(
            modifier = GlanceModifier
                .fillMaxWidth()
                .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only a positive value is formatted; a cooldown of 0 or a negative one falls to the
            // dash branch.
            if (cooldown > 0) {
                when (format) {
                    CooldownFormat.TIME_LEFT -> {
                        // The glyph is 9 dp, and its 1 dp end padding sits inside that size to
                        // leave a gap before the text.
                        Image(
                            provider = ImageProvider(if (isDarkTheme) R.drawable.widget_cooldown_time_dark else R.drawable.widget_cooldown_time_light),
                            contentDescription = "Cooldown Icon",
                            modifier = GlanceModifier.size(9.dp).padding(
                                end = 1.dp,
                            )
                        )
                        // The 1 dp top padding lowers the text so it lines up with the 9 dp glyph.
                        Text(
                            text = WidgetHelper.formatTimestampToMinutes(cooldown),
                            style = textStyle,
                            modifier = GlanceModifier.padding(
                                top = 1.dp
                            )
                        )
                    }

                    CooldownFormat.LOCAL_TIME -> {
                        // This format uses a 10 dp clock glyph, one dp larger than the time-left
                        // glyph.
                        Image(
                            provider = ImageProvider(
                                if (isDarkTheme) R.drawable.widget_cooldown_clock_dark
                                else R.drawable.widget_cooldown_clock_light
                            ),
                            contentDescription = "Cooldown Icon",
                            modifier = GlanceModifier.size(10.dp).padding(
                                end = 1.dp
                            )
                        )
                        // The top padding is 0.5 dp here instead of 1 dp, to match the larger
                        // glyph.
                        Text(
                            text = WidgetHelper.getEventTimeInLocal(cooldown),
                            style = textStyle,
                            modifier = GlanceModifier.padding(
                                top = 0.5f.dp,
                            )
                        )
                        // Extra days beyond the shown local time, e.g. "+2d"
                        val daysLeft = WidgetHelper.getDaysLeft(cooldown)
                        // The suffix appears only when getDaysLeft returns a positive count, so 2
                        // gives "+2d" and 0 adds nothing.
                        if (daysLeft > 0) {
                            // The 5 dp bottom padding lifts the 8 sp suffix above the centre line
                            // of the vertically centred row.
                            Box(
                                modifier = GlanceModifier
                                    .wrapContentHeight()
                                    .padding(
                                        end = 0.dp,
                                        bottom = 5.dp
                                    )
                            ) {
                                Text(
                                    text = "+$daysLeft" + "d",
                                    style = TextStyle(
                                        color = ColorProvider(
                                            if (isDarkTheme) TornColors.grey_dark_9 else TornColors.grey_dark_12
                                        ), fontSize = 8.sp
                                    )
                                )
                            }
                        }
                    }
                }
            } else {
                // The dash keeps the shared text style, so an empty cell matches the colour and
                // size of a filled one.
                Text(
                    text = "-",
                    style = textStyle,
                )
            }
        }
    }
}
