/*
 * Hooks supplied through DataLoadCoroutine.loadWithHelper; the load's worker thread passes them to
 * ApiService.executeAction.
 */
package app.core

import auth.AuthProvider

interface DataLoadHelper {

    fun processResponse(actionData: JsonData, response: String): String
    fun getAuthProvider(): AuthProvider
    fun fetchActionData(apiCommand: String, dataNode: JsonData): JsonData
    fun usesJsonBody(): Boolean
    fun resolvePath(path: String): String


}
