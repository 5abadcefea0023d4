/*
 * Saves a copy of the notification with config set to 0, 1 or 2, chosen by [type], through the
 * view model. For 1 it plays the sound first.
 */
package app.ui.dialogs

import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.model.NotificationViewModel

// Stores the config value chosen in the dropdown ([type] 0, 1 or 2); choosing 1 first plays the sound when it was not set yet.
class NotificationConfigAction(
    @JvmField val viewModel: NotificationViewModel,
    @JvmField val notificationData: NotificationData,
    @JvmField val type: Int,
) : () -> Unit {

    /**
     * Fixes type to 1 and takes its two arguments in swapped order.
     */
    constructor(notificationData: NotificationData, viewModel: NotificationViewModel) : this(viewModel, notificationData, 1)

    override fun invoke() {
        when (type) {
            0 -> {
                val updatedNotification = notificationData.copy(config = 0)
                viewModel.updateNotificationConfig(updatedNotification)
            }
            1 -> {
                val data = notificationData
                // The sound plays from the old data and only when config changes to 1, so choosing
                // 1 again stays silent.
                if (data.config != 1) {
                    viewModel.playSound(data)
                }
                val updatedNotification = data.copy(config = 1)
                viewModel.updateNotificationConfig(updatedNotification)
            }
            else -> {
                val updatedNotification = notificationData.copy(config = 2)
                viewModel.updateNotificationConfig(updatedNotification)
            }
        }
    }
}
