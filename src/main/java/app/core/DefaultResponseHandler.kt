package app.core

import auth.AuthProvider
import zipline.ZipLineAuthProvider

class DefaultResponseHandler() : DataLoadHelper {
    override fun processResponse(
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
    override fun usesJsonBody(): Boolean {
        return false
    }

    /**
     * The action data is returned unchanged.
     */
    override fun fetchActionData(actionName: String, data: JsonData): JsonData {
        return data
    }

    /**
     * The app's one auth provider: it fetches and applies a token only for the auth types it
     * knows ("ZipLine") and leaves other requests unchanged.
     */
    override fun getAuthProvider(): AuthProvider {
        return ZipLineAuthProvider()
    }

    /**
     * The request path is kept as resolved.
     */
    override fun resolvePath(path: String): String {
        return path
    }
}
