/*
 * Serves some WebView requests from bundled sound resources or an on-disk cache instead of the
 * network, feeds page events back into the owning BrowserTabFragment, and routes links and HTTP
 * auth challenges. shouldInterceptRequest runs for each resource and picks one of these: an empty
 * favicon reply, a raw sound resource, an MD5-keyed cached image or build file, or the default
 * network load. onPageStarted and onPageFinished bracket each navigation. The first records the
 * start time and sets progress to 10. The second sets progress to 100, checks login, updates the
 * tab and history, injects scripts and trims the cache. Fragment state such as tabData,
 * _webViewProgress and viewModel is shared and changed from these callbacks.
 */
package com.lanvaria.tornv2301860.fragments

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import app.core.TornUrls
import com.lanvaria.tornv2301860.R
import com.lanvaria.tornv2301860.database.entity.BrowserHistory
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.services.ServerService
import com.lanvaria.tornv2301860.services.UserService
import com.lanvaria.tornv2301860.utils.AdminUtils
import com.lanvaria.tornv2301860.utils.BrowserUtils
import com.lanvaria.tornv2301860.utils.ChCrypto
import com.lanvaria.tornv2301860.utils.FilesUtil
import com.lanvaria.tornv2301860.utils.NetworkUtil
import com.lanvaria.tornv2301860.utils.Utils
import io.sentry.Sentry
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URISyntaxException
import java.net.URL
import java.net.URLConnection
import java.security.MessageDigest
import kotlinx.coroutines.launch

/**
 * webView is also used directly by onPageFinished for evaluateJavascript and clearCache, and
 * isRefreshing is the refresh flag that every finished page sets back to false.
 */
class TornViewClient(
    private var context: Context,
    var webView: WebView,
    var browserTabFragment: BrowserTabFragment,
    private var isRefreshing: MutableState<Boolean>
) : WebViewClient() {
    private val TAG = "TornViewClient"
    /**
     * Built from the application context and used for the forbidden-URL check and URI rewriting in
     * onPageFinished.
     */
    private val browserUtils: BrowserUtils = BrowserUtils.getInstance(context.applicationContext)

    /**
     * Keys must match the URL's last path segment exactly, including case. For example
     * ".../Chirp_1.mp3" resolves to R.raw.chirp1, while "chirp_1.mp3" misses and is loaded from
     * the network.
     */
    private val audioMap = mapOf(
        "Chirp_1.mp3" to R.raw.chirp1,
        "Chirp_2.mp3" to R.raw.chirp2,
        "Chirp_3.mp3" to R.raw.chirp3,
        "Click_1.mp3" to R.raw.click1,
        "Click_2.mp3" to R.raw.click2,
        "Data_1.mp3" to R.raw.data1,
        "Data_2.mp3" to R.raw.data2,
        "Data_3.mp3" to R.raw.data3,
        "Double_2.mp3" to R.raw.double2,
        "Electronic_1.mp3" to R.raw.electronic1,
        "Electronic_2.mp3" to R.raw.electronic2,
        "Future_1.mp3" to R.raw.future1,
        "Future_2.mp3" to R.raw.future2,
        "Plink_1.mp3" to R.raw.plink1,
        "Plink_2.mp3" to R.raw.plink2,
        "Soft_beep_1.mp3" to R.raw.softbeep1,
        "Soft_beep_2.mp3" to R.raw.softbeep2,
        "Subtle.mp3" to R.raw.subtle,
        "Transmission_1.mp3" to R.raw.transmission1,
        "Transmission_2.mp3" to R.raw.transmission2,
        "Warble_1.mp3" to R.raw.warble1,
        "Warble_2.mp3" to R.raw.warble2
    )

    /**
     * Only logs the event; the return value comes from the default implementation, so its handling
     * of the lost renderer is unchanged.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.d(TAG, "onRenderProcessGone: ")
        return super.onRenderProcessGone(view, detail)
    }

    /**
     * The WebView calls this off the UI thread, so the blocking downloads below do not freeze the
     * page. Returning null, which super does, lets the WebView fetch normally. Branches are tested
     * in order, so a URL containing both ".mp3" and "/images/" takes the audio branch.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // A null request yields the string "null", which matches no branch and falls through to
        // the default load.
        val url = request?.url.toString()
        // ignore the favicon.ico requests
        if (url.contains("/favicon/torn") || url.contains("favicon.ico")) {
            // A null data stream gives the page an empty reply, so favicon URLs never reach the
            // network.
            return WebResourceResponse("image/png", "UTF-8", null)
        } else if (url.contains(".mp3")) {
            val lastSegment = request?.url?.lastPathSegment ?: ""
            val resourceId = audioMap[lastSegment]
            return if (resourceId != null) {
                val inputStream = context.resources.openRawResource(resourceId)
                WebResourceResponse("audio/mpeg", "UTF-8", BufferedInputStream(inputStream))
            } else {
                super.shouldInterceptRequest(view, request)
            }
        } else if (url.contains("/images/")) {
            try {
                // Lowercased so that "PNG" or "JPG" still passes isImageFormat. Paths without a
                // recognised image extension skip this branch and end at the default load.
                val extension = MimeTypeMap.getFileExtensionFromUrl(url)?.lowercase()
                val isImageFormat = isImageFormat(extension)
                
                if (isImageFormat) {
                    // Images live in their own "image_cache" subfolder, under a name derived only
                    // from the full URL.
                    val cacheKey = generateCacheKey(url)
                    val cacheDir = File(context.cacheDir, "image_cache")
                    val cachedFile = File(cacheDir, cacheKey)
                    
                    Log.d(TAG, "shouldInterceptRequest: image ${url.toUri().lastPathSegment} cached: ${cachedFile.exists()}")
                    
                    // Return cached image if available (check file existence first)
                    if (cachedFile.exists()) {
                        val mimeType = getMimeTypeFromExtension(extension)
                        return WebResourceResponse(mimeType, null, FileInputStream(cachedFile))
                    } 
                    
                    // Download and cache the image
                    val urlConnection = URL(url).openConnection()
                    // Ten seconds to connect and fifteen to read. A slow host therefore throws
                    // into the catch below and the image falls back to the normal network load.
                    urlConnection.connectTimeout = 10000
                    urlConnection.readTimeout = 15000
                    urlConnection.setRequestProperty("User-Agent", "com.lanvaria.tornv2301860 v2.2.54")
                    
                    // Save to cache
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs()
                    }
                    downloadWhole(urlConnection, cachedFile)
                    
                    Log.d(TAG, "shouldInterceptRequest: image downloaded and cached " +
                            "${cachedFile.name} size: ${cachedFile.length()/1024} KB")
                    
                    val mimeType = getMimeTypeFromExtension(extension)
                    // The page is served from the file just written, because the network stream
                    // has already been fully consumed into it.
                    return WebResourceResponse(mimeType, null, FileInputStream(cachedFile))
                }
            } catch (e: Exception) {
                // Any failure, such as a timeout or a bad URL, is reported and control drops to
                // the default load at the end.
                Log.e(TAG, "shouldInterceptRequest: Image caching error", e)
                Sentry.captureException(e)
            }
        } else if (url.contains("/builds/")) {
            val extension = MimeTypeMap.getFileExtensionFromUrl(url)
            try {
                // URL of the remote build file (JS or CSS) to cache
                val remoteUrl = url

                // Local file location
                val localFile = File(context.cacheDir, generateCacheKey(remoteUrl))
                val fileName = localFile.name
                val fileExist = localFile.exists()
                Log.d(TAG, "shouldInterceptRequest: fileName $fileName $fileExist")

                // length() is 0 for a missing file, so a first request logs 0 KB.
                val fileSizeInKB = localFile.length() / 1024
                Log.d(TAG, "shouldInterceptRequest: fileSizeInKB $fileSizeInKB")

                if (!localFile.exists()) {
                    // Download the remote file
                    val urlConnection = URL(remoteUrl).openConnection()
                    urlConnection.connectTimeout = 10000
                    urlConnection.readTimeout = 15000
                    downloadWhole(urlConnection, localFile)
                }

                // Create a WebResourceResponse with the appropriate MIME type
                val mimeType = if (extension == "js") "text/javascript" else "text/css"
                return WebResourceResponse(mimeType, "UTF-8", FileInputStream(localFile))
            } catch (e: Exception) {
                Log.d(TAG, "shouldInterceptRequest: Exceptions $e")
                Sentry.captureException(e)
            }
        }

        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Copies the connection's body into [target] through a temporary file beside it, renamed when
     * complete, so [target] only ever holds a whole file; streams are closed on every path.
     */
    private fun downloadWhole(urlConnection: URLConnection, target: File) {
        val tempFile = File.createTempFile("tmp_${target.name}", null, target.parentFile)
        try {
            urlConnection.getInputStream().use { inputStream ->
                FileOutputStream(tempFile).use { fileOutputStream ->
                    val buffer = ByteArray(1024)
                    var bytesRead: Int
                    // read returns -1 at end of stream. Each pass copies up to 1024 bytes, so a
                    // 5,000-byte image takes five reads.
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead)
                    }
                }
            }
            tempFile.renameTo(target)
        } finally {
            tempFile.delete()
        }
    }

    private fun isImageFormat(extension: String?): Boolean {
        return when (extension) {
            "jpg", "jpeg", "png", "gif", "webp", "bmp", "svg" -> true
            else -> false
        }
    }
    
    /**
     * Callers pass only extensions already accepted by isImageFormat, so "jpeg" and "jpg" both
     * give image/jpeg.
     */
    private fun getMimeTypeFromExtension(extension: String?): String {
        return when (extension) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "bmp" -> "image/bmp"
            "svg" -> "image/svg+xml"
            else -> "image/*"
        }
    }
    
    /**
     * MD5 yields 16 bytes, printed as 32 lowercase hex characters. "%02x" pads and prints bytes
     * unsigned, so 0x0a becomes "0a" and -1 becomes "ff".
     */
    private fun generateCacheKey(url: String): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            val hash = digest.digest(url.toByteArray())
            hash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // Fallback to hash code if MD5 fails
            url.hashCode().toString()
        }
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView?,
        handler: HttpAuthHandler?,
        host: String?,
        realm: String?
    ) {
        // Credentials are supplied only when all five checks pass: the user is an admin, the
        // configured server is not the live one, the API level is at least 26 (O), a handler
        // exists and the challenge comes from the configured server's host.
        if (AdminUtils.isCurrentUserAdmin(context.applicationContext)) {
            val serverUrl = ServerService(context.applicationContext).getServerUrl()
            if (serverUrl != ServerService(context).getLiveServerUrl()){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (handler != null && host.equals(serverUrl.toUri().host, ignoreCase = true)) {
                        val username = ServerService(context.applicationContext).getUKey()
                        // The stored username and the password from ServerRepository are both run
                        // through ChCrypto.aesDecrypt with the key from getSecretKey before being
                        // handed to the handler.
                        val serverUsername = ChCrypto.aesDecrypt(username, ServerService(context.applicationContext).getSecretKey())

                        val password = ServerRepository(context).serverData.serverPass
                        val serverPassword = ChCrypto.aesDecrypt(password, ServerService(context.applicationContext).getSecretKey())
                        handler.proceed(serverUsername, serverPassword)
                    }
                }
            }
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    /**
     * Set in onPageStarted and read in onPageFinished. If a finish arrives with no start, the
     * logged time is measured from 0.
     */
    private var pageLoadStartTime: Long = 0

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        pageLoadStartTime = System.currentTimeMillis()
        browserTabFragment.url = url
        // Progress goes to 10 here and to 100 in onPageFinished, with no steps in between from
        // this class.
        browserTabFragment._webViewProgress.value = 10
        Log.d(TAG, "onPageStarted: $url")
    }

    /**
     * Called for every finished navigation. Steps run in order: connectivity flag, refresh flag,
     * buttons, login check, progress, tab URL, localStorage, history, cache trimming, style
     * injection and a 2FA check.
     */
    override fun onPageFinished(view: WebView, url: String) {
        try {
            if (NetworkUtil.isConnected(context.applicationContext)) {
                browserTabFragment.noInternetError = false
            }
        } catch (e: Exception) {
            Log.d(TAG, "onPageFinished: NetworkUtil.isConnected()")
        }

        isRefreshing.value = false
        browserTabFragment.updateButtonsAvailability(view)
        if (url.contains("torn.com/discord"))
        {
            browserTabFragment.viewModel.removeSelectedTab()
        }

        // Pages in the auth, authorization or failed-two-factor flow are excluded so the login
        // redirect below cannot interrupt them.
        if (
                view.url?.contains("sid=Auth") != true &&
                view.url?.contains("authenticate.php?authorized") != true &&
                view.url?.contains("index.php?action=failedTwoFactorAuthentication") != true
        ) {
            if (!browserTabFragment.isUserLoggedIn()) {
                Log.d(TAG, "onPageFinished: isUserLoggedIn")
                // The script returns false when an element with id "frmLogin" exists. The callback
                // gets the result as the string "true" or "false", and toBoolean() reads anything
                // but "true" as false.
                webView.evaluateJavascript("javascript:(function() { if (document.getElementById('frmLogin')) { " +
                        "  return false;} else {   return true;}})()"
                ){ responseFormLogin ->
                    if (!responseFormLogin.toBoolean()) {
                        // The redirect to the login URL happens only when the current URL contains
                        // none of the entries in allowedUrlsWithoutLogin.
                        if (!ServerService.allowedUrlsWithoutLogin().any { view.url!!.contains(it) }) {
                            browserTabFragment.lifecycleScope.launch {
                                webView.loadUrl(browserTabFragment.webAuthService.getLoginUrl())
                            }
                        }
                    }
                }
            }
        }


        browserTabFragment._webViewProgress.value = 100
        // When getDomainName returns exactly the bare domain checked here, the tab keeps the URI
        // form from getUriFromUrl. Subdomains keep the raw URL, and auth URLs are never stored.
        if (url.contains(TornUrls.domain()) && !url.contains("sid=Auth")) {
            try {
                if (BrowserUtils.getDomainName(TornUrls.liveUrl()) == BrowserUtils.getDomainName(url)) {
                    browserTabFragment.tabData.url = browserUtils.getUriFromUrl(url)
                } else {
                    browserTabFragment.tabData.url = url
                }
            } catch (e: URISyntaxException) {
                Sentry.captureException(e)
            }
        }

        // The value from Utils.getInfo() is placed between single quotes inside the script.
        // applicationDataTitle is reset to an empty string on every page.
        val data = Utils.getInfo()
        browserTabFragment.loadUrl(
            "javascript:(function() { localStorage.setItem('applicationData', '" + data +
                "'); localStorage.setItem('applicationDataTitle', '');})()"
        )

        // Save the page to the browser history
        if (!browserUtils.isForbiddenUrls(url) && view.title != "about:blank" && !view.title!!.contains("http") && !url.contains("authenticate.php")) {
            val browserHistory = BrowserHistory(
                timestamp = Utils.getTimestamp(),
                title = BrowserUtils.removeTextFromTitle(view.title),
                url = url
            )
            browserTabFragment.appDatabase.browserHistoryDao()?.insert(browserHistory)

            browserTabFragment.tabData.name = BrowserUtils.fitTextForTitle(
                BrowserUtils.removeTextFromTitle(view.title)
            )

            browserTabFragment.viewModel.updateTab(browserTabFragment.tabData)
        }

        // For example, 2350 ms is logged as "2.35 s".
        val pageLoadTime = System.currentTimeMillis() - pageLoadStartTime
        Log.d(TAG, "onPageFinished this.get: Load time: " + pageLoadTime.toDouble() / 1000 + " s. " + url)
        // Total cache size in MB
        val cacheSize = context.applicationContext?.cacheDir?.walkBottomUp()?.fold(
            0L) { size, file -> size + file.length() }?.div(1024000)
        if (cacheSize != null) {
            Log.d(TAG, "this.get: CACHE size: " + cacheSize + " mb")

            // The threshold of 1000 units is about 1,024,000,000 bytes. Once reached, both the
            // WebView cache and FilesUtil.clearCacheOnly run.
            if (cacheSize >= 1000) {
                Sentry.captureMessage("WebView cache limit reached")
                webView.clearCache(true)

                val appContext = context.applicationContext
                if (appContext != null) {
                    FilesUtil.clearCacheOnly(appContext)
                }
            }
        }

        // Caps any element whose class contains "chat-notes_" at 80% of the viewport height.
        view.loadUrl(
                "javascript:(function() {var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        "style.innerHTML = 'div[class*=chat-notes_] { max-height: 80vh; }';" +
                "document.head.appendChild(style);})()"
                                )
        val userService = UserService(context)
        // Passes the WebView's current user agent string to validate2fa.
        userService.validate2fa(view.settings.userAgentString)
    }

    /**
     * Returning true cancels the WebView load. URLs that Utils.isUrlForTornBrowser rejects go to
     * the system as an ACTION_VIEW intent, and the donator-done URL opens the bottom sheet.
     * Everything else, including cases where the donator check throws, returns false and loads in
     * place.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (!Utils.isUrlForTornBrowser(url)) {
            val intent =
                Intent(Intent.ACTION_VIEW, url.toUri())
            try {
                browserTabFragment.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Sentry.captureException(e)
            }
            return true
        } else {
            try {
                if (url.contains(ServerService(context.applicationContext).getDonatorGPlayDoneUrl())) {
                    browserTabFragment.viewModel.showDonatorBottomSheetFragment()
                    return true
                }
            }catch (e: Exception) {
                Sentry.captureException(e)
            }
        }
        return false
    }

    /**
     * Only delegates, so errors get the default WebView handling.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
    }
}
