package io.headers

import c7.t_2
import java.io.EOFException
import bytes.segmented.h_2

internal class HeaderReader(private val source: h_2) {
    /**
     * Shared by every line, so one header block reads at most 262144 characters in total.
     */
    private var limit: Long = HEADER_LIMIT.toLong()

    @Throws(EOFException::class)
    fun readHeaders(): t_2 {
        val builder = t_2.a_2()
        while (true) {
            val line = readLine()
            // An empty line ends the header block.
            if (line.isEmpty()) {
                break
            }
            builder.b(line)
        }
        return builder.e()
    }

    @Throws(EOFException::class)
    fun readLine(): String {
        val line = source.F(limit)
        limit -= line.length.toLong()
        return line
    }

    companion object {
        private const val HEADER_LIMIT = 262144
    }
}
