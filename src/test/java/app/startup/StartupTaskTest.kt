/*
 * Runs StartupTask against an IndexedDB folder left in the WebView data directory. It then checks
 * that the folder was flushed and the flag recorded, that an update broadcast was sent to
 * InfoWidget, and that the job scheduler holds a pending job.
 */
package app.startup

import android.appwidget.AppWidgetManager
import androidx.core.content.ContextCompat
import com.lanvaria.tornv2301860.TornApplication
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.widgets.ui.InfoWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTaskTest {
    private val app = RuntimeEnvironment.getApplication() as TornApplication

    @Test
    fun startupFlushesIndexedDbOnceAndRefreshesTheWidgets() {
        System.setProperty("game.server", "http://127.0.0.1:9/")
        // Clearing the flag makes the run treat the folder as not yet flushed, so the one-time
        // flush step actually runs.
        SystemRepository(app).flushedIndexedDb = false
        val indexedDb = File(ContextCompat.getDataDir(app), "app_webview/Default/IndexedDB")
        File(indexedDb, "origin").mkdirs()

        // StartupTask.run is called inside runBlocking, so the test waits until the run returns.
        runBlocking { StartupTask(app).run() }
        // Blocks until an empty task, submitted after the run, has finished on the app executor,
        // before any of the checks read state.
        app.executor.submit {}.get()

        assertFalse(indexedDb.exists())
        assertTrue(SystemRepository(app).flushedIndexedDb)
        // first throws when no matching broadcast exists, so a missing InfoWidget update fails the
        // test at this line.
        val update = shadowOf(app).broadcastIntents.first {
            it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && it.component?.className == InfoWidget::class.java.name
        }
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.action)
        val scheduler = app.getSystemService(android.app.job.JobScheduler::class.java)!!
        assertTrue(scheduler.allPendingJobs.isNotEmpty())
    }
}
