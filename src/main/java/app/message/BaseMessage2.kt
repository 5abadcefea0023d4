/*
 * Builds a chat message from a server JSON object and turns it back into JSON. The constructor
 * reads each field from the object, falling back across alternate keys and defaults, and derives
 * the sending status, scheduling state, reactions, mentions, meta arrays, parent message, feedback
 * and poll. Several public values are computed on read: when a subclass supplies creation
 * parameters, or the message carries scheduled parameters, those win over what was parsed. toJson
 * writes the fields under keys the constructor accepts, so its output can be parsed again, and
 * equality and hashing rest on the message id and channel URL.
 */
package app.message

import channel.ChannelStatus
import channel.MyRole
import channel.SuggestedReplyTemplate
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sendbird.android.params.BaseMessageCreateParams
import com.sendbird.android.params.ScheduledFileMessageCreateParams
import com.sendbird.android.params.ScheduledUserMessageCreateParams
import com.sendbird.android.params.UserMessageCreateParams
import common.CommonUtils
import connection.ConnectionContext
import conversion.asJsonObjectOrNull
import conversion.asStringOrNull
import converter.ScheduledParamsConverter
import app.message3.InputType
import channel.handler.ChannelEventHandler
import app.helpers.AppHelpers
import json.addToJson
import json.getBooleanOrDefault
import json.getBooleanOrNull
import json.getIntOrDefault
import json.getIntOrNull
import json.getJsonArrayOrNull
import json.getJsonObject
import json.getJsonObjectOrDefault
import json.getList
import json.getListOrEmpty
import json.getLongListOrNull
import json.getLongOrDefault
import json.getLongOrNull
import json.getObjectList
import json.getObjectListOrEmpty
import json.getStringOrDefault
import json.getStringOrNull
import json.putIfCondition
import json.toJsonArrayMap
import json.toMap
import json.toNativeMap
import lists.JsonListFiller
import log.Logger2
import logging.ParseLogger
import parsing.UserDataParser
import patterns.PatternValidator
import app.poll.Poll
import app.poll.PollData
import app.poll.PollOption
import poll.PollStatus
import reaction.ReactionParser
import results.CoroutineResults
import schedule.ScheduledInfo
import schedule.ScheduledStatus
import service.ServiceRegistry
import user.CurrentUser
import user.MessageTarget
import validation.BasicValidator
import validation.MessageValidator

/**
 * Subclasses supply createParams and requestId. Many getters below read createParams first, then
 * scheduledInfo's params, then the parsed backing field, so a message being sent reports the
 * values it was created with rather than those found in obj.
 */
internal abstract class BaseMessage2 (
    context: ConnectionContext,
    channelManager: ChannelEventHandler,
    obj: JsonObject
) {
    /**
     * Assigned first thing in init; isInitialized still checks it, together with channelManager,
     * before code that reads it.
     */
    lateinit var context: ConnectionContext
        private set
    private lateinit var channelManager: ChannelEventHandler
    /**
     * Defaults to GROUP until init replaces it from the channel_type string;
     * notificationMessageStatus only exposes the parsed status when this is FEED.
     */
    private var channelType: ChannelStatus = ChannelStatus.GROUP
    /**
     * Parsed request id from request_id or, failing that, req_id; this is separate from the
     * abstract requestId, which equals compares for messages without a server id.
     */
    private var reqId: String = ""
    /**
     * Only used when createParams is not a UserMessageCreateParams; toString and toJson prefer the
     * template held by those params.
     */
    private val mentionedMessageTemplate: String?
    open var message: String = ""
        get() = (createParams as? UserMessageCreateParams?)?.message
            ?: (scheduledInfo?.params as? ScheduledUserMessageCreateParams?)?.message
            ?: field
    /**
     * Empty when obj has no channel_url; equals and hashCode depend on it.
     */
    val channelUrl: String
    val messageId: Long
    /**
     * Null unless the server sent a positive value; see the check in init.
     */
    val previousMessageId: Long?
    var updatedAt: Long
        protected set
    /**
     * The setter stores only the parsed value; reads return the first non-null of
     * createParams.data, the scheduled params' data and this field, so the stored value stays
     * hidden while either set of params supplies one.
     */
    var data: String = ""
        get() = createParams?.data ?: scheduledInfo?.params?.data ?: field
        private set
    /**
     * Same precedence as data: createParams, then scheduled params, then the parsed custom_type.
     */
    var customType: String = ""
        get() = createParams?.customType ?: scheduledInfo?.params?.customType ?: field
        private set
    /**
     * Set to -1 by init when the server omits message_survival_seconds.
     */
    open var messageSurvivalSeconds: Int = 0
    var isGlobalBlock: Boolean
        private set
    var errorCode: Int
        private set
    /**
     * Taken from ts or created_at in init; 0 when both are missing.
     */
    var createdAt: Long
        protected set
    var isOpMessage: Boolean = false
        protected set
    /**
     * Backed by is_reply_to_channel, but whenever createParams exists its replyToChannel value is
     * returned instead.
     */
    val isReplyToChannel: Boolean
        get() = createParams?.replyToChannel ?: field
    /**
     * Backed by parent_message_id, but whenever createParams exists its parentMessageId is
     * returned instead; init also writes this value into a parent info that lacks an id.
     */
    val parentMessageId: Long
        get() = createParams?.parentMessageId ?: field
    /**
     * Built only when obj has a thread_info object; toJson synchronizes on it while reading.
     */
    protected var threadInfo: HttpStatus? = null
    var parentMessage: BaseMessage2? = null
        private set
    /**
     * Reads createParams, then scheduled params, then the value parsed from mention_type.
     */
    var mentionType: MentionType = MentionType.USERS
        get() = createParams?.mentionType ?: scheduledInfo?.params?.mentionType ?: field
        private set
    private val messageStatus: MessageStatus
    private val priority: NotificationPriority
    /**
     * Reports the parsed message_status only for FEED channels; every other channel type yields
     * NONE, and toJson writes this value rather than the raw one.
     */
    val notificationMessageStatus: MessageStatus
        get() = if (channelType !== ChannelStatus.FEED) MessageStatus.NONE
        else messageStatus
    var isSilent: Boolean
    var isForceUpdateLastMessage: Boolean
    /**
     * Null unless obj has a message_events object; toJson writes its three flags back.
     */
    protected var messageEvents: InitCallback? = null
    /**
     * Native map form of extended_message, empty when the key is missing.
     */
    var extendedMessage: Any = mapOf<String, Any>()
    protected var extendedMessagePayload = JsonObject()
    /**
     * String view of extendedMessagePayload built in init; see the conversion there.
     */
    var extendedMessagePayloadMap: Map<String, Any> = mapOf()
    var notificationEventDeadline: Long? = null
    private var autoResendRegistered: Boolean
    private val mesgToken: String?
    private val reactionCache: MutableMap<Any, Any> = LinkedHashMap()
    /**
     * Guarded by synchronizing on the list itself in addReaction, removeReaction, replaceReaction
     * and toJson.
     */
    private val reactions: MutableList<Reaction> = ArrayList()
    /**
     * Set in init only for a user object carrying an id, and replaced by changeRole when the
     * sender is the current user.
     */
    var sourceClient: MessageTarget? = null
        protected set
    protected val mentionedUsers: MutableList<CurrentUser> = ArrayList()
    /**
     * Ids exactly as sent in mentioned_user_ids; mentionedUserIds returns them only when the
     * sending status does not come from the server.
     */
    private val rawMentionedUserIds: MutableList<String> = ArrayList()
    /**
     * Fallback storage returned by metaArrays when neither createParams nor scheduled params
     * supply meta arrays.
     */
    private val rawMetaArrays: MutableList<MessageMetaArray> = ArrayList()
    protected var ogTag: OgTag? = null
    /**
     * Non-null only when obj has scheduled_message_id; its params also feed several getters.
     */
    var scheduledInfo: ScheduledInfo? = null
        private set
    /**
     * Derived in init from request_state, the message id and the scheduled status, in that order
     * of priority.
     */
    open var sendingStatus: SendingStatus = SendingStatus.NONE
    /**
     * Reads createParams, then scheduled params, then the value parsed from
     * apple_critical_alert_options.
     */
    var appleCriticalAlertOptions: AppleCriticalAlertOptions? = null
        get() = createParams?.appleCriticalAlertOptions
            ?: scheduledInfo?.params?.appleCriticalAlertOptions ?: field
        private set
    /**
     * Set only through updateFeedback, which keeps feedback null unless the state is SUBMITTED.
     */
    protected var feedbackState: FeedbackState = FeedbackState.NOT_APPLICABLE
    protected var feedback: Feedback? = null
    /**
     * Built from the poll object in init; null when obj has none.
     */
    open var poll: Poll? = null

    /**
     * When non-null, marks a locally created message: several getters read from it and
     * isResendable requires it.
     */
    abstract val createParams: BaseMessageCreateParams?

    abstract val requestId: String

    /**
     * Parses in a fixed order because later steps read earlier results: sendingStatus uses
     * messageId and scheduledInfo, and the parent message uses parentMessageId.
     */
    init {
        this.context = context
        this.channelManager = channelManager
        channelUrl = obj.getStringOrDefault("channel_url", "")
        channelType = ChannelStatus.from(obj.getStringOrNull("channel_type"))

        // request_id wins over req_id; with neither, reqId stays empty.
        reqId = obj.getStringOrNull("request_id") ?: obj.getStringOrNull("req_id") ?: ""
        // message_id wins over msg_id; 0 stands for a message without a server id, which equals
        // and the sendingStatus derivation treat specially.
        messageId = obj.getLongOrNull("message_id") ?: obj.getLongOrNull("msg_id") ?: 0
        // Zero and negative ids collapse to null: 42 stays 42, while 0 or -1 become null.
        previousMessageId = obj.getLongOrNull("previous_message_id").let {
            if (it == null) {
                null
            } else if (it > 0) {
                it
            } else {
                null
            }
        }

        // Goes through the setter, so it fills the backing field that the getter falls back to.
        message = obj.getStringOrDefault("message", "")
        updatedAt = obj.getLongOrDefault("updated_at", 0)

        // Fills the backing field; the getter still prefers createParams and scheduled params.
        customType = obj.getStringOrDefault("custom_type", "")
        messageSurvivalSeconds = obj.getIntOrDefault("message_survival_seconds", -1)

        val ogTagObj = obj.getJsonObject("og_tag")
        // Built only when og_tag is an object; otherwise the message carries no link preview data.
        ogTag = if (ogTagObj != null) OgTag(ogTagObj) else null
        this.isOpMessage = obj.getBooleanOrDefault("is_op_msg", false)
        this.isGlobalBlock = obj.getBooleanOrDefault("is_global_block", false)
        this.errorCode = obj.getIntOrDefault("error_code", 0)
        // ts is preferred: an object with ts 100 and created_at 200 gives createdAt 100.
        createdAt = obj.getLongOrNull("ts") ?: obj.getLongOrNull("created_at") ?: 0L

        // Later sources overwrite earlier ones: with data "a", custom "b" and file.data "c" the
        // result is "c"; with only data and custom present, custom wins.
        obj.getStringOrNull("data")?.let {
            data = it
        }

        obj.getStringOrNull("custom")?.let {
            data = it
        }

        obj.getJsonObject("file")?.let { fileObj ->
            fileObj.getStringOrNull("data")?.let {
                data = it
            }
        }

        val userObj = obj.getJsonObject("user")
        // Only a user object with user_id or guest_id produces a sender; otherwise sourceClient
        // stays null.
        if (userObj != null && (userObj.has("user_id") || userObj.has("guest_id"))) {
            val user = UserDataParser.parseJsonResult(context.registry as ServiceRegistry, userObj)
            sourceClient = MessageTarget(user, userObj)
        }

        // Scheduled info
        val messageType = obj.getStringOrNull("type")
        // Present only when scheduled_message_id exists. scheduled_params are decoded by message
        // type: MESG to user-message params, FILE to file-message params, and any other type to
        // null params.
        scheduledInfo = if (obj.has("scheduled_message_id")) {
            ScheduledInfo(
                obj.getLongOrDefault("scheduled_message_id", 0L),
                obj.getLongOrDefault("scheduled_at", 0L),
                obj.getJsonObject("scheduled_params")?.let {
                    when (messageType) {
                        "MESG" -> ScheduledParamsConverter.gson.fromJson(
                            it,
                            ScheduledUserMessageCreateParams::class.java
                        )

                        "FILE" -> ScheduledParamsConverter.gson.fromJson(
                            it,
                            ScheduledFileMessageCreateParams::class.java
                        )

                        else -> null
                    }
                }
            ).apply {
                // in_queue counts as SENT; any other string is matched case-insensitively against
                // the ScheduledStatus values, and a string that matches none becomes PENDING.
                status = when (val scheduledStatus = obj.getStringOrDefault("scheduled_status", "")) {
                    "in_queue" -> { // return SENT
                        ScheduledStatus.SENT
                    }

                    else -> {
                        ScheduledStatus.values().firstOrNull {
                            it.value.equals(scheduledStatus, true)
                        } ?: ScheduledStatus.PENDING
                    }
                }
            }
        } else {
            null
        }

        val requestState = obj.getStringOrNull("request_state")
        // A request_state naming a status other than NONE wins. Otherwise a server id means
        // SUCCEEDED, and a message without one takes its status from scheduledInfo: PENDING to
        // SCHEDULED, SENT to SUCCEEDED, FAILED to FAILED, CANCELED to CANCELED. Example: no
        // request_state, message_id 0 and scheduled_status in_queue give SUCCEEDED.
        sendingStatus = (SendingStatus.values()
            .find { it.value.equals(requestState, true) }
            ?: SendingStatus.NONE).let {
            if (it != SendingStatus.NONE) {
                it
            } else if (messageId > 0) {
                SendingStatus.SUCCEEDED
            } else {
                scheduledInfo?.status?.let { status ->
                    when (status) {
                        ScheduledStatus.PENDING -> SendingStatus.SCHEDULED
                        ScheduledStatus.SENT -> SendingStatus.SUCCEEDED
                        ScheduledStatus.FAILED -> SendingStatus.FAILED
                        ScheduledStatus.CANCELED -> SendingStatus.CANCELED
                    }
                } ?: SendingStatus.NONE
            }
        }

        // Built only when the object is present; name defaults to "default" and volume to 1.0.
        obj.getJsonObject("apple_critical_alert_options")?.also {
            val name = it.getStringOrDefault("name", "default")
            val volumeElement = it.get("volume")
            val volume: Double? = if (volumeElement != null) {
                // A volume Gson cannot read as a number, such as the string "loud", is logged and
                // replaced by 1.0 instead of failing the whole parse.
                try {
                    volumeElement.asDouble
                } catch (e: Exception) {
                    ParseLogger.log("Expected [${Double::class}] value in $volumeElement.")
                    null
                }
            } else {
                null
            }
            appleCriticalAlertOptions = AppleCriticalAlertOptions(name, volume ?: 1.0)
        }
        autoResendRegistered = obj.getBooleanOrDefault("auto_resend_registered", false)
        isSilent = obj.getBooleanOrDefault("silent", false)
        isForceUpdateLastMessage = obj.getBooleanOrDefault("force_update_last_message", false)
        mesgToken = obj.getStringOrNull("mesg_token")

        // When reactions_summary is present, even as an empty list, the reactions key is ignored.
        val hasSummary = obj.has("reactions_summary")
        val currentUserId = context.currentUser()?.userData?.userId
        val reactionsArray = if (hasSummary) {
            obj.getObjectListOrEmpty("reactions_summary")
        } else {
            obj.getObjectListOrEmpty("reactions")
        }

        // Entries the parser returns null for are skipped; each remaining reaction is appended in
        // order through addReaction, under the list's lock.
        reactionsArray.mapNotNull {
            ReactionParser.parse(
                it,
                this::addReaction,
                currentUserId
            )
        }.forEach {
            addReaction(it)
        }

        mentionType = MentionType.from(obj.getStringOrDefault("mention_type", ""))

        mentionedMessageTemplate = obj.getStringOrNull("mentioned_message_template")

        // Both mention lists are cleared before filling, so they hold exactly what obj lists.
        rawMentionedUserIds.clear()
        rawMentionedUserIds.addAll(obj.getListOrEmpty("mentioned_user_ids"))

        mentionedUsers.clear()
        mentionedUsers.addAll(
            obj.getObjectListOrEmpty("mentioned_users").map { CurrentUser(context, it) }
        )

        // Clears whichever list the metaArrays getter returns before the steps below refill it.
        metaArrays.clear()

        // Non sorted MetaArray.
        val sortedMetaArrays = obj.getJsonObject("metaarray")?.toJsonArrayMap()?.map { (key, value) ->
            val valueList = mutableListOf<String>()
            JsonListFiller.fillList(value as JsonArray, valueList)
            key to MessageMetaArray(key, valueList)
        }?.toMap()

        if (sortedMetaArrays != null) {
            // When metaarray_key_order is non-empty it alone decides which arrays are kept and in
            // what order: with arrays a and b and order [b, c], only b is added, since c has no
            // array and a is not listed.
            val orderKeyList = obj.getListOrEmpty("metaarray_key_order") as List<String>
            if (orderKeyList.isNotEmpty()) {
                metaArrays.addAll(
                    orderKeyList.mapNotNull {
                        sortedMetaArrays[it]
                    }
                )
            } else {
                // Drop MetaArr's order.
                metaArrays.addAll(sortedMetaArrays.values)
            }
        } else {
            // Sorted MetaArray.
            metaArrays.addAll(
                obj.getObjectListOrEmpty("sorted_metaarray")
                    .mapNotNull { metaArrObj ->
                        val key = metaArrObj.getStringOrNull("key")
                        // Entries without a key are dropped; the value strings keep the order
                        // given.
                        key?.let {
                            MessageMetaArray(
                                it,
                                metaArrObj.getListOrEmpty("value") as List<String>
                            )
                        }
                    }
            )
        }

        parentMessageId = obj.getLongOrDefault("parent_message_id", 0L)
        threadInfo = obj.getJsonObject("thread_info")?.let { HttpStatus(context, it) }
        isReplyToChannel = obj.getBooleanOrDefault("is_reply_to_channel", false)

        // The parent is built as a full message of its own type, with UNKNOWN_PARENT_MESSAGE_TYPE
        // when type is missing. If the parent info has neither message_id nor msg_id,
        // parentMessageId is first written into it, changing obj's nested object in place, so the
        // parent gets an id.
        obj.getJsonObject("parent_message_info")?.also { parentMessageInfo ->
            val hasNoMessageId = !parentMessageInfo.has("message_id") && !parentMessageInfo.has("msg_id")
            parentMessageInfo.putIfCondition(
                "message_id",
                parentMessageId
            ) { hasNoMessageId }
            parentMessage = CommonUtils.createMessageByType(
                context,
                channelManager,
                parentMessageInfo.getStringOrDefault(
                    "type",
                    "UNKNOWN_PARENT_MESSAGE_TYPE"
                ),
                parentMessageInfo
            )
        }
        // Only the presence of a message_events object creates the callback holder.
        messageEvents = obj.getJsonObject("message_events")?.let {
            InitCallback(it)
        }

        extendedMessage = obj.getJsonObjectOrDefault("extended_message", JsonObject()).toNativeMap()
        // Kept as JSON so toJson can write it back unchanged; the string map below is derived from
        // it.
        extendedMessagePayload = obj.getJsonObjectOrDefault("extended_message_payload", JsonObject())

        // Flattens each payload value to a string: primitives give their text, JSON null gives an
        // empty string, and objects or arrays give their JSON text, so {"a":1,"b":null,"c":[1]}
        // becomes a to "1", b to an empty string and c to "[1]".
        extendedMessagePayloadMap = extendedMessagePayload.toMap().mapValues { payload ->
            when (payload.value) {
                is JsonPrimitive -> (payload.value as JsonPrimitive).asString
                is JsonNull -> ""
                else -> payload.value.toString()
            }
        }

        // The message form, suggested replies and message template are parsed, but the results are not kept.
        val messageFormJsonStr = extendedMessagePayloadMap["message_form"] as? String
        messageFormJsonStr?.let {
            val messageFormJson = try {
                JsonParser.parseString(messageFormJsonStr).asJsonObject
            } catch (e: Exception) {
                null
            }
            if (messageFormJson != null
                && messageFormJson.getLongOrNull("id") != null
                && messageFormJson.getStringOrNull("name") != null
            ) {
                val formItems = messageFormJson.getObjectList("items")
                if (formItems != null) {
                    if (formItems.isNotEmpty()) {
                        val iterator = formItems.iterator()
                        while (iterator.hasNext() && iterator.next().asJsonObject.has("values")) {
                        }
                    }

                    formItems.mapNotNull { formItem ->
                        formItem.getLongOrNull("id")?.let { id ->
                            formItem.getStringOrNull("name")?.let { formName ->
                                val sortOrder = formItem.getIntOrNull("sort_order")
                                val required = formItem.getBooleanOrNull("required")
                                val placeholder = formItem.getStringOrNull("placeholder")
                                val style = formItem.getJsonObject("style")?.let { style ->
                                    val layoutValue = style.getStringOrNull("layout")
                                    val layout = MessageFormLayout.values().firstOrNull { format ->
                                        format.value.equals(layoutValue, true)
                                    } ?: MessageFormLayout.TEXT
                                    val options = style.getList("options")
                                    val defaultOptions = style.getList("default_options")
                                    val resultCount = style.getJsonObject("result_count")
                                    MessageFormStyle(
                                        layout,
                                        options,
                                        defaultOptions,
                                        MessageFormResultCount(
                                            resultCount?.getIntOrNull("max") ?: 0,
                                            resultCount?.getIntOrNull("min") ?: 0
                                        )
                                    )
                                }
                                formItem.getObjectList("validators")?.mapNotNull { validator ->
                                    val type = validator.getStringOrNull("key")
                                    val inputType = InputType.values().firstOrNull {
                                        it.value.equals(type, true)
                                    } ?: InputType.UNKNOWN
                                    when (inputType) {
                                        InputType.NUMBER -> {
                                            if (validator.getStringOrNull("key") == null) {
                                                null
                                            } else {
                                                validator.getLongOrNull("min")
                                                validator.getLongOrNull("max")
                                                BasicValidator()
                                            }
                                        }

                                        InputType.ENUM -> {
                                            val key = validator.getStringOrNull("key")
                                            if (key == null) {
                                                null
                                            } else {
                                                validator.getObjectList("enum")?.let { enumValues ->
                                                    val list = ArrayList<String>()
                                                    enumValues.forEach { enumValue ->
                                                        enumValue.getStringOrNull("value")?.let {
                                                            list.add(it)
                                                        }
                                                    }
                                                    if (validator.getBooleanOrNull("allow_other") != null) {
                                                        MessageValidator(key, list)
                                                    } else {
                                                        null
                                                    }
                                                }
                                            }
                                        }

                                        InputType.TEXT -> {
                                            if ((validator.getStringOrNull("key") == null)
                                                || (validator.getIntOrNull("min_length") == null)
                                                || (validator.getIntOrNull("max_length") == null)
                                            ) {
                                                null
                                            } else {
                                                MessageValidator(13)
                                            }
                                        }

                                        InputType.REGEX -> {
                                            if (validator.getStringOrNull("key") == null || validator.getStringOrNull("regex") == null) {
                                                null
                                            } else {
                                                PatternValidator()
                                            }
                                        }

                                        InputType.DECIMAL_PLACE -> {
                                            if (validator.getStringOrNull("key") == null || validator.getIntOrNull("max_decimal_place") == null) {
                                                null
                                            } else {
                                                PatternValidator()
                                            }
                                        }

                                        InputType.UNKNOWN -> {
                                            if (validator.getStringOrNull("key") == null) {
                                                null
                                            } else {
                                                BasicValidator()
                                            }
                                        }
                                    }
                                }
                                formItem.getStringOrNull("value")
                                val values = formItem.getList("values")
                                MessageFormItem(
                                    id,
                                    formName,
                                    required,
                                    sortOrder,
                                    placeholder,
                                    style
                                ).apply {
                                    if (values != null) {
                                        this.values = values
                                    }
                                }
                            }
                        }
                    }
                    messageFormJson.getIntOrNull("version")
                    messageFormJson.getBooleanOrNull("is_submitted")
                }
            }
        }

        (extendedMessagePayloadMap["suggested_replies"] as? String)?.let { suggestedReplies ->
            val repliesArray = try {
                JsonParser.parseString(suggestedReplies).asJsonArray
            } catch (e: Exception) {
                null
            }
            repliesArray?.mapNotNull { element ->
                element.asStringOrNull()
            }
        }

        (extendedMessagePayloadMap["message_template"] as? String)?.let { messageTemplateJson ->
            val messageTemplateValue = try {
                JsonParser.parseString(messageTemplateJson).asJsonObject
            } catch (e: Exception) {
                null
            }
            if (messageTemplateValue != null) {
                messageTemplateValue.getStringOrDefault("type", "default")
                if (messageTemplateValue.getStringOrNull("key") != null) {
                    messageTemplateValue.getStringOrNull("fallback_message")
                    CoroutineResults.toStringMap(messageTemplateValue.getJsonObjectOrDefault("variables", JsonObject()))
                    val containerOptions = messageTemplateValue.getJsonObjectOrDefault("container_options", JsonObject())
                    containerOptions.getBooleanOrDefault("profile", true)
                    containerOptions.getBooleanOrDefault("time", true)
                    containerOptions.getBooleanOrDefault("nickname", true)
                    messageTemplateValue.getJsonObjectOrDefault("view_variables", JsonObject()).toJsonArrayMap().mapValues { entry ->
                        (entry.value as Iterable<JsonElement>).mapNotNull { element ->
                            element.asJsonObjectOrNull()?.let { variableObj ->
                                variableObj.getStringOrNull("key")?.let { key ->
                                    SuggestedReplyTemplate(
                                        key,
                                        CoroutineResults.toStringMap(variableObj.getJsonObjectOrDefault("variables", JsonObject()))
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // A missing message_status is matched as the string NONE, and any string that matches no
        // MessageStatus value falls back to SENT.
        val messageStatusValue = obj.getStringOrDefault("message_status", "NONE")
        messageStatus = enumValues<MessageStatus>().firstOrNull { status ->
            status.value.equals(messageStatusValue, true)
        } ?: MessageStatus.SENT
        // A missing or unknown priority both end as NORMAL.
        val priorityValue = obj.getStringOrDefault("priority", NotificationPriority.NORMAL.value)
        priority = enumValues<NotificationPriority>().firstOrNull { priority ->
            priority.value.equals(priorityValue, true)
        } ?: NotificationPriority.NORMAL
        notificationEventDeadline = obj.getLongOrNull("notification_event_deadline")

        // No feedback key gives NOT_APPLICABLE, an empty object gives NO_FEEDBACK, and a non-empty
        // one is SUBMITTED only with an id and a rating of good or bad; {"id":7,"rating":"meh"}
        // builds no Feedback, so updateFeedback records NO_FEEDBACK.
        obj.getJsonObject("feedback")?.also { feedbackInfo ->
            if (feedbackInfo.keySet().isEmpty()) {
                updateFeedback(FeedbackState.NO_FEEDBACK, null)
            } else {
                updateFeedback(FeedbackState.SUBMITTED, feedbackInfo.getLongOrNull("id")?.let { feedbackId ->
                    feedbackInfo.getStringOrNull("rating")?.let { rating ->
                        when (rating) {
                            "good" -> FeedbackRating.GOOD
                            "bad" -> FeedbackRating.BAD
                            else -> null
                        }?.let { fr ->
                            Feedback(feedbackId, fr, feedbackInfo.getStringOrNull("comment"))
                        }
                    }
                })
            }
        } ?: updateFeedback(FeedbackState.NOT_APPLICABLE, null)

        // Missing numbers default to -1, or 0 for message_id, and missing texts to fixed
        // placeholder strings; the poll shares the channel handler's poll manager.
        poll = obj.getJsonObject("poll")?.let { pollObj ->
            val pollManager = channelManager.pollManager
            val pollId = pollObj.getLongOrDefault("id", -1L)
            val pollMessageId = pollObj.getLongOrDefault("message_id", 0L)
            val title = pollObj.getStringOrDefault("title", "DEFAULT_POLL_TITLE")
            val dataElement = pollObj.get("data")
            // data yields PollData only when it is an object with a text string.
            val pollData = if (dataElement != null && dataElement.isJsonObject) {
                dataElement.asJsonObject.getStringOrNull("text")?.let { PollData(it) }
            } else {
                null
            }
            val voterCount = pollObj.getLongOrDefault("voter_count", -1L)
            // Non-object option entries are skipped and a missing options array gives an empty
            // list; each option gets the registry's poll support.
            val options = pollObj.getJsonArrayOrNull("options")?.let { optionArray ->
                optionArray.filter { it.isJsonObject }.map { element ->
                    val optionObj = element.asJsonObject
                    PollOption(
                        optionObj.getLongOrDefault("poll_id", -1L),
                        optionObj.getLongOrDefault("id", -1L),
                        optionObj.getStringOrDefault("text", "POLL_OPTION_DEFAULT_TEXT"),
                        optionObj.getStringOrNull("created_by"),
                        optionObj.getLongOrDefault("created_at", -1L),
                        optionObj.getLongOrDefault("vote_count", -1L),
                        optionObj.getLongOrDefault("updated_at", -1L),
                        optionObj.getLongOrDefault("ts", -1L),
                        (context.registry as ServiceRegistry).pollSupport()
                    )
                }
            } ?: emptyList()
            Poll(
                context,
                pollManager,
                pollId,
                pollMessageId,
                title,
                pollData,
                voterCount,
                options,
                pollObj.getStringOrDefault("created_by", "POLL_DETAILS_DEFAULT_CREATED_BY"),
                pollObj.getBooleanOrDefault("allow_user_suggestion", false),
                pollObj.getBooleanOrDefault("allow_multiple_votes", false),
                pollObj.getLongOrDefault("created_at", -1L),
                pollObj.getLongOrDefault("updated_at", -1L),
                pollObj.getLongOrDefault("close_at", -1L),
                PollStatus.from(pollObj.getStringOrNull("status")),
                pollObj.getLongListOrNull("voted_option_ids") ?: emptyList()
            )
        }
    }

    /**
     * Only locally created messages, with createParams set, qualify, and then only when canceled
     * or when failed with an error code in resendableErrorCodes; a failed message with error code
     * 0 is not resendable.
     */
    open fun isResendable(): Boolean {
        val hasCreateParams = createParams != null
        val isCanceled = sendingStatus == SendingStatus.CANCELED
        val isFailedWithResendableCode =
            sendingStatus == SendingStatus.FAILED && resendableErrorCodes.contains(errorCode)
        return hasCreateParams && (isCanceled || isFailedWithResendableCode)
    }

    /**
     * Adds three conditions to isResendable: auto-resend enabled in the context, status FAILED,
     * and an error code in autoResendableErrorCodes, so a canceled message is never
     * auto-resendable.
     */
    open fun isAutoResendable(): Boolean =
        isResendable() && context.autoResendEnabled()
            && sendingStatus == SendingStatus.FAILED
            && autoResendableErrorCodes.contains(errorCode)

    /**
     * Returns false, after logging a warning, if either lateinit property is unset;
     * isMentionedToCurrentUser calls it before reading context.
     */
    fun isInitialized(): Boolean {
        if (::context.isInitialized && ::channelManager.isInitialized) {
            return true
        }
        Logger2.warn("lateinit properties are not initialized. Probably trying to do something that's not supported.($this)")
        return false
    }

    /**
     * Order matters: the AppHelpers check can veto any mention, a CHANNEL mention then covers
     * everyone, and otherwise the current user's id must match one of mentionedUsers.
     */
    fun isMentionedToCurrentUser(): Boolean {
        if (!isInitialized()) {
            return false
        }
        val currentUser = context.currentUser()
        return if (AppHelpers.checkPermissionsOrNull(this, currentUser)) {
            false
        } else if (mentionType === MentionType.CHANNEL) {
            true
        } else {
            !mentionedUsers.none { mentionedUser ->
                mentionedUser.userData.userId == currentUser?.userData?.userId
            }
        }
    }

    /**
     * Prefers createParams's list, then the scheduled params' list, each returned as a copy.
     * Without either, a status from the server yields the non-empty ids of mentionedUsers, and any
     * other status yields the raw ids from mentioned_user_ids.
     */
    val mentionedUserIds: List<String>
        get() = createParams?.mentionedUserIds.let { mentionedUserIds ->
            mentionedUserIds ?: scheduledInfo?.params?.mentionedUserIds
        }?.toList() ?: if (sendingStatus.isFromServer) {
            mentionedUsers.filter {
                it.userData.userId.isNotEmpty()
            }.map {
                it.userData.userId
            }
        } else {
            rawMentionedUserIds.toList()
        }

    /**
     * createParams's own list is returned as is, so changes reach the params; the scheduled list
     * is copied on every read, so changes to it do not persist; otherwise rawMetaArrays is
     * returned.
     */
    val metaArrays: MutableList<MessageMetaArray>
        get() = createParams?._metaArrays
            ?: scheduledInfo?.params?.metaArrays?.toMutableList()
            ?: rawMetaArrays

    /**
     * The mentioned template follows the same precedence as toJson, while the mentioned ids shown
     * are only the raw list.
     */
    override fun toString(): String {
        return ("BaseMessage{"
                + "reqId='" + this.reqId + '\''
                + ", message='" + this.message + '\''
                + ", messageId=" + this.messageId
                + ", isReplyToChannel='" + this.isReplyToChannel + '\''
                + ", parentMessageId='" + this.parentMessageId + '\''
                + ", channelUrl='" + this.channelUrl + '\''
                + ", channelType='" + this.channelType + '\''
                + ", data='" + this.data + '\''
                + ", customType='" + this.customType + '\''
                + ", createdAt=" + this.createdAt
                + ", updatedAt=" + this.updatedAt
                + ", mentionType=" + this.mentionType
                + ", mentionedMessageTemplate=" + ((this.createParams as? UserMessageCreateParams)?.mentionedMessageTemplate
                    ?: this.mentionedMessageTemplate)
                + ", mentionedUserIds=" + this.rawMentionedUserIds
                + ", mentionedUsers=" + this.mentionedUsers
                + ", metaArrays=" + this.metaArrays
                + ", isGlobalBlocked=" + this.isGlobalBlock
                + ", errorCode=" + this.errorCode
                + ", isSilent=" + this.isSilent
                + ", forceUpdateLastMessage=" + this.isForceUpdateLastMessage
                + ", reactionList=" + this.reactions
                + ", sendingStatus=" + this.sendingStatus
                + ", messageSurvivalSeconds=" + this.messageSurvivalSeconds
                + ", threadInfo=" + this.threadInfo
                + ", sender=" + sourceClient
                + ", ogMetaData=" + this.ogTag
                + ", isOperatorMessage=" + this.isOpMessage
                + ", parentMessage=" + this.parentMessage
                + ", notificationMessageStatus=" + this.notificationMessageStatus
                + ", notificationPriority=" + this.priority
                + ", notificationEventDeadline=" + this.notificationEventDeadline
                + ", poll=" + this.poll
                + '}')
    }

    /**
     * Two messages are equal when message id and channel URL match; when both ids are 0, so
     * neither has a server id, requestId must match as well.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is BaseMessage2) {
            return false
        }
        if (this.messageId != other.messageId) {
            return false
        }
        if (channelUrl != other.channelUrl) {
            return false
        }
        if (messageId == 0L && other.messageId == 0L) {
            return this.requestId == other.requestId
        }
        return true
    }

    /**
     * Uses only the id and URL, which equal messages always share, so hashing stays consistent
     * with equals.
     */
    override fun hashCode(): Int {
        return arrayOf<Any?>(messageId, channelUrl).contentHashCode()
    }

    /**
     * Locks the list so parsing, removal, replacement and toJson see a consistent list.
     */
    fun addReaction(reaction: Reaction) {
        synchronized(this.reactions) {
            this.reactions.add(reaction)
        }
    }

    /**
     * Removes the first reaction equal to the argument, under the same lock.
     */
    fun removeReaction(reaction: Reaction) {
        synchronized(this.reactions) {
            this.reactions.remove(reaction)
        }
    }

    /**
     * Swaps in the new reaction at the first position holding the same key; if none holds it, the
     * list is left unchanged rather than extended.
     */
    fun replaceReaction(reaction: Reaction) {
        synchronized(this.reactions) {
            val index = this.reactions.indexOfFirst { it.key == reaction.key }
            if (index != -1) {
                this.reactions[index] = reaction
            }
        }
    }

    /**
     * Affects only messages whose sender is the current user: the sender is rebuilt from the
     * current user's JSON with role set to the new value, and isOpMessage follows whether that
     * role reads back as OPERATOR. Other senders are left as they are.
     */
    fun changeRole(role: MyRole) {
        sourceClient.let {
            if (it != null && it.userData.userId == context.currentUser()?.userData?.userId) {
                sourceClient = context.currentUser()?.let { user ->
                    val jsonObj = user.userData.toJson()
                    jsonObj.addProperty("role", role.value)
                    MessageTarget(
                        user.userData,
                        jsonObj
                    )
                }
                sourceClient?.let { sender ->
                    isOpMessage = sender.role == MyRole.OPERATOR
                }
                return
            }
        }
    }

    /**
     * Keeps state and feedback consistent: a SUBMITTED request without a Feedback is stored as
     * NO_FEEDBACK, and the other two states always clear feedback.
     */
    fun updateFeedback(feedbackState: FeedbackState, feedback: Feedback?) {
        when (feedbackState) {
            FeedbackState.NOT_APPLICABLE -> {
                this.feedbackState = FeedbackState.NOT_APPLICABLE
                this.feedback = null
            }

            FeedbackState.NO_FEEDBACK -> {
                this.feedbackState = FeedbackState.NO_FEEDBACK
                this.feedback = null
            }

            FeedbackState.SUBMITTED -> {
                if (feedback != null) {
                    this.feedbackState = FeedbackState.SUBMITTED
                    this.feedback = feedback
                } else {
                    this.feedbackState = FeedbackState.NO_FEEDBACK
                    this.feedback = null
                }
            }
        }
    }

    /**
     * Reads through the getters, so createParams and scheduled params win where they apply. Lists
     * are copied with toList before mapping, with reactions and thread info read under their own
     * locks, so the output is a snapshot.
     */
    open fun toJson(): JsonObject {
        val jsonObj = JsonObject()
        jsonObj.apply {
            addProperty("channel_url", channelUrl)
            addProperty("channel_type", channelType.value)

            // The parsed reqId goes out under req_id, the second of the two keys init accepts.
            addToJson("req_id", reqId)
            addProperty("message_id", messageId)
            addToJson("previous_message_id", previousMessageId)
            addProperty("parent_message_id", parentMessageId)
            addProperty("created_at", this@BaseMessage2.createdAt)
            addProperty("updated_at", this@BaseMessage2.updatedAt)

            addProperty("message", message)
            addProperty("data", data)
            addProperty("custom_type", customType)
            addProperty("mention_type", mentionType.value)
            addToJson(
                "mentioned_message_template",
                (createParams as? UserMessageCreateParams)?.mentionedMessageTemplate
                    ?: mentionedMessageTemplate
            )

            addProperty("message_survival_seconds", messageSurvivalSeconds.toInt())
            addProperty("is_global_block", this@BaseMessage2.isGlobalBlock)
            addProperty("error_code", this@BaseMessage2.errorCode)

            // Synchronizes on the thread info while copying its replies and counts; most_replies
            // is written only when there are some.
            addToJson("thread_info", threadInfo?.let { info ->
                synchronized(info) {
                    JsonObject().apply {
                        val mostReplies = info.mostReplies.toList().map { mostReply -> mostReply.toJson() }
                        putIfCondition("most_replies", mostReplies) { mostReplies.isNotEmpty() }
                        addProperty("last_replied_at", info.lastRepliedAt)
                        addProperty("updated_at", info.updatedAt)
                        addProperty("reply_count", info.replyCount)
                    }
                }
            })

            addProperty("is_op_msg", this@BaseMessage2.isOpMessage)
            // init matches this value back case-insensitively against SendingStatus.
            addProperty("request_state", sendingStatus.value)
            addProperty("is_reply_to_channel", this@BaseMessage2.isReplyToChannel)
            addToJson("user", sourceClient?.toJson())

            rawMentionedUserIds.toList().let {
                putIfCondition("mentioned_user_ids", it) { it.isNotEmpty() }
            }
            mentionedUsers.toList().map { mentionedUser -> mentionedUser.toJson() }.let {
                putIfCondition("mentioned_users", it) { it.isNotEmpty() }
            }
            // reactions_summary is the key init prefers, so reactions survive a round trip.
            synchronized(reactions) { reactions.toList() }.map { reaction -> reaction.toJson() }.let {
                putIfCondition("reactions_summary", it) { it.isNotEmpty() }
            }
            // Written as sorted_metaarray in list order; on re-parse without a metaarray key, init
            // rebuilds the list in that same order.
            metaArrays.map { metaArray -> metaArray.toJson() }.let {
                putIfCondition("sorted_metaarray", it) { it.isNotEmpty() }
            }

            addToJson("og_tag", ogTag?.let {
                JsonObject().apply {
                    addToJson("og:title", it.title)
                    addToJson("og:url", it.url)
                    addToJson("og:description", it.description)
                    addToJson("og:image", it.image?.let {
                        JsonObject().apply {
                            addToJson("url", it.url)
                            addToJson("secure_url", it.secureUrl)
                            addToJson("type", it.type)
                            addToJson("width", it.width)
                            addToJson("height", it.height)
                            addToJson("alt", it.alt)
                        }
                    })
                }
            })
            addToJson("apple_critical_alert_options", appleCriticalAlertOptions?.toJson())

            addToJson("parent_message_info", parentMessage?.toJson())

            addProperty("auto_resend_registered", autoResendRegistered)
            // Written only for scheduled messages; scheduled_params are serialized with the same
            // Gson instance init uses to read them.
            scheduledInfo?.let { scheduledInfo ->
                addProperty("scheduled_message_id", scheduledInfo.scheduledMessageId)
                addProperty("scheduled_at", scheduledInfo.scheduledAt)
                addToJson("scheduled_status", scheduledInfo.status.value)
                add("scheduled_params",
                    ScheduledParamsConverter.gson.toJsonTree(scheduledInfo.params)
                )
            }
            addProperty("silent", isSilent)
            addProperty("force_update_last_message", isForceUpdateLastMessage)
            addToJson("message_events",
                messageEvents?.let { messageEvents ->
                    JsonObject().apply {
                        addProperty("send_push_notification", messageEvents.sendPushNotification)
                        addProperty("update_unread_count", messageEvents.updateUnreadCount)
                        addProperty("update_last_message", messageEvents.updateLastMessage)
                    }
                }
            )
            addToJson("extended_message", extendedMessage)
            addToJson("extended_message_payload", extendedMessagePayload)
            // Writes notificationMessageStatus, so non-feed messages carry NONE here whatever
            // status was parsed.
            addProperty("message_status", notificationMessageStatus.value)
            addProperty("priority", priority.value)
            addToJson("notification_event_deadline", notificationEventDeadline)

            // Mirrors the parse in init: SUBMITTED gives the full object, NO_FEEDBACK an empty
            // object and NOT_APPLICABLE no object.
            addToJson("feedback", when (feedbackState) {
                FeedbackState.SUBMITTED -> feedback?.let {
                    JsonObject().apply {
                        addProperty("id", it.id)
                        addProperty("rating", it.rating.value)
                        addToJson("comment", it.comment)
                    }
                }
                FeedbackState.NO_FEEDBACK -> JsonObject()
                FeedbackState.NOT_APPLICABLE -> null
            })

            addToJson("mesg_token", mesgToken)

            val currentPoll = poll
            // Uses the same keys the poll parse in init reads; options and voted ids keep their
            // list order.
            addToJson("poll", when {
                currentPoll !== null -> {
                    JsonObject().apply {
                        addProperty("id", currentPoll.id)
                        addProperty("message_id", currentPoll.messageId)
                        addProperty("title", currentPoll.title)
                        add("data", currentPoll.data?.let {
                            JsonObject().apply {
                                addProperty("text", it.text)
                            }
                        })
                        addProperty("voter_count", currentPoll.voterCount)
                        add("options", JsonArray().apply {
                            currentPoll.options.forEach { option ->
                                add(JsonObject().apply {
                                    addProperty("poll_id", option.pollId)
                                    addProperty("id", option.id)
                                    addProperty("text", option.text)
                                    addProperty("vote_count", option.voteCount)
                                    addProperty("created_by", option.createdBy)
                                    addProperty("created_at", option.createdAt)
                                    addProperty("updated_at", option.updatedAt)
                                    addProperty("ts", option.ts)
                                })
                            }
                        })
                        addProperty("created_by", currentPoll.createdBy)
                        addProperty("allow_user_suggestion", currentPoll.allowUserSuggestion)
                        addProperty("allow_multiple_votes", currentPoll.allowMultipleVotes)
                        addProperty("created_at", currentPoll.createdAt)
                        addProperty("updated_at", currentPoll.updatedAt)
                        addProperty("close_at", currentPoll.closeAt)
                        addProperty("status", currentPoll.status.value)
                        add("voted_option_ids", JsonArray().apply {
                            currentPoll.votedOptionIds.forEach { votedOption ->
                                add(votedOption.toLong())
                            }
                        })
                    }
                }
                else -> null
            })
        }

        return jsonObj
    }

    /**
     * Shows both the parsed reqId and the subclass's requestId.
     */
    fun toDebugString(): String {
        return "BaseMessage(reqId='" + this.reqId + '\'' +
                ", requestId='" + this.requestId + '\'' +
                ", messageId=" + this.messageId +
                ", message=" + this.message +
                ", sendingStatus=" + this.sendingStatus +
                ", createdAt=" + this.createdAt + ')'
    }

    /**
     * Builds the full JSON first and then removes only top-level keys, so a nested name such as id
     * inside poll is left alone.
     */
    public fun toJsonBytesExcluding(keysToExclude: Set<String>): ByteArray {
        val jsonObject = toJson()
        keysToExclude.forEach { jsonObject.remove(it) }
        return CoroutineResults.toByteArray(jsonObject)
    }


    /**
     * Every code in autoResendableErrorCodes also appears in resendableErrorCodes, which
     * isAutoResendable needs since it calls isResendable first.
     */
    companion object {
        // Error codes of failed messages that may be resent.
        private val resendableErrorCodes = setOf(800101, 800120, 800180, 800200, 800201, 800210, 800400, 900021, 900081, 800251, 500901, 500910, 800240, 900041, 900050, 900200)
        // Error codes of failed messages that may be resent automatically.
        private val autoResendableErrorCodes = setOf(800101, 800200, 800201, 800210, 800251)
    }

}
