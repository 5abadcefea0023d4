package com.lanvaria.tornv2301860

import android.app.Application
import app.startup.StartupTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The Application: holds the shared executor and runs the start-up task off the main thread.
 */
open class TornApplication : Application() {
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        applicationScope.launch {
            StartupTask(this@TornApplication).run()
        }
    }
}
