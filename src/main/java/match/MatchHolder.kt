package match

import app.core.DataStore
import app.core.SelectionState

/**
 * Holds the card-range matches (MatchingLoyaltyCardRangeData, MatchingPaymentCardRangeData) that
 * MATCHLOYALTYCARDSRANGE and MATCHPAYMENTCARDSRANGE write. init() starts a launch with none, and
 * with no loyalty match selected.
 */
object MatchHolder {

    fun init() {
        DataStore.getInstance().storeWithPolicy("MatchingLoyaltyCardRangeData", null, "no")
        SelectionState.getInstance().removeSelection("MatchingLoyaltyCardRangeData.retailers[selected]")
        DataStore.getInstance().storeWithPolicy("MatchingPaymentCardRangeData", null, "no")
    }
}
