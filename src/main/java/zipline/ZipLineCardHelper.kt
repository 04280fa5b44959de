/*
 * Keeps ZipLine data in the shared DataStore after API calls. It saves the payment session and
 * token from a transaction token response, and the card enrolled with ZipLine from a card list.
 * routeAction decides which responses are saved, and it always hands the response back unchanged.
 */
package zipline

import app.core.DataStore
import app.core.JsonData

class ZipLineCardHelper {

    companion object {


        /**
         * Saves token data that is used during payment to DataStore
         */
        private fun saveTokenData(data: JsonData): JsonData {

            // Merges into any earlier saved entry instead of replacing it, so a response lacking
            // SessionID or Token keeps the previous value for that key.
            var tokenData = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            if (tokenData == null || tokenData.isEmpty()) {
                tokenData = JsonData()
            }

            if (data.has("SessionID")) {
                tokenData.putString("SessionID", data.getString("SessionID"))
            }

            if (data.has("Token")) {
                tokenData.putString("Token", data.getString("Token"))
            }

            // The merged object is written back under the same key each time.
            DataStore.getInstance().storeData("ZipLinePaymentAuthTokenData", tokenData)
            return data
        }



        /**
         * Only ZipLineGetTransactionToken has a side effect; every other name returns the data
         * directly.
         */
        fun routeAction(actionName: String, data: JsonData): JsonData {
            when (actionName) {
                "ZipLineGetTransactionToken" -> return saveTokenData(data)
                else -> return data
            }
        }

        /**
         * Stores the last card enrolled with Zipline, or null if there is none
         */
        fun saveCardData(data: JsonData) {
            val cardList = data.getList("cards")
            var defaultCard: JsonData? = null

            // Every card is checked and the variable is overwritten on each match, so with several
            // Zipline cards the last one in the list is kept.
            for (card in cardList) {
                val status = card.getObject("enrollmentStatus")
                if (status != null && !status.isEmpty()) {
                    if (status.has("Zipline")) {
                        defaultCard = card
                    }
                }
            }

            // Stored even when null, which replaces any card saved earlier.
            DataStore.getInstance().storeData("ZipLineCardData", defaultCard)
        }
    }
}
