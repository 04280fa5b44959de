package app.bytes

import bytes.segmented.SegmentedByteString

/**
 * Binary search for `value` between `fromIndex` (inclusive) and `toIndex` (exclusive).
 * Returns its index, or `-(insertion point) - 1` if it is absent.
 */
internal fun IntArray.indexedBinarySearch(
    value: Int,
    fromIndex: Int,
    toIndex: Int
): Int {
    var left = fromIndex
    // right is inclusive. An empty range returns -fromIndex - 1 at once.
    var right = toIndex - 1

    while (left <= right) {
        // ushr keeps the midpoint correct even if left + right overflows Int.
        val mid = (left + right) ushr 1
        val midValue = this[mid]

        when {
            midValue < value -> left = mid + 1
            midValue > value -> right = mid - 1
            else -> return mid
        }
    }
    return -left - 1
}

/** Returns the index of the segment that contains byte [pos].  */
internal fun SegmentedByteString.segmentIndexOf(pos: Int): Int {
    val i = directory.indexedBinarySearch(pos + 1, 0, segments.size)
    // inv() turns a miss into its insertion point. For directory values [3, 7], pos 2 searches 3
    // and hits index 0. pos 3 searches 4, misses, and maps to 1.
    return if (i >= 0) i else i.inv()
}
