/*
 * Stores and reads chat messages in the SQLite message table. Writes turn a message into
 * ContentValues, keeping the message text and custom type in their own columns and the rest as
 * serialized bytes, then replace rows or conditionally update them. Reads build a query, walk the
 * cursor and rebuild each row from those same columns and bytes, dropping rows that yield no
 * message. Writes go through db, while the single-message lookup and list queries read through
 * statementDb.
 */
package app.message3

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.util.Log

import com.google.gson.JsonObject

import kotlin.reflect.KClass

import app.message.SendStatus
import app.message.UserMessage
import app.message.AdminMessage
import app.message.FileMessage
import app.message.BaseFileMessage
import app.message.MultipleFilesMessage
import app.message.BaseMessage2
import app.cache2.QueryParams
import app.cache2.GroupChannelTransaction
import app.cache2.GroupChannelClearer
import app.tasks.ChatInitializer
import app.util2.AppUtils
import app.log.Logger
import app.log.LogTag
import channel.BaseChannel
import channel.GroupChannel
import channel.FeedChannel
import channel.ChannelStatus
import channel.MessageType
import database.BaseDao
import dao.DaoContext
import extension.dispatchByType
import extension.runInTransaction
import jsonutil.getStringOrNull
import schema.MessageTable
import user.CurrentUser
import user.MessageTarget
import user.ChannelCache
import user.UserEntry

internal class MessageDaoImpl(db: SQLiteDatabase?, statementDb: SQLiteDatabase?) :
    BaseDao(db, statementDb), DaoContext {
    /**
     * Retrieves all pending messages from the local database.
     *
     * This query fetches messages that have a `SendStatus.PENDING` status,
     * representing messages that are waiting to be sent to the server.
     *
     * @return An ArrayList of [BaseMessage2] objects that are pending, or an empty list if no pending messages are found.
     */
    fun getPendingMessages(): ArrayList<BaseMessage2> {
        Logger.dev(LogTag.DB, "loadAllPendingMessages")

        // A null channel leaves only the status filter, so pending messages of every channel are
        // returned, oldest first by messagesQuery's default order.
        val params = createPendingQuery(null, SendStatus.PENDING)
        return messagesQuery(params.builder, params.selectionArgs.toTypedArray())
    }
    /**
     * Gets a single message by its unique messageId and channelUrl from the local database.
     *
     * @param messageId The unique ID of the message to retrieve.
     * @param channelUrl The URL of the channel the message belongs to.
     * @return The [BaseMessage2] object if found, otherwise `null`.
     */
    fun getMessage(messageId: Long, channelUrl: String): BaseMessage2? {
        Logger.dev(LogTag.DB, ">> MessageDaoImpl::getMessage()")

        val db = statementDb
        val selection = "channel_url = ? AND message_id = ?"
        val selectionArgs = arrayOf(channelUrl, messageId.toString())

        // The selection arguments fill the placeholders in order: the channel URL first, then the
        // message id as text.
        val cursor = db.query("sendbird_message_table", MessageTable.ALL_COLUMNS, selection, selectionArgs, null, null, null)
        return cursor?.use {
            // An empty cursor reports isAfterLast as true, so no match yields null. Otherwise the
            // cursor still sits before the first row and must be moved there before reading.
            if (it.isAfterLast) { return@use null }
            it.moveToFirst()
            // Only the first matching row is decoded, and use closes the cursor afterwards.
            it.readMessage()
        }
    }

    fun toContentValues(content: BaseMessage2): ContentValues {
        // The branch is chosen by the static message type, not by the runtime class of [content].
        val type: KClass<*> = BaseMessage2::class
        return ContentValues().apply {
            when (type) {
                GroupChannel::class,
                FeedChannel::class,
                BaseChannel::class -> {
                    val channel = content as BaseChannel
                    channel.dispatchByType { put("message_offset", it.messageOffset) }
                    put("serialized_data", AppUtils.toBytes(channel.toJson(JsonObject())))
                    put("channel_type", channel.type.value)
                }

                UserMessage::class,
                FileMessage::class,
                MultipleFilesMessage::class,
                AdminMessage::class,
                BaseMessage2::class -> {
                    // These columns can be filtered in SQL. On read, message and custom_type are
                    // taken back from their own columns.
                    put("channel_url", content.channelUrl)
                    put("channel_type", content.channelType.value)

                    put("message_id", content.messageId)
                    put("message", content.message)

                    put("request_id", content.requestId)
                    put("created_at", content.createdAt)
                    put("updated_at", content.updatedAt)

                    put("sending_status", content.sendingStatus.value)
                    put("notification_message_status", content.notificationMessageStatus.value)

                    put("custom_type", content.customType)
                    // A message without a sender, or without sender info, stores an empty user id
                    // instead of NULL.
                    put("sender_user_id", content.sender?.info?.userId ?: "")

                    // The column is filled from the runtime class: user, file (any
                    // BaseFileMessage) or admin message. Any other class stores an empty string.
                    put("message_type", when(content) {
                        is UserMessage -> MessageType.USER.value
                        is BaseFileMessage -> MessageType.FILE.value
                        is AdminMessage -> MessageType.ADMIN.value
                        else -> ""
                    })

                    put("parent_message_id", content.parentMessageId)
                    put("is_reply_to_channel", content.isReplyToChannel)
                    // A message with no poll stores 0, and previous_message_id below stores 0 for
                    // null in the same way.
                    put("poll_id", content.poll?.id ?: 0L)
                    // message and custom_type are left out of the blob because they have their own
                    // columns. readMessage passes those column values back into
                    // fromSerializedData.
                    put("serialized_data", content.toJsonBytesExcluding(setOf(
                        "message", "custom_type"
                    )))

                    put("auto_resend_registered", content.autoResendRegistered)
                    put("previous_message_id", content.previousMessageId ?: 0L)
                }

                CurrentUser::class,
                MessageTarget::class,
                ChannelCache::class,
                UserEntry::class -> {
                    val user = content as CurrentUser
                    put("user_id", user.info.userId)
                    put("user_nickname", user.info.nickname)
                    put("user_plain_profile_url", user.info.plainProfileUrl)
                    put("user_require_auth", user.info.requireAuth)

                    put("user_updated_at", 0L)
                    put("user_hash", user.userHash())
                    put("serialized_data", user.serialize())
                }
            }
        }
    }

    /**
     * Reads a [BaseMessage2] object from the current cursor position.
     * This includes processing synced range information for channels.
     * @return The read [BaseMessage2] or `null` if it cannot be processed.
     */
    fun Cursor.readMessage(): BaseMessage2? {
        // getColumnIndexOrThrow throws when the cursor has no serialized_data column, so every
        // query must select it.
        val serializedData = getBlob(getColumnIndexOrThrow("serialized_data"))
        val type: KClass<*> = BaseMessage2::class

        when (type) {
            GroupChannel::class, FeedChannel::class, BaseChannel::class -> {
                val channel = AppUtils.toJsonObject(serializedData)?.let { json ->
                    json.getStringOrNull("channel_type")?.let { channelTypeValue ->
                        val channelType = ChannelStatus.from(channelTypeValue)
                        ChatInitializer.getChatMain(false).channelManager().createChannel(channelType, json)
                    }
                }

                if (channel != null) {
                    val oldest = getLong(getColumnIndexOrThrow("synced_range_oldest"))
                    val latest = getLong(getColumnIndexOrThrow("synced_range_latest"))
                    // The synced range is applied only when both bounds are positive. For example,
                    // oldest 100 and latest 200 build a transaction, while a 0 in either column
                    // applies the default clear.
                    if (oldest > 0 && latest > 0) {
                        // Only a stored 1 counts as done; any other value gives false.
                        val prevDone = getInt(getColumnIndexOrThrow("synced_range_prev_done")) == 1
                        channel.dispatchByType(GroupChannelTransaction(oldest, latest, prevDone))
                    } else {
                        channel.dispatchByType(GroupChannelClearer.CLEAR_DEFAULT)
                    }

                    // If reading rowid throws IllegalStateException, the error is logged and
                    // cachedTs keeps its current value.
                    var rowId: Long? = null
                    try {
                        rowId = getLong(getColumnIndexOrThrow("rowid"))
                    } catch (e: IllegalStateException) {
                        Logger.debugFormat("Failed to get rowId from cursor: ${Log.getStackTraceString(e)}")
                    }
                    if (rowId != null) {
                        channel.cachedTs = rowId
                    }

                    return null
                }
            }

            UserMessage::class,
            FileMessage::class,
            AdminMessage::class,
            BaseMessage2::class -> {
                var message: String? = null
                // getColumnIndex returns -1 for a column the cursor lacks, and takeIf then leaves
                // message as null.
                getColumnIndex("message").takeIf { it >= 0 }?.also {
                    Logger.debugFormat("message column value: ${getString(it)}, isNull: ${isNull(it)}")
                    // A SQL NULL becomes Kotlin null explicitly, instead of relying on what
                    // getString returns for NULL.
                    message = if (!isNull(it)) getString(it) else null
                }

                var customType: String? = null
                getColumnIndex("custom_type").takeIf { it >= 0 }?.also {
                    customType = if (!isNull(it)) getString(it) else null
                }

                // A decoded message is returned at once. If fromSerializedData gives null, control
                // falls through to the final null.
                BaseMessage2.fromSerializedData(message, customType, serializedData)?.also { return it }
            }

            CurrentUser::class,
            MessageTarget::class,
            ChannelCache::class,
            UserEntry::class -> {
                AppUtils.toJsonObject(serializedData)?.let { json ->
                    CurrentUser(ChatInitializer.getChatMain(true).context, json)
                }
            }
        }

        // Reached whenever the selected branch produced nothing to return.
        return null
    }

    // region api

    /**
     * Inserts or updates a message in the database.
     * @param channelUrl The URL of the channel the message belongs to.
     * @param message The [BaseMessage2] to upsert.
     * @return The row ID of the upserted row.
     */
    fun upsertMessage(channelUrl: String, message: BaseMessage2): Long {
        Logger.dev(LogTag.DB, ">> MessageDaoImpl::upsert() messageId:[${message.messageId}], requestId: [${message.requestId}]")
        val value = toContentValues(message)
        // REPLACE inserts the row, first removing any existing row that conflicts on a uniqueness
        // constraint. The value returned by the transaction block is passed back to the caller.
        return db.runInTransaction {
            db.replace("sendbird_message_table", null, value)
        }
    }

    /**
     * Inserts or updates a list of messages in the database within a single transaction.
     * @param channelUrl The URL of the channel the messages belong to.
     * @param messages The list of [BaseMessage2] objects to upsert.
     * @return `true` if the insertion/update was successful, `false` if [messages] is empty or it failed.
     */
    fun upsertMessages(channelUrl: String, messages: List<BaseMessage2>): Boolean {
        // An empty list returns false before any transaction is opened.
        if (messages.isEmpty()) { return false }
        Logger.dev(LogTag.DB, ">> MessageDaoImpl::upsertAll() count: ${messages.size}")

        // All replacements run inside one runInTransaction block, and the block's result is true
        // once every message has been written.
        return db.runInTransaction {
            messages.forEach {
                // Each message is converted separately, so each row carries its own channel URL
                // from the message itself.
                db.replace("sendbird_message_table", null, toContentValues(it))
            }
            true
        }
    }

    /**
     * Updates the stored message unless the stored copy is newer.
     */
    fun updateMessage(channelUrl: String, message: BaseMessage2): Long {
        // Every column is rewritten from the message, but only on a row whose stored updated_at is
        // not newer than the message's own updated_at.
        val value = toContentValues(message)
        // For example, a stored updated_at of 100 with an incoming 120 updates the row. A stored
        // 150 matches nothing, and the method returns 0.
        val selection = "channel_url = ? AND updated_at <= ? AND message_id = ?"
        val selectionArgs = arrayOf(channelUrl, message.updatedAt.toString(), message.messageId.toString())

        // CONFLICT_IGNORE skips an update that would break a constraint instead of failing. The
        // returned count is the number of rows changed.
        return db.updateWithOnConflict(
            "sendbird_message_table",
            value,
            selection,
            selectionArgs,
            SQLiteDatabase.CONFLICT_IGNORE
        ).toLong()
    }

    /**
     * Deletes all rows of the message table.
     */
    override fun clear() {
        Logger.dev(LogTag.DB, ">> MessageDaoImpl::clear()")
        // A null where clause deletes every row in the table.
        db.delete("sendbird_message_table", null, null)
    }

    // endregion

    fun messagesQuery(
        qb: SQLiteQueryBuilder,
        selectionArgs: Array<String>,
        sortOrder: String? = "created_at ASC"
    ): ArrayList<BaseMessage2> {
        // The limit value only appears in the log. The query below passes a null limit, so all
        // matching rows are read.
        val limit = "-1"
        Logger.dev(
            LogTag.DB,
            "loadMessage(), query builder: $qb, order: $sortOrder, limit: $limit"
        )

        val messages = ArrayList<BaseMessage2>()
        val db = statementDb
        // The selection is null because the WHERE text was already appended to the builder.
        // selectionArgs binds its placeholders in order.
        val cursor = qb.query(
            db, MessageTable.ALL_COLUMNS, null, selectionArgs, null, null, sortOrder, null
        )

        cursor?.use {
            // The cursor starts before the first row, so it is moved there only when a row exists.
            if (!it.isAfterLast) { it.moveToFirst() }

            // Rows for which readMessage returns null are skipped, so the list can be shorter than
            // the cursor's row count.
            while (!it.isAfterLast) {
                it.readMessage()?.let { msg -> messages.add(msg) }
                it.moveToNext()
            }
        }
        Logger.dev(LogTag.DB, "++ total fetched message size=${messages.size}")
        return messages
    }

    companion object {

        /**
         * Same as [readMessage], reading from the current position of [cursor].
         */
        fun parseMessageRow(cursor: Cursor): BaseMessage2? {
            val serializedData = cursor.getBlob(cursor.getColumnIndexOrThrow("serialized_data"))
            val type: KClass<*> = BaseMessage2::class
            when (type) {
                GroupChannel::class, FeedChannel::class, BaseChannel::class -> {
                    val channel = AppUtils.toJsonObject(serializedData)?.let { json ->
                        json.getStringOrNull("channel_type")?.let { channelTypeValue ->
                            val channelType = ChannelStatus.from(channelTypeValue)
                            ChatInitializer.getChatMain(false).channelManager().createChannel(channelType, json)
                        }
                    }

                    if (channel != null) {
                        val oldest = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_oldest"))
                        val latest = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_latest"))
                        if (oldest > 0 && latest > 0) {
                            val prevDone = cursor.getInt(cursor.getColumnIndexOrThrow("synced_range_prev_done")) == 1
                            channel.dispatchByType(GroupChannelTransaction(oldest, latest, prevDone))
                        } else {
                            channel.dispatchByType(GroupChannelClearer.CLEAR_DEFAULT)
                        }

                        var rowId: Long? = null
                        try {
                            rowId = cursor.getLong(cursor.getColumnIndexOrThrow("rowid"))
                        } catch (e: IllegalStateException) {
                            Logger.debugFormat("Failed to get rowId from cursor: ${Log.getStackTraceString(e)}")
                        }
                        if (rowId != null) {
                            channel.cachedTs = rowId
                        }

                        return null
                    }
                }

                UserMessage::class,
                FileMessage::class,
                AdminMessage::class,
                BaseMessage2::class -> {
                    var message: String? = null
                    cursor.getColumnIndex("message").takeIf { it >= 0 }?.also {
                        Logger.debugFormat("message column value: ${cursor.getString(it)}, isNull: ${cursor.isNull(it)}")
                        message = if (!cursor.isNull(it)) cursor.getString(it) else null
                    }

                    var customType: String? = null
                    cursor.getColumnIndex("custom_type").takeIf { it >= 0 }?.also {
                        customType = if (!cursor.isNull(it)) cursor.getString(it) else null
                    }

                    BaseMessage2.fromSerializedData(message, customType, serializedData)?.also { return it }
                }

                CurrentUser::class,
                MessageTarget::class,
                ChannelCache::class,
                UserEntry::class -> {
                    AppUtils.toJsonObject(serializedData)?.let { json ->
                        CurrentUser(ChatInitializer.getChatMain(true).context, json)
                    }
                }
            }

            return null
        }

        /**
         * Builds a query on the message table filtered by send status and, optionally, by channel.
         * For example, PENDING with "c1" gives WHERE sending_status = ? AND channel_url = ? with
         * the arguments in that order.
         */
        fun createPendingQuery(channelUrl: String?, status: SendStatus): QueryParams {
            val builder = SQLiteQueryBuilder()
            builder.tables = "sendbird_message_table"
            val params = QueryParams(builder)
            // appendWhere adds raw text, so the AND separator is appended on its own before the
            // channel clause.
            builder.appendWhere("sending_status = ?")
            // Arguments are added in the same order as their placeholders, so the status must come
            // before the channel URL.
            params.selectionArgs.add(status.value)

            if (channelUrl != null) {
                builder.appendWhere(" AND ")
                builder.appendWhere("channel_url = ?")
                params.selectionArgs.add(channelUrl)
            }
            return params
        }

    }
}
