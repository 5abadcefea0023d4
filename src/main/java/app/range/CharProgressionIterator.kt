/*
 * Steps through characters from first toward last and stops after returning last; 'a' to 'c' with
 * step 1 yields 'a', 'b', 'c'.
 */
package app.range

internal class CharProgressionIterator(first: Char, last: Char, step: Int) : Iterator<Char> {
    private val step: Int = step
    private val finalElement: Char = last
    /**
     * When first lies past last in the step's direction, the iterator starts out with nothing to
     * return.
     */
    private var hasNext: Boolean = if (step > 0) first.compareTo(last) <= 0 else first.compareTo(last) >= 0
    private var next: Int = if (hasNext) first.code else last.code

    override fun hasNext(): Boolean = hasNext

    override fun next(): Char {
        val value = next.toChar()
        if (next == finalElement.code) {
            // Calling next again after last has been returned throws NoSuchElementException.
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value
    }
}
