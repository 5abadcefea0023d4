/*
 * Immutable bundle of a context, optional name, TouchHandler callback and two storage flags.
 */
package app.database

import android.content.Context
import app.ui.TouchHandler

class DatabaseConfig
constructor(
    val context: Context,
    val name: String?,
    val callback: TouchHandler,
    val useNoBackupDirectory: Boolean,
    val allowDataLoss: Boolean
)
