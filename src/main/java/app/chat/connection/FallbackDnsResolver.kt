/*
 * Resolves host names for OkHttp by trying the supplied default resolver first. If that resolver
 * reports an unknown host and fallback is enabled, it queries a DNS-over-HTTPS resolver that is
 * built once in init. Every path through lookup records its outcome in lastResolution.
 */
package app.chat.connection

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

/**
 * A [Dns] implementation that resolves domains using [defaultDns] ([Dns.SYSTEM] by default). When resolution
 * fails and [fallbackEnabled] is set, it falls back to DNS over HTTPS via Google Public DNS (dns.google).
 */
internal class FallbackDnsResolver(
    private val fallbackEnabled: Boolean,
    private val defaultDns: Dns = Dns.SYSTEM,
    private val dnsClient: OkHttpClient = OkHttpClient()
) : Dns {
    private val fallbackDns: Dns
    private var lastResolution: DnsResult = DnsResult.NEVER_TRIED

    init {
        val dohUrl = "https://dns.google/dns-query".toHttpUrl()
        // Fixed resolver addresses let the DNS-over-HTTPS client reach its own host without
        // needing DNS first.
        val bootstrapDns = listOf<InetAddress>(
            InetAddress.getByName("8.8.4.4"),
            InetAddress.getByName("8.8.8.8")
        )
        fallbackDns = DnsOverHttps.Builder()
            .client(dnsClient)
            .url(dohUrl)
            .bootstrapDnsHosts(bootstrapDns)
            .build()
    }

    /**
     * An unknown-host failure from either resolver is rethrown to the caller, while any other
     * Throwable is logged and turned into an empty list. The outer Throwable handler does not
     * catch a rethrow from the inner catch blocks, because catch clauses cover only the try body.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            defaultDns
                .lookup(hostname)
                .also { lastResolution = DnsResult.SUCCEEDED_WITH_DEFAULT_DNS }
        } catch (defaultDnsException: UnknownHostException) {
            if (fallbackEnabled.not()) {
                lastResolution = DnsResult.FAILED_AFTER_DEFAULT_DNS
                // With fallback disabled, the original exception propagates unchanged.
                throw defaultDnsException
            }
            Logger.warn("Failed to resolve $hostname using default DNS. Trying fallback DNS.")
            try {
                fallbackDns
                    .lookup(hostname)
                    .also { lastResolution = DnsResult.SUCCEEDED_WITH_FALLBACK_DNS }
            } catch (fallbackDnsException: UnknownHostException) {
                Logger.warn("Failed to resolve $hostname using fallback DNS.")
                lastResolution = DnsResult.FAILED_AFTER_FALLBACK_DNS
                throw fallbackDnsException
            } catch (t: Throwable) {
                Logger.error("Failed to DNS fallback lookup $hostname by $t")
                lastResolution = DnsResult.FAILED_AFTER_FALLBACK_DNS
                // A non-DNS failure of the fallback is reported as an empty result rather than an
                // exception.
                emptyList()
            }
        } catch (t: Throwable) {
            Logger.error("Failed to DNS lookup $hostname by $t")
            lastResolution = DnsResult.FAILED_AFTER_DEFAULT_DNS
            emptyList()
        }
    }
}
