package app.state

data class JoinedKey(
	val left: Int,
	val right: Any?,
) {
	// Enums hash by ordinal so the key stays stable across runs.
	override fun hashCode(): Int {
		// With left 2 and an enum of ordinal 3 the hash is 2 * 31 + 3 = 65.
		return left.hashCode() * 31 + (if (right is Enum<*>) right.ordinal else right?.hashCode() ?: 0)
	}
}
