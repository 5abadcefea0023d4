/*
 * Turns one set of connection metrics into a single successful WebSocket-connect stat and appends
 * it to the collector, after the interface's own collect step has run.
 */
package app.stats

import app.stats.collector.DbInitCallback

internal data class Connected(
    val data: ConnectionMetrics,
) : StatProvider {
    override val name: String
        get() = Connected::class.java.simpleName

    override fun collect(collector: DbInitCallback) {
        super.collect(collector)
        collector.run {
            with(data) {
                // A stat is built only when both the start time and the open latency are positive;
                // otherwise nothing is appended. A connection that succeeded through fallback DNS
                // still reports success but also carries an error code and description.
                val stat = if (startedAt > 0 && webSocketOpenedLatency > 0) {
                    WebSocketConnectionStat(
                        connectionId = connectionId,
                        hostUrl = hostUrl,
                        success = true,
                        webSocketOpenedLatency = webSocketOpenedLatency,
                        accumulatedTrial = accumulatedTrial,
                        logiReceivedLatency = logiReceivedLatency,
                        errorCode = if (dnsResult == DnsResult.SUCCEEDED_WITH_FALLBACK_DNS) 800210 else null,
                        errorDescription = if (dnsResult == DnsResult.SUCCEEDED_WITH_FALLBACK_DNS) "WebSocket connection succeeded with fallback DNS" else null,
                        isSoftRateLimited = isSoftRateLimited,
                    )
                } else {
                    null
                }
                stat?.let { append(it) }
            }
        }
    }
}
