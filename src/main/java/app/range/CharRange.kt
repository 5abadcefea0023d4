/*
 * Describes a closed character range in which all empty ranges, those whose first exceeds last,
 * are equal to one another and hash to -1.
 */
package app.range

class CharRange(mStart: Char, mEnd: Char) : CharProgression(mStart, mEnd) {

    companion object {
        val EMPTY = CharRange(mStart = 1.toChar(), mEnd = 0.toChar())
    }

    override fun equals(other: Any?): Boolean {
        if (other is CharRange) {
            if ((this.first > this.last && (other as CharRange).first > (other).last)
            || (this.first == (other as CharRange).first && this.last == other.last)) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // For a non-empty range the hash is 31 times first plus last: 'a'..'c' gives 31*97+99 =
        // 3106.
        return if (first > last) -1 else 31 * first.hashCode() + last.hashCode()
    }

    override fun toString(): String = "$first..$last"
}
