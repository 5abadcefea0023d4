package tmpdebug

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.datastore.preferences.core.edit
import app.widget.CooldownsWidgetStore
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.widgets.receivers.cooldowns.DrugWidgetReceiver
import com.lanvaria.tornv2301860.widgets.ui.InfoWidget
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TmpFixWidgetsDebugTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    private fun dump(v: View, d: Int = 0) {
        val name = try { if (v.id > 0) context.resources.getResourceEntryName(v.id) else "-" } catch (e: Exception) { "?" }
        println("DBG " + "  ".repeat(d) + v.javaClass.simpleName + " " + name + " " + ((v as? android.widget.TextView)?.text ?: ""))
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), d + 1)
    }

    @Test
    fun drug() {
        ShadowLog.stream = System.out
        runBlocking { CooldownsWidgetStore.getDataStore(context, "").edit { it[CooldownsWidgetStore.DRUG_COOLDOWN] = 3725 } }
        val id = shadowOf(manager).createWidget(DrugWidgetReceiver::class.java, android.R.layout.simple_list_item_1)
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        dump(shadowOf(manager).getViewFor(id))
    }

    @Test
    fun drugWm() {
        ShadowLog.stream = System.out
        println("DBG proc " + android.app.Application.getProcessName() + " pkg " + context.packageName)
        androidx.work.WorkManager.initialize(context, androidx.work.Configuration.Builder().setDefaultProcessName(android.app.Application.getProcessName()).build())
        runBlocking { CooldownsWidgetStore.getDataStore(context, "").edit { it[CooldownsWidgetStore.DRUG_COOLDOWN] = 3725 } }
        val id = shadowOf(manager).createWidget(DrugWidgetReceiver::class.java, android.R.layout.simple_list_item_1)
        println("DBG info " + manager.getAppWidgetInfo(id))
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        for ((t, st) in Thread.getAllStackTraces()) if (st.any { it.className.contains("glance") }) { println("DBG THREAD " + t.name); st.take(40).forEach { println("DBG    " + it) } }
        println("DBG WM")
        dump(shadowOf(manager).getViewFor(id))
    }

    @Test
    fun drugDirect() {
        ShadowLog.stream = System.out
        val id = shadowOf(manager).createWidget(DrugWidgetReceiver::class.java, android.R.layout.simple_list_item_1)
        try {
            runBlocking { com.lanvaria.tornv2301860.widgets.receivers.cooldowns.DrugWidgetReceiver().glanceAppWidget.update(context, androidx.glance.appwidget.GlanceAppWidgetManager(context).getGlanceIdBy(id)) }
            println("DBG direct ok")
        } catch (e: Throwable) { println("DBG direct " + e); e.printStackTrace(System.out) }
    }

    @Test
    fun drugBroadcast() {
        ShadowLog.stream = System.out
        runBlocking { CooldownsWidgetStore.getDataStore(context, "").edit { it[CooldownsWidgetStore.DRUG_COOLDOWN] = 3725 } }
        val id = shadowOf(manager).createWidget(DrugWidgetReceiver::class.java, android.R.layout.simple_list_item_1)
        println("DBG BC")
        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, DrugWidgetReceiver::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        for ((t, st) in Thread.getAllStackTraces()) if (st.any { it.className.contains("glance") || it.className.contains("work") }) { println("DBG THREAD " + t.name); st.take(25).forEach { println("DBG    " + it) } }
        dump(shadowOf(manager).getViewFor(id))
    }

    @Test
    fun info() {
        val id = shadowOf(manager).createWidget(InfoWidget::class.java, R.layout.widget_info_layout_2)
        ShadowLog.stream = System.out
        println("DBG send")
        context.sendBroadcast(Intent(context, InfoWidget::class.java).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        shadowOf(Looper.getMainLooper()).idle()
        dump(shadowOf(manager).getViewFor(id))
    }
}
