/*
 * Runs one of two jobs chosen by kind. For 0, it reports whether a message has failed at least
 * once while flag is off. Otherwise it walks a DAO's pending messages, writes failed copies back,
 * and returns dao.pendingMessages read after the loop.
 */
package app.message

import app.cache2.CacheDefaults
import app.message3.MessageDaoImpl

internal class MessageCleanupTask(val kind: Int, val obj: Any,
                                  val flag: Boolean
) : Function0<Any> {
    override fun invoke(): Any = when (kind) {
        0 -> (obj as BaseMessage2).let {
            it.getFailCount() > 0L && !flag
        }
        else -> {
            val dao = obj as MessageDaoImpl
            // Cut-off time. With a retention of 1000 ms at time 5000, a registered message created
            // at 4500 is left alone when flag is set.
            val threshold = System.currentTimeMillis() - CacheDefaults.RETENTION_MILLIS
            for (old in dao.pendingMessages) {
                val cUrl = old.channelUrl
                if (!old.isAutoResendRegistered) {
                    // Not registered for auto-resend: mark as failed with error code 800180.
                    BaseMessage2.copyMessage(old)?.apply {
                        sendingStatus = SendingStatus.FAILED
                        errorCode = 800180
                    }?.let {
                        dao.upsertMessage(cUrl, it)
                    }
                    continue
                }
                // Unregistered messages are handled first, so this cut-off applies only to
                // messages registered for auto-resend.
                if (flag && old.createdAt >= threshold) {
                    continue
                }
                // Older registered messages, or all registered messages when flag is off, are
                // failed and taken off auto-resend.
                BaseMessage2.copyMessage(old)?.apply {
                    sendingStatus = SendingStatus.FAILED
                    isAutoResendRegistered = false
                }?.let {
                    dao.upsertMessage(cUrl, it)
                }
            }
            dao.pendingMessages
        }
    }
}
