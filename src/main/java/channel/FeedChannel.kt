/*
 * Presents a GroupChannel, built from the same JSON, as a feed channel. It forwards createdAt,
 * name and url to that group channel, so identity and equality follow it. The feed adds category
 * filter state and tracks the wrapped channel's myLastRead to detect read progress. updateFromJson
 * refreshes the group channel first, then categories, then schedules a background job when
 * myLastRead moved forward. toJson writes the group channel's JSON and overlays the feed type and
 * categories.
 */
package channel

import com.google.gson.JsonObject
import connection.ConnectionContext
import exception.ChatException
import extensions.getBooleanOrDefault
import extensions.getJsonObjectList
import channel.handler.ChannelEventHandler
import app.message3.FileUploader
import serialization.toJsonArray
import app.task.BackgroundJob

internal class FeedChannel constructor(
    json: JsonObject,
    client: ChannelEventHandler,
    context: ConnectionContext,
    messageManager: FileUploader,
) : BaseChannel(json, client, context, messageManager) {

    override var createdAt: Long
        get() = groupChannel.createdAt
        set(value) {
            groupChannel.createdAt = value
        }

    override var name: String
        get() = groupChannel.name
        set(value) {
            groupChannel.name = value
        }

    override var url: String
        get() = groupChannel.url
        set(value) {
            groupChannel.url = value
        }

    // category
    var isCategoryFilterEnabled = false
    var categories = listOf<ChannelCategory>()
    var lastUpdatedAt: Long = 0L

    // group channel object
    val groupChannel: GroupChannel

    /**
     * groupChannel must be set before updateFromJson runs, because that override and the forwarded
     * properties all read it.
     */
    init {
        groupChannel = GroupChannel(json, client, context, messageManager)
        updateFromJson(json, true)
    }

    @Synchronized
    override fun toJson(json: JsonObject): JsonObject {
        with(groupChannel) {
            // Inside with(groupChannel) this call resolves to the wrapped channel's toJson, so
            // base fields come from it before channel_type is set to the feed value.
            toJson(json)
            json.addProperty("channel_type", ChannelStatus.FEED.value)
            json.addProperty("is_category_filter_enabled", isCategoryFilterEnabled)
            json.add(
                "categories",
                categories.map { category -> category.toJson() }.toJsonArray(),
            )
        }
        return json
    }

    override fun updateFromJson(json: JsonObject, ignoreUnread: Boolean) {
        // Group fields refresh first so myLastRead below reflects this JSON.
        groupChannel.updateFromJson(json, ignoreUnread)
        isCategoryFilterEnabled = json.getBooleanOrDefault("is_category_filter_enabled", false)
        // A category whose parsing throws ChatException is dropped instead of failing the whole
        // update.
        categories = json.getJsonObjectList("categories").mapNotNull { categoryJson ->
            try {
                ChannelCategory(categoryJson)
            } catch (e: ChatException) {
                null
            }
        }

        // The first update only records myLastRead: with lastUpdatedAt 0 nothing fires, but going
        // from 100 to 150 schedules the job, and staying at 150 does not.
        val isUpdated = (lastUpdatedAt != 0L && lastUpdatedAt < groupChannel.myLastRead)
        lastUpdatedAt = groupChannel.myLastRead

        if (isUpdated) {
            val runnable = BackgroundJob(this, 6)

            // The job is queued on Dispatcher under the "ntf-mlr" key instead of running on the
            // caller's thread.
            Dispatcher.execute("ntf-mlr", runnable)
        }
    }

    override fun describe(): String {
        // Combines the wrapped channel's describe with the base one, which takes its FeedChannel
        // branch.
        return "FeedChannel(" +
            "groupChannel=${groupChannel.describe()} ${super.describe()}" +
            ", isCategoryFilterEnabled=${isCategoryFilterEnabled}" +
            ", isLabelEnabled=${groupChannel.isTemplateLabelEnabled}" +
            ", categories=${categories}" +
            ")"
    }

    override fun toString(): String {
        return "FeedChannel(" +
            "groupChannel=${groupChannel}) ${super.toString()}" +
            ", isCategoryFilterEnabled=${isCategoryFilterEnabled}" +
            ", isLabelEnabled=${groupChannel.isTemplateLabelEnabled}" +
            ", categories=${categories}"
    }
}
