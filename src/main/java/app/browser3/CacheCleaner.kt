/*
 * Clears on-disk app data: the contents of the cache directory and the WebView IndexedDB folder,
 * then records when this happened. There are two recursive deleters. deleteRecursively empties a
 * directory but keeps the directory itself, and reports errors to Sentry. deleteDirectory removes
 * the given path as well and ignores failed deletes.
 */
package app.browser3

import android.content.Context
import android.os.Build
import auth2.StorageDirs
import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import io.sentry.Sentry
import java.io.File
import logging.AppLoggerHolder

object CacheCleaner {

    fun deleteRecursively(directory: File) {
        if (directory.isDirectory) {
            try {
                val children = directory.listFiles()
                for (child in children) {
                    if (child.isDirectory) {
                        deleteRecursively(child)
                    }
                    // Children are removed depth-first because File.delete does not remove a
                    // directory that still has entries.
                    child.delete()
                }
            } catch (exception: Exception) {
                Sentry.captureException(exception)
            }
        }
    }

    /**
     * Clear the app cache, sets the last cleared cache time in the system repository
     */
    fun clearAppCache(context: Context) {
        AppLoggerHolder.logger.info()

        context.cacheDir?.let { deleteRecursively(it) }

        // Delete the WebView's IndexedDB storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the folder path starts from the StorageDirs directory; older releases
            // derive it from the cache path by textual replacement of "cache".
            deleteDirectory(StorageDirs.getDir(context.applicationContext).path + "/app_webview/Default/IndexedDB")
        } else {
            deleteDirectory(context.cacheDir.absolutePath.replace("cache", "app_webview/Default/IndexedDB"))
        }

        // The timestamp is written whatever the deletes returned, because their results are never
        // checked.
        SystemRepository(context).appLastClearedCacheTime = System.currentTimeMillis()

    }

    fun deleteDirectory(path: String) {
        val file = File(path)

        if (file.exists()) {
            file.listFiles()?.forEach { f ->
                if (f.isDirectory) {
                    deleteDirectory(f.absolutePath)
                } else {
                    f.delete()
                }
            }
        }
        file.delete()
    }
}
