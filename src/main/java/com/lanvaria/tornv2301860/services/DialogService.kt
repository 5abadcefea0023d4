package com.lanvaria.tornv2301860.services

import android.app.Activity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils

/** The alerts of the view-based screens. */
class DialogService {
    fun showConnectionAlert(activity: Activity) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(R.string.check_your_connection)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /** From Android 8 a notification vibrates as its channel is set, so this offers those settings. */
    fun vibrationDialog(activity: Activity) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(R.string.settings_vibration_message)
            .setPositiveButton(R.string.settings_vibration_open) { _, _ ->
                NotificationsChannelUtils(activity).redirectToNotificationSettings()
            }
            .setNegativeButton(R.string.settings_cancel, null)
            .show()
    }

    /** Shown when the storage permission, which the notification settings asked for, is refused. */
    fun storagePermissionDialog(activity: Activity) {
        MaterialAlertDialogBuilder(activity)
            .setMessage(R.string.settings_storage_permission_message)
            .setPositiveButton(R.string.ok, null)
            .show()
    }
}
