package com.lanvaria.tornv2301860.widgets.data

import androidx.annotation.ColorRes
import com.lanvaria.tornv2301860.R

/**
 * Colours a log entry's params.color names, as colour resources.
 */
enum class WidgetColors(@ColorRes val colorRes: Int) {
    RED(R.color.widget_log_red),
    GREEN(R.color.widget_log_green),
    BLUE(R.color.tornwidget_blue_text),
    GREY(R.color.widget_log_grey),
    ORANGE(R.color.widget_log_orange);

    companion object {
        /**
         * Unknown names give the default blue.
         */
        @ColorRes
        fun findByName(name: String): Int =
            entries.firstOrNull { it.name.equals(name, ignoreCase = true) }?.colorRes ?: BLUE.colorRes
    }
}
