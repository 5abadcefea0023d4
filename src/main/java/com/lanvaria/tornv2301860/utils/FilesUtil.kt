/*
 * Copies bundled raw sound resources into a Notifications folder on the app's first external media
 * directory, then has the media scanner index them. The companion object holds the static helpers.
 * They parse names and ids from resource paths and uris, and format and measure file sizes. They
 * also clear the app cache, the WebView IndexedDB folder, cookies and the cachewebviewlib cache.
 * One copies a file from internal to external app storage on a background thread. Instance methods
 * use the Context given at construction, while companion methods take one as an argument where
 * they need it.
 */
package com.lanvaria.tornv2301860.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.Toast

import com.lanvaria.tornv2301860.db.shared.repository.SystemRepository
import com.lanvaria.tornv2301860.enums.TornSounds

import io.sentry.Sentry

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Objects

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst

class FilesUtil(private val context: Context) {
    private fun isFileExistInExternalMedia(file: File): Boolean = file.exists()

    fun copySoundToExternalMedia(item: TornSounds) {

        // The folder is built under externalMediaDirs[0], so only the first listed media volume is
        // used.
        val notiPath = (context.externalMediaDirs[0].toString()
                + File.separator + Environment.DIRECTORY_NOTIFICATIONS)

        File(notiPath).mkdirs()

        // For a title "Alarm" the file is named "TORN - Alarm.mp3", and getSoundName turns that
        // name back into "Alarm".
        val outFile = File(
            notiPath,
            TORN_SOUND_PREFIX + item.title + SOUND_SUFFIX
        )

        // An existing file is never overwritten, so each sound is copied once and later changes to
        // the resource do not reach it.
        if (!isFileExistInExternalMedia(outFile)) {
            try {
                val resourceName = item.resourceName

                val resId: Int = getRawResourceId(resourceName)
                // getIdentifier returns 0 when no raw resource has this name; then nothing is
                // written or scanned.
                if (resId != 0) {
                    val rawFile = context.resources.openRawResource(resId)
                    rawFile.use {
                        val fos = FileOutputStream(outFile)
                        fos.use {
                            // The whole resource goes through one buffer sized by available(), and
                            // a single read call is expected to fill it.
                            val data = ByteArray(rawFile.available())
                            rawFile.read(data)
                            fos.write(data)
                        }
                    }

                    // Scanning runs after both streams are closed, so the scanner sees the
                    // finished file.
                    scanSoundFile(outFile)
                }
            } catch (e: IOException) {
                // Only IOException is caught here, and it is reported rather than rethrown.
                Sentry.captureException(e)
            }
        }
    }

    private fun scanSoundFile(file: File) {
        MediaScannerConnection.scanFile(
            context,
            arrayOf(file.absolutePath),
            arrayOf(MIME_SOUND_TYPE)
        ) { path: String, uri: Uri? ->
            Log.i("ExternalStorage", "Scanned $path:")
            // The callback only logs; uri may be null when the scan did not add the file.
            Log.i("ExternalStorage", "-> uri=$uri")
        }
    }

    private fun getRawResourceId(name: String): Int {
        return context.resources.getIdentifier(
            name,
            "raw",
            context.packageName
        )
    }

    companion object {
        private const val TAG = "FilesUtil"

        const val SOUND_SUFFIX = ".mp3"
        private const val TORN_SOUND_PREFIX = "TORN - "
        private const val MIME_SOUND_TYPE = "audio/mp3"

        const val RAW_PATH = "res/raw/"

        const val EMPTY = ""

        // The last path segment of the uri holds the resource id
        @JvmStatic
        fun getResourceIdFromUri(uri: Uri): Int? {
            val pathSegments: Array<String> =
                uri.toString().split(File.separator).toTypedArray()

            return try {
                pathSegments[pathSegments.size - 1].toInt()
            } catch (e: Exception) {
                Sentry.captureException(e)
                null
            }
        }

        @JvmStatic
        fun getFileNameFromRawPath(path: String): String {
            // "res/raw/alarm.mp3" becomes "alarm"; replace removes every occurrence, not only a
            // leading or trailing one.
            return path.replace(RAW_PATH, "").replace(SOUND_SUFFIX, "")
        }

        @JvmStatic
        fun getSoundName(name: String): String {
            return name.replace(TORN_SOUND_PREFIX, "").replace(SOUND_SUFFIX, "")
        }

        fun clearCache(context: Context) {
            clearCacheOnly(context)
            clearCookies(context)
        }

        fun clearCacheOnly( context: Context) {
            Log.d(TAG, "clearCacheOnly$$$$$$$$: ")
            val dir = context.cacheDir
            if (dir != null) {
                clearCacheFolder(dir)
            }

            // From API 24 the IndexedDB path comes from dataDir; older versions derive it by
            // replacing "cache" in the cache path, which changes every occurrence of that word.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                deleteFolder(context.applicationContext.dataDir.path + "/app_webview/Default/IndexedDB")
            } else {
                deleteFolder(context.cacheDir.absolutePath.replace("cache", "app_webview/Default/IndexedDB"))
            }

            // The clear time is stored only after the folders have been deleted.
            SystemRepository(context).appLastClearedCacheTime = System.currentTimeMillis()

            // Clear cache for cachewebviewlib
            WebViewCacheInterceptorInst.getInstance().clearCache()
        }

        /**
         * Deletes children depth-first so each directory is empty before its own delete; the final
         * delete runs even when the path did not exist.
         */
        fun deleteFolder(path: String) {
            val dir = File(path)
            if (dir.exists()) {
                val files = dir.listFiles()
                if (files != null) {
                    for (i in files.indices) {
                        if (files[i].isDirectory) {
                            deleteFolder(files[i].absolutePath)
                        } else {
                            files[i].delete()
                        }
                    }
                }
            }
            dir.delete()
        }

        /**
         * Each step divides by 1024 with integer truncation, so 1536 gives "1 KB", while exactly
         * 1024 stays "1024 B" because the test is strict; TB is the largest unit.
         */
        fun formatSize(size: Long): String {
            val suffixes = arrayOf("B", "KB", "MB", "GB", "TB")
            var index = 0
            var sizeInLong = size
            while (sizeInLong > 1024 && index < suffixes.size - 1) {
                sizeInLong /= 1024
                index++
            }
            return sizeInLong.toString() + " " + suffixes[index]
        }


        /**
         * Sums file lengths recursively; a missing path contributes length() of 0.
         */
        fun getDirectorySize(directory: File): Long {
            var size: Long = 0
            if (directory.exists() && directory.isDirectory) {
                val files = directory.listFiles()
                if (files != null) {
                    for (file in files) {
                        size += getDirectorySize(file)
                    }
                }
            } else {
                size += directory.length()
            }
            return size
        }

        fun clearCookies(context: Context?) {
            // From API 22 cookies are removed asynchronously and then flushed; older versions go
            // through CookieSyncManager around the removal calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } else {
                val cookieSyncMngr = CookieSyncManager.createInstance(context)
                cookieSyncMngr.startSync()
                val cookieManager = CookieManager.getInstance()
                cookieManager.removeAllCookie()
                cookieManager.removeSessionCookie()
                cookieSyncMngr.stopSync()
                cookieSyncMngr.sync()
            }
        }

        private fun clearCacheFolder(dir: File?) {
            if (dir != null && dir.isDirectory) {
                try {
                    // Empties the folder but keeps dir itself; if listFiles returns null,
                    // requireNonNull throws, and the report ends the loop.
                    for (child in Objects.requireNonNull(dir.listFiles())) {
                        if (child.isDirectory) {
                            clearCacheFolder(child)
                        }
                        child.delete()
                    }
                } catch (e: Exception) {
                    Sentry.captureException(e)
                }
            }
        }

        /**
         * Returns at once; the copy runs on a new thread, and only failure is signalled to the
         * user.
         */
        fun writeToExternal(context: Context, filename: String) {
            val thread = Thread {
                try {
                    val outFile = File(context.getExternalFilesDir(null), filename)

                    // Reads filesDir/filename and writes it to the same name in the external files
                    // directory, replacing any existing file.
                    val rawFile: InputStream = FileInputStream(context.filesDir.toString() + File.separator + filename)
                    rawFile.use {
                        val fos: OutputStream = FileOutputStream(outFile)
                        fos.use {
                            val data = ByteArray(rawFile.available())
                            rawFile.read(data)
                            fos.write(data)
                        }
                    }

                } catch (e: Exception) {
                    // Toasts must be shown from the main thread
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(
                            context,
                            "File write failed: " + e.localizedMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            thread.start()
        }
    }
}
