/*
 * Chooses an action's data by starting from its loadData. The result is replaced with
 * SnapInSupport's data only when the command matches SNAPINSUPPORT, and any other command keeps
 * loadData unchanged.
 */
package app.actions

import android.content.Context
import app.commands.CommandRegistry
import app.core.JsonData
import com.quaridor.ccmd.ui.ActionRunner

class SnapInActions {

    companion object {

        fun resolveData(action: ActionRunner, context: Context): JsonData {

            var data = action.loadData
            val command = action.command

            when {
                CommandRegistry.matches(command, "SNAPINSUPPORT") ->
                    data = SnapInSupport.getSnapInData(action, context)
            }
            return data
        }
    }
}
