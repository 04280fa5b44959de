/*
 * Attaches a suppressed exception to its cause through Throwable.addSuppressed directly.
 */
package app.throwable

import app.compat.ThrowableCompat

open class ThrowableSuppressionStrategy : ThrowableCompat() {
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
