package app.core

import auth.AuthProvider

/**
 * Passed to ApiService.executeAction for every load started after loadWithHelper.
 */
interface DataLoadHelper {

    fun resolveDataKey(actionData: JsonData, loadType: String): String
    fun getCacheManager(): AuthProvider
    fun fetchActionData(apiCommand: String, dataNode: JsonData): JsonData
    fun isConnected(): Boolean
    fun getErrorMessage(errorCode: String): String


}
