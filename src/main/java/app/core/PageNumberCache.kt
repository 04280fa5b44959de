/*
 * Remembers the last page loaded for each action and data manager key so that paged loads request
 * the next page. applyPaging writes PageNumber and PageSize into the load data before a request,
 * and updatePageState records the page afterwards. The page map lives in the companion, so every
 * instance shares it, and keys are uppercased for lookup.
 */
package app.core

import android.content.Context
import java.util.Locale

class PageNumberCache {

    private fun buildKey(loadData: JsonData): String {
        // For example, actionName "orders" and manager key "list" give "orders-list", stored as
        // "ORDERS-LIST".
        return loadData.getString("actionName") + "-" + ApiActionsRegistry.getInstance().getDataManagerKey(loadData)
    }

    fun clearCache() {
        pageNumbers.clear()
    }

    fun removePageNumber(loadData: JsonData) {
        pageNumbers.remove(buildKey(loadData).uppercase(Locale.ROOT))
    }

    fun applyPaging(loadData: JsonData): JsonData {
        val key = buildKey(loadData)
        // No entry gives page 1, a stored 2 gives page 3, and a stored -1 stays -1.
        val pageNumber = if (pageNumbers.containsKey(key.uppercase(Locale.ROOT))) {
            pageNumbers[key.uppercase(Locale.ROOT)]!!
        } else {
            0
        }
        loadData.putInt("PageNumber", if (pageNumber != -1) pageNumber + 1 else pageNumber)
        loadData.putInt("PageSize", 20)
        return loadData
    }

    fun updatePageState(loadData: JsonData, currentData: JsonData) {
        val key = buildKey(loadData)
        // -1 marks the last page unless the response reports more records.
        pageNumbers[key.uppercase(Locale.ROOT)] = -1
        if (currentData.has("moreRecordsAvailable") && currentData.getBoolean("moreRecordsAvailable")) {
            // The page just requested is stored, defaulting to 1 when PageNumber is absent.
            pageNumbers[key.uppercase(Locale.ROOT)] = loadData.getInt("PageNumber", 1)
        }
    }

    companion object {
        val instance = PageCacheAccessor()
        private val pageNumbers = HashMap<String, Int>()
        private var appContext: Context? = null
    }

    fun initialize(context: Context) {
        appContext = context
        // Initializing clears the pages for all instances.
        clearCache()
    }

    /**
     * Accessor for the shared [PageNumberCache] instance.
     */
    class PageCacheAccessor() {
        fun getInstance(): PageNumberCache {
            return PageCacheHolder.getInstance()
        }
    }

    private class PageCacheHolder private constructor() {
        val instance: PageNumberCache = PageNumberCache()
        companion object {
            private val INSTANCE = PageCacheHolder()
            fun getInstance(): PageNumberCache {
                return INSTANCE.instance
            }
        }
    }

}
