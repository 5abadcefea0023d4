/*
 * Zero-argument factory chosen by kind. Kind 0 yields DefaultCallback(17), and any other kind
 * builds a PushManager from owner.session, cast to Context, together with owner.context.
 */
package app.session2

import android.content.Context
import app.session.SessionManager2
import callbacks.DefaultCallback
import kotlin.jvm.internal.Lambda

class ServiceFactory(
    private val owner: SessionManager2,
    private val kind: Int,
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        return when (kind) {
            0 -> DefaultCallback(17)
            else -> {
                val sdClass = owner.session as Context

                PushManager(sdClass, owner.context)
            }
        }
    }
}
