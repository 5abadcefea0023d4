package com.lanvaria.tornv2301860.start

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.lanvaria.tornv2301860.ui.MainActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration

/**
 * Does the host's part that Android does on a phone: a network connection (or none), the launcher
 * activity started (with a deep link when one is given), the main looper run and each activity that
 * the one in front asks for started.
 */
object AppHost {
    fun launch(url: String? = null, online: Boolean = true): Activity {
        setOnline(online)
        val application = RuntimeEnvironment.getApplication()
        val intent = Intent(application, MainActivity::class.java)
        if (url != null) {
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
        } else {
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
        }
        val front: Activity = Robolectric.buildActivity(MainActivity::class.java, intent).also { launched += it }.setup().get()
        return follow(front)
    }

    /**
     * Waits (10 s at most) until the app's own start-up task, which every start runs in the background,
     * has reached its end: the widgets' refresh job is scheduled.
     */
    fun awaitStartup() {
        val scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler::class.java)!!
        val end = System.currentTimeMillis() + 10_000
        while (scheduler.getPendingJob(123123123) == null && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** A validated internet connection, as a phone on a working network has, or none. */
    fun setOnline(online: Boolean) {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /**
     * The push token that Firebase Messaging got on an earlier run (from Play services, absent here)
     * and keeps in its own store, where it reads it without the network.
     */
    fun keepPushToken(token: String) {
        val application = RuntimeEnvironment.getApplication()
        @Suppress("DEPRECATION")
        val versionCode = application.packageManager.getPackageInfo(application.packageName, 0).versionCode
        application.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|000000000000|*", JSONObject().put("token", token).put("appVersion", versionCode.toString())
                .put("timestamp", System.currentTimeMillis()).toString())
            .commit()
    }

    /**
     * Runs the main looper until [done] holds (answers of the servers arrive on other threads), 5 s
     * at most; tells whether it came to hold.
     */
    fun awaitMain(done: () -> Boolean): Boolean {
        repeat(100) {
            if (done()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return done()
    }

    /** The activities the host started, oldest first. */
    private val launched = mutableListOf<ActivityController<out Activity>>()

    /**
     * Destroys the activities the host started, newest first, then runs the main looper on. Compose's
     * main dispatcher is one per JVM: a frame that a running screen left queued (an animation, a
     * spinner) would be dropped by the next test's looper reset and stop that dispatcher for good.
     */
    fun closeAll() {
        launched.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        step(1000)
    }

    /** Starts the activities asked for since the last call, in order; returns the one left in front. */
    fun follow(start: Activity): Activity {
        var front = start
        val shadowApplication = shadowOf(RuntimeEnvironment.getApplication())
        for (step in 1..20) {
            shadowOf(Looper.getMainLooper()).idle()
            // Robolectric hands the started activities back newest first; Android starts them in order.
            val started = generateSequence { shadowApplication.nextStartedActivity }.toList().asReversed()
            if (started.isEmpty()) break
            for (next in started) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(next.component!!.className) as Class<Activity>
                front = Robolectric.buildActivity(type, next).also { launched += it }.setup().get()
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return front
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The texts Compose shows under a view, as a person reads the screen. */
    fun texts(view: View): List<String> = nodes(view).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    /** Taps the innermost clickable element that shows [label] as text or description (case ignored). */
    fun click(view: View, label: String) {
        find(view, label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        step(2000)
    }

    /** Types [text] into the innermost text field that shows [label], in place of what it held. */
    fun type(view: View, label: String, text: String) {
        find(view, label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        step(100)
    }

    /**
     * Runs the main looper's tasks, one at a time, until its clock has gone [ms] ms on. Its idling
     * (idle(), idleFor) never returns while frames follow each other without end (a popup's spinner
     * asks for the next frame in each); this does.
     */
    fun step(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + ms
        while (looper.nextScheduledTaskTime.toMillis() in 1..end) looper.runOneTask()
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
    }

    private fun find(view: View, label: String, action: SemanticsPropertyKey<*>): SemanticsNode {
        fun shows(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.equals(label, true) } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.equals(label, true) } ||
                node.children.any { shows(it) }
        return nodes(view).last { it.config.getOrNull(action) != null && shows(it) }
    }

    /** The Compose roots under a view (the activity's content or a dialog's window). */
    fun composeRoots(view: View): List<ViewRootForTest> =
        listOfNotNull(view as? ViewRootForTest) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    private fun nodes(view: View): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun visit(node: SemanticsNode) {
            out.add(node)
            node.children.forEach { visit(it) }
        }
        composeRoots(view).forEach { visit(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }
}
