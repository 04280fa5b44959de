/*
 * Holds the signed-in member's session: getEmailAddress resolves the stored email through the
 * shared expression evaluator. clearSession removes the cached member data, blanks the access
 * tokens and UserData in secure storage, and subscribes SetSdkIdentityTask to "UserDataUpdate".
 * When that event fires, the task reads the current UserData and hands it to DeepLinkHandler and
 * ActionsManager through storeUserData.
 */
package app.rewards

import app.actions.ActionsManager
import app.core.DataStore
import app.core.DeepLinkHandler
import app.core.JsonData
import app.secure.Callback
import app.secure.AppLog
import app.secure.EventBus

class UserSession : BaseRewardsModel() {

    /**
     * Expression path that evaluate resolves against stored data on every call, so the result
     * follows the current UserData.
     */
    private var emailAddressPath = "UserData.emailAddress"

    fun getEmailAddress():String{
        return evaluate(emailAddressPath)
    }

    companion object {

        fun clearSession() {
            DataStore.getInstance().removeStored("MemberAttributesData")

            DataStore.getInstance().removeStored("MemberBalanceData")

            DataStore.getInstance().removeStored("RewardsInProgressData")

            DataStore.getInstance().removeStored("TransactionsHistoryData")

            DataStore.getInstance().removeStored("EarnedRewardsData")

            DataStore.getInstance().removeStored("MemberBalanceDetailsData")

            DataStore.getInstance().removeStored("RetailerCardsData")

            DataStore.getInstance().removeStored("CheckInSubmission")

            DataStore.getInstance().storeWithPolicy("ApiAccessTokenContainer", null,"secure")

            DataStore.getInstance().storeWithPolicy("MemberAccessTokenContainer", null,"secure")

            DataStore.getInstance().storeWithPolicy("UserData", null,"secure")
            // Subscribes after UserData is blanked, so the next update event pushes the new user's
            // data.
            EventBus.getInstance().subscribe("UserDataUpdate",SetSdkIdentityTask())
            DeepLinkHandler.clearSession();

        }

      fun storeUserData(userData:JsonData){
            DeepLinkHandler.sendUserData(userData)
            ActionsManager.updateUser(userData)
      }

    }

    class SetSdkIdentityTask : Callback {

        /**
         * Reads UserData from the DataStore when the event fires, not when the task is subscribed.
         */
        override fun onEvent() {
            AppLog.verbose("SFMC_TAG","SetSDKIdentityTask")
            var userData = DataStore.getInstance().getData("UserData")
            storeUserData(userData)
        }
    }
}
