package app.actions

import app.core.JsonData
import app.data.util.StringUtils
import app.secure.AppLog
import com.salesforce.marketingcloud.MarketingCloudSdk

class ActionsManager {

    companion object {

        /**
         * Registers the member with the marketing-cloud SDK: the account number becomes the
         * contact key whose inbox InboxHandler reads.
         */
        fun updateUser(userData: JsonData) {
            val contactKey = StringUtils.resolveExpression("|~ Local.accountNumber ~|", userData)
            MarketingCloudSdk.requestSdk { sdk ->
                val set = sdk.registrationManager.edit().setContactKey(contactKey).commit()
                AppLog.verbose("SFMC", "Contact key " + contactKey + (if (set) " set" else " refused"))
            }
        }
    }
}
