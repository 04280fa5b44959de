/*
 * Runs indoor and outdoor payments as a status machine: each payment type's status sits under its
 * own key in the "ZipLineTransactionData" DataStore entry, and every step reads or writes it.
 * Public methods dispatch a command and use listen to attach EventBus callbacks. Those callbacks
 * read the response from DataStore, move the status on, and may dispatch the next command, which
 * is how result polling loops. The cancel flag, failure flag, start times and timeouts live in the
 * companion object, so every `ZipLinePayment()` created inside a callback sees the same values.
 * The usual order is startPayment, then token (PreAuthorized), then pump activation for outdoor
 * (Authorized), then polling until Completed, Error or Expired.
 */
package app.zipline

import app.core.ApiActionsRegistry
import app.core.DataStore
import app.core.JsonData
import app.data.util.StringUtils
import app.secure.Callback
import app.secure.EventBus
import app.ui.ActionDataMerger
import app.ui.ActionDispatcher
import com.quaridor.ccmd.ui.ActionRunner
import app.rewards.BaseRewardsModel
import auth2.ConfigManager
import zipline.ZipLineResponseParser
import java.util.concurrent.TimeUnit

class ZipLinePayment : BaseRewardsModel() {
    companion object {
        /**
         * Set by either cancel method and cleared by startPayment; while true,
         * TransactionResultCallback returns at once, so a poll already in flight stops the loop.
         */
        private var canceled = false
        /**
         * Written only by onPumpActivated; PayAuthorizedCallback reads it to decide whether to
         * restart the outdoor flow.
         */
        private var paymentFailed = false
        /**
         * Epoch milliseconds when the timeout clock started, or -1 when it has not started; -1
         * skips the expiry check in TransactionResultCallback.
         */
        private var indoorPayStart = -1L
        /**
         * Minutes; startPayment overwrites these defaults through loadTimeouts before each
         * payment.
         */
        private var indoorTimeoutMinutes = 30L
        private var outdoorPayStart = -1L
        private var outdoorTimeoutMinutes = 5L

        fun getPaymentFailed(): Boolean {
            return paymentFailed
        }

        fun getCanceled(): Boolean {
            return canceled
        }

        fun getIndoorPayStart(): Long {
            return indoorPayStart
        }

        fun getIndoorTimeoutMinutes(): Long {
            return indoorTimeoutMinutes
        }

        fun getOutdoorPayStart(): Long {
            return outdoorPayStart
        }

        fun getOutdoorTimeoutMinutes(): Long {
            return outdoorTimeoutMinutes
        }

        fun setIndoorPayStart(value: Long) {
            indoorPayStart = value;
        }

        fun setOutdoorPayStart(value: Long) {
            outdoorPayStart = value;
        }

        /**
         * The payment's listener for an event: it replaces the one registered before, so each
         * answer moves the payment one step (a poll registers its own listener for the next).
         */
        fun listen(event: String, callback: Callback) {
            EventBus.getBus().unregister(event)
            EventBus.getBus().register(event, callback)
        }
    }

    /**
     * Does nothing unless outdoor status is PreAuthorized; otherwise it sends
     * ZipLineActivateStorePump with the customer's loyalty and amount choices taken from the form.
     */
    private fun activatePump(action: ActionRunner) {
        if (getTransactionStatus("outdoorPay") == "PreAuthorized") {
            val rewards = StringUtils.resolveExpression("|~ Local.formData.UseRewardsInputToggle ~|", action.getRequestData())
            val fill = StringUtils.resolveExpression("|~ Local.formData.FullTankInputToggle ~|", action.getRequestData())
            val amount = StringUtils.resolveExpression("|~ Local.formData.AmountInput ~|", action.getRequestData())

            val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
            action1.putString("cmd", "ZipLineActivateStorePump")
            val customerPreferences = JsonData()
            // LoyaltySelection stays 0 when the rewards toggle resolves empty, becomes 2 for
            // "true" and 1 for any other value, e.g. "false".
            customerPreferences.putInt("LoyaltySelection", 0)

            if (rewards.isNotEmpty()) {
                if (rewards == "true") {
                    customerPreferences.putInt("LoyaltySelection", 2)
                } else {
                    customerPreferences.putInt("LoyaltySelection", 1)
                }
            }

            // When the full-tank toggle is "true", AuthAmount is left out, so only a partial fill
            // sends an amount.
            if (fill != "true") {
                customerPreferences.putString("AuthAmount", amount)
            }

            action1.getObject("postParams").putData("CustomerPreferences", customerPreferences)
            // Listeners are attached before the dispatch so the response event finds them; an
            // error answer restarts the whole outdoor flow rather than retrying activation alone.
            listen("ZipLineActivateStorePumpDataAvailable", PayAuthorizedCallback("outdoorPay", action))
            listen("ZipLineActivateStorePumpDataError", RetryPaymentCallback("outdoorPay", action))
            ActionDispatcher.executeWith(action.getRootNode(), action1, action.getActivity() )
        }
    }

    /**
     * Replaces only this type's entry with a fresh object holding just the status, so the other
     * payment type's status is kept; creates the store entry when absent.
     */
    private fun saveStatus (type: String, status: String) {
        var storeResponse = DataStore.getInstance().getData("ZipLineTransactionData")
        if (storeResponse == null) {
            storeResponse = JsonData()
        }
        storeResponse.putData(type, JsonData())
        storeResponse.getObject(type).putString("status", status)
        DataStore.getInstance().storeData("ZipLineTransactionData", storeResponse)
    }

    /**
     * Returns "" when the store or this type's entry is missing or empty, so every comparison
     * against a named status is false.
     */
    private fun getTransactionStatus(type: String) : String {
        val storeResponse = DataStore.getInstance().getData("ZipLineTransactionData")
        if (storeResponse != null && !storeResponse.isEmpty) {
            val typeResponse = storeResponse.getObject(type)
            if (typeResponse != null && !typeResponse.isEmpty) {
                return typeResponse.getString("status")
            }
        }
        return ""
    }

    /**
     * Error.ID "0" counts as success; the outdoor timeout clock starts here, at pump activation,
     * while the indoor one starts when the token arrives. On failure the status is left as it was
     * (normally PreAuthorized).
     */
    private fun onPumpActivated(type: String) {
        val storeResponse = DataStore.getInstance().getData("ZipLineActivateStorePumpData")
        if (storeResponse != null && storeResponse.getValueAt("Error.ID") == "0") {
            ZipLinePayment().saveStatus(type, "Authorized")
            if (type == "outdoorPay") {
                outdoorPayStart = System.currentTimeMillis()
            }
            paymentFailed = false
        } else {
            paymentFailed = true
        }
    }

    /**
     * Leaves status and start time untouched when the token response is missing or has a non-zero
     * Error.ID.
     */
    private fun onTokenReady(type: String) {
        val storeResponse = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
        if (storeResponse != null && storeResponse.getValueAt("Error.ID") == "0") {
            if (type == "indoorPay") {
                indoorPayStart = System.currentTimeMillis()
            }
            ZipLinePayment().saveStatus(type, "PreAuthorized")
        }
    }

    /**
     * Config values are parsed with toLong, so a non-numeric setting throws NumberFormatException
     * out of startPayment.
     */
    private fun loadTimeouts() {
        val selectedConfig = ConfigManager.getInstance().getSelectedConfig()
        indoorTimeoutMinutes = selectedConfig.getConfigValue("zipLineIndoorPayTimeout", "30").toLong()
        outdoorTimeoutMinutes = selectedConfig.getConfigValue("zipLineOutdoorPayTimeout", "5").toLong()
    }

    /**
     * startPayment always stores UserTokenNotAvailable for indoorPay, so the token request below
     * is made on every call.
     */
    fun startIndoorPayment(action: ActionRunner): JsonData {
        startPayment("indoorPay")
        listen("ZipLinePaymentAuthTokenDataAvailable", TokenAvailableCallback("indoorPay", action))

        if (getTransactionStatus("indoorPay") == "UserTokenNotAvailable") {
            val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
            action1.putString("cmd", "ZipLineGetPaymentAuthToken")
            ActionDispatcher.copyAction(action, action1)
        }

        return action.getRequestData()
    }

    fun startOutdoorPayment(action: ActionRunner): JsonData {
        startPayment("outdoorPay")
        // An unset value ("") is treated the same as "true".
        val rememberZiplinePin = StringUtils.resolve("|~ SessionData.rememberZipLinePinSelected ~|")
        // Three paths: with no stored user token, fetch one; with a valid token and remembered
        // PIN, fetch a transaction token; otherwise discard the user token and all transaction
        // data and fetch a new one.
        if (getTransactionStatus("outdoorPay") == "UserTokenNotAvailable") {
            val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
            action1.putString("cmd", "ZipLineGetPaymentAuthToken")
            listen("ZipLinePaymentAuthTokenDataAvailable", TokenAvailableCallback("outdoorPay", action))
            ActionDispatcher.copyAction(action, action1)
        } else if (ZipLineTokenActions().isTokenValid && (rememberZiplinePin == "" || rememberZiplinePin == "true")) {
            val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
            action1.putString("cmd", "ZipLineGetTransactionToken")
            listen("ZipLinePaymentAuthTokenDataAvailable", TransactionTokenCallback("outdoorPay", action))
            listen("ZipLinePaymentAuthTokenDataError", TokenErrorCallback("outdoorPay", action))
            ActionDispatcher.copyAction(action, action1)
        } else {
            clearUserToken()
            val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
            action1.putString("cmd", "ZipLineGetPaymentAuthToken")
            listen("ZipLinePaymentAuthTokenDataAvailable", TokenAvailableCallback("outdoorPay", action))
            ActionDispatcher.copyAction(action, action1)
        }

        return action.getRequestData()
    }

    /**
     * The flag is set before the result request is cancelled so a response that still arrives is
     * ignored by TransactionResultCallback.
     */
    fun cancelIndoorPayment(action: ActionRunner): JsonData {
        canceled = true
        ApiActionsRegistry.getInstance().cancelAction("ZipLineGetTransactionResult")
        saveStatus("indoorPay", "Canceled")
        clearTransactionData()
        return action.getRequestData()
    }

    /**
     * Only a PreAuthorized outdoor payment can activate the pump; activatePump repeats the same
     * check.
     */
    fun activateOutdoorPump(action: ActionRunner): JsonData {
        if (getTransactionStatus("outdoorPay") == "PreAuthorized") {
            activatePump(action)
        }
        return action.getRequestData()
    }

    /**
     * Unlike the indoor cancel, this keeps the cached transaction data and also sends
     * ZipLineCancelTransaction through requestData.
     */
    fun cancelOutdoorPayment(action: ActionRunner): JsonData {
        canceled = true
        saveStatus("outdoorPay", "Canceled")
        ApiActionsRegistry.getInstance().cancelAction("ZipLineGetTransactionResult")
        requestData(action.getActivity(), "ZipLineCancelTransaction", action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }

    /**
     * Setting both start times to -1 turns off expiry checks until a new token or pump activation
     * sets them again.
     */
    fun clearTransactionData() {
        indoorPayStart = -1
        outdoorPayStart = -1
        DataStore.getInstance().evictCache("ZipLinePaymentAuthTokenData")
        DataStore.getInstance().evictCache("ZipLineActivateStorePumpData")
        DataStore.getInstance().evictCache("ZipLineTransactionResultData")
        DataStore.getInstance().evictCache("ZipLineTransactionData")
    }

    /**
     * Removes the persisted token and its cached copy, then resets all transaction state.
     */
    fun clearUserToken() {
        DataStore.getInstance().removeStored("ZipLineUserTokenData")
        DataStore.getInstance().evictCache("ZipLineUserTokenData")
        clearTransactionData()
    }

    fun getTransactionResult(action: ActionRunner): JsonData {
        requestData(action.getActivity(), "ZipLineGetTransactionResult", action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }

    /**
     * Polls only while indoor status is PreAuthorized or InProgress; the result callbacks keep
     * polling as long as the status stays InProgress.
     */
    fun pollIndoorResult(action: ActionRunner): JsonData {
        if (ZipLinePayment().getTransactionStatus("indoorPay") == "PreAuthorized" || ZipLinePayment().getTransactionStatus("indoorPay") == "InProgress") {
            val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
            action1.putString("cmd", "ZipLineGetTransactionResult")
            listen("ZipLineTransactionResultDataAvailable", TransactionResultCallback("indoorPay", action))
            listen("ZipLineTransactionResultDataError", TransactionResultErrorCallback("indoorPay", action))
            ActionDispatcher.executeWith(action.getRootNode(), action1, action.getActivity() )
        }
        return action.getRequestData()
    }

    /**
     * onTokenReady checks Error.ID itself, so an error response leaves the status unchanged.
     */
    class TokenAvailableCallback(private val type: String, action: ActionRunner) : Callback {
        override fun onEvent() {
            ZipLinePayment().onTokenReady(type)
        }
    }

    class ClearUserTokenCallback : Callback {
        override fun onEvent() {
            ZipLinePayment().clearUserToken()
        }
    }

    class TransactionTokenCallback(private val type: String, private val action: ActionRunner) : Callback {
        override fun onEvent() {
            val storeResponse = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            if (storeResponse != null && storeResponse.getValueAt("Error.ID") == "0") {
                ZipLinePayment().onTokenReady(type)
            }
        }
    }

    /**
     * Acts only on a non-zero Error.ID: it drops the stored user token so the next start asks for
     * a new one, records PINError, and sets the action status to "success".
     */
    class TokenErrorCallback(private val type: String, private val action: ActionRunner) : Callback {
        override fun onEvent() {
            val storeResponse = DataStore.getInstance().getData("ZipLinePaymentAuthTokenData")
            if (storeResponse != null && storeResponse.getValueAt("Error.ID") != "0") {
                DataStore.getInstance().removeStored("ZipLineUserTokenData")
                DataStore.getInstance().evictCache("ZipLineUserTokenData")
                ZipLinePayment().saveStatus(type, "PINError")
                action.setStatus("success")
            }
        }
    }

    /**
     * After onPumpActivated runs, an Authorized or InProgress status starts result polling. A
     * failed activation restarts the outdoor flow from startOutdoorPayment. Any other outcome does
     * nothing.
     */
    class PayAuthorizedCallback(private val type: String, private val action: ActionRunner) : Callback {
        override fun onEvent() {
            ZipLinePayment().onPumpActivated(type)
            if (ZipLinePayment().getTransactionStatus(type) == "Authorized" || ZipLinePayment().getTransactionStatus(type) == "InProgress") {
                val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
                action1.putString("cmd", "ZipLineGetTransactionResult")
                listen("ZipLineTransactionResultDataAvailable", TransactionResultCallback(type, action))
                listen("ZipLineTransactionResultDataError", TransactionResultErrorCallback(type, action))
                ActionDispatcher.executeWith(action.getRootNode(), action1, action.getActivity() )
            } else if (getPaymentFailed()) {
                ZipLinePayment().startOutdoorPayment(action)
            }
        }
    }

    class RetryPaymentCallback(type: String, private val action: ActionRunner) : Callback {
        override fun onEvent() {
            ZipLinePayment().startOutdoorPayment(action)
        }
    }

    /**
     * Checks run in a fixed order: cancellation, then expiry, then the response itself, so a
     * cancelled or expired payment never reads a stale result.
     */
    class TransactionResultCallback(private val type: String, private val action: ActionRunner) : Callback {
        override fun onEvent() {
            if (getCanceled()) {
                return
            }

            // Example: with indoorPayStart 1,000,000 ms and a 30-minute timeout (1,800,000 ms), a
            // response handled after 2,800,000 ms marks Expired and resets the start to -1.
            if (type == "indoorPay" && getIndoorPayStart() != -1L && System.currentTimeMillis() > getIndoorPayStart() + TimeUnit.MINUTES.toMillis(getIndoorTimeoutMinutes())) {
                ZipLinePayment().saveStatus(type, "Expired")
                setIndoorPayStart(-1L)
                return
            }

            if (type == "outdoorPay" && getOutdoorPayStart() != -1L && System.currentTimeMillis() > getOutdoorPayStart() + TimeUnit.MINUTES.toMillis(getOutdoorTimeoutMinutes())) {
                ZipLinePayment().saveStatus(type, "Expired")
                setOutdoorPayStart(-1L)
                return
            }

            // A missing or empty result with no prior expiry is recorded as Error, and polling
            // stops.
            val storeResponse = DataStore.getInstance().getData("ZipLineTransactionResultData")

            if (storeResponse == null || storeResponse.isEmpty) {
                ZipLinePayment().saveStatus(type, "Error")
                return
            }

            if (storeResponse.getValueAt("Error.ID") == "0") {
                // TransactionStatus "1" means still running. The cached result is evicted so the
                // next poll's response is read fresh, and the same two listeners are re-attached
                // before the next request.
                if (storeResponse.getValueAt("TransactionResult.TransactionStatus") == "1") {
                    ZipLinePayment().saveStatus(type, "InProgress")
                    DataStore.getInstance().evictCache("ZipLineTransactionResultData")
                    val action1 = ActionDataMerger.merge(JsonData(), action.getRequestData())
                    action1.putString("cmd", "ZipLineGetTransactionResult")
                    listen("ZipLineTransactionResultDataAvailable", TransactionResultCallback(type, action))
                    listen("ZipLineTransactionResultDataError", TransactionResultErrorCallback(type, action))
                    ActionDispatcher.executeWith(action.getRootNode(), action1, action.getActivity() )
                } else if (storeResponse.getValueAt("TransactionResult.TransactionStatus") == "2") {
                    ZipLinePayment().saveStatus(type, "Completed")
                } else if (storeResponse.getValueAt("TransactionResult.TransactionStatus") == "3") {
                    ZipLinePayment().saveStatus(type, "Completed")
                } else {
                    ZipLinePayment().saveStatus(type, "Error")
                }
            }
        }
    }

    /**
     * Records Error only when no result is cached; otherwise the status set by an earlier step
     * stays.
     */
    class TransactionResultErrorCallback(private val type: String, action: ActionRunner) : Callback {
        override fun onEvent() {
            val storeResponse = DataStore.getInstance().getData("ZipLineTransactionResultData")
            if (storeResponse == null || storeResponse.isEmpty) {
                ZipLinePayment().saveStatus(type, "Error")
            }
        }
    }

    /**
     * Must run before any other step of a payment: it clears the cancel flag, reloads timeouts,
     * resets this type's start time and seeds the first status.
     */
    fun startPayment(type: String) {
        canceled = false
        loadTimeouts()
        if (type == "indoorPay") {
            indoorPayStart = -1
        }
        if (type == "outdoorPay") {
            outdoorPayStart = -1
        }

        val storeResponse = DataStore.getInstance().getData("ZipLineUserTokenData")
        // Any type other than outdoorPay, including indoorPay, always gets UserTokenNotAvailable
        // whether or not a user token is stored.
        if (storeResponse == null || storeResponse.isEmpty || type != "outdoorPay") {
            saveStatus(type, "UserTokenNotAvailable")
        } else {
            saveStatus(type, "UserTokenAvailable")
        }
    }
}
