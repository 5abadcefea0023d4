package app.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.BroadcastReceiver
import android.net.Uri
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.startup.StartupRunnable
import com.lanvaria.tornv2301860.TornApplication
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MaintenanceTaskTest {
    private val app = RuntimeEnvironment.getApplication() as TornApplication

    @Before
    fun setUp() {
        System.setProperty("game.server", "http://127.0.0.1:9/")
    }

    // The app's own start (StartupTask) runs this maintenance on a thread of its own: wait until it
    // has passed the cache and channel steps, so the runs below are the only ones.
    private fun awaitStartupMaintenance() {
        val end = System.currentTimeMillis() + 10_000
        while (!SystemRepository(app).updatedNotificationChannels && System.currentTimeMillis() < end) {
            Thread.sleep(20)
        }
    }

    @Test
    fun maintenanceAtStartClearsTheCacheOnceForThisVersion() {
        awaitStartupMaintenance()
        // The app's start stored this version; an update from an older build clears once more.
        assertEquals(2329, SystemRepository(app).appVersionCode)
        SystemRepository(app).appVersionCode = 2328
        val since = System.currentTimeMillis()
        val cleared = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { cleared.add(intent) }
        }, IntentFilter("intent_action_clear_cache"))
        val cached = File(app.cacheDir, "page.bin").apply { writeText("x") }

        StartupRunnable(app, 1).run()
        shadowOf(app.mainLooper).idle()

        assertFalse(cached.exists())
        assertEquals(2329, SystemRepository(app).appVersionCode)
        assertEquals(1, cleared.size)
        assertTrue(SystemRepository(app).appLastClearedCacheTime >= since)

        // Same version, cleared just now: the next run keeps the cache.
        val kept = File(app.cacheDir, "page2.bin").apply { writeText("x") }
        MaintenanceTask(MaintenanceRunner(app), 1).run()
        assertTrue(kept.exists())
    }

    @Test
    fun channelsWithABrokenSoundAreRebuiltOnce() {
        awaitStartupMaintenance()
        // An install that has not migrated yet: a channel whose sound points at resource 0.
        SystemRepository(app).updatedNotificationChannels = false
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val broken = NotificationChannel("message_1", "Message", NotificationManager.IMPORTANCE_DEFAULT)
        broken.setSound(Uri.parse("android.resource://com.lanvaria.tornv2301860/0"), null)
        manager.createNotificationChannel(broken)

        MaintenanceTask(MaintenanceRunner(app), 2).run()

        val rebuilt = manager.notificationChannels.single { it.name == "Message" }
        assertNotEquals("message_1", rebuilt.id)
        assertNotEquals("android.resource://com.lanvaria.tornv2301860/0", rebuilt.sound.toString())
        assertTrue(SystemRepository(app).updatedNotificationChannels)
    }
}
