/*
 * Connects Branch deep-link sessions to SplashActivity. startSession stores the activity and
 * intent, then starts a Branch session whose callback, onBranchInit, works out the launch URI. If
 * the intent has no URI, or its host is "open" or the configured Branch link host, the Branch
 * result decides. On success the referring parameters are stored and their $deeplink value, if
 * any, becomes the URI; on error no URI is passed. The URI reaches the activity's fetchContent as
 * launchDeepLinkUri, and the activity reference is then dropped. startSession must run before the
 * callback fires, because intent is lateinit.
 */
package app.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.ui.SplashActivity
import com.quaridor.coremark.R
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONObject
import app.secure.AppLog
import app.data.util.DataUtil
import app.data.util.StringUtils

/**
 * Handles Branch.io deep linking functionality
 */
class DeepLinkHandler {

    companion object DeepLinkCompanion {
        private var activity: SplashActivity? = null
        lateinit var intent: Intent
        /**
         * This one listener is reused for every session, so each callback reads whatever activity
         * and intent the latest startSession stored.
         */
        private val listener = Branch.BranchReferralInitListener { data, branchError ->
            onBranchInit(data, branchError)
        }

        fun setActivity(activity: SplashActivity?) {
            this.activity = activity
        }


        /**
         * Branch.io initialization callback
         */
        private fun onBranchInit(data: JSONObject?, branchError: BranchError?) {
            var deepLinkUri: Uri? = intent.data
            // Links with another host keep the intent's URI and skip the Branch data
            if (deepLinkUri == null || (deepLinkUri.host.equals("open", ignoreCase = true)
                        || deepLinkUri.host.equals(activity?.resources?.getString(R.string.branch_app_link_host), ignoreCase = true))) {
                if (branchError == null) {
                    val mainApp = CcmdApplication.instance!!
                    // Debug mode follows the installed app's debuggable flag and is set again on
                    // each successful Branch init.
                    mainApp.setDebugEnabled((mainApp.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)

                    // Keep the Branch referring parameters
                    val data1 = JsonData(data)
                    DataStore.getInstance().storeWithPolicy("Internal_BranchReferringParamData", data1, "persist")

                    DataUtil.storeBranchParams(data1)

                    if (data!!.has("\$deeplink")) {
                        deepLinkUri = Uri.parse(data.optString("\$deeplink"))
                    } else {
                        deepLinkUri = null
                    }
                } else {
                    AppLog.info(this::class.java.name, "Branch Error : " + branchError.message)
                    deepLinkUri = null
                }
            }

            // With no URI, launchData stays {}, so fetchContent gets an empty object rather than
            // null.
            val launchData = JsonData("{}")
            if (deepLinkUri != null) {
                launchData.putString("launchDeepLinkUri", deepLinkUri.toString())
            }
            activity?.fetchContent(launchData)
            // The activity reference is only needed until the launch data is delivered
            activity = null
        }

        fun init(application: Application) {
            Branch.getAutoInstance(application)
        }

        @JvmStatic
        fun startSession(activity: SplashActivity, intent: Intent) {
            this.setActivity(activity)
            this.intent = intent

            Branch.sessionBuilder(activity).withCallback(listener).withData(intent.data).init()
        }

        fun clearSession(){
            Branch.getInstance().logout()
        }

        @JvmStatic
        fun stopSession(activity: Activity) {
            Branch.sessionBuilder(activity).reInit()
        }

        fun sendUserData(userData: JsonData) {
            // The Branch identity is the accountNumber resolved from userData through the |~ ~|
            // expression syntax.
            val userId = StringUtils.resolveExpression("|~ Local.accountNumber ~|", userData)
            Branch.getInstance().setIdentity(userId)
        }
    }

}
