/*
 * Holds the arguments for creating a client and compares them by context, app id, SDK info and
 * factory. Its hash and its text form also include appVersion, useLocalCache and useDnsFallback as
 * fixed values that have no fields here.
 */
package auth2

import android.content.Context
import app.sdk.SdkInfo

class AuthInitParams(
    val context: Context,
    val appId: String,
    val mainSdkInfo: SdkInfo,
    val provider: AuthClientFactory
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthInitParams) return false
        if (context != other.context) return false
        if (appId != other.appId) return false
        if (mainSdkInfo != other.mainSdkInfo) return false
        if (provider != other.provider) return false
        return true
    }

    override fun hashCode(): Int {
        // appVersion (null), useLocalCache (true) and useDnsFallback (false) are fixed values
        var result = context.hashCode()
        result = 31 * result + appId.hashCode()
        // 961 is 31 squared, so this one step stands for two chained fields: null appVersion adds
        // 0 and useLocalCache adds 1, which gives 31*(31*r+0)+1.
        result = 961 * result + 1
        // The same folding applies here: useDnsFallback adds 0 before mainSdkInfo, which gives
        // 31*(31*r+0)+hash.
        result = 961 * result + mainSdkInfo.hashCode()
        result = 31 * result + provider.hashCode()
        return result
    }

    override fun toString(): String =
        "SendbirdAuthInitParams(context=$context, appId=$appId, appVersion=null, useLocalCache=true, " +
                "useDnsFallback=false, mainSdkInfo=$mainSdkInfo, provider=$provider)"
}
