/*
 * Routes callbacks from several libraries through one class: `target` is cast to whatever type a
 * method needs, and `kind` picks the branch in the methods that have more than one. `sendRequest`
 * posts a gzip-compressed JSON body and turns connection failures, encoding failures and HTTP
 * results into a `TransportResponse`. `onActivityResult`, `onSuccess`, `then`, `handle` and
 * `onFailure` pass their results on to the target or to static helpers. `create` builds a database
 * open helper, and `commitContent` turns content committed by an IME into a receive-content call
 * on a view. The only state is the two constructor values, so a wrong `kind`/`target` pair shows
 * up only as a `ClassCastException` at the cast.
 */
package app.work

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.inputmethod.InputConnection
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController
import androidx.credentials.playservices.controllers.identitycredentials.getcredential.GetCredentialController
import androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.CredentialProviderGetDigitalCredentialController
import app.collections.ListUtils
import app.compat.InputContentWrapper
import app.coroutines.DeferredValue
import app.inputcontent.InputContentInfoImpl
import app.logging.AppLogger
import app.result.ActivityOutcome
import app.result.ResultCallback
import app.sqlite.OpenHelper
import app.sqlite.OpenHelperConfiguration
import app.sqlite.OpenHelperFactory
import app.sqlite.impl.DatabaseOpenHelper
import app.tasks.CallbackLambda
import app.browser3.ToastUtils
import app.transport.TransportBackend
import app.transport.TransportResponse
import app.transport.http.TransportRequest
import app.transport.logging.TransportLog
import app.transport.model.BatchResponse
import app.viewcompat.ContentInfoBuilder
import app.viewcompat.ContentInfoBuilderImpl
import app.viewcompat.ViewContentHelper
import app.webview.FileChooserHost
import app.widget.ContentReceiverView
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.debug.internal.DebugAppCheckProvider
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.encoders.EncodingException
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.lanvaria.tornv2301860.ui.GeneralActivity
import io.sentry.IScope
import io.sentry.ScopeCallback
import io.sentry.Sentry
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

// `kind` selects which wrapped callback the adapter forwards to.
class CallbackAdapter(
    val target: Any,
    val kind: Int
) : OpenHelperFactory, ResultCallback<Any?>, ScopeCallback, OnSuccessListener<Any?>,
    CallbackToFutureAdapter.Resolver<Any?>, SuccessContinuation<Any?, Any?>, OnFailureListener,
    Deferred.DeferredHandler<Any?> {

    /**
     * `target` must be a `TransportBackend`, which supplies the read timeout and the body encoder;
     * the connect timeout is fixed at 30 seconds. The response holds the status code, a redirect
     * URL or null, and a wait in milliseconds that is only parsed from a 200 body and is 0
     * otherwise.
     */
    fun sendRequest(request: TransportRequest): TransportResponse {
        val backend = target as TransportBackend
        val url = request.url
        val requestTag = TransportLog.prefixedTag("CctTransportBackend")
        // Level 4 is `Log.INFO`, so the URL is logged only when that tag allows info output.
        if (Log.isLoggable(requestTag, 4)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 30000
        connection.readTimeout = backend.readTimeout
        connection.doOutput = true
        // Redirects are turned off so that 301, 302 and 307 reach the status check below instead
        // of being followed silently.
        connection.instanceFollowRedirects = false
        connection.requestMethod = "POST"
        connection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // This header must match the gzip stream that wraps the body below; `Accept-Encoding` lets
        // the server compress its reply, which is handled when the response is read.
        connection.setRequestProperty("Content-Encoding", "gzip")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The key header is sent only when the request carries a key.
        if (apiKey != null) {
            connection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Closing the gzip stream writes its trailer before the connection's output stream closes;
        // the nested `use` blocks keep that order.
        try {
            connection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { stream ->
                    backend.dataEncoder.encode(request.body, BufferedWriter(OutputStreamWriter(stream)))
                }
            }
        } catch (e: ConnectException) {
            // `ConnectException` and `UnknownHostException` are subclasses of `IOException`, so
            // they must be caught before the general `IOException` handler, or they would be
            // reported as 400 instead of 500.
            TransportLog.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return TransportResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error(e, "CctTransportBackend", "Couldn't open connection, returning with 500")
            return TransportResponse(500, null, 0L)
        } catch (e: EncodingException) {
            TransportLog.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return TransportResponse(400, null, 0L)
        } catch (e: IOException) {
            // Any other I/O failure while writing the body is reported as 400, the same as an
            // encoding failure.
            TransportLog.error(e, "CctTransportBackend", "Couldn't encode request, returning with 400")
            return TransportResponse(400, null, 0L)
        }
        // Reading the status code performs the exchange; an `IOException` thrown here is not
        // caught and reaches the caller.
        val responseCode = connection.responseCode
        val statusTag = TransportLog.prefixedTag("CctTransportBackend")
        if (Log.isLoggable(statusTag, 4)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"))
        TransportLog.debug("CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"))
        // Example: 200 goes on to parse the body, 404 returns (404, null, 0), and 301 skips this
        // block to read `Location`.
        if (responseCode != 302 && responseCode != 301 && responseCode != 307) {
            if (responseCode != 200) {
                return TransportResponse(responseCode, null, 0L)
            }
            connection.inputStream.use { inputStream ->
                val stream = if ("gzip" == connection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
                stream.use {
                    val nextRequestMillis =
                        BatchResponse.parse(BufferedReader(InputStreamReader(it))).nextRequestWaitMillis
                    // Returning from inside `use` still closes both the decoded stream and the
                    // connection stream.
                    return TransportResponse(responseCode, null, nextRequestMillis)
                }
            }
        }
        // Redirects are not followed automatically; the caller retries with the new location.
        val location = connection.getHeaderField("Location")
        return TransportResponse(responseCode, URL(location), 0L)
    }

    override fun onActivityResult(result: Any?) {
        // Kind 3 hands the outcome to a `CallbackLambda`, kind 4 completes a file chooser, and
        // every other kind treats the result as a permission grant flag.
        when (kind) {
            3 -> {
                (target as CallbackLambda).invoke(result as ActivityOutcome)
            }

            4 -> {
                // The host keeps the chooser's pending callback; it is set to null in `finally`,
                // so each callback receives at most one value from this method.
                val host = target as FileChooserHost
                val activityResult = result as ActivityOutcome
                val data = activityResult.data
                try {
                    val onReceiveValue = host.filePathCallback
                    if (onReceiveValue != null) {
                        val dataUri = data?.data
                        // Example: `RESULT_OK` with a data URI gives a one-element array;
                        // `RESULT_OK` with no URI and a clip of three items gives three URIs; any
                        // other result code gives null.
                        val uriArray = when {
                            activityResult.resultCode == Activity.RESULT_OK -> {
                                // The clip is only read when the intent has no single data URI.
                                val clipData: ClipData? = if (dataUri == null) data?.clipData else null
                                when {
                                    dataUri != null -> {
                                        dataUri.toString()
                                        AppLogger.debug()
                                        arrayOf(dataUri)
                                    }

                                    clipData != null -> {
                                        clipData.itemCount
                                        AppLogger.debug()
                                        val count = clipData.itemCount
                                        Array(count) { i -> clipData.getItemAt(i).uri }
                                    }

                                    else -> {
                                        // A successful result with neither a URI nor a clip still
                                        // delivers null.
                                        AppLogger.warn()
                                        null
                                    }
                                }
                            }

                            else -> {
                                AppLogger.debug()
                                null
                            }
                        }

                        AppLogger.debug()
                        onReceiveValue.onReceiveValue(uriArray)
                    } else {
                        AppLogger.info()
                    }
                } catch (e: Exception) {
                    AppLogger.error()
                    Sentry.captureException(e)
                    val valueCallback = host.filePathCallback
                    valueCallback?.onReceiveValue(null)
                } finally {
                    // Runs after success, failure, or a missing callback.
                    host.filePathCallback = null
                }
            }

            else -> {
                val activity = target as GeneralActivity
                // The result must be a `Boolean` here; any kind other than 3 or 4 ends up in this
                // branch.
                val isGranted = result as Boolean
                if (isGranted) {
                    // A different toast is shown for each outcome, both using the application
                    // context.
                    ToastUtils.show(
                        activity.applicationContext,
                        "You have enabled notifications for Harbor app."
                    )
                } else {
                    ToastUtils.show(
                        activity.applicationContext,
                        "You have disabled notifications for Harbor app. You can enable them in the app settings."
                    )
                }
            }
        }
    }

    /**
     * Completion of the `DeferredValue` is forwarded to the future's completer through a
     * `CallbackLambda` with code 14; the returned string only labels the future.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any {
        val deferred = target as DeferredValue
        deferred.invokeOnCompletion(CallbackLambda(14, completer, deferred))
        return "Deferred.asListenableFuture"
    }

    override fun create(configuration: OpenHelperConfiguration): OpenHelper {
        val context = target as Context
        val name = configuration.name
        val callback = configuration.callback
        // A null or empty name throws `IllegalArgumentException` before any helper is built.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return DatabaseOpenHelper(context, name, callback, true, true)
    }

    /**
     * `target` must be a `ContentReceiverView`. Returns false only when the URI permission request
     * fails; otherwise it returns true exactly when `performReceiveContent` returns null.
     */
    fun commitContent(
        inputContentInfo: InputContentWrapper,
        flags: Int,
        opts: Bundle?
    ): Boolean {
        val view = target as ContentReceiverView
        var extras = opts
        // Below API 25, the permission step is skipped and `opts` is passed through unchanged.
        if (Build.VERSION.SDK_INT >= 25) {
            if ((flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    (inputContentInfo.impl as InputContentInfoImpl).requestPermission()
                } catch (e: Exception) {
                    Log.w(
                        "InputConnectionCompat",
                        "Can't insert content from IME; requestPermission() failed",
                        e
                    )
                    // Content is not delivered without the read permission, so the method stops
                    // here.
                    return false
                }

                val inputContentInfoBundle =
                    (inputContentInfo.impl as InputContentInfoImpl).getInputContentInfo() as Parcelable
                val resultBundle: Bundle
                if (extras == null) {
                    resultBundle = Bundle()
                } else {
                    // Copying keeps the caller's bundle unchanged when the content info entry is
                    // added.
                    resultBundle = Bundle(extras)
                }

                val key = "androidx.core.view.extra.INPUT_CONTENT_INFO"

                // The content info travels with the extras under this key, in addition to the URI
                // in the clip.
                resultBundle.putParcelable(key, inputContentInfoBundle)
                extras = resultBundle
            }
        }
        val contentInfoCompat = (inputContentInfo.impl as InputContentInfoImpl)
        // The clip always holds exactly one item: the content URI, with the wrapper's description.
        val clip = ClipData(
            contentInfoCompat.description,
            ClipData.Item(contentInfoCompat.getContentUri())
        )

        val builder: ContentInfoBuilder
        // On API 31 and later the wrapper class serves as the builder; earlier versions use
        // `ContentInfoBuilderImpl`. Both get the same clip and source value.
        if (Build.VERSION.SDK_INT >= 31) {
            builder = InputContentWrapper(clip, 2)
        } else {
            builder = ContentInfoBuilderImpl().apply {
                clipData = clip
                source = 2
            }
        }

        builder.setLinkUri(contentInfoCompat.getLinkUri())
        builder.setExtras(extras)
        val result = ViewContentHelper.performReceiveContent(view, builder.build())
        return result == null
    }

    override fun handle(provider: Provider<Any?>) {
        // Kind 28 passes the provider to the native-component proxy; every other kind passes it to
        // the remote-config helper with `target` as the listener.
        when (kind) {
            28 -> {
                CrashlyticsNativeComponentDeferredProxy.b(target as CrashlyticsNativeComponentDeferredProxy, provider)
            }

            else -> {
                RemoteConfigDeferredProxy.a(target as CrashlyticsRemoteConfigListener, provider)
            }
        }
    }

    override fun onFailure(exception: Exception) {
        // This method ignores `kind` and always needs a `DefaultTokenRefresher` as `target`.
        DefaultTokenRefresher.a(target as DefaultTokenRefresher, exception)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onSuccess(result: Any?) {
        // Kinds 9 to 13, 15 and 17 call `target` as a one-argument function, and kinds 18 to 21 go
        // to the named controller helpers. Every other kind, including 14 and 16, falls through to
        // the digital-credential controller.
        when (kind) {
            9 -> (target as (Any?) -> Unit).invoke(result)
            10 -> (target as (Any?) -> Unit).invoke(result)
            11 -> (target as (Any?) -> Unit).invoke(result)
            12 -> (target as (Any?) -> Unit).invoke(result)
            13 -> (target as (Any?) -> Unit).invoke(result)
            15 -> (target as (Any?) -> Unit).invoke(result)
            17 -> (target as (Any?) -> Unit).invoke(result)
            18 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(
                target as androidx.credentials.playservices.d_2,
                result
            )
            19 -> CredentialProviderBeginSignInController.`$r8$lambda$rKFuAgjwxDGa2qW9qjtGgxWEPEE`(
                target as androidx.credentials.playservices.controllers.identityauth.beginsignin.a_2,
                result
            )
            20 -> CredentialProviderGetSignInIntentController.`$r8$lambda$atnaNB8sJHcW55eNKpGyQV_aUBE`(
                target as androidx.credentials.playservices.controllers.identityauth.getsigninintent.d_2,
                result
            )
            21 -> GetCredentialController.`$r8$lambda$VpJuJ2CUiiSK4UYrH3k6NDY1DmI`(
                target as androidx.credentials.playservices.controllers.identitycredentials.getcredential.a_2,
                result
            )
            else -> CredentialProviderGetDigitalCredentialController.`$r8$lambda$nSVfv0HxhuRGFIDYxCIM1v0SQMk`(
                target as androidx.credentials.playservices.controllers.identitycredentials.getdigitalcredential.a_2,
                result
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun then(result: Any?): Task<Any?> {
        // Kind 25 expects a `String` result; every other kind expects an `AppCheckToken`. The
        // helper's task becomes the continuation's result.
        return when (kind) {
            25 -> DebugAppCheckProvider.a(target as DebugAppCheckProvider, result as String) as Task<Any?>
            else -> DefaultFirebaseAppCheck.c(target as DefaultFirebaseAppCheck, result as AppCheckToken) as Task<Any?>
        }
    }

    override fun run(scope: IScope) {
        // Fills the Sentry scope with details of the purchase in `target`.
        val purchase = target as Purchase
        scope.setContexts("Order", purchase)
        // A purchase with no order ID throws `NullPointerException` here, after the Order context
        // has already been set.
        val orderId = purchase.orderId!!
        scope.setExtra("Order ID", orderId)
        // Only the first product in the list is recorded.
        scope.setExtra("Order SKU", ListUtils.firstElement(purchase.products))
        scope.setExtra("Order TOKEN", purchase.purchaseToken)
    }
}
