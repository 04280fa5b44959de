/*
 * Adds a derivedData block to offer reward data. Each offer in offerRewardDetails is labelled with
 * its first category and that category's image and display names, formatted by OfferDisplayConfig,
 * and grouped by category. Both name maps come from static content and are kept in the session
 * cache.
 */
package app.rewards

import app.core.AppCache
import app.core.DataList
import app.core.JsonData
import app.core.OfferDisplayConfig
import app.ui.UiUtils

class OfferCategoryDerivation : BaseRewardsModel() {
    companion object {
        fun deriveCategories(data: JsonData): JsonData {
            val derived = JsonData()
            val categories = JsonData()
            val offers = data.getList("offerRewardDetails")
            val offerList = DataList(offers)
            val derivedOffers = DataList()
            // With no offers the input comes back untouched.
            if (offerList.isEmpty()) {
                return data
            }
            val imageMap = getCachedImageMap()
            val displayNames = getCachedDisplayNames()
            // If either map is empty, no derivedData is added and the input returns as it came.
            if (!imageMap.isEmpty() && !displayNames.isEmpty()) {
                for (item in offerList.getItems()) {
                    val json = item.toString()
                    // Labels go on an object rebuilt from the item's string form, while the
                    // category list is read from the item itself.
                    val offer = JsonData(json)
                    val categoryList = item.getStringList("offerCategories")
                    if (!categoryList.isEmpty()) {
                        // Only the first category counts; an offer with none gets no labels but is
                        // still formatted and grouped.
                        val category = categoryList[0]
                        offer.putString("primaryCategory", category)
                        // A category missing from a map takes that map's OTHER entry. For example,
                        // a category absent from imageMap but present in displayNames keeps its
                        // own display name and gets the OTHER image.
                        if (imageMap.has(category)) {
                            offer.putString("primaryCategoryImageName", imageMap.getString(category))
                        } else if (imageMap.has("OTHER")) {
                            offer.putString("primaryCategoryImageName", imageMap.getString("OTHER"))
                        }
                        if (displayNames.has(category)) {
                            offer.putString("primaryCategoryDisplayName", displayNames.getString(category))
                        } else if (displayNames.has("OTHER")) {
                            offer.putString("primaryCategoryDisplayName", displayNames.getString("OTHER"))
                        }
                    }
                    val formatted = OfferDisplayConfig.buildOfferDerivedData(offer)
                    derivedOffers.add(formatted)
                    categories.appendToList(formatted.getString("primaryCategory"), formatted)
                }
                derived.putData("categories", categories)
                derived.putDataListFrom("offerRewardDetails", derivedOffers)
                data.putData("derivedData", derived)
            }
            return data
        }

        /**
         * Serves the session-cached map when one is there; otherwise it parses the map through
         * UiUtils.parseNameValues.
         */
        private fun getCachedDisplayNames(): JsonData {
            val cached = AppCache.getCache().getCached("session", "AppOfferCategoryDisplayName")
            if (cached != null && cached is JsonData) {
                return cached
            }
            val map = UiUtils.parseNameValues("|~ StaticContent.AppOfferCategoryDisplayName.Container.AppOfferCategoryDisplayNameContainer ~|") as JsonData
            // Only a non-empty map is cached, so an empty parse is tried again on the next call.
            if (!map.isEmpty()) {
                AppCache.getCache().putCached("session", "AppOfferCategoryDisplayName", map)
            }
            return map
        }

        private fun getCachedImageMap(): JsonData {
            val cached = AppCache.getCache().getCached("session", "AppOfferCategoryImageMap")
            if (cached != null && cached is JsonData) {
                return cached
            }
            val map = UiUtils.parseNameValues("|~ StaticContent.AppOfferCategoryImageMap.Container.AppOfferCategoryImageMapContainer ~|") as JsonData
            if (!map.isEmpty()) {
                AppCache.getCache().putCached("session", "AppOfferCategoryImageMap", map)
            }
            return map
        }
    }
}
