/*
 * Deferred database step that sets one notification status on every sent message in a channel
 * created before a timestamp, returning true.
 */
package app.message3

import app.message.MessageStatus
import app.message.SendStatus
import kotlin.jvm.internal.Lambda

internal class UpdateOlderMessages(
    store: MessageDaoImpl,
    url: String,
    timestamp: Long,
    status: MessageStatus
) : Lambda<Any>(0), Function0<Any> {

    private val store: MessageDaoImpl = store

    private val url: String = url

    private val timestamp = timestamp

    private val status: MessageStatus = status

    override fun invoke(): Any {

        // Extends the store's channel and SUCCEEDED query; each appended ? is matched by an arg
        // added in the same order.
        val (builder, args) = store.createPendingQuery(url, SendStatus.SUCCEEDED)

        builder.appendWhere(" AND ")

        builder.appendWhere("created_at < ?")
        args += timestamp.toString()

        builder.appendWhere(" AND ")

        builder.appendWhere("notification_message_status != ?")
        args += status.value

        // Rows already holding the target status are excluded, so only changed messages are
        // written.
        store.queryMessages(
            queryBuilder = builder,
            args = args.toTypedArray()
        ).forEach {
            it.apply { notificationMessageStatus = status }
            store.updateMessage(url, it)
        }
        return true
    }
}
