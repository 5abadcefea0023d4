/*
 * Bundles several deferred data jobs behind one function object: three untyped slots plus an
 * operation code decide which job invoke runs, and each branch casts the slots to the types it
 * needs. The jobs are upserting cached users, notifying a list of result callbacks, reporting a
 * socket's server certificate, detaching a view listener, deleting channel or message rows, and
 * applying poll update or vote events to a stored message. Callers must put matching types in the
 * slots for the code they pick, or the casts throw ClassCastException. Branches that produce a
 * list or a count return it; the others return Unit.
 */
package app.dao

import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.view.View
import app.log.LogTag
import app.log.Logger2
import app.message3.MessageDaoImpl
import app.net.socket.SocketSession
import app.poll.GroupChannelPollEvent
import app.poll.PollOption
import app.session2.AuthUser
import app.cache2.UserCacheParams
import auth2.AuthClient
import channel.handler.SqlDaoContext
import com.google.crypto.tink.shaded.protobuf.T_2
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Deferred database and callback operations; [operationType] selects which one [invoke] runs.
 */
internal class DbOperation(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val operationType: Int
) : () -> Any {
    /**
     * Puts callback, session and error in slot order for code 2.
     */
    constructor(callback: ResultCallback, session: SocketSession, error: SendbirdException) : this(callback, session, error, 2)
    /**
     * Reorders its arguments so the list lands in first, the DAO in second and the builder in
     * third, which is the layout code 5 reads.
     */
    constructor(dao: MessageDaoImpl, builder: StringBuilder, list: ArrayList<*>) : this(list, dao, builder, 5)

    override fun invoke(): Any {
        when (operationType) {
            0 -> {
                // For code 0, first holds the cache entries, second the list that collects
                // upserted users, and third the DAO context.
                val database = (third as UserDaoContext).db as SQLiteDatabase
                val userUpserted = second as ArrayList<CurrentUser>
                val userCaches = first as ArrayList<UserCacheParams>
                for (cache in userCaches) {
                    val updateAt = cache.updatedAt
                    val user = cache.user
                    val values = UserDaoContext.toContentValues(user, updateAt)

                    // Insert first; on a conflict, update only if the stored row is older and differs
                    val affectedRows = try {
                        database.insertOrThrow("sendbird_user_table", null, values)
                    } catch (e: SQLException) {
                        Logger2.logFormatted(LogTag.DB, ">> UserDaoImpl::update() userId:[${user.profile.userId}]")
                        // The update matches only a row with the same user id whose stored
                        // timestamp is older and whose hash differs. For example, a row at
                        // updated_at 100 is rewritten by a cache entry at 200 with a new hash, but
                        // is left alone if the hash is the same.
                        database.updateWithOnConflict(
                            "sendbird_user_table",
                            UserDaoContext.toContentValues(user, updateAt),
                            "user_updated_at < ? AND NOT user_hash = ? AND user_id = ?",
                            arrayOf<String>(updateAt.toString(), user.hash().toString(), user.profile.userId),
                            4
                        ).toLong()
                    }
                    // Insert returns a row id and update returns a row count, so a positive value
                    // means the row was written; an unchanged or newer row leaves the user out of
                    // the result.
                    if (affectedRows > 0L) {
                        userUpserted.add(user)
                    }
                }
                return userUpserted
            }

            1 -> {
                // For code 1, every callback in first receives the same user and error, and either
                // one may be null.
                val user = second as AuthUser?
                val e = third as SendbirdException?
                for (cb in first as List<ResultCallback>) {
                    cb.invoke(user, e)
                }
            }

            2 -> {
                // For code 2, the callback gets the session context's current server certificate,
                // which may be null, together with the error.
                val callback = first as ResultCallback
                val session = second as SocketSession
                val e = third as SendbirdException?
                callback.invoke(session.context.serverCertificate, e)
            }

            3 -> {
                (first as View).removeOnAttachStateChangeListener(second as AttachListener)
                val tag = third as ContainerListener
                val viewStash = CollectionUtils.listenerHolder(first as View)
                viewStash.listeners.remove(tag)
            }

            4 -> {
                // For code 4, each channel URL is deleted in turn and the deleted rows are added
                // to the shared IntRef, so a caller holding that ref sees the total. A repeated
                // URL deletes nothing the second time.
                val ctx = third as SqlDaoContext
                val counts = second as Ref.IntRef
                for (url in first as ArrayList<String>) {
                    val params = arrayOf<String>(url)
                    Logger2.logFormatted(LogTag.DB, Hashing.concat('}', ">> BaseChannelDaoImpl::delete(), channelUrl=", url))
                    val affectedRows = (ctx.db as SQLiteDatabase).delete("sendbird_channel_table", "channel_url = ?", params)
                    counts.element = counts.element + affectedRows
                }
                return counts.element
            }

            5 -> {
                val dao = second as MessageDaoImpl
                // For code 5, the where clause and its arguments arrive prebuilt, and the number
                // of arguments must match the placeholders in the clause.
                val where = (third as StringBuilder).toString()
                val args = (first as ArrayList<String>).toTypedArray()
                val affectedRows = (dao.db as SQLiteDatabase).delete("sendbird_message_table", where, args)
                Logger2.logFormatted(LogTag.DB, T_2.j(affectedRows, "deleteAllBefore(). affectedRows: "))
                return affectedRows
            }

            6 -> {
                // Code 6 applies a poll update event to the poll inside the cached message. A
                // missing message does nothing, but a found message is written back even when the
                // poll is absent or the event is rejected.
                val dao = first as MessageDaoImpl
                val channelUrl = second as String
                val event = third as GroupChannelPollEvent
                val message = dao.getMessage2(event.messageId, channelUrl)
                if (message != null) {
                    val poll = message.getPoll()
                    if (poll != null) {
                        val eventData = event.data as JsonObject
                        val currentPollId = poll.id
                        val eventPollId = event.pollId
                        if (currentPollId != eventPollId) {
                            Logger2.warn("current poll id is $currentPollId but tried to apply PEDI with poll id $eventPollId")
                        } else {
                            // A missing timestamp reads as -1, so it loses every comparison below.
                            val eventUpdatedAt = JsonHelper.getLongOrDefault(eventData, "updated_at", -1L)
                            // Entries in options that are not objects are skipped, and a missing
                            // array gives an empty list.
                            val newOptions: List<PollOption> = JsonHelper.getJsonArray(eventData, "options")
                                ?.filter { it.isJsonObject }
                                ?.map { it.asJsonObject }
                                ?.map {
                                    PollOption(
                                        JsonHelper.getLongOrDefault(it, "poll_id", -1L),
                                        JsonHelper.getLongOrDefault(it, "id", -1L),
                                        JsonHelper.getStringOrDefault(it, "text", "POLL_OPTION_DEFAULT_TEXT"),
                                        JsonHelper.getStringOrNull(it, "created_by"),
                                        JsonHelper.getLongOrDefault(it, "created_at", -1L),
                                        JsonHelper.getLongOrDefault(it, "vote_count", -1L),
                                        JsonHelper.getLongOrDefault(it, "updated_at", -1L),
                                        JsonHelper.getLongOrDefault(it, "ts", -1L),
                                        (poll.context.authClient as AuthClient).getRequestQueue()
                                    )
                                }
                                .orEmpty()
                            val currentOptionMaxUpdatedAt = poll.options.maxByOrNull { it.updatedAt }?.updatedAt
                            val newOptionMaxUpdatedAt = newOptions.maxByOrNull { it.updatedAt }?.updatedAt
                            // Stale events are dropped by comparing the newer of the poll and
                            // option timestamps on each side. For example, a poll at 500 with
                            // options up to 700, against an event at 600 with options up to 650,
                            // gives 700 > 650, so the event is ignored; a tie applies the event.
                            if (max(poll.updatedAt, currentOptionMaxUpdatedAt ?: -1L) > max(eventUpdatedAt, newOptionMaxUpdatedAt ?: -1L)) {
                                Logger2.info("current poll's updated at(${poll.updatedAt}) is bigger than event's updated at($eventData).")
                            } else {
                                poll.updateFromJson(eventData)
                                val currentOptionIds = poll.options.map { it.id }.toSet()
                                // Votes for options that no longer exist after the update are
                                // dropped, and duplicate ids collapse into one.
                                poll.votedPollOptionIds = poll.votedPollOptionIds.toSet().intersect(currentOptionIds).toList()
                            }
                        }
                    }
                    dao.upsertMessage(channelUrl, message)
                }
            }

            else -> {
                // Every other code lands here: it applies a vote event to matching options when
                // the poll ids agree, then writes the message back.
                val dao = first as MessageDaoImpl
                val channelUrl = second as String
                val event = third as GroupChannelPollEvent
                val message = dao.getMessage2(event.messageId, channelUrl)
                if (message != null) {
                    val poll = message.getPoll()
                    if (poll != null) {
                        val eventData = event.data as JsonObject
                        val eventPollId = event.pollId
                        if (poll.id != eventPollId) {
                            Logger2.warn("current poll id is ${poll.id} but tried to apply VOTE with poll id $eventPollId")
                        } else {
                            poll.options.forEach { option ->
                                val eventTs = JsonHelper.getLongOrDefault(eventData, "ts", -1L)
                                // A missing poll id or ts skips the count update for every option
                                // and logs the warning once per option; updateFromJson still runs
                                // afterwards.
                                if (eventPollId == -1L || eventTs == -1L) {
                                    Logger2.warn("malformed data from server:$eventData")
                                } else {
                                    // Only options whose stored timestamp is not newer than the
                                    // event are touched; an option at ts 900 ignores an event at
                                    // 800.
                                    if (option.timestamp <= eventTs) {
                                        val updatedCounts =
                                            JsonHelper.getJsonArray(eventData, "updated_vote_counts") ?: JsonArray(0)
                                        // Entries that are not objects are dropped; entries
                                        // missing option_id or vote_count are kept with -1 and
                                        // logged.
                                        val voteCounts: List<PollVoteCount> = updatedCounts.mapNotNull {
                                            val countObject: JsonObject? = it as? JsonObject
                                            if (countObject == null) {
                                                Logger2.debug("jsonObject is null")
                                                null
                                            } else {
                                                val optionId = JsonHelper.getLongOrDefault(countObject, "option_id", -1L)
                                                if (optionId == -1L) {
                                                    Logger2.debug("optionId is invalid. jsonObject=$it")
                                                }
                                                val voteCount = JsonHelper.getLongOrDefault(countObject, "vote_count", -1L)
                                                if (voteCount == -1L) {
                                                    Logger2.debug("voteCount is invalid. jsonObject=$it")
                                                }
                                                PollVoteCount(optionId, voteCount)
                                            }
                                        }
                                        // The first count whose option id matches sets the
                                        // option's count and moves its timestamp up to the
                                        // event's, so older events that arrive later skip it.
                                        voteCounts.firstOrNull { option.id == it.optionId }?.let {
                                            option.voteCount = it.voteCount
                                            option.timestamp = eventTs
                                        }
                                    }
                                }
                            }
                            // The poll-level fields update even when some options were skipped.
                            poll.updateFromJson(eventData)
                        }
                    }
                    dao.upsertMessage(channelUrl, message)
                }
            }
        }
        return Unit
    }
}
