/*
 * Forwards action data resolution to SnapInActions and returns the data that delegate resolves for
 * the given action and context.
 */
package app.actions

import android.content.Context
import app.core.JsonData
import com.quaridor.ccmd.ui.ActionRunner

class ActionRouter {

    companion object {

        @JvmStatic
        fun resolveData(action: ActionRunner, context: Context): JsonData {

            val data = SnapInActions.resolveData(action, context)
            return data
        }
    }
}
