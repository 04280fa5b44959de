/*
 * Turns raw JSON payloads into display-ready data. Each public transform takes a JsonData, writes
 * computed fields (mostly under "derivedData") and returns the same instance.
 * buildOfferDerivedData sorts an offer into categories by reward type, product count and unit
 * rules, joins those categories into a key, and resolves a template from the shared displayFormats
 * table. aggregateAttributeRewards reads those stored categories back to pick its own template,
 * and it returns the offer unchanged when derivedData is absent, so it depends on
 * buildOfferDerivedData running first. The card transforms group card ranges per participant and
 * fetch terms through ApiClient; when no card config is stored, they dispatch sync actions instead
 * of formatting.
 */
package app.core

import app.api.ApiClient
import api.ApiRequest
import app.data.util.StringUtils
import app.cards.PaymentCardMapper
import app.rewards.OfferCategoryDerivation
import app.rewards.RewardsBalanceProcessor
import app.ui.ActionDispatcher

/**
 * Derives display data for offers, member attributes and payment cards.
 * Each transform receives a JsonData, mutates it and returns it.
 */
class OfferDisplayConfig {

    /**
     * The companion's init block runs once, on first access to the companion. That fills
     * displayFormats before any transform here can read it.
     */
    companion object OfferDataTransforms {

        /**
         * Keys join underscore-separated categories in the order reward category, visit type,
         * offer type, product group type and product reward category; attribute keys carry an
         * extra "attributeRewardsDisplayValue__" prefix. Values are templates whose |~ ... ~|
         * sections StringUtils.resolveExpression fills from the data it is given. The map is
         * shared by all callers and is written only during init.
         */
        private val displayFormats = mutableMapOf<String, String>()
        private val participantCache = mutableMapOf<String, JsonData>()

        /** Populates the display format lookup table used by aggregateAttributeRewards and buildOfferDerivedData. */
        private fun initDisplayFormats() {
            // SINGLE_PRODUCT Award Amount
            displayFormats.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW" , "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            // DIFF_REQ_REW keys are chosen when products[0].requiredunits is blank or differs from
            // rewardunits, so their templates spell out the required units.
            displayFormats.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW" , "Buy |~ Local.products[0].requiredunits ~|, SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")

            // SAME_REWARD_TYPE Award Amount
            displayFormats.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW" , "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            displayFormats.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW" , "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")

            // Basket Award Amount
            displayFormats.put("AMT_OFF__SINGLE_VISIT__BASKET_OFFER" , "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|")

            // SINGLE_PRODUCT Percent 100%
            displayFormats.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW" , "FREE")
            // A 100% discount resolves to the fixed text "FREE" for every product grouping, so no
            // offer fields are substituted.
            displayFormats.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW" , "FREE")

            // SAME_REWARD_TYPE Percent 100%
            displayFormats.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW" , "FREE")
            displayFormats.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW" , "FREE")

            // DIFF_REWARD_TYPE Percent 100%
            displayFormats.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__SAME_REQ_REW" , "FREE")
            // In this table, only the 100% category has DIFF_REWARD_TYPE keys. A mixed-reward-type
            // offer of any other category finds no entry and falls back to DEFAULT.
            displayFormats.put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__DIFF_REQ_REW" , "FREE")

            // Basket Percent 100%
            displayFormats.put("PERCNT_OFF_100__SINGLE_VISIT__BASKET_OFFER" , "FREE")

            // SINGLE_PRODUCT Percent 1% - 99%
            displayFormats.put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW" , "|~ Local.rewardAmount ~|% OFF")
            // Both unit counts come from the first product only, even if the offer lists more
            // products.
            displayFormats.put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW" , "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount ~|% OFF")

            // Basket Percent 1% - 99%
            displayFormats.put("PERCNT_OFF_1_99__SINGLE_VISIT__BASKET_OFFER" , "|~ Local.rewardAmount ~|% OFF")

            // SINGLE_PRODUCT Target Price
            displayFormats.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW" , "|~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            displayFormats.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW" , "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|")

            // SAME_REWARD_TYPE Target Price
            displayFormats.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW" , "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|")
            displayFormats.put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW" , "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|")

            // SINGLE_PRODUCT Cents Per Gallon
            displayFormats.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW" , "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")
            // Cents-per-gallon templates format the amount as currency and append "/gal", whatever
            // the grouping.
            displayFormats.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW" , "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")

            // SAME_REWARD_TYPE Cents Per Gallon
            displayFormats.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW" , "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")
            displayFormats.put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW" , "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")

            // Basket Cents Per Gallon
            displayFormats.put("CPG__SINGLE_VISIT__BASKET_OFFER" , "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal")

            // SINGLE_PRODUCT Points
            displayFormats.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW" , "|~ Local.rewardAmount ~| PTS")
            displayFormats.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW" , "|~ Local.rewardAmount ~| PTS")

            // SAME_REWARD_TYPE Points
            displayFormats.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW" , "|~ Local.rewardAmount ~| PTS")
            displayFormats.put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW" , "|~ Local.rewardAmount ~| PTS")

            // Basket Points
            displayFormats.put("POINTS__SINGLE_VISIT__BASKET_OFFER" , "|~ Local.rewardAmount ~| PTS")


            //LOW/HIGH Basket Amount
            displayFormats.put("LOW_AMT__SINGLE_VISIT__BASKET_OFFER" , "FREE")
            // An unrecognised rewardType keeps its own name as the reward category, so rewardType
            // "LOW_AMT" or "HIGH_AMT" on a basket offer lands on these keys.
            displayFormats.put("HIGH_AMT__SINGLE_VISIT__BASKET_OFFER" , "FREE")

            ///Default
            displayFormats.put("DEFAULT" , "See Details")
            // Offer Attribute Formats
            displayFormats.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW" , "|~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
            // Attribute templates read singleProductRequiredUnits, singleProductRewardUnits and
            // aggregateRewardAmount, which aggregateAttributeRewards places in its own
            // templateData rather than on the offer. Only TARGET_PRC has attribute templates, so
            // other categories get totals without display text.
            displayFormats.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW" , "Buy |~ Local.singleProductRequiredUnits ~|, Get |~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
            displayFormats.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW" , "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
            displayFormats.put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW" , "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|")
        }

        init {
            // Runs before any transform reads the table.
            initDisplayFormats()
        }

        fun formatBalance(balanceData: JsonData): JsonData {
            // Delegates entirely to RewardsBalanceProcessor.process, which returns the result.
            return RewardsBalanceProcessor.process(balanceData)
        }

        /**
         * Rebuilds memberAttributes into derivedData.tiers, a map keyed by participantId. Each
         * entry is a copy of the attribute with "details" replaced by "nextStatus". When name and
         * status are also present, a child object named after the attribute and holding its status
         * is added, and the earlier entry for the same participant is merged in. For example,
         * attributes for participant "7" named Gold (status A) and Silver (status B) end as one
         * tiers["7"] entry with both Gold.status and Silver.status.
         */
        fun normalizeMemberAttributes(memberAttributesData: JsonData): JsonData {
            if (!memberAttributesData.has("memberAttributes")) {
                return memberAttributesData
            }

            // Iterates over a copy parsed from the text, so the input is only changed when
            // derivedData is written back below.
            val rawAttributes = JsonData(memberAttributesData.toString())
            // Keys already in derivedData are kept; only "tiers" is replaced.
            val derivedData = rawAttributes.getObject("derivedData") ?: JsonData()
            val tiersData = JsonData()

            for (attribute in rawAttributes.getList("memberAttributes")) {
                if (attribute.getString("participantId") == null) continue
                val attributeCopy = JsonData(attribute.toString())
                if (attribute.getObject("details") != null) {
                    // When details is present, it must carry a non-empty progress list. Only its
                    // first element becomes nextStatus.
                    val nextStatus = attribute.getObject("details").getList("progress").get(0)
                    attributeCopy.putData("nextStatus", nextStatus)
                }
                // "details" is removed from the copy whether or not it existed.
                attributeCopy.remove("details")
                val participantId = attribute.getString("participantId")
                val name = attribute.getString("name")
                val status = attribute.getString("status")

                // The named tier object is added only when all three strings are non-empty.
                // Otherwise the copy is stored without any merge.
                if (participantId.isNotEmpty() && name.isNotEmpty() && status.isNotEmpty()) {
                    if (tiersData.has(participantId)) {
                        // The earlier entry's fields are merged into the new copy first, so named
                        // tier objects from earlier attributes carry forward.
                        attributeCopy.putAll(tiersData.getObject(participantId))
                    }
                    val tierEntry = JsonData()
                    tierEntry.putString("status", status)
                    attributeCopy.putData(name, tierEntry)
                }
                if (participantId.isNotEmpty()) {
                    // An entry with an empty participantId is dropped. A later entry for the same
                    // participant replaces the stored one, which already includes the merged
                    // fields.
                    tiersData.putData(participantId, attributeCopy)
                }
            }

            derivedData.putData("tiers", tiersData)
            memberAttributesData.putData("derivedData", derivedData)

            // The purchase balance of tier 12805 is capped at 6
            val purchaseBalanceStr = memberAttributesData.getValueAt("derivedData.tiers.12805.nextStatus.purchaseBalance")
            // An empty string means nothing to cap. Integer.parseInt throws NumberFormatException
            // on non-integer text such as "6.5". For example, "9" is rewritten to "6", while "4"
            // is left alone.
            if (purchaseBalanceStr.isNotEmpty()) {
                val purchaseBalance = Integer.parseInt(purchaseBalanceStr)
                if (purchaseBalance > 6) {
                    memberAttributesData.putStringAtPath("derivedData.tiers.12805.nextStatus.purchaseBalance", "6")
                }
            }
            return memberAttributesData
        }

        /**
         * Sums attributeRewards amounts per tag and writes the totals, sorted both ways, into
         * derivedData. It skips offers with mixed product reward types and offers without
         * derivedData. For example, rewards (A, 2.0), (B, 1.5), (A, 1.0) give A = 3.0 and B = 1.5,
         * so the ascending list is [B, A] and the descending list is [A, B].
         */
        fun aggregateAttributeRewards(offerData: JsonData): JsonData {
            if (!offerData.has("attributeRewards")) {
                return offerData
            }

            // The productGroupType checked here is the one stored by buildOfferDerivedData.
            if ("MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE".equals(offerData.getValueAt("derivedData.productGroupType"), true)) {
                return offerData
            }

            val attributeRewards = offerData.queryList("attributeRewards") ?: return offerData
            val derivedData = offerData.getObject("derivedData") ?: return offerData

            val rewardTotals = mutableMapOf<String, Double>()
            for (reward in attributeRewards) {
                val tag = reward.getString("tag")
                val amount = reward.getDouble("rewardAmount")
                // Every reward must have a numeric rewardAmount, because the non-null assertion
                // throws otherwise. Totals are keyed by the tag string exactly as given.
                rewardTotals.put(tag, if (rewardTotals.containsKey(tag)) { rewardTotals[tag]!! + amount!! } else { amount!! })
            }

            // The key is built from the derived categories. For a basket offer, productGroupType
            // and productRewardCategory are empty, so the key ends in "____" and matches no
            // template.
            val formatKey = "attributeRewardsDisplayValue__" +
                offerData.getValueAt("derivedData.offerRewardCategory") + "__" +
                offerData.getValueAt("derivedData.visitType") + "__" +
                offerData.getValueAt("derivedData.offerType") + "__" +
                offerData.getValueAt("derivedData.productGroupType") + "__" +
                offerData.getValueAt("derivedData.productRewardCategory")
            val displayFormat = displayFormats.get(formatKey)

            val sortedAggregates = mutableListOf<JsonData>()
            // templateData is shared across iterations. aggregateRewardAmount is overwritten
            // before each resolve, so each entry's text shows its own total while the unit fields
            // stay the same.
            val templateData = JsonData()
            templateData.putString("singleProductRequiredUnits", offerData.getValueAt("products[0].requiredunits"))
            templateData.putString("singleProductRewardUnits", offerData.getValueAt("products[0].rewardunits"))

            for ((tag, totalAmount) in rewardTotals.entries) {
                val aggregateEntry = JsonData()
                aggregateEntry.putString("tag", tag)
                aggregateEntry.putDouble("aggregateRewardAmount", totalAmount)

                templateData.putDouble("aggregateRewardAmount", totalAmount)

                // Without a template, an entry still carries its tag and total but has no
                // attributeRewardsDisplayValue.
                if (displayFormat != null && !displayFormat.isBlank()) {
                    val displayValue = StringUtils.resolveExpression(displayFormat, templateData)
                    aggregateEntry.putString("attributeRewardsDisplayValue", displayValue)
                }
                sortedAggregates.add(aggregateEntry)
            }

            // Sorts ascending by total. sortWith is stable and mutableMapOf keeps insertion order,
            // so tied totals stay in the order each tag first appeared.
            sortedAggregates.sortWith(AggregateRewardComparator())
            derivedData.putDataList("aggrAttributeRewardsAscending", sortedAggregates)
            // reversed() builds a new list that is the exact reverse, so ties appear in the
            // opposite order to the ascending list.
            derivedData.putDataList("aggrAttributeRewardsDescending", sortedAggregates.reversed())
            offerData.putData("derivedData", derivedData)
            return offerData
        }

        /**
         * Orders entries by their aggregateRewardAmount. Kotlin's compareValues ranks a null total
         * below any number.
         */
        class AggregateRewardComparator : Comparator<JsonData> {
            override fun compare(o1: JsonData, o2: JsonData): Int {
                return compareValues(o1.getDouble("aggregateRewardAmount"), o2.getDouble("aggregateRewardAmount"))
            }
        }

        /**
         * Sorts an offer into categories, stores them with a display bucket and a resolved display
         * text in derivedData, and returns the offer. rewardType, rewardAmount and unitType must
         * be present, because each is read with a non-null assertion. An empty product count makes
         * the offer a basket offer.
         */
        fun buildOfferDerivedData(offerData: JsonData): JsonData {
            val rewardType = offerData.getString("rewardType")!!
            val numProductsStr = offerData.getValueAt("products")
            // The value at "products" is parsed as an integer count. Null or empty gives -1,
            // which, like 0, takes the basket branch.
            val numProducts = if (numProductsStr.isNullOrEmpty()) -1 else Integer.parseInt(numProductsStr)
            // Fails early when rewardAmount is not a number
            val rewardAmountStr = offerData.getValueAt("rewardAmount")
            if (!rewardAmountStr.isNullOrEmpty()) {
                rewardAmountStr.toDouble()
            }
            var productGroupType = ""
            var productRewardCategory = "SAME_REQ_REW"
            var offerType = "PRODUCT_OFFER"

            if (numProducts > 0) {
                if (numProducts == 1) {
                    val requiredUnits = offerData.getValueAt("products[0].requiredunits")
                    val rewardUnits = offerData.getValueAt("products[0].rewardunits")
                    // For example, required "2" and reward "2" give SAME_REQ_REW; required "2" and
                    // reward "1" give DIFF_REQ_REW. Blank required units also give DIFF_REQ_REW.
                    val isSameReq = !requiredUnits.isNullOrBlank() && requiredUnits == rewardUnits
                    when {
                        isSameReq -> { productRewardCategory = "SAME_REQ_REW" }
                        !isSameReq -> { productRewardCategory = "DIFF_REQ_REW" }
                    }
                    productGroupType = "SINGLE_PRODUCT_GROUP"
                } else {
                    val products = offerData.getList("products")
                    // Starts as SAME_REQ_REW and switches to DIFF_REQ_REW once any scanned product
                    // has non-blank required units that differ from its reward units. Unlike the
                    // single-product branch, blank required units do not force DIFF_REQ_REW here.
                    var rewardTypeToCompare = productRewardCategory
                    val baseRewardType = offerData.getValueAt("products[0].rewardtype")

                    for (product in products) {
                        val productRequired = product.getValueAt("requiredunits")
                        val productReward = product.getValueAt("rewardunits")
                        if (!productRequired.isNullOrBlank() && productRequired != productReward) {
                            rewardTypeToCompare = "DIFF_REQ_REW"
                        }
                        // Each product's rewardtype, including the first, is compared with
                        // products[0]. The first mismatch marks the group as mixed and stops the
                        // scan, so later products are not checked for differing units.
                        if (baseRewardType != product.getValueAt("rewardtype")) {
                            productGroupType = "MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE"
                            break
                        }
                    }
                    if (productGroupType.isBlank()) {
                        productGroupType = "MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE"
                    }
                    if (!rewardTypeToCompare.isBlank()) {
                        productRewardCategory = rewardTypeToCompare
                    }
                }
            } else {
                // Basket offers leave both product categories empty, which also selects the
                // shorter format key below.
                productRewardCategory = ""
                offerType = "BASKET_OFFER"
            }

            // Parsed again here to drive the category and bucket checks. A non-numeric value would
            // already have thrown at the early parse above.
            val rewardAmount = offerData.getString("rewardAmount")!!.toDouble()
            val rewardUnitType = offerData.getString("unitType")!!

            var rewardCategory = rewardType

            // AMT_OFF, CPG and TARGET_PRC keep their own names. PERCNT_OFF splits on the amount:
            // 100 gives PERCNT_OFF_100, 0 gives PERCNT_OFF_0, and anything else (including 50 or
            // 150) gives PERCNT_OFF_1_99.
            when (rewardType) {
                "AMT_OFF" -> {
                    rewardCategory = "AMT_OFF"
                }
                "PERCNT_OFF" -> {
                    rewardCategory = "PERCNT_OFF"
                    if (rewardAmount == 100.0) {
                        rewardCategory = "PERCNT_OFF_100"
                    } else if (rewardAmount == 0.0) {
                        rewardCategory = "PERCNT_OFF_0"
                    } else {
                        rewardCategory = "PERCNT_OFF_1_99"
                    }
                }
                "CPG", "TARGET_PRC" -> {
                    rewardCategory = rewardType
                }
            }

            // Buckets amounts for CPG, AMT_OFF and TARGET_PRC. For example, AMT_OFF 5.0 gives
            // AMT_OFF_1_10, and 120.0 gives AMT_OFF_Above_100. Values that fall between bands,
            // such as 0.995, keep the plain category, as do negative values. PERCNT_OFF categories
            // pass through unchanged.
            val displayCategory = when (rewardCategory) {
                "CPG" -> when {
                    rewardAmount >= 0.0 && rewardAmount <= 0.99 -> "CPG_0_1"
                    rewardAmount >= 1.0 && rewardAmount <= 9.99 -> "CPG_1_10"
                    rewardAmount >= 10.0 && rewardAmount <= 99.99 -> "CPG_10_100"
                    rewardAmount >= 100.0 && rewardAmount <= Double.MAX_VALUE -> "CPG_Above_100"
                    else -> "CPG"
                }
                "AMT_OFF" -> when {
                    rewardAmount >= 0.0 && rewardAmount <= 0.99 -> "AMT_OFF_0_1"
                    rewardAmount >= 1.0 && rewardAmount <= 9.99 -> "AMT_OFF_1_10"
                    rewardAmount >= 10.0 && rewardAmount <= 99.99 -> "AMT_OFF_10_100"
                    rewardAmount >= 100.0 && rewardAmount <= Double.MAX_VALUE -> "AMT_OFF_Above_100"
                    else -> "AMT_OFF"
                }
                "TARGET_PRC" -> when {
                    rewardAmount >= 0.0 && rewardAmount <= 0.99 -> "TARGET_PRC_0_1"
                    rewardAmount >= 1.0 && rewardAmount <= 9.99 -> "TARGET_PRC_1_10"
                    rewardAmount >= 10.0 && rewardAmount <= 99.99 -> "TARGET_PRC_10_100"
                    rewardAmount >= 100.0 && rewardAmount <= Double.MAX_VALUE -> "TARGET_PRC_Above_100"
                    else -> "TARGET_PRC"
                }
                else -> rewardCategory
            }

            // Existing derivedData is reused, so fields set by other transforms survive.
            val derivedData = offerData.getObject("derivedData") ?: JsonData()
            derivedData.putString("visitType", "SINGLE_VISIT")
            derivedData.putString("offerType", offerType)
            derivedData.putString("productGroupType", productGroupType)
            derivedData.putString("productRewardCategory", productRewardCategory)
            derivedData.putString("offerRewardCategory", rewardCategory.uppercase())
            derivedData.putString("offerRewardDisplayCategory", displayCategory.uppercase())
            // For example, display category AMT_OFF_1_10 with unitType "each" gives
            // "AMT_OFF_1_10_EACH".
            derivedData.putString("offerRewardDisplayUnitType", displayCategory.uppercase() + "_" + rewardUnitType.uppercase())

            // The key uses rewardCategory as computed, not uppercased. For example, a target price
            // on one product whose units differ gives
            // "TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW".
            var displayFormatKey = rewardCategory + "__" + "SINGLE_VISIT" + "__" + offerType + "__" + productGroupType + "__" + productRewardCategory
            if ("BASKET_OFFER" == offerType) {
                displayFormatKey = rewardCategory + "__" + "SINGLE_VISIT" + "__" + offerType
            }

            var displayFormat = displayFormats.get(displayFormatKey)
            // PERCNT_OFF_0 and any unlisted combination have no entry in the table, so they
            // resolve through DEFAULT.
            if (displayFormat.isNullOrBlank()) {
                displayFormat = displayFormats.get("DEFAULT")
            }

            // The template is resolved against the offer itself, whereas aggregateAttributeRewards
            // resolves against its own templateData. The key is stored so callers can see which
            // template was chosen.
            val displayValue = StringUtils.resolveExpression(displayFormat, offerData)
            derivedData.putString("displayValueKey", displayFormatKey)
            derivedData.putString("displayValue", displayValue)
            offerData.putData("derivedData", derivedData)
            return offerData
        }

        /**
         * Groups CardRange entries by participant name. Each distinct name produces one
         * paymentCardConfig entry, holding the participant details built from that participant's
         * first range plus a "ranges" list with one item per range. For example, ranges for X, Y,
         * X produce two entries, and X has two ranges.
         */
        fun buildCardConfig(cardConfigData: JsonData): JsonData {
            val derivedData = JsonData()
            val paymentCards = mutableMapOf<String, JsonData>()

            for (cardRange in cardConfigData.getList("CardRange")) {
                val participantData = cardRange.getObject("participant")
                val participantName = participantData.getValueAt("name")
                val rangeData = cardRange.getObject("range")
                val cardData: JsonData
                // Participant details, including the terms request, are built only for a
                // participant's first range. Later ranges only append to the existing entry.
                if (paymentCards.containsKey(participantName)) {
                    cardData = paymentCards[participantName]!!
                } else {
                    cardData = buildParticipantData(participantData, rangeData)
                }
                val participantDerived = cardData.getObject("participant")
                participantDerived.appendToList("ranges", buildRangeData(rangeData))
                paymentCards.put(participantName, cardData)
            }

            // mutableMapOf keeps first-insertion order, and re-putting an existing name keeps its
            // position. The output therefore lists participants in the order they first appear.
            for ((participantName, participantData) in paymentCards.entries) {
                derivedData.appendToList("paymentCardConfig", participantData)
            }

            // A fresh derivedData replaces any existing one in full.
            cardConfigData.putData("derivedData", derivedData)
            return cardConfigData
        }

        /**
         * Builds a participant's display fields with string defaults for absent values. display,
         * defaultvalue, isLinkable and isUnLinkable default to "true"; disabled and isPLC default
         * to "false". The linkable flags come from the first range's display block rather than
         * from the participant.
         */
        private fun buildParticipantData(participantData: JsonData, rangeMetadata: JsonData): JsonData {
            val cardData = JsonData()
            val participantDerived = JsonData()

            participantDerived.putString("udk", participantData.getValueAt("udk"))
            participantDerived.putString("name", participantData.getValueAt("name"))

            val participantImages = participantData.getList("image")
            participantDerived.putString("imageName", buildImageName(participantImages))

            val termsUrl = participantData.getValueAt("terms.url")
            participantDerived.putString("termsURL", termsUrl)

            val termsContent = fetchTerms(termsUrl)
            // A null result from the terms request is stored as an empty string.
            participantDerived.putString("terms", termsContent ?: "")

            val optInDisplay = participantData.getValueAt("optIn.display")
            participantDerived.putString("singleSwipeToggleDisplay", if (optInDisplay.isNullOrEmpty()) "true" else participantData.getValueAt("optIn.display"))

            val optInDefault = participantData.getValueAt("optIn.defaultvalue")
            participantDerived.putString("singleSwipeToggleDefaultValue", if (optInDefault.isNullOrEmpty()) "true" else participantData.getValueAt("optIn.defaultvalue"))

            val optInDisabled = participantData.getValueAt("optIn.disabled")
            participantDerived.putString("singleSwipeToggleDisabled", if (optInDisabled.isNullOrEmpty()) "false" else participantData.getValueAt("optIn.disabled"))

            val isLinkable = rangeMetadata.getValueAt("display.isLinkable")
            participantDerived.putString("isLinkable", if (isLinkable.isNullOrEmpty()) "true" else rangeMetadata.getValueAt("display.isLinkable"))

            val isUnlinkable = rangeMetadata.getValueAt("display.isUnlinkable")
            participantDerived.putString("isUnLinkable", if (isUnlinkable.isNullOrEmpty()) "true" else rangeMetadata.getValueAt("display.isUnlinkable"))

            val isPlc = participantData.getValueAt("isPlc")
            participantDerived.putString("isPLC", if (isPlc.isNullOrEmpty()) "false" else participantData.getValueAt("isPlc"))

            cardData.putData("participant", participantDerived)
            return cardData
        }

        /**
         * Returns the input unchanged when it has no payment cards. It formats the cards when a
         * non-empty card config is stored in DataStore under "PaymentCardConfigData". Otherwise it
         * dispatches a sync and returns the cards unformatted.
         */
        fun ensurePaymentCards(retailerCardsData: JsonData): JsonData {
            val paymentCards = retailerCardsData.queryList("paymentCards")
            if (paymentCards.isEmpty()) {
                return retailerCardsData
            }

            val paymentCardConfig = DataStore.getInstance().getData("PaymentCardConfigData")
            if (paymentCardConfig != null && !paymentCardConfig.isEmpty()) {
                return formatPaymentCards(retailerCardsData)
            }
            // Without a card config, sync it and the retailer cards first
            val fetchActions = JsonData("{\"preActions\":[{\"cmd\":\"sync\",\"syncActions\":[{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressError\":\"true\"},{\"cmd\":\"GETRETAILERCARDS\"}]}]}")
            // The sync fetches the card config with its errors suppressed, then fetches the
            // retailer cards. The data passed in is returned as-is once applyAll returns.
            val actions = ActionDispatcher.wrapActions(null, fetchActions.getList("preActions"), null, null)
            ActionDispatcher.applyAll(actions, null)
            return retailerCardsData
        }

        fun processRewardsInProgress(rewardsInProgressData: JsonData): JsonData {
            // Delegates entirely to OfferCategoryDerivation.deriveCategories, which returns the
            // result.
            return OfferCategoryDerivation.deriveCategories(rewardsInProgressData)
        }

        /**
         * Replaces paymentCards with the list produced by PaymentCardMapper. It also sets
         * derivedData.paymentCards from mapCardConfig, which is given an empty JsonData rather
         * than any stored config.
         */
        private fun formatPaymentCards(retailerCardsData: JsonData): JsonData {
            val paymentCards = retailerCardsData.queryList("paymentCards")
            if (paymentCards.isEmpty()) {
                return retailerCardsData
            }
            // The original list is removed before the mapped list is written under the same key.
            retailerCardsData.remove("paymentCards")

            val mapper = PaymentCardMapper
            val formattedCards = mapper.mapCards(paymentCards)
            retailerCardsData.putDataList("paymentCards", formattedCards)

            val derivedData = retailerCardsData.getObject("derivedData") ?: JsonData()
            derivedData.putData("paymentCards", mapper.mapCardConfig(JsonData()))
            retailerCardsData.putData("derivedData", derivedData)

            return retailerCardsData
        }

        /**
         * Copies start, end and length as strings. The zip-code and expiration flags default to
         * "false" when absent.
         */
        private fun buildRangeData(rangeMetadata: JsonData): JsonData {
            val rangeData = JsonData()
            rangeData.putString("start", rangeMetadata.getValueAt("start"))
            rangeData.putString("end", rangeMetadata.getValueAt("end"))
            rangeData.putString("length", rangeMetadata.getValueAt("length"))

            val zipCodeDisabled = rangeMetadata.getValueAt("display.zipCode.disabled")
            rangeData.putString("zipCodeDisabled", if (zipCodeDisabled.isNullOrEmpty()) "false" else rangeMetadata.getValueAt("display.zipCode.disabled"))

            val expirationDisabled = rangeMetadata.getValueAt("display.expiration.disabled")
            rangeData.putString("expirationDisabled", if (expirationDisabled.isNullOrEmpty()) "false" else rangeMetadata.getValueAt("display.expiration.disabled"))

            return rangeData
        }

        /**
         * Takes the url of the first image whose usage list contains "Mobile", keeps the last path
         * segment and drops its final extension. For example, ".../cards/visa_card.png" gives
         * "visa_card". When no image matches, urlPath stays "", which splits to no segments and
         * returns "".
         */
        private fun buildImageName(imageList: List<JsonData>): String {
            var usageValue = ""
            var urlPath: String? = ""

            for (image in imageList) {
                val usageList = image.getStringList("usage")
                for (usage in usageList) {
                    // The match is case-sensitive, so "MobileLarge" matches but "mobile" does not.
                    if (usage.contains("Mobile")) {
                        urlPath = image.getValueAt("url")
                        break
                    }
                }
                if (!urlPath.isNullOrEmpty()) {
                    break
                }
            }

            val pathSegments = urlPath!!.split("\\/".toRegex())
            // Trailing empty segments are dropped, so "a/b/" yields "b" rather than an empty name.
            val trimmedSegments = pathSegments.dropLastWhile { it.isEmpty() }.toTypedArray()
            if (trimmedSegments.isNotEmpty()) {
                usageValue = trimmedSegments[trimmedSegments.size - 1]
            }

            if (!usageValue.isNullOrEmpty() && usageValue.contains(".")) {
                // Only the text after the last dot is cut, so "logo.v2.png" becomes "logo.v2".
                usageValue = usageValue.substring(0, usageValue.lastIndexOf('.'))
            }

            return usageValue
        }

        /**
         * An empty url returns "" without making a request. Otherwise it sends a GET with a
         * text/plain Content-Type header and the raw body "plainText", and returns whatever
         * ApiClient's execute returns.
         */
        private fun fetchTerms(url: String): String? {
            if (url.isNotEmpty()) {
                val request = ApiRequest(ApiRequest.HttpMethod.GET)
                request.setPath(url)
                request.addHeader("Content-Type", "text/plain")
                request.setRawBody("plainText")
                return ApiClient.getInstance().execute(request)
            }
            return ""
        }

    }
}
