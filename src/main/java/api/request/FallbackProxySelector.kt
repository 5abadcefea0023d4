package api.request

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Delegates to the default proxy selector and falls back to a direct connection
 * when it gives no result or fails.
 */
internal class FallbackProxySelector(val fallbackMode: Int) : ProxySelector() {
    /**
     * The result is never empty-handed: a missing default selector or any exception from it gives
     * a direct connection.
     */
    override fun select(uri: URI?): MutableList<Proxy> {
        return try {
            when (fallbackMode) {
                0 -> {
                    ProxySelector.getDefault()?.select(uri) ?: mutableListOf(Proxy.NO_PROXY)
                }
                else -> {
                    ProxySelector.getDefault()?.select(uri) ?: mutableListOf(Proxy.NO_PROXY)
                }
            }
        } catch (e: Exception) {
            mutableListOf(Proxy.NO_PROXY)
        }
    }

    /**
     * Failures are passed on to the default selector only when one is set.
     */
    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        ProxySelector.getDefault()?.connectFailed(uri, sa, ioe)
    }
}
