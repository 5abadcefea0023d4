/*
 * Runs one browser tab's WebView. It answers HTTP auth challenges, removes a dead renderer, and
 * serves some requests from bundled sounds or the cache directory. It also sends off-site links to
 * other apps, and after each page load it updates toolbar state, history, the tab title and login
 * or 2FA checks. onPageStarted, onPageFinished and shouldOverrideUrlLoading share the
 * pendingDiscordUrl and pendingDiscordLogin flags, so a Discord login seen at page start is
 * finished or dropped by the later callbacks. Tab state lives in the TabController passed in
 * (mBrowserTab), whose viewModel, tabData, progressState and lifecycleScope the page callbacks
 * update. cacheRemoteFile names downloads by the same MD5 hex of the URL that
 * shouldInterceptRequest looks up for cached images.
 */
package app.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.MimeTypeMap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lanvaria.tornv2301860.utils.AdminUtils
import app.browser3.BrowserTabs
import app.browser3.ToastUtils
import app.callbacks.DispatchCallback
import app.core.SendbirdConnector
import app.core.SessionController
import app.core.TornUrls
import app.history.HistoryFilter
import app.logging.AppLogger
import net.jalvovia.client.HttpSender
import app.state.RefreshState
import app.toolbar.ToolbarButton
import app.widget.update.WidgetJobScheduler
import com.lanvaria.tornv2301860.database.Db
import com.lanvaria.tornv2301860.database.entity.BrowserHistory
import com.lanvaria.tornv2301860.db.shared.repository.ServerRepository
import com.lanvaria.tornv2301860.db.shared.repository.UserRepository
import com.lanvaria.tornv2301860.ui.GeneralActivity
import io.sentry.Sentry
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URISyntaxException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/** A custom WebViewClient to provide custom behaviour on a per-tab basis.
 */
class TornWebViewClient(
        private val context: Context,
        private val webView: WebView,
        val mBrowserTab: TabController,
        private val isRefreshing: RefreshState
) : WebViewClient() {


    /**
     * Stateless helpers shared by every client instance; none of them touch the tab or the
     * WebView.
     */
    companion object {
        /**
         * Passed as the flags argument to resolveActivity, so no extra match flags are requested.
         */
        private const val DEFAULT_FLAG = 0

        /**
         * While the fragment is attached it starts the activity itself. Otherwise the application
         * context is used, and that needs FLAG_ACTIVITY_NEW_TASK because it is not an activity
         * context. Only ActivityNotFoundException is swallowed; any other exception reaches the
         * caller.
         */
        private fun startActivitySafely(
                activity: Fragment,
                intent: Intent,
                context: Context
        ) {
            try {
                if (activity.isAdded) {
                    activity.startActivity(intent)
                } else {
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } catch (_: ActivityNotFoundException) {
                // no app to handle this intent — silently ignore
            }
        }

        /**
         * Turns the 16 digest bytes into 32 lowercase hex characters, two per byte even for
         * negative bytes. If the digest cannot be created it falls back to the decimal
         * String.hashCode, which can be negative, for example "-1234".
         */
        private fun md5Hex(input: String): String = try {
            MessageDigest.getInstance("MD5").digest(input.toByteArray())
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { input.hashCode().toString() }

        /**
         * Canonical paths resolve ".." and symlinks before the prefix test. The appended separator
         * keeps "/cache2/x" from matching base "/cache", and it makes the base directory itself
         * count as outside.
         */
        private fun isInsideDir(base: File, file: File): Boolean {
            val basePath = base.canonicalFile.path
            val filePath = file.canonicalFile.path
            return filePath.startsWith(basePath + File.separator)
        }

        /**
         * Matches only lowercase extensions, so callers lowercase first; null gives false.
         */
        private fun isImageExtension(ext: String?): Boolean = when(ext) {
            "bmp", "gif", "jpg", "png", "svg", "jpeg", "webp" -> true; else -> false
        }

        private fun mimeTypeForExtension(ext: String?): String = when(ext) {
            "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"; "gif" -> "image/gif"
            "svg" -> "image/svg+xml"; "webp" -> "image/webp"; "bmp" -> "image/bmp"; else -> "image/*"
        }
    }





    /**
     * One shared BrowserTabs instance, taken from the application context so it does not hold this
     * tab's context.
     */
    private val mUrlHelper: BrowserTabs = BrowserTabs.getInstance(context.applicationContext)
    private var pendingDiscordUrl: String? = null // Discord login URL seen in onPageStarted
    /**
     * Set when a Discord URL with code= starts loading. The next shouldOverrideUrlLoading consumes
     * it, and onPageFinished clears it.
     */
    private var pendingDiscordLogin = false

    /**
     * Downloads [url] into [targetDir] unless a non-empty copy is cached already.
     */
    private suspend fun cacheRemoteFile(
        url: String,
        targetDir: File,
        maxBytes: Long,
        minBytes: Long,
        logTag: String,
        outputName: String? = null,
    ) {
        // With no outputName the file is named by md5Hex(url), so the same URL always maps to the
        // same file in targetDir.
        val outFile = File(targetDir, outputName ?: md5Hex(url))

        // Fast path: return early if the file is already cached.
        if (outFile.exists() && outFile.length() > 0) return

        // The global mutex guards only the lookup in the fileLocks map. The per-URL mutex it
        // returns serialises downloads of one URL, while different URLs download in parallel.
        val lock = mutex.withLock { fileLocks.getOrPut(url) { Mutex() } }
        lock.withLock {
            try {
                // Double-check after acquiring the per-URL lock.
                if (outFile.exists() && outFile.length() > 0) return

                // Each download sends this fixed User-Agent header.
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", "com.lanvaria.tornv2301860 v2.3.29")
                    .build()
                // execute() blocks the calling thread. Nothing here switches dispatcher, so the
                // blocking happens on whatever dispatcher the caller uses.
                val response = httpClient.newCall(request).execute()
                if (!response.isSuccessful) {
                    AppLogger.warn()
                    return
                }
                // A response without a body writes nothing and leaves no file.
                val resp = response.body ?: return

                resp.byteStream().use { source ->
                    FileOutputStream(outFile).use { fos ->
                        var total = 0L
                        // Copies in 8 KiB chunks and keeps a running byte total to check against
                        // maxBytes.
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val read = source.read(buffer)
                            if (read == -1) {
                                // The size floor is checked only at end of stream, on the written
                                // file's length. For example, with minBytes 1024 a 500-byte
                                // download is deleted so the fast path never serves it.
                                if (outFile.length() < minBytes) {
                                    AppLogger.warn()
                                    outFile.delete()
                                    return
                                }
                                AppLogger.debug()
                                break
                            }
                            total += read.toLong()
                            // The ceiling is checked before each chunk is written. For example,
                            // with maxBytes 100000, a chunk that brings the total to 100352 stops
                            // the copy and deletes the partial file.
                            if (total > maxBytes) {
                                AppLogger.warn()
                                outFile.delete()
                                return
                            }
                            fos.write(buffer, 0, read)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, such as a timeout or I/O error, deletes the partial file so a later
                // call downloads again instead of finding a non-empty fragment.
                AppLogger.error()
                outFile.delete()
            } finally {
                // Runs on every exit, early returns included, so the map holds only URLs being
                // downloaded at that moment.
                mutex.withLock { fileLocks.remove(url) }
            }
        }
    }

    // Track ongoing file downloads with mutex
    private val fileLocks = mutableMapOf<String, Mutex>()
    /**
     * Guards fileLocks, which is a plain map and is not synchronised by itself.
     */
    private val mutex = Mutex()

    // Client for the cache downloads
    private val httpClient = OkHttpClient.Builder()
            .connectionPool(ConnectionPool())
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

    // Bundled sounds served in place of the remote mp3 files
    private val chirpSounds = mapOf(
            "Chirp_1.mp3" to 2131886080,
            "Chirp_2.mp3" to 2131886081,
            "Chirp_3.mp3" to 2131886082,
            "Click_1.mp3" to 2131886083,
            "Click_2.mp3" to 2131886084,
            "Data_1.mp3" to 2131886087,
            "Data_2.mp3" to 2131886088,
            "Data_3.mp3" to 2131886089,
            "Double_2.mp3" to 2131886091,
            "Electronic_1.mp3" to 2131886092,
            "Electronic_2.mp3" to 2131886093,
            "Future_1.mp3" to 2131886095,
            "Future_2.mp3" to 2131886096,
            "Plink_1.mp3" to 2131886099,
            "Plink_2.mp3" to 2131886100,
            "Soft_beep_1.mp3" to 2131886101,
            "Soft_beep_2.mp3" to 2131886102,
            "Subtle.mp3" to 2131886103,
            "Transmission_1.mp3" to 2131886104,
            "Transmission_2.mp3" to 2131886105,
            "Warble_1.mp3" to 2131886106,
            "Warble_2.mp3" to 2131886107
    )


    /**
     * Supplies stored credentials only when all of these hold: the user is an admin, the base URL
     * is not the live URL, a password is stored, the current page is https, and the challenging
     * host equals the base URL's host. Every other challenge goes to the default handling.
     */
    override fun onReceivedHttpAuthRequest(
            view: WebView?,
            handler: HttpAuthHandler?,
            host: String?,
            realm: String?
    ) {
        // Basic auth for non-production servers
        val serverAuth = ServerRepository(context.applicationContext)
        // Holds base64 text that decodes to "username:password".
        val passwordProd = serverAuth.serverPass
        if (AdminUtils.isCurrentUserAdmin(context.applicationContext)
                && TornUrls(context.applicationContext).baseUrl != TornUrls.liveUrl()
                && passwordProd.isNotEmpty() && view != null && view.url?.startsWith("https://") == true
                && host != null && host == TornUrls(context.applicationContext).baseUrl.toUri().host
        ) {
            // Saved credentials are base64 of "username:password"
            val decodedDevTest = Base64.decode(passwordProd, Base64.DEFAULT).let { String(it) }
            // Splits at the first colon. For example, "dev:pa:ss" gives user "dev" and password
            // "pa:ss", and text with no colon gives the whole string as user and an empty
            // password.
            val devUsername = decodedDevTest.substringBefore(':')
            val devPassword = decodedDevTest.substringAfter(':', "")
            handler?.proceed(
                    devUsername,
                    devPassword
            )
        } else {
            // The default WebViewClient handling cancels the request, so the page gets no
            // credentials.
            super.onReceivedHttpAuthRequest(
                    view,
                    handler,
                    host,
                    realm
            )
        }
    }

    /**
     * Called for a crash and also for a system kill. Either way the WebView can no longer be used.
     */
    override fun onRenderProcessGone(
            view: WebView?,
            detail: RenderProcessGoneDetail?
    ): Boolean {
        // Both values are null when detail is null, and the Sentry message then shows
        // "didCrash=null".
        val didCrash = detail?.didCrash()
        val rendererPriority = detail?.rendererPriorityAtExit()

        AppLogger.critical()

        // Report the error to Sentry
        Sentry.captureMessage("WebView render process gone: didCrash=$didCrash")

        // If didCrash is false, system killed it due to memory/low priority
        // The dead view can't be used again, so it leaves its parent and is destroyed.
        (view?.parent as? ViewGroup)?.removeView(view)
        // Detached before destroy() so the layout never keeps a destroyed view. Returning true
        // keeps the app process alive.
        view?.destroy()
        return true // true tells Android not to crash your app, false will crash
    }

    /**
     * Adds nothing to the default error handling.
     */
    override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
    ) {
        super.onReceivedError(
                view,
                request,
                error
        )
    }

    /**
     * Page finished loading, either a new page or one from the history.
     */
    override fun onPageFinished(
            view: WebView?,
            url: String
    ) {
        // Without a view there is no history or title to read, so nothing below runs.
        if (view == null) return

        // The network is counted as online only when there is an active network that reports both
        // INTERNET and VALIDATED. Any missing piece gives false, and an exception is only logged
        // while the method goes on.
        try {
            // 🔹 1️⃣ Check if we have internet
            val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Check if the device has an active network with internet capabilities
            val hasInternet = connectivityManager?.run {
                activeNetwork?.let { network ->
                    getNetworkCapabilities(network)?.let { capabilities ->
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    } ?: false
                } ?: false
            } ?: false
        } catch (e: Exception) {
            AppLogger.debug()
        }

        // 🔹 2️⃣ Handle refresh state
        isRefreshing.value = false
        // fwd holds canGoBack and bwd holds canGoForward; each is compared with a cached flag so
        // the toolbar is updated only when the value changes.
        val fwd = view.canGoBack()
        val bwd = view.canGoForward()

        // isFirstLoad caches the BACK button state last sent to the toolbar.
        if (mBrowserTab.isFirstLoad != fwd) {
            mBrowserTab.viewModel.updateToolbarActiveStatus(
                    ToolbarButton.BACK,
                    fwd
            )
            mBrowserTab.isFirstLoad = fwd
        }
        // isReady caches the FORWARD button state last sent to the toolbar.
        if (mBrowserTab.isReady != bwd) {
            mBrowserTab.viewModel.updateToolbarActiveStatus(
                    ToolbarButton.FORWARD,
                    bwd
            )
            mBrowserTab.isReady = bwd
        }

        // 🔹 3️⃣ Handle Discord fallback redirect
        if (url.contains("torn.com/discord") && mBrowserTab.viewModel.getTabCount().value > 1) {
            // With more than one tab open, a finished Discord page closes the selected tab and
            // clears both flags. The return skips every later step, including history and the
            // session checks.
            pendingDiscordUrl = null
            pendingDiscordLogin = false
            mBrowserTab.viewModel.removeSelectedTab()
            return
        }
        // With a single tab and a code in the URL, the flag stays set so the next navigation is
        // swallowed. Returning here also skips the later steps.
        if (url.contains("torn.com/discord") && url.contains("code=")) {
            pendingDiscordLogin = true
            return
        }
        // pendingDiscordUrl comes from onPageStarted; the first finished page off the Discord path
        // reloads that URL.
        val discordUrl = pendingDiscordUrl
        if (discordUrl != null && !url.contains("torn.com/discord")) {
            pendingDiscordUrl = null
            pendingDiscordLogin = false
            AppLogger.debug()
            // Drops the query, so for example ".../discord?code=abc&state=x" becomes
            // ".../discord".
            val nativeUrl = discordUrl.substringBefore("?")
            view.loadUrl(nativeUrl)
            return
        }

        // 🔹 4️⃣ Handle 2FA post-auth redirects
        val currentUrl = view.url
        // On auth and 2FA pages the login check is skipped; it runs again on a later page.
        if (currentUrl?.contains("sid=Auth") == true) {
            // Auth flow in progress — skip session start here
        } else if (currentUrl?.contains("authenticate.php?authorized") == true) {
            // 2FA in progress, skip API calls here. Will be run again once 2FA is complete
        } else if (currentUrl?.contains("index.php?action=failedTwoFactorAuthentication") == true) {
            // 2FA in progress, skip API calls here. Will be run again once 2FA is complete
        } else {
            // Starts at "1", so if reading the cookie throws, the login check below is skipped.
            var loginSessionCookie: String? = "1" // Assume logged in
            try {
                // getCookie returns null when the URL has no cookies; split then throws, the catch
                // handles it, and the value stays "1".
                val cookies = CookieManager.getInstance().getCookie(mBrowserTab.url).split(";")
                val loginCookie = cookies.firstOrNull { it.contains("isLoggedIn") }
                // For " isLoggedIn=0" this gives "0". When no such cookie exists the result is
                // null, and the check below runs.
                loginSessionCookie = loginCookie?.split("=")?.get(1)
            } catch (e: Exception) {
                // ignore, assume logged in
            }
            // A null value or any number other than 1 triggers the page check.
            if (loginSessionCookie?.toInt() != 1) {
                AppLogger.debug()
                val callback = BillingManager(this,view)
                // The script returns false when the page has an element with id frmLogin and true
                // otherwise; the result goes to BillingManager as the callback. It runs on the
                // webView field, not on the view argument.
                webView.evaluateJavascript("javascript:(function() { if (document.getElementById('frmLogin')) {   return false;} else {   return true;}})()", callback
                )
            }
        }

        // Completes the progress that onPageStarted set to 10.
        mBrowserTab.progressState.value = 100

        // 🔹 5️⃣ Update tab url
        if (url.contains("torn.com") && !url.contains("sid=Auth")) {
            try {
                // When BrowserTabs.extractHost returns the bare site host, only the path from
                // mUrlHelper is stored; other hosts keep the full URL. A malformed URL is reported
                // to Sentry and the tab URL stays unchanged.
                val refinedUrl = if (BrowserTabs.extractHost(url) == "torn.com") mUrlHelper.extractPath(url) else url
                mBrowserTab.tabData.setUrl(refinedUrl)
            } catch (e: URISyntaxException) {
                Sentry.captureException(e)
            }
        }

        // 🔹 6️⃣ Pass the application data to local storage
        val refreshScript =
                "javascript:(function() { localStorage.setItem('applicationData', '${ToastUtils.getApplicationData()}'); localStorage.setItem('applicationDataTitle', '');})()"
        // Goes through mBrowserTab.webView, so nothing runs when that reference is null.
        mBrowserTab.webView?.loadUrl(refreshScript)

        // 🔹 7️⃣ Save browser history
        val pageTitle = view.title
        // Records the page only when the URL matches no HistoryFilter entry, the page has a title
        // that is not "about:blank" and has no "http" in it, and the URL is not an
        // authenticate.php page.
        if (HistoryFilter.EXCLUDED_URLS.none { url.contains(it) } && pageTitle != null && "about:blank" != pageTitle && !pageTitle.contains("http") && !url.contains(
                        "authenticate.php"
                )
        ) {
            // Stored in whole seconds.
            val createdAt = System.currentTimeMillis() / 1000
            // Strips site branding. For example, "Home | TORN" becomes "Home" and "TORN City"
            // becomes "City".
            val title = pageTitle.replace(" | TORN", "").replace("TORN ", "")
            val history = BrowserHistory(createdAt,
                title,
                url
            )

            // The database work runs on IO inside the tab's lifecycle scope, so it stops with the
            // tab's lifecycle.
            mBrowserTab.lifecycleScope.launch(Dispatchers.IO) {
                val dao = Db.getInstance().BrowserHistoryEntityDao()
                // Works as an upsert keyed by URL: an existing row gets only the new title and
                // keeps its original createdAt.
                val dbHistory: BrowserHistory? = dao.findByUrl(history.url)

                if (dbHistory != null) {
                    AppLogger.debug()
                    dbHistory.title = history.title
                    dao.update(dbHistory)
                } else {
                    AppLogger.debug()
                    dao.insert(history)
                }
            }
            // The tab name uses the same stripping as the history title, shortened by
            // BrowserTabs.truncateTitle.
            mBrowserTab.tabData.name = BrowserTabs.truncateTitle(pageTitle.replace(" | TORN", "").replace("TORN ", ""))
            mBrowserTab.viewModel.updateTab(mBrowserTab.tabData)
        }

        System.currentTimeMillis()
        AppLogger.debug()

        // 🔹 8️⃣ Background work after the page load
        mBrowserTab.lifecycleScope.launch(Dispatchers.IO) {
            // view.title is read on the Main dispatcher because WebView methods must be called on
            // the UI thread.
            withContext(Dispatchers.Main) { view.title }
            AppLogger.debug()
        }

        mBrowserTab.lifecycleScope.launch(Dispatchers.IO) {
            AppLogger.debug()
        }

        // 🔹 🔹 9️⃣ Chat Notes CSS JS: chat UI styling
        view.loadUrl("javascript:(function() {var style = document.createElement('style');style.type = 'text/css';style.innerHTML = 'div[class*=chat-notes_] { max-height: 80vh; }';document.head.appendChild(style);})()")


        // 🔹 🔹 10️⃣ Run the JavaScript queued by the activity
        if (url.contains("torn.com") && !url.contains("sid=Auth")) {
            // The queued script is cleared before it runs, so it runs on one finished page and not
            // on later ones.
            val activity = mBrowserTab.activity as? GeneralActivity
            activity?.pendingJavascript?.let { js ->
                activity.pendingJavascript = null
                view.evaluateJavascript(js, null)
            }
        }

        // Reached on every finished page that did not return early above, including non-site
        // pages.
        val sessionController = SessionController(context)
        val userAgentString   = view.getSettings().getUserAgentString()
        val userRepository    = UserRepository(context)
        AppLogger.debug()
        // Until 2FA is marked passed, each page finish posts a check2fa request instead of
        // starting session work.
        if (!userRepository.is2faPassed) {
            AppLogger.debug()
            val cookie = CookieManager.getInstance().getCookie(TornUrls(context).baseUrl)
            // Sends only the cookie names. For example, "a=1; b=2" gives ["a", "b"], and no
            // cookies gives ["base"].
            val tokens: List<String> = if (!cookie.isNullOrEmpty()) {
                cookie.split(";").asSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .map { it.substringBefore("=") }
                    .toList()
                    .ifEmpty { listOf("base") }
            } else {
                listOf("base")
            }
            AppLogger.debug()
            // The names are posted as indexed fields tokens[0], tokens[1], and so on;
            // DispatchCallback handles the response.
            HttpSender(context).post(
                    TornUrls(context).getMobilePageUrl(),
                FormBody.Builder()
                        .add("step", "check2fa")
                        .add("api_token", UserRepository(context).apiToken)
                        .add("userAgent", userAgentString).apply {
                            tokens.forEachIndexed { i, token -> this.add("tokens[$i]", token) }
                        }
                        .build(),
                DispatchCallback(10, sessionController, userRepository)
            )
        } else {
             AppLogger.debug()
            // After 2FA, every page finish runs the background session work, connects
            // SendbirdConnector and schedules the widget job again.
            sessionController.runInBackground()
            SendbirdConnector(context).connect()
             WidgetJobScheduler.scheduleJob( context )
        }
    }

    /**
     * Runs before onPageFinished for the same load and prepares the state that onPageFinished
     * reads.
     */
    override fun onPageStarted(
            view: WebView,
            url: String,
            favicon: Bitmap?
    ) {
        System.currentTimeMillis()
        // onPageFinished reads this URL to look up the login cookie.
        mBrowserTab.url = url

        // Progress starts at 10 and onPageFinished sets it to 100.
        this.mBrowserTab.progressState.value = 10

        // Check for Discord URL and code parameter
        if (url.contains("torn.com/discord") && url.contains("code=")) {
            // Remembered so onPageFinished can reload it without its query, and so the next
            // navigation is swallowed.
            pendingDiscordUrl = url
            pendingDiscordLogin = true
        }

        AppLogger.debug()
        "onPageStarted: $url"
    }

    /**
     * Runs off the UI thread. Returning null lets the WebView fetch from the network; a response
     * object short-circuits the fetch.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        if (url?.contains("/favicon/torn") == true || url?.contains("favicon.ico") == true) {
            // Favicon requests get a PNG response with no data stream, so no fetch is made.
            return WebResourceResponse("image/png", "UTF-8", null)
        }
        val context = context
        url?.let {
            if (it.contains(".mp3")) {
                // Looks up the sound by the last path segment; request is non-null here because
                // url was read from it. An mp3 that is not in chirpSounds goes to the network.
                val sound = chirpSounds[request!!.url.lastPathSegment ?: ""]
                if (sound != null) {
                    // Opens the bundled raw resource whose id the map gives for this file name.
                    val stream = context.resources.openRawResource(sound)
                    return WebResourceResponse("audio/mpeg", "UTF-8", BufferedInputStream(stream))
                }
                return super.shouldInterceptRequest(view, request)
            } else if (it.contains("/images/")) {
                try {
                    // Lowercased so isImageExtension and mimeTypeForExtension match; an image URL
                    // without a known extension goes to the network.
                    val extension = MimeTypeMap.getFileExtensionFromUrl(it)?.lowercase()
                    if (isImageExtension(extension)) {
                        // Uses the same md5Hex naming as cacheRemoteFile and only reads the cache;
                        // on a miss the request falls through to the network.
                        val cacheFileName = md5Hex(it)
                        val imageDir = File(context.cacheDir, "image_cache")
                        val imageFile = File(imageDir, cacheFileName)

                        val lastPathSegment = it.toUri().lastPathSegment
                        AppLogger.debug()
                        if (imageFile.exists() && imageFile.length() > 0) {
                            // Serve the cached image
                            val mimeType = mimeTypeForExtension(extension)
                            val inputStream = FileInputStream(imageFile)
                            // Images are served with a null encoding because they are binary.
                            return WebResourceResponse(mimeType, null, inputStream)
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.error()
                    Sentry.captureException(e)
                }
            } else if (it.contains("/builds/")) {
                try {
                    val extension = MimeTypeMap.getFileExtensionFromUrl(it)
                    // Looks for a file named by the URL's last segment directly in cacheDir.
                    val imageFile = File(context.cacheDir, it.toUri().lastPathSegment ?:"")
                    // isInsideDir rejects a segment that resolves outside cacheDir or to cacheDir
                    // itself, for example "..".
                    if (isInsideDir(context.cacheDir, imageFile) && imageFile.exists() && imageFile.length() > 0) {
                        // Only js gets text/javascript; every other extension is served as
                        // text/css.
                        val mimeType = if(extension == "js") "text/javascript" else "text/css"
                        AppLogger.debug()
                        return WebResourceResponse(mimeType,"UTF-8", FileInputStream(imageFile))
                    }
                } catch (e: Exception) {
                    AppLogger.error()
                }
            }
        }
        // Anything not matched above loads from the network.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Package allow-list: intent: links and unknown schemes open an app only when it belongs to
     * one of these packages.
     */
    private val externalAppPackages = setOf("com.google.android.youtube",
        "com.google.android.apps.youtube.music", "com.twitter.android",
        "com.instagram.android", "com.facebook.katana", "com.discord",
        "com.spotify.music", "com.reddit.frontpage")

    /**
     * Returning true cancels the WebView's own load; returning false lets the WebView load the
     * URL.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val uri = url.toUri()
        val scheme = uri.scheme?.lowercase()

        // A Discord login is in progress: swallow the navigation
        if (pendingDiscordLogin ) {
            // After a Discord code is seen, the next navigation is dropped whatever its URL, and
            // both flags are reset.
            pendingDiscordLogin = false
            pendingDiscordUrl = null
            return true
        }

        when {
            // A Discord authorisation link that redirects back to the site opens in a new tab when
            // the current page is a site page; otherwise it falls through and the WebView loads it
            // here.
            uri.host?.endsWith("discord.com") == true && url.contains("redirect_uri") && url.contains("torn.com") -> {
                if (ToastUtils.isTornUrl(view.url ?: "")) {
                    mBrowserTab.viewModel.addNewTab(url)
                    return true
                }
            }
            !ToastUtils.isTornUrl(url) -> {
                // Scheme-based handling of external URLs
                when (scheme) {
                    "http", "https" -> {
                        // Off-site web links open in an external handler, never in this tab.
                        val viewIntent = Intent(Intent.ACTION_VIEW, uri)
                        startActivitySafely(this.mBrowserTab,viewIntent, context.applicationContext)
                        return true
                    }

                    "intent" -> {
                        try {
                            // Parses intent: URLs. A parse error is reported to Sentry, and the
                            // navigation is still cancelled.
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            val targetPackage = intent.`package`
                            val pm = context.packageManager
                            // The target app opens only if its package is allow-listed and an
                            // activity resolves for the intent.
                            if (targetPackage != null &&
                                targetPackage in externalAppPackages &&
                                intent.resolveActivity(pm) != null) {
                                startActivitySafely(this.mBrowserTab,intent, context.applicationContext)
                                return true
                            }
                            val fallback = intent.getStringExtra("browser_fallback_url")
                            // A fallback URL is loaded in this tab only when it is https.
                            if (!fallback.isNullOrBlank() && fallback.startsWith("https://")) {
                                view.loadUrl(fallback)
                                return true
                            }
                            if (targetPackage != null && targetPackage in externalAppPackages) {
                                val playStore = Intent(Intent.ACTION_VIEW, "market://details?id=$targetPackage".toUri())
                                startActivitySafely(this.mBrowserTab,playStore, context.applicationContext)
                                return true
                            }
                            // Any other intent: URL is dropped without opening anything.
                            return true
                        } catch (e: Exception) {
                            Sentry.captureException(e)
                            return true
                        }
                    }

                    "mailto", "tel", "sms", "smsto", "mms", "mmsto", "geo", "market" -> {
                        // These schemes go straight to whatever app handles them, with no
                        // allow-list check.
                        val viewIntent = Intent(Intent.ACTION_VIEW, uri)
                        startActivitySafely(this.mBrowserTab,viewIntent, context.applicationContext)
                        return true
                    }

                    else -> {
                        // Unknown schemes only open in the known external apps
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // Resolves the default handler first; the link opens only when that
                        // handler's package is allow-listed, and the navigation is cancelled
                        // either way.
                        val resolved = context.packageManager.resolveActivity(intent, DEFAULT_FLAG)
                        val pkg = resolved?.activityInfo?.packageName
                        if (pkg != null && pkg in externalAppPackages) {
                            startActivitySafely(this.mBrowserTab,intent, context.applicationContext)
                        }
                        return true
                    }
                }
            }
            else -> {
                // Torn URLs that open native screens
                try {
                    when {
                        // The donation products page opens the donator bottom sheet instead of
                        // loading; other site URLs load in the WebView.
                        url.contains("donator/googleplay/products") -> {
                            mBrowserTab.viewModel.showDonatorBottomSheetFragment()
                            return true
                        }
                    }
                } catch (e: Exception) {
                    Sentry.captureException(e)
                }
            }
        }
        // Reached for site URLs that no branch above handled, and the WebView then loads them
        // itself.
        return false
    }
}
