/*
 * Sorts a response's transactionDetail entries into issuance and redemption lists under
 * derivedData, leaving the original entries in place. Only the exact type strings Issuance and
 * Redemption are kept; any other type is left out of both lists.
 */
package app.rewards

import app.core.DataList
import app.core.JsonData

open class TransactionDetailSplitter : BaseRewardsModel() {
    companion object {
        fun splitTransactionTypes(data: JsonData): JsonData {
            // Without the key, derivedData is not added at all.
            if (!data.has("transactionDetail")) {
                return data
            }
            val details = data.getList("transactionDetail")
            val detailList = DataList(details)
            val derived = JsonData()
            val issuance = DataList()
            val redemption = DataList()
            derived.putDataListFrom("issuance", issuance)
            derived.putDataListFrom("redemption", redemption)
            data.putData("derivedData", derived)
            // An empty detail list still yields derivedData with two empty lists.
            if (detailList.isEmpty()) {
                return data
            }
            for (item in detailList.getItems()) {
                val type = item.getString("transactionType")
                if (type == "Issuance") {
                    issuance.add(item)
                    continue
                }
                if (type == "Redemption") {
                    redemption.add(item)
                }
            }
            // The lists are stored again after filling, so derivedData holds the filled lists
            // whatever putDataListFrom kept at the first put.
            derived.putDataListFrom("issuance", issuance)
            derived.putDataListFrom("redemption", redemption)
            data.putData("derivedData", derived)
            return data
        }
    }
}
