/*
 * Packs a case number and two values into a zero-argument function, so one class can stand in for
 * many small callbacks. Invoking it switches on the number, casts both values to the types that
 * case expects and runs that case's action. Some cases forward to credential controllers or view
 * models; others check connectivity, walk a packed set, or handle HTTP/2 connection events. Case
 * 21 builds a new instance with case 22 and schedules it, so those two numbers must stay in step.
 */
package androidx.credentials.playservices.controllers.identityauth.getsigninintent

import H9.B_2
import V2.v_2
import Y1.u_2
import Z1.h_2
import android.content.Context
import android.net.ConnectivityManager
import android.webkit.WebView
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController
import androidx.lifecycle.W_2
import androidx.lifecycle.s_2
import auth.GenderOption
import app.browser.BrowserTabFragment
import com.lanvaria.tornv2301860.data.TabData
import com.lanvaria.tornv2301860.data.ToolbarItem
import com.lanvaria.tornv2301860.model.AuthViewModel
import com.lanvaria.tornv2301860.model.BrowserViewModel
import com.lanvaria.tornv2301860.ui.GeneralActivity
import net.jalvovia.client.g_2
import app.state.F0_2
import app.state.Y0
import app.state.b0_2
import app.state.q_2
import app.state.v0_2
import holders.ListenerHolder
import holders.SettingsHolder
import ia.A_2
import ia.b_2
import ia.o_2
import ia.w_2
import java.io.IOException
import kotlin.jvm.internal.Ref
import la.f_2
import app.chat.ConnectionReaderTask
import app.main.AnonymousSignInTask
import app.core.TornUrls
import app.browser3.FactoryHolder
import app.trace.i_2
import w.J_2

/**
 * Field a picks the branch, b is the receiver and c the argument. A value of the wrong type fails
 * its cast with ClassCastException when invoked, not when constructed, and any number above 23
 * falls to the last branch.
 */
class a_2(@JvmField val a: Int, @JvmField val b: Any?, @JvmField val c: Any?) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? =
        when (a) {
            // Cases 0 to 9 only forward the pair to static helpers on the credential controllers,
            // casting c to the type each helper takes.
            0 -> CredentialProviderGetSignInIntentController.`$r8$lambda$aHrcgRlEsXrMYr_nCfjpRjwptf4`(b as CredentialProviderGetSignInIntentController, c as u_2)
            1 -> CredentialProviderGetSignInIntentController.`$r8$lambda$nl5Mzv__Z8ZHY3fHuVyEJDFXtdA`(b as CredentialProviderGetSignInIntentController, c as Ref.ObjectRef<*>)
            2 -> CredentialProviderGetSignInIntentController.`$r8$lambda$_5_l1Ep_bOqnbMrFOX5fEkkTmLA`(b as CredentialProviderGetSignInIntentController, c as h_2)
            3 -> CredentialProviderGetSignInIntentController.`$r8$lambda$9XcfrpIuJxZmXvgaPPKqXQliVj0`(b as CredentialProviderGetSignInIntentController, c as Z1.i_2)
            4 -> CreateDigitalCredentialController.`$r8$lambda$tXDxXNPBCuBi_ksiC9MZKMgirus`(b as CreateDigitalCredentialController, c as Z1.d_2)
            5 -> CreateDigitalCredentialController.`$r8$lambda$RqyeA5QrqFE0W_Iky6IRdlNzPqk`(b as CreateDigitalCredentialController, c as Y1.c_2)
            6 -> CreatePasswordCredentialController.`$r8$lambda$OS0365DccPc0kfp3Wy5TuxWjQM0`(b as CreatePasswordCredentialController, c as Y1.c_2)
            7 -> CreatePasswordCredentialController.`$r8$lambda$7i9HaVX2YtwwpdV3dLNEkUu8Gsg`(b as CreatePasswordCredentialController, c as Z1.d_2)
            8 -> CreatePublicKeyCredentialController.`$r8$lambda$7Pbaj8QY0qWYXijdVr1avx6m7cE`(b as CreatePublicKeyCredentialController, c as Y1.c_2)
            9 -> CreatePublicKeyCredentialController.`$r8$lambda$cXqt7RJ41JfjJIeUD7hpYzA5MEM`(b as CreatePublicKeyCredentialController, c as Z1.d_2)
            10 -> {
                val activity = b as GeneralActivity
                val navController = c as v_2
                // A missing service or no active network leaves the branch doing nothing and
                // returning Unit.
                val networkManager = activity.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                networkManager?.activeNetwork?.let { network ->
                    val capabilities = networkManager.getNetworkCapabilities(network)
                    // Launch only on a validated internet connection.
                    if (capabilities?.hasCapability(12) == true && capabilities.hasCapability(16)) {
                        val lifeScope = W_2.f(activity)
                        // The sign-in task runs in the activity's lifecycle scope, so it is tied
                        // to that activity's lifecycle instead of running on its own.
                        B_2.z(lifeScope, null, null, s_2(lifeScope, AnonymousSignInTask(activity, navController, null), null), 3)
                    }
                }
                Unit
            }
            11 -> {
                val model = b as BrowserViewModel
                val activity = c as GeneralActivity
                val index = (model.selectedTabIndex.value as Number).toInt()
                val tabs = activity.tabs
                // A negative or past-the-end index opens nothing, so a stale selection after tabs
                // close cannot throw.
                if (index >= 0 && index < tabs.size) {
                    // The tab's stored url is appended to the base URL, so a tab url "/news"
                    // becomes baseUrl followed by "/news".
                    model.openInDefaultBrowser(TornUrls(activity).baseUrl + (tabs[index] as TabData).url)
                }
                Unit
            }
            12 -> {
                (b as AuthViewModel).onGenderSelected(c as GenderOption)
                Unit
            }
            13 -> {
                (b as ListenerHolder).listener = c as () -> Unit
                Unit
            }
            14 -> {
                (b as SettingsHolder).resultCallback = c as v9.e_2<Any?, Any?>
                Unit
            }
            15 -> {
                (b as ToolbarItem).action.invoke()
                FactoryHolder.Companion.vibrate(c as Context)
                Unit
            }
            16 -> {
                val model = b as BrowserViewModel
                ((c as Y0<*>).value as WebView?)?.let { webView ->
                    webView.url?.let { model.addNewTab(it) }
                }
                // The URL manager is hidden even when there is no WebView or it has no URL.
                model.hideUrlManager()
                Unit
            }
            17 -> {
                val model = b as BrowserViewModel
                (c as b0_2<*>).let {
                    (model.currentBrowserTabFragment.value as BrowserTabFragment?)?.let { fragment ->
                        "${model.serverService.baseUrl}${it.value as String}".let { url ->
                            fragment.getWebView()?.loadUrl(url)
                        }
                    }
                    // Hiding happens inside the let but outside the fragment check, so it runs
                    // even when no tab fragment is current.
                    model.hideUrlManager()
                }
                Unit
            }
            18 -> {
                val holder = b as g_2
                val action = c as v0_2
                // The action runs only while the holder's counter reads zero; any other count
                // skips it.
                if ((holder.b as q0.a_2).get() == 0) action.invoke()
                Unit
            }
            19 -> {
                val set = b as J_2
                val callback = c as q_2
                val destinations = set.b
                val control = set.a
                // Words 0 through size-2 are scanned; the last word is never read, and fewer than
                // two words means nothing is visited.
                val lastIndex = control.size - 2
                if (lastIndex >= 0) {
                    var index = 0
                    while (true) {
                        var word = control[index]
                        // Each word holds eight control bytes; a byte below 0x80 marks an occupied slot.
                        if ((word.inv() shl 7) and word and -9187201950435737472L != -9187201950435737472L) {
                            // Gives 8 for every word before the last and 7 for the last: at index
                            // 3 of lastIndex 5 the inverted -2 is 1, which shifts to 0; at index 5
                            // it is -1, which shifts to 1.
                            val slotCount = 8 - ((index - lastIndex).inv() ushr 31)
                            for (slot in 0 until slotCount) {
                                if ((word and 0xFFL) < 0x80L) {
                                    // Slot 5 of word 2 maps to destination index 2 * 8 + 5 = 21.
                                    callback.z(destinations[(index shl 3) + slot])
                                }
                                word = word shr 8
                            }
                            // A count of 7 only occurs on the last word, so the scan ends there.
                            if (slotCount != 8) break
                        }
                        if (index == lastIndex) break
                        index++
                    }
                }
                Unit
            }
            20 -> {
                val connection = b as o_2
                val receivedStream = c as w_2
                try {
                    // The listener receives the new stream; if it throws IOException the failure
                    // is logged at level 4 and the stream is closed with PROTOCOL_ERROR.
                    connection.a.b(receivedStream)
                } catch (e: IOException) {
                    f_2.a.j(4, "Http2Connection.Listener failure for ${connection.c}", e)
                    try {
                        receivedStream.c(b_2.PROTOCOL_ERROR, e)
                    } catch (ignored: IOException) {
                    }
                }
                Unit
            }
            21 -> {
                val readerTask = b as ConnectionReaderTask
                val incomingSettings = c as A_2
                val mergedSettings = Ref.ObjectRef<A_2>()
                val connection = readerTask.second as o_2
                var streams: Array<w_2>? = null
                var deltaWindow: Long
                // The outer lock on J is held while the settings are both merged and written, so
                // no other write through J can come between those two steps.
                synchronized(connection.J) {
                    synchronized(connection) {
                        val previous = connection.E
                        val merged = A_2()
                        // Incoming values are applied after the previous ones, so they override
                        // them.
                        merged.b(previous)
                        merged.b(incomingSettings)
                        mergedSettings.element = merged
                        // For example, a previous a() of 100 and a merged 300 give 200, while a
                        // merged 50 gives -50.
                        deltaWindow = merged.a().toLong() - previous.a()
                        // The stream list is copied only when the change is nonzero and streams
                        // exist, so the later loop runs outside the connection lock.
                        if (deltaWindow != 0L && connection.b.isNotEmpty()) {
                            streams = connection.b.values.toTypedArray()
                        }
                        connection.E = mergedSettings.element
                        // Schedules case 22 on the connection's queue with the merged settings, so
                        // the listener hears of them outside these locks.
                        ea.c_2.c(connection.w, "${connection.c} onSettings", 0L, a_2(22, connection, mergedSettings), 6)
                    }
                    try {
                        connection.J.d(mergedSettings.element)
                    } catch (e: IOException) {
                        // A failed write tears the connection down with PROTOCOL_ERROR as both
                        // codes.
                        connection.d(b_2.PROTOCOL_ERROR, b_2.PROTOCOL_ERROR, e)
                    }
                }
                // Apply the window size change to every open stream.
                streams?.forEach { stream ->
                    synchronized(stream) {
                        stream.e += deltaWindow
                        // Only growth wakes threads waiting on the stream's monitor; shrinking
                        // needs no wakeup.
                        if (deltaWindow > 0L) (stream as java.lang.Object).notifyAll()
                    }
                }
                Unit
            }
            22 -> {
                val connection = b as o_2
                val settings = c as Ref.ObjectRef<A_2>
                connection.a.a(connection, settings.element)
                Unit
            }
            23 -> {
                val data = b as v0.d_2
                val identity = c
                val composition = data.a
                val table = composition.c
                val reader = table.f()
                var location: i_2? = null
                // Find the group or slot holding the identity.
                try {
                    var group = 0
                    search@ while (group < table.b) {
                        if (reader.l(group)) {
                            val node = reader.n(group)
                            // A group's node matches either as the identity itself or when it is
                            // an F0_2 whose a() returns it; location then has a null slot.
                            if (node === identity || (node as? F0_2)?.a() === identity) {
                                location = i_2(group, null)
                                break@search
                            }
                        }
                        val groups = reader.b
                        val start = j0.j_2.b(groups, group)
                        val next = group + 1
                        // A group's slots run from its start to the next group's entry at offset 4
                        // of its five-int record, or to reader.e for the last group; a start of 10
                        // with 14 next gives four slots.
                        val slotCount = (if (next < reader.c) groups[next * 5 + 4] else reader.e) - start
                        for (slot in 0 until slotCount) {
                            val value = reader.h(group, slot)
                            if (value === identity || (value as? F0_2)?.a() === identity) {
                                location = i_2(group, slot)
                                break@search
                            }
                        }
                        group = next
                    }
                } finally {
                    // The reader is closed whether or not a match broke the loop.
                    reader.c()
                }
                val path: List<Any?> = if (location != null) {
                    val pathReader = table.f()
                    val groupPath = try {
                        // A second reader is opened because the first is already closed; it turns
                        // the found group and slot into a group path.
                        K3.w_2.s0(pathReader, location.a, location.b)
                    } finally {
                        pathReader.c()
                    }
                    h9.m_2.w0(composition.E() as Iterable<Any?>, groupPath)
                } else {
                    // With no match, the result carries an empty path.
                    emptyList()
                }
                v0.a_2(path, composition.C)
            }
            else -> {
                (b as J9.i_2).k(c)
                Unit
            }
        }
}
