/*
 * Represents a byte string as an ordered list of array slices described by a directory of running
 * totals and start positions. Reads, comparisons, hashing and digests walk the directory slice by
 * slice, using segmentIndexOf to locate the slice holding a starting position. Operations without
 * a slice-aware form (base64, utf8, lowercase, toString, internalArray) first flatten everything
 * into one contiguous array. The hash is stored in cachedHashCode after its first computation.
 */
package bytes.segmented

import app.bytes.segmentIndexOf
import java.security.MessageDigest

/**
 * This byte string is internally composed of multiple byte arrays. Byte I of the string is
 * `segments[n][m]`, where n is the segment index and m is the offset. The first half of the
 * [directory] holds the running byte count at the end of each segment; this can be used for
 * binary searches to find the segment and offset of any given byte. The second half holds the
 * position of the first byte of each segment within its array.
 */
class SegmentedByteString internal constructor(
    @Transient val segments: Array<ByteArray>,
    @Transient val directory: IntArray
) : ByteString(EMPTY.data) {

    /**
     * Copies every byte into one contiguous ByteString; each delegating override pays this full
     * copy on every call.
     */
    private fun toByteString(): ByteString = ByteString(flatten())

    override fun toAsciiLowercase(): ByteString = toByteString().toAsciiLowercase()

    /**
     * Appends [offset, offset+byteCount) to buffer as one Segment per slice touched. For example,
     * directory [4, 10, 0, 2] describes slices of 4 and 6 bytes, the second starting at array
     * index 2. With offset 3 and byteCount 4, the result is a Segment over segments[0][3..4) and
     * another over segments[1][2..5).
     */
    override fun write(buffer: Buffer, offset: Int, byteCount: Int) {
        var pos = offset
        val segmentCount = segments.size
        val end = offset + byteCount
        var s = segmentIndexOf(pos)
        while (pos < end) {
            // The logical index of slice s's first byte is the previous slice's running total.
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segmentCount + s]
            // The chunk stops at whichever comes first: the requested end or the end of this
            // slice.
            val count = minOf(end, segmentSize + segmentOffset) - pos
            val segmentPos2 = segmentPos + (pos - segmentOffset)
            val seg = Segment(segments[s], segmentPos2, segmentPos2 + count, true, false)
            // An empty buffer gets the segment as a one-element ring pointing to itself; otherwise
            // the segment is pushed after the tail, which is head.prev.
            if (buffer.head == null) {
                seg.prev = seg
                seg.next = seg
                buffer.head = seg
            } else {
                buffer.head!!.prev!!.push(seg)
            }
            pos += count
            s += 1
        }
        // The buffer size is raised once by the full count after all segments are linked.
        buffer.size += byteCount
    }

    /**
     * Slice lengths are differences of consecutive running totals, so totals [4, 10] copy 4 bytes
     * and then 6 bytes.
     */
    fun flatten(): ByteArray {
        val result = ByteArray(size)
        val segmentCount = segments.size
        var resultPos = 0
        var pos = 0

        var s = 0
        while (s < segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            val segmentSize = nextSegmentOffset - pos
            segments[s].copyInto(result, resultPos, segmentPos, segmentPos + segmentSize)
            resultPos += segmentSize
            s++
            pos = nextSegmentOffset
        }

        return result
    }

    override fun base64(): String = toByteString().base64()

    override fun utf8(): String = toByteString().utf8()

    /**
     * Feeds each slice to MessageDigest in order, so the result matches a digest of the flattened
     * bytes without building the flat array.
     */
    override fun digest(algorithm: String): ByteString {
        val digest = MessageDigest.getInstance(algorithm)
        val segmentCount = segments.size
        var pos = 0

        var s = 0
        while (s < segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            digest.update(segments[s], segmentPos, nextSegmentOffset - pos)
            s++
            pos = nextSegmentOffset
        }

        return ByteString(digest.digest())
    }

    override fun size(): Int = directory[segments.size - 1]

    override fun getByte(pos: Int): Byte {
        // Rejects any pos outside [0, size) before the directory lookup.
        checkOffsetAndCount(directory[segments.size - 1].toLong(), pos.toLong(), 1)
        val segment = segmentIndexOf(pos)
        val segmentOffset = if (segment == 0) 0 else directory[segment - 1]
        val segmentPos = directory[segments.size + segment]
        // Turns a logical position into an array index by subtracting the slice's logical start
        // and adding its array start. With directory [4, 10, 0, 2], pos 5 reads segments[1][3].
        return segments[segment][pos - segmentOffset + segmentPos]
    }

    override fun internalArray(): ByteArray = flatten()

    /**
     * Compares chunk by chunk, passing each slice to other's array-based rangeEquals so that
     * other's own layout is handled there, and stops at the first mismatch.
     */
    override fun rangeEquals(offset: Int, other: ByteString, otherOffset: Int, byteCount: Int): Boolean {
        // An out-of-range start or length returns false instead of throwing, while otherOffset
        // bounds are left to other.rangeEquals.
        if (offset < 0 || offset > size - byteCount) return false

        var pos = offset
        val otherPos = otherOffset
        val segmentCount = segments.size
        val end = offset + byteCount
        var s = segmentIndexOf(pos)
        var otherPosInc = otherPos
        while (pos < end) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segmentCount + s]
            val count = minOf(end, segmentSize + segmentOffset) - pos
            if (!other.rangeEquals(otherPosInc, segments[s],
                    segmentPos + (pos - segmentOffset), count)) {
                return false
            }
            otherPosInc += count
            pos += count
            s += 1
        }
        return true
    }

    /**
     * Uses the same walk but compares against a plain array, and checks both ranges first so
     * arrayRangeEquals only sees valid indices.
     */
    override fun rangeEquals(offset: Int, other: ByteArray, otherOffset: Int, byteCount: Int): Boolean {
        if (offset < 0 || offset > size - byteCount ||
            otherOffset < 0 || otherOffset > other.size - byteCount) {
            return false
        }

        var pos = offset
        val otherPos = otherOffset
        val segmentCount = segments.size
        val end = offset + byteCount
        var s = segmentIndexOf(pos)
        var otherPosInc = otherPos
        while (pos < end) {
            val segmentOffset = if (s == 0) 0 else directory[s - 1]
            val segmentSize = directory[s] - segmentOffset
            val segmentPos = directory[segmentCount + s]
            val count = minOf(end, segmentSize + segmentOffset) - pos
            if (!arrayRangeEquals(segments[s], segmentPos + (pos - segmentOffset),
                    other, otherPosInc, count)) {
                return false
            }
            otherPosInc += count
            pos += count
            s += 1
        }
        return true
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        // Equal size plus equality over the full range lets any ByteString holding the same bytes
        // compare equal, however its bytes are split.
        return other is ByteString && other.size == size && rangeEquals(0, other, 0, size)
    }

    /**
     * Computes h = h*31 + byte from a starting value of 1 over the bytes in logical order, so the
     * hash does not depend on how the bytes are split across slices.
     */
    override fun hashCode(): Int {
        val result = cachedHashCode
        // Zero means the hash has not been computed yet, so content whose hash is truly 0 is
        // recomputed on every call.
        if (result != 0) return result

        var h = 1
        val segmentCount = segments.size
        var pos = 0

        var s = 0
        while (s < segmentCount) {
            val segmentPos = directory[segmentCount + s]
            val nextSegmentOffset = directory[s]
            val segmentSize = nextSegmentOffset - pos
            var i = segmentPos
            val limit = i + segmentSize
            while (i < limit) {
                h = h * 31 + segments[s][i]
                i++
            }
            s++
            pos = nextSegmentOffset
        }

        cachedHashCode = h
        return h
    }

    override fun toString(): String = toByteString().toString()
}
