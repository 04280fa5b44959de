package net.soltezo

import java.io.IOException

/**
 * Gathers the errors from repeated connection attempts: the first IOException is the cause, each
 * later one is attached to it as suppressed, and the most recent is also kept.
 */
class RouteException(private val firstConnectException: IOException) : RuntimeException(firstConnectException) {
    private var lastConnectException = firstConnectException

    fun addConnectException(e: IOException) {
        firstConnectException.addSuppressed(e)
        lastConnectException = e
    }

    fun getFirstConnectException(): IOException {
        return firstConnectException
    }

    fun getLastConnectException(): IOException {
        return lastConnectException
    }

}
