/*
 * Models a user message built from JSON. The init block reads translations, plugins, create params
 * and review info, and toJson writes them back under the same keys along with the USER type tag.
 * Target languages from the create params or scheduled params override the parsed translations.
 * Create params are exposed only when the message did not come from the server.
 */
package app.message

import app.context.ConnectionContext
import app.gson.GsonHolder
import channel.handler.ChannelEventHandler
import app.poll.Poll
import app.transport.MultiHolder
import app.util2.AppUtils
import channel.ChannelType
import com.google.gson.JsonObject
import com.sendbird.android.params.BaseMessageCreateParams
import com.sendbird.android.params.ScheduledUserMessageCreateParams
import com.sendbird.android.params.UserMessageCreateParams

internal class UserMessage(
    context: ConnectionContext,
    channelManager: ChannelEventHandler,
    obj: JsonObject
) : BaseMessage2(context, channelManager, obj) {
    /**
     * Keys of getTranslations, captured once during init. In this class, only toString reads it,
     * as a last fallback.
     */
    val translationLanguages: ArrayList<String>
    val parsedTranslations: Map<String, String>
    val plugins: List<Plugin>?
    private val params: UserMessageCreateParams?
    var handler: Poll? = null
    override fun getPoll(): Poll? {
        return handler
    }

    override fun setPoll(handler: Poll?) {
        this.handler = handler
    }

    override val createParams: BaseMessageCreateParams?
        get() = if (sendingStatus.isFromServer) null else params

    override val requestId: String
        get() = reqId

    // Target languages from the create params (or scheduled params) take precedence over the parsed translations.
    fun getTranslations(): Map<String, String> {
        // Requested languages map to empty strings, so ["fr","de"] gives {fr="", de=""}.
        params?.translationTargetLanguages?.let { languages ->
            return languages.associateWith { "" }
        }
        (scheduledInfo?.scheduledParams as? ScheduledUserMessageCreateParams)?.translationTargetLanguages?.let { languages ->
            return languages.associateWith { "" }
        }
        return parsedTranslations
    }

    override fun toJson(): JsonObject {
        val obj = super.toJson()
        obj.addProperty("type", ChannelType.USER.value)
        obj.add("translations", AppUtils.toJsonObject(getTranslations()))
        // Each plugin becomes an object with vendor, type and detail. A null plugin list is passed
        // on as null.
        val plugins = plugins?.map {
            JsonObject().apply {
                addProperty("vendor", it.vendor)
                addProperty("type", it.type)
                add("detail", AppUtils.toJsonObject(it.detail))
            }
        }
        AppUtils.addToJson(obj, "plugins", plugins)
        AppUtils.addToJson(obj, "params", params?.let { GsonHolder.gson.toJsonTree(it) })
        // The holder must carry a ReviewStatus as its secondary value and a FeedbackInfo or null
        // as its primary value, or the casts throw. ts and id are written only when the primary
        // value is present.
        val reviewObject = reviewHistory?.let {
            JsonObject().apply {
                AppUtils.addToJson(
                    this,
                    "status",
                    (it.secondary as ReviewStatus).value
                )
                val r = it.primary as FeedbackInfo?
                if (r != null) {
                    val rr = JsonObject().apply {
                        addProperty("ts", r.ts)
                        addProperty("id", r.id)
                    }
                    AppUtils.addToJson(this, "original_message_info", rr)
                }
            }
        }
        AppUtils.addToJson(obj, "review_info", reviewObject)
        return obj
    }

    override fun toString(): String {
        return "UserMessage(translations=${getTranslations()}, translationTargetLanguages=${
            params?.translationTargetLanguages ?: ((scheduledInfo?.scheduledParams as? ScheduledUserMessageCreateParams)?.translationTargetLanguages
                ?: translationLanguages)
        }, plugins=${plugins}, userMessageCreateParams=${params}), messageReviewHistory=${reviewHistory}, super:${super.toString()}"
    }

    /**
     * Declared above the init block, so this null initializer runs first and the value set from
     * review_info is kept.
     */
    var reviewHistory: MultiHolder? = null

    init {
        // translations takes precedence over target_langs, which becomes a map of empty strings.
        // With neither key present, the map is empty.
        parsedTranslations = AppUtils.getJsonObject(obj, "translations")?.let { AppUtils.getJsonObjectMap(it) } ?: ((AppUtils.getList(obj, "target_langs"))?.let { targetLangList ->
                targetLangList.associateWith { "" }
            } ?: emptyMap())
        // Runs before params is assigned, so getTranslations sees params as null here and relies
        // on the scheduled params or the parsed map.
        translationLanguages = ArrayList(getTranslations().keys)
        // Plugin fields default to empty strings and an empty map. Primitive detail values keep
        // their string form, while nested objects and arrays are stored as JSON text.
        plugins = AppUtils.getJsonArray(obj, "plugins")?.map { arr ->
            arr.asJsonObject.let { o ->
                Plugin(
                    AppUtils.getStringOrDefault(o, "vendor", ""),
                    AppUtils.getStringOrDefault(o, "type", ""),
                    AppUtils.getJsonObject(o, "detail")?.let { dO ->
                        AppUtils.getJsonElementMap(dO).mapValues { (_, value) ->
                            if (value.isJsonPrimitive) value.asString else value.toString()
                        }.toMutableMap()
                    } ?: mutableMapOf()
                )
            }
        }
        // Rebuilt with the shared Gson instance from the "params" object that toJson writes.
        params = AppUtils.getJsonObject(obj, "params")?.let { GsonHolder.gson.fromJson(it, UserMessageCreateParams::class.java) }
        AppUtils.getJsonObject(obj, "review_info")?.let { reviewHistory = MultiHolder(it) }
    }
}
