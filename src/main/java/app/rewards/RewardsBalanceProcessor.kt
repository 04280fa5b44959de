/*
 * Turns a balance response into display-ready data by adding a "derivedData" section to the same
 * JsonData it was given and returning it. process first runs processRewards, which labels, orders
 * and indexes each participant's rewards and adds conversion figures per reward type. It then runs
 * mergeRewardOffers, which fills in missing attribution fields, merges offers that share an
 * "attributionUdk" into one entry with summed amounts and orders the result by priority. Both
 * steps read the "derivedData" already present, or start a new one, and write it back under that
 * key, so the second keeps the first one's entries.
 */
package app.rewards

import app.core.AppCache
import app.core.DataList
import app.core.DataStore
import app.core.JsonData
import app.secure.AppLog
import app.ui.UiUtils
import org.json.JSONObject

/**
 *  Helper class to process balance api data
 */
class RewardsBalanceProcessor : BaseRewardsModel() {

    /**
     * Holds no state: every call works only on the JsonData passed in and on values read from
     * DataStore, AppCache and static content.
     */
    companion object {

        //region Operations

        fun process(balanceData: JsonData): JsonData {
            // Without "rewardDetails" neither step has input, so the data comes back untouched.
            if (!balanceData.has("rewardDetails")) {
                return balanceData
            }

            // Runs first so that the "derivedData" it writes is what mergeRewardOffers reads back
            // at its start and then extends.
            processRewards(balanceData)

            mergeRewardOffers(balanceData)

            return balanceData
        }
        //endregion

        private fun mergeRewardOffers(data: JsonData): JsonData {
            val tempBalanceData = data.getObject("rewardDetails").toString()
            var balanceData = JsonData(tempBalanceData)

            if (!balanceData.has("rewardOffers")) {
                return data
            }

            var balanceRaw = balanceData.toString()
            var offers = JsonData(balanceRaw).getDataList("rewardOffers")
            if (offers.isEmpty()) {
                return data
            }

            // getObject can return null here, so a missing "derivedData" starts as an empty
            // object.
            var derivedData = data.getObject("derivedData") ?: JsonData()
            // attribution default values for missing ones
            val attributionAttrs = UiUtils.parseNameValues("|~ StaticContent.AppOfferUdkAttributes.Container.AppOfferUdkAttributesContainer ~|")
            // priority values used to order the merged offers
            val priorityAttrs = UiUtils.parseNameValues("|~ StaticContent.AppOfferUdkAttributes.PriorityContainer.AppOfferUdkAttributesContainer ~|")

            // add missing attributes
            offers.getItems().forEach {
                // Runs before grouping, because it gives every offer an "attributionUdk" (the
                // literal "null" at worst), which is the field groupBy uses.
                applyAttributionDefaults(it, attributionAttrs)
            }

            var mergedOffers = DataList()

            // Groups with an empty key are skipped and their offers appear nowhere in the merged
            // list.
            var groups = offers.groupBy("attributionUdk")
            groups.forEach {
                if (it.key.isNotEmpty()) {
                    // The group's first offer is reused as the merged entry and is overwritten
                    // with the totals below.
                    val offer = it.value[0]
                    var total = 0.0
                    var totalRedeemable = 0.0
                    var totalUnRedeemable = 0.0
                    var offerUdks = ArrayList<String>()
                    it.value.forEach {
                        // Each amount is read as a string and parsed. Text that isn't a number
                        // throws NumberFormatException, which nothing here catches, so it leaves
                        // process.
                        val rew = it.getString("totalRewards").toDouble()
                        total += rew
                        val redeem = it.getString("redeemableRewards").toDouble()
                        totalRedeemable += redeem
                        val unRedeem = it.getString("unRedeemableRewards").toDouble()
                        totalUnRedeemable += unRedeem
                        offerUdks.add(it.getString("offerUdk"))
                    }

                    // The sums replace the first offer's own amounts. For example, totalRewards
                    // "100" and "50" in one group give 150.0.
                    offer.putDouble("totalRewards", total)
                    offer.putDouble("redeemableRewards", totalRedeemable)
                    offer.putDouble("unRedeemableRewards", totalUnRedeemable)
                    if (offer.has("attributionUdk")) {
                        if (offer.isNull("attributionUdk")) {
                            offer.putString("attributionUdk", "Other Reward")
                        } else {
                            var attributionUdk = offer.getString("attributionUdk");
                            if (attributionUdk.isEmpty()) {
                                offer.putString("attributionUdk", "Other Reward")
                            }
                        }
                    }
                    if (offer.has("attribution")) {
                        if (offer.isNull("attribution")) {
                            offer.putString("attribution", "Other Reward")
                        } else {
                            var attribution = offer.getString("attribution");
                            if (attribution.isEmpty()) {
                                offer.putString("attribution", "Other Reward")
                            }
                        }
                    }
                    // The single "offerUdk" gives way to "offerUdks", built from the toString form
                    // of the list of every member's offerUdk.
                    offer.remove("offerUdk")
                    offer.putJsonArray("offerUdks", offerUdks.toString())
                    mergedOffers.add(offer)
                }

            }


            // Sorting by amount comes first, so any offer that sortOffersByPriority doesn't pull
            // forward keeps this order at the end.
            mergedOffers = mergedOffers.sortBy("totalRewards", false)

            mergedOffers = sortOffersByPriority(mergedOffers, priorityAttrs)
            derivedData.putDataListFrom("sortedRewardsByOffer", mergedOffers)

            data.putData("derivedData", derivedData)

            return data
        }

        private fun processRewards(data: JsonData): JsonData {
            if (!data.has("rewardDetails")) {
                return data
            }
            var rewardData = data.getObject("rewardDetails")

            if (!rewardData.has("rewardsByParticipant") && !rewardData.has("balanceByRewardType")) {
                return data
            }

            // Falls back to "participantUdk" from SettingsData when no "defaultRetailerUdk" is
            // set. Both may be empty, and applyDefaultRetailer then skips the default entry.
            var defaultRetailerUdk =
                DataStore.getInstance().getData("SettingsData").getString("defaultRetailerUdk")
            if (defaultRetailerUdk.isEmpty()) {
                defaultRetailerUdk =
                    DataStore.getInstance().getData("SettingsData").getString("participantUdk")
            }

            var derivedData = data.getObject("derivedData") ?: JsonData()

            // process rewardsByParticipant
            var rewardsByParticipant = rewardData.getDataList("rewardsByParticipant")
            if (!rewardsByParticipant.isEmpty()) {
                var processedRewards = JsonData()

                // sort by reward amount
                var rewards = rewardsByParticipant.sortBy("totalRewards", false)

                var participantDisplayNames = getParticipantDisplayNames()
                var defaultRewards = JsonData()
                // apply participant aliases
                for (participantRewards in rewards.getItems()) {
                    var participantUdk = participantRewards.getString("participantUdk")
                    // An exact participantUdk match in the display-name table wins. Otherwise the
                    // table's "OTHER" entry is used, and if neither exists no display name is set.
                    if (participantDisplayNames.has(participantUdk)) {
                        participantRewards.putString(
                            "participantUdkDisplayName",
                            participantDisplayNames.getString(participantUdk)
                        )
                    } else if (participantDisplayNames.has("OTHER")) {
                        participantRewards.putString(
                            "participantUdkDisplayName",
                            participantDisplayNames.getString("OTHER")
                        )
                    }

                    // If several entries carry "49004", the last one seen is the one moved.
                    if (participantUdk == "49004") {
                        defaultRewards = participantRewards
                    }
                    // Keyed by participantUdk, so a repeated udk keeps only its last entry in
                    // "participants".
                    processedRewards.putData(participantUdk, participantRewards)

                }

                // Moves the remembered entry to index 0, so it leads the sorted list whatever its
                // amount.
                if (!defaultRewards.isEmpty()) {
                    rewards.remove(defaultRewards)
                    rewards.insert(0,defaultRewards)

                }
                derivedData.putData("participants", processedRewards)
                derivedData.putDataListFrom("sortedRewardsByParticipants", rewards)

                data.putData("derivedData", derivedData)

            }

            // Any exception in this loop is logged and swallowed. Reward types stored before it
            // stay in derivedData.
            try {
                // apply the default retailer and conversion data to each reward type
                val balanceByRewardType = rewardData.getObject("balanceByRewardType")
                val iterator: Iterator<String> = balanceByRewardType.keys()
                while (iterator.hasNext()) {
                    val key: String = iterator.next()
                    val rewardTypeRewards = balanceByRewardType.getObject(key)
                    derivedData.putData(key, applyDefaultRetailer(rewardTypeRewards, defaultRetailerUdk))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                AppLog.verbose("Balance", "Exception : " + e)
            }


            // Written again here because the participant branch above may not have run.
            data.putData("derivedData", derivedData)

            return data
        }

        private fun applyDefaultRetailer(data: JsonData, defaultRetailerUdk: String): JsonData {
            // apply default retailer
            var rewardsByParticipant = data.getObject("rewardsByParticipant")
            var iterator = rewardsByParticipant.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                // Each participant's reward gets its conversion figures, and the result is stored
                // back under the same key.
                val participantReward = rewardsByParticipant.getObject(key)
                // apply conversion information
                rewardsByParticipant.putData(key,computeConversion(participantReward))
            }

            // check if the default retailer's rewards data came from the service
            if (defaultRetailerUdk.isNotEmpty() && rewardsByParticipant.getObject(
                    defaultRetailerUdk
                ) != null
            ) {
                // found set that as the default retailer
                rewardsByParticipant.putData("defaultRetailer", rewardsByParticipant.getObject(defaultRetailerUdk))
            }


            // Puts the updated map back on the reward-type object, which the caller stores in
            // derivedData under the reward type's key.
            data.putData("rewardsByParticipant", rewardsByParticipant)
            return data
        }

        private fun computeConversion(data: JsonData): JsonData {
            try {
                // A missing "redeemableRewards" counts as 0.
                var redeemableReward = data.getInt("redeemableRewards", 0)

                var sourceCurrencyValue =
                    Integer.parseInt(data.getValueAt("conversion.sourceCurrencyValue"))
                var sourceCurrencyLimit =
                    Integer.parseInt(data.getValueAt("conversion.sourceCurrencyLimit"))
                var destinationCurrencyValue =
                    data.getValueAt("conversion.destinationCurrencyValue")?.toDouble() ?: return data

                // Progress is the remainder toward the next unit. For example, 2500 redeemable
                // with sourceCurrencyValue 1000 gives 500. A sourceCurrencyValue of 0 throws
                // ArithmeticException here, which is caught, and nothing is written.
                data.putIntAtPath("conversion.progress", redeemableReward % sourceCurrencyValue)

                // Integer division after capping at the limit. With 2500 redeemable, limit 2000
                // and value 1000, min gives 2000 and 2000 / 1000 gives a ratio of 2. 999
                // redeemable gives 0.
                var ratio=(Math.min(redeemableReward , sourceCurrencyLimit)/sourceCurrencyValue)

                // Continuing the example, a ratio of 2 with a destinationCurrencyValue of 5.0
                // gives 10.0.
                var redeemAmount = (ratio*destinationCurrencyValue)

                data.putDoubleAtPath("conversion.redeemableAmount", redeemAmount)

            } catch (e: Exception) {
                // A missing or non-numeric conversion field ends the method here, and the data is
                // returned with whatever was written before the failure.
                e.printStackTrace()
            }
            return data
        }

        private fun getParticipantDisplayNames(): JsonData {
            val cached = AppCache.getCache().getCached(
                "session",
                "AppParticipantUDKDisplayName"
            )
            // A table cached earlier in the "session" scope is reused without parsing static
            // content again.
            if (cached is JsonData) {
                return cached
            }


            val nameValues =
                UiUtils.parseNameValues("|~ StaticContent.AppParticipantUDKDisplayName.Container.AppParticipantUDKDisplayNameContainer ~|")

            // An empty table isn't cached, so the next call parses it again.
            if (!nameValues.isEmpty()) {
                // cache it
                AppCache.getCache().putCached(
                    "session",
                    "AppParticipantUDKDisplayName",
                    nameValues
                )
            }
            return nameValues
        }

        //region Private Operations
        private fun applyAttributionDefaults(offer: JsonData, attributionValues: JsonData): JsonData {
            // Adds this fixed pair to the shared attribution table on every call, overwriting any
            // value that key already had.
            attributionValues.putString("EBO443", "Goldinallitsforms")
            val iterator: Iterator<String> = attributionValues.keys()
            var key: String
            while (iterator.hasNext()) {
                key = iterator.next()
                // offerUdk is compared to each table key ignoring case. A matching default is
                // applied only when "attributionUdk" is absent or null, so a value sent by the
                // service is kept.
                if (offer.has("offerUdk") && offer.getString("offerUdk").equals(key, ignoreCase = true)) {
                    if(!offer.has("attributionUdk")) {
                        offer.putString("attributionUdk", attributionValues.getString(key))
                    }
                    if(offer.isNull("attributionUdk")) {
                        offer.putString("attributionUdk", attributionValues.getString(key))
                    }
                }
            }
            // After this point every offer has both "attributionUdk" and "attribution", set to the
            // literal text "null" when absent.
            if(!offer.has("attributionUdk")){
                offer.putString("attributionUdk", "null")
            }
            if (offer.has("attributionUdk")&& offer.getString("attributionUdk") == JSONObject.NULL) {
                offer.putString("attributionUdk", "null")
            }

            if(!offer.has("attribution")){
                offer.putString("attribution", "null")
            }

            if (offer.has("attribution")&& offer.getString("attribution") == JSONObject.NULL) {
                offer.putString("attribution", "null")
            }
            return offer
        }


        /**
         * Builds a new list from the matches in priority order, followed by every offer left in
         * the input in its incoming order.
         */
        private fun sortOffersByPriority(offers: DataList, priorityAttrs: JsonData): DataList {
            var sortedOffers = DataList()
            var priorityMap: MutableMap<String, String> =
                HashMap()
            // Entered before the configured priorities, so a configured value for the same key
            // replaces this "0".
            priorityMap.put("EBO443", "0") // move no related one to top
            var iterator = priorityAttrs.keys()
            while (iterator.hasNext()) {
                var attrUdk = iterator.next()
                priorityMap.put(attrUdk, priorityAttrs.getString(attrUdk))
            }

            // Priorities are compared as strings, so "10" sorts before "2".
            priorityMap.toList().sortedBy { it.second }.toMap()
                .forEach {
                    // At most one offer is taken per key: the one findContaining returns for the
                    // key wrapped in quotes.
                    var offer = offers.findContaining("\"" + it.key + "\"")

                    if (!offer.isEmpty()) {
                        sortedOffers.add(offer)
                        // Removing the match stops the loop below from adding it a second time.
                        offers.remove(offer)
                    }
                }

            for (offer in offers) {
                sortedOffers.add(offer)
            }

            return sortedOffers
        }

        //endregion
    }
}
