/*
 * Keeps the app cache in check in two passes. The first deletes the oldest files in the
 * image_cache folder until it is back under its byte limit. The second measures the whole cache
 * directory and, at 1000 MB or more, clears both the WebView cache and the app cache. Failures in
 * either pass are logged and sent to Sentry, not rethrown.
 */
package app.browser

import io.sentry.Sentry
import java.io.File

internal class CacheTrimmer(
    private val owner: TornWebViewClient,
) {
    suspend fun run() {
        try {
            // Image cache LRU eviction
            val imageCacheDir = File(owner.context.cacheDir, "image_cache")
            if (imageCacheDir.exists()) {
                val files = imageCacheDir.listFiles()
                if (files != null) {
                    // Ascending modification time puts the least recently written files first, so
                    // eviction removes the oldest ones.
                    val sortedFiles = files.sortedBy { it.lastModified() }
                    var totalImageCacheSize = sortedFiles.sumOf { it.length() }
                    val imageCacheSizeMB = totalImageCacheSize / (1024 * 1024)

                    Logger.d("ImageCache size: ${imageCacheSizeMB}MB")

                    // Evict the oldest files while the image cache is above 1 GB
                    if (totalImageCacheSize > 1073741824L) {
                        Logger.d("Pruning oldest image cache files from onPageFinished...")
                        for (file in sortedFiles) {
                            // The limit is 1073741824 bytes, which is 1024³. Once the running
                            // total drops to it or below, the remaining newer files are kept.
                            if (totalImageCacheSize <= 1073741824L) break
                            val size = file.length()
                            // If a delete fails, its size stays in the total and the loop moves on
                            // to the next oldest file.
                            if (file.delete()) {
                                totalImageCacheSize -= size
                                Logger.d("Deleted cached image ${file.name} (${size / 1024}KB)")
                            }
                        }
                        Sentry.captureMessage("Image cache LRU eviction performed")
                    }
                }
            }

            // Monitor the total size of the cache directory, which also holds the WebView cache
            val webViewCacheDir = owner.context.cacheDir
            // Summing every entry under cacheDir, image_cache included, gives one figure for the
            // whole directory.
            val totalWebViewCache = webViewCacheDir.walkBottomUp().fold(0L) { acc, file -> acc + file.length() }
            val webViewCacheSizeMB = (totalWebViewCache / (1024 * 1024))
            Logger.d("WebView total cache size: ${webViewCacheSizeMB}MB")
            // Integer division rounds down, so 1048575999 bytes counts as 999 MB and triggers no
            // clearing.
            if (webViewCacheSizeMB >= 1000) {
                Sentry.captureMessage("WebView cache limit reached")
                owner.webView.clearCache(true)
                owner.context.applicationContext?.let { CacheCleanUtils.clearAppCache(it) }
            }
        } catch (e: Exception) {
            Logger.e("Failed to trim cache", e)
            Sentry.captureException(e)
        }
    }
}
