package app.core

import app.secure.Callback
import app.secure.EventBus
import com.quaridor.ccmd.ui.ActionRunner

/**
 * Tracks preference ids whose eligibility verification is still pending and
 * wires the eligibility events to the action that waits for them.
 */
object EligibilityManager {

    val accessor = EligibilityAccessor()

    /**
     * The set is shared by every caller and is handed out as the live set, so changes made through
     * the getter affect the next check.
     */
    private var verifiedIds = HashSet<Int>()

    fun getVerifiedIds(): HashSet<Int> {
        return verifiedIds
    }

    class EligibilityAccessor {

        fun checkVerification(id: Int, preferenceId: String): Boolean {
            // An id flagged on a previous call is cleared and passes this time.
            if (getVerifiedIds().contains(id)) {
                // Removing the id makes the flag one-shot: the next check for the same id falls
                // through to the stored preferences again.
                getVerifiedIds().remove(id)
                return true
            }

            // Otherwise look at the stored UserData preferences for a set
            // verification flag.
            val data = DataStore.getInstance().getData("UserData")
            val preferences = data.getList("preferences")
            for (item in preferences) {
                val preference = item as JsonData
                if (preference.getString("id") == preferenceId) {
                    if (!preference.has("verification")) {
                        // A matching preference with no verification object passes straight away.
                        return true
                    }
                    val verification = preference.getObject("verification")
                    val keys = verification.keys()
                    while (keys.hasNext()) {
                        val value = verification.getBoolean(keys.next().toString())
                        if (value) {
                            // Any true flag records the id and fails this call, so the following
                            // call for the same id passes.
                            getVerifiedIds().add(id)
                            return false
                        }
                    }
                }
            }

            // Also reached when no preference matches preferenceId, or when every flag is false.
            return true
        }

        fun subscribeEvents(action: ActionRunner) {
            val bus = EventBus.instance.bus()
            bus.subscribe("EligibilityVerified", VerifiedCallback(action))
            // Going back drops the whole EligibilityVerified subscription, so the waiting action
            // never runs.
            bus.subscribe("BackEvent", BackCallback())
        }
    }

    /**
     * Runs the action passed at subscription time each time EligibilityVerified is posted.
     */
    class VerifiedCallback(private var action: ActionRunner) : Callback {
        override fun onEvent() {
            action.execute(null)
        }
    }

    class BackCallback : Callback {
        override fun onEvent() {
            EventBus.instance.bus().unregister("EligibilityVerified")
        }
    }
}
