package app.range

/** Returns a progression from this value down to [to] with the step -1. */
internal infix fun Int.downTo(to: Int): IntProgression {
    // For example, 5 downTo 1 yields 5, 4, 3, 2, 1. The result is empty when to is greater than
    // this value.
    return IntProgression.fromClosedRange(this, to, -1)
}


/**
 * Returns a progression that goes over the same range with the given step.
 */
internal fun IntProgression.step(step: Int): IntProgression {
    RangesBase.checkStepIsPositive(step > 0, step)
    // Only the step's size changes; the direction is kept. For example, (10 downTo 1).step(3) has
    // step -3.
    return IntProgression.fromClosedRange(first, last, if (this.step > 0) step else -step)
}

/**
 * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
 *
 * @return this value if it's in the range, or [minimumValue] if this value is less than [minimumValue], or [maximumValue] if this value is greater than [maximumValue].
 */
internal fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // Inverted bounds throw instead of picking one of them.
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    return when {
        this < minimumValue -> minimumValue
        this > maximumValue -> maximumValue
        else -> this
    }
}

/**
 * Returns a range from this value up to but excluding the specified [to] value.
 * ```
 * // Will iterate over 0, 1, 2, 3, 4
 * for (i in 0 until 5) {
 *  // ...
 * }
 * ```
 */
internal infix fun Int.until(to: Int): IntRange {
    // to - 1 would wrap around to Int.MAX_VALUE here and produce a huge range instead of an empty
    // one.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

/**
 * Returns the greater of two values.
 */
internal fun maxOf(a: Int, b: Int): Int {
    return if (a < b) b else a
}

/**
 * Returns the greater of two values.
 */
internal fun maxOf(a: Long, b: Long): Long {
    return if (a < b) b else a
}

/**
 * Returns the smaller of two values.
 */
internal fun minOf(a: Int, b: Int): Int {
    return if (a > b) b else a
}

/**
 * Returns the smaller of two values.
 */
internal fun minOf(a: Long, b: Long): Long {
    return if (a > b) b else a
}
