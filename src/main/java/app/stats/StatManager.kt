/*
 * Buffers stat events per stat type and uploads them in batches once the session state allows it.
 * appendStat stores an event on one background thread, then asks sendStatsIfPossible whether that
 * type's storage holds enough. If it does, the contract's scheduler runs sendStats after a random
 * delay, and each contract is given onStatFlushed as its upload callback. Login commands set the
 * state and overwrite the per-type thresholds, while reset and disable move the state away from
 * ENABLED. Entering ENABLED starts a send attempt for every type, and repeated upload failures
 * eventually drop the state to COLLECT_ONLY.
 */
package app.stats

import app.command.AuthenticatedCommand
import app.command.Command
import app.command.CommandListener
import app.command.DisableCommand
import app.command.LoginCommand
import app.command.ResetCommand
import app.log.Logger
import app.storage.LocalStatStorage
import app.storage.NotificationStatStorage
import app.stats.collector.StatCollectorContract
import app.task.ErrorResponse
import app.task.Response
import auth2.SessionContext
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal class StatManager(
    private val context: SessionContext,
    private val sender: (StatUploadRequest) -> Response,
) : CommandListener {

    /**
     * Union of the event types allowed under every publish flag; each scheduled send gets its own
     * mutable copy.
     */
    private val enabledTypes = StatPublishFlags.allowFlags.values.flatten().toSet()
    /**
     * One worker thread, so storage writes, preference access and send attempts run in the order
     * they were submitted.
     */
    private val executor = newSingleThreadExecutor(threadNamePrefix = "st-bw")

    /**
     * Opened lazily, so constructing the manager does not touch preferences on the caller's
     * thread.
     */
    private val preferencesLazy = lazy { StatsRepository(context.context) }

    /**
     * One collector per stat type, each with its own storage. All three upload through
     * onStatFlushed, and only the daily one asks to be rescheduled.
     */
    private val flushers = mapOf<StatType, StatCollectorContract>(
        StatType.DAILY to StatCollectorContract(
            statType = StatType.DAILY,
            statStorage = TaggedWrapper(context.context, context.appId),
            statSend = ::onStatFlushed,
            requestReschedule = true,
        ),
        StatType.DEFAULT to StatCollectorContract(
            statType = StatType.DEFAULT,
            statStorage = LocalStatStorage(context.context, context.appId),
            statSend = ::onStatFlushed,
            requestReschedule = false,
        ),
        StatType.NOTIFICATION to StatCollectorContract(
            statType = StatType.NOTIFICATION,
            statStorage = NotificationStatStorage(context.context, context.appId),
            statSend = ::onStatFlushed,
            requestReschedule = false,
        ),
    )

    /**
     * The daily entry's first argument is one day in seconds (86400). Login overwrites fields of
     * these instances in place rather than replacing them.
     */
    private val configs = mapOf(
        StatType.DEFAULT to StatConfig(0, 2),
        StatType.DAILY to StatConfig(
            TimeUnit.DAYS.toSeconds(1), 0
        ),
        StatType.NOTIFICATION to StatConfig(0, 2)
    )

    /**
     * Counts consecutive failed uploads; any success and every login reset it to zero.
     */
    private val retryCount = AtomicInteger(0)

    /**
     * Starts as PENDING, so nothing is uploaded until a login yields ENABLED.
     */
    private var state = ConfigState.PENDING

    init {
        executor.submitEx {
            preferencesLazy.value.setLastUploadedAt(System.currentTimeMillis())
        }
    }

    /**
     * Upload callback shared by every collector. The manager lock keeps the state checks, the
     * request and the retry update together for each batch. When the state is not ENABLED, or too
     * many failures have piled up, it returns an error response without sending.
     */
    private fun onStatFlushed(stats: List<StatEvent>): Response {
        synchronized(this) {
            Logger.dev(">> onStatFlushed() stats: ${stats.size}, retryCount: $retryCount")

            if (state != ConfigState.ENABLED) {
                return ErrorResponse(
                    SendbirdException(
                        message = "The upload request failed due to the state is not enabled",
                        code = ERR_INVALID_STATE_FOR_STAT_UPLOAD,
                    ),
                    false,
                )
            }

            // The comparison is strictly greater. After 20 straight failures one more send is
            // still tried; only once the count reaches 21 does the next call refuse and switch to
            // COLLECT_ONLY.
            if (retryCount.get() > MAX_RETRY) {
                setState(ConfigState.COLLECT_ONLY)

                return ErrorResponse(
                    SendbirdException(
                        message = "The upload request failed due to the retry count being exceeded.",
                        code = ERR_INVALID_RETRY_COUNT_EXCEEDED,
                    ),
                    false,
                )
            }

            // The batch's type is taken from its first event, so callers must pass a non-empty
            // list whose events share one stat type.
            val statType = stats.first().type.statConfigType

            // The device id is generated once and saved, so every later upload reuses the same
            // value.
            val deviceId = with(preferencesLazy.value) {
                preferences.getString("PREFERENCE_KEY_STAT_DEVICE_ID", null) ?: UUID.randomUUID().toString().also {
                    preferences.edit().putString("PREFERENCE_KEY_STAT_DEVICE_ID", it).apply()
                }
            }

            val request = if (statType == StatType.NOTIFICATION) {
                NotificationStatUploadRequest(deviceId, stats.map { it.toJsonObject() })
            } else {
                StatUploadRequest(deviceId, stats.map { it.toJsonObject() })
            }

            val response = sender.invoke(request)

            // An error with code 403200 moves the state to COLLECT_ONLY, which stops further
            // sends. Separately, any error raises the retry count and any success clears it.
            if (response.isError && response.asError().error.isFailedToUploadStats) {
                setState(ConfigState.COLLECT_ONLY)
            }
            if (response.isError) {
                retryCount.incrementAndGet()
            } else {
                retryCount.set(0)
            }

            return response
        }
    }

    /**
     * Can be called from any thread; storing and the send attempt run on the worker. An event
     * whose stat type has no collector is dropped.
     */
    fun appendStat(stat: StatEvent) {
        Logger.debug("append(stat: $stat) state: $state")

        if (stat is TabController) {
            context.javaClass
        }

        executor.submitEx {
            val typeContract = flushers[stat.type.statConfigType] ?: return@submitEx
            // The event is stored in every state, so it stays buffered even when
            // sendStatsIfPossible returns early.
            typeContract.storage.storeStat(context.context, stat)
            sendStatsIfPossible(getStatConfig(stat.type.statConfigType), typeContract)
        }
    }

    fun getStatConfig(type: StatType): StatConfig =
        configs[type] ?: StatConfig()

    override fun onCommand(command: Command) {
        when (command) {
            is ResetCommand -> {
                setState(ConfigState.PENDING)
            }
            is AuthenticatedCommand -> {
                Logger.debug("onAuthenticated. state: $state")
                // After authentication every collector gets one attempt with minimal thresholds,
                // so anything already buffered can go out; nothing is sent unless the state is
                // ENABLED.
                executor.submitEx {
                    val config = StatConfig(
                        minStatCount = 1,
                        lowerThreshold = 1,
                        minIntervalSec = 0,
                    )
                    flushers.values.forEach { sendStatsIfPossible(config, it) }
                }
            }
            is LoginCommand -> {
                val (loginInfo) = command

                val token = loginInfo.channelTokenConfig

                // When the token's allowed types share no key with the publish flags, stats are
                // disabled. Otherwise the token's enabled flag chooses ENABLED or COLLECT_ONLY;
                // for example, one shared key with enabled false gives COLLECT_ONLY.
                val newState = if (token.allowedTypes().intersect(StatPublishFlags.allowFlags.keys).isEmpty()) {
                    ConfigState.DISABLED
                } else {
                    if (token.enabled) ConfigState.ENABLED else ConfigState.COLLECT_ONLY
                }

                setState(newState)
                retryCount.set(0)

                executor.submitEx {
                    preferencesLazy.value.saveTokenConfig(token)
                }

                // Only types present both here and in the login's stat configs, looked up by the
                // type's value string, are updated; the rest keep their current values.
                for (type in configs.keys) {
                    val config = loginInfo.statConfigs[type.value] ?: continue
                    configs[type]?.apply {
                        minStatCount = config.minStatCount
                        minIntervalSec = config.minIntervalSec
                        maxStatCountPerRequest = config.maxStatCountPerRequest
                        lowerThreshold = config.lowerThreshold
                        requestDelayRangeSec = config.requestDelayRangeSec
                    }
                }
            }
            is DisableCommand -> {
                setState(ConfigState.DISABLED)
            }
            else -> {
                // ignored
            }
        }
    }

    /**
     * Schedules one send for a collector when the state is ENABLED and its storage reports it is
     * sendable for this config, or force is set. The per-contract lock and the isFlushing flag
     * allow only one pending send per collector; the flag is set here but not cleared here.
     */
    internal fun sendStatsIfPossible(
        statConfig: StatConfig,
        contract: StatCollectorContract,
        force: Boolean = false,
        delayMs: Long? = null,
    ) {
        this@StatManager.run {
            Logger.dev(">> sendStatsIfPossible() state: $state, statConfig: $statConfig, delayMs: $delayMs")
            if (state != ConfigState.ENABLED) {
                return@run
            }

            val types = enabledTypes.toMutableSet()

            synchronized(contract) {
                Logger.debug(">> StatCollectorContractImpl::trySendStats(${contract.statType}).")
                val isSendable = contract.storage.isSendable(statConfig, force)
                Logger.debug(
                    ">> StatCollectorContractImpl::trySendStats(${contract.statType}), isFlushing: ${contract.isFlushing.get()}, " +
                        "isSendable: $isSendable"
                )
                if (!isSendable || contract.isFlushing.getAndSet(true)) {
                    return@run
                }

                // Without an explicit delay, a whole number of seconds is drawn from 0 to
                // requestDelayRangeSec inclusive and converted to milliseconds. A range of 3 gives
                // 0, 1000, 2000 or 3000.
                val randomDelayMs = delayMs ?: ((0L..statConfig.requestDelayRangeSec).random() * 1000)
                Logger.debug("sendStats() sendWorker: ${contract.scheduler.isEnabled()}, randomDelayMs: $randomDelayMs")
                contract.scheduler?.scheduleOrNull(
                    task = { contract.sendStats(types, statConfig) },
                    delay = randomDelayMs, unit = TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    /**
     * Only a real change queues work, and only a change into ENABLED makes the worker try every
     * collector with its current config. Setting the same state again just reassigns it.
     */
    @Synchronized
    internal fun setState(value: ConfigState) {
        val shouldRequestStatConfig = value != state

        state = value

        if (shouldRequestStatConfig) {
            executor.submitEx {
                if (value == ConfigState.ENABLED) {
                    flushers.forEach { (type, contract) ->
                        sendStatsIfPossible(getStatConfig(type), contract)
                    }
                }
            }
        }
    }

    companion object {
        const val ERR_INVALID_RETRY_COUNT_EXCEEDED = 800270
        const val ERR_INVALID_STATE_FOR_STAT_UPLOAD = 800220
        /**
         * Number of failures tolerated before onStatFlushed refuses to send.
         */
        private const val MAX_RETRY = 20

        internal val SendbirdException.isFailedToUploadStats
            get() = code == 403200

        /**
         * Events are stored in every state, but only ENABLED lets them be uploaded.
         */
        internal enum class ConfigState {
            PENDING,
            DISABLED,
            ENABLED,
            COLLECT_ONLY,
        }
    }
}
