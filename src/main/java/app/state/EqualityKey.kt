/*
 * Keys are equal when their wrapped n_2 values are equal; the hash is that value's hash times 31.
 */
package app.state

import app.state.n_2
import app.trace.c_2

class EqualityKey(val key: n_2) : c_2 {
	override fun equals(other: Any?): Boolean {
		return other is EqualityKey && this.key == other.key
	}

	override fun hashCode(): Int {
		return key.hashCode() * 31
	}
}
