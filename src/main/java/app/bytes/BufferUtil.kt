package app.bytes

import bytes.segmented.Buffer
import bytes.segmented.Options
import bytes.segmented.Segment
import bytes.segmented.asUtf8ToByteArray

/**
 * UTF-8 bytes of the lowercase hex digits, indexed by nibble value 0..15.
 */
val hexDigits = "0123456789abcdef".asUtf8ToByteArray()

/**
 * [newline] is the index of a '\n' in this buffer. The line and its terminator are both consumed,
 * and the terminator is left out of the result.
 */
fun Buffer.readUtf8Line(newline: Long): String {
    // A '\r' just before the '\n' is part of the terminator. For "ab\r\n", newline is 3, so 2
    // bytes are read and 2 skipped. The newline > 0 check keeps getByte off index -1.
    return if (newline > 0L && getByte(newline - 1L) == '\r'.code.toByte()) {
        // Read everything until '\r\n', then skip the '\r\n'.
        val result = readUtf8(newline - 1L)
        skip(2L)
        result
    } else {
        // Read everything until '\n', then skip the '\n'.
        val result = readUtf8(newline)
        skip(1L)
        result
    }
}

/**
 * Walks the trie of [options] along the bytes of this buffer. Returns the index of the longest matching
 * option, -1 if none matches, or -2 if [selectTruncated] is set and the buffer ran out before the trie did.
 */
public fun Buffer.selectPrefix(
    options: Options,
    selectTruncated: Boolean = false
): Int {
    // An empty buffer matches nothing. With [selectTruncated] it is reported as truncated.
    val head = head ?: return if (selectTruncated) -2 else -1

    var s: Segment? = head
    var d = head.data
    var pos = head.pos
    var limit = head.limit

    val stack = options.trie
    var stackPos = 0
    var result = -1
    scan@ while (true) {
        // Each node starts with c and the option to select if the walk ends here. -1 means no
        // option.
        val c = stack[stackPos++]
        val selectChoiceWhenMatch = stack[stackPos++]
        if (selectChoiceWhenMatch != -1) {
            result = selectChoiceWhenMatch
        }

        // s is null once every byte has been consumed, and result then holds the deepest option
        // seen.
        if (s == null) break@scan

        val next: Int
        if (c < 0) {
            // Scan: a run of -c bytes that must all match in order.
            val scanStop = stackPos + -c
            while (true) {
                val b = d[pos++].toInt() and 0xff
                if (b != stack[stackPos++]) return result // No matching prefixes.
                val scanComplete = stackPos == scanStop

                // Segments link in a ring back to head, so reaching head again means the buffer is
                // exhausted.
                if (pos == limit) {
                    s = s!!.next!!
                    pos = s.pos
                    d = s.data
                    limit = s.limit
                    if (s === head) {
                        if (!scanComplete) break@scan // The buffer ran out in the middle of the run.
                        s = null
                    }
                }

                if (scanComplete) {
                    next = stack[stackPos]
                    break
                }
            }
        } else {
            // Select: one byte chooses among c children.
            val b = d[pos++].toInt() and 0xff
            val selectStop = stackPos + c
            while (true) {
                if (stackPos == selectStop) return result // No matching prefixes.
                if (b == stack[stackPos]) {
                    next = stack[stackPos + c]
                    break
                }
                stackPos++
            }

            if (pos == limit) {
                s = s!!.next!!
                pos = s.pos
                d = s.data
                limit = s.limit
                if (s === head) {
                    s = null
                }
            }
        }

        // Non-negative entries are option indexes. Negative entries are the negated offset of the
        // next node.
        if (next >= 0) return next // A final result.
        stackPos = -next
    }

    return if (selectTruncated) -2 else result
}
