/*
 * Keeps this device's Firestore records in step with local state. An auth document keyed by the
 * Android ID holds a login token and app version, while the orders, channels and settings
 * documents are keyed by the local user id. The token, order and startup paths sign in anonymously
 * before touching Firestore; the channel and settings writes do not. appStart should run before
 * the update-only token methods, because it is the only place that creates a missing auth
 * document. listenAuthData then issues a new token whenever the stored one is blanked.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.lanvaria.tornv2301860.data.OrderDataObject
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.utils.GeneralUtils
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils
import com.lanvaria.tornv2301860.utils.Utils
import io.sentry.Sentry
import java.util.UUID
import kotlinx.coroutines.tasks.await
import timber.log.Timber

class FirebaseService(private val context: Context) {
    private val firestore: FirebaseFirestore
    /**
     * The Android ID, used as the key of this device's document in the auth collection.
     */
    val deviceId: String
    /**
     * Read once at construction, so a later change to the repository's user id does not reach this
     * instance.
     */
    private val userId: String

    companion object {
        const val TAG = "FirebaseService"
        const val AUTH = "auth"
        const val USERS = "users"
        const val TOKEN = "token"
        const val ORDERS = "orders"
        const val SETTINGS = "settings"
        const val CHANNELS = "channels"
        const val REMOTE_LOG = "remoteLog"
        const val APP_VERSION = "appVersion"
        const val DEBUG_SETTINGS = "debug_settings"

        /**
         * Sends the same failure text to Logcat, Timber and Sentry so that a failed collection
         * call can be seen in any of them.
         */
        fun onFailureCollectionAction(collection: String, e: Exception) {
            val errorMsg =
                    "addOnFailureListener; Collection: $collection; exception: ${e.message}"
            Log.w(TAG, errorMsg)
            Timber.d(errorMsg)
            Sentry.captureMessage(errorMsg)
        }
    }

    init {
        firestore = Firebase.firestore
        deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        userId = UserRepository(context).id.toString()
    }

    /**
     * Each getter builds a fresh collection reference on every access; it does no network work
     * until a document is read or written.
     */
    val userCollection get() = firestore.collection(USERS)
    val authCollection get() = firestore.collection(AUTH)
    val settingsCollection get() = firestore.collection(SETTINGS)
    val ordersCollection get() = firestore.collection(ORDERS)
    val debugSettingsCollection get() = firestore.collection(DEBUG_SETTINGS)

    /**
     * This is the callback variant, which logs failures and returns at once. A Firestore update
     * fails if the auth document does not exist yet, so appStart must have created it first.
     */
    fun setNewAuthToken(token: String) {
        Timber.d("setNewAuthToken()")
        Firebase.auth.signInAnonymously().addOnSuccessListener {
            firestore.collection(AUTH).document(deviceId)
                    .update(mapOf(APP_VERSION to Utils.APP_VERSION, TOKEN to token))
                    .addOnSuccessListener { Timber.d("setNewAuthToken(): SUCCESS") }
                    .addOnFailureListener { Timber.d("setNewAuthToken(): FAILURE ${it.message}") }
        }
    }

    /**
     * This is the suspending variant, where await throws on a failed sign-in or update, so the
     * caller has to handle the error.
     */
    suspend fun saveNewAuthToken(token: String) {
        Firebase.auth.signInAnonymously().await()
        Timber.d("saveNewAuthToken()")
        firestore.collection(AUTH).document(deviceId).update(
            mapOf(
                APP_VERSION to Utils.APP_VERSION,
                TOKEN to token,
            )
        ).await()
    }

    /**
     * The token is written to the local repository right away, while the remote write finishes
     * later, so the two can briefly differ or stay apart if the remote write fails.
     */
    fun refreshAuthToken(token: String = UUID.randomUUID().toString()) {
        Timber.d("refreshAuthToken()")
        setNewAuthToken(token)
        UserRepository(context).firstLoginToken = token
    }

    /**
     * A new random token is made on every start, whether or not the document exists. The trailing
     * await waits only for the server read, not for the update or set issued inside the listener.
     * A failed read is reported and then thrown from await.
     */
    suspend fun appStart() {
        Firebase.auth.signInAnonymously().await()
        authCollection.document(deviceId)
                .get(Source.SERVER)
                .addOnSuccessListener { snapshot: DocumentSnapshot ->
                    val userAuthDocument =
                            authCollection.document(deviceId)

                    val token = UUID.randomUUID().toString()
                    UserRepository(context).firstLoginToken = token

                    val map = mapOf(TOKEN to token, APP_VERSION to Utils.APP_VERSION)
                    Timber.d("appStart(); exist: ${snapshot.exists()}", "asdasda", "111")
                    // An existing document keeps its other fields and only gets the new token and
                    // version.
                    if (snapshot.exists()) {
                        userAuthDocument.update(map)
                    } else {
                        // A missing document is created from scratch, and the user is logged out
                        // because the device has no prior auth record.
                        userAuthDocument.set(map)
                        GeneralUtils.logout(context)
                    }
                }
                .addOnFailureListener { e: Exception -> onFailureCollectionAction(AUTH, e) }.await()
    }

    /**
     * The server read acts only as a gate: its result is ignored, but a failed read skips the
     * write. The set then replaces the whole orders document with the given order.
     */
    fun setOrderDataObject(order: OrderDataObject) {
        Firebase.auth.signInAnonymously().addOnSuccessListener {
            ordersCollection
                    .document(userId)
                    .get(Source.SERVER)
                    .addOnSuccessListener { ordersCollection.document(userId).set(order) }
                    .addOnFailureListener { Timber.d("setOrderDataObject(): FAILURE ${it.message}") }
        }
    }

    /**
     * The current notification channel list replaces whatever the user's channels document held
     * before.
     */
    fun updateChannels() {
        val userChannelsDocument = firestore.collection(CHANNELS).document(userId)
        val channels = NotificationsChannelUtils(context).allChannelsList
        userChannelsDocument.set(channels)
    }

    // ============================= settings ============================= //
    fun updateSetting(key: String, config: Any) {
        val userDocument = settingsCollection.document(userId)
        // The key is lowercased, so "Theme" and "theme" write the same field. Because this is an
        // update, it fails if the settings document does not exist.
        val lowercaseKey = key.lowercase()
        userDocument.update(mapOf(lowercaseKey to config))
    }

    /**
     * The listener stays registered for as long as Firestore keeps it, and the registration handle
     * is dropped. Errors and missing documents are ignored.
     */
    fun listenAuthData() {
        authCollection.document(deviceId).addSnapshotListener { snapshot, error ->
            if (error == null) snapshot?.let {
                if (it.exists()) {
                    // An empty token field calls refreshAuthToken, which writes a new random
                    // token. A non-empty token does not fire this again.
                    if (it.data?.get(TOKEN) == "") refreshAuthToken()
                }
            }
        }
    }
}
