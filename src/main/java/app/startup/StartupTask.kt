/*
 * Performs app-launch housekeeping in one suspend call. It starts background work, clears the
 * WebView IndexedDB directory once per install, and flushes pending crash reports. After two
 * seconds it refreshes widgets and schedules their update job.
 */
package app.startup

import android.os.Build
import app.browser3.AppHelper
import app.browser3.CacheCleaner
import app.widget.update.WidgetJobScheduler
import auth2.StorageDirs
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.lanvaria.tornv2301860.TornApplication
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import kotlinx.coroutines.delay
import logging.AppLoggerHolder

class StartupTask(val application: TornApplication) {
    suspend fun run() {
        val userId: Int = UserRepository(application.applicationContext).id
        if (userId != -1) {
            userId.toString()
        }
        // Mode 1 always runs on its own thread. Mode 0 runs on the application executor only while
        // the install-referrer setting is unchecked.
        Thread(StartupRunnable(application, 1)).start()
        if (!SettingsRepository(application.applicationContext).settings.checkedInstallReferrer) {
            application.executor.execute(StartupRunnable(application, 0))
        }
        val systemRepository = SystemRepository(application)
        if (!systemRepository.flushedIndexedDb) {
            AppLoggerHolder.logger.error()
            val dir: String
            // API 24 and later build the path from `StorageDirs`. Older versions swap `cache` in
            // the cache path, for example `/x/cache` becomes `/x/app_webview/Default/IndexedDB`.
            if (Build.VERSION.SDK_INT >= 24) {
                dir = StorageDirs.getDir(application.applicationContext).path + "/app_webview/Default/IndexedDB"
            } else {
                dir =
                    application.cacheDir.absolutePath.replace("cache", "app_webview/Default/IndexedDB")
            }
            CacheCleaner.deleteDirectory(dir)
            // The flag is set only after `deleteDirectory` returns, so an exception leaves the
            // deletion to be retried on the next launch.
            systemRepository.flushedIndexedDb = true
        }
        Firebase.crashlytics.sendUnsentReports()
        // Widgets are updated only after this two-second suspension.
        delay(2000L)
        AppHelper.updateWidgets(application.applicationContext)
        WidgetJobScheduler.scheduleJob(application.applicationContext)
    }
}
