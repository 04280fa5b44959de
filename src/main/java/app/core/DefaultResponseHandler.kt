package app.core

import auth.AuthProvider

class DefaultResponseHandler() : DataLoadHelper {
    override fun resolveDataKey(
        loadData: JsonData,
        response: String
    ): String {
        val responseData = JsonData(response)
        // An empty response gives an empty key instead of "{}".
        if (responseData.isEmpty()) {
            return ""
        }
        return responseData.toString()
    }

    override fun isConnected(): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * The action data is returned unchanged.
     */
    override fun fetchActionData(actionName: String, data: JsonData): JsonData {
        return data
    }

    override fun getCacheManager(): AuthProvider {
        TODO("Not yet implemented")
    }

    override fun getErrorMessage(path: String): String {
        TODO("Not yet implemented")
    }
}
