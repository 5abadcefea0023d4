/*
 * Holds a prefixed log tag and the journal, shared-memory and write-ahead-log suffixes of SQLite
 * sidecar files.
 */
package app.work

import app.workmanager.WorkLogger

object WorkDatabasePaths {
    val TAG: String = WorkLogger.tagWithPrefix("WrkDbPathHelper")

    val DATABASE_SIDECAR_SUFFIXES: Array<String> = arrayOf("-journal", "-shm", "-wal")
}
