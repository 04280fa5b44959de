/*
 * Payment-card actions for ZipLine built on PaymentCardMapper, whose card number, type and
 * enrollment-status keys are set in init. Most methods add fields to the action's postParams,
 * issue a named request with a ZipLine response parser and return the action's request data. Card
 * replacement is chained through the event bus. replaceCard registers ReplaceCardCallback, which
 * dispatches an MWSREPLACEZIPLINECARD command. replaceMwsCard registers MwsReplaceCardCallback,
 * which sets the final status from the stored MWSReplaceCardData. enrollUser makes no request: it
 * stores Base64 HTML and succeeds at once.
 */
package app.zipline

import android.util.Base64
import app.cards.PaymentCardMapper
import app.core.DataStore
import app.core.JsonData
import app.commands.CommandRegistry
import app.rewards.UserSession
import app.secure.Callback
import app.secure.EventBus
import app.ui.ActionDispatcher
import com.quaridor.ccmd.ui.ActionRunner
import zipline.ZipLineEnrollmentPage
import zipline.ZipLineResponseParser

class ZipLineCardActions : PaymentCardMapper() {
    /**
     * Read once when the object is constructed, so a later change to the session's email is not
     * seen by this instance.
     */
    private val userEmail: String = UserSession().getEmailAddress()
    val pinKey: String
        get() = "ZipLineCardData.pin"

    init {
        setCardNumberKey("ZipLineCardData.cardNumber")
        setCardTypeKey("ZipLineCardData.cardType")
        setEnrollmentStatusKey("ZipLineCardData.enrollmentStatus.Zipline")
    }

    fun identity(data: JsonData): JsonData {
        return data
    }

    fun resetPin(action: ActionRunner): JsonData {
        requestData(action.getActivity(), "ZIPLINEACHGETRESETPINHTML", action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }

    fun getEmail(): String {
        return userEmail
    }

    fun enrollUser(action: ActionRunner): JsonData {
        val data = JsonData()
        val htmlData = ZipLineEnrollmentPage.buildHtml()
        val htmlDataBytes: ByteArray = htmlData.toByteArray()
        // NO_PADDING drops trailing '=' characters. Without NO_WRAP the encoder also inserts line
        // breaks into long output.
        val base64DataBytes = Base64.encodeToString(htmlDataBytes, Base64.NO_PADDING)
        val key = "ZiplineEnrollUserHTMLData"
        data.putString("html", base64DataBytes)
        DataStore.getInstance().storeData(key, data)
        // The status is set directly because no request is made.
        action.setStatus("success")
        return action.getRequestData()
    }

    fun replaceCard(action: ActionRunner): JsonData {
        val commandRegistry = CommandRegistry
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "email", this.userEmail)
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "oldcardnumber", getCardNumber())

        // The callback is registered before the request is issued. The action is left "waiting"
        // here, and the follow-up command carries the work on.
        EventBus.getInstance().register("ZipLineReplaceCardDataAvailable", ReplaceCardCallback(action))
        action.setStatus("waiting")
        requestData(action.getActivity(), "ZipLineACHReplaceCard", action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }

    class ReplaceCardCallback(private val action: ActionRunner) : Callback {
        override fun onEvent() {
            val nextAction = JsonData()
            nextAction.putString("cmd", "MWSREPLACEZIPLINECARD")
            // The new command is built from a copy of this action with only cmd set here.
            ActionDispatcher.copyAction(action, nextAction)
        }
    }

    class MwsReplaceCardCallback(private val action: ActionRunner) : Callback {
        override fun onEvent() {
            val data = DataStore.getInstance().getData("MWSReplaceCardData")
            // Missing data, or any responseCode other than exactly "SUCCESS" (case-sensitive),
            // marks the action failed.
            if (null == data || !data.getString("responseCode").equals("SUCCESS")) {
                action.setStatus("failed")
            } else {
                action.setStatus("success")
            }
        }
    }

    fun replaceMwsCard(action: ActionRunner): JsonData {
        val commandRegistry = CommandRegistry
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "oldCardNumber", getCardNumber())
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "cardType", getCardType())
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "cardStatus", getEnrollmentStatus())

        // Unlike replaceCard, no "waiting" status is set before this request.
        EventBus.getInstance().register("MWSReplaceCardDataAvailable", MwsReplaceCardCallback(action))

        requestData(action.getActivity(), "MWSREPLACEZIPLINECARD",
            action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }

    fun validateCard(action: ActionRunner): JsonData {
        val commandRegistry = CommandRegistry
        commandRegistry.putNestedString(action.getRequestData(), "postParams", "email", this.userEmail)
        requestData(action.getActivity(), "ZipLineACHValidateCard",
            action.getRequestData(), ZipLineResponseParser())
        return action.getRequestData()
    }
}
