package app.core

import app.secure.Callback
import com.quaridor.ccmd.ui.ActionRunner
import com.quaridor.ccmd.ui.CcmdActivity

/**
 * Runs the given action data through an [ActionRunner] when the event fires.
 */
class ActionLaunchCallback(
    private val actionData: JsonData,
    private val activity: CcmdActivity?
) : Callback {

    override fun onEvent() {
        // The activity may be null and is passed to ActionRunner as given.
        ActionRunner(null, actionData, activity, null).execute(null)
    }
}
