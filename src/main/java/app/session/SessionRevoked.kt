/*
 * Wraps the ChatException behind a revoked session as a SessionUpdateResult; toString, equality
 * and hash code all depend on that error alone.
 */
package app.session

import app.exception.ChatException

class SessionRevoked(val error: ChatException) : SessionUpdateResult() {

    override fun toString(): String {
        return "SessionRevoked(error=$error)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionRevoked) return false

        if (error != other.error) return false

        return true
    }

    override fun hashCode(): Int {
        return error.hashCode()
    }
}
