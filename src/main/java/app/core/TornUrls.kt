package app.core

import android.content.Context
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.utils.AdminUtils
import java.net.URI

class TornUrls(val appContext: Context) {

    val baseUrl: String
        get() {
            var chosen = ServerRepository(appContext).serverData.chosenServer
            // Only an admin may use the stored server, and only if it contains the game domain;
            // everyone else always gets the default host.
            if (!(AdminUtils.isCurrentUserAdmin(appContext) && chosen.contains(domain()))) {
                chosen = liveUrl()
            } else if (chosen != liveUrl()) {
                chosen = "${URI(liveUrl()).scheme}://$chosen"
            }
            if (!chosen.endsWith("/")) chosen += "/"
            return chosen
        }

    fun isProfileLink(url: String): Boolean =
        url.contains("${baseUrl}profiles.php?XID=")

    fun getMobilePageUrl(): String = baseUrl + MOBILE_PAGE

    fun getPrivacyPolicyUrl(): String = baseUrl + "rules.php#tab=privacy_policy"

    companion object {
        /**
         * The one setting for every server of the app: the Java system property "game.server", the
         * live web server's base URL ending in "/". The start command and the tests point it at the
         * stand-in on 127.0.0.1.
         */
        const val SETTING = "game.server"
        const val MOBILE_PAGE = "page.php?sid=TornMobileApp"

        @JvmStatic
        fun liveUrl(): String = System.getProperty(SETTING, "https://www.game.example/")!!

        /** The game's domain: the live host without "www.". */
        @JvmStatic
        fun domain(): String = URI(liveUrl()).authority.removePrefix("www.")

        /**
         * Another host of the game ("api", "profileimages", ...): beside "www." on a www host,
         * otherwise a path on the same server.
         */
        @JvmStatic
        fun hostUrl(name: String): String =
            if (liveUrl().contains("//www.")) liveUrl().replaceFirst("//www.", "//$name.") else "${liveUrl()}$name/"

        @JvmStatic
        fun isTornImageUrl(url: String): Boolean {
            val address = url.substringAfter("://").removePrefix("www.")
            return listOf("awardimages", "profileimages").any { address.startsWith(hostUrl(it).substringAfter("://")) }
        }
    }
}
