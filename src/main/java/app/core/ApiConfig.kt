package app.core

import android.content.Context
import app.browser3.ColorPalette
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import java.net.URI

class ApiConfig(val appContext: Context) {

    val baseUrl: String
        get() {
            var chosen = ServerRepository(appContext).read().chosenServer
            // Only an admin may use the stored server, and only if it contains the game domain;
            // everyone else always gets the default host.
            if (!(ColorPalette.isAdmin(appContext) && chosen.contains("game.example"))) {
                chosen = "https://www.game.example/"
            } else if (chosen != "https://www.game.example/") {
                chosen = "https://$chosen"
            }
            if (!chosen.endsWith("/")) chosen += "/"
            return chosen
        }

    fun isProfileLink(url: String): Boolean =
        url.contains("${baseUrl}profiles.php?XID=")

    fun getMobilePageUrl(): String = baseUrl + "page.php?sid=TornMobileApp"

    fun getPrivacyPolicyUrl(): String = baseUrl + "rules.php#tab=privacy_policy"

    companion object {
        @JvmStatic
        fun isTornImageUrl(url: String): Boolean {
            return try {
                val host = URI(url).host?.lowercase()?.removePrefix("www.")
                host in setOf("awardimages.game.example", "profileimages.game.example")
            } catch (e: Exception) {
                false
            }
        }
    }
}
