/*
 * Holds a prefixed log tag and one hour expressed in milliseconds (3,600,000).
 */
package app.work

import app.workmanager.WorkLogger
import java.util.concurrent.TimeUnit

object WorkDefaults {
    val TAG: String = WorkLogger.tagWithPrefix("UnfinishedWorkListener")

    val ONE_HOUR_MILLIS: Long = TimeUnit.HOURS.toMillis(1)
}
