/*
 * Starts MainActivity under Robolectric and drives the Cordova plugins through the activity's
 * PluginManager. Each test checks one visible effect: default shared preferences, the latest
 * toast, the requested orientation, started activities or added time picker fragments. A shadow
 * supplies the ServiceWorkerController the WebView setup asks for. The helpers reach the
 * activity's CordovaWebView by reflection and read the preferences the plugins write to.
 */
package com.lanvaria.tornv2301860

import android.content.Intent
import android.content.pm.ActivityInfo
import android.preference.PreferenceManager
import android.provider.Settings
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.widget.TextView
import com.dv.timepicker.TimePickerFragment
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginManager
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mindrot.jbcrypt.BCrypt
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * The host has no ServiceWorkerController (a WebView provider part), which Cordova's WebView client
 * asks for; this gives it one that accepts the client.
 */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    /**
     * getInstance returns this same anonymous controller on every call; setting a client is
     * accepted and ignored, while asking for service worker settings throws.
     */
    companion object {
        private val controller = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = controller
    }
}

/** The Cordova-era launcher and the plugins its config.xml declares, called through Cordova's plugin manager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class CordovaMainActivityTest {

    /**
     * setup drives the activity through its whole launch, so the web view and its plugin manager
     * exist before any test calls them.
     */
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The appView field is declared on CordovaActivity, not MainActivity, so the test looks it up
     * there and forces access before reading it.
     */
    private fun webView(activity: MainActivity): CordovaWebView =
        CordovaActivity::class.java.getDeclaredField("appView").let {
            it.isAccessible = true
            it.get(activity) as CordovaWebView
        }

    private fun plugins(activity: MainActivity): PluginManager = webView(activity).pluginManager

    private fun prefs(activity: MainActivity) = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)

    @Test
    fun notificationIdOfTheLaunchIntentIsStoredAsTheCurrentNotification() {
        // The launch intent carries notification id 1; the test expects "messages" to be stored as
        // currentNotification.
        val intent = Intent(Intent.ACTION_MAIN).putExtra("notId", 1)
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // The merged message is committed synchronously before the launch, so the assertion below
        // can see the launch remove it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("merged-message", "a|;b").commit()

        val activity = start(intent)

        assertEquals("messages", prefs(activity).getString("currentNotification", null))
        assertFalse(prefs(activity).contains("merged-message"))
    }

    @Test
    fun toastPluginShowsTheTextInTheToastLayout() {
        val activity = start()
        // exec takes the plugin name, the action, a callback id and the arguments as a JSON array
        // string.
        plugins(activity).exec("ToastPlugin", "showToast", "cb1", "[\"Energy is full\"]")

        val view = ShadowToast.getLatestToast().view!!
        assertEquals("Energy is full", view.findViewById<TextView>(R.id.text)!!.text.toString())

        // The page's bridge calls the plugin on a thread of its own.
        Thread { plugins(activity).exec("ToastPlugin", "showToast", "cb2", "[\"Nerve is full\"]") }.apply { start(); join() }
        // Running the main looper's queued work lets the toast from the second, off-thread call
        // appear before the assertion reads the latest toast.
        ShadowLooper.idleMainLooper()
        assertEquals("Nerve is full", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.text)!!.text.toString())
    }

    @Test
    fun orientationPluginLocksAndFreesTheOrientation() {
        val activity = start()
        // An argument of true is expected to lock the screen to SCREEN_ORIENTATION_NOSENSOR; false
        // is expected to return it to SCREEN_ORIENTATION_SENSOR.
        plugins(activity).exec("OrientationPlugin", "set", "cb1", "[true]")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, activity.requestedOrientation)
        plugins(activity).exec("OrientationPlugin", "set", "cb2", "[false]")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun soundChangingStoresTheSoundUnderTheNotificationName() {
        val activity = start()
        // The second array element carries the data: its name field becomes the preference key and
        // its sound field the stored value.
        plugins(activity).exec("SoundChanging", "change", "cb1", "[{}, {\"name\":\"message\",\"sound\":\"chirp1\"}]")
        assertEquals("chirp1", prefs(activity).getString("message", null))
    }

    @Test
    fun timePickerAsksFromThenToAndStoresTheSilenceTimes() {
        val activity = start()
        plugins(activity).exec("TimePicker", "show", "cb1", "[]")
        // Idling the main looper lets the "From" picker fragment be added before the lookup by
        // tag.
        ShadowLooper.idleMainLooper()

        val from = activity.fragmentManager.findFragmentByTag("From") as TimePickerFragment
        // Simulates picking 22:05 in the "From" dialog with no picker view. The test expects
        // silenceFromH 22, silenceFromM 5, and a "To" picker shown next.
        from.onTimeSet(null, 22, 5)
        ShadowLooper.idleMainLooper()

        assertEquals(22, prefs(activity).getInt("silenceFromH", -1))
        assertEquals(5, prefs(activity).getInt("silenceFromM", -1))
        assertTrue(activity.fragmentManager.findFragmentByTag("To") is TimePickerFragment)
    }

    @Test
    fun appPluginHashesWithBcryptAndOpensTheNotificationSettings() {
        val activity = start()
        val web = webView(activity)
        var hash: String? = null
        // Captures the plugin's result message into hash instead of passing it back to the page.
        val callback = object : CallbackContext("cb1", web) {
            override fun sendPluginResult(pluginResult: PluginResult) {
                hash = pluginResult.strMessage
            }
        }
        // Calls execute directly on the plugin so that the capturing callback above receives the
        // result.
        plugins(activity).getPlugin("DVPluginTorn").execute("genHash", JSONArray("[\"secret\"]"), callback)
        // checkpw confirms that the returned hash matches "secret"; bcrypt adds a salt, so the
        // hash cannot be compared as a fixed string.
        assertTrue(BCrypt.checkpw("secret", hash))

        plugins(activity).exec("DVPluginTorn", "redirectToAppSettings", "cb2", "[]")
        // nextStartedActivity takes the intent the plugin started, which should open this app's
        // notification settings.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.action)
        assertEquals(activity.packageName, started.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
