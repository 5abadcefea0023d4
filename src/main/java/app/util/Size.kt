package app.util

import android.support.v4.media.session.a_2

/**
 * A width and a height.
 */
data class Size(val width: a_2, val height: a_2) {

    /**
     * Shared default instance; as a data class, any Size with equal width and height compares
     * equal to it.
     */
    companion object {
        /** A size whose width and height are both [DefaultDimension]. */
        @JvmField
        val DEFAULT = Size(DefaultDimension, DefaultDimension)
    }
}
