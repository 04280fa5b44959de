package app.cards

import app.core.DataStore
import app.core.JsonData
import app.rewards.BaseRewardsModel

/**
 * Payment card model. A subclass points the card number, card type and enrollment status keys at
 * its own card data (paths such as "ZipLineCardData.cardNumber"), and the getters resolve them.
 * The companion formats the member's payment cards with the payment card config
 * (PaymentCardConfigData, built by OfferDisplayConfig.buildCardConfig).
 */
open class PaymentCardMapper : BaseRewardsModel() {
    private var cardNumberKey: String = ""
    private var cardTypeKey: String = ""
    private var enrollmentStatusKey: String = ""

    fun setCardNumberKey(key: String) {
        cardNumberKey = key
    }

    fun setCardTypeKey(key: String) {
        cardTypeKey = key
    }

    fun setEnrollmentStatusKey(key: String) {
        enrollmentStatusKey = key
    }

    fun getCardNumber(): String = evaluate(cardNumberKey)

    fun getCardType(): String = evaluate(cardTypeKey)

    fun getEnrollmentStatus(): String = evaluate(enrollmentStatusKey)

    companion object {
        /**
         * The cards of the last mapCards call, which mapCardConfig summarises.
         */
        private var mappedCards: List<JsonData> = emptyList()

        /**
         * Each card's derivedData takes the participant config whose udk is the card's
         * orgRetailerId (without its ranges), and singleSwipeToggleEnabled: "true" when that
         * participant shows the single swipe toggle and does not disable it. A card without a
         * matching participant gets "false".
         */
        fun mapCards(cards: List<JsonData>): List<JsonData> {
            val participants = mutableMapOf<String, JsonData>()
            val cardConfig = DataStore.getInstance().getData("PaymentCardConfigData")
            if (cardConfig != null) {
                for (config in cardConfig.queryList("derivedData.paymentCardConfig")) {
                    val participant = config.getObject("participant") ?: continue
                    participants.put(participant.getString("udk"), participant)
                }
            }

            for (card in cards) {
                val derivedData = card.getObject("derivedData") ?: JsonData()
                val participant = participants[card.getString("orgRetailerId")]
                var toggleEnabled = false
                if (participant != null) {
                    val participantData = JsonData(participant.toString())
                    participantData.remove("ranges")
                    derivedData.putData("participant", participantData)
                    toggleEnabled = participant.getString("singleSwipeToggleDisplay").equals("true", true) &&
                        !participant.getString("singleSwipeToggleDisabled").equals("true", true)
                }
                derivedData.putString("singleSwipeToggleEnabled", toggleEnabled.toString())
                card.putData("derivedData", derivedData)
            }
            mappedCards = cards
            return cards
        }

        /**
         * Adds globalSingleSwipeToggleStatus to config: "true" when the last mapped cards have at
         * least one card with the toggle enabled and all such cards are opted in, else "false".
         */
        fun mapCardConfig(config: JsonData): JsonData {
            val toggleCards = mappedCards.filter {
                it.getValueAt("derivedData.singleSwipeToggleEnabled") == "true"
            }
            val allOptedIn = toggleCards.isNotEmpty() && toggleCards.all {
                it.getValueAt("enrollmentStatus.SingleSwipe").equals("OPTIN", true)
            }
            config.putString("globalSingleSwipeToggleStatus", allOptedIn.toString())
            return config
        }
    }
}
