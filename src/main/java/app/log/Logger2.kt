/*
 * Formats app log messages and writes them to android.util.Log under tags from LogTag, dropping
 * any whose level order is below minLevel. The convenience methods all funnel into writeLog, some
 * of them through devFormat or logFormatted at DEV level. writeLog prefixes each message with a
 * timestamp and the first calling frame outside this object, then splits it into chunks of at most
 * 2000 characters. State is shared in the object: the sinks list that init seeds with one LogSink,
 * the default tag, and minLevel, which can be changed at run time and is read on every call.
 */
package app.log

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale

object Logger2 {
    /**
     * writeLog repeats its full output once per entry, so with the single sink from init each
     * message is written once, and every added sink writes it again.
     */
    val sinks: MutableList<LogSink> = ArrayList()
    val tag: LogTag = LogTag.DEFAULT
    /**
     * Frames from these classes are skipped when writeLog looks for the caller.
     */
    val ignoredClasses = setOf(
        Logger2::class.java.name
    )
    /**
     * Builds the timestamp in each log prefix, e.g. 14:05:09.123.
     */
    val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    /**
     * Levels with a smaller order than this are dropped; the default is WARN.
     */
    var minLevel: LogLevel = LogLevel.WARN

    /**
     * Compares only order values, so two levels with equal order are treated alike.
     */
    fun isLoggable(logLevel: LogLevel): Boolean {
        return logLevel.order >= minLevel.order
    }

    /**
     * Among the loggable pairs, writes only the one whose level has the smallest order, and
     * nothing if none pass isLoggable. E.g. if orders 5 and 3 are passed in that order and both
     * are loggable, only the order-3 message is written.
     */
    fun logLowestPriority(logTag: LogTag, vararg logMessageArr: Pair<LogLevel, String>) {
        var logMessage = logMessageArr.
                filter {
                    isLoggable(
                        it.first
                    )
                }.
                fold(
                    null as Pair<LogLevel, String>?)
            { acc, logMsg ->
                val level1: Int? =
                    if (acc != null)
                        acc.first.order
                    else
                        null
                val level2 = logMsg.first.order
                // The accumulator is replaced only when its order is strictly larger, which keeps
                // the first of several equal-order messages.
                if(acc == null || level1!!.compareTo(level2) > 0)
                    logMsg
                else
                    acc
            }

        if(logMessage != null)
            writeLog(
                logTag.tag(),
                logMessage.first,
                logMessage.second


            )
    }

    fun logInfo(logTag: LogTag, str: String?) {
        writeLog(
            logTag.tag(),
            LogLevel.INFO,
            str
        )
    }

    /**
     * Writes at DEV level, not INFO or DEBUG, through devFormat.
     */
    fun logFormatted(logTag: LogTag, format: String, vararg args: Any?) {
        devFormat(
            logTag.tag(),
            format,
            *
            args.
        copyOf(args.size))
    }

    /**
     * Formatting runs only when DEV passes isLoggable and at least one argument is given. With no
     * arguments the format text is written as is, so a literal % does not throw.
     */
    fun devFormat(tag: String, format: String, vararg args: Any?) {
        val tmpLevel = LogLevel.DEV
        if (isLoggable(tmpLevel)) {
            var format = format
            if(args.size != 0) {
                format = java.lang.String.format(
                    format,
                    *
                    args.copyOf(args.size))
            }

            writeLog(tag, tmpLevel, format)
        }
    }

    /**
     * The argument is the message, not a tag; it goes out under the default tag at DEBUG.
     */
    fun debug(tag: String?) {
        writeLog(this.tag.tag(), LogLevel.DEBUG, tag)
    }
    fun debug(logTag: LogTag, str: String?) {
        writeLog(logTag.tag(), LogLevel.DEBUG, str)
    }
    /**
     * Passes no arguments to devFormat, so the trace text is written unformatted at DEV level.
     */
    fun debugThrowable(thr: Throwable?) {
        devFormat(
            tag.tag(),
            stackTraceString(thr)
        )
    }
    /**
     * Ends at DEV level through logFormatted with the default tag, whatever the name suggests.
     */
    fun debugFormat(format: String, vararg args: Any?) {
        logFormatted(
            this.tag,
            format,
        *
            args.
        copyOf(args.size))
    }
    /**
     * A null format becomes the text null before the newline.
     */
    fun debugException(format: String?, exception: java.lang.Exception?) {
        writeLog(
            tag.tag(),
            LogLevel.DEBUG,
            format + "\n" + stackTraceString(
                exception
            )
        )
    }

    fun warnException(e: java.lang.Exception?) {
        writeLog(
            tag.tag(),
            LogLevel.WARN,
            stackTraceString(
                e

            )
        )
    }
    fun warn(tag: String?) {
        writeLog(
            this.tag.tag(),
            LogLevel.WARN,
            tag
        )
    }
    /**
     * With arguments and a null format the message becomes null, which writeLog turns into an
     * empty string.
     */
    fun info(format: String?, vararg args: Any?) {
        val tag = this.tag.tag()
        if (isLoggable(LogLevel.INFO)) {
            var s = format
            if(args.size != 0) {
                if(format != null)
                    s = java.lang.String.format(
                        format,
                        *
                        args.copyOf(args.size))
                else
                    s = null

            }

            writeLog(
                tag,
                LogLevel.INFO,
                s
            )
        }
    }

    fun error(tag: String?) {
        writeLog(this.tag.tag(), LogLevel.ERROR, tag)
    }
    /**
     * The template holds one %s, so the first argument fills it and any further ones are ignored;
     * with no arguments String.format throws.
     */
    fun warnCacheFallback(vararg args: Any?) {
        val copyOf = args.copyOf(args.size)
        val tag = this.tag.tag()
        val tmpLevel = LogLevel.WARN
        if (isLoggable(tmpLevel)) {
            writeLog(tag, tmpLevel, java.lang.String.format("++ Changing to useLocalCache=false mode from exception:\n%s", *copyOf))
        }
    }

    /**
     * Returns an empty string for null, or when any throwable in the cause chain is an
     * UnknownHostException, so such failures are logged without a trace.
     */
    fun stackTraceString(th: Throwable?): String {
        if(th != null) {
            var tmpThr = th
            while(tmpThr != null) {
                if(tmpThr is UnknownHostException) {
                    return ""
                }
                tmpThr = tmpThr.cause
            }

            val stringWriter = StringWriter()
            val printWriter = PrintWriter(stringWriter)
            th.printStackTrace(printWriter)
            printWriter.flush()
            return stringWriter.toString()
        }

        return ""
    }
    fun writeLog(tag: String ,level: LogLevel, msg: String?) {
        if (isLoggable(level)) {
            for (sink in sinks) {
                var logMessage = msg ?: ""
                // The caller is the first frame after the logger's own frames.
                var seenLogger = false
                // Scans the current thread's stack from the top for the calling frame.
                val stackTrackMatch = Thread.currentThread().stackTrace
                    .find { trace: StackTraceElement ->
                        if (trace.className.equals(Logger2::class.java.name, true)) {
                            seenLogger = true
                        }
                        // The frame that sets seenLogger is itself a Logger2 frame, so it never
                        // matches. The startsWith check also skips nested and lambda classes whose
                        // names begin with Logger2.
                        seenLogger
                                && !trace.className.startsWith(
                            Logger2::class.java.name,
                            false
                        )
                                && !ignoredClasses.contains(trace.className)
                    }
                // The prefix looks like [14:05:09.123 MainActivity:onCreate():42], followed by a
                // space and the message. If no caller frame is found the prefix is empty and the
                // text starts with a space, so fullLog is never empty.
                var fullLog = (
                        stackTrackMatch?.run {
                            val classSplit = className.split(".").toTypedArray()
                            val methodName = methodName
                            val lineNo = lineNumber
                            val builder = StringBuilder("[").apply {
                                append(timeFormat.format(System.currentTimeMillis())).append(' ')
                                // Only the simple class name, the last dot-separated segment, is
                                // kept.
                                append(classSplit[classSplit.size-1]).append(':').append(
                                    methodName
                                ).append("():")
                                append(lineNo).append(']')
                            }.toString()
                            builder
        } ?: "") + ' ' + logMessage

                var loop = 0
                var startIndex = 0
                val MAX_LENGTH = 2000
                // E.g. a 4500-character text goes out as 2000, 2000 and 500 characters, with the
                // second and third chunks prefixed Cont(1) and Cont(2).
                while (startIndex < fullLog.length) {
                    val size = minOf(fullLog.length - startIndex, MAX_LENGTH)
                    val msgBuilder = StringBuilder()
                    if (loop > 0) {
                        msgBuilder.append(
                            String.format(
                                Locale.US, "Cont(%d) ",
                                loop
                            )
                        )
                    }
                    val fullSubLog = fullLog.substring(
                        startIndex,
                        startIndex + size
                    )
                    msgBuilder.append(fullSubLog)
                    when (level) {
                        LogLevel.VERBOSE -> Log.v(tag, msgBuilder.toString())
                        LogLevel.INFO -> Log.i(tag, msgBuilder.toString())
                        LogLevel.DEBUG,
                        LogLevel.INTERNAL,
                        LogLevel.DEV
                        -> Log.d(tag, msgBuilder.toString())
                        LogLevel.WARN -> Log.w(tag, msgBuilder.toString())
                        LogLevel.ERROR -> Log.e(tag, msgBuilder.toString())
                        else -> {
                            // Any other level that passes isLoggable throws here, before any chunk
                            // of the message is written.
                            throw IllegalArgumentException(
                                String.format(
                                    "unexpected level %s in print.", level
                                )
                            )
                        }
                    }
                    loop += 1
                    startIndex += size
                }
            }
        }
    }

    /**
     * Runs on first use of the object, so sinks starts with one entry.
     */
    init {
        sinks.add(LogSink())
    }
}
