package cards

import app.core.ApiActionsRegistry
import app.core.JsonData
import app.ui.UiUtils
import zipline.ZipLineEntryPoint

/**
 * The member's cards on this device. sync() reloads them from the server (GETRETAILERCARDS, which
 * hands the full list back to saveCards); saveCards keeps the card enrolled with ZipLine.
 */
class CardStore {

    companion object {

        /**
         * Only for a member with credentials, and only once the API registry is initialised (it
         * does nothing before).
         */
        fun sync() {
            if (UiUtils.hasCredentials()) {
                val loadData = JsonData()
                loadData.putData("actionsData", JsonData("{\"cmd\":\"GETRETAILERCARDS\"}"))
                ApiActionsRegistry.getInstance().loadApi(null, "GETRETAILERCARDS", loadData)
            }
        }

        /**
         * cards: {"cards":[…]}, every card of the member.
         */
        @JvmStatic
        fun saveCards(cards: JsonData) {
            ZipLineEntryPoint.handleCardData(cards)
        }
    }
}
