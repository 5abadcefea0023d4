package app.core

import android.content.Context

/**
 * Runs the maintenance tasks one after the other: admin data, cache clean, channel migration,
 * remote config.
 */
class MaintenanceRunner(val context: Context) : Runnable {
    val services = PushNotifier(context)

    override fun run() {
        for (taskId in 0..3) {
            MaintenanceTask(this, taskId).run()
        }
    }
}
