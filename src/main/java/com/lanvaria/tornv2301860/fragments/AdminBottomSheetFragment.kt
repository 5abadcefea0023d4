/*
 * Shows an admin menu as a bottom sheet listing every AdminActions entry, and turns a tapped entry
 * into a local broadcast, a stored server choice or a dialog. onCreateView fills the list through
 * ListAdapter over prepareAdminActions, and onItemClickListener maps the tapped position back
 * through AdminActions.values(), so both depend on the enum's declared order. Most entries just
 * send an Intent whose action string comes from the enum, through the LocalBroadcastManager of the
 * host activity. The server entry opens a popup that stores the chosen server and then sends the
 * clear-cache-only broadcast; the go-to-user entry opens a dialog that sends the typed id.
 */
package com.lanvaria.tornv2301860.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListPopupWindow
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.ui.AppActivity

class AdminBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Calls requireActivity on every read, so it throws IllegalStateException if the fragment is
     * not attached.
     */
    private val hostActivity: Activity get() = requireActivity()
    /**
     * Resolved from the attached activity on first use and reused after that.
     */
    private val broadcastManager by lazy { LocalBroadcastManager.getInstance(hostActivity) }
    /**
     * Kept as a field so the Go button's listener can dismiss the dialog it belongs to.
     */
    private var goToUserDialog: AlertDialog? = null

    /**
     * The position indexes AdminActions.values() directly, which matches the row only while the
     * adapter's list is in that same order, as prepareAdminActions builds it.
     */
    private val onItemClickListener = AdapterView.OnItemClickListener { _: AdapterView<*>?, view: View?, position: Int, _: Long ->
        val adminActions = AdminActions.values()[position]
        var dismissAfterClick = true
        when (adminActions) {
            AdminActions.SERVER -> {
                // The sheet stays open because the popup is anchored to the tapped row; the
                // popup's own listener dismisses both the popup and the sheet.
                dismissAfterClick = false
                val listPopupWindow = ListPopupWindow(hostActivity, null, R.attr.listPopupWindowStyle)
                val serversList: List<String> = ServerService(hostActivity).serversList
                listPopupWindow.setAdapter(ArrayAdapter<String>(requireContext(), R.layout.list_popup_window_item, serversList))
                listPopupWindow.anchorView = view
                listPopupWindow.setOnItemClickListener { _: AdapterView<*>?, _: View?, position2: Int, id2: Long ->
                    val item = serversList[position2]
                    // The "Live Server" label is stored as liveServerUrl, while any other entry is
                    // stored as its text; getView reverses this mapping when it shows the row.
                    if (item == "Live Server") {
                        ServerRepository(hostActivity).setChosenServer(ServerService(hostActivity).liveServerUrl)
                    } else {
                        ServerRepository(hostActivity).setChosenServer(item)
                    }

                    // refresh text
                    val itemName = view?.findViewById<View>(R.id.admin_item_name_details) as TextView
                    itemName.text = item
                    // A server change sends the same broadcast as the "Clear cache only" entry.
                    broadcastManager.sendBroadcast(Intent(AdminActions.CACHE_ONLY.action))
                    Log.d(TAG, "get: " + id2 + " : " + item)
                    listPopupWindow.dismiss()
                    dismiss()
                }
                listPopupWindow.show()
            }
            AdminActions.DONATOR -> {
                (hostActivity as AppActivity).showDonatorBottomSheetFragment()
            }
            AdminActions.RATE_FIRST -> broadcastManager.sendBroadcast(Intent(AdminActions.RATE_FIRST.action))
            AdminActions.RATE_SECOND -> broadcastManager.sendBroadcast(Intent(AdminActions.RATE_SECOND.action))
            AdminActions.CACHE_ONLY -> broadcastManager.sendBroadcast(Intent(AdminActions.CACHE_ONLY.action))
            AdminActions.CACHE_AND_COOKIE -> broadcastManager.sendBroadcast(Intent(AdminActions.CACHE_AND_COOKIE.action))
            AdminActions.NOTIFICATION_MESSAGE -> broadcastManager.sendBroadcast(Intent(AdminActions.NOTIFICATION_MESSAGE.action))
            AdminActions.NOTIFICATION_EVENT -> broadcastManager.sendBroadcast(Intent(AdminActions.NOTIFICATION_EVENT.action))
            AdminActions.GO_TO_USER -> {
                val dialogView = layoutInflater.inflate(R.layout.admin_go_to_user, null)

                // The text is read when Go is pressed; goToUserDialog is assigned below, before
                // any click can reach this listener.
                dialogView.findViewById<View>(R.id.admin_go_to_user_go)!!.setOnClickListener {
                    val userId = dialogView.findViewById<View>(R.id.admin_go_to_user_id) as EditText
                    val userIdString = userId.text
                    // The EditText content is passed as a CharSequence extra under "userId"; an
                    // empty field still sends the broadcast.
                    broadcastManager.sendBroadcast(Intent(AdminActions.GO_TO_USER.action).putExtra("userId", userIdString as CharSequence))
                    goToUserDialog?.dismiss()
                }

                goToUserDialog = MaterialAlertDialogBuilder(hostActivity, R.style.Torn_Voting_Popup)
                    .setTitle("Go to user")
                    .setView(dialogView)
                    .setCancelable(true)
                    .show()
            }
        }
        // Every entry except SERVER closes the sheet right away; the go-to-user dialog is built on
        // the host activity, not on the sheet.
        if (dismissAfterClick) {
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.admin_bottom_sheet, container, false)
        val list = view.findViewById<ListView>(R.id.admin_list)!!
        list.setAdapter(ListAdapter(hostActivity, prepareAdminActions()))
        list.onItemClickListener = onItemClickListener
        return view
    }

    /**
     * Copies values() in declared order, which the click listener's position lookup depends on.
     */
    private fun prepareAdminActions(): List<AdminActions> {
        val arrayList = ArrayList<AdminActions>()
        for (adminActions in AdminActions.values()) {
            arrayList.add(adminActions)
        }
        return arrayList
    }

    /**
     * title is both the row text and the lookup key for the companion methods; groupId decides
     * where ListAdapter draws dividers.
     */
    enum class AdminActions(val title: String, val action: String, val image: Int, val show: Boolean, val groupId: Int) {
        SERVER("Server:", "intent_action_server", R.drawable.ic_server, true, -2),
        DONATOR("Show Donator list", "intent_action_show_donator_list", R.drawable.ic_checkout, true, -1),
        RATE_FIRST("Show first Rate button", "intent_action_show_first_rate_functionality", R.drawable.ic_admin_star, true, 0),
        RATE_SECOND("Show second Rate button", "intent_action_show_second_rate_functionality", R.drawable.ic_admin_star, true, 0),
        CACHE_ONLY("Clear cache only", "intent_action_clear_cache_only", R.drawable.ic_admin_cookie, true, 1),
        CACHE_AND_COOKIE("Clear cache & Cookies", "intent_action_clear_cache_and_cookies", R.drawable.ic_admin_cookie, true, 1),
        NOTIFICATION_MESSAGE("Send me test Message", "intent_action_send_me_test_message", R.drawable.ic_admin_info, true, 2),
        NOTIFICATION_EVENT("Send me test Event", "intent_action_send_me_test_event", R.drawable.ic_admin_info, true, 2),
        GO_TO_USER("Go to user", "intent_action_go_to_user", R.drawable.ic_user, true, 3);

        companion object {
            @JvmStatic
            fun findItemByTitle(title: String): AdminActions? {
                for (adminActions in values()) {
                    if (adminActions.title == title) {
                        return adminActions
                    }
                }
                return null
            }

            @JvmStatic
            fun getImageByTitle(title: String): Int {
                for (adminActions in values()) {
                    if (adminActions.title == title) {
                        return adminActions.image
                    }
                }
                return R.drawable.ic_process
            }
        }

    }

    /**
     * groupId holds the group of the row last returned by getView, starting at 0, so each divider
     * decision depends on the previous call.
     */
    class ListAdapter constructor(private var context: Context, private val list: List<AdminActions>, private var groupId: Int = 0) : BaseAdapter() {

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): AdminActions {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // A new view is inflated on every call and convertView is not reused.
            val contentView = LayoutInflater.from(parent.context).inflate(R.layout.admin_bottom_sheet_item, parent, false)
            (contentView.findViewById<View>(R.id.admin_item_name) as TextView).text = item.title

            val itemNameDetails = contentView.findViewById<View>(R.id.admin_item_name_details) as TextView
            // Only the SERVER row gets detail text; the other rows keep whatever the layout sets.
            if (item.title === AdminActions.SERVER.title) {
                // Shows "Live Server" when the stored server equals liveServerUrl, and the stored
                // value itself otherwise.
                val isLiveServer: Boolean = ServerRepository.getInstance(context).serverData.chosenServer == ServerService(context).liveServerUrl
                if (isLiveServer) {
                    itemNameDetails.text = "Live Server"
                } else {
                    itemNameDetails.text = ServerRepository.getInstance(context).serverData.chosenServer
                }
            }
            (contentView.findViewById<View>(R.id.admin_item_icon) as ImageView).setImageResource(item.image)
            // a divider is shown only where a new group begins
            (contentView.findViewById<View>(R.id.admin_item_divider) as View).visibility = if (item.groupId > groupId) View.VISIBLE else View.GONE
            // Rows drawn in order go from 0 to SERVER -2 (no divider), DONATOR -1 (divider),
            // RATE_FIRST 0 (divider), RATE_SECOND 0 (none), then CACHE_ONLY 1 (divider).
            groupId = item.groupId
            return contentView
        }
    }

    companion object {
        /**
         * Kept to 23 characters, the tag length limit that Log enforces on older Android versions.
         */
        private const val TAG = "AdminBottomSheetFragmen"

        /**
         * Returns a new fragment on each call.
         */
        fun getInstance(context: Activity): AdminBottomSheetFragment {
            return AdminBottomSheetFragment()
        }
    }
}
