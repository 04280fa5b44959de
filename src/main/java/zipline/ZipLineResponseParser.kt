/*
 * Sets up data loading for ZipLine calls: JSON request bodies, ZipLine Basic auth, paths used as
 * given, and token saving through ZipLineCardHelper. processResponse turns the raw response into
 * the final JSON string by checking, in order, a success template for the httpCode, an error
 * template for the httpCode, an HTML-format fallback, and finally the ZipLine Error object.
 * Templates come from the load definition's successHandling and errorHandling maps keyed by HTTP
 * status. Their tokens are filled from the response and the result is merged over it.
 */
package zipline

import app.core.DataLoadHelper
import app.core.JsonData
import app.data.util.StringUtils
import auth.AuthProvider

class ZipLineResponseParser : DataLoadHelper {

    override fun usesJsonBody(): Boolean {
        return true
    }

    /**
     * A new provider is made on each call; it adds the header only for the ZipLine auth type.
     */
    override fun getAuthProvider(): AuthProvider {
        return ZipLineAuthProvider()
    }

    override fun resolvePath(path: String): String {
        return path
    }

    /**
     * Every action result passes through ZipLineCardHelper, which returns it unchanged but may
     * store token data first.
     */
    override fun fetchActionData(actionName: String, data: JsonData): JsonData {
        return ZipLineCardHelper.routeAction(actionName, data)
    }

    override fun processResponse(loadData: JsonData, response: String): String {
        val jsonResponse = JsonData(response)
        // An empty parsed response yields an empty string, not JSON.
        if (jsonResponse.isEmpty())
            return ""
        // Response handling
        val httpStatus = jsonResponse.getString("httpCode")
        // Success
        val successInfo = loadData.getObject("successHandling")
        if (successInfo != null && !successInfo.isEmpty()) {
            // The httpCode string is the lookup key: a successHandling entry named 200 matches
            // httpCode 200, its filled template is merged over the response, and SUCCESS is set.
            if (successInfo.has(httpStatus)) {
                val formatJson = successInfo.getObject(httpStatus).toString()
                val jsonFormat = StringUtils.resolveTokens(formatJson, jsonResponse)
                jsonResponse.putAll(JsonData(jsonFormat))
                jsonResponse.putString("responseCode", "SUCCESS")
                return jsonResponse.toString()
            }
        }

        // Error
        val errorInfo = loadData.getObject("errorHandling")
        if (errorInfo != null && !errorInfo.isEmpty()) {
            val errorHttpCode = jsonResponse.getString("httpCode")
            // Same lookup against errorHandling; this path returns the merged result without
            // setting responseCode.
            if (errorInfo.has(errorHttpCode)) {
                val formatJson = errorInfo.getObject(errorHttpCode).toString()
                val jsonFormat = StringUtils.resolveTokens(formatJson, jsonResponse)
                jsonResponse.putAll(JsonData(jsonFormat))
                return jsonResponse.toString()
            } else if (loadData.has("responseFormat")) {
                val responseFormat = loadData.getString("responseFormat")
                if (responseFormat == "html") {
                    val responseHTML = jsonResponse.getString("html")
                    // When the HTML body is empty, the whole errorHandling map is used as the
                    // template.
                    if (responseHTML.length == 0) {
                        val formatJson = errorInfo.toString()
                        val jsonFormat = StringUtils.resolveTokens(formatJson, jsonResponse)
                        val formattedError = JsonData(jsonFormat)
                        if (jsonResponse.has("error")) {
                            // Fill errors[0].errorMessage from the response when it is empty
                            if (isErrorMessageEmpty(formattedError)) {
                                formattedError.putStringAtPath("errors[0].errorMessage", jsonResponse.getValueAt("error"))
                            }
                        }

                        jsonResponse.putAll(formattedError)
                        return jsonResponse.toString()

                    }
                }
            }
        }

        if (jsonResponse.has("Error")) {

            val errorObj =  JsonData()
            val errorID = jsonResponse.getValueAt("Error.ID")
            // If Error ID has a non-zero value, then it is a ZipLine error
            if (errorID.toInt() != 0) {
                var prefix = "26"
                if (loadData.has("defaultErrorPrefix") &&
                        loadData.getString("defaultErrorPrefix").length > 0) {
                    prefix = loadData.getString("defaultErrorPrefix")
                }
                // Example: Error.ID 5 with no defaultErrorPrefix gives errorCode 265; this path
                // sets no responseCode.
                errorObj.putString("errorCode", prefix + errorID)
                errorObj.putString("errorMessage", jsonResponse.getValueAt("Error.Message"))
                jsonResponse.appendToList("errors", errorObj)
            } else {
                // An Error object whose ID is 0 counts as success.
                jsonResponse.putString("responseCode", "SUCCESS")
            }
        } else {
            jsonResponse.putString("responseCode", "SUCCESS")
        }
        return jsonResponse.toString()
    }


    /**
     * Returns true if errorMessage is empty
     */
    fun isErrorMessageEmpty(data: JsonData): Boolean {
        // Looks only at the first entry of errors; true when its message is an empty string.
        val errorMessage = data.getValueAt("errors[0].errorMessage")
        return errorMessage.length == 0;
    }
}
