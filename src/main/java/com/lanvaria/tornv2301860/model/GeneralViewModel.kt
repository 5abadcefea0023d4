/*
 * Holds the state the main activity observes: a single-value event flow with optional notification
 * or redirect extras, a flag for a fallback dialog, and a marker for an awaited Google result.
 * Senders write the extras before the event, so an observer reacting to the event reads the
 * matching extras. refreshGeneralEvent sets the event back to NONE. The start route is chosen by
 * checking connectivity first and the stored login state second.
 */
package com.lanvaria.tornv2301860.model

import flow.Flow
import flow.FlowUtils

import navigation.StartRoute
import navigation.StartNavigationRoute

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

import androidx.lifecycle.ViewModel

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.lanvaria.tornv2301860.data.NotificationObject
import com.lanvaria.tornv2301860.data.RedirectObject
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository

class GeneralViewModel(private val context: Context) : ViewModel() {
    /**
     * Holds only the latest event, so a new send replaces one that has not yet been handled.
     */
    private val _generalEvents = FlowUtils.create(GeneralActivityEvents.NONE)
    val generalEvents = FlowUtils.readOnly(_generalEvents)

    /**
     * Changed only by the matching sendEvent overload, so it keeps its last value through later
     * events that carry no extras.
     */
    private val _generalNotificationExtras =
        FlowUtils.create(NotificationObject())
    val generalNotificationExtras = FlowUtils.readOnly(_generalNotificationExtras)

    private val _generalRedirectExtras =
        FlowUtils.create(RedirectObject())
    val generalRedirectExtras = FlowUtils.readOnly(_generalRedirectExtras)

    init {
        _generalEvents.value = GeneralActivityEvents.NONE
    }

    /**
     * Only the value changes here; whatever observes this flow shows or hides the dialog.
     */
    private val _showGoogleFallbackDialog = FlowUtils.create(false)
    val showGoogleFallbackDialog: Flow<*> = _showGoogleFallbackDialog
    /**
     * Starts false, so didReceiveGoogleResult reports true until markPendingGoogleResult is
     * called.
     */
    private var pendingGoogleResult = false

    fun showFallbackDialog() {
        _showGoogleFallbackDialog.value = true
        Firebase.crashlytics.log("showFallbackDialog")
    }

    fun hideFallbackDialog() {
        _showGoogleFallbackDialog.value = false
    }

    fun markPendingGoogleResult() {
        pendingGoogleResult = true
    }

    fun markGoogleResultReceived() {
        pendingGoogleResult = false
    }

    /**
     * True when no result is awaited: markPendingGoogleResult makes it false, and
     * markGoogleResultReceived turns it true again.
     */
    fun didReceiveGoogleResult(): Boolean = pendingGoogleResult.not()

    fun sendEvent(event: GeneralActivityEvents) {
        _generalEvents.value = event
    }

    fun sendEvent(
        event: GeneralActivityEvents,
        extras: NotificationObject
    ) {
        // Extras are written before the event so an observer woken by the event already sees them.
        _generalNotificationExtras.value = extras
        _generalEvents.value = event
    }

    fun sendEvent(event: GeneralActivityEvents, extras: RedirectObject) {
        _generalRedirectExtras.value = extras
        _generalEvents.value = event
    }

    fun refreshGeneralEvent() {
        _generalEvents.value = GeneralActivityEvents.NONE
    }

    /**
     * Order matters: an offline device gets the offline route even when a user is logged in.
     */
    fun getStartNavigationRoute(): StartNavigationRoute {
        return when {
            context.isDeviceOnline.not() -> StartRoute.offline
            isUserLoggedIn() -> StartRoute.home
            else -> StartRoute.login
        }
    }

    /**
     * Both INTERNET and VALIDATED must be present, and a missing service, network or capabilities
     * yields false.
     */
    private val Context.isDeviceOnline
        get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { connectivityManager ->
            connectivityManager.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }?.let {
                it.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
                ) && it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } ?: false

    /**
     * Builds a fresh UserRepository on each call and returns its login flag.
     */
    fun isUserLoggedIn(): Boolean {
        val userRepository =
            UserRepository(context)
        return userRepository.isLoggedIn
    }

}
