/*
 * Manages this device's Firebase Cloud Messaging token; each method returns at once and does its
 * work in a Task callback. updateFcmToken sends the fetched token to the server through
 * APIService. saveFcmToken stores it locally in UserRepository. regenerateFcmToken deletes the
 * current token and then calls updateFcmToken, so the server receives the newly issued one.
 */
package com.lanvaria.tornv2301860.utils

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.services.APIService

class FCMUtils(private val context: Context){
    private val TAG = "FCMUtils"

    fun updateFcmToken(){
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                // A failed fetch is only logged; nothing is sent or stored.
                return@OnCompleteListener
            }
            val token = task.result
            Log.d(TAG, "token received")
            val apiService = APIService(context)
            apiService.updateToken(token)
        })
    }



    fun unregisterToken(){
        // Deletion runs without a listener, so callers cannot tell when it has finished.
        FirebaseMessaging.getInstance().deleteToken()
    }

    fun regenerateFcmToken(){
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener {
            if(it.isComplete){
                updateFcmToken()
            }
        }
    }

    fun saveFcmToken(){
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                return@OnCompleteListener
            }
            val token = task.result
            Log.d(TAG, "token received")
            val userRepository = UserRepository(context)
            userRepository.token = token!!

        })
    }
}
