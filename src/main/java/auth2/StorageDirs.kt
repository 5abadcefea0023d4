package auth2

import android.content.Context
import androidx.core.content.ContextCompat
import java.io.File

/**
 * The app's private data directory (the parent of cache/, files/ and app_webview/).
 */
object StorageDirs {
    @JvmStatic
    fun getDir(context: Context): File = ContextCompat.getDataDir(context)!!
}
