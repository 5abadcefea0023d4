/*
 * Creates AuthClient instances, giving each one a fresh NetworkStateMonitor over the system
 * ConnectivityManager and passing its three providers by name. Equality and hashing cover only
 * those providers, so AuthInitParams, which compares its provider, treats two factories with equal
 * providers as the same.
 */
package auth2

import android.content.Context
import android.net.ConnectivityManager
import app.diagnostics.DiagnosticsCallback

class AuthClientFactory(
    internal val webSocketProvider: DiagnosticsCallback,
    internal val requestQueueProvider: DiagnosticsCallback,
    internal val apiClientProvider: DiagnosticsCallback,
) {
    internal fun createClient(
        params: AuthInitParams,
        appStateHandler: ChannelUpdateParams,
    ): AuthClient {
        val connectivityManager = params.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A new monitor per client means each AuthClient registers its own network callback or
        // receiver.
        return AuthClient(
            params = params,
            appStateHandler = appStateHandler,
            networkMonitor = NetworkStateMonitor(connectivityManager),
            requestQueueProvider = requestQueueProvider,
            apiClientProvider = apiClientProvider,
            webSocketProvider = webSocketProvider,
        )
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthClientFactory) return false
        if (webSocketProvider != other.webSocketProvider) return false
        if (requestQueueProvider != other.requestQueueProvider) return false
        if (apiClientProvider != other.apiClientProvider) return false
        return true
    }

    /**
     * Uses the same fields as equals, folded with the usual 31 multiplier, so equal factories hash
     * alike.
     */
    override fun hashCode(): Int {
        var result = webSocketProvider.hashCode()
        result = 31 * result + requestQueueProvider.hashCode()
        result = 31 * result + apiClientProvider.hashCode()
        return result
    }

}
