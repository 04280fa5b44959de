package app.core

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import com.quaridor.ccmd.application.CcmdApplication
import com.quaridor.ccmd.ui.SplashActivity
import com.quaridor.coremark.R
import org.json.JSONObject
import app.secure.AppLog
import app.data.util.DataUtil
import app.data.util.StringUtils2

/**
 * Handles Branch.io deep linking functionality
 */
class DeepLinkHandler {

    companion object DeepLinkCompanion {
        private var activity: SplashActivity? = null
        lateinit var intent: Intent
        private val listener = y5.b_2.g_2 { data, branchError ->
            onBranchInit(data, branchError)
        }

        fun setActivity(activity: SplashActivity?) {
            this.activity = activity
        }


        /**
         * Branch.io initialization callback
         */
        private fun onBranchInit(data: JSONObject?, branchError: y5.e_2?) {
            var deepLinkUri: Uri? = intent.data
            // Links with another host keep the intent's URI and skip the Branch data
            if (deepLinkUri == null || (deepLinkUri.host.equals("open", ignoreCase = true)
                        || deepLinkUri.host.equals(activity?.resources?.getString(R.string.branch_app_link_host), ignoreCase = true))) {
                if (branchError == null) {
                    val mainApp = CcmdApplication.getInstance()!!
                    mainApp.setDebugEnabled(true)

                    // Keep the Branch referring parameters
                    val data1 = Data(data)
                    DataStore.getInstance().storeWithPolicy("Internal_BranchReferringParamData", data1, "persist")

                    DataUtil.storeBranchParams(data1)

                    if (data!!.has("\$deeplink")) {
                        deepLinkUri = Uri.parse(data.optString("\$deeplink"))
                    } else {
                        deepLinkUri = null
                    }
                } else {
                    AppLog.info(this::class.java.name, "Branch Error : " + branchError.a())
                    deepLinkUri = null
                }
            }

            val launchData = Data("{}")
            if (deepLinkUri != null) {
                launchData.putString("launchDeepLinkUri", deepLinkUri.toString())
            }
            activity?.fetchContent(launchData)
            // The activity reference is only needed until the launch data is delivered
            activity = null
        }

        fun init(application: Application) {
            y5.b_2.I(application)
        }

        @JvmStatic
        fun startSession(activity: SplashActivity, intent: Intent) {
            this.setActivity(activity)
            this.intent = intent

            y5.b_2.z0(activity).d(listener).e(intent.data).a()
        }

        fun clearSession(){
            y5.b_2.P().p0()
        }

        @JvmStatic
        fun stopSession(activity: Activity) {
            y5.b_2.z0(activity).c()
        }

        fun sendUserData(userData: Data) {
            val userId = StringUtils2.resolveExpression("|~ Local.accountNumber ~|", userData)
            y5.b_2.P().C0(userId)
        }
    }

}
