/*
 * Builds the request bodies for each backend operation and posts them through RequestHandler to
 * URLs taken from ServerService. Every request carries a "step" field naming the server-side
 * operation; most bodies are form-encoded, while the test notification and purchase calls send
 * JSON. Three private helpers seed bodies with identity fields read from UserRepository:
 * getDefaultBody for ordinary user calls and two admin helpers for admin calls. Methods without a
 * callback post with no response handling, and the admin, username and registration calls go to
 * the live or register URLs instead of the regular backend URL.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import com.lanvaria.tornv2301860.data.NotificationData
import com.lanvaria.tornv2301860.db.shared.data.UserData
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.models.NotificationModel
import com.lanvaria.tornv2301860.utils.NotificationsChannelUtils
import com.lanvaria.tornv2301860.utils.RequestHandler
import com.lanvaria.tornv2301860.utils.RequestHandler.OnResponse
import com.lanvaria.tornv2301860.utils.Utils
import java.util.Locale
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class APIService(private val context: Context) {

    companion object {
        private const val TAG = "APIService"
    }

    /**
     * Both collaborators are created once per instance and shared by every request method below.
     */
    private val requestHandler = RequestHandler(context)
    private val serverService = ServerService(context)

    /**
     * Sends both stored tokens, a fixed app version string and the device's notification channel
     * list, and hands the server's answer to the callback.
     */
    fun appRun(callback: OnResponse) {
        val body = FormBody.Builder()
        body.add("step", "appRun")
        body.add("api_token", UserRepository(context).apiToken)
        body.add("refresh_token", UserRepository(context).refreshToken)
        body.add("app_version", Utils.APP_VERSION)
        body.add("channels", getChannels())

        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build(), callback)
    }

    fun getSendbirdSessionToken(callback: OnResponse) {
        val body = FormBody.Builder()
        body.add("step", "getSendbirdSessionToken")
        body.add("api_token", UserRepository(context).apiToken)
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build(), callback)
    }

    /**
     * On API 26 and above the list is read from the system notification channels; below that the
     * default list is used, since channels do not exist there. Either call returning null throws a
     * NullPointerException here.
     */
    private fun getChannels(): String {
        val notificationsChannelUtils = NotificationsChannelUtils(context)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationsChannelUtils.getChannelsJsonList()!!
        } else {
            notificationsChannelUtils.getDefaultChannelsJsonList()!!
        }
    }

    /**
     * The !! on email and passwordHash makes a null argument throw before any request is built;
     * captchaToken is optional and, when present, is sent under the gResponse key.
     */
    fun userLogin(email: String?, passwordHash: String?, captchaToken: String? = null, callBack: OnResponse?) {
        val body = FormBody.Builder()
        body.add("step", "getNewDataForLogin")
        body.add("email", email!!)
        body.add("passwordHash", passwordHash!!)
        body.add("authToken", UserRepository(context).firstLoginToken)
        if (captchaToken != null) {
            body.add("gResponse", captchaToken)
        }
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build(), callBack)
    }

    fun userLoginWithGoogle(token: String, callBack: OnResponse?) {
        val body = FormBody.Builder()
        body.add("step", "getNewDataForGoogleLogin")
        body.add("idtoken", token)
        body.add("authToken", UserRepository(context).firstLoginToken)
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build(), callBack)
    }

    /**
     * The setting name is sent twice, as the value of "settings" and as the key of its own field,
     * so name "sound" with value "on" posts settings=sound and sound=on alongside player_id and
     * api_token. A null name or value throws.
     */
    fun updateUserSetting(name: String?, value: String?) {
        val body = getDefaultBody()
        body.add("step", "updateConfig")
        body.add("settings", name!!)
        body.add(name, value!!)
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build())
    }

    fun updateChannel(notificationData: NotificationData) {
        val body = getDefaultBody()
        body.add("step", "updateChannel")
        body.add("event", notificationData.name.lowercase(Locale.ROOT))
        body.add("channel", notificationData.channelId)
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build())
    }

    fun updateChannel(notificationModel: NotificationModel) =
        updateChannel(NotificationData(name = notificationModel.name, channelId = notificationModel.channelId))

    /** Below Android 8, which has no notification channels, a type's sound is sent on its own. */
    fun updateCertainMelody(event: String, melody: String) {
        val body = getDefaultBody()
        body.add("step", "updateCertainMelody")
        body.add("event", event)
        body.add("melody", melody)
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build())
    }

    fun updateAllChannels(channelsJson: String?) {
        val body = getDefaultBody()
        body.add("step", "updateAllChannels")
        body.add("channels", channelsJson!!)
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build())
    }

    /**
     * Sends no user identity, only a fixed period of "day".
     */
    fun fetchOnlineUsersCount(callBack: OnResponse?) {
        val body = FormBody.Builder()
        body.add("step", "fetchOnlineUsersCount")
        body.add("period", "day")
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build(), callBack)
    }

    /**
     * updateToken and removeDeviceToken post the same fields and differ only in the step name; a
     * null token throws.
     */
    fun updateToken(deviceToken: String?) {
        val body = getDefaultBody()
        body.add("step", "updateToken")
        body.add("device_token", deviceToken!!)
        body.add("deviceOSType", "android")
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build())
    }

    fun removeDeviceToken(deviceToken: String?) {
        val body = getDefaultBody()
        body.add("step", "removeDeviceToken")
        body.add("device_token", deviceToken!!)
        body.add("deviceOSType", "android")
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build())
    }

    fun checkUserSubscriptions(callBack: OnResponse?) {
        val body = getDefaultBody()
        body.add("step", "getSubscriptionInfo")
        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build(), callBack)
    }

    fun sendTestGeneralNotification(event: String, targetUserId: String, options: JSONObject) {

        val jsonBody = getDefaultAdminBodyJson()
        jsonBody.put("step", "pushGeneralNotification")
        jsonBody.put("userId", targetUserId)
        jsonBody.put("type", event)
        jsonBody.put("options", options)

        // The options object stays nested inside the JSON body rather than being flattened into
        // fields.
        val body = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        requestHandler.makePostRequest(serverService.getBackendUrl(), body)
    }

    fun getAdminBasicAccess(callBack: OnResponse?) {
        val body: FormBody.Builder = getDefaultAdminBodyBuilder()
        body.add("step", "getAdminBasicAccess")
        requestHandler.makePostRequest(serverService.getLiveBackendUrl(), body.build(),callBack)
    }


    fun getAdminDevServers(callBack: OnResponse?) {
        val body: FormBody.Builder = getDefaultAdminBodyBuilder()
        body.add("step", "getAdminDevServers")
        requestHandler.makePostRequest(serverService.getLiveBackendUrl(), body.build(),callBack)
    }

    /**
     * The map is serialised with Gson into a JSON body and posted via postRequest, not
     * makePostRequest, to the donation confirmation URL; response body and code are forwarded
     * unchanged to the caller's callback.
     */
    fun sendPurchaseData(data: HashMap<String, Any?>, callBack: (String?, Any?) -> Unit) {

        val gson = Gson()
        val jsonData = gson.toJson(data)

        val body = jsonData.toRequestBody("application/json".toMediaTypeOrNull())

        requestHandler.postRequest(serverService.getConfirmDonationUrl(), body) { responseBody, code ->
            callBack(responseBody, code)
        }
    }

    fun checkUsername(username: String, callBack: OnResponse?) {
        val body = FormBody.Builder()
        body.add("step", "checkUsername")
        body.add("userName", username)
        requestHandler.makePostRegisterRequest(serverService.getLiveBackendUrl(), body.build(), callBack)
    }

    /**
     * Every map entry becomes one form field with its CharSequence converted to a string; HashMap
     * iteration order is unspecified, so field order in the body is not fixed.
     */
    fun registerUser(dataMap: HashMap<String, CharSequence>, callBack: OnResponse?) {
        val body = FormBody.Builder()
        dataMap.entries.forEach {
            body.add(it.key, it.value.toString())
        }

        requestHandler.makePostRegisterRequest(serverService.getRegisterBackendUrl(), body.build(), callBack)
    }

    fun check2fa(userAgent: String, tokens: List<String>, callBack: OnResponse?) {
        val body: FormBody.Builder = FormBody.Builder()
        body.add("step", "check2fa")
        body.add("api_token", UserRepository(context).apiToken)
        body.add("userAgent", userAgent)

        // Each token gets an indexed key, tokens[0], tokens[1] and so on, in list order; an empty
        // list adds no token fields.
        tokens.forEachIndexed { index, token ->
            body.add("tokens[$index]", token)
        }

        requestHandler.makePostRequest(serverService.getBackendUrl(), body.build(), callBack)
    }


    /**
     * Returns an anonymous JSONObject subclass whose init block fills api_token and adminId, the
     * latter being the stored user id as a string.
     */
    private fun getDefaultAdminBodyJson(): JSONObject {
        val data: UserData = UserRepository(context.applicationContext).read()

        return object : JSONObject() {
            init {
                put("api_token", UserRepository(context).apiToken)
                put("adminId", data.id.toString())
            }
        }
    }

    /**
     * The stored user id is written under player_id, userId and adminId, so admin form requests
     * carry the same id in all three fields along with the api token.
     */
    private fun getDefaultAdminBodyBuilder(): FormBody.Builder  {
        val data: UserData = UserRepository(context.applicationContext).read()
        val body = FormBody.Builder()
        body.add("player_id", data.id.toString())
        body.add("userId", data.id.toString())
        body.add("adminId", data.id.toString())
        body.add("api_token", UserRepository(context).apiToken)
        return body
    }

    /**
     * Unlike the admin helpers, this takes the api token from the UserData record rather than from
     * the repository's apiToken property.
     */
    private fun getDefaultBody(): FormBody.Builder {
        val data: UserData = UserRepository(context.applicationContext).read()
        val body = FormBody.Builder()
        body.add("player_id", data.id.toString())
        body.add("api_token", data.apiToken)
        return body
    }
}
