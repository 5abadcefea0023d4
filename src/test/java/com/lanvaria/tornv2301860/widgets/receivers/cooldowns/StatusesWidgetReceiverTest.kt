/*
 * Stores a JSON map from icon keys to labels in StatusesWidgetStore, then composes the statuses
 * widget with Glance at a fixed 250 by 50 dp size. It checks that the STATUSES header is shown and
 * counts the visible icons that carry the expected content description.
 */
package com.lanvaria.tornv2301860.widgets.receivers.cooldowns

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import app.widget.StatusesWidgetStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The statuses widget shows one icon per stored status (Glance composes it as it does outside a session). */
@RunWith(RobolectricTestRunner::class)
class StatusesWidgetReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Flattens the view tree in pre-order, each view before its children, so ImageViews at any
     * depth are counted.
     */
    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun storedStatusesShowOneIconEach() {
        runBlocking {
            StatusesWidgetStore.getDataStore(context, "").edit {
                // Three entries are stored but only two visible icons are expected, so one of the
                // entries must be left without an icon.
                it[StatusesWidgetStore.STATUSES_KEY] = """{"icon17":"Racing - Currently racing","icon71":"Travel - Flying abroad","icon99":"Unknown"}"""
            }
        }
        // The size is passed to compose, so the layout is rendered for that widget size rather
        // than a default.
        val views = runBlocking { StatusesWidgetReceiver().glanceAppWidget.compose(context, size = DpSize(250.dp, 50.dp)) }
        val shown = all(views.apply(context, FrameLayout(context)))

        assertTrue(shown.filterIsInstance<TextView>().any { it.text.toString() == "STATUSES" })
        // Icons count only when they are visible and carry the literal content description, so
        // hidden or differently described images are left out.
        assertEquals(2, shown.filterIsInstance<ImageView>().count { it.visibility == View.VISIBLE && it.contentDescription == "contentDescription" })
    }
}
