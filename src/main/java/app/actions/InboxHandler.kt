/*
 * Connects the Marketing Cloud inbox to the app's DataStore and handles read, delete and refresh
 * actions. Each public action hands work to the MarketingCloudSdk.requestSdk callback, marks the
 * action successful at once, and calls requestSync. requestSync rebuilds the persisted
 * "MessageData" entry from the SDK's current inbox and refills messageMap. messageMap is shared
 * state keyed by message id. Delete depends on an earlier fetch having cached the message there,
 * while mark-read can fall back to scanning the SDK's list.
 */
package app.actions

import android.annotation.SuppressLint
import app.core.DataList
import app.core.DataStore
import app.core.JsonData
import app.data.util.StringUtils
import app.secure.AppLog
import com.quaridor.ccmd.ui.ActionRunner
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.messages.inbox.InboxMessage
import com.salesforce.marketingcloud.messages.inbox.InboxMessageManager

class InboxHandler : InboxMessageManager.InboxResponseListener {

    companion object {

        @SuppressLint("StaticFieldLeak")
        lateinit var marketingCloudSdk: MarketingCloudSdk

        /**
         * Maps a message id to the SDK's InboxMessage. fetchMessages fills it with non-deleted
         * messages and removeMessage prunes it. No shown code clears it when a later fetch returns
         * fewer messages.
         */
        val messageMap = HashMap<String, InboxMessage>()


        /**
         * Returns requestData with status "success" before the SDK callback runs, so the result
         * does not reflect whether the message was found.
         */
        fun markSelectedRead(action: ActionRunner): JsonData{
            // The action's target names the message (a pressed notification's); else the id comes
            // from the stored MessageData, so fetchMessages must have stored the list first.
            val target = action.actionData.getString("target")
            val selectedId = if (!target.isNullOrEmpty()) target else StringUtils.resolveExpression("|~ MessageData.messages[selected].messageID ~|", null)

            MarketingCloudSdk.requestSdk { sdk -> markMessageRead(selectedId, sdk) }
            requestSync()
            action.status = "success"
            return action.requestData
        }

        fun deleteSelectedMessage(action: ActionRunner): JsonData{
            // Unlike markSelectedRead, this ignores any action target and always uses the selected
            // entry from MessageData.
            val selectedId = StringUtils.resolveExpression("|~ MessageData.messages[selected].messageID ~|", null)

            // removeMessage looks the id up only in messageMap. The message must come from an
            // earlier fetchMessages, or the !! throws NullPointerException.
            MarketingCloudSdk.requestSdk { sdk -> removeMessage(selectedId, sdk) }
            requestSync()
            action.status = "success"
            return action.requestData
        }


        /**
         * Rebuilds MessageData from the SDK's inbox once the SDK is delivered, so callers see
         * changes through DataStore, not in a return value.
         */
        fun requestSync() {
            MarketingCloudSdk.requestSdk { sdk -> fetchMessages(sdk) }
        }

        fun refreshInbox(action: ActionRunner): JsonData{

            requestSync()
            action.status = "success"
            return action.requestData
        }


        private fun removeMessage(id: String,sdk: MarketingCloudSdk){

            marketingCloudSdk = sdk
            if (::marketingCloudSdk.isInitialized) {
                val inboxMessageManager = marketingCloudSdk.inboxMessageManager
                inboxMessageManager.deleteMessage(messageMap[id]!!)
                messageMap.remove(id)
            }else{
                AppLog.verbose("SFMC", "Delete Message - MarketingCloudSdk not initialized")
            }
        }

        private fun markMessageRead(id: String, sdk: MarketingCloudSdk){

            marketingCloudSdk = sdk
            if (::marketingCloudSdk.isInitialized) {


                // Prefers the cached message but scans the SDK's current list when the id is not
                // yet in messageMap.
                val message = messageMap[id] ?: marketingCloudSdk.inboxMessageManager.getMessages().firstOrNull { it.id() == id }
                if (message == null) {
                    AppLog.verbose("SFMC", "Read Message - message not found")
                } else if (!message.read()) {
                    val inboxMessageManager = marketingCloudSdk.inboxMessageManager

                    inboxMessageManager.setMessageRead(message)
                    val analyticsManager = marketingCloudSdk.analyticsManager
                    analyticsManager.trackInboxOpenEvent(message)
                }

            }else{
                AppLog.verbose("SFMC", "Read Message - MarketingCloudSdk not initialized")
            }
        }

        private fun fetchMessages(sdk: MarketingCloudSdk) {
            marketingCloudSdk = sdk

            if (::marketingCloudSdk.isInitialized) {

                // Log the current registration
                val sdkState = marketingCloudSdk.sdkState
                // optJSONObject returns null when the key is missing, so the log then shows null
                // instead of failing.
                val registrationManager = sdkState.optJSONObject("RegistrationManager")
                AppLog.verbose("SFMC", "Current Registration = " + registrationManager?.optJSONObject("current_registration"))
                val inboxMessageManager = marketingCloudSdk.inboxMessageManager
                val messages = inboxMessageManager.getMessages()
                if (!messages.isEmpty()) {


                    val dataMessages = DataList()
                    // Reset before counting. For example, three non-deleted messages with one read
                    // give messageStatus values 1, 0, 0 and unreadCount 2.
                    unreadCount = 0

                    for (message in messages) {
                        // Deleted messages are left out of both the list and messageMap but are
                        // still logged below.
                        if (message.deleted() == false) {
                            val msgData = JsonData()

                            msgData.putString("title", message.subject())
                            msgData.putString("subject", message.subject())
                            // title, subject and message all carry the subject, because the SDK
                            // message supplies no separate body here.
                            msgData.putString("message", message.subject())
                            msgData.putString("sentTimestamp", message.sendDateUtc().toString())
                            if (message.read() == true) {
                                msgData.putInt("messageStatus", 1)
                            } else {
                                msgData.putInt("messageStatus", 0)
                                unreadCount += 1

                            }
                            msgData.putString("richMessageURL", message.url())

                            msgData.putString("messageID", message.id())
                            messageMap.put(message.id(), message)

                            dataMessages.add(msgData)
                        }


                        AppLog.verbose("SFMC", message.toString())
                    }
                    val messageData = JsonData()
                    messageData.putDataListFrom("messages",dataMessages)
                    messageData.putInt("unReadMessagesCount", unreadCount)

                    // The "persist" policy stores the rebuilt entry under MessageData, which the
                    // selected-message expressions read.
                    DataStore.getInstance().storeWithPolicy("MessageData", messageData,  "persist")
                } else {
                    AppLog.verbose("SFMC","No messages.")
                    val messageData = JsonData()
                    // An empty inbox overwrites MessageData with an empty object, so no messages
                    // list or count remains.
                    DataStore.getInstance().storeWithPolicy("MessageData", messageData,  "persist")
                }
            } else {
                AppLog.verbose("SFMC","MarketingCloudSdk not initialized")
            }
        }

        /**
         * Only reset and recounted in the non-empty branch, so an empty inbox leaves the previous
         * count in place.
         */
        var unreadCount: Int = 0
    }
}
