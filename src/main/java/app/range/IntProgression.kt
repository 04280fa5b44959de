/*
 * Holds an arithmetic run of Ints whose last element is fixed at construction, so iteration ends
 * on a value the progression really reaches. The init block rejects a zero step or Int.MIN_VALUE,
 * then lastElement pulls endInclusive back to the nearest reachable value.
 */
package app.range

/** A progression of Int values from [first] to [last] by [step]. */
open class IntProgression internal constructor(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
        if (step == Int.MIN_VALUE) throw IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.")
    }

    val first: Int = start

    /** The last value the progression reaches, not beyond endInclusive. */
    val last: Int = lastElement(start, endInclusive, step)

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression = IntProgression(rangeStart, rangeEnd, step)

        // Unlike %, this remainder is never negative when b is positive, which lastElement relies
        // on.
        private fun mod(a: Long, b: Long): Long {
            val r = a % b
            return if (r >= 0) r else r + b
        }

        private fun lastElement(start: Int, end: Int, step: Int): Int = when {
            // The work is in Long to avoid overflow; for example, start 0, end 10, step 3 gives 10
            // minus mod(1 - 0, 3) = 9.
            step > 0 -> if (start >= end) end else (end - mod(mod(end.toLong(), step.toLong()) - mod(start.toLong(), step.toLong()), step.toLong())).toInt()
            else -> if (start <= end) end else (end + mod(mod(start.toLong(), -step.toLong()) - mod(end.toLong(), -step.toLong()), -step.toLong())).toInt()
        }
    }
}
