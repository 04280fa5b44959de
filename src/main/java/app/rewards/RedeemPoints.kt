/*
 * Runs a points redemption as a chain of event-bus listeners around one ActionRunner.
 * loadRedeemPoints registers listeners for the REDEEMPOINTS result and sends the request. When the
 * data arrives, a GETTRANSACTIONDETAIL request for the stored authId follows, and once that detail
 * reports SUCCESS the catalog and member balance are requested and the runner is marked success.
 * Detail errors are retried by TransactionDetailRetryListener and counted in the shared
 * retryCount, which each new redemption resets.
 */
package app.rewards

import android.os.Handler
import android.os.Looper
import app.core.DataStore
import app.core.DefaultResponseHandler
import app.core.JsonData
import app.data.util.StringUtils
import app.secure.Callback
import app.secure.EventBus
import app.ui.ActionDataMerger
import app.ui.ActionDispatcher
import com.quaridor.ccmd.ui.ActionRunner

class RedeemPoints : BaseRewardsModel() {
    /**
     * Returns the runner's own request data object; the outcome arrives later through the
     * registered listeners.
     */
    fun loadRedeemPoints(runner: ActionRunner): JsonData {
        EventBus.getInstance().register("RedeemPointsDataAvailable", RedeemDataListener(runner))
        EventBus.getInstance().register("RedeemPointsDataError", SuccessListener(runner))
        requestData(runner.getActivity(), "REDEEMPOINTS", runner.getRequestData(), DefaultResponseHandler())
        return runner.getRequestData()
    }

    /**
     * Handles RedeemPointsDataError by dropping both redeem listeners and setting the runner's
     * status to success, the same status the other end states set.
     */
    internal class SuccessListener : Callback {
        private val action: ActionRunner
        constructor(runner: ActionRunner) {
            action = runner
        }

        override fun onEvent() {
            unregisterRedeemEvents()
            action.setStatus("success")
        }
    }

    internal class RedeemDataListener : Callback {
        private val action: ActionRunner
        constructor(runner: ActionRunner) {
            action = runner
        }

        override fun onEvent() {
            unregisterRedeemEvents()
            // Starts a fresh retry budget for this redemption's detail lookups.
            retryCount = 0
            val req = JsonData()
            req.putString("cmd", "GETTRANSACTIONDETAIL")
            val path = JsonData()
            // The reference id is resolved from stored redemption data, and each retry rebuilds
            // this same request.
            val authId = StringUtils.resolveExpression("|~ RedeemPointsData.authId ~|", null)
            path.putString("referenceId", authId)
            req.putData("pathParams", path)
            req.putBoolean("suppressProgress", true)
            EventBus.getInstance().register("TransactionDetailDataAvailable", TransactionDetailListener(action))
            EventBus.getInstance().register("TransactionDetailDataError", TransactionDetailRetryListener(action))
            ActionDispatcher.copyAction(action, req)
        }
    }

    internal class TransactionDetailListener : Callback {
        private val action: ActionRunner
        constructor(runner: ActionRunner) {
            action = runner
        }

        /**
         * A missing or non-SUCCESS detail returns without unregistering anything or setting a
         * status.
         */
        override fun onEvent() {
            val dataStore = DataStore.getInstance().getData("TransactionDetailData")
            if (dataStore == null || !dataStore.getString("responseCode").equals("SUCCESS", ignoreCase = true)) {
                return
            }
            run {
                // Each follow-up starts from a new JsonData merged with the runner's request data,
                // then gets its own cmd and flags.
                val catalogReq = ActionDataMerger.merge(JsonData(), action.getRequestData())
                catalogReq.putString("cmd", "GETCATALOG")
                catalogReq.putBoolean("skipSelectionIndexClearance", true)
                catalogReq.putBoolean("suppressProgress", true)
                ActionDispatcher.copyAction(action, catalogReq)
                val balanceReq = ActionDataMerger.merge(JsonData(), action.getRequestData())
                balanceReq.putString("cmd", "GETMEMBERBALANCE")
                balanceReq.putBoolean("suppressProgress", true)
                ActionDispatcher.copyAction(action, balanceReq)
                // Both detail events are unregistered before the status is set, which ends the
                // retry loop.
                EventBus.getInstance().unregister("TransactionDetailDataError")
                EventBus.getInstance().unregister("TransactionDetailDataAvailable")
                action.setStatus("success")
            }
        }
    }

    // Re-sends the transaction detail request one second later until it succeeds or the retry count passes 5.
    internal class TransactionDetailRetryListener : Callback {
        private val action: ActionRunner
        constructor(runner: ActionRunner) {
            action = runner
        }

        companion object {
            private fun retryRequest(listener: TransactionDetailRetryListener, req: JsonData) {
                ActionDispatcher.copyAction(listener.action, req)
            }
        }

        override fun onEvent() {
            run {
                // The counter rises before the check, so retryCount 6 is the first value that
                // stops: after a reset to 0, the sixth error ends the loop with up to five delayed
                // resends, whether or not data is stored.
                RedeemPoints.retryCount = RedeemPoints.retryCount + 1
                // The bus keeps listeners until their event is unregistered: this one is replaced
                // by the fresh listener registered below, or dropped when the retries end.
                EventBus.getInstance().unregister("TransactionDetailDataError")
                val dataStore = DataStore.getInstance().getData("TransactionDetailData")
                // Ends the loop when retryCount exceeds 5 or when stored data already reports
                // SUCCESS. In both cases the runner gets status success without the catalog and
                // balance requests.
                if (RedeemPoints.retryCount > 5 || dataStore?.getString("responseCode").equals("SUCCESS", ignoreCase = true)) {
                    EventBus.getInstance().unregister("TransactionDetailDataAvailable")
                    action.setStatus("success")
                    return
                }
                val req = JsonData()
                req.putString("cmd", "GETTRANSACTIONDETAIL")
                val path = JsonData()
                val authId = StringUtils.resolveExpression("|~ RedeemPointsData.authId ~|", null)
                path.putString("referenceId", authId)
                req.putData("pathParams", path)
                req.putBoolean("suppressProgress", true)
                EventBus.getInstance().register("TransactionDetailDataError", TransactionDetailRetryListener(action))
                // The resend runs on the main thread after 1000 ms, and the listener registered
                // just above catches that resend's error.
                Handler(Looper.getMainLooper()).postDelayed({ retryRequest(this, req) }, 1000L)
            }
        }
    }

    companion object {
        /**
         * Shared by every RedeemPoints instance and listener; it is reset to 0 when redeem data
         * arrives and raised once per detail error.
         */
        var retryCount = 0

        /** The bus keeps listeners until their event is unregistered: each redemption hears its result once. */
        private fun unregisterRedeemEvents() {
            EventBus.getInstance().unregister("RedeemPointsDataAvailable")
            EventBus.getInstance().unregister("RedeemPointsDataError")
        }
    }
}
