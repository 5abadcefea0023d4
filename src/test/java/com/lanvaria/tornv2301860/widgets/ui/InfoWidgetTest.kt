/*
 * Tests how the InfoWidget provider draws one placed widget. Data is written into the info widget
 * data store and the user repository, and a widget is created in the shadow app widget manager
 * with widget_info_layout_2. redraw then hands the provider an update intent for that id and
 * returns the view the manager holds. The tests cover stored bars, status, counters and cooldown
 * icons, the login prompt with no user, and the error text hiding once a user with 2FA passed is
 * stored and the host is online.
 */
package com.lanvaria.tornv2301860.widgets.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import app.widget.BarWidgetRepository
import app.widget.infoWidgetDataStore
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.start.AppHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InfoWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /**
     * Android hands an explicit broadcast to its one receiver, a new instance's onReceive; the host's
     * sendBroadcast also hands it to every other receiver whose filter takes the action (the older
     * TornWidget would then draw its own layout over this id), so the provider is started directly.
     */
    private fun redraw(id: Int): View {
        InfoWidget().onReceive(
            context,
            Intent(context, InfoWidget::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        // The update may post work to the main looper; idling lets it finish, so getViewFor
        // returns the redrawn views.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(manager).getViewFor(id)
    }

    /**
     * The !! fails the test at once if the drawn layout lacks the id.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun drawsTheStoredBarsStatusAndCounters() {
        // Both an id and the passed 2FA flag are set; the last test shows that these two, together
        // with online mode, hide the error text.
        UserRepository(context).id = 2001
        UserRepository(context).is2faPassed = true
        runBlocking {
            context.infoWidgetDataStore.edit {
                // Each value is stored as a JSON string; energy 100 of 150 is expected back as the
                // two texts below.
                it[BarWidgetRepository.ENERGY_KEY] = "{\"current\":100,\"maximum\":150}"
                it[BarWidgetRepository.STATUS_KEY] =
                    "{\"description\":\"In hospital\",\"details\":\"\",\"state\":\"Hospital\",\"color\":\"red\",\"until\":0}"
                it[BarWidgetRepository.NOTIFICATIONS_KEY] = "{\"messages\":3,\"events\":0}"
                // Only medical is nonzero (1800), so only the medical icon should show, while drug
                // at 0 is gone.
                it[BarWidgetRepository.COOLDOWNS_KEY] = "{\"drug\":0,\"medical\":1800,\"booster\":0}"
            }
        }
        val id = shadowOf(manager).createWidget(InfoWidget::class.java, R.layout.widget_info_layout_2)
        val view = redraw(id)

        // With state Hospital, the status description is what the name view shows.
        assertEquals("In hospital", text(view, R.id.widget_player_name))
        // The current value 100 lands in progress_energy_track and the maximum 150 in
        // progress_energy.
        assertEquals("100", text(view, R.id.progress_energy_track))
        assertEquals("150", text(view, R.id.progress_energy))
        assertEquals("3", text(view, R.id.widget_php_messages_text))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_medical_icon)!!.visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_drug_icon)!!.visibility)
    }

    @Test
    fun loggedOutShowsTheLoginPrompt() {
        // With no user stored, the provider draws the login prompt instead of data.
        val id = shadowOf(manager).createWidget(InfoWidget::class.java, R.layout.widget_info_layout_2)
        val view = redraw(id)
        assertEquals("Please login into the app to get information", text(view, R.id.errorText))
    }

    @Test
    fun theMessageGoesOnceLoggedInAndOnline() {
        // Offline and logged out, the error text must show; the same id is then redrawn after both
        // conditions change.
        AppHost.setOnline(false)
        val id = shadowOf(manager).createWidget(InfoWidget::class.java, R.layout.widget_info_layout_2)
        assertEquals(View.VISIBLE, redraw(id).findViewById<View>(R.id.errorText)!!.visibility)

        AppHost.setOnline(true)
        UserRepository(context).id = 2001
        UserRepository(context).is2faPassed = true
        // The error text hides only on a redraw after the host is online and the user is stored,
        // so it stays until an update runs.
        assertEquals(View.GONE, redraw(id).findViewById<View>(R.id.errorText)!!.visibility)
    }
}
