/*
 * Holds helpers for hex digits and UTF-8 bytes: a lowercase hex digit table indexed by digit
 * value, a char-to-digit parser, a validating UTF-8 scan that counts UTF-16 chars, and a write of
 * a ByteString range into a Buffer. The scan walks the byte array one code point at a time and
 * decodes one- to four-byte sequences. It rejects malformed, overlong, surrogate and out-of-range
 * encodings, control characters other than newline and carriage return, and the replacement
 * character. Its count grows by one for each code point below 0x10000 and by two for each
 * supplementary one, which matches the resulting String length.
 */
package app.bytes

import bytes.segmented.Buffer
import bytes.segmented.ByteString

/**
 * Digit value d maps to hexDigitChars[d], so 10 gives 'a'; letters are lowercase only.
 */
val hexDigitChars =
    charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

/**
 * Accepts both letter cases, so 'b' and 'B' both give 11; any other char throws
 * IllegalArgumentException.
 */
private fun Char.hexDigitToInt(): Int =
    when (this) {
        in '0'..'9' -> this - '0'
        in 'a'..'f' -> this - 'a' + 10
        in 'A'..'F' -> this - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $this")
    }

/**
 * Counts the UTF-16 chars before code point index [stopReadingAt] (or in all of [bs]).
 * Returns -1 if a malformed sequence or a control character comes first.
 */
private fun getUtf8Size(
    bs: ByteArray,
    stopReadingAt: Int
): Int {
    // Running count of UTF-16 chars; the scan sets it to -1 when it rejects the input, and that
    // value is then returned.
    var cc = 0
    // Number of code points already counted. It is compared with stopReadingAt before each new
    // code point is added, so a negative stopReadingAt never matches and the whole array is
    // scanned.
    var i = 0

    // Byte index of the next lead byte; each branch advances it by the full length of the sequence
    // it accepted.
    var reader = 0
    while (reader < bs.size) {
        // Bytes are signed, so ASCII reads as 0..127, and every lead or continuation byte of a
        // multi-byte sequence reads as a negative number.
        val b = bs[reader].toInt()
        when {
            b >= 0 -> {
                // Reaching the stop index returns the count of the code points before it, e.g.
                // "ab" with stopReadingAt 1 returns 1.
                if (i++ == stopReadingAt) break
                // Newline and carriage return pass; other C0 controls (0..31) and DEL (127) fail
                // the whole scan.
                if ((b == '\n'.code || b == '\r'.code || (b !in 0..31 && b !in 127..159)) && b != 0xfffd) {
                    cc += (if (b < 0x10000) 1 else 2)
                } else {
                    cc = -1
                    break
                }
                reader++
                while (reader < bs.size && bs[reader] >= 0) {
                    // Consumes the rest of an ASCII run here without going back through the when;
                    // inside this nested loop it returns directly instead of breaking.
                    val fb = bs[reader++].toInt()
                    if (i++ == stopReadingAt) return cc
                    if ((fb == '\n'.code || fb == '\r'.code || (fb !in 0..31 && fb !in 127..159)) && fb != 0xfffd) {
                        cc += (if (fb < 0x10000) 1 else 2)
                    } else {
                        return -1
                    }
                }
            }
            (b shr 5) == -2 && reader + 1 < bs.size -> {
                // Lead byte of the form 110xxxxx with at least one byte after it; a lead whose
                // sequence would run past the array end falls through to the else branch.
                val b1 = bs[reader].toInt()
                val b2 = bs[reader + 1].toInt()
                when {
                    (b2 and 0xc0) != 0x80 -> {
                        // A second byte that is not 10xxxxxx is malformed, unless the stop index
                        // has already been reached; then the bytes past it are ignored and the
                        // count so far is returned. Every error branch below follows the same
                        // rule.
                        if (i == stopReadingAt) break
                        cc = -1
                        break
                    }
                    else -> {
                        // Combines the payload bits of the lead and continuation bytes into one
                        // code point.
                        val codePoint = ((b1 shl 6) xor b2 xor ('\u0f80'.code)).toInt()
                        when {
                            // Values below 0x80 must be written as one byte, so this two-byte form
                            // is an overlong encoding and is rejected.
                            codePoint < 0x80 -> {
                                if (i == stopReadingAt) break
                                cc = -1
                                break
                            }
                            // i advances only after the sequence is known to be well formed, so
                            // the stop index always counts whole code points.
                            i++ == stopReadingAt -> break
                            (codePoint != '\n'.code && codePoint != '\r'.code &&
                                    (codePoint in 0..31 || codePoint in 127..159)) || codePoint == 0xfffd -> {
                                cc = -1
                                break
                            }
                            else -> {
                                // Two-byte code points are at most 0x7ff, so this adds 1; the C1
                                // controls 0x80..0x9f were rejected just above.
                                cc += (if (codePoint < 0x10000) 1 else 2)
                                reader += 2
                            }
                        }
                    }
                }
            }
            (b shr 4) == -2 && reader + 2 < bs.size -> {
                // Lead byte of the form 1110xxxx with two bytes after it; both must be
                // continuation bytes.
                val b1 = bs[reader].toInt()
                val b2 = bs[reader + 1].toInt()
                when {
                    (b2 and 0xc0) != 0x80 -> {
                        if (i == stopReadingAt) break
                        cc = -1
                        break
                    }
                    else -> {
                        val b3 = bs[reader + 2].toInt()
                        when {
                            (b3 and 0xc0) != 0x80 -> {
                                if (i == stopReadingAt) break
                                cc = -1
                                break
                            }
                            else -> {
                                val codePoint = ((b1 shl 12)
                                        xor (b2 shl 6) xor b3 xor (-0x1e080)).toInt()
                                when {
                                    // Anything below 0x800 fits in two bytes, so the three-byte
                                    // form is overlong.
                                    codePoint < 0x800 -> {
                                        if (i == stopReadingAt) break
                                        cc = -1
                                        break
                                    }
                                    // UTF-16 surrogate halves are not valid code points on their
                                    // own and are rejected.
                                    codePoint in 0xd800..0xdfff -> {
                                        if (i == stopReadingAt) break
                                        cc = -1
                                        break
                                    }
                                    i++ == stopReadingAt -> break
                                    (codePoint != '\n'.code && codePoint != '\r'.code &&
                                            (codePoint in 0..31 || codePoint in 127..159)) || codePoint == 0xfffd -> {
                                        cc = -1
                                        break
                                    }
                                    else -> {
                                        // Three-byte code points never exceed 0xffff, so each one
                                        // adds 1.
                                        cc += (if (codePoint < 0x10000) 1 else 2)
                                        reader += 3
                                    }
                                }
                            }
                        }
                    }
                }
            }
            (b shr 3) == -2 && reader + 3 < bs.size -> {
                // Lead byte of the form 11110xxx with three bytes after it; only code points
                // 0x10000..0x10ffff are accepted.
                val b1 = bs[reader].toInt()
                val b2 = bs[reader + 1].toInt()
                when {
                    (b2 and 0xc0) != 0x80 -> {
                        if (i == stopReadingAt) break
                        cc = -1
                        break
                    }
                    else -> {
                        val b3 = bs[reader + 2].toInt()
                        when {
                            (b3 and 0xc0) != 0x80 -> {
                                if (i == stopReadingAt) break
                                cc = -1
                                break
                            }
                            else -> {
                                val b4 = bs[reader + 3].toInt()
                                when {
                                    (b4 and 0xc0) != 0x80 -> {
                                        if (i == stopReadingAt) break
                                        cc = -1
                                        break
                                    }
                                    else -> {
                                        val codePoint = ((b1 shl 18)
                                                xor (b2 shl 12) xor (b3 shl 6)
                                                xor b4 xor 0x381f80).toInt()
                                        when {
                                            // Values above 0x10ffff lie outside the Unicode range.
                                            codePoint > 0x10ffff -> {
                                                if (i == stopReadingAt) break
                                                cc = -1
                                                break
                                            }
                                            codePoint in 0xd800..0xdfff -> {
                                                if (i == stopReadingAt) break
                                                cc = -1
                                                break
                                            }
                                            // Anything below 0x10000 fits in three bytes, so the
                                            // four-byte form is overlong.
                                            codePoint < 0x10000 -> {
                                                if (i == stopReadingAt) break
                                                cc = -1
                                                break
                                            }
                                            i++ == stopReadingAt -> break
                                            (codePoint != '\n'.code && codePoint != '\r'.code &&
                                                    (codePoint in 0..31 || codePoint in 127..159)) || codePoint == 0xfffd -> {
                                                cc = -1
                                                break
                                            }
                                            else -> {
                                                // Every accepted four-byte code point is
                                                // supplementary and needs a surrogate pair in
                                                // UTF-16, so this always adds 2.
                                                cc += (if (codePoint < 0x10000) 1 else 2)
                                                reader += 4
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // Reached for a continuation byte in lead position, for a lead byte above
                // 11110xxx, or for a sequence cut short by the end of the array.
                if (i == stopReadingAt) break
                cc = -1
                break
            }
        }
    }
    // Example: "aé" with stopReadingAt -1 counts 1 for 'a' and 1 for the two-byte 'é', so it
    // returns 2.
    return cc
}

/**
 * Appends byteCount bytes of this string's data, starting at offset, to buffer.
 */
public fun ByteString.commonWrite(
    buffer: Buffer,
    offset: Int,
    byteCount: Int
) {
    buffer.write(data, offset, byteCount)
}
