/*
 * Builds one of two objects on demand: for kind 0 it restores a controller's saved navigation
 * state from a Bundle, and for any other kind it creates a NotificationViewModel for the context.
 * The restore path gets the controller from Q4.a_2.p and copies four things from the bundle into
 * the controller's state object: navigator state, the back stack, the back-stack id map and the
 * named saved back stacks. It then sets the controller's deep-link flag from the same bundle.
 */
package app.screens

import android.content.Context
import android.os.Bundle
import com.lanvaria.tornv2301860.model.NotificationViewModel

class NavStateInitializer(val context: Context, val kind: Int) :
    Function1<Any?, Any?> {
    /**
     * Any kind other than 0 takes the view-model branch, and the input is ignored there.
     */
    override fun invoke(input: Any?): Any? {
        return if (kind == 0) {
            restoreController(input as Bundle?)
        } else {
            NotificationViewModel(context)
        }
    }

    private fun restoreController(bundle: Bundle?): V2.j_2 {
        val controller = Q4.a_2.p(context)
        // The class loader is set before any value is read so parcelled entries can be
        // unmarshalled with the controller's classes.
        bundle?.setClassLoader(controller.a.classLoader)
        val state = controller.b
        // A null bundle leaves every state field untouched and skips the deep-link step, so the
        // controller is returned as obtained.
        if (bundle != null) {
            state.d = if (bundle.containsKey("android-support-nav:controller:navigatorState")) {
                x9.a_2.m(bundle, "android-support-nav:controller:navigatorState")
            } else {
                null
            }

            state.e = if (bundle.containsKey("android-support-nav:controller:backStack")) {
                x9.a_2.n(bundle, "android-support-nav:controller:backStack").toTypedArray()
            } else {
                null
            }

            // The named-stacks map is cleared even when the bundle has no saved stacks, so entries
            // from an earlier restore do not survive.
            state.m.clear()
            if (bundle.containsKey("android-support-nav:controller:backStackDestIds") &&
                bundle.containsKey("android-support-nav:controller:backStackIds")
            ) {
                val destIds = bundle.getIntArray("android-support-nav:controller:backStackDestIds")
                    ?: z6.d0_2.p("android-support-nav:controller:backStackDestIds")
                val ids = bundle.getStringArrayList("android-support-nav:controller:backStackIds")
                    ?: z6.d0_2.p("android-support-nav:controller:backStackIds")
                var index = 0
                // Ids pair by position, so destIds[i] maps to ids[i]; an empty string is stored as
                // null, meaning a destination saved without an id reads back as null.
                for (destId in destIds) {
                    state.l[destId] = if (ids[index] != "") ids[index] else null
                    index += 1
                }
            }

            if (bundle.containsKey("android-support-nav:controller:backStackStates")) {
                val ids = bundle.getStringArrayList("android-support-nav:controller:backStackStates")
                    ?: z6.d0_2.p("android-support-nav:controller:backStackStates")
                for (namedId in ids) {
                    val key = "android-support-nav:controller:backStackStates:$namedId"
                    if (bundle.containsKey(key)) {
                        val list = x9.a_2.n(bundle, "android-support-nav:controller:backStackStates:$namedId")
                        val deque = ArrayDeque<V2.e_2>(list.size)
                        for (entry in list) {
                            deque.addLast(V2.e_2(entry))
                        }
                        state.m[namedId] = deque
                    }
                }
            }
        }

        if (bundle != null) {
            var handled = bundle.getBoolean("android-support-nav:controller:deepLinkHandled", false)
            if (!handled && bundle.getBoolean("android-support-nav:controller:deepLinkHandled", true)) {
                handled = false
            }

            controller.e = handled
        }
        return controller
    }
}
