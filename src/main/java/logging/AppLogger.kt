package logging

import android.util.Log

/**
 * The app's log: every call writes its arguments to logcat under the tag "Torn". The code calls it
 * with any arguments, often none.
 */
object AppLogger {
    private const val TAG = "Torn"

    private fun text(args: Array<out Any?>) = args.joinToString(" ") { if (it is Array<*>) it.contentToString() else it.toString() }

    @JvmStatic fun debug(vararg args: Any?) { Log.d(TAG, text(args)) }
    @JvmStatic fun info(vararg args: Any?) { Log.i(TAG, text(args)) }
    @JvmStatic fun log(vararg args: Any?) { Log.i(TAG, text(args)) }
    @JvmStatic fun logEvent(vararg args: Any?) { Log.i(TAG, text(args)) }
    @JvmStatic fun logInfo(vararg args: Any?) { Log.i(TAG, text(args)) }
    @JvmStatic fun warn(vararg args: Any?) { Log.w(TAG, text(args)) }
    @JvmStatic fun e(vararg args: Any?) { Log.e(TAG, text(args)) }
    @JvmStatic fun error(vararg args: Any?) { Log.e(TAG, text(args)) }
    @JvmStatic fun logError(vararg args: Any?) { Log.e(TAG, text(args)) }
    @JvmStatic fun logArgs(vararg args: Any?) { Log.d(TAG, text(args)) }
}
