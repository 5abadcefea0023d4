package logging

/**
 * Hands out the one [AppLogger]; `AppLoggerHolder.log()` writes through it too.
 */
object AppLoggerHolder {
    @JvmField val logger: AppLogger = AppLogger
    @JvmField val instance: AppLogger = AppLogger

    @JvmStatic fun getInstance(): AppLogger = AppLogger
    @JvmStatic fun log(vararg args: Any?) = AppLogger.log(*args)
}
