/*
 * Shows a chat notification with a large icon taken from a pushed image URL. The image is loaded
 * on the main dispatcher through the image loader. If the result is not a successful bitmap, or
 * any step throws, the job loads fallbackImageUrl through FCMService.loadNotificationIcon instead.
 * Whichever bitmap is obtained goes to FCMService.showChatNotification together with the title,
 * body, channel and the service's chat channel id.
 */
package app.core

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.lanvaria.tornv2301860.services.FCMService
import app.imageload.ImageLoadCoroutine
import app.imaging.LocalStatStorage
import app.log.AppLoggerHolder
import app.request.ImageRequestBuilder
import app.request.ImageSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class ImageNotificationJob(
    private val service: FCMService,
    private val imageUrl: String,
    private val title: String?,
    private val body: String?,
    private val channel: String,
    private val fallbackImageUrl: String,
) {
    // Loads the image for the notification; when it cannot be used, the fallback icon is loaded instead.
    suspend fun run() {
        try {
            val imageLoaderConfig = LocalStatStorage(service.applicationContext).imageLoader()
            val request = ImageRequestBuilder(service.applicationContext).apply {
                data = this@ImageNotificationJob.imageUrl
                // Hardware bitmaps are turned off so the loader returns a software bitmap that can
                // be read from a BitmapDrawable and attached to a notification.
                allowHardware = false
            }.build()
            val response = withContext(Dispatchers.Main.immediate, ImageLoadCoroutine(imageLoaderConfig, request, null))

            if (response is ImageSuccess) {
                // A successful load whose drawable is not a BitmapDrawable yields null here and
                // takes the fallback path.
                val bitmap = (response.drawable as? BitmapDrawable)?.bitmap
                if (bitmap != null) {
                    showNotification(bitmap)
                } else {
                    AppLoggerHolder.logger.warn()
                    FCMService.loadNotificationIcon(fallbackImageUrl, service)?.let(::showNotification)
                }
            } else {
                AppLoggerHolder.logger.warn()
                FCMService.loadNotificationIcon(fallbackImageUrl, service)?.let(::showNotification)
                    ?: run {
                        AppLoggerHolder.logger.error()
                        Firebase.crashlytics.log("All image loading failed in FCMService for URL: $imageUrl")
                    }
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the job stops with its coroutine instead of posting a
            // fallback notification.
            if (e is CancellationException) {
                throw e
            }
            AppLoggerHolder.logger.logException()
            Firebase.crashlytics.recordException(e)
            FCMService.loadNotificationIcon(fallbackImageUrl, service)?.let(::showNotification)
        }
    }

    private fun showNotification(largeIcon: Bitmap) {
        FCMService.showChatNotification(
            service.applicationContext,
            title!!,
            body!!,
            channel,
            service.getChatChannelId(),
            largeIcon,
        )
    }
}
