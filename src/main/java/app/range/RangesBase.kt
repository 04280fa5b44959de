/*
 * Throws IllegalArgumentException, naming the step, when the caller's positivity check fails.
 */
package app.range

internal object RangesBase {
    fun checkStepIsPositive(isPositive: Boolean, step: Number) {
        if (!isPositive) throw IllegalArgumentException("Step must be positive, was: $step.")
    }
}
