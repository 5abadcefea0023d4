/*
 * Fills the stat blocks of a widget's RemoteViews from Bar values. Each public update method
 * passes its block's text and progress ids to updateBlock, which writes the current value, the max
 * value and the progress bar. updateMaxValue and hideMaxValues decide whether each block's
 * separator and max text stay visible. They change only visibility, while updateBlock changes only
 * text and progress, so the two can be called in either order. Nothing reaches the screen here:
 * the caller still has to push the RemoteViews to AppWidgetManager.
 */
package com.lanvaria.tornv2301860.widgets.utils

import android.view.View
import android.widget.RemoteViews
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.data.Bar

class WidgetInfoUtils {
    /**
     * All members live in the companion object, so they are called as
     * WidgetInfoUtils.updateEnergy(...) without an instance.
     */
    companion object {
        fun updateEnergy(view: RemoteViews, data: Bar) {
            updateBlock(
                view,
                data.current,
                data.maximum,
                R.id.energy_text,
                R.id.energy_text_max,
                R.id.energy_progress
            )
        }

        fun updateNerve(view: RemoteViews, data: Bar) {
            updateBlock(
                view,
                data.current,
                data.maximum,
                R.id.nerve_text,
                R.id.nerve_text_max,
                R.id.nerve_progress
            )
        }

        fun updateHappy(view: RemoteViews, data: Bar) {
            updateBlock(
                view,
                data.current,
                data.maximum,
                R.id.happy_text,
                R.id.happy_text_max,
                R.id.happy_progress
            )
        }

        fun updateLife(view: RemoteViews, data: Bar) {
            updateBlock(view, data.current, data.maximum, R.id.life_text, R.id.life_text_max, R.id.life_progress)
        }

        fun updateChain(view: RemoteViews, data: Bar) {
            // Text and progress are written in every case, and the visibility step below only
            // decides whether the block shows.
            updateBlock(view, data.current, data.maximum, R.id.chain_text, R.id.chain_text_max, R.id.chain_progress)
            val current = data.current
            // A chain with current 0 or below hides the whole block: current 0 with maximum 10
            // gives GONE, and current 1 gives VISIBLE.
            view.setViewVisibility(R.id.chain_block, if (current < 1) View.GONE else View.VISIBLE)
        }

        /**
         * Both numbers are written as plain decimal strings with no grouping, so 1500 stays
         * "1500".
         */
        private fun updateBlock(view: RemoteViews, current: Int, max: Int, textView: Int, textViewMax: Int, progress: Int) {
            view.setTextViewText(textView, "$current")
            view.setTextViewText(textViewMax, "$max")
            // The bar runs from 0 to max, sits at current and has indeterminate mode off; a
            // current above max is passed through unchanged.
            view.setProgressBar(progress, max, current, false)
        }

        // Max values are only shown while both numbers have at most 3 digits
        private fun getStatsVisibility(stat: Bar): Int {
            // Length is taken from the decimal string, so a minus sign counts and -100 has 4
            // characters, which hides the max. Maximum 150 with current 999 stays visible, while
            // maximum 1000 hides it.
            return if (stat.maximum.toString().length > 3 || stat.current.toString().length > 3) View.GONE else View.VISIBLE
        }

        fun updateMaxValue(view: RemoteViews, stat: Bar, type: String) {
            // Visibility is worked out once from this one stat and then applied to whichever
            // blocks the type selects.
            val statsVisibility = getStatsVisibility(stat)

            when (type) {
                "energy" -> {
                    view.setViewVisibility(R.id.energy_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.energy_text_max, statsVisibility)
                }
                "life" -> {
                    view.setViewVisibility(R.id.life_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.life_text_max, statsVisibility)
                }
                "chain" -> {
                    view.setViewVisibility(R.id.chain_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.chain_text_max, statsVisibility)
                }
                "happy" -> {
                    view.setViewVisibility(R.id.happy_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.happy_text_max, statsVisibility)
                }
                "nerve" -> {
                    view.setViewVisibility(R.id.nerve_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.nerve_text_max, statsVisibility)
                }
                else -> {
                    // Any other type string, including a different case such as "Energy", applies
                    // this one stat's visibility to all five blocks.
                    view.setViewVisibility(R.id.energy_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.energy_text_max, statsVisibility)
                    view.setViewVisibility(R.id.nerve_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.nerve_text_max, statsVisibility)
                    view.setViewVisibility(R.id.happy_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.happy_text_max, statsVisibility)
                    view.setViewVisibility(R.id.life_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.life_text_max, statsVisibility)
                    view.setViewVisibility(R.id.chain_text_separator, statsVisibility)
                    view.setViewVisibility(R.id.chain_text_max, statsVisibility)
                }
            }
        }

        /**
         * Hides the separator and max of all five blocks without the length check that
         * updateMaxValue applies.
         */
        fun hideMaxValues(view: RemoteViews) {
            view.setViewVisibility(R.id.energy_text_separator, View.GONE)
            view.setViewVisibility(R.id.energy_text_max, View.GONE)
            view.setViewVisibility(R.id.nerve_text_separator, View.GONE)
            view.setViewVisibility(R.id.nerve_text_max, View.GONE)
            view.setViewVisibility(R.id.happy_text_separator, View.GONE)
            view.setViewVisibility(R.id.happy_text_max, View.GONE)
            view.setViewVisibility(R.id.life_text_separator, View.GONE)
            view.setViewVisibility(R.id.life_text_max, View.GONE)
            view.setViewVisibility(R.id.chain_text_separator, View.GONE)
            view.setViewVisibility(R.id.chain_text_max, View.GONE)
        }

        /**
         * Cell counts 1 to 3 map to 2, and every other count maps to 5, including 0, negative
         * counts and 4 or more. For example, getWidgetCellsForSize(250) gives 3, which maps to 2.
         */
        fun getLayoutByWidgetWidth(cells: Int): Int {
            return when (cells) {
                1, 2, 3 -> {
                    2
                }
                else -> {
                    5
                }
            }
        }
    }
}
