package app.range

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
internal class IntProgressionIterator(first: Int, last: Int, private val step: Int) : IntIterator() {
    private val finalElement = last
    /**
     * The iterator starts empty when the step points away from last.
     */
    private var hasNext: Boolean = if (step > 0) first <= last else first >= last
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // Testing for equality with last avoids stepping past Int.MAX_VALUE or Int.MIN_VALUE at
        // the ends.
        if (value == finalElement) {
            if (!hasNext) throw java.util.NoSuchElementException()
            hasNext = false
        } else {
            next += step
        }
        return value
    }
}
