/*
 * Deferred database step run by invoke: depending on count, it either deletes the given messages'
 * unsent rows for one channel or upserts them all.
 */
package app.message3

import app.message.BaseMessage2
import app.message.SendStatus
import kotlin.jvm.internal.Lambda

internal class DeleteSucceededMessages(
    messages: List<BaseMessage2>,
    store: MessageDaoImpl,
    url: String,
    count: Int
) : Lambda<Any>(0), Function0<Any> {

    private val count: Int = count

    private val messages: List<BaseMessage2> = messages

    private val store: MessageDaoImpl = store

    private val url: String = url

    override fun invoke(): Any =
        when (count) {
            // Count 0: for each message, deletes rows matching the channel url and request id
            // whose status is not SUCCEEDED; yields a list, true where any row was removed.
            0 -> {
                messages
                    .map {
                        store
                            .writableDatabase
                            .delete(
                                "sendbird_message_table",
                                "channel_url = ? AND request_id = ? AND NOT sending_status = ?",
                                arrayOf(url, it.requestId, SendStatus.SUCCEEDED.value)
                            )
                            .let { result -> result >= 1 }
                    }
            }
            else -> {
                // Any nonzero count upserts each message and returns true.
                messages.forEach {
                    store.upsertMessage(url, it)
                }
                true
            }
        }
}
