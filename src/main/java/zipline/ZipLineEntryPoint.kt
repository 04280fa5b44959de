package zipline

import app.core.JsonData
import app.secure.EventBus
import app.ui.UiUtils
import app.zipline.ZipLinePayment
import com.quaridor.ccmd.ui.ActionRunner

/**
 * ZipLine action entry point
 *
 * Dispatches ZipLine specific API commands, posts the logout event and stores ZipLine card data.
 */
class ZipLineEntryPoint {

    companion object {

        fun handleAction(action: ActionRunner): JsonData {
            // Unmatched commands come back as the request data.
            return ZipLineActions.dispatch(action)
        }

        fun handleLogout() {
            // Only post the logout event when the user has credentials
            if (UiUtils.hasCredentials()) {
                EventBus.getInstance().post("LogoutEvent", ZipLinePayment.ClearUserTokenCallback())
            }
        }

        fun handleCardData(data: JsonData) {
            ZipLineCardHelper.saveCardData(data)
        }

    }
}
