package app.ui.dialogs

import android.content.Context

import app.sound.SoundType
import app.browser3.AppHelper

import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.model.NotificationViewModel

import app.state.b0_2

// Called when a sound is selected in the dropdown: stores and plays it, or opens the audio picker for a custom sound.
class SoundSelectAction(val index: Int, val context: Context, val sound: String, val audioPicker: d.l_2<String>, val notificationData: NotificationData, val viewModel: NotificationViewModel, val selectedSound: b0_2<Int>, val dropDownExpanded: b0_2<Boolean>) : () -> Unit {
    override fun invoke() {
        // Selection and closing happen before either branch runs.
        selectedSound.value = index
        dropDownExpanded.value = false
        AppHelper.vibrate(context)
        // The check ignores case, so "custom sound" also opens the picker.
        if (sound.lowercase() != "Custom sound".lowercase()) {
            // A label with no matching SoundType falls back to CHIRP1.
            val sound2 = SoundType.values().firstOrNull { soundType -> soundType.label == sound } ?: SoundType.CHIRP1
            // Choosing a built-in sound clears any custom sound.
            val updatedNotification = notificationData.copy(sound = sound2, customSound = null)
            viewModel.updateNotificationConfig(updatedNotification)
            viewModel.playSound(updatedNotification)
        }
        else {
            audioPicker.a("audio/*") //launch the audio picker
        }
    }
}
