/*
 * Receives push messages and new device tokens for the app. Chat pushes that carry a "sendbird"
 * JSON blob become system notifications with a round sender avatar, which is either downloaded or
 * taken from bundled drawables. Every other push is reduced to a title, body and event and
 * rebroadcast locally as a snackbar intent. Registration and clear pushes are the exceptions and
 * are dropped, and logout flags a pending logout and sends its own broadcast. New tokens are saved
 * in UserRepository and then passed to the push backend and the chat SDK.
 */
package com.lanvaria.tornv2301860.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.core.PushNotifier
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.sendbird.android.SendbirdChat
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.ui.GeneralActivity
import io.sentry.Sentry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.AppLogger
import org.json.JSONObject
import java.net.URL

class FCMService : FirebaseMessagingService() {
    
    /**
     * Chat pushes are handled only while the user is logged in with 2fa. They always end at the
     * return below, so they never reach the snackbar broadcast, and pushes from non-private
     * channels are dropped without a notification.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notificationData = remoteMessage.data
        if (notificationData.containsKey("sendbird")) {
            val userRepository = UserRepository(applicationContext)
            if (!userRepository.isLoggedInWith2fa) {
                return
            }
            AppLogger.debug(Gson().toJson(notificationData))
            // The payload must hold "channel" and "sender" objects, because get throws when a key
            // is missing and the cast fails when the value is not a JSONObject.
            val sendBirdObject = JSONObject(notificationData["sendbird"])
            val channelObject = sendBirdObject.get("channel") as JSONObject
            if(channelObject.get("custom_type") == "private"){
                val senderObject = sendBirdObject.get("sender") as JSONObject
                val senderId = senderObject.getString("id")
                val senderName = senderObject.getString("name")
                // getString throws when "message" is absent, so the catch is what turns a missing
                // message into an empty body.
                val message = try {
                    sendBirdObject.getString("message") ?: ""
                } catch (e: Exception) {
                    AppLogger.warn(e)
                    ""
                }
                val senderImageUrl = try {
                    senderObject.getString("profile_url") ?: ""
                } catch (e: Exception) {
                    AppLogger.warn(e)
                    ""
                }
                notificationData["title"] = "Chat"
                notificationData["body"] = message
                notificationData["event"] = "chat"
                // A URL containing "images/profile_" skips the download and shows a bundled
                // default avatar at once. If that bitmap is null, no notification is posted.
                if (senderImageUrl.contains("images/profile_")) {
                    val bitmap = loadNotificationIcon(senderImageUrl, this)
                    if (bitmap != null) {
                        showChatNotification(applicationContext, senderId, senderName, message, getChatChannelId(), bitmap)
                    }
                } else {
                    // Any other value is treated as a path under the profile image host and
                    // fetched on an IO coroutine, which keeps the network read off the calling
                    // thread.
                    val profileImageUrl = "${app.core.TornUrls.hostUrl("profileimages")}$senderImageUrl"
                    CoroutineScope(Dispatchers.IO).launch {
                        val downloaded = try {
                            URL(profileImageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                        } catch (e: Exception) {
                            null
                        }
                        // A thrown error and a null result from decodeStream both fall back to the
                        // bundled avatar.
                        val bitmap = downloaded ?: loadNotificationIcon(senderImageUrl, this@FCMService)
                        if (bitmap != null) {
                            showChatNotification(
                                applicationContext,
                                senderId,
                                senderName,
                                message,
                                getChatChannelId(),
                                bitmap,
                            )
                        }
                    }
                }
            }
            return
        }
        // A push without an "event" key must carry a JSON "payload" that has one. For example, the
        // payload {"event":"x"} sets event to "x" and copies the "message" field into body before
        // the broadcast. A missing payload, a "clear" event or unparsable JSON ends the method
        // with nothing shown.
        val eventType = notificationData["event"]
        if (eventType == null) {
            val payload = notificationData["payload"] ?: return
            try {
                val json = JSONObject(payload)
                val event = json.getString("event")
                if (event.equals("clear")) return
                notificationData["event"] = event
                notificationData["body"] = notificationData["message"]
            } catch (e: Exception) {
                Sentry.captureException(e)
                return
            }
        } else {
            // Registration and clear pushes are ignored. Logout marks a pending logout and sends
            // its own broadcast with a toast text in place of the snackbar one, and any other
            // event falls through.
            when {
                eventType.equals("registration") -> return
                eventType.equals("logout") -> {
                    UserRepository(applicationContext).pendingLogout = true
                    val broadcast = Intent("intent_action_notification_logout")
                    broadcast.putExtra("toast", "Auto Logout")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
                    return
                }
                eventType.equals("clear") -> return
            }
        }
        // The remaining fields go to in-app listeners of this action, and title, body or event may
        // be null if the push lacked them.
        val broadcast = Intent("intent_action_notification_snackbar")
        broadcast.putExtra("title", notificationData["title"])
        broadcast.putExtra("message", notificationData["body"])
        broadcast.putExtra("event", notificationData["event"])
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast)
    }
    
    /**
     * The timestamp is stored in seconds. The backend receives the token only while a 2fa login is
     * active, whereas chat SDK registration is attempted every time and its callback result is
     * ignored.
     */
    override fun onNewToken(token: String) {
        AppLogger.debug()
        val userRepository = UserRepository(applicationContext)
        userRepository.tokenGenerationTimestamp = System.currentTimeMillis() / 1000
        userRepository.token = token
        if (userRepository.isLoggedInWith2fa) {
            PushNotifier(applicationContext).sendDeviceToken(token)
        }
        SendbirdChat.registerPushToken(token) { _, _ -> }
    }
    
    /**
     * On Android 8.0 and later, returns the id of the first existing channel whose id contains
     * "chat" in any letter case. When nothing matches, and on older versions, it returns "chat".
     */
    fun getChatChannelId(): String {
        val notificationManager = applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.notificationChannels.find { 
                it.id.contains("chat", ignoreCase = true) 
            }?.id ?: "chat"
        } else "chat"
    }
    
    companion object {
        /**
         * Posts one notification per message plus a group summary. The current time, truncated to
         * Int, is used as both the notification id and the PendingIntent request code. As a
         * result, messages in different milliseconds get separate entries and separate tap
         * intents, each carrying its own sender extras.
         */
        fun showChatNotification(
            context: Context,
            senderId: String,
            messageTitle: String,
            message: String,
            channelId: String,
            bitmap: Bitmap
        ) {
            AppLogger.debug()
            val cancelId = System.currentTimeMillis().toInt()
            val intent = Intent(context, GeneralActivity::class.java)
            intent.putExtra("chat_sender_id", senderId)
            intent.putExtra("chat_sender_name", messageTitle)
            intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            val pendingIntent = PendingIntent.getActivity(
                context,
                cancelId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val builder = NotificationCompat.Builder(context, channelId).apply {
                setSmallIcon(2131231356)
                setColor(Color.parseColor("#999999"))
                setLargeIcon(circleCrop(bitmap))
                setContentTitle(messageTitle)
                setContentText(message)
                setAutoCancel(true)
                setPriority(NotificationCompat.PRIORITY_HIGH)
                setDefaults(Notification.DEFAULT_ALL)
                setContentIntent(pendingIntent)
                setGroup("com.lanvaria.tornv2301860.CHAT_NOTIFICATION_GROUP_GLOBAL")
            }
            
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(cancelId, builder.build())
            
            // The summary uses a fixed id, so each call replaces it. Its inbox style is rebuilt
            // with a single line each time, so it shows only the latest sender and message.
            val summaryBuilder = NotificationCompat.Builder(context, channelId).apply {
                setSmallIcon(2131231356)
                setColor(Color.parseColor("#999999"))
                setLargeIcon(circleCrop(bitmap))
                setContentTitle("New Chat Messages")
                setContentText("You have new chat messages")
                setStyle(
                    NotificationCompat.InboxStyle()
                        .addLine("$messageTitle: $message")
                        .setSummaryText("New Chat Messages")
                )
                setGroup("com.lanvaria.tornv2301860.CHAT_NOTIFICATION_GROUP_GLOBAL")
                setGroupSummary(true)
            }
            
            val summary = summaryBuilder.build()
            notificationManager.notify(597433096, summary)
        }
        
        /**
         * Returns a bitmap of the same size in which only the pixels inside a centred circle
         * survive, with the rest left transparent. The circle's radius is half the shorter side,
         * so for a 200x100 image it is 50 around (100, 50) and the 50-pixel bands on each side
         * become clear.
         */
        fun circleCrop(bitmap: Bitmap): Bitmap {
            val output = Bitmap.createBitmap(
                bitmap.width,
                bitmap.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(output)
            val paint = Paint()
            val rect = Rect(0, 0, bitmap.width, bitmap.height)
            val rectF = RectF(rect)
            val shorterSide = if (bitmap.width > bitmap.height) {
                bitmap.height
            } else {
                bitmap.width
            }
            val cornerRadius = shorterSide / 2.0f
            
            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)
            paint.color = 0xFFFF0000.toInt()
            canvas.drawCircle(
                bitmap.width / 2.0f,
                bitmap.height / 2.0f,
                cornerRadius,
                paint
            )
            
            // SRC_IN keeps source pixels only where the circle was drawn, so the circle's colour
            // never shows and only its coverage matters.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, rect, rect, paint)
            
            return output
        }
        
        /**
         * Picks one of two bundled avatars depending on whether the URL contains "girl". If
         * decoding throws, a third drawable is tried, and null is returned only when that attempt
         * throws as well.
         */
        fun loadNotificationIcon(imageUrl: String, service: FCMService): Bitmap? {
            return try {
                val resourceId = if (imageUrl.contains("girl")) {
                    com.lanvaria.tornv2301860.R.drawable.chat_default_image_1
                } else {
                    com.lanvaria.tornv2301860.R.drawable.chat_default_image_2
                }
                BitmapFactory.decodeResource(service.applicationContext.resources, resourceId)
            } catch (e: Exception) {
                AppLogger.error()
                try {
                    BitmapFactory.decodeResource(
                        service.applicationContext.resources,
                        com.lanvaria.tornv2301860.R.drawable.auto_giphy
                    )
                } catch (e2: Exception) {
                    AppLogger.error()
                    null
                }
            }
        }
    }
}
