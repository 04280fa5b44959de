/*
 * Routes a ZipLine command to its handler. It reads the command name from the request data at
 * actionsData.cmd and tags that data with the ZipLine API actions file. It then tries each known
 * name in turn against CommandRegistry. On the first match it creates a card, payment, token,
 * store or pump actions object, and that handler's result replaces the request data.
 */
package zipline

import app.commands.CommandRegistry
import app.core.JsonData
import app.zipline.ZipLineActivatePumpActions
import app.zipline.ZipLineCardActions
import app.zipline.ZipLinePayment
import app.zipline.ZipLineStoreActions
import app.zipline.ZipLineTokenActions
import com.quaridor.ccmd.ui.ActionRunner

class ZipLineActions {

    companion object {

        /**
         * Most handlers receive the runner itself and read what they need from it; the result of
         * this method is whatever the chosen handler returns.
         */
        fun dispatch(action: ActionRunner): JsonData {
            var actionData = action.getRequestData()
            val actionName = actionData.getValueAt("actionsData.cmd")
            // Written before any name is tested, so the tag is already on the object handed to
            // identity and on the fallback result when nothing matches.
            actionData.putString("apiActionsFileName", "ZipLineApiActions.json")
            val matcher = CommandRegistry

            // Names are tested top to bottom and checking stops at the first match, so if two
            // names could match the same command the earlier branch wins.
            if (matcher.matches(actionName, "ZIPLINEACHGETENROLLUSERHTML")) {
                actionData = ZipLineCardActions().enrollUser(action)
            } else if (matcher.matches(actionName, "ZIPLINEACHGETRESETPINHTML")) {
                actionData = ZipLineCardActions().resetPin(action)
            } else if (matcher.matches(actionName, "addPayment")) {
                // Unlike every other branch, identity receives the tagged request JsonData rather
                // than the runner.
                actionData = ZipLineCardActions().identity(actionData)
            } else if (matcher.matches(actionName, "ZipLineACHValidateCard")) {
                actionData = ZipLineCardActions().validateCard(action)
            } else if (matcher.matches(actionName, "ZipLineACHReplaceCard")) {
                actionData = ZipLineCardActions().replaceCard(action)
            } else if (matcher.matches(actionName, "MWSREPLACEZIPLINECARD")) {
                actionData = ZipLineCardActions().replaceMwsCard(action)
            } else if (matcher.matches(actionName, "ZipLinePreAuthIndoorPay")) {
                actionData = ZipLinePayment().startIndoorPayment(action)
            } else if (matcher.matches(actionName, "ZipLinePreAuthOutdoorPay")) {
                actionData = ZipLinePayment().startOutdoorPayment(action)
            } else if (matcher.matches(actionName, "ZipLineAuthOutdoorPay")) {
                actionData = ZipLinePayment().activateOutdoorPump(action)
            } else if (matcher.matches(actionName, "ZipLineGetPaymentAuthToken")) {
                actionData = ZipLineTokenActions().getPaymentAuthToken(action)
            } else if (matcher.matches(actionName, "ZipLineGetUserToken")) {
                actionData = ZipLineTokenActions().requestUserToken(action)
            } else if (matcher.matches(actionName, "ZipLineGetTransactionToken")) {
                actionData = ZipLineTokenActions().getTransactionToken(action)
            } else if (matcher.matches(actionName, "ZipLineGetStores")) {
                actionData = ZipLineStoreActions().getStores(action)
            } else if (matcher.matches(actionName, "GETLOCATIONSWITHZIPLINE")) {
                actionData = ZipLineStoreActions().syncStores(action)
            } else if (matcher.matches(actionName, "ZipLineActivateStorePump")) {
                actionData = ZipLineActivatePumpActions().activatePump(action)
            } else if (matcher.matches(actionName, "ZipLineCancelTransaction")) {
                actionData = ZipLinePayment().cancelOutdoorPayment(action)
            } else if (matcher.matches(actionName, "ZipLineGetTransactionResultIndoorPay")) {
                actionData = ZipLinePayment().pollIndoorResult(action)
            } else if (matcher.matches(actionName, "ZipLineGetTransactionResult")) {
                actionData = ZipLinePayment().getTransactionResult(action)
            } else if (matcher.matches(actionName, "ZipLineStopPolling")) {
                actionData = ZipLinePayment().cancelIndoorPayment(action)
            }

            // Either a handler's JsonData or, when no name matched, the request data with only the
            // file name tag added.
            return actionData
        }
    }
}
