package app.util

import android.content.Context

/** Wraps a [Context]; two keys are equal when their contexts are equal. */
data class ContextKey(val context: Context)
