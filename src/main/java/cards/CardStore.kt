package cards

import app.core.ApiActionsRegistry
import app.core.DataStore
import app.core.JsonData
import app.secure.Callback
import app.secure.EventBus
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
         * does nothing before). The cards are asked for by the member's account number: while
         * UserData is not stored yet (a sign-in stores it after its answer), once it is.
         */
        fun sync() {
            val userData = DataStore.getInstance().getData("UserData")
            if (UiUtils.hasCredentials() && (userData == null || userData.isEmpty())) {
                EventBus.getInstance().register("UserDataAvailable", SyncOnce())
            } else if (UiUtils.hasCredentials()) {
                val loadData = JsonData()
                loadData.putData("actionsData", JsonData("{\"cmd\":\"GETRETAILERCARDS\"}"))
                ApiActionsRegistry.getInstance().loadApi(null, "GETRETAILERCARDS", loadData)
            }
        }

        private class SyncOnce : Callback {
            private var done = false

            override fun onEvent() {
                if (!done) {
                    done = true
                    sync()
                }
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
