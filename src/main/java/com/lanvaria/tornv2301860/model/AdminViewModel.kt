/*
 * Keeps the admin panel's state in StateFlows that the UI observes: the selectable servers, the
 * chosen server's display name, whether the server dropdown is open, and the panel items whose
 * click lambdas call back into this class or into AppViewModel. The server list and chosen name
 * are read from ServerService and ServerRepository when the object is built. The init block then
 * sends two backend requests whose answers are written to ServerRepository, and the list flow is
 * read again from there. Choosing a server writes to the repository first and then derives the
 * display name from the repository, not from the argument.
 */
package com.lanvaria.tornv2301860.model

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.data.AdminPanelItem
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.enums.AdminPanelItems
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.GeneralActivity
import com.lanvaria.tornv2301860.utils.FilesUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * The admin panel: which server the app talks to (the live one or a dev server from the backend's
 * list), clearing the cache and test pushes to the admin's own account. Opening it fetches the dev
 * servers' access key and list from the backend.
 */
class AdminViewModel(
    private val context: Context,
    private val apiService: APIService,
    private val browserViewModel: BrowserViewModel,
    private val appViewModel: AppViewModel,
    activity: GeneralActivity,
) : ViewModel() {

    /**
     * These are declared before the flows below because the flows' initializers call readServers
     * and chosenServerName, which use them; Kotlin runs property initializers in declaration
     * order.
     */
    private val serverRepository = ServerRepository(context)
    private val serverService = ServerService(context)

    private val _serversList = MutableStateFlow(readServers())
    val serversList: StateFlow<List<String>> = _serversList.asStateFlow()

    private val _chosenServer = MutableStateFlow(chosenServerName())
    val chosenServer: StateFlow<String> = _chosenServer.asStateFlow()

    private val _serversDropdown = MutableStateFlow(false)
    val serversDropdown: StateFlow<Boolean> = _serversDropdown.asStateFlow()

    private val _adminItems = MutableStateFlow(
        listOf(
            AdminPanelItem(AdminPanelItems.SERVER, "Server: ", R.drawable.ic_server, 0) { showServerDropdown(true) },
            AdminPanelItem(AdminPanelItems.CLEAR_CACHE, "Clear cache and cookies", R.drawable.ic_admin_cookie, 0) {
                // Delegates to AppViewModel, which clears the files through FilesUtil and shows a
                // toast.
                appViewModel.clearCache()
            },
            AdminPanelItem(AdminPanelItems.TEST_MESSAGE_PUSH, "Send test message push", R.drawable.ic_admin_info, 1) {
                sendTestPush("message")
            },
            AdminPanelItem(AdminPanelItems.TEST_EVENT_PUSH, "Send test event push", R.drawable.ic_admin_star, 1) {
                sendTestPush("event")
            },
        )
    )
    val adminItems: StateFlow<List<AdminPanelItem>> = _adminItems.asStateFlow()

    init {
        // Only a non-empty key is stored; a null answer or a missing "key" (optString gives "")
        // leaves the stored value as it was.
        apiService.getAdminBasicAccess { response, _ ->
            response?.optString("key")?.takeIf { it.isNotEmpty() }?.let { serverRepository.setServerPass(it) }
        }
        apiService.getAdminDevServers { response, _ ->
            val servers = response?.optJSONArray("servers") ?: return@getAdminDevServers
            // Copies the JSONArray into a List<String> and stores it as Gson JSON text.
            serverRepository.setServerList(Gson().toJson((0 until servers.length()).map { servers.getString(it) }))
            // Reads the list back through ServerService, so the flow holds what ServerService
            // derives from storage rather than the parsed array.
            _serversList.value = readServers()
        }
    }

    private fun readServers(): List<String> = serverService.serversList

    private fun chosenServerName(): String {
        val chosen = serverRepository.serverData.chosenServer
        // An empty stored value or the live URL both show as "Live Server"; any other stored URL
        // is shown as it is.
        return if (chosen.isEmpty() || chosen == serverService.liveServerUrl) LIVE_SERVER else chosen
    }

    fun showServerDropdown(show: Boolean) {
        _serversDropdown.value = show
    }

    /** Switches the app to [server], clears the cached pages and opens the home page there. */
    fun changeServer(server: String) {
        // Inverse of chosenServerName: the "Live Server" label is stored as the live URL, and any
        // other entry is stored unchanged.
        serverRepository.setChosenServer(if (server == LIVE_SERVER) serverService.liveServerUrl else server)
        _chosenServer.value = chosenServerName()
        FilesUtil.clearCacheOnly(context)
        browserViewModel.hideBottomModalSheet()
        // A fresh ServerService reads the URL after the change; with no current WebView nothing
        // loads.
        browserViewModel.currentWebView.value?.loadUrl(ServerService(context).getServerUrl())
    }

    private fun sendTestPush(event: String) {
        val userId = UserRepository(context).id.toString()
        // The push goes to the stored user's id with an empty JSON payload.
        apiService.sendTestGeneralNotification(event, userId, JSONObject())
    }

    companion object {
        /**
         * Label shared by the dropdown, chosenServer and changeServer, which compares against it.
         */
        const val LIVE_SERVER = "Live Server"
    }
}
