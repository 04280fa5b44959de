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

    /**
     * No JSON body, as for a load without a helper. The helper stays in effect for later loads.
     */
    override fun isConnected(): Boolean {
        return false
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

    /**
     * The request path is kept as resolved.
     */
    override fun getErrorMessage(path: String): String {
        return path
    }
}
