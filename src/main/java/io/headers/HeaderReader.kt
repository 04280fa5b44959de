/*
 * Reads an HTTP-style header block line by line until the first blank line, drawing on one
 * 262144-character budget shared by every line this instance reads, across readHeaders calls.
 */
package io.headers

import okhttp3.Headers
import java.io.EOFException
import okio.BufferedSource

internal class HeaderReader(private val source: BufferedSource) {
    private var limit: Long = HEADER_LIMIT.toLong()

    @Throws(EOFException::class)
    fun readHeaders(): Headers {
        val builder = Headers.Builder()
        while (true) {
            val line = readLine()
            if (line.isEmpty()) {
                break
            }
            builder.add(line)
        }
        return builder.build()
    }

    @Throws(EOFException::class)
    fun readLine(): String {
        val line = source.readUtf8LineStrict(limit)
        // readUtf8LineStrict throws EOFException when no line end appears within the remaining
        // budget.
        limit -= line.length.toLong()
        return line
    }

    companion object {
        private const val HEADER_LIMIT = 262144
    }
}
