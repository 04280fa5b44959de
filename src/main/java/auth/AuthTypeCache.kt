/*
 * Applies every auth type listed under the "authTypes" key of the data to an ApiRequest, in list
 * order, reusing tokens per type. applyAuthTypes passes each result into the next resolveAuth, so
 * each applyAuth call builds on the previous one. resolveAuth reads the shared cache, asks the
 * provider when the cached token is missing or empty, and stores only non-empty tokens.
 */
package auth

import api.ApiRequest
import app.core.DataLoadHelper
import app.core.JsonData

class AuthTypeCache {
    companion object AuthTypeCacheCompanion {
        /**
         * Shared by all callers and keyed by auth type; entries are only added or overwritten
         * here, never removed.
         */
        private val cache = HashMap<String, String>()
         fun applyAuthTypes(request: ApiRequest, data: JsonData, dataLoadHelper: DataLoadHelper): ApiRequest {
            val authTypes = if (data.has("authTypes")) {
                data.getStringList("authTypes")
            } else {
                arrayListOf()
            }

            if (authTypes.isEmpty()) {
                return request
            }

            var authedRequest = request
            for (authType in authTypes) {
                authedRequest = resolveAuth(authedRequest, authType, dataLoadHelper)
            }

            return authedRequest
        }

        private fun resolveAuth(request: ApiRequest, authType: String, dataLoadHelper: DataLoadHelper): ApiRequest {
            if (authType.isEmpty()) {
                return request
            }

            val authProvider = dataLoadHelper.getAuthProvider()
            var authToken = cache[authType].orEmpty()
            if (authToken.isEmpty()) {
                authToken = authProvider.fetchToken(authType)
            }

            // An empty fetched token still reaches applyAuth but is not cached, so the next
            // request fetches again.
            if (authToken.isNotEmpty()) {
                cache[authType] = authToken
            }

            return authProvider.applyAuth(request, authToken, authType)
        }
    }
}
