/*
 * Contract for fetching a token by auth type and applying it to a request.
 */
package auth

import api.ApiRequest

interface AuthProvider {
    fun fetchToken(authType: String): String
    fun applyAuth(request: ApiRequest, token: String, authType: String): ApiRequest
}
