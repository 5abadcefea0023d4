package com.lanvaria.tornv2301860.model

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.db.shared.repository.SettingsRepository
import com.lanvaria.tornv2301860.enums.TornSounds
import com.lanvaria.tornv2301860.services.APIService
import com.lanvaria.tornv2301860.utils.GeneralUtils
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils
import io.sentry.Sentry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.Locale

/**
 * The notification settings of the drawer: per type enabled / silent / disabled and its sound.
 * A change is saved, its channel is re-created with the new sound and the new channel is sent to
 * the backend.
 */
class NotificationViewModel(private val context: Context) : ViewModel() {

    private val _notificationItems = MutableStateFlow(GeneralUtils.getNotificationSettings(context))
    val notificationItems: StateFlow<List<NotificationData>> = _notificationItems.asStateFlow()

    private var mediaPlayer: MediaPlayer? = null

    /** The titles of the sounds, in the order of [TornSounds]; the custom one is last. */
    fun prepareSoundItems(): List<String> = TornSounds.entries.map { it.title }

    fun updateNotificationConfig(notificationData: NotificationData) {
        val item = notificationData.copy()
        if (item.soundEnum != TornSounds.CUSTOM) item.customSoundUri = null
        NotificationsChannelUtils(context).updateChannel(item)
        APIService(context).updateChannel(item)
        val items = _notificationItems.value.map { if (it.name == item.name) item else it }
        SettingsRepository(context).notificationSettings = Gson().toJson(items)
        _notificationItems.value = items
    }

    /** Plays the item's sound: its raw resource, or the picked file for a custom sound. */
    fun playSound(notificationData: NotificationData) = playSound(notificationData.soundEnum, notificationData.customSoundUri)

    fun playSound(sound: TornSounds, customSoundUri: String?) {
        val uri = customSoundUri
            ?.takeIf { sound == TornSounds.CUSTOM }
            ?.let { Uri.parse(it) }
            ?: Uri.parse("android.resource://${context.packageName}/" +
                context.resources.getIdentifier(sound.resourceName, "raw", context.packageName))
        try {
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(context, uri)?.apply { start() }
        } catch (e: Exception) {
            Sentry.captureException(e)
        }
    }

    fun getNotificationDataByType(type: String): NotificationData? =
        _notificationItems.value.firstOrNull { it.name.lowercase(Locale.ROOT) == type.lowercase(Locale.ROOT) }

    /** Reads the saved settings again, e.g. after a push changed them. */
    fun updateView() {
        _notificationItems.value = GeneralUtils.getNotificationSettings(context)
    }

    override fun onCleared() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
