/*
 * Sends each local broadcast from the admin sheet to an action on the open app screen: the two
 * voting buttons, clearing the cache, test pushes, and opening a user's profile in a new tab. The
 * screen calls register to start listening and unregister to stop. In between, the receiver checks
 * each intent's action against the AdminActions values.
 */
package com.lanvaria.tornv2301860.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.fragments.AdminBottomSheetFragment.AdminActions
import com.lanvaria.tornv2301860.ui.AppActivity
import com.lanvaria.tornv2301860.utils.FilesUtil
import org.json.JSONObject

/**
 * Receives, while the app screen is open, the local broadcasts of the admin sheet
 * (AdminBottomSheetFragment) and does each action on that screen.
 */
class BroadcastService(private val activity: AppActivity, private val votingService: VotingService) {
    /**
     * Each branch matches one AdminActions value, and an action with no branch here gets through
     * the filter but does nothing.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                AdminActions.RATE_FIRST.action -> votingService.showFirstButton()
                AdminActions.RATE_SECOND.action -> votingService.showSecondButton()
                AdminActions.CACHE_ONLY.action -> clearCache { FilesUtil.clearCacheOnly(activity) }
                AdminActions.CACHE_AND_COOKIE.action -> clearCache { FilesUtil.clearCache(activity) }
                AdminActions.NOTIFICATION_MESSAGE.action -> sendTestPush("message")
                AdminActions.NOTIFICATION_EVENT.action -> sendTestPush("event")
                // The profile opens on the current web server, which may be an admin's chosen
                // development server, using the id from the "userId" extra.
                AdminActions.GO_TO_USER.action -> activity.addNewBrowserTab(
                    ServerService(activity).serverUrl + "profiles.php?XID=" + intent.getCharSequenceExtra("userId")
                )
            }
        }
    }

    /** The open tabs reload once the cache is gone. */
    private fun clearCache(clear: () -> Unit) {
        clear()
        // This is sent only after clear() returns, so tabs that reload on it find the cache
        // already gone.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("intent_action_clear_cache"))
    }

    private fun sendTestPush(event: String) {
        // Asks the backend for a test push of the given event type to the logged-in user's id,
        // with an empty JSON payload.
        APIService(activity).sendTestGeneralNotification(event, UserRepository(activity).id.toString(), JSONObject())
    }

    fun register() {
        val filter = IntentFilter()
        // Every AdminActions value is added, so a new enum value reaches the receiver without
        // changing this line.
        AdminActions.values().forEach { filter.addAction(it.action) }
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter)
    }

    fun unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver)
    }
}
