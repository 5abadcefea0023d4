/*
 * Per-client state shared by the connection components: fixed app and device details, a user-agent
 * builder, and mutable session fields. A null serverCertificate means not connected. requestQueue
 * is lateinit and is assigned by AuthClient right after construction, so reading it earlier
 * throws.
 */
package auth2

import android.content.Context
import android.os.Build
import app.agent.UserAgentKey
import app.channel.ChannelRequestListener
import app.chat.connection.CompressionType
import app.chat.connection.ConnectionManager
import app.common.PendingRequestMap
import app.ids.IdGenerator
import app.net.socket.SessionListener
import app.sdk.SdkInfo
import app.session2.AuthUser
import java.util.concurrent.ConcurrentHashMap

internal class SessionContext(
    val context: Context,
    val appId: String,
    val networkMonitor: NetworkStateMonitor,
    var useLocalCache: Boolean,
    mainSdkInfo: SdkInfo,
    val brokerInfo: PendingRequestMap?
) {
    val sdkInfoBuilder = ChannelRequestListener(mainSdkInfo)

    /**
     * The API level number, such as 33, not the release name.
     */
    val osVersion: String = Build.VERSION.SDK_INT.toString()

    private val userAgentMap by lazy {
        ConcurrentHashMap<UserAgentKey, String>()
    }

    /**
     * Starts with "Android/" and the core key's value for the SDK version, then appends "/" and
     * each map entry's rendered value; with an empty map only the first part remains. Entry order
     * follows ConcurrentHashMap iteration, which is not sorted.
     */
    fun buildUserAgent(): String =
        "Android/${UserAgentKey.Core.getValue(AuthSdk.sdkVersion)}" +
                userAgentMap.entries.joinToString("") {
                    "/${it.key.getValue(it.value)}"
                }

    var sessionKey: String = ""
    var serverCertificate: AuthUser? = null
    var sessionTimestamp: Long = Long.MAX_VALUE
    var apiClientConfig: ChannelTokenConfig? = null
    lateinit var requestQueue: ConnectionManager

    fun isNotConnected(): Boolean = serverCertificate == null

    var sessionListener = SessionListener()
    val autoConnect: Boolean = true
    var sessionActive: Boolean = false
    val sessionIdGenerator = IdGenerator(2)
    val compressionType: CompressionType = CompressionType.GZIP
}
