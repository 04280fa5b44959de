package app.compat

/** Adds a suppressed exception to a cause; subclasses choose how. */
open class ThrowableCompat {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {}
}
