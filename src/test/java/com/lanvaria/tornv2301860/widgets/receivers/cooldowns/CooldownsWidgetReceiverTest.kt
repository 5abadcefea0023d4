/*
 * Tests the cooldown widget receivers in two ways. Delete broadcasts are checked against the
 * CooldownWidget flag in widget_active_state, which must be cleared only once no regular cooldowns
 * widget remains. Glance rendering of the drug, medical and drug local-time widgets is checked
 * from values put into the CooldownsWidgetStore data store. Each rendering is composed to
 * RemoteViews, applied to a FrameLayout, and its non-empty TextView texts are compared.
 */
package com.lanvaria.tornv2301860.widgets.receivers.cooldowns

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.FrameLayout
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.datastore.preferences.core.edit
import app.widget.CooldownsWidgetStore
import app.widget3.WidgetHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class CooldownsWidgetReceiverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val flags = context.getSharedPreferences("widget_active_state", Context.MODE_PRIVATE)
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Defaults to the regular receiver; the id is only sent in the extra and need not belong to a
     * placed widget.
     */
    private fun deleted(id: Int, receiver: Class<*> = CooldownsWidgetReceiver::class.java) {
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(context, receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        // The receiver runs on the main looper; without idling, the flag would be read before
        // onDeleted had run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun onDeletedClearsTheFlagOnlyWhenNoInstanceOfTheReceiverRemains() {
        // The flag is already true right after the two widgets are placed, before any delete.
        val ids = shadowOf(manager).createWidgets(CooldownsWidgetReceiver::class.java, android.R.layout.simple_list_item_1, 2)
        assertTrue(flags.getBoolean("CooldownWidget", false))

        // The receiver's own ids are asked: with an instance left the flag stays.
        deleted(ids[0])
        assertTrue(flags.getBoolean("CooldownWidget", false))
    }

    @Test
    fun onDeletedOfTheLastLtInstanceKeepsTheFlagWhileARegularOneRemains() {
        shadowOf(manager).createWidgets(CooldownsWidgetReceiver::class.java, android.R.layout.simple_list_item_1, 1)
        // Id 7 belongs to no placed widget; deleting it through the Lt receiver must leave the
        // flag set while the regular receiver still has its instance.
        deleted(7, CooldownsLtWidgetReceiver::class.java)
        assertTrue(flags.getBoolean("CooldownWidget", false))
    }

    @Test
    fun onDeletedOfTheLastInstanceClearsTheFlag() {
        // The flag is set by hand with no widget placed, so after deleting id 7 no instance
        // remains and the flag must be cleared.
        flags.edit().putBoolean("CooldownWidget", true).commit()
        deleted(7)
        assertFalse(flags.getBoolean("CooldownWidget", false))
    }

    /**
     * Depth-first walk that keeps the text of every TextView in layout order and ignores all other
     * leaf views.
     */
    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else emptyList()

    /**
     * Glance draws a placed widget inside a WorkManager session (SessionWorker), which the host never
     * runs (no start-up provider initialises WorkManager, and the shadow manager's widgets carry no
     * provider info), so the receiver's widget is composed once the way Glance does outside a session.
     */
    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun drugWidgetRendersTheStoredCooldown() {
        // Read as seconds, 3725 is 1 h 2 min 5 s; the expected 1h 2m shows that the leftover
        // seconds are dropped.
        runBlocking { CooldownsWidgetStore.getDataStore(context, "").edit { it[CooldownsWidgetStore.DRUG_COOLDOWN] = 3725 } }
        val views = runBlocking { DrugWidgetReceiver().glanceAppWidget.compose(context) }

        val shown = texts(views.apply(context, FrameLayout(context)))
        // Empty TextViews are filtered out, so only the shown cooldown text is compared.
        assertEquals(listOf("1h 2m"), shown.filter { it.isNotEmpty() })
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun medicalWidgetRendersTheStoredMedicalCooldown() {
        // Read as seconds, 7260 is exactly 2 h 1 min, so nothing is dropped in this case.
        runBlocking { CooldownsWidgetStore.getDataStore(context, "").edit { it[CooldownsWidgetStore.MEDICAL_COOLDOWN] = 7260 } }
        val views = runBlocking { MedicalWidgetReceiver().glanceAppWidget.compose(context) }

        assertEquals(listOf("2h 1m"), texts(views.apply(context, FrameLayout(context))).filter { it.isNotEmpty() })
    }

    @OptIn(ExperimentalGlanceApi::class)
    @Test
    fun drugLtWidgetShowsTheLocalTimeTheCooldownEnds() {
        runBlocking { CooldownsWidgetStore.getDataStore(context, "").edit { it[CooldownsWidgetStore.DRUG_COOLDOWN] = 3725 } }
        val views = runBlocking { DrugLtWidgetReceiver().glanceAppWidget.compose(context) }

        val shown = texts(views.apply(context, FrameLayout(context))).filter { it.isNotEmpty() }
        // The expected value comes from WidgetHelper itself, so the test checks that the widget
        // shows that helper's local end time for the same 3725.
        assertEquals(listOf(WidgetHelper.getEventTimeInLocal(3725)), shown)
    }
}
