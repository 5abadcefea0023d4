/*
 * Builds requests for the server's mobile page endpoint and hands them to HttpSender. Each request
 * starts from the user stored in UserRepository and adds a step field naming the server action.
 * Player actions go as form bodies, while push notifications go as JSON and only for users that
 * AdminUtils reports as admins.
 */
package app.core

import android.content.Context
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import net.jalvovia.client.HttpSender
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import com.lanvaria.tornv2301860.utils.AdminUtils

class PushNotifier(val context: Context) {

    val sender: HttpSender = HttpSender(context)
    val endpoints: TornUrls = TornUrls(context)

    /**
     * Puts the same stored user id under player_id, userId and adminId, plus the API token. The
     * builder is returned unbuilt so a caller can add a step before sending.
     */
    fun adminParams(): FormBody.Builder {
        val user = UserRepository(context.applicationContext).read()
        val params = FormBody.Builder()
        params.add("player_id", user.id.toString())
        params.add("userId", user.id.toString())
        params.add("adminId", user.id.toString())
        params.add("api_token", UserRepository(context).apiToken)
        return params
    }

    /**
     * Base form for player actions: the device token and config updates both start from it and
     * append their own step.
     */
    fun playerParams(): FormBody.Builder {
        val user = UserRepository(context.applicationContext).read()
        val params = FormBody.Builder()
        params.add("player_id", user.id.toString())
        params.add("api_token", user.apiToken)
        return params
    }

    /**
     * Non-admins return before anything is read or sent. adminId is the stored user, userId is the
     * target, and the caller's object is nested whole under options.
     */
    fun sendPushNotification(jsonObject: JSONObject, type: String?, targetUserId: String) {
        if (!AdminUtils.isCurrentUserAdmin(context)) {
            return
        }
        val user = UserRepository(context.applicationContext).read()
        val json = PushPayload()
        json.put("api_token", UserRepository(context).apiToken)
        json.put("adminId", user.id.toString())
        json.put("step", "pushGeneralNotification")
        json.put("userId", targetUserId)
        json.put("type", type)
        json.put("options", jsonObject)
        sender.send(endpoints.getMobilePageUrl(), json.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
    }


    fun sendDeviceToken(token: String?) {
        val params = playerParams()
        params.add("step", "updateToken")
        // A null token throws here, before any request is built.
        params.add("device_token", token!!)
        params.add("deviceOSType", "android")
        sender.send(endpoints.getMobilePageUrl(), params.build())
    }

    fun sendConfigUpdate(settings: String, value: String?) {
        val params = playerParams()
        params.add("step", "updateConfig")
        params.add("settings", settings)
        // The settings name is both a value and a key. For example, settings "sound" with value
        // "off" sends settings=sound and sound=off. A null value throws.
        params.add(settings, value!!)
        sender.send(endpoints.getMobilePageUrl(), params.build())
    }


    companion object {

    }

}
