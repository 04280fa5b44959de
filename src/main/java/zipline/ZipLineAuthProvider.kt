/*
 * Supplies HTTP Basic credentials for requests whose auth type is exactly ZipLine. fetchToken
 * builds the encoded token from the app config key and value, and applyAuth attaches it as the
 * Authorization header. Any other auth type yields an empty token and an unchanged request.
 */
package zipline

import android.util.Base64
import api.ApiRequest
import auth.AuthProvider
import app.data.util.StringUtils
import java.nio.charset.Charset

/**
 * Authentication token provider for ZipLine API calls
 */
class ZipLineAuthProvider : AuthProvider {

    /**
     * Example: key abc and value xyz give abc:xyz, which encodes to YWJjOnh5eg==.
     */
    override fun fetchToken(authType: String): String {
        var token = ""
        if (authType == "ZipLine") {
            // Base64 encode "key:value"
            val strToEncode = StringUtils.resolve("|~ CurrentAppConfig.zipLineApiAuthKey ~|:|~ CurrentAppConfig.zipLineApiAuthValue ~|")
            val data = strToEncode.toByteArray(Charset.forName("UTF-8"))
            // NO_WRAP keeps the encoded text free of line breaks, which would otherwise split the
            // header value.
            token = Base64.encodeToString(data, Base64.NO_WRAP)
        }

        return token
    }

    override fun applyAuth(request: ApiRequest, authToken: String, authType: String): ApiRequest {
        if (authType == "ZipLine") {
            // The token is used as given, so it must already be the encoded value from fetchToken.
            request.addHeader("Authorization", "Basic " + authToken)
        }

        return request
    }
}
