package app.browser

import android.net.Uri
import android.webkit.WebView
import io.sentry.Sentry
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Coordinates caching of images, scripts, and stylesheets discovered in the current page.
 * Delegates asset extraction to [UrlScanner] and file I/O to [TornWebViewClient.cacheRemoteFile].
 */
internal class AssetDownloader(
    private val owner: TornWebViewClient,
    private val webView: WebView,
) {
    suspend fun run() {
        try {
            // The directory is created up front so cached images have a target directory.
            val imageCacheDir = File(owner.context.cacheDir, "image_cache").apply { if (!exists()) mkdirs() }
            // Discover URLs via JavaScript
            val imageUrls = Ref.ObjectRef<List<String>>()
            // Both lists start empty, so a callback that never fires or fails to parse leaves
            // nothing to download.
            imageUrls.element = emptyList()
            val scriptLinkUrls = Ref.ObjectRef<List<String>>()
            scriptLinkUrls.element = emptyList()
            // Only the scan runs on Main, and the downloads below stay on the caller's dispatcher.
            withContext(Dispatchers.Main) {
                UrlScanner(webView, imageUrls, scriptLinkUrls).run()
            }
            // Allow callbacks to populate
            delay(500L)

            // Download images (10 MB cache limit, 100 per-file limit)
            imageUrls.element.forEach { url ->
                owner.cacheRemoteFile(url, imageCacheDir, 10485760L, 100L, "image", null)
            }

            // Download scripts/styles (5 MB cache limit, 50 per-file limit)
            scriptLinkUrls.element.forEach { url ->
                val targetDir = owner.context.cacheDir
                // URLs without a path segment are skipped, and files with the same last segment
                // from different paths map to one file name.
                val fileNameToSave = Uri.parse(url).lastPathSegment ?: return@forEach
                val localFile = File(targetDir, fileNameToSave)
                owner.cacheRemoteFile(url, targetDir, 5242880L, 50L, "build", fileNameToSave)
            }
        } catch (e: Exception) {
            // Any failure stops the remaining downloads and is logged and reported without being
            // rethrown.
            Logger.e("Failed to cache page assets", e)
            Sentry.captureException(e)
        }
    }
}
