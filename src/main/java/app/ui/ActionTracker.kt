/*
 * Turns action names into bus events through one shared tracker held by a private holder object.
 */
package app.ui

import app.secure.EventBus
import java.util.Locale

class ActionTracker {
    fun trackAction(action: String) {
        // Root-locale upper-casing makes matching ignore case, so "verifyEligibility" still posts
        // "EligibilityVerified".
        when (action.uppercase(Locale.ROOT)) {
            "VERIFYELIGIBILITY" -> EventBus.getInstance().post("EligibilityVerified")
            else -> {
                /* Unknown actions are simply ignored */
            }
        }
    }

    companion object {
        val instance: ActionTracker
            get() = InstanceHolder.getInstance()
    }

    private object InstanceHolder {
        private val instance = ActionTracker()
        fun getInstance(): ActionTracker {
            return instance
        }
    }
}
