/*
 * Builds Google Cloud Pub/Sub publish requests that report a Google Play Billing purchase. The
 * constructor loads service account credentials from a raw resource, scopes them to Pub/Sub and
 * builds the public pubSub client. Callers pair that client with TOPIC_PATH to send what
 * getPublishRequest returns. The payload combines purchase fields, the stored user's id and email,
 * and optional SKU pricing. It is encoded as Base64 of its UTF-8 JSON text and wrapped as the
 * single message of the request.
 */
package com.lanvaria.tornv2301860.services

import android.content.Context
import android.util.Base64
import android.util.Log

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential
import com.google.api.client.http.HttpTransport
import com.google.api.client.json.JsonFactory
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.services.pubsub.Pubsub
import com.google.api.services.pubsub.model.PublishRequest
import com.google.api.services.pubsub.model.PubsubMessage
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.repositories.UserRepository

import io.sentry.Sentry

import java.io.IOException

import org.json.JSONObject

class PubSubService(private val context: Context) {

    private val httpTransport: HttpTransport
    val pubSub: Pubsub

    init {
        val inputStream = context.resources.openRawResource(GOOGLE_CLOUD_CREDENTIALS)

        // The finally block closes the stream whether parsing succeeds or throws. A parse failure
        // still propagates out of the constructor, while a close failure is only reported to
        // Sentry and logged.
        val credential = try {
            GoogleCredential.fromStream(inputStream)
                    .createScoped(setOf("https://www.googleapis.com/auth/pubsub"))
        } finally {
            try {
                inputStream.close()
            } catch (e: IOException) {
                Sentry.captureException(e)
                Log.e(TAG, "Error closing input stream", e)
            }
        }

        httpTransport = AndroidHttp.newCompatibleTransport()
        val jsonFactory: JsonFactory = JacksonFactory.getDefaultInstance()
        pubSub = Pubsub.Builder(httpTransport, jsonFactory, credential).setApplicationName(APP_NAME).build()
    }

    fun getPublishRequest(purchase: Purchase, skuDetails: SkuDetails?): PublishRequest {
        val payload = prepareMessagePayload(purchase, skuDetails)
        // NO_WRAP keeps the Base64 text on one line, with no line breaks inserted.
        val data = PubsubMessage().setData(Base64.encodeToString(payload.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
        return PublishRequest().setMessages(listOf(data))
    }

    private fun prepareMessagePayload(purchase: Purchase, skuDetails: SkuDetails?): JSONObject {
        val payload = JSONObject()

        payload.put("orderId", purchase.orderId)
        payload.put("packageName", purchase.packageName)
        // Only the first SKU of the purchase is sent; first() throws NoSuchElementException if the
        // list is empty.
        payload.put("productId", purchase.skus.first())
        payload.put("purchaseTime", purchase.purchaseTime)
        payload.put("purchaseState", purchase.purchaseState)
        payload.put("purchaseToken", purchase.purchaseToken)
        payload.put("acknowledged", purchase.isAcknowledged)
        val repository = UserRepository.getInstance(context)
        payload.put("userId", repository.user.id)
        payload.put("userEmail", repository.user.email)
        // When skuDetails is null these values are null, and JSONObject.put with null removes the
        // key, so the three price fields are omitted from the payload.
        payload.put("price", skuDetails?.price)
        payload.put("priceAmountMicros", skuDetails?.priceAmountMicros)
        payload.put("priceCurrencyCode", skuDetails?.priceCurrencyCode)
        payload.put("appCode", 1605)

        Log.d(TAG, "prepareMessagePayload: ${purchase.orderId}")
        return payload
    }

    companion object {
        private const val GOOGLE_CLOUD_CREDENTIALS = R.raw.gcloud
        private const val APP_NAME = "TORN"
        private const val PROJECT = "your-project-id"
        private const val TOPIC = "play-man"
        private const val TAG = "PubSubService"
        /**
         * Full Pub/Sub topic name in the form projects/<project>/topics/<topic>, built from the
         * two constants above at compile time.
         */
        const val TOPIC_PATH = "projects/$PROJECT/topics/$TOPIC"
    }


}
