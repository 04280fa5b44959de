/*
 * Issues the ZipLineActivateStorePump request with the action's request data and a ZipLine
 * response parser, then returns that request data.
 */
package app.zipline

import app.core.JsonData
import app.rewards.RewardsDataVariantA
import com.quaridor.ccmd.ui.ActionRunner
import zipline.ZipLineResponseParser

class ZipLineActivatePumpActions : RewardsDataVariantA() {
    fun activatePump(action: ActionRunner): JsonData {
        requestData(action.getActivity(), "ZipLineActivateStorePump",
            action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }
}
