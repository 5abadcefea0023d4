package com.lanvaria.tornv2301860

import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.google.firebase.FirebaseApp
import org.robolectric.Shadows.shadowOf
import stubs.host.FakeAndroidKeyStore
import java.util.UUID

/**
 * Robolectric runs this in place of TornApplication (its "Test" name rule) and does the part of the
 * device and of Android that the host lacks before the app starts: the keystore stand-in, an Android
 * ID, and the Firebase start that Android runs through FirebaseInitProvider (Robolectric starts no
 * content provider of the manifest). An uncaught exception, which ends the app on a phone, is thrown
 * on to the test (Crashlytics' handler would otherwise stop the whole JVM). Each test is a new start
 * of the app, as a new process would be: the app's process-wide singletons are cleared. The app's
 * own start-up then runs unchanged.
 */
class TestTornApplication : TornApplication() {
    override fun onCreate() {
        for ((type, field) in processSingletons) {
            Class.forName(type).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Thread.setDefaultUncaughtExceptionHandler { _, error -> throw error }
        FakeAndroidKeyStore.install()
        if (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().replace("-", "").take(16))
        }
        FirebaseApp.initializeApp(this)
        // Firebase Messaging keeps its token store in a static, which threads left from an earlier
        // test would otherwise open again on that test's files.
        Class.forName("com.google.firebase.messaging.FirebaseMessaging").getDeclaredField("store").apply { isAccessible = true }
            .set(null, Class.forName("com.google.firebase.messaging.Store").getConstructor(Context::class.java).apply { isAccessible = true }.newInstance(this))
        super.onCreate()
    }

    /**
     * Robolectric ends each test here. The main thread's queued work is run first: Compose's main
     * dispatcher, which every test shares, stops for good when its queue is dropped mid-frame.
     */
    override fun onTerminate() {
        val mainLooper = shadowOf(Looper.getMainLooper())
        runCatching { repeat(200) { if (!mainLooper.isIdle) mainLooper.runOneTask() } }
        super.onTerminate()
    }

    private val processSingletons = listOf(
        "app.browser3.EncryptedPrefsProvider" to "prefsCache",
        "com.lanvaria.tornv2301860.utils.BrowserUtils" to "browserUtils",
        "com.lanvaria.tornv2301860.database.AppDatabase" to "instance",
        "com.lanvaria.tornv2301860.services.NotificationConfigurationService" to "notificationConfigurationService",
        "com.sendbird.android.SendbirdChat" to "initParams",
        "com.sendbird.android.SendbirdChat" to "currentUser",
        "com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository" to "mInstance",
        "com.lanvaria.tornv2301860.db.shared.repository.BrowserRepository" to "mInstance",
        "com.lanvaria.tornv2301860.db.shared.repository.ServerRepository" to "mInstance",
        "androidx.localbroadcastmanager.content.LocalBroadcastManager" to "mInstance",
        "com.google.android.play.agesignals.AgeSignalsManagerFactory" to "manager",
    )
}
