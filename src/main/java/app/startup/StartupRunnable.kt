package app.startup

import app.core.MaintenanceRunner
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.lanvaria.tornv2301860.TornApplication
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import logging.AppLoggerHolder

/**
 * Start-up work of the Application: kind 0 reads the install referrer once, kind 1 runs the
 * maintenance tasks.
 */
class StartupRunnable(val application: TornApplication, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val client = InstallReferrerClient.newBuilder(application.applicationContext).build()
                client.startConnection(object : InstallReferrerStateListener {
                    override fun onInstallReferrerSetupFinished(responseCode: Int) {
                        // Only a read referrer marks the check done; any other answer leaves it
                        // unchecked, so it is tried again on the next start.
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            try {
                                val settingsRepository = SettingsRepository(application.applicationContext)
                                settingsRepository.setInstallReferrerData(client.installReferrer.installReferrer ?: "")
                                settingsRepository.setCheckedInstallReferrer(true)
                            } catch (e: Exception) {
                                AppLoggerHolder.logger.error(e)
                            }
                        } else {
                            AppLoggerHolder.logger.warn(responseCode)
                        }
                        client.endConnection()
                    }

                    override fun onInstallReferrerServiceDisconnected() {
                        AppLoggerHolder.logger.warn()
                    }
                })
            }
            else -> MaintenanceRunner(application.applicationContext).run()
        }
    }
}
