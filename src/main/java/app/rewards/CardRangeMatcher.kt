package app.rewards

import android.text.TextUtils
import app.core.DataList
import app.core.JsonData

class CardRangeMatcher(paymentParticipantsList: MutableList<JsonData>) : BaseRewardsModel() {

    //region Vars
    private var participants = DataList(paymentParticipantsList)

    //endregion

    fun findParticipantsByCard(cardNumber: String): DataList {
        // inspect  ranges
        var participantsRanges = DataList()
        participants.getItems().forEach { paymentParticipant ->
            paymentParticipant.queryList("participant.ranges").forEach {
                var rangeStart = it.getString("start")
                var rangeEnd = it.getString("end")
                // Only equal-length strings are compared, so digit strings order as numbers, and
                // both bounds belong to the range: with start "4000" and end "4999", "4000",
                // "4500" and "4999" match.
                if (!TextUtils.isEmpty(rangeStart) && !TextUtils.isEmpty(rangeEnd) && rangeStart.length == cardNumber.length && rangeEnd.length == cardNumber.length && rangeStart <= cardNumber && rangeEnd >= cardNumber) {
                    // Each matching range yields its own entry holding that one range in place of
                    // the list, so a participant can appear more than once.
                    var participantData = JsonData(paymentParticipant.getObject("participant").toString())
                    participantData.remove("ranges")
                    participantData.putData("range", it)
                    var participant = JsonData().apply { this.putData("participant", participantData) }
                    participantsRanges.add(participant)
                }
            }
        }
        return participantsRanges
    }
}
