package app.commands

/**
 * Matching of action command names.
 */
object CommandRegistry {

    /**
     * True when the command is the given name, ignoring case, so "SnapInSupport" matches
     * "SNAPINSUPPORT". A null command matches nothing.
     */
    @JvmStatic
    fun matches(command: String?, name: String): Boolean {
        return name.equals(command, ignoreCase = true)
    }
}
