/*
 * Token steps for ZipLine payments on top of BaseRewardsModel. requestUserToken sends the user's
 * email and PIN. getTransactionToken encrypts the stored user token with the stored public key and
 * sends it with the key ID, but only when both values are non-empty. getPaymentAuthToken sends the
 * email and the device IP address. Stored values are read through evaluate with dotted paths.
 * isTokenValid compares the TokenExpiration field of ZipLineUserTokenData with the current time.
 */
package app.zipline

import android.util.Base64
import app.core.DataStore
import app.core.JsonData
import app.commands.CommandRegistry
import app.rewards.BaseRewardsModel
import com.quaridor.ccmd.ui.ActionRunner
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import zipline.ZipLineResponseParser

class ZipLineTokenActions : BaseRewardsModel() {
    /**
     * Dotted paths into stored data entries, resolved by evaluate.
     */
    private var paymentTokenKey: String = "ZipLinePaymentAuthTokenData.Token"
    private var sessionIdKey: String = "ZipLinePaymentAuthTokenData.SessionID"
    private var keyIdKey: String = "ZipLineUserTokenData.KeyID"
    private var publicKeyKey: String = "ZipLineUserTokenData.PublicKey"
    private var publicKeyXmlKey: String = "ZipLineUserTokenData.PublicKeyXML"
    private var userTokenKey: String = "ZipLineUserTokenData.UserToken"
    private var tokenExpirationKey: String = "ZipLineUserTokenData.TokenExpiration"

    // Encrypts the user token with the PEM public key (RSA/PKCS1) and returns it Base64-encoded
    private fun encryptUserToken(userToken: String, publicKeyXml: String): String {
        // Strips the PEM header, footer and line breaks, leaving the Base64 body of an X.509
        // SubjectPublicKeyInfo.
        val cleanPublicKey = publicKeyXml
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\r", "")
            .replace("\n", "")

        // Malformed Base64 or a key spec that is not RSA throws here. Nothing in this method or in
        // getTransactionToken catches it.
        val keySpec = X509EncodedKeySpec(Base64.decode(cleanPublicKey, Base64.NO_WRAP))

        val publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(keySpec)

        val encryptedToken = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
            init(Cipher.ENCRYPT_MODE, publicKey)
        }.doFinal(userToken.toByteArray(StandardCharsets.UTF_8))

        return Base64.encodeToString(encryptedToken, Base64.NO_WRAP)
    }

    fun getPaymentAuthToken(action: ActionRunner): JsonData {
        val commandRegistry = CommandRegistry
        // A new ZipLineCardActions is built just to read the session email.
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "Email", ZipLineCardActions().getEmail())

        commandRegistry.putNestedObject(action.getRequestData(), "postParams", "CustomerLocation", JsonData().apply {
            putString("IP", commandRegistry.getIpAddress(true))
        })

        requestData(action.getActivity(), "ZipLineGetPaymentAuthToken",
            action.getRequestData(), ZipLineResponseParser())

        return action.getRequestData()
    }

    fun getTransactionToken(action: ActionRunner): JsonData {
        // If either value is empty, no request is made and the request data is returned unchanged
        // by this method.
        if (userToken.isNotEmpty() && publicKey.isNotEmpty()) {
            val encryptedUserToken = encryptUserToken(userToken, publicKey)
            val commandRegistry = CommandRegistry
            commandRegistry.putNestedString(action.getRequestData(), "postParams", "EncryptedUserToken", encryptedUserToken)
            commandRegistry.putNestedString(action.getRequestData(), "postParams", "KeyID", keyId)
            requestData(action.getActivity(), "ZipLineGetTransactionToken",
                action.getRequestData(), ZipLineResponseParser())
        }
        return action.getRequestData()
    }

    val keyId: String
        get() = evaluate(keyIdKey)

    val publicKey: String
        get() = evaluate(publicKeyKey)

    fun requestUserToken(action: ActionRunner): JsonData {
        val commandRegistry = CommandRegistry
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "Email", ZipLineCardActions().getEmail())
        // The PIN is read from the ZipLineCardData.pin path through evaluate.
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "PIN", evaluate(ZipLineCardActions().pinKey))
        requestData(action.getActivity(), "ZipLineGetUserToken", action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }

    val userToken: String
        get() = evaluate(userTokenKey)

    val isTokenValid: Boolean
        get() {
            val userTokenData = DataStore.getInstance().getData("ZipLineUserTokenData")
            if (null == userTokenData || userTokenData.isEmpty) {
                // Absent or empty user token data counts as valid.
                return true
            }
            val tokenExpirationDateStr = userTokenData.getString("TokenExpiration")
            val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
            // A yyyyMMdd value parses to the start of that day in the default time zone, so the
            // token stops being valid when its expiration day begins. An unparsable string makes
            // parse throw.
            val expirationDate: Date = formatter.parse(tokenExpirationDateStr)
            val now = System.currentTimeMillis()
            return now <= expirationDate.time
        }
}
